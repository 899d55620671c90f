package a1;

/** A database helper (SupportSQLiteOpenHelper). */
public interface d_2 {
}
