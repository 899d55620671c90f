/*
 * Runs one of two actions chosen by kind: kind 0 calls the host's onReady callback, and any other
 * kind opens this app's notification settings screen, ignoring a failure to start it.
 */
package app.bridge2;

import android.content.Intent;

public final class OpenSettingsTask implements Runnable {
    public final int kind;
    public final NativeBridge host;

    public OpenSettingsTask(NativeBridge host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.host.onReady.invoke();
                return;
            default:
                NativeBridge host = this.host;
                try {
                    // The package extra tells the settings screen which app to show.
                    host.activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", host.activity.getPackageName()));
                } catch (Exception ignored) {
                }
                return;
        }
    }
}
