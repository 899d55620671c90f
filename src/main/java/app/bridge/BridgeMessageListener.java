/*
 * Receives each JSON message the page posts, remembers its reply channel on the bridge and
 * dispatches on the method name in verteile. A case either answers right away through sendOk or
 * sendResult, or it hands the reply proxy and id to a task that runs on the UI thread, on the
 * bridge executor or in a permission callback, and does not answer here. Any exception thrown
 * while dispatching, such as a JSONException from params.getString for a missing field, reaches
 * the catch in onPostMessage and becomes an INTERNAL error that carries the exception's message.
 * The listener and the trip cases share two flags: the static aktuellerWeg and WegDienst.running.
 */
package app.bridge;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import app.back.DefaultBackBehavior;
import app.bridge2.BridgeCommand;
import app.bridge2.CalendarEventTask;
import app.bridge2.DialOrEventTask;
import app.bridge2.MediaTask;
import app.bridge2.NativeBridge;
import app.bridge2.NativeCallTask;
import app.bridge2.OpenSettingsTask;
import app.bridge2.PermissionCallback;
import app.bridge2.ResultCallback;
import app.bridge2.WindowFlagTask;
import app.obvaro.android.push.AlarmVollbildActivity;
import app.obvaro.android.weg.WegDienst;
import app.obvaro.android.widget.NaechstesWidget;
import app.obvaro.internal.WidgetHelper;
import app.obvaro.internal.WidgetRefreshScheduler;
import app.obvaro.internal.WidgetUpdater;
import app.update.ApkUpdater;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import lock.LockTaskState;

import org.json.JSONObject;

import permissions.PrefsStore;

/**
 * Nimmt die Nachrichten der Seite auf dem Kanal ObvaroNative entgegen ({"id", "method",
 * "params"}) und verteilt sie auf die Aufgaben der Bridge. Jede Nachricht mit id bekommt genau
 * eine Antwort, auch eine unbekannte Methode.
 */
public final class BridgeMessageListener implements WebViewCompat.WebMessageListener {
    /**
     * Location is always checked and requested as this fine and coarse pair, so holding either one
     * is enough to count as granted.
     */
    private static final String STANDORT_FEIN = "android.permission.ACCESS_FINE_LOCATION";
    private static final String STANDORT_GROB = "android.permission.ACCESS_COARSE_LOCATION";
    /**
     * Used only on Android 13 (API 33) and later; below that, the group has no runtime permission.
     */
    private static final String BENACHRICHTIGUNGEN = "android.permission.POST_NOTIFICATIONS";
    /** Die Berechtigungsgruppen, die die App nutzt (permissions.*). */
    private static final String[] GRUPPEN = {"standort", "mikrofon", "kalender", "medien", "benachrichtigungen"};

    /** Der zuletzt mit trip.start gestartete Weg, null nach trip.stop. */
    public static volatile String aktuellerWeg;

    public final int kind;
    /**
     * Every case uses this bridge for its activity, executor, permission requester and reply
     * helpers.
     */
    public final NativeBridge bridge;

    public BridgeMessageListener(int kind, NativeBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // Ereignisse gehen von jetzt an ueber diesen Kanal an die Seite.
        bridge.replyTarget = replyProxy;
        // Declared outside the try so that the catch can still answer, once parsing has read an
        // id.
        String id = null;
        try {
            JSONObject nachricht = new JSONObject(message.getData());
            id = nachricht.optString("id", null);
            String methode = nachricht.optString("method", null);
            JSONObject params = nachricht.optJSONObject("params");
            // A message without an id is dropped without any reply, even if it names a valid
            // method, because there is nothing to address an answer to.
            if (id == null) {
                return;
            }
            if (methode == null) {
                bridge.sendError(replyProxy, id, "INTERNAL", "Nachricht ohne Methode.");
                return;
            }
            // Missing params become an empty object. The opt* reads then fall back to their
            // defaults, while the get* reads throw and so produce an INTERNAL error.
            verteile(methode, params != null ? params : new JSONObject(), id, replyProxy);
        } catch (Exception fehler) {
            // Eine unlesbare Nachricht hat keine id, auf die geantwortet werden koennte.
            if (id != null) {
                String text = fehler.getMessage();
                bridge.sendError(replyProxy, id, "INTERNAL", text != null ? text : fehler.toString());
            }
        }
    }

