/*
 * Tests the home-screen widget through Robolectric's AppWidgetManager shadow: the provider draws
 * the JSON state stored under "stand" in the "obvaro_widget" preferences, and a tap starts an
 * activity whose data URL is checked. The second test gives WorkManager real single-thread
 * executors and a validated network, and serves the widget state endpoint from a local HTTP
 * server. It triggers refreshes by a data push and through the scheduler, then polls the unique
 * work "widget-sofort" until it ends. It checks that requests carry the device token as bearer,
 * that success overwrites the stored state with a fetch time, and that a 500 leaves state and
 * widget as they were.
 */
package app.obvaro.android.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.device.DeviceStore;
import app.obvaro.android.R;
import app.obvaro.android.push.ObvaroMessagingService;
import app.obvaro.internal.UrlUtils;
import app.obvaro.internal.WidgetRefreshScheduler;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Issue 8: the widget draws the stored state; the worker refreshes it from the portal. */
@RunWith(RobolectricTestRunner.class)
public class NaechstesWidgetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(ctx);

    private void stand(String json) {
        // commit writes synchronously, so the provider reads the new state on the very next
        // update.
        ctx.getSharedPreferences("obvaro_widget", 0).edit().putString("stand", json).commit();
    }

    private String stand() {
        return ctx.getSharedPreferences("obvaro_widget", 0).getString("stand", null);
    }

    private TextView view(int widget, int id) {
        // Looks the view up in the layout the shadow inflated for that widget id.
        return shadowOf(awm).getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return view(widget, id).getText().toString();
    }

    private String tap(int widget) {
        // The click goes to the widget's root view; the started activity's data string is the URL
        // the tap opens.
        shadowOf(awm).getViewFor(widget).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    private void redraw(int widget, String json) {
        stand(json);
        // Calls the provider's onUpdate directly for this one widget, so it redraws from the state
        // just stored.
        shadowOf(awm).getAppWidgetProviderFor(widget).onUpdate(ctx, awm, new int[] {widget});
    }

    @Test
    public void drawsSignedOutFreeTodayTomorrowStaleAndMalformedStates() {
        // With no stored state at all the widget shows the sign-in line, hides the stand line, and
        // a tap opens the portal root.
        int w = shadowOf(awm).createWidget(NaechstesWidget.class, R.layout.widget_naechstes);
        assertEquals(ctx.getString(R.string.widget_anmelden), text(w, R.id.widget_zeile));
        assertEquals(View.GONE, view(w, R.id.widget_stand).getVisibility());
        assertEquals(UrlUtils.portal() + "/", tap(w));

        redraw(w, "{\"angemeldet\":true,\"next\":null}");
        assertEquals(ctx.getString(R.string.widget_frei_titel), text(w, R.id.widget_titel));
        assertEquals(ctx.getString(R.string.widget_frei_text), text(w, R.id.widget_zeile));

        long jetzt = System.currentTimeMillis();
        // Fetched just now with ttlSek 2700 (45 minutes), the state counts as fresh, so the stand
        // line stays hidden.
        redraw(w, "{\"angemeldet\":true,\"geholtUm\":" + jetzt + ",\"ttlSek\":2700,\"next\":"
                + "{\"titel\":\"Zahnarzt\",\"zeit\":\"10:30\",\"heute\":true,\"ort\":\"Praxis\"}}");
        assertEquals("Zahnarzt", text(w, R.id.widget_titel));
        // Time and place are joined by a middle dot when the appointment is today.
        assertEquals("10:30 \u00b7 Praxis", text(w, R.id.widget_zeile));
        assertEquals(UrlUtils.portal() + "/?tab=kalender", tap(w));
        assertEquals(View.GONE, view(w, R.id.widget_stand).getVisibility());

        // A fetch 46 minutes old, one minute past the 45 minutes used above, makes the stand line
        // appear with the fetch time as HH:mm.
        long alt = jetzt - 46 * 60_000L;
        redraw(w, "{\"angemeldet\":true,\"geholtUm\":" + alt + ",\"next\":"
                + "{\"titel\":\"Turnen\",\"zeit\":\"16:00\",\"heute\":false,\"ort\":\" \"}}");
        // Not today gives "Morgen" before the time, and the blank place is left out.
        assertEquals("Morgen \u00b7 16:00", text(w, R.id.widget_zeile));
        assertEquals(View.VISIBLE, view(w, R.id.widget_stand).getVisibility());
        assertEquals(ctx.getString(R.string.widget_stand,
                new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(alt))),
                text(w, R.id.widget_stand));

        // Truncated JSON cannot be parsed and is drawn like the signed-out state.
        redraw(w, "{\"angemeldet\":true,\"next\":");
        assertEquals(ctx.getString(R.string.widget_anmelden), text(w, R.id.widget_zeile));
        assertEquals(View.GONE, view(w, R.id.widget_stand).getVisibility());
    }

    @Test
    public void widgetPushAndWorkerRefreshFromThePortalWhenPairedAndKeepTheStateWhenItFails() throws Exception {
        // Copy-on-write because the server thread appends while the test thread reads.
        List<String> anfragen = new CopyOnWriteArrayList<>();
        AtomicInteger code = new AtomicInteger(200);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/widget/state", ex -> {
            anfragen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            byte[] b = ("{\"angemeldet\":true,\"ttlSek\":2700,\"next\":{\"titel\":\"Elternabend\","
                    + "\"zeit\":\"19:00\",\"heute\":true,\"ort\":\"Schule\"}}").getBytes(StandardCharsets.UTF_8);
            // The same body is sent whatever the status, so a 500 still has content that the
            // worker must not store.
            ex.sendResponseHeaders(code.get(), b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        System.setProperty("obvaro.portal", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Configuration conf = new Configuration.Builder()
                    .setExecutor(Executors.newSingleThreadExecutor())
                    .setTaskExecutor(Executors.newSingleThreadExecutor())
                    .setDefaultProcessName(ctx.getPackageName()).build();
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            NetworkCapabilities netz = ShadowNetworkCapabilities.newInstance();
            shadowOf(netz).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(netz).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), netz);
            // Installs this WorkManager as the instance getInstance returns; finally resets it to
            // null so later tests are unaffected.
            WorkManagerImpl.setDelegate(new WorkManagerImpl(ctx, conf,
                    new WorkManagerTaskExecutor(conf.getTaskExecutor())));
            int w = shadowOf(awm).createWidget(NaechstesWidget.class, R.layout.widget_naechstes);

            // A widget push (not paired yet) only redraws the widgets and posts nothing.
            stand("{\"angemeldet\":true,\"next\":null}");
            // A data-only push whose kind is "widget"; await below relies on it enqueuing the
            // "widget-sofort" work.
            Robolectric.setupService(ObvaroMessagingService.class)
                    .onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("kind", "widget").build());
            await();
            assertTrue(anfragen.isEmpty());
            assertEquals(ctx.getString(R.string.widget_frei_titel), text(w, R.id.widget_titel));
            assertEquals(0, shadowOf(ctx.getSystemService(NotificationManager.class)).size());

            new DeviceStore(ctx).prefs.putString("geraete_token", "tok-1");
            long vorher = System.currentTimeMillis();
            WidgetRefreshScheduler.refreshWidgetsNow(ctx);
            await();
            // Exactly one GET, with the stored token as bearer.
            assertEquals(List.of("GET Bearer tok-1"), anfragen);
            assertEquals("Elternabend", text(w, R.id.widget_titel));
            assertEquals("19:00 \u00b7 Schule", text(w, R.id.widget_zeile));
            String gespeichert = stand();
            // The stored state gains a geholtUm no earlier than the moment before the refresh.
            assertTrue(new JSONObject(gespeichert).getLong("geholtUm") >= vorher);

            code.set(500);
            WidgetRefreshScheduler.refreshWidgetsNow(ctx);
            await();
            assertEquals(2, anfragen.size());
            // After the 500 the stored string is identical and the widget still shows the previous
            // appointment.
            assertEquals(gespeichert, stand());
            assertEquals("Elternabend", text(w, R.id.widget_titel));
        } finally {
            server.stop(0);
            WorkManagerImpl.setDelegate(null);
        }
    }

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds), running the main looper each time. A
     * finished work must have SUCCEEDED, which the 500 case also reaches. The last idle lets the
     * UI updates posted by the worker run before the caller checks the widget.
     */
    private void await() throws Exception {
        WorkManager wm = WorkManager.getInstance(ctx);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = wm.getWorkInfosForUniqueWork("widget-sofort").get();
            if (infos.size() == 1 && infos.get(0).getState().isFinished()) {
                assertEquals(WorkInfo.State.SUCCEEDED, infos.get(0).getState());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(50);
        }
        fail("widget-sofort did not finish");
    }
}
