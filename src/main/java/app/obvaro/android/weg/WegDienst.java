/*
 * Records the location during a trip as a foreground service, queues the points locally and
 * uploads them in batches. A start action sets the trip fields, shows the ongoing notification and
 * requests fused location updates at an interval chosen by movement type. A stop action calls
 * stopTrip. TripLocationCallback receives the updates and gets this service passed in.
 * uploadPoints runs on the single-thread executor, posts up to 100 queued points and may end the
 * trip from the server's reply. stopTrip is guarded by the stopped flag and runs once per
 * instance, while the static running and lastReply fields are shared across the process.
 */
package app.obvaro.android.weg;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.obvaro.android.R;
import app.obvaro.android.web.MainActivity;

import app.bridge2.NativeBridge;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import dienst.ForegroundCompat;

import app.device.DeviceStore;

import app.obvaro.internal.ApiClient;
import app.obvaro.internal.UrlUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import netz.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import start.StartupInitializer;

import wegdaten.LocationPoint;
import wegdaten.PointQueue;
import wegdaten.TripLocationCallback;

/**
 * Vordergrunddienst, der während eines Wegs den Standort aufzeichnet, die
 * Punkte in einer lokalen Schlange puffert und stapelweise hochlädt. Die
 * Benachrichtigung bietet „Karte“ und „Beenden“.
 */
public final class WegDienst extends Service {

    /**
     * Set to true after a valid start action and to false in stopTrip. It is static and volatile
     * so that other threads and classes see the current value.
     */
    public static volatile boolean running;

    /**
     * This class only ever clears it, in stopTrip.
     */
    public static volatile JSONObject lastReply;

    /**
     * Starts as "" and is set from weg_id on start. It is sent with every upload and in the
     * trip.state event.
     */
    public String tripId = "";
    public boolean local;
    public long startedAtMillis;
    /**
     * Absolute end time in epoch milliseconds, capped at four hours after the start action.
     */
    public long endsAtMillis;
    /** Zeitpunkt des zuletzt angestoßenen Hochladens (ms). */
    public long lastUploadMs;
    /** Set by the first stopTrip() of this service. */
    public final AtomicBoolean stopped = new AtomicBoolean();

