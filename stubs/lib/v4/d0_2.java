package v4;

import android.content.Intent;
import android.os.PowerManager;

/** The wake lock held while a wakeful intent of the messaging service is handled. */
public final class d0_2 {
    static final String WAKEFUL = "com.google.firebase.iid.WakeLockHolder.wakefulintent";

    /** Held while a wakeful intent is handled; null when none is. */
    public static PowerManager.WakeLock wakeLock;

    /** Marks the intent as handled and releases the wake lock it held. */
    public static synchronized void completeWakefulIntent(Intent intent) {
        if (wakeLock != null && intent.getBooleanExtra(WAKEFUL, false)) {
            intent.putExtra(WAKEFUL, false);
            wakeLock.release();
        }
    }
}
