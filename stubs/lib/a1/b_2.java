package a1;

import n.z_2;

/** A database helper's configuration: file name and callback (SupportSQLiteOpenHelper.Configuration). */
public final class b_2 {
    public String b;
    public z_2 c;
}