    private void verteile(String methode, JSONObject params, String id, JavaScriptReplyProxy reply)
            throws Exception {
        NativeBridge bridge = this.bridge;
        // The application context is used for services, system services and preferences, so none
        // of them hold on to the activity.
        Context ctx = bridge.activity.getApplicationContext();
        switch (methode) {
            case "app.getContext":
                bridge.sendResult(reply, id, bridge.buildContextJson());
                return;
            case "app.ready":
                // The ok reply goes out at once and does not wait for the posted task to run.
                bridge.activity.runOnUiThread(new OpenSettingsTask(bridge, 0));
                bridge.sendOk(reply, id);
                return;
            // Any other value, including a missing modus, gives kind 1, the native behaviour.
            case "ui.setBackBehavior":
                // "web": die Seite behandelt die Zurueck-Geste (app.back); sonst nativ.
                bridge.setZurueckverhalten(new DefaultBackBehavior("web".equals(params.optString("modus")) ? 0 : 1));
                bridge.sendOk(reply, id);
                return;
            case "ui.keepAwake":
                // The WindowFlagTask constructors are told apart only by argument order: (boolean,
                // bridge) here for keep-awake, and (bridge, boolean) below for the status bar
                // style.
                bridge.activity.runOnUiThread(new WindowFlagTask(params.optBoolean("an"), bridge));
                bridge.sendOk(reply, id);
                return;
            case "ui.setStatusBarStyle":
                bridge.activity.runOnUiThread(new WindowFlagTask(bridge, params.optBoolean("hell")));
                bridge.sendOk(reply, id);
                return;
            // The vibrator is fetched lazily through the bridge. Each impact is one 30 ms pulse at
            // the default amplitude.
            case "haptics.impact":
                ((Vibrator) bridge.vibrator.getValue()).vibrate(
                        VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
                bridge.sendOk(reply, id);
                return;
            case "auth.setSession":
                // The session is stored off the UI thread; NativeCallTask kind 2 receives the
                // reply proxy and id, and no reply is sent here.
                bridge.executor.execute(new NativeCallTask(params, bridge, reply, id, 2));
                return;
            case "auth.clearSession":
                bridge.executor.execute(new BridgeCommand(bridge, reply, id, 7));
                return;
            case "location.getPermissionState":
                // erlaubt follows the same rule as erteilt: one of the two location permissions is
                // enough.
                bridge.sendResult(reply, id, new JSONObject()
                        .put("erlaubt", bridge.permissions.hasPermission(STANDORT_FEIN, STANDORT_GROB)));
                return;
            case "location.requestPermission":
                bridge.permissions.requestPermissions(new String[] {STANDORT_FEIN, STANDORT_GROB},
                        new ResultCallback(bridge, reply, id, 0));
                return;
            case "trip.start": {
                // A missing wegId throws here, before any state changes or the service starts.
                // Absent optional fields default to art "fuss", lokal false and endetUmMs 0.
                String wegId = params.getString("wegId");
                // Wie beim Stoppen (BridgeCommand 7) wird das Flag sofort gesetzt, damit die
                // Antwort und trip.getState den laufenden Weg schon zeigen.
                aktuellerWeg = wegId;
                WegDienst.running = true;
                ctx.startService(new Intent(ctx, WegDienst.class)
                        .setAction("app.obvaro.android.WEG_START")
                        .putExtra("weg_id", wegId)
                        .putExtra("art", params.optString("art", "fuss"))
                        .putExtra("lokal", params.optBoolean("lokal"))
                        .putExtra("endet_um_ms", params.optLong("endetUmMs")));
                bridge.sendResult(reply, id, NativeBridge.tripStateJson(wegId));
                return;
            }
            case "trip.stop":
                // The stop action is sent even when no trip is running, and it also clears the id
                // that trip.getState reports.
                aktuellerWeg = null;
                ctx.startService(new Intent(ctx, WegDienst.class).setAction("app.obvaro.android.WEG_STOP"));
                bridge.sendOk(reply, id);
                return;
            case "trip.getState":
                // After trip.stop, or before any trip.start, this passes null as the trip id.
                bridge.sendResult(reply, id, NativeBridge.tripStateJson(aktuellerWeg));
                return;
            case "trip.letztePosition":
                // Ohne Fix fehlt result in der Antwort.
                bridge.sendResult(reply, id, WegDienst.lastReply);
                return;
            case "trip.alarm":
                // No alertId or tag extra is passed, so the screen's "Kümmern" button only stops
                // the sound and closes the screen; it sends no acknowledgement and cancels no
                // notification.
                bridge.activity.startActivity(new Intent(bridge.activity, AlarmVollbildActivity.class)
                        .putExtra("titel", params.optString("titel"))
                        .putExtra("text", params.optString("text"))
                        .putExtra("selbstToenen", true));
                bridge.sendOk(reply, id);
                return;
            case "trip.alarmStop":
                WidgetHelper.stopAlarmSound(ctx);
                bridge.sendOk(reply, id);
                return;
            case "call.dial":
                bridge.activity.runOnUiThread(new DialOrEventTask(bridge, params.getString("nummer"), 0));
                bridge.sendOk(reply, id);
                return;
            case "volume.set": {
                // wert 0..1 auf die Stufen des Wecker-Tons.
                AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                // Worked example: with a maximum of 7 steps, wert 0.5 gives Math.round(3.5) = 4.
                // Flag 0 sets the volume without showing the system volume panel.
                int hoechste = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                audio.setStreamVolume(AudioManager.STREAM_ALARM,
                        (int) Math.round(params.getDouble("wert") * hoechste), 0);
                bridge.sendOk(reply, id);
                return;
            }
            case "alarm.rechte": {
                NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // The rights stored by PrefsStore are combined with a live check of Do Not Disturb
                // access, which is read fresh on every call.
                JSONObject rechte = new JSONObject(PrefsStore.load(ctx));
                rechte.put("dnd", notifications.isNotificationPolicyAccessGranted());
                bridge.sendResult(reply, id, rechte);
                return;
            }
            case "alarm.rechteAnfordern":
                // A missing art is passed on as an empty string; MediaTask receives the reply
                // proxy and id, so no reply is sent here.
                bridge.activity.runOnUiThread(new MediaTask(params.optString("art"), bridge, reply, id));
                return;
            case "kiosk.enable":
                bridge.activity.runOnUiThread(new BridgeCommand(bridge, reply, id, 0));
                return;
            case "kiosk.disable":
                bridge.activity.runOnUiThread(new BridgeCommand(bridge, reply, id, 1));
                return;
            case "kiosk.getState":
                // This reports the static LockTaskState.isLocked flag, not a fresh query to the
                // system.
                bridge.sendResult(reply, id, new JSONObject().put("angeheftet", LockTaskState.isLocked));
                return;
            case "widgets.refresh":
                WidgetRefreshScheduler.refreshWidgetsNow(ctx);
                bridge.sendOk(reply, id);
                return;
            case "widgets.setData": {
                // The timestamp is written into params before storing, so the saved JSON carries
                // the time at which this data arrived.
                params.put("geholtUm", System.currentTimeMillis());
                ctx.getSharedPreferences("obvaro_widget", Context.MODE_PRIVATE).edit()
                        .putString("stand", params.toString()).apply();
                AppWidgetManager widgets = AppWidgetManager.getInstance(ctx);
                // Only instances of NaechstesWidget are redrawn from the new data; no other widget
                // class is updated here.
                WidgetUpdater.updateWidgets(ctx, widgets,
                        widgets.getAppWidgetIds(new ComponentName(ctx, NaechstesWidget.class)));
                bridge.sendOk(reply, id);
                return;
            }
            case "share.text": {
                Intent senden = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, params.getString("text"));
                // A null chooser title leaves the system's default title in place.
                bridge.activity.startActivity(Intent.createChooser(senden, null));
                bridge.sendOk(reply, id);
                return;
            }
            case "files.save":
                bridge.executor.execute(new NativeCallTask(params, bridge, reply, id, 1));
                return;
            case "clipboard.write": {
                ClipboardManager ablage = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                ablage.setPrimaryClip(ClipData.newPlainText("text", params.getString("text")));
                bridge.sendOk(reply, id);
                return;
            }
            case "speech.speak":
                bridge.activity.runOnUiThread(new NativeCallTask(params, bridge, reply, id, 0));
                return;
            case "speech.quiet":
                bridge.activity.runOnUiThread(new BridgeCommand(bridge, reply, id, 6));
                return;
            case "speech.start":
                bridge.permissions.requestPermissions(new String[] {"android.permission.RECORD_AUDIO"},
                        new PermissionCallback(params, bridge, reply, id, 2));
                return;
            case "speech.stop":
                bridge.activity.runOnUiThread(new BridgeCommand(bridge, reply, id, 4));
                return;
            case "speech.cancel":
                bridge.activity.runOnUiThread(new BridgeCommand(bridge, reply, id, 5));
                return;
            case "calendar.list":
                bridge.permissions.requestPermissions(new String[] {"android.permission.READ_CALENDAR"},
                        new ResultCallback(bridge, reply, id, 4));
                return;
            // All three values are read before the permission request, so a missing field fails at
            // once with INTERNAL instead of after the permission dialog.
            case "calendar.insertEvent": {
                long kalenderId = params.getLong("kalenderId");
                long von = params.getLong("vonMs");
                long bis = params.getLong("bisMs");
                bridge.permissions.requestPermissions(new String[] {"android.permission.WRITE_CALENDAR"},
                        new Function1<Boolean, Unit>() {
                            @Override
                            public Unit invoke(Boolean erlaubt) {
                                if (erlaubt) {
                                    // The insert runs on the executor only after write access is
                                    // granted; a denial answers PERMISSION_DENIED right away.
                                    bridge.executor.execute(new CalendarEventTask(bridge, reply, id, kalenderId, params, von, bis));
                                } else {
                                    bridge.sendError(reply, id, "PERMISSION_DENIED", "Kein Kalenderzugriff.");
                                }
                                return Unit.INSTANCE;
                            }
                        });
                return;
            }
            case "media.neueFotos":
                bridge.permissions.requestStoragePermission(new PermissionCallback(params, bridge, reply, id, 0));
                return;
            case "media.neueMedien":
                bridge.permissions.requestStoragePermission(new PermissionCallback(params, bridge, reply, id, 1));
                return;
            case "media.alben":
                bridge.permissions.requestStoragePermission(new ResultCallback(bridge, reply, id, 3));
                return;
            case "media.fotoDaten":
                bridge.executor.execute(new MediaTask(bridge, params.getString("ref"), reply, id, 2));
                return;
            case "media.vorschau":
                bridge.executor.execute(new MediaTask(bridge, params.getString("ref"), reply, id, 1));
                return;
            case "faces.modellLaden":
                bridge.executor.execute(new BridgeCommand(bridge, reply, id, 2));
                return;
            // The result holds one boolean per entry in GRUPPEN, worked out by erteilt without
            // opening any dialog.
            case "permissions.stand": {
                JSONObject stand = new JSONObject();
                for (String gruppe : GRUPPEN) {
                    stand.put(gruppe, erteilt(gruppe));
                }
                bridge.sendResult(reply, id, stand);
                return;
            }
            case "permissions.anfordern": {
                String gruppe = params.getString("gruppe");
                ResultCallback antwort = new ResultCallback(bridge, reply, id, 2);
                if (gruppe.equals("benachrichtigungen")) {
                    // Unter Android 13 gibt es dafuer keine Laufzeit-Berechtigung: gilt als erteilt.
                    bridge.permissions.requestNotificationPermission(new BooleanResultCallback(2, antwort));
                } else {
                    // An unknown group makes berechtigungen throw, which reaches the catch in
                    // onPostMessage as INTERNAL "Unbekannte Gruppe: …".
                    bridge.permissions.requestPermissions(berechtigungen(gruppe), antwort);
                }
                return;
            }
            // Worked example: if only mikrofon and kalender are missing, one request asks for
            // RECORD_AUDIO, READ_CALENDAR and WRITE_CALENDAR together. Below API 33,
            // benachrichtigungen always counts as granted, so it never adds its empty array here.
            case "permissions.alle": {
                // Gefragt wird nur nach den Gruppen, die permissions.stand als nicht erteilt meldet.
                ArrayList<String> fehlende = new ArrayList<>();
                for (String gruppe : GRUPPEN) {
                    if (!erteilt(gruppe)) {
                        Collections.addAll(fehlende, berechtigungen(gruppe));
                    }
                }
                ResultCallback antwort = new ResultCallback(bridge, reply, id, 2);
                if (fehlende.isEmpty()) {
                    // With nothing missing, the callback is invoked directly with true and no
                    // dialog appears.
                    antwort.invoke(Boolean.TRUE);
                } else {
                    bridge.permissions.requestPermissions(fehlende.toArray(new String[0]), antwort);
                }
                return;
            }
            case "update.laden": {
                // Both values are read on this thread, so missing fields fail before any download
                // starts; the download itself runs on the executor.
                String url = params.getString("url");
                int versionCode = params.getInt("versionCode");
                bridge.executor.execute(() -> ladeUpdate(url, versionCode, reply, id));
                return;
            }
            case "update.installieren":
                bridge.activity.runOnUiThread(new BridgeCommand(bridge, reply, id, 3));
                return;
            case "push.getToken":
                // A successful token goes through TaskHandler 12 into ResultCallback kind 5. A
                // failure answers INTERNAL with the exception's message, or with a fixed text when
                // that message is null.
                FirebaseMessaging.getInstance().getToken()
                        .addOnSuccessListener(new TaskHandler(12, new ResultCallback(bridge, reply, id, 5)))
                        .addOnFailureListener(fehler -> bridge.sendError(reply, id, "INTERNAL",
                                fehler.getMessage() != null ? fehler.getMessage() : "Kein Push-Token."));
                return;
            case "push.requestPermission":
                bridge.permissions.requestNotificationPermission(new ResultCallback(bridge, reply, id, 6));
                return;
            case "push.openSettings":
                bridge.activity.runOnUiThread(new OpenSettingsTask(bridge, 1));
                bridge.sendOk(reply, id);
                return;
            default:
                // Auch faces.erkennen: dafuer gibt es keine native Umsetzung.
                bridge.sendError(reply, id, "UNSUPPORTED", "Unbekannte Methode: " + methode);
        }
    }

