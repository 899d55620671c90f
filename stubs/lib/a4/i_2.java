package a4;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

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
                contexts.add(new j2.i_2(cursor.getString(0), cursor.getInt(1), extras));
            }
        } finally {
            cursor.close();
        }
        return contexts;
    }
}
