/*
 * Runs a UI action chosen by kind: kind 0 opens the dialer for a number, and any other kind hands
 * a JSON payload to the page's JavaScript receiver.
 */
package app.bridge2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import lock.LockTaskState;

public final class DialOrEventTask implements Runnable {
    public final int kind;
    public final NativeBridge host;
    public final String payload;

    public DialOrEventTask(NativeBridge host, String payload, int kind) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                NativeBridge host = this.host;
                String zahl = this.payload;
                // Lock task mode would block the dialer, so leave it first.
                if (LockTaskState.isLocked) {
                    Activity activity = host.activity;
                    try {
                        activity.stopLockTask();
                    } catch (Exception ignored) {
                    }
                    // The shared flag is cleared even when stopLockTask throws.
                    LockTaskState.isLocked = false;
                }
                try {
                    // ACTION_DIAL only fills in the number; the user still starts the call.
                    host.activity.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + zahl)));
                } catch (Exception ignored) {
                }
                return;
            }
            default: {
                NativeBridge host = this.host;
                String json = this.payload;
                // The payload is inserted as a JavaScript expression, so it must be valid JSON
                // text; the && guard skips the call when the receiver is undefined.
                host.webView.evaluateJavascript("window.__obvaroEmpfang && window.__obvaroEmpfang(" + json + ")", null);
                return;
            }
        }
    }
}