    /** Laedt die Update-APK, prueft sie und haelt sie fuer update.installieren bereit. */
    private void ladeUpdate(String url, int versionCode, JavaScriptReplyProxy reply, String id) {
        // The file has a fixed name in the cache directory, so each download replaces the one
        // before it.
        ApkUpdater updater = bridge.updater;
        File datei = new File(bridge.activity.getCacheDir(), "update.apk");
        // Der Download ueberschreibt eine frueher gepruefte Datei: sie gilt erst nach der Pruefung
        // wieder als bereit.
        updater.setApkFile(null);
        try {
            // A false result answers download-fehlgeschlagen and leaves the updater's file set to
            // null.
            if (!ApkUpdater.Companion.downloadApk(url, datei)) {
                bridge.sendError(reply, id, "INTERNAL", "download-fehlgeschlagen");
                return;
            }
            // Wirft bei jeder Abweichung mit dem Grund als Meldung (apk-unlesbar, fremdes-paket, ...).
            updater.verifyApk(datei, versionCode);
            // The file is registered only after verifyApk returns without throwing, so a check
            // that fails leaves update.installieren with no file.
            updater.setApkFile(datei);
            String nutzlast = new JSONObject().put("versionCode", versionCode).toString();
            // The update.bereit event, with a payload such as {"versionCode":42}, goes to the
            // listener before the caller receives bereit true.
            updater.getListener().invoke("update.bereit", nutzlast);
            bridge.sendResult(reply, id, new JSONObject().put("bereit", true));
        } catch (Exception fehler) {
            // After any exception from the download, the check or the reply, the file is deleted;
            // the updater's file stays null unless setApkFile already ran.
            datei.delete();
            bridge.sendError(reply, id, "INTERNAL", fehler.getMessage());
        }
    }

