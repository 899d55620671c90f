package q2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.functions.Function1;

/**
 * The transport runtime's SQLite store of events and dropped-event counts: d is its clock, f its
 * configuration (f.d is the age in milliseconds after which events are cleaned up).
 */
public class h_2 implements c_2, d_2 {
    public final SQLiteOpenHelper schema;
    public final Clock d;
    public final Config f;

    public h_2(SQLiteOpenHelper schema, Clock clock, Config config) {
        this.schema = schema;
        this.d = clock;
        this.f = config;
    }

    public SQLiteDatabase a() {
        return schema.getWritableDatabase();
    }

    /** Hands the cursor to the function and closes it afterwards. */
    public static Object n(Cursor cursor, Object function) {
        try {
            return ((Function1) function).invoke(cursor);
        } finally {
            cursor.close();
        }
    }

    /** Runs the function on the database in one transaction. */
    public Object c(Object function) {
        SQLiteDatabase database = a();
        database.beginTransaction();
        try {
            Object result = ((Function1) function).invoke(database);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }

    /** Adds count to the events dropped for this log source and reason. */
    public void f(long count, m2.c_2 reason, String logSource) {
        SQLiteDatabase database = a();
        String[] key = {logSource, String.valueOf(reason.number)};
        Cursor cursor = database.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", key);
        boolean exists;
        try {
            exists = cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
        if (exists) {
            database.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
                    new Object[]{count, logSource, reason.number});
        } else {
            ContentValues values = new ContentValues();
            values.put("log_source", logSource);
            values.put("reason", reason.number);
            values.put("events_dropped_count", count);
            database.insert("log_event_dropped", null, values);
        }
    }

    public static class Clock {
        public long b() {
            return System.currentTimeMillis();
        }
    }

    public static final class Config {
        public final long d;

        public Config(long eventCleanUpAge) {
            this.d = eventCleanUpAge;
        }
    }
}
