package alarm;

import android.app.Activity;

/** Zeigt eine Activity über dem Sperrbildschirm und schaltet den Bildschirm ein (ab Android 8.1). */
public abstract class LockScreenHelper {

    public static void showWhenLocked(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
