/*
 * Drives the trip service under Robolectric against a local HTTP server that records each upload
 * body and its Authorization header, and answers with a status code and body the test can change.
 * Each test starts the service with a start intent and hands fixes to its location listener as one
 * fused batch. It then drains the upload executor and the main looper before checking the on-disk
 * queue, the uploads, the static running flag and last reply, and the events posted to a
 * replacement page reply proxy. setUp resets the static service state and points the portal
 * property at the server, so no test sees another's trip.
 */
package app.obvaro.android.weg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;

import app.device.DeviceStore;
import app.obvaro.android.web.MainActivity;

import com.google.android.gms.location.LocationResult;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 7: the trip service records, queues and uploads locations, and ends the trip. */
@RunWith(RobolectricTestRunner.class)
public class WegDienstTest {
    private Context ctx;
    private HttpServer server;
    /** The request bodies the portal received. */
    private final List<JSONObject> uploads = new ArrayList<>();
    /**
     * Authorization header of each upload, in the same order as uploads; both lists are appended
     * together under the uploads lock.
     */
    private final List<String> auth = new ArrayList<>();
    /**
     * Status and body the server sends back; volatile because tests change them on the test thread
     * while the server thread reads them.
     */
    private volatile int code = 200;
    private volatile String answer = "{\"wegBeendet\":false}";
    /** The events the page received. */
    private final List<JSONObject> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/tracking/points", ex -> {
            synchronized (uploads) {
                try {
                    uploads.add(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                auth.add(ex.getRequestHeaders().getFirst("Authorization"));
            }
            byte[] b = answer.getBytes(StandardCharsets.UTF_8);
            // An empty answer, as in the 401 and 404 tests, is sent with length -1, which the JDK
            // server treats as no response body; otherwise the exact byte length is declared.
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        System.setProperty("obvaro.portal", "http://127.0.0.1:" + server.getAddress().getPort());
        // running and lastReply are static and outlive any one service instance, so they are
        // cleared before each test.
        WegDienst.running = false;
        WegDienst.lastReply = null;
        // The role preference is written before MainActivity is built, so the activity reads it
        // during setup.
        ctx.getSharedPreferences("obvaro_rolle", Context.MODE_PRIVATE).edit().putString("rolle", "telefon").commit();
        // Building the activity is what fills MainActivity.bridge; its reply target is then
        // swapped so page events land in the events list.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.bridge.replyTarget = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                try {
                    events.add(new JSONObject(message));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void postMessage(byte[] message) {
            }
        };
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("obvaro.portal");
        // Clearing the static bridge makes the next test's activity install a fresh one.
        MainActivity.bridge = null;
    }

