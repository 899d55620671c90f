package o2;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import q2.h_2;
import v4.u_2;

/**
 * Reads the rows (log_source, reason, events_dropped_count) into map, one list of {reason, count}
 * per log source, and builds the metrics from builder.
 */
public final class a_2 implements Function1 {
    public final HashMap map;
    public final u_2 builder;

    public a_2(h_2 store, HashMap map, u_2 builder, int kind) {
        this.map = map;
        this.builder = builder;
    }

    @Override
    public Object invoke(Object obj) {
        Cursor cursor = (Cursor) obj;
        while (cursor.moveToNext()) {
            String logSource = cursor.getString(0);
            List counts = (List) map.get(logSource);
            if (counts == null) {
                counts = new ArrayList<>();
                map.put(logSource, counts);
            }
            counts.add(new long[]{cursor.getInt(1), cursor.getLong(2)});
        }
        builder.e.addAll(((Map) map).entrySet());
        return new m2.a_2(builder);
    }
}
