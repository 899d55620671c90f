/*
 * Reacts to WebView page events and decides where each navigation goes. Page starts, main-frame
 * load failures, SSL errors and renderer loss each trigger one of the WebViewActions passed in.
 * Navigation requests are checked in a fixed order: blocked payment hosts and billing paths first,
 * then the home origin, which stays in the WebView, then the listed external schemes and other
 * http or https URLs, which go to urlOpener. Anything left is cancelled.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.LinkedHashSet;
import java.util.Locale;

import app.obvaro.internal.UrlUtils;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class WebPageClient extends WebViewClient {
    /**
     * Insertion-ordered set of the six scheme names sent to urlOpener instead of loading them.
     */
    public static final LinkedHashSet EXTERNAL_SCHEMES;
    /**
     * Read once when the client is built, so later changes to portal() do not affect it.
     */
    public final String homeUrl = UrlUtils.portal();
    public final WebViewActions errorAction;
    public final WebViewActions loadingAction;
    public final WebViewActions crashAction;
    public final MainActivityCallback urlOpener;

    static {
        // schemes handed to other apps
        String[] schemes = {"tel", "mailto", "sms", "smsto", "geo", "market"};
        // mapCapacity(6) sizes the set so all six entries fit without resizing.
        LinkedHashSet set = new LinkedHashSet(MapsKt.mapCapacity(6));
        for (int i = 0; i < 6; i++) {
            set.add(schemes[i]);
        }
        EXTERNAL_SCHEMES = set;
    }

    public WebPageClient(WebViewActions fehleranzeigen, WebViewActions ladeanzeigen, WebViewActions absturzanzeigen, MainActivityCallback oeffner) {
        this.errorAction = fehleranzeigen;
        this.loadingAction = ladeanzeigen;
        this.crashAction = absturzanzeigen;
        this.urlOpener = oeffner;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        super.onPageStarted(view, url, favicon);
        // Runs on every main-page start, including reloads.
        loadingAction.invoke();
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");
        // Failed subresources such as images or scripts are ignored; only the top page switches to
        // the error action.
        if (request.isForMainFrame()) {
            errorAction.invoke();
        }
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(errorResponse, "errorResponse");
        if (!request.isForMainFrame()) {
            return;
        }
        // Only server errors count; a 404 for the main page leaves that page on screen.
        if (errorResponse.getStatusCode() >= 500) {
            errorAction.invoke();
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(handler, "handler");
        Intrinsics.checkNotNullParameter(error, "error");
        // cancel() aborts the load, so a page with a certificate error is never shown; the error
        // action runs instead.
        handler.cancel();
        errorAction.invoke();
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Intrinsics.checkNotNullParameter(view, "view");
        crashAction.invoke();
        // Returning true tells the system the app handled the renderer loss, so the app process is
        // kept alive; the affected WebView cannot be used again and has to be replaced.
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        String url = request.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
        Uri uri = request.getUrl();
        Intrinsics.checkNotNullExpressionValue(uri, "getUrl(...)");
        String gastgeber = uri.getHost();
        if (gastgeber != null) {
            // Lowercasing with Locale.ROOT makes the host checks independent of the device
            // language.
            gastgeber = gastgeber.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(gastgeber, "toLowerCase(...)");
        }
        if (gastgeber == null) {
            gastgeber = "";
        }
        // payment pages are blocked inside the WebView
        if (gastgeber.equals("paddle.com") || gastgeber.endsWith(".paddle.com")) {
            // Matches the host itself and any subdomain of it.
            return true;
        }
        String pfad = uri.getPath();
        // Checked before the origin test, so a billing path on the home origin is blocked too.
        if (pfad != null && StringsKt.startsWith(pfad, "/api/billing/", false)) {
            return true;
        }
        if (UrlUtils.matchesOrigin(url, homeUrl)) {
            return false;
        }
        String protokoll = request.getUrl().getScheme();
        // A null scheme is simply not found in the set.
        if (CollectionsKt.contains(EXTERNAL_SCHEMES, protokoll)) {
            urlOpener.invoke(url);
            return true;
        }
        if (Intrinsics.areEqual(request.getUrl().getScheme(), "http") || Intrinsics.areEqual(request.getUrl().getScheme(), "https")) {
            urlOpener.invoke(url);
            return true;
        }
        // Any other scheme, such as intent: or file:, is dropped without opening anything.
        return true;
    }
}
