/*
 * Robolectric tests that drive the bridge the way the page would. Setup stores the role kind,
 * initialises WorkManager once, starts a PortalServer, points obvaro.portal at it, resets static
 * state and builds MainActivity. ruf sends a request with id c1. naechste then pumps the main
 * looper until a reply reaches seite through the proxy. Teardown stops the server and clears the
 * property.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.TextView;
import android.webkit.CookieManager;

import androidx.core.view.WindowCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.bridge2.NativeBridge;
import app.obvaro.android.R;
import app.obvaro.android.web.MainActivity;
import app.obvaro.android.widget.NaechstesWidget;
import app.obvaro.android.weg.WegDienst;
import app.obvaro.internal.UrlUtils;
import app.device.DeviceStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import lock.LockTaskState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.PortalServer;

/** Die Bridge, wie die Seite sie benutzt: Nachrichten auf ObvaroNative, Antworten auf dem Proxy. */
@RunWith(RobolectricTestRunner.class)
public class BridgeMessageListenerTest {
    /**
     * Replies and events in order of arrival; naechste always takes the oldest one from the front.
     */
    private final List<JSONObject> seite = new ArrayList<>();
    private final JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
        @Override
        public void postMessage(String text) {
            try {
                // Die Insets meldet die Activity bei jedem Layout; hier geht es um anderes.
                if (!text.contains("\"insets.change\"")) {
                    seite.add(new JSONObject(text));
                }
            } catch (Exception e) {
                // Any reply that is not valid JSON fails the test at once.
                throw new AssertionError(e);
            }
        }

