package q2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;

import kotlin.jvm.functions.Function1;

/**
 * The transport runtime's SQLite store of events and dropped-event counts, with only the parts the
 * critical sections use: its wall clock, and its configuration (config.eventCleanUpAge is the age
 * in milliseconds after which events are cleaned up).
 */
public abstract class h_2 implements EventStore, ClientHealthMetricsStore {
    public final SQLiteOpenHelper schema;
    public final Clock wallClock;
    public final Config config;

    public h_2(SQLiteOpenHelper schema, Clock wallClock, Config config) {
        this.schema = schema;
        this.wallClock = wallClock;
        this.config = config;
    }

    public SQLiteDatabase getDb() {
        return schema.getWritableDatabase();
    }

    /** Hands the cursor to the function and closes it afterwards. */
    public static Object tryWithCursor(Cursor cursor, Object function) {
        try {
            return ((Function1) function).invoke(cursor);
        } finally {
            cursor.close();
        }
    }

    /** Runs the function on the database in one transaction. */
    public Object inTransaction(Object function) {
        SQLiteDatabase database = getDb();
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
    @Override
    public void recordLogEventDropped(long count, LogEventDropped.Reason reason, String logSource) {
        SQLiteDatabase database = getDb();
        String[] key = {logSource, String.valueOf(reason.getNumber())};
        Cursor cursor = database.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", key);
        boolean exists;
        try {
            exists = cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
        if (exists) {
            database.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
                    new Object[]{count, logSource, reason.getNumber()});
        } else {
            ContentValues values = new ContentValues();
            values.put("log_source", logSource);
            values.put("reason", reason.getNumber());
            values.put("events_dropped_count", count);
            database.insert("log_event_dropped", null, values);
        }
    }

    public static final class Config {
        public final long eventCleanUpAge;

        public Config(long eventCleanUpAge) {
            this.eventCleanUpAge = eventCleanUpAge;
        }
    }
}
