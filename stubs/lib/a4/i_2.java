/*
 * Queries each transport context that has at least one event, decodes its stored Base64 extras,
 * and returns the contexts as a list.
 */
package a4;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

/** Lists the transport contexts that still have events waiting (kind 18). */
public final class i_2 implements Function1 {
    public i_2(int kind) {
    }

    @Override
    public Object invoke(Object database) {
        ArrayList contexts = new ArrayList<>();
        Cursor cursor = ((SQLiteDatabase) database).rawQuery("SELECT DISTINCT t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
        try {
            while (cursor.moveToNext()) {
                byte[] extras = cursor.isNull(2) ? null : Base64.decode(cursor.getString(2), Base64.DEFAULT);
                contexts.add(TransportContext.builder()
                        .setBackendName(cursor.getString(0))
                        .setPriority(PriorityMapping.valueOf(cursor.getInt(1)))
                        .setExtras(extras)
                        .build());
            }
        } finally {
            cursor.close();
        }
        return contexts;
    }
}