        // Binary replies are dropped; these tests only check text messages.
        @Override
        public void postMessage(byte[] daten) {
        }
    };
    private Application app;
    private MainActivity activity;
    private NativeBridge bridge;
    private BridgeMessageListener listener;
    private PortalServer portal;

    @Before
    public void seiteOffen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the role kind is stored before the activity is built;
        // kontextUndBereit expects to read it back.
        app.getSharedPreferences("obvaro_rolle", 0).edit().putString("rolle", "kind").commit();
        // WorkManager.initialize throws if it is called a second time, so setup only initialises
        // it when no instance exists yet.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, new Configuration.Builder()
                    .setExecutor(Executors.newSingleThreadExecutor())
                    .setTaskExecutor(Executors.newSingleThreadExecutor())
                    .setDefaultProcessName(app.getPackageName()).build());
        }
        // Port 0 asks for any free port; the origin actually in use is read back from the server
        // on the next line.
        portal = PortalServer.start(0);
        // UrlUtils.portal reads this property on every call, so ApiClient and the origin check
        // both talk to this server.
        System.setProperty("obvaro.portal", portal.origin());
        // These static fields keep their values from one test to the next in the same JVM, so they
        // are reset before the activity is built.
        LockTaskState.isLocked = false;
        WegDienst.running = false;
        WegDienst.lastReply = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = MainActivity.bridge;
        // The listener is built directly on the activity's bridge, so the tests can call
        // onPostMessage themselves.
        listener = new BridgeMessageListener(14, bridge);
    }

    @After
    public void seiteZu() {
        portal.stop();
        System.clearProperty("obvaro.portal");
    }

    private void sende(String nachricht) {
        // Every message claims the portal origin as its source and comes from the main frame.
        listener.onPostMessage(activity.webView, new WebMessageCompat(nachricht),
                Uri.parse(UrlUtils.portal()), true, proxy);
    }

    /** Ruft methode auf und wartet auf die Antwort (Executor, dann UI-Thread). */
    private JSONObject ruf(String methode, String params) throws Exception {
        sende("{\"id\":\"c1\",\"method\":\"" + methode + "\",\"params\":" + params + "}");
        return naechste();
    }

    private JSONObject naechste() throws Exception {
        // Polls up to 500 times, idling the main looper and sleeping 10 ms after each empty poll.
        // A reply therefore has about 5 s; after that, remove(0) on the empty list throws
        // IndexOutOfBoundsException and fails the test.
        for (int i = 0; i < 500 && seite.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (seite.isEmpty()) {
                Thread.sleep(10);
            }
        }
        return seite.remove(0);
    }

    /** Wie der Dialog des Systems: beendet die offene Frage der Activity mit einer Ablehnung. */
    private void ablehnen(ShadowActivity.PermissionsRequest frage) {
        // Dispatches under the requestPermissions key with grant result -1 (PERMISSION_DENIED), so
        // the activity's pending request receives a denial as if the user had refused.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", frage.requestCode, -1,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, frage.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {-1}));
    }

    private static String fehlercode(JSONObject antwort) throws Exception {
        assertFalse(antwort.getBoolean("ok"));
        // Error replies carry ok false and the code in error.code.
        return antwort.getJSONObject("error").getString("code");
    }

    @Test
    public void kontextUndBereit() throws Exception {
        // app.getContext reports the role stored during setup and a list of capabilities that
        // includes trips and updates but not speech.start.
        JSONObject kontext = ruf("app.getContext", "{}").getJSONObject("result");
        assertEquals("kind", kontext.getString("rolle"));
        String faehigkeiten = kontext.getJSONArray("faehigkeiten").toString();
        assertTrue(faehigkeiten.contains("\"trip.start\"") && faehigkeiten.contains("\"update.laden\""));
        assertFalse(faehigkeiten.contains("speech.start"));

        // The splash screen stays until the page sends app.ready.
        assertTrue(activity.keepSplash);
        assertTrue(ruf("app.ready", "{}").getBoolean("ok"));
        assertFalse(activity.keepSplash);
    }

    @Test
    public void oberflaeche() throws Exception {
        ruf("ui.keepAwake", "{\"an\":true}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Note the inversion: hell false is expected to produce isAppearanceLightStatusBars true.
        ruf("ui.setStatusBarStyle", "{\"hell\":false}");
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars());

        // call.dial while the app is pinned starts the dialer with a tel: URI and clears the
        // lock-task flag.
        LockTaskState.isLocked = true;
        assertTrue(ruf("call.dial", "{\"nummer\":\"0301234\"}").getBoolean("ok"));
        Intent waehlen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, waehlen.getAction());
        assertEquals("tel:0301234", waehlen.getDataString());
        assertFalse(LockTaskState.isLocked);
        ruf("haptics.impact", "{}");
        // haptics.impact leaves the vibrator running.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).isVibrating());

        // Die Seite uebernimmt die Zurueck-Geste: sie kommt als app.back an.
        ruf("ui.setBackBehavior", "{\"modus\":\"web\"}");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("app.back", naechste().getString("event"));
        ruf("ui.setBackBehavior", "{\"modus\":\"nativ\"}");
        // In native mode the back gesture stays with the activity, and nothing reaches the page.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seite.isEmpty());
    }

    @Test
    public void koppelnUndAbmelden() throws Exception {
        // The same session payload is sent in all three calls.
        String sitzung = "{\"userId\":\"u1\",\"familySlug\":\"f\",\"refreshToken\":\"r\"}";
        // Ohne Sitzungs-Cookie des Portals gibt es keine Kopplung.
        assertFalse(ruf("auth.setSession", sitzung).getJSONObject("result").getBoolean("gekoppelt"));
        // Without the cookie, no token is issued by the server.
        assertTrue(portal.issuedTokens().isEmpty());

        CookieManager.getInstance().setCookie(UrlUtils.portal(), portal.newSession());
        assertTrue(ruf("auth.setSession", sitzung).getJSONObject("result").getBoolean("gekoppelt"));
        String token = new DeviceStore(app).prefs.getString("geraete_token");
        // Exactly one token was issued, and it is the one stored locally as geraete_token.
        assertEquals(Arrays.asList(token), new ArrayList<>(portal.issuedTokens().keySet()));
        // Derselbe Nutzer: das Geraet bleibt gekoppelt, ohne neue Anfrage.
        assertTrue(ruf("auth.setSession", sitzung).getJSONObject("result").getBoolean("gekoppelt"));
        // A repeated call for the same user does not request a second token.
        assertEquals(1, portal.issuedTokens().size());

        // Marking the trip service as running means logging out must also stop it.
        WegDienst.running = true;
        assertTrue(ruf("auth.clearSession", "{}").getBoolean("ok"));
        // Logging out revokes the token at the portal, deletes it locally, clears running and
        // sends WEG_STOP to the trip service.
        assertTrue(portal.revokedTokens().contains(token));
        assertNull(new DeviceStore(app).prefs.getString("geraete_token"));
        assertFalse(WegDienst.running);
        assertEquals("app.obvaro.android.WEG_STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void wegStartenUndStand() throws Exception {
        // The parameters reach the trip service as extras; endetUmMs 5 arrives as the long extra
        // endet_um_ms.
        JSONObject stand = ruf("trip.start", "{\"wegId\":\"w1\",\"art\":\"rad\",\"endetUmMs\":5}").getJSONObject("result");
        assertTrue(stand.getBoolean("laeuft"));
        assertEquals("w1", stand.getString("wegId"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("app.obvaro.android.WEG_START", start.getAction());
        assertEquals("w1", start.getStringExtra("weg_id"));
        assertEquals("rad", start.getStringExtra("art"));
        assertEquals(5L, start.getLongExtra("endet_um_ms", 0));
        assertEquals("w1", ruf("trip.getState", "{}").getJSONObject("result").getString("wegId"));

        // While WegDienst has no last reply, the answer has no result field.
        assertFalse(ruf("trip.letztePosition", "{}").has("result"));
        // lastReply is static, so setting it directly gives the bridge a last position to return.
        WegDienst.lastReply = new JSONObject().put("lat", 52.5);
        assertEquals(52.5, ruf("trip.letztePosition", "{}").getJSONObject("result").getDouble("lat"), 0);

        ruf("trip.stop", "{}");
        assertEquals("app.obvaro.android.WEG_STOP", shadowOf(app).getNextStartedService().getAction());
        // After trip.stop the state reports wegId as JSON null.
        assertTrue(ruf("trip.getState", "{}").getJSONObject("result").isNull("wegId"));
    }

    @Test
    public void dateiSpeichern() throws Exception {
        ByteArrayOutputStream inhalt = new ByteArrayOutputStream();
        // The output stream is registered for the first Downloads row, so the bytes of the save
        // can be checked in inhalt.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), inhalt);
        String daten = Base64.encodeToString("Hallo".getBytes(), Base64.NO_WRAP);
        JSONObject antwort = ruf("files.save", "{\"name\":\"a/b:c.txt\",\"mime\":\"text/plain\",\"daten\":\"" + daten + "\"}");
        assertTrue(antwort.getJSONObject("result").getBoolean("wert"));
        ContentValues werte = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // Slashes and colons in the name become underscores, so a/b:c.txt is stored as a_b_c.txt.
        assertEquals("a_b_c.txt", werte.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Hallo", inhalt.toString());

        // "a" besteht die Padding-Pruefung des Decoders nicht: der Fehler kommt vor dem Eintrag.
        assertEquals("INTERNAL", fehlercode(ruf("files.save", "{\"name\":\"x\",\"daten\":\"a\"}")));
        // There is still exactly one insert, so the failed save left no row behind.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    /** Kalender wie der Kalender-Anbieter des Geraets: einer beschreibbar, einer nur lesbar. */
    public static final class Kalender extends ContentProvider {
        /**
         * Static so the test can read what the bridge inserted through the provider.
         */
        public static ContentValues eingetragen;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] spalten, String auswahl, String[] args, String sortierung) {
            MatrixCursor zeilen = new MatrixCursor(spalten);
            // Two rows in the column order the bridge requests. Only the first is expected back
            // from calendar.list, with colour 0xFF3366AA reported as #3366AA.
            zeilen.addRow(new Object[] {1L, "Familie", "a@b", 0xFF3366AA, 700});
            zeilen.addRow(new Object[] {2L, "Feiertage", "a@b", 0xFF00FF00, 200});
            return zeilen;
        }

        @Override
        public Uri insert(Uri uri, ContentValues werte) {
            eingetragen = werte;
            // Every insert gets id 7, which calendar.insertEvent returns as wert.
            return Uri.withAppendedPath(uri, "7");
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String auswahl, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues werte, String auswahl, String[] args) {
            return 0;
        }
    }

    @Test
    public void kalenderMitUndOhneRecht() throws Exception {
        // Registering under the calendar authority routes the bridge's calendar queries to
        // Kalender.
        Robolectric.buildContentProvider(Kalender.class).create("com.android.calendar");
        sende("{\"id\":\"c1\",\"method\":\"calendar.list\",\"params\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        // No reply yet, because the call waits on the READ_CALENDAR request.
        assertTrue(seite.isEmpty());
        ShadowActivity.PermissionsRequest frage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList("android.permission.READ_CALENDAR"), Arrays.asList(frage.requestedPermissions));
        // Denying the request answers the waiting call with PERMISSION_DENIED.
        activity.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("PERMISSION_DENIED", fehlercode(naechste()));

        shadowOf(app).grantPermissions("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
        JSONArray kalender = ruf("calendar.list", "{}").getJSONObject("result").getJSONArray("kalender");
        // Of the two calendars, only one is listed.
        assertEquals(1, kalender.length());
        assertEquals("1", kalender.getJSONObject(0).getString("id"));
        assertEquals("#3366AA", kalender.getJSONObject(0).getString("farbe"));

        JSONObject termin = ruf("calendar.insertEvent",
                "{\"kalenderId\":\"1\",\"titel\":\"Zahnarzt\",\"vonMs\":1000,\"bisMs\":2000}");
        assertEquals("7", termin.getJSONObject("result").getString("wert"));
        assertEquals("Zahnarzt", Kalender.eingetragen.getAsString("title"));
        // The string kalenderId "1" arrives as the long calendar_id 1.
        assertEquals(1L, (long) Kalender.eingetragen.getAsLong("calendar_id"));
    }

    @Test
    public void spracheOhneErkenner() throws Exception {
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // With no recognizer available, speech.start is UNSUPPORTED even though RECORD_AUDIO is
        // granted.
        assertEquals("UNSUPPORTED", fehlercode(ruf("speech.start", "{}")));

        // Was der Erkenner meldet, kommt als Ereignis an; speech.stop liefert den Zwischenstand.
        Bundle teil = new Bundle();
        teil.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hallo")));
        // Calling the listener directly feeds in a partial result the way the recognizer would.
        bridge.speech.recognitionListener.onPartialResults(teil);
        JSONObject ereignis = naechste();
        assertEquals("speech.partial", ereignis.getString("event"));
        assertEquals("hallo", ereignis.getJSONObject("payload").getString("text"));
        // The first speech.stop returns the partial text; a second one answers an empty string.
        assertEquals("hallo", ruf("speech.stop", "{}").getJSONObject("result").getString("wert"));
        assertEquals("", ruf("speech.stop", "{}").getJSONObject("result").getString("wert"));
    }

    @Test
    public void rechteWidgetUndKiosk() throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        JSONObject rechte = ruf("permissions.stand", "{}").getJSONObject("result");
        // permissions.stand reports five groups, and coarse location alone is enough for standort
        // to count as granted.
        assertEquals(5, rechte.length());
        assertTrue(rechte.getBoolean("standort"));
        assertFalse(rechte.getBoolean("mikrofon") || rechte.getBoolean("benachrichtigungen"));
        // Requesting a group that is already granted answers erlaubt true.
        assertTrue(ruf("permissions.anfordern", "{\"gruppe\":\"standort\"}").getJSONObject("result").getBoolean("erlaubt"));
        // An unknown group name fails with INTERNAL.
        assertEquals("INTERNAL", fehlercode(ruf("permissions.anfordern", "{\"gruppe\":\"fotos\"}")));
        // Solange eine andere Frage offen ist, gilt die nach Mitteilungen nicht als gestellt.
        sende("{\"id\":\"c0\",\"method\":\"permissions.anfordern\",\"params\":{\"gruppe\":\"mikrofon\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest mikrofon = shadowOf(activity).getLastRequestedPermission();
        // While the microphone question is open, push.requestPermission answers abgelehnt at once.
        assertEquals("abgelehnt", ruf("push.requestPermission", "{}").getJSONObject("result").getString("wert"));
        ablehnen(mikrofon);
        // The denied microphone question answers the waiting c0 call with erlaubt false.
        assertFalse(naechste().getJSONObject("result").getBoolean("erlaubt"));
        sende("{\"id\":\"c1\",\"method\":\"push.requestPermission\",\"params\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest mitteilungen = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList("android.permission.POST_NOTIFICATIONS"), Arrays.asList(mitteilungen.requestedPermissions));
        ablehnen(mitteilungen);
        assertEquals("abgelehnt", naechste().getJSONObject("result").getString("wert"));
        // permissions.alle fragt nur nach den fehlenden Gruppen, ohne sie keine Frage.
        sende("{\"id\":\"c1\",\"method\":\"permissions.alle\",\"params\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest frage = shadowOf(activity).getLastRequestedPermission();
        List<String> gefragt = Arrays.asList(frage.requestedPermissions);
        assertTrue(gefragt.contains("android.permission.RECORD_AUDIO") && gefragt.contains("android.permission.POST_NOTIFICATIONS"));
        // Location is already granted, so only microphone and notifications are requested.
        assertFalse(gefragt.contains("android.permission.ACCESS_COARSE_LOCATION") || gefragt.contains("android.permission.ACCESS_FINE_LOCATION"));
        shadowOf(app).grantPermissions(frage.requestedPermissions);
        // new int[n] is filled with zeros, which is PERMISSION_GRANTED for each permission.
        activity.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions, new int[gefragt.size()]);
        assertTrue(naechste().getJSONObject("result").getBoolean("erlaubt"));
        assertTrue(ruf("permissions.alle", "{}").getJSONObject("result").getBoolean("erlaubt"));
        // With everything granted, permissions.alle answers true without a new request; the last
        // request is still the earlier one.
        assertEquals(frage, shadowOf(activity).getLastRequestedPermission());
        assertTrue(ruf("alarm.rechte", "{}").getJSONObject("result").has("dnd"));

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // One widget instance is created so that widgets.setData has a view to draw into.
        int widget = shadowOf(widgets).createWidget(NaechstesWidget.class, R.layout.widget_naechstes);
        ruf("widgets.setData", "{\"angemeldet\":true,\"next\":{\"titel\":\"Schwimmen\",\"zeit\":\"17:00\",\"heute\":true}}");
        TextView titel = shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_titel);
        assertEquals("Schwimmen", titel.getText().toString());
        // setData also stores the state under obvaro_widget/stand with a geholtUm stamp, the same
        // place WidgetAktualisierer writes.
        assertTrue(new JSONObject(app.getSharedPreferences("obvaro_widget", 0).getString("stand", null)).getLong("geholtUm") > 0);

        // kiosk.enable pins the app, getState reflects that, and kiosk.disable undoes it.
        assertTrue(ruf("kiosk.enable", "{}").getJSONObject("result").getBoolean("angeheftet"));
        assertTrue(ruf("kiosk.getState", "{}").getJSONObject("result").getBoolean("angeheftet"));
        ruf("kiosk.disable", "{}");
        assertFalse(ruf("kiosk.getState", "{}").getJSONObject("result").getBoolean("angeheftet"));
    }

    @Test
    public void unbekannteUndFehlerhafteNachrichten() throws Exception {
        assertEquals("UNSUPPORTED", fehlercode(ruf("gibt.esNicht", "{}")));
        assertEquals("UNSUPPORTED", fehlercode(ruf("faces.erkennen", "{}")));
        // A message with an id but no method still gets an error reply that carries the id.
        sende("{\"id\":\"c2\",\"params\":{}}");
        JSONObject ohneMethode = naechste();
        assertEquals("c2", ohneMethode.getString("id"));
        assertEquals("INTERNAL", fehlercode(ohneMethode));
        // volume.set without parameters fails with INTERNAL.
        assertEquals("INTERNAL", fehlercode(ruf("volume.set", "{}")));
        // Ohne id gibt es nichts, worauf geantwortet werden koennte.
        sende("kein json");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seite.isEmpty());
        // Ohne Firebase-Konfiguration gibt es kein Token, aber eine Antwort.
        assertEquals("INTERNAL", fehlercode(ruf("push.getToken", "{}")));
    }

    @Test
    public void modellUpdateUndFoto() throws Exception {
        assertTrue(ruf("faces.modellLaden", "{}").getJSONObject("result").getBoolean("bereit"));
        // After loading, the model file in the files directory is larger than 1,000,000 bytes.
        assertTrue(new File(activity.getFilesDir(), "sface_int8.onnx").length() > 1000000);

        // update.apk from this server is not a readable APK, and /nichts fails the download.
        // Neither attempt leaves an APK file, so installing reports keine-datei.
        JSONObject fremd = ruf("update.laden", "{\"url\":\"" + portal.origin() + "/api/app/update.apk\",\"versionCode\":14}");
        assertEquals("apk-unlesbar", fremd.getJSONObject("error").getString("message"));
        JSONObject fehlt = ruf("update.laden", "{\"url\":\"" + portal.origin() + "/nichts\",\"versionCode\":14}");
        assertEquals("download-fehlgeschlagen", fehlt.getJSONObject("error").getString("message"));
        assertNull(bridge.updater.getApkFile());
        assertEquals("keine-datei", ruf("update.installieren", "{}").getJSONObject("result").getString("grund"));

        // Nur Inhalte fremder Anbieter werden gelesen, keine Dateien.
        JSONObject datei = ruf("media.fotoDaten", "{\"ref\":\"file:///etc/hosts\"}");
        // A file: reference is refused with the plain unreadable message.
        assertEquals("Foto nicht lesbar.", datei.getJSONObject("error").getString("message"));
        // Ein langes Video wird nur bis knapp ueber die Grenze von 48 MiB gelesen.
        long[] gelesen = {0};
        InputStream video = new InputStream() {
            @Override
            public int read() {
                // Single-byte reads return zeros until 64 MiB (64L << 20 = 67,108,864 bytes) and
                // then signal end of stream.
                return gelesen[0]++ < 64L << 20 ? 0 : -1;
            }

            @Override
            public int read(byte[] puffer, int ab, int laenge) {
                // Bulk reads return at most what remains of the 64 MiB and add it to gelesen,
                // which records how far the bridge read.
                int n = (int) Math.min(laenge, (64L << 20) - gelesen[0]);
                gelesen[0] += Math.max(n, 0);
                return n > 0 ? n : -1;
            }
        };
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse("content://fremd.anbieter/video/1"), video);
        JSONObject gross = ruf("media.fotoDaten", "{\"ref\":\"content://fremd.anbieter/video/1\"}");
        assertEquals("Foto nicht lesbar oder zu gross.", gross.getJSONObject("error").getString("message"));
        // Reading must stop within 8,192 bytes past 48 MiB (50,331,648 bytes), well before the
        // stream's 64 MiB end.
        assertTrue(gelesen[0] <= (48L << 20) + 8192);
    }
}
