package a1;

/** Builds the database helper for a configuration (androidx.sqlite SupportSQLiteOpenHelper.Factory). */
public interface c_2 {
    d_2 a(b_2 configuration);
}
