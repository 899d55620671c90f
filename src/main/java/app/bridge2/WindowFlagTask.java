/*
 * Applies one window setting on the host activity: kind 0 turns the keep-screen-on flag on or off,
 * and kind 1 sets the status bar icon style. The constructor that is called, told apart only by
 * argument order, fixes the kind.
 */
package app.bridge2;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;

public final class WindowFlagTask implements Runnable {
    public final int kind;
    public final boolean keepOn;
    public final NativeBridge host;

    public WindowFlagTask(NativeBridge host, boolean keepOn) {
        this.kind = 1;
        this.host = host;
        this.keepOn = keepOn;
    }

    public WindowFlagTask(boolean keepOn, NativeBridge host) {
        this.kind = 0;
        this.keepOn = keepOn;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                boolean an = this.keepOn;
                NativeBridge host = this.host;
                if (an) {
                    // Window and view changes must be made on the UI thread, so this task must run
                    // there.
                    host.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    host.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                return;
            default:
                Activity activity = this.host.activity;
                Window window = activity.getWindow();
                // keepOn is inverted here: true gives light status bar icons, false gives dark
                // icons.
                WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(!this.keepOn);
                return;
        }
    }
}
