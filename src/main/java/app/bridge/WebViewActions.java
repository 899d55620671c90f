/*
 * Runs one action on MainActivity, picked by kind, when invoked without arguments. Kinds 0, 3 and
 * 4 show or hide the fehler view; kind 0 also reloads the page, kind 1 posts work to the UI thread
 * only while fehler is visible, and kind 2 clears the activity's busy flag. Kind 5 replaces a
 * WebView that can no longer be used with a new one and reloads the same URL. Every read of
 * fehler, webView or wurzel throws an uninitialized-property exception if the activity has not set
 * that field yet.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.obvaro.android.web.MainActivity;
import app.obvaro.internal.UrlUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * One instance per action; kind selects the branch in invoke(). Kinds 0 to 5 act on the activity's
 * views, and any other value opens the system WebView store listing. invoke() always returns the same
 * value.
 */
public final class WebViewActions implements Function0 {
    public final int kind;
    public final MainActivity activity;

    /**
     * The activity is kept for the object's whole life, so each action always works on the views
     * it holds at the time of the call.
     */
    public WebViewActions(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: // hide the error view and reload
                MainActivity mainActivity = this.activity;
                View fehler = mainActivity.fehler;
                if (fehler == null) {
                    // This call always throws, so the following throw null is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("fehler");
                    throw null;
                }
                // fehler is hidden before the reload, so it stays hidden unless the reload fails
                // again and the error action shows it.
                fehler.setVisibility(View.GONE);
                WebView webView = mainActivity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webView.reload();
                break;
            case 1: // only acts while the error view is shown
                MainActivity mainActivity2 = this.activity;
                View fehler2 = mainActivity2.fehler;
                if (fehler2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("fehler");
                    throw null;
                }
                if (fehler2.getVisibility() == View.VISIBLE) {
                    // ActivityRunnable kind 1 is posted through runOnUiThread, so it runs at once
                    // on the UI thread or is queued when called from another thread.
                    mainActivity2.runOnUiThread(new ActivityRunnable(mainActivity2, 1));
                }
                break;
            case 2:
                this.activity.busy = false;
                break;
            case 3:
                View fehler3 = this.activity.fehler;
                if (fehler3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("fehler");
                    throw null;
                }
                fehler3.setVisibility(View.VISIBLE);
                break;
            case 4:
                View fehler4 = this.activity.fehler;
                if (fehler4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("fehler");
                    throw null;
                }
                fehler4.setVisibility(View.GONE);
                break;
            case 5: // replace the WebView with a fresh one and load the last URL again
                MainActivity mainActivity3 = this.activity;
                WebView webView2 = mainActivity3.webView;
                if (webView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // The URL is read before the old view is destroyed; if the view has none, the
                // portal root with a trailing slash is used.
                String url = webView2.getUrl();
                if (url == null) url = UrlUtils.portal() + "/";
                ViewGroup wurzel = mainActivity3.wurzel;
                if (wurzel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("wurzel");
                    throw null;
                }
                WebView webView3 = mainActivity3.webView;
                if (webView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // The old view is detached from wurzel before destroy() so no destroyed view
                // remains in the layout.
                wurzel.removeView(webView3);
                WebView webView4 = mainActivity3.webView;
                if (webView4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webView4.destroy();
                WebView newWebView = new WebView(mainActivity3);
                // The field is replaced before addView and setupWebView, so any later read of
                // webView gets the new instance.
                mainActivity3.webView = newWebView;
                ViewGroup wurzel2 = mainActivity3.wurzel;
                if (wurzel2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("wurzel");
                    throw null;
                }
                // Index 0 places the new view below the other children of wurzel, such as the
                // error view, and fills wurzel in both directions.
                wurzel2.addView(newWebView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Runs after the new view is in the layout and before loadUrl, so the load starts
                // on a fully set up WebView.
                mainActivity3.setupWebView();
                WebView webView5 = mainActivity3.webView;
                if (webView5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webView5.loadUrl(url);
                break;
            default: // open the system WebView in the store, falling back to the web page
                Context context = this.activity;
                Uri parse = Uri.parse("market://details?id=com.google.android.webview");
                try {
                    // Opening the market: link throws when no app handles it; the catch then opens
                    // the https store page, and that second start is not guarded.
                    context.startActivity(new Intent("android.intent.action.VIEW", parse));
                    break;
                } catch (Exception e) {
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