    /** Ob die App die Berechtigungen der Gruppe hat (eine davon genuegt). */
    private boolean erteilt(String gruppe) {
        // Below Android 13 there is no runtime permission for notifications, so the group counts
        // as granted.
        if (gruppe.equals("benachrichtigungen") && Build.VERSION.SDK_INT < 33) {
            return true;
        }
        // hasPermission gets every permission of the group, and one granted permission is enough.
        return bridge.permissions.hasPermission(berechtigungen(gruppe));
    }

    /**
     * Maps a group name from GRUPPEN to the manifest permissions it covers. The media group
     * depends on the SDK: API 33 and later asks for images and video separately, earlier versions
     * ask for external storage.
     */
    private static String[] berechtigungen(String gruppe) {
        switch (gruppe) {
            case "standort":
                return new String[] {STANDORT_FEIN, STANDORT_GROB};
            case "mikrofon":
                return new String[] {"android.permission.RECORD_AUDIO"};
            case "kalender":
                return new String[] {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};
            case "medien":
                return Build.VERSION.SDK_INT >= 33
                        ? new String[] {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"}
                        : new String[] {"android.permission.READ_EXTERNAL_STORAGE"};
            case "benachrichtigungen":
                // Below API 33 the array is empty; erteilt returns true before it would ever look
                // at it.
                return Build.VERSION.SDK_INT >= 33 ? new String[] {BENACHRICHTIGUNGEN} : new String[0];
            default:
                // Any name outside GRUPPEN ends here, so both permissions.anfordern and erteilt
                // throw for it.
                throw new IllegalArgumentException("Unbekannte Gruppe: " + gruppe);
        }
    }
}