    /**
     * Runs create and then startCommand with flags 0 and startId 1. An endetUm of 0, as most
     * callers pass, ends the trip four hours from now according to the first test.
     */
    private WegDienst start(String wegId, boolean lokal, long endetUm) {
        Intent intent = new Intent(ctx, WegDienst.class).setAction("app.obvaro.android.WEG_START")
                .putExtra("weg_id", wegId).putExtra("lokal", lokal).putExtra("endet_um_ms", endetUm);
        return Robolectric.buildService(WegDienst.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Stores the token "t" before starting, so uploads carry "Bearer t" and the trip is not local.
     */
    private WegDienst paired(String wegId) {
        new DeviceStore(ctx).prefs.putString("geraete_token", "t");
        return start(wegId, false, 0);
    }

    /** Hands a batch of n fixes to the service as the fused provider would. */
    private void batch(WegDienst s, int n) {
        List<Location> fixes = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Location l = new Location("fused");
            // Latitude rises by 0.001 per fix, so for n = 3 the last fix is at 52.502; fix times
            // differ by one millisecond.
            l.setLatitude(52.5 + i / 1000.0);
            l.setLongitude(13.4);
            l.setAccuracy(8f);
            l.setTime(1_700_000_000_000L + i);
            fixes.add(l);
        }
        s.locationListener.onLocationResult(LocationResult.create(fixes));
    }

    /** Waits until the single upload thread is idle (an upload may queue one more), then the UI. */
    private void drain(WegDienst s) throws Exception {
        for (int i = 0; i < 3; i++) {
            // The no-op task only completes after everything queued before it on the single upload
            // thread, so get() blocks until that work is done.
            s.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private long queued(WegDienst s) {
        // Counts the rows of table "punkte" in the service's queue database, i.e. points not yet
        // uploaded.
        return DatabaseUtils.queryNumEntries(s.queueDb.getReadableDatabase(), "punkte");
    }

    /**
     * Returns the payloads of events with the given name in arrival order; an event without a
     * payload object contributes null.
     */
    private List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : events) {
            if (name.equals(e.optString("event"))) {
                found.add(e.optJSONObject("payload"));
            }
        }
        return found;
    }

    @Test
    public void startNeedsTripIdAndCapsEndAtFourHours() {
        // Without a trip id the service stops itself and never sets running.
        WegDienst ohne = start(null, false, 0);
        assertTrue(shadowOf(ohne).isStoppedBySelf());
        assertFalse(WegDienst.running);

        long jetzt = System.currentTimeMillis();
        long vier = 4 * 60 * 60 * 1000L;
        WegDienst s = start("w1", false, 0);
        assertTrue(WegDienst.running);
        assertEquals("w1", s.tripId);
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertEquals(4031, shadowOf(s).getLastForegroundNotificationId());
        // A one-second delta absorbs the time between taking jetzt and the service reading the
        // clock.
        assertEquals(jetzt + vier, s.endsAtMillis, 1000);
        // A requested end twelve hours away is capped to four hours.
        assertEquals(jetzt + vier, start("w2", false, jetzt + 3 * vier).endsAtMillis, 1000);
        // An end before the cap is kept exactly, hence no delta here.
        assertEquals(jetzt + 60_000, start("w3", false, jetzt + 60_000).endsAtMillis);
    }

    @Test
    public void batchIsQueuedAndPublished() throws Exception {
        WegDienst s = paired("w1");
        // Marking an upload as just done keeps the 30-second rule from firing, so only the point
        // count can trigger an upload.
        s.lastUploadMs = System.currentTimeMillis();
        batch(s, 3);
        drain(s);
        assertEquals(3, queued(s));
        assertTrue(uploads.isEmpty());
        // Only the newest fix of the batch is published, and only once, both as lastReply and as a
        // trip.position event.
        assertEquals(52.502, WegDienst.lastReply.getDouble("lat"), 1e-9);
        List<JSONObject> pos = events("trip.position");
        assertEquals(1, pos.size());
        assertEquals(52.502, pos.get(0).getDouble("lat"), 1e-9);
        assertEquals(8.0, pos.get(0).getDouble("genauigkeit"), 1e-9);
    }

    @Test
    public void twentyPointsOrThirtySecondsUploadAtMostHundred() throws Exception {
        WegDienst s = paired("w1");
        s.lastUploadMs = System.currentTimeMillis();
        batch(s, 19);
        drain(s);
        assertTrue(uploads.isEmpty());
        batch(s, 1);
        drain(s);
        assertEquals(1, uploads.size());
        JSONObject body = uploads.get(0);
        assertEquals("w1", body.getString("tripId"));
        assertEquals(20, body.getJSONArray("points").length());
        JSONObject p = body.getJSONArray("points").getJSONObject(0);
        assertEquals(52.5, p.getDouble("lat"), 1e-9);
        // The fix time 1_700_000_000_000 ms is sent as an ISO-8601 instant in UTC.
        assertEquals("2023-11-14T22:13:20Z", p.getString("at"));
        assertEquals("Bearer t", auth.get(0));
        assertEquals(0, queued(s));

        // 30 s after the last upload one fix is enough.
        s.lastUploadMs = System.currentTimeMillis() - 30_000;
        batch(s, 1);
        drain(s);
        assertEquals(2, uploads.size());
        assertEquals(0, queued(s));

        // At most 100 points go at once; only those are deleted.
        batch(s, 150);
        drain(s);
        assertEquals(100, uploads.get(2).getJSONArray("points").length());
        // Of 150 queued points, one upload takes 100 and deletes just those, leaving 50 while the
        // trip keeps running.
        assertEquals(50, queued(s));
        assertTrue(WegDienst.running);
    }

    @Test
    public void serverEndsTrip() throws Exception {
        // lastUploadMs is left untouched here, and the two points upload at once; the server's
        // wegBeendet true then ends the trip and clears the queue.
        answer = "{\"wegBeendet\":true}";
        WegDienst s = paired("w1");
        batch(s, 2);
        drain(s);
        assertEquals(1, uploads.size());
        assertFalse(WegDienst.running);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals(0, queued(s));
    }

    @Test
    public void unknownTokenOrTripDropsPointsAndEnds() throws Exception {
        // Each status gets a fresh service and trip id (w401, w404) and an empty reply body.
        for (int c : new int[] {401, 404}) {
            code = c;
            answer = "";
            WegDienst s = paired("w" + c);
            batch(s, 5);
            drain(s);
            assertEquals(0, queued(s));
            assertFalse(WegDienst.running);
            assertTrue(shadowOf(s).isStoppedBySelf());
        }
    }

    @Test
    public void withoutTokenPointsStay() throws Exception {
        WegDienst s = start("w1", false, 0);
        batch(s, 3);
        drain(s);
        assertTrue(uploads.isEmpty());
        assertEquals(3, queued(s));
    }

    @Test
    public void localTripQueuesNothing() throws Exception {
        new DeviceStore(ctx).prefs.putString("geraete_token", "t");
        WegDienst s = start("w1", true, 0);
        batch(s, 25);
        drain(s);
        assertEquals(0, queued(s));
        assertTrue(uploads.isEmpty());
        assertEquals(1, events("trip.position").size());
    }

    @Test
    public void endTimeStopsTrip() throws Exception {
        // An end time already past stops the trip on the first batch, before anything is queued,
        // replied or published.
        WegDienst s = start("w1", false, System.currentTimeMillis() - 1000);
        batch(s, 3);
        drain(s);
        assertFalse(WegDienst.running);
        assertEquals(0, queued(s));
        assertNull(WegDienst.lastReply);
        assertTrue(events("trip.position").isEmpty());
    }

    @Test
    public void stopUploadsRestAndReportsOnce() throws Exception {
        WegDienst s = paired("w1");
        s.lastUploadMs = System.currentTimeMillis();
        batch(s, 4);
        code = 404;
        answer = "";
        // Four points are below the 20-point threshold, so only the stop intent (startId 2) sends
        // them, into the 404 set just before.
        s.onStartCommand(new Intent(ctx, WegDienst.class).setAction("app.obvaro.android.WEG_STOP"), 0, 2);
        drain(s);
        assertEquals(4, uploads.get(0).getJSONArray("points").length());
        assertEquals(0, queued(s));
        assertFalse(WegDienst.running);
        // The final upload's 404 must not stop the trip a second time.
        List<JSONObject> state = events("trip.state");
        assertEquals(1, state.size());
        assertFalse(state.get(0).getBoolean("laeuft"));
        assertEquals("w1", state.get(0).getString("wegId"));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
