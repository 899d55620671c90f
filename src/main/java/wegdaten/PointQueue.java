/*
 * SQLite helper that owns the punkte table, where the location points of a trip are queued.
 * loesche deletes exactly the listed points by id with one parameterised statement.
 */
package wegdaten;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.List;

/** Die lokale Schlange der Standortpunkte eines Wegs (Tabelle punkte). */
public final class PointQueue extends SQLiteOpenHelper {

    public PointQueue(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT stops SQLite from reusing ids after deletes, so an id read for an upload
        // cannot later refer to a different point.
        db.execSQL("CREATE TABLE punkte (id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lon REAL, "
                + "genauigkeit REAL, zeit_ms INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Es gibt nur die Version 1.
    }

    /** Löscht genau die übergebenen Punkte (nach id). */
    public void loesche(List<LocationPoint> punkte) {
        String[] ids = new String[punkte.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(punkte.get(i).id);
        }
        // Example: three points give "?,?,?", so the WHERE clause is id IN (?,?,?) with the three
        // ids bound as strings.
        String platzhalter = String.join(",", Collections.nCopies(ids.length, "?"));
        getWritableDatabase().delete("punkte", "id IN (" + platzhalter + ")", ids);
    }
}
