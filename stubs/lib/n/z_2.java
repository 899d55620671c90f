package n;

/** A database helper's callback (SupportSQLiteOpenHelper.Callback). */
public abstract class z_2 {
}
