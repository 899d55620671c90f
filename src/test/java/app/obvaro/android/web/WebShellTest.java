/*
 * Exercises MainActivity as a web shell around a WebView. It covers which URL loads, how the
 * WebViewClient routes navigation, the error view and its reloads, replacement of a crashed
 * renderer, page permission requests, the file chooser and back handling. Each test first saves
 * the role telefon, so the activity stays on the shell and creates its bridge. Tests then call the
 * clients recorded by the WebView shadow directly, with hand-built requests, errors and
 * parameters. Results are read back from shadows: last loaded URL, started activities, reload and
 * goBack counts, and evaluated JavaScript.
 */
package app.obvaro.android.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.back.DefaultBackBehavior;
import app.bridge2.NativeBridge;
import app.obvaro.internal.UrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    /**
     * Every expected URL in these tests is built from this base.
     */
    private final String portal = UrlUtils.portal();
    private Application app;

    @Before
    public void rolleGespeichert() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("obvaro_rolle", 0).edit().putString("rolle", "telefon").commit();
    }

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * A GET with a gesture and no redirect, where only the URL and the main-frame flag vary; the
     * headers are null.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void laedtDasPortalOderDiePortalUrlDesIntents() {
        // With no intent, or with a URL on another host, the portal root loads; a portal URL from
        // the intent loads as given.
        assertEquals(portal, shadowOf(start(null).webView).getLastLoadedUrl());
        String karte = portal + "/?tab=familie";
        assertEquals(karte, shadowOf(start(view(karte)).webView).getLastLoadedUrl());
        assertEquals(portal, shadowOf(start(view("https://fremd.example/?tab=familie")).webView).getLastLoadedUrl());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A new intent on a running activity must load its portal URL too, not only the intent
        // given at creation.
        controller.newIntent(view(portal + "/?tab=kalender"));
        assertEquals(portal + "/?tab=kalender", shadowOf(controller.get().webView).getLastLoadedUrl());
    }

    @Test
    public void navigationBleibtImPortalUndGibtAnderesNachAussen() {
        MainActivity activity = start(null);
        ShadowActivity shadow = shadowOf(activity);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Returning false lets the WebView load a portal page itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(portal + "/kalender", true)));
        assertNull(shadow.getNextStartedActivity());

        for (String aussen : new String[] {"https://fremd.example/seite", "tel:+49301234", "mailto:a@b.example"}) {
            // External web, tel: and mailto: links are consumed and handed to the system as
            // ACTION_VIEW with the same URI.
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(aussen, true)));
            Intent gestartet = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, gestartet.getAction());
            assertEquals(aussen, gestartet.getDataString());
        }
        // Payment hosts and billing paths are neither loaded nor opened, not even on the portal.
        for (String gesperrt : new String[] {"https://checkout.PADDLE.com/x", portal + "/api/billing/abo", "javascript:alert(1)"}) {
            // True with no started activity means the link is dropped. The upper-case host shows
            // the payment host check ignores case.
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(gesperrt, true)));
            assertNull(shadow.getNextStartedActivity());
        }
    }

    @Test
    public void fehleransichtBeiHauptseitenfehlernUndNeuladen() {
        MainActivity activity = start(null);
        WebView webView = activity.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceError fehler = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failing subresource and a 404 on the main frame both leave the error view hidden.
        client.onReceivedError(webView, request(portal + "/bild.png", false), fehler);
        client.onReceivedHttpError(webView, request(portal, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, activity.fehler.getVisibility());
        // A network error on the main frame shows it.
        client.onReceivedError(webView, request(portal, true), fehler);
        assertEquals(View.VISIBLE, activity.fehler.getVisibility());

        // "Nochmal" hides the error view and reloads.
        ((ViewGroup) activity.fehler).getChildAt(1).performClick();
        // Child 1 of the error view is the retry button; one click gives exactly one reload.
        assertEquals(View.GONE, activity.fehler.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A returning network reloads only while the error view shows.
        ConnectivityManager.NetworkCallback netz = shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        // While the error view is hidden, a returning network must not reload, so the count stays
        // 1. Idling runs whatever the callback posts to the main looper.
        netz.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // Unlike the 404 above, a 503 on the main frame shows the error view.
        client.onReceivedHttpError(webView, request(portal, true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals(View.VISIBLE, activity.fehler.getVisibility());
        // Now the returning network hides the view and reloads once more, making two reloads.
        netz.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.fehler.getVisibility());
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void abgestuerzteWebViewWirdErsetzt() {
        // Started with a deep link, so the replacement must reload that URL and not the portal
        // root.
        MainActivity activity = start(view(portal + "/?tab=familie"));
        WebView alt = activity.webView;
        NativeBridge alteBridge = MainActivity.bridge;
        // Returning true tells the platform the crash was handled; with false the platform ends
        // the app process.
        assertTrue(shadowOf(alt).getWebViewClient().onRenderProcessGone(alt, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertNotSame(alt, activity.webView);
        assertTrue(shadowOf(alt).wasDestroyCalled());
        assertEquals(0, activity.wurzel.indexOfChild(activity.webView));
        assertEquals(portal + "/?tab=familie", shadowOf(activity.webView).getLastLoadedUrl());
        // A new bridge replaces the static one, and the old bridge's executor is shut down so it
        // accepts no further tasks.
        assertNotSame(alteBridge, MainActivity.bridge);
        assertTrue(alteBridge.executor.isShutdown());
    }

    /**
     * Records the outcome of a page permission request: grant stores the granted resources and
     * deny sets a flag.
     */
    static final class Anfrage extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Anfrage(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] r) { granted = r; }
        public void deny() { denied = true; }
    }

    @Test
    public void seitenrechteNurFuerDasPortal() {
        MainActivity activity = start(null);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // The app holds audio but not camera, so the portal's request for video and audio is
        // expected to get audio only.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Anfrage fremd = new Anfrage("https://fremd.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Another origin is denied even though the app holds RECORD_AUDIO.
        chrome.onPermissionRequest(fremd);
        assertTrue(fremd.denied);
        Anfrage eigen = new Anfrage(portal + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(eigen);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, eigen.granted);

        // Location: other origins are refused at once; the portal asks the user, one request at a time.
        List<String> antworten = new ArrayList<>();
        // Each answer is recorded as origin, allow and retain.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> antworten.add(origin + " " + allow + " " + retain);
        chrome.onGeolocationPermissionsShowPrompt("https://fremd.example", callback);
        chrome.onGeolocationPermissionsShowPrompt(portal, callback);
        // While one portal prompt waits, one of the two portal prompts is answered false at once
        // and the other waits for the system result. The last request recorded asks for fine and
        // coarse location.
        chrome.onGeolocationPermissionsShowPrompt(portal, callback);
        ShadowActivity.PermissionsRequest gefragt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(gefragt.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The results -1 (denied) for fine and 0 (granted) for coarse are enough for the waiting
        // portal prompt to be allowed and retained.
        activity.onRequestPermissionsResult(gefragt.requestCode, gefragt.requestedPermissions, new int[] {-1, 0});
        assertEquals(Arrays.asList("https://fremd.example false false", portal + " false false", portal + " true true"), antworten);
    }

    /**
     * Open-mode chooser parameters with the given MIME types. createIntent returns null, and the
     * test expects the activity to build its own chooser intent.
     */
    private static WebChromeClient.FileChooserParams params(String... typen) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return typen; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void dateiwahlBringtDasErgebnisZurSeite() {
        MainActivity activity = start(null);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Object> ergebnisse = new ArrayList<>();
        ValueCallback<Uri[]> seite = uris -> ergebnisse.add(uris == null ? null : Arrays.asList(uris));
        // The empty type is dropped, so the inner intent's type is application/pdf alone, and no
        // camera intent is offered for a PDF.
        assertTrue(chrome.onShowFileChooser(activity.webView, seite, params("application/pdf", "")));
        ShadowActivity.IntentForResult gestartet = shadowOf(activity).getNextStartedActivityForResult();
        Intent auswahl = gestartet.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", auswahl.getType());
        assertNull(gestartet.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri datei = Uri.parse("content://dokumente/7");
        // RESULT_OK with a data URI answers the page with that URI as a one-element array.
        shadowOf(activity).receiveResult(gestartet.intent, Activity.RESULT_OK, new Intent().setData(datei));

        assertTrue(chrome.onShowFileChooser(activity.webView, seite, params("application/pdf")));
        gestartet = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled chooser must still answer the page, with null, so the page's callback is not
        // left waiting.
        shadowOf(activity).receiveResult(gestartet.intent, Activity.RESULT_CANCELED, null);

        // Images also offer the camera; a photo comes back without data, as the file's URI.
        assertTrue(chrome.onShowFileChooser(activity.webView, seite, params("image/*")));
        gestartet = shadowOf(activity).getNextStartedActivityForResult();
        Intent kamera = (Intent) gestartet.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri foto = kamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("app.obvaro.android.dateien", foto.getAuthority());
        // RESULT_OK with null data makes the activity answer with the camera's output URI.
        shadowOf(activity).receiveResult(gestartet.intent, Activity.RESULT_OK, null);
        // Three answers arrive in order: the picked file, null for the cancel, and the photo.
        assertEquals(Arrays.asList(Arrays.asList(datei), null, Arrays.asList(foto)), ergebnisse);
    }

    @Test
    public void zurueckGehtZumVerhaltenDerBridge() {
        MainActivity activity = start(null);
        // While the WebView can go back, a back press becomes one goBack.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        // Once the bridge has a DefaultBackBehavior, a back press is sent to the page as an
        // app.back event through evaluated JavaScript instead of calling goBack, so the count
        // stays 1.
        MainActivity.bridge.setZurueckverhalten(new DefaultBackBehavior(0));
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Idling lets anything posted to the main looper run before the script is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("{\"event\":\"app.back\",\"payload\":{}}"));
    }
}