    public FusedLocationProviderClient fusedClient;
    public PointQueue queueDb;
    /**
     * A single worker thread means uploads never overlap and run in the order they were submitted.
     * The shutdown in onDestroy still lets already queued tasks finish.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public DeviceStore pairing;

    @Override
    public void onCreate() {
        super.onCreate();
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        // Database "weg_schlange.db", schema version 1. uploadPoints reads rows from its punkte
        // table and deletes them through loesche.
        queueDb = new PointQueue(this, "weg_schlange.db", null, 1);
        pairing = new DeviceStore(this);
        StartupInitializer.initialize(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so it is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action ends here. Every path returns START_NOT_STICKY, so the
        // system does not restart the service after killing it.
        String aktion = intent != null ? intent.getAction() : null;
        if (aktion == null) {
            return START_NOT_STICKY;
        }
        switch (aktion) {
            case "app.obvaro.android.WEG_START":
                String startWegId = intent.getStringExtra("weg_id");
                if (startWegId == null) {
                    // A start without weg_id stops the service before it ever enters the
                    // foreground.
                    stopSelf();
                    return START_NOT_STICKY;
                }
                tripId = startWegId;
                running = true;
                String bewegungsart = intent.getStringExtra("art");
                if (bewegungsart == null) {
                    bewegungsart = "fuss";
                }
                local = intent.getBooleanExtra("lokal", false);
                // Ende auf höchstens vier Stunden ab jetzt begrenzen.
                long jetzt = System.currentTimeMillis();
                // With no extra, endsAt is 0 and becomes now plus 14,400,000 ms. A value six hours
                // ahead is cut to four hours ahead, and a positive value below the cap is kept as
                // given.
                long endsAt = intent.getLongExtra("endet_um_ms", 0L);
                final long maximum = 4 * 60 * 60 * 1000L;
                if (endsAt > jetzt + maximum) {
                    endsAt = jetzt + maximum;
                }
                if (endsAt <= 0) {
                    endsAt = jetzt + maximum;
                }
                endsAtMillis = endsAt;

                // Both the content tap and the map action open the portal's family tab in
                // MainActivity through one PendingIntent with request code 0.
                Intent karteIntent = new Intent(this, MainActivity.class);
                karteIntent.setAction(Intent.ACTION_VIEW);
                karteIntent.setData(Uri.parse(UrlUtils.portal() + "/?tab=familie"));
                PendingIntent kartePending = PendingIntent.getActivity(this, 0, karteIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Request code 1 keeps the stop PendingIntent separate from the map one. It comes
                // back into onStartCommand as WEG_STOP.
                Intent stopIntent = new Intent(this, WegDienst.class).setAction("app.obvaro.android.WEG_STOP");
                PendingIntent stopPending = PendingIntent.getService(this, 1, stopIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "wege");
                builder.setSmallIcon(R.drawable.ic_mitteilung);
                builder.setContentTitle(getString(R.string.weg_laeuft_titel));
                builder.setContentText(getString(R.string.weg_laeuft_text));
                builder.setOngoing(true);
                builder.setContentIntent(kartePending);
                builder.addAction(0, getString(R.string.weg_karte), kartePending);
                builder.addAction(0, getString(R.string.weg_beenden), stopPending);

                Notification note = builder.build();
                // From API 29 the foreground start goes through ForegroundCompat. Older versions
                // call startForeground directly with notification id 4031.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ForegroundCompat.start(this, note);
                } else {
                    startForeground(4031, note);
                }

                // Walking and any unknown art use 15,000 ms, "rad" uses 10,000 ms and "auto" 5,000
                // ms. For "auto", the maximum delivery delay is then 10,000 ms.
                long intervallMs = 15_000L;
                switch (bewegungsart) {
                    case "rad":
                        intervallMs = 10_000L;
                        break;
                    case "auto":
                        intervallMs = 5_000L;
                        break;
                }
                long maxIntervallMs = 2 * intervallMs;
                // Hohe Genauigkeit, neue Punkte erst ab 25 m Bewegung; Zustellung
                // darf bis zum doppelten Intervall gebündelt werden.
                LocationRequest anfrage = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervallMs)
                        .setMaxUpdateDelayMillis(maxIntervallMs)
                        .setMinUpdateDistanceMeters(25.0F)
                        .build();
                try {
                    // Updates are delivered on the main looper to locationListener, the same
                    // object that onDestroy and stopTrip remove.
                    fusedClient.requestLocationUpdates(anfrage, locationListener, getMainLooper());
                } catch (SecurityException erlaubnis) {
                    // Ohne Standortberechtigung wird der Weg beendet.
                    stopTrip();
                }
                return START_NOT_STICKY;
            case "app.obvaro.android.WEG_STOP":
                // Reached from the Beenden action of the ongoing notification.
                stopTrip();
                return START_NOT_STICKY;
            default:
                return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // Exceptions are swallowed so that the executor shutdown and super.onDestroy still run.
        try {
            fusedClient.removeLocationUpdates(locationListener);
        } catch (Exception ignored) {
        }
        // shutdown rejects new tasks but lets the final upload queued by stopTrip complete.
        executor.shutdown();
        super.onDestroy();
    }

    // ── Stoppen ───────────────────────────────────────────────────

    // Beendet die Aufzeichnung, lädt verbliebene Punkte hoch und meldet das der WebView.
    public void stopTrip() {
        // Only once per service: when the final upload also ends the trip (404, 401, wegBeendet),
        // it is already stopped, and after onDestroy the executor takes no more work.
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        try {
            // Location updates are removed first. After that the flags are cleared and the final
            // upload is queued.
            fusedClient.removeLocationUpdates(locationListener);
        } catch (Exception ignored) {
        }
        running = false;
        lastReply = null;
        // The upload runs on the executor, not on the calling thread. If the server ends the trip
        // during an earlier upload, this queues one more batch after it on the same thread.
        executor.execute(this::uploadPoints);
        NativeBridge brucke = MainActivity.bridge;
        if (brucke != null) {
            try {
                String nutzdatenText = new JSONObject()
                        .put("laeuft", false)
                        .put("wegId", tripId)
                        .toString();
                // The payload has laeuft false and the trip's wegId, which tells the WebView that
                // this trip is over.
                brucke.sendeEreignis("trip.state", nutzdatenText);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // STOP_FOREGROUND_REMOVE also takes down the ongoing notification before the service stops
        // itself.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // ── stapelweises Hochladen ────────────────────────────────────

    public void uploadPoints() {
        // Without a stored device token, nothing is read or sent and the points stay queued.
        String token = pairing.prefs.getString("geraete_token");
        if (token == null) {
            return;
        }
        List<LocationPoint> punkte;
        // Reads the 100 oldest points by id, and any further points wait for a later call.
        // try-with-resources closes the cursor even if reading fails.
        try (Cursor cursor = queueDb.getReadableDatabase().rawQuery(
                "SELECT id, lat, lon, genauigkeit, zeit_ms FROM punkte ORDER BY id ASC LIMIT 100", null)) {
            punkte = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                punkte.add(new LocationPoint(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2),
                        cursor.getDouble(3), cursor.getLong(4)));
            }
        }
        if (punkte.isEmpty()) {
            return;
        }
        JSONArray punkteJson = new JSONArray();
        for (LocationPoint up : punkte) {
            try {
                // Timestamps become ISO-8601 UTC strings; for example, 0 ms gives
                // "1970-01-01T00:00:00Z".
                punkteJson.put(new JSONObject()
                        .put("lat", up.lat)
                        .put("lon", up.lon)
                        .put("accuracy", up.accuracy)
                        .put("at", Instant.ofEpochMilli(up.timeMs).toString()));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        JSONObject body;
        try {
            body = new JSONObject().put("tripId", tripId).put("points", punkteJson);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ApiResponse reply = ApiClient.request("POST", "/api/tracking/points", body, token);
        int code = reply.code;
        // A 2xx reply deletes exactly the points read above, so rows queued in the meantime stay.
        // Any code other than 2xx, 401 or 404 keeps the batch for a later attempt.
        if (200 <= code && code < 300) {
            queueDb.loesche(punkte);
            // Der Server kann den Weg mit der Antwort beenden.
            JSONObject antwort = null;
            try {
                // A body that is not a JSON object is ignored, and the points still count as
                // delivered.
                antwort = new JSONObject(reply.body);
            } catch (Exception ignored) {
            }
            if (antwort != null && antwort.optBoolean("wegBeendet")) {
                stopTrip();
            }
        } else if (code == 404 || code == 401) {
            // Weg unbekannt oder Gerät nicht mehr berechtigt: Punkte verwerfen und beenden.
            queueDb.loesche(punkte);
            stopTrip();
        }
    }

    // ── der Standortempfänger ─────────────────────────────────────

    public final TripLocationCallback locationListener = new TripLocationCallback(this);
}
