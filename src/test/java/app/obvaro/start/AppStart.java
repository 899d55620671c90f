/*
 * Runs the app's launcher activity against the stub portal server as a scripted session that
 * prints rather than asserts. Steps from the "schritte" system property stand in for the user, the
 * page, push messages, location fixes and the portal. After the start and after every step, ablauf
 * plays Android's part: it idles the main looper, launches started activities into a private back
 * stack, feeds started trip-service intents to one service controller and tears down finished
 * activities. zeige then prints the top screen's visible text, the widget, notifications, new
 * portal requests and a portal summary. The stack, service controller, last loaded URL and count
 * of printed requests carry over between steps.
 */
package app.obvaro.start;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.bridge.BridgeMessageListener;
import app.obvaro.android.R;
import app.obvaro.android.push.ObvaroMessagingService;
import app.obvaro.android.web.MainActivity;
import app.obvaro.android.weg.WegDienst;
import app.obvaro.android.widget.NaechstesWidget;

import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.PortalServer;

/**
 * Startet den Portal-Stand-in und die App (ihre Launcher-Activity) unter Robolectric. Die Schritte
 * aus -Dschritte (';'-getrennt) spielen die Außenwelt: tippe:Text, bridge:JSON, push:k=v,k=v,
 * ort:lat,lon, aktion:Titel, vollbild, zurueck, warte:ms, ende:wegId, termine:JSON. Kein Test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Back stack of launched activities; the last entry is the one on screen.
     */
    private final List<ActivityController<? extends Activity>> stapel = new ArrayList<>();
    private Application app;
    private PortalServer portal;
    /**
     * Controller of the running trip service, or null when none runs.
     */
    private ServiceController<WegDienst> weg;
    /**
     * URL last fetched for a WebView, so each page is loaded only when it changes.
     */
    private String geladen;
    /**
     * How many portal requests have already been printed.
     */
    private int gezeigt;
    private int widget;

    @Test
    public void start() throws Exception {
        // The port comes from -Dport; 0 lets the system choose.
        portal = PortalServer.start(Integer.getInteger("port", 0));
        System.setProperty("obvaro.portal", portal.origin());
        try {
            app = RuntimeEnvironment.getApplication();
            // Das Gerät: online, WorkManager wie beim Prozessstart (mit Prozessnamen, den
            // Robolectric nicht hat), ein Widget auf dem Startbildschirm.
            var cm = app.getSystemService(ConnectivityManager.class);
            var netz = ShadowNetworkCapabilities.newInstance();
            shadowOf(netz).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(netz).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), netz);
            WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
            widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NaechstesWidget.class, R.layout.widget_naechstes);
            System.out.println("Portal: " + portal.origin());
            starte(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            String alle = System.getProperty("schritte", "");
            // Zuerst der Bildschirm nach dem Start, dann einer nach jedem Schritt.
            for (String schritt : (alle.isBlank() ? "" : ";" + alle).split(";", -1)) {
                if (!schritt.isBlank()) {
                    System.out.println("\n>> " + schritt.trim());
                    schritt(schritt.trim());
                }
                ablauf();
                zeige();
            }
        } finally {
            portal.stop();
        }
    }

    private void schritt(String schritt) throws Exception {
        String art = schritt.split(":", 2)[0];
        // "ort:52.5,13.4" gives art "ort" and wert "52.5,13.4"; a step without a colon such as
        // "vollbild" gives an empty wert.
        String wert = schritt.substring(art.length()).replaceFirst("^:", "");
        Activity oben = stapel.isEmpty() ? null : stapel.get(stapel.size() - 1).get();
        if (art.equals("tippe")) {
            // finde returns the view with exactly this text, or else the first whose text contains
            // it; the loop then climbs to the nearest ancestor that has a click listener.
            View ziel = oben == null ? null : finde(oben.getWindow().getDecorView(), wert, null);
            while (ziel != null && !ziel.hasOnClickListeners()) {
                ziel = ziel.getParent() instanceof View ? (View) ziel.getParent() : null;
            }
            System.out.println(ziel != null && ziel.performClick() ? "getippt" : "nichts zu tippen");
        } else if (art.equals("bridge") && MainActivity.bridge != null) {
            // Die Seite postet auf ObvaroNative; Antworten und Ereignisse kommen zurück.
            new BridgeMessageListener(14, MainActivity.bridge).onPostMessage(MainActivity.bridge.webView,
                    new WebMessageCompat(wert), Uri.parse(portal.origin()), true, new JavaScriptReplyProxy() {
                        @Override
                        public void postMessage(String nachricht) {
                            System.out.println("Seite <- " + nachricht);
                        }

                        @Override
                        public void postMessage(byte[] nachricht) {
                            postMessage(new String(nachricht, UTF_8));
                        }
                    });
        } else if (art.equals("push")) {
            RemoteMessage.Builder push = new RemoteMessage.Builder("obvaro@fcm.googleapis.com");
            for (String paar : wert.split(",")) {
                // Each pair splits at its first '='; a pair without '=' has indexOf -1, so the
                // whole pair becomes both key and value.
                push.addData(paar.split("=", 2)[0].trim(), paar.substring(paar.indexOf('=') + 1).trim());
            }
            Robolectric.setupService(ObvaroMessagingService.class).onMessageReceived(push.build());
        } else if (art.equals("ort") && weg != null) {
            String[] ll = wert.split(",");
            Location ort = new Location("fused");
            ort.setLatitude(Double.parseDouble(ll[0]));
            ort.setLongitude(Double.parseDouble(ll[1]));
            ort.setAccuracy(8f);
            ort.setTime(System.currentTimeMillis());
            weg.get().locationListener.onLocationResult(LocationResult.create(List.of(ort)));
        } else if (art.equals("aktion") || art.equals("vollbild")) {
            PendingIntent pi = null;
            for (Notification n : mitteilungen()) {
                // Across all notifications the last match wins: the last full-screen intent for
                // vollbild, or the last action whose title equals wert.
                pi = art.equals("vollbild") && n.fullScreenIntent != null ? n.fullScreenIntent : pi;
                for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                    pi = n.actions[i].title.toString().equals(wert) ? n.actions[i].actionIntent : pi;
                }
            }
            if (pi != null) {
                pi.send();
            }
        } else if (art.equals("zurueck") && oben instanceof ComponentActivity) {
            ((ComponentActivity) oben).getOnBackPressedDispatcher().onBackPressed();
        } else if (art.equals("warte")) {
            // Die Uhr der App und die der Looper.
            Thread.sleep(Long.parseLong(wert));
            // warte:500 both sleeps 500 ms of real time and advances the looper's clock by 500 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(wert)));
        } else if (art.equals("ende")) {
            portal.endTrip(wert);
        } else if (art.equals("termine")) {
            portal.setAppointments(wert);
        } else {
            // Unknown steps, and known ones whose precondition fails, end here.
            System.out.println("geht nicht: " + schritt);
        }
    }

    /** Was Android zwischen den Schritten tut: Looper, gestartete Activities und Dienste. */
    private void ablauf() throws Exception {
        // Forty rounds with 25 ms pauses give background threads such as uploads and workers time,
        // and pick up whatever they start.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent neu;
            while ((neu = shadowOf(app).getNextStartedActivity()) != null) {
                // starte may itself start further activities, which this loop then picks up.
                starte(neu);
            }
            while ((neu = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("Dienst <- " + neu);
                // Only trip-service intents are delivered, all to one controller that is reused
                // while it lives; other services are just printed.
                if (neu.getComponent().getClassName().equals(WegDienst.class.getName())) {
                    weg = weg != null ? weg : Robolectric.buildService(WegDienst.class, neu).create();
                    weg.get().onStartCommand(neu, 0, i + 1);
                }
            }
            // Once the service has stopped itself it is destroyed and dropped, so the next start
            // intent builds a fresh one.
            if (weg != null && shadowOf(weg.get()).isStoppedBySelf()) {
                System.out.println("WegDienst beendet sich");
                weg.destroy();
                weg = null;
            }
            // Walking backwards keeps removals from shifting entries not yet checked.
            for (int j = stapel.size() - 1; j >= 0; j--) {
                if (stapel.get(j).get().isFinishing()) {
                    stapel.remove(j).pause().stop().destroy();
                }
            }
            Thread.sleep(25);
        }
    }

    /** Startet eine Activity, wie Android das Intent auflöst (mit ihrem launchMode). */
    private void starte(Intent intent) throws Exception {
        var ziel = app.getPackageManager().resolveActivity(intent, 0);
        // Intents that resolve to nothing or to another package are only printed.
        if (ziel == null || !ziel.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("-> andere App: " + intent);
            return;
        }
        var info = ziel.activityInfo;
        for (int i = stapel.size() - 1; i >= 0; i--) {
            // A singleTask activity anywhere in the stack, or a singleTop one on top, is reused:
            // activities above it are destroyed and the intent is delivered with newIntent.
            if (stapel.get(i).get().getClass().getName().equals(info.name)
                    && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && i == stapel.size() - 1)) {
                while (stapel.size() > i + 1) {
                    stapel.remove(i + 1).pause().stop().destroy();
                }
                stapel.get(i).newIntent(intent);
                return;
            }
        }
        var neu = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), intent.setClassName(app, info.name)).create();
        stapel.add(neu);
        // An activity that finishes during onCreate is not started further; ablauf later removes
        // it from the stack.
        if (!neu.get().isFinishing()) {
            neu.start().postCreate(null).resume().visible();
        }
    }

    private List<Notification> mitteilungen() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void zeige() throws Exception {
        Activity oben = stapel.isEmpty() ? null : stapel.get(stapel.size() - 1).get();
        System.out.println("Bildschirm: " + (oben == null ? "-" : oben.getClass().getSimpleName()));
        List<String> zeilen = new ArrayList<>();
        if (oben != null) {
            finde(oben.getWindow().getDecorView(), null, zeilen);
        }
        zeilen.add("Widget:");
        finde(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget), null, zeilen);
        for (Notification n : mitteilungen()) {
            StringBuilder s = new StringBuilder("Mitteilung [" + n.getChannelId() + "] "
                    + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                s.append(" [").append(n.actions[i].title).append("]");
            }
            zeilen.add(s.append(n.fullScreenIntent != null ? " (Vollbild)" : "").toString());
        }
        List<String> anfragen = portal.requests();
        // Prints only requests that arrived since the last screen.
        for (; gezeigt < anfragen.size(); gezeigt++) {
            zeilen.add("Portal: " + anfragen.get(gezeigt));
        }
        zeilen.add("Portal hat: " + portal.summary());
        System.out.println(String.join("\n", zeilen));
    }

    /** Schreibt die sichtbaren Views in zeilen, oder (zeilen null) sucht den TextView mit text. */
    private View finde(View v, String text, List<String> zeilen) throws Exception {
        View teil = null;
        List<View> offen = new ArrayList<>(List.of(v));
        while (!offen.isEmpty()) {
            View x = offen.remove(0);
            if (x.getVisibility() != View.VISIBLE) {
                continue;
            }
            String t = x instanceof TextView ? ((TextView) x).getText().toString() : "";
            if (zeilen != null && x instanceof WebView) {
                String url = shadowOf((WebView) x).getLastLoadedUrl();
                zeilen.add("  WebView: " + url);
                if (url != null && !url.equals(geladen)) {
                    geladen = url;
                    zeilen.add("  Seite: " + ladeSeite(url));
                }
            } else if (zeilen != null && !t.isEmpty()) {
                zeilen.add("  " + (x.hasOnClickListeners() ? "[" + t + "]" : t));
            } else if (zeilen == null && t.equals(text)) {
                return x;
            }
            // zeilen == null is tested before contains, so print mode, where text is null, never
            // calls contains.
            teil = teil == null && zeilen == null && t.contains(text) ? x : teil;
            for (int i = x instanceof ViewGroup ? ((ViewGroup) x).getChildCount() - 1 : -1; i >= 0; i--) {
                offen.add(0, ((ViewGroup) x).getChildAt(i));
            }
        }
        return teil;
    }

    /** Der Teil der WebView: die Seite holen und ihre Cookies (die Web-Sitzung) behalten. */
    private String ladeSeite(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        // Error responses (400 and above) are read from the error stream so their body is shown
        // too.
        String seite = new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), UTF_8);
        c.getHeaderFields().forEach((kopf, werte) -> werte.forEach(w -> {
            if ("Set-Cookie".equalsIgnoreCase(kopf)) {
                CookieManager.getInstance().setCookie(url, w);
            }
        }));
        // If the page has no title element the regex does not match, and the whole page is
        // printed.
        return c.getResponseCode() + " " + seite.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
    }
}
