/*
 * Runs one of two UI actions on a MainActivity, chosen by kind: kind 0 clears keepSplash, which
 * InsetsApplier.shouldKeepOnScreen reports, so the splash screen can be dismissed. Any other kind
 * hides the fehler view and reloads the WebView.
 */
package app.bridge;

import android.view.View;
import android.webkit.WebView;

import app.obvaro.android.web.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityRunnable(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.keepSplash = false;
                break;
            default:
                MainActivity mainActivity = this.activity;
                View view = mainActivity.fehler;
                // fehler and webView are lateinit properties, so running this before they are
                // assigned throws instead of quietly skipping the step.
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("fehler");
                    throw null;
                }
                // GONE, so the error view takes no space while the page reloads.
                view.setVisibility(View.GONE);
                WebView webView = mainActivity.webView;
                if (webView != null) {
                    webView.reload();
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
        }
    }
}
