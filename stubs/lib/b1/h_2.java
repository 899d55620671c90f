package b1;

import android.content.Context;

import a1.d_2;

import n.z_2;

/** A database helper on the platform's SQLite; the database is opened only when first used. */
public final class h_2 implements d_2 {
    public h_2(Context context, String name, z_2 callback, boolean noBackupDirectory, boolean allowDataLossOnRecovery) {
    }
}
