package j1;

import android.util.Log;

/** WorkManager's logger; a is the lowest level it writes (Log.INFO). */
public final class x_2 {
    private static final x_2 INSTANCE = new x_2(Log.INFO);

    public final int a;

    public x_2(int level) {
        this.a = level;
    }

    public static x_2 d() {
        return INSTANCE;
    }
}
