/*
 * Connects a page in the WebView with native Android code. installiere limits a message listener
 * and a document-start script to the portal origin; the script defines window.Obvaro, whose ruf
 * posts {id, method, params} through ObvaroNative and waits for a reply carrying the same id.
 * sendResult, sendError and sendOk build replies as {id, ok, result or error}, and sendeEreignis
 * pushes {event, payload} messages; each of these is posted to the UI thread. buildContextJson
 * gathers platform data, the stored device role, the capability list and the safe-area insets,
 * which the script embeds as kontext. sicherBereich, replyTarget and zurueckverhalten are shared
 * mutable state, and herunterfahren releases the executor and the speech resources.
 */
package app.bridge2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import app.obvaro.android.weg.WegDienst;

import app.back.DefaultBackBehavior;
import app.bridge.BridgeMessageListener;
import app.bridge.PermissionRequester;
import app.device.DeviceStore;
import app.events.EventDispatcher;
import app.role.DeviceRole;
import app.obvaro.internal.UrlUtils;
import app.speech.SpeechHelper;
import app.update.ApkUpdater;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.JavaScriptReplyProxy;

import com.google.firebase.FirebaseApp;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** Die JS -> Android-Bridge: nimmt Aufrufe aus dem nativen JS-Objekt
 *  entgegen und antwortet — Versprechen auf JS-Seite. */
public final class NativeBridge
{
    /**
     * installiere registers the listener under the same string written as a literal, not through
     * this constant, so the two only stay equal if both are edited together.
     */
    @Deprecated
    public static final String NAME = "ObvaroNative";

    public final AppCompatActivity activity;
    public final WebView webView;
    public final PermissionRequester permissions;
    public final Function0 onReady;

    /**
     * One worker thread, so submitted tasks run one at a time in submission order; after
     * herunterfahren calls shutdown, queued tasks still run but new submissions are rejected.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SpeechHelper speech;
    public final ApkUpdater updater;
    /**
     * Built with kotlin's lazy from the function object made in the constructor, so the
     * initializer runs on first access to the value and, in lazy's default synchronized mode, at
     * most once.
     */
    public final Lazy vibrator;

    /** Zurueckverhalten der WebView (ui.setBackBehavior). */
    public Function1 zurueckverhalten = new DefaultBackBehavior(1);

    public final DeviceStore deviceStore;

    /** Sichere Bereiche: oben, unten, links, rechts. */
    public int[] sicherBereich = new int[] { 0, 0, 0, 0 };

    /**
     * sendeEreignis reads this once per call: when non-null, events go through this proxy as a
     * JSON object; when null, the serialized text goes to a different UI task instead.
     */
    public JavaScriptReplyProxy replyTarget;

    /**
     * speech must be assigned before buildContextJson runs, because that method reads
     * speech.context to decide whether the speech methods are advertised. The vibrator lazy is
     * only wrapped here, not evaluated.
     */
    public NativeBridge (AppCompatActivity activity, WebView webView,
            PermissionRequester permissions, Function0 onReady)
    {
        this.activity = activity;
        this.webView = webView;
        this.permissions = permissions;
        this.onReady = onReady;
        this.deviceStore = new DeviceStore(activity);
        this.speech = new SpeechHelper(activity, new RangeSearchFunction(0, this));
        this.updater = new ApkUpdater(activity, new RangeSearchFunction(1, this));

        EventDispatcher eventDispatcher = new EventDispatcher(3, this);
        vibrator = LazyKt.lazy(eventDispatcher);

    }

    /** Ob Push angeboten wird: mindestens eine registrierte Instanz. */
    public boolean hasActiveConnections ()
    {
        boolean leer;
        try
        {
            ArrayList alle;
            // FirebaseApp.getApps copies the values under its lock, so the emptiness check does not
            // race with writers holding the same lock. Any exception counts as no connections, so
            // the push methods are then left out of the capability list.
            alle = new ArrayList<>(FirebaseApp.getApps(activity));
            leer = alle.isEmpty();
        }
        catch (Exception ignored) {return false;}
        // True only when at least one FirebaseApp is initialized; with none, buildContextJson
        // leaves push.getToken, push.requestPermission and push.openSettings out of faehigkeiten.
        return !leer;
    }

    /**
     * laeuft reads the static WegDienst.running at call time, letzterFixUm is always JSON null and
     * wartend is always 0. A null wegId becomes JSONObject.NULL because org.json's put with a
     * plain null removes the key, so the page always sees the key, e.g.
     * {"laeuft":false,"wegId":null,...}.
     */
    public static JSONObject tripStateJson(String wegId) throws JSONException
    {
        return new JSONObject()
                .put("laeuft", WegDienst.running)
                .put("wegId", wegId != null ? wegId : JSONObject.NULL)
                .put("letzterFixUm", JSONObject.NULL)
                .put("wartend", 0);
    }

    /**
     * The id must be the one the page sent, since the script settles only offen[id]; e.g. id "c3"
     * with result {"x":1} becomes {"id":"c3","ok":true,"result":{"x":1}}, which resolves the
     * promise of the page's third ruf call with that whole object.
     */
    public void sendResult(JavaScriptReplyProxy replyTarget, String id, JSONObject result)
            throws JSONException
    {
        JSONObject response = new JSONObject()
                .put("id", id).put("ok", true).put("result", result);
        activity.runOnUiThread(new JsonDeliveryTask(replyTarget, response, 1));
    }

    /**
     * The page's promise still resolves rather than rejects, so page code must check ok. A
     * JSONException is rethrown unchecked through sneakyThrow, which is why this method, unlike
     * sendResult, has no throws clause.
     */
    public void sendError(JavaScriptReplyProxy replyTarget, String id, String code, String message)
    {
        try
        {
            JSONObject response = new JSONObject()
                    .put("id", id).put("ok", false)
                    .put("error", new JSONObject()
                            .put("code", code).put("message", message));
            activity.runOnUiThread(new JsonDeliveryTask(replyTarget, response, 0));
        }
        catch (JSONException e) {throw sneakyThrow(e);}
    }

    /** Der Kontext, den die Seite beim Start als kontext erhaelt. */
    public JSONObject buildContextJson()
    {
        try
        {
            JSONObject capabilities = new JSONObject();
            capabilities.put("plattform", "android");
            capabilities.put("appVersion", "0.7.5");
            capabilities.put("build", 13);
            capabilities.put("sdk", Build.VERSION.SDK_INT);
            SharedPreferences prefs = activity.getSharedPreferences("obvaro_rolle", Context.MODE_PRIVATE);
            String gespeicherteRolle = prefs.getString("rolle", null);
            DeviceRole deviceRole = null;
            // The stored string is matched against each DeviceRole value in order. A missing key
            // yields null, and value.equals(null) is false, so both a missing and an unknown role
            // end up as TELEFON on the next line.
            Iterator rollen = DeviceRole.ENTRIES.iterator();
            while (rollen.hasNext())
            {
                DeviceRole kandidat = (DeviceRole) rollen.next();
                if (kandidat.value.equals(gespeicherteRolle))
                {
                    deviceRole = kandidat;
                    break;
                }
            }
            capabilities.put("rolle", (deviceRole == null ? DeviceRole.TELEFON : deviceRole).value);
            // Base methods on every device; the three checks below append the update, push and
            // speech methods. E.g. a Play Store install with no FirebaseApp but with speech
            // recognition available gets this list plus speech.start, speech.stop and
            // speech.cancel.
            ArrayList liste = CollectionsKt.arrayListOf(new String[] {
                    "app.getContext", "app.ready", "ui.setBackBehavior",
                    "ui.keepAwake", "ui.setStatusBarStyle", "haptics.impact",
                    "auth.setSession", "auth.clearSession",
                    "location.getPermissionState",
                    "location.requestPermission",
                    "trip.start", "trip.stop",
                    "trip.getState", "trip.alarm",
                    "trip.alarmStop", "trip.letztePosition",
                    "call.dial",
                    "volume.set",
                    "alarm.rechte", "alarm.rechteAnfordern",
                    "kiosk.enable", "kiosk.disable", "kiosk.getState",
                    "widgets.refresh", "widgets.setData",
                    "share.text", "files.save", "clipboard.write",
                    "speech.speak", "speech.quiet",
                    "calendar.list", "calendar.insertEvent",
                    "media.neueFotos", "media.fotoDaten",
                    "media.alben", "media.neueMedien",
                    "media.vorschau", "faces.erkennen", "faces.modellLaden",
                    "permissions.alle", "permissions.stand",
                    "permissions.anfordern"});
            if (isSideloaded()) CollectionsKt.addAll(liste, ArraysKt.asList(new String[] {"update.laden", "update.installieren"}));
            if (hasActiveConnections()) CollectionsKt.addAll(liste, ArraysKt.asList(new String[] {
                    "push.getToken", "push.requestPermission",
                    "push.openSettings"}));
            if (SpeechRecognizer.isRecognitionAvailable(speech.context))
                CollectionsKt.addAll(liste, ArraysKt.asList(new String[] {"speech.start", "speech.stop",
                        "speech.cancel"}));
            capabilities.put("faehigkeiten", new JSONArray(liste));
            // Holds the values of the last meldeInsets call, or zeros before any call. Changes
            // made after the script is built reach the page only as insets.change events.
            capabilities.put("sichererBereich", new JSONObject()
                    .put("oben", sicherBereich[0]).put("unten", sicherBereich[1])
                    .put("links", sicherBereich[2]).put("rechts", sicherBereich[3]));
            return capabilities;
        }
        catch (JSONException e) {throw sneakyThrow(e);}
    }

    /**
     * The result is itself {"ok":true}, so the page receives
     * {"id":...,"ok":true,"result":{"ok":true}}.
     */
    public void sendOk(JavaScriptReplyProxy replyTarget, String id) throws JSONException
        {sendResult(replyTarget, id, new JSONObject().put("ok", true));}

    /**
     * On API 30 and later the installer comes from getInstallSourceInfo, before that from
     * getInstallerPackageName. Any installer other than the Play Store package counts as
     * sideloaded, and any exception also yields true, so update.laden and update.installieren are
     * then advertised.
     */
    public boolean isSideloaded ()
    {
        Context ctx = activity;
        try
        {
            PackageManager pm = ctx.getPackageManager();
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName()
                    : pm.getInstallerPackageName(ctx.getPackageName());
            return !"com.android.vending".equals(installer);
        }
        catch (Exception e) {return true;}
    }

    public Function1 getZurueckverhalten ()
        {return zurueckverhalten;}

    /**
     * The executor is stopped first, then the speech parts. listening is cleared before the
     * recognizer is destroyed, and recognizer and TTS are released in separate try blocks, so a
     * failure in one still lets the other shut down. The fields are nulled and ttsReady is reset
     * even when a release threw, so the helper keeps no reference to released objects.
     */
    public void herunterfahren ()
    {
        executor.shutdown();
        SpeechHelper speech = this.speech;
        speech.listening = false;
        try
        {
            SpeechRecognizer recognizer = speech.recognizer;
            if (recognizer != null) recognizer.destroy();
        }
        catch (Exception ignored) {}
        speech.recognizer = null;
        try
        {
            TextToSpeech tts = speech.tts;
            if (tts != null) tts.shutdown();
        }
        catch (Exception ignored) {}
        speech.tts = null;
        speech.ttsReady = false;
    }

    /** Richtet den Nachrichtenkanal und das Startskript in der WebView ein. */
    public void installiere ()
    {
        // Both features are required. If either is missing, this returns silently and
        // window.Obvaro stays undefined in the page.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
            return;    // zu altes WebView — App läuft, Bridge nicht

        // The listener and the startup script share this single origin, so documents from any
        // other origin get neither the ObvaroNative object nor window.Obvaro.
        Set<String> allowedOrigins = Collections.singleton(UrlUtils.portal());
        // In the injected script, empfang loops over a copy of each listener array, so a handler
        // that unsubscribes through the function an returns does not make others be skipped.
        // Handler exceptions are swallowed, and replies with an unknown or already settled id are
        // dropped. A failed postMessage settles the promise at once with code INTERNAL, so ruf
        // never rejects.
        BridgeMessageListener listener = new BridgeMessageListener(14, this);
        // This name must match the ObvaroNative object the script uses for postMessage and
        // onmessage.
        WebViewCompat.addWebMessageListener(webView, "ObvaroNative", allowedOrigins, listener);
        // The script returns early if window.Obvaro exists, so repeated injection is harmless.
        // The context JSON is baked in once here, so kontext is a snapshot. Call ids run c1, c2,
        // ... and key the pending promises. Messages with an event field go to listeners instead.
        String script = StringsKt.trimIndent("\n        (function () {\n          if (window.Obvaro) return;\n          var offen = {};\n          var zaehler = 0;\n          var hoerer = {};\n\n          function empfang(nachricht) {\n            var d = typeof nachricht === 'string' ? JSON.parse(nachricht) : nachricht;\n            if (d && d.event) {\n              (hoerer[d.event] || []).slice().forEach(function (h) {\n                try { h(d.payload); } catch (e) {}\n              });\n              return;\n            }\n            if (d && d.id && offen[d.id]) {\n              var f = offen[d.id];\n              delete offen[d.id];\n              f(d);\n            }\n          }\n          window.__obvaroEmpfang = empfang;\n          ObvaroNative.onmessage = function (e) { empfang(e.data); };\n\n          function ruf(methode, params) {\n            return new Promise(function (fertig) {\n              var id = 'c' + (++zaehler);\n              offen[id] = fertig;\n              try {\n                ObvaroNative.postMessage(JSON.stringify({ id: id, method: methode, params: params || {} }));\n              } catch (err) {\n                delete offen[id];\n                fertig({ ok: false, error: { code: 'INTERNAL', message: String(err) } });\n              }\n            });\n          }\n\n          window.Obvaro = {\n            kontext: "
                + buildContextJson()
                + ",\n            ruf: ruf,\n            an: function (ereignis, h) {\n              (hoerer[ereignis] = hoerer[ereignis] || []).push(h);\n              return function () {\n                hoerer[ereignis] = (hoerer[ereignis] || []).filter(function (x) { return x !== h; });\n              };\n            }\n          };\n\n          // Die Zurueck-Geste: native ruft das hier, wenn das Web sie\n          // angefordert hat (ui.setBackBehavior).\n          window.__obvaro = window.__obvaro || {};\n          window.Obvaro.an('app.back', function () {\n            if (typeof window.__obvaro.onBack === 'function') window.__obvaro.onBack();\n          });\n        })();\n    ");
        // A document-start script runs in every matching document before page scripts, so
        // window.Obvaro exists when the page loads.
        WebViewCompat.addDocumentStartJavaScript(webView, script, allowedOrigins);
    }

    /**
     * sicherBereich gets a new array rather than being mutated, so later buildContextJson calls
     * report the new values. E.g. meldeInsets(24, 48, 0, 0) sends
     * {"event":"insets.change","payload":{"oben":24,"unten":48,"links":0,"rechts":0}}.
     */
    public void meldeInsets (int oben, int unten, int links, int rechts)
    {
        try
        {
            sicherBereich = new int[] {oben, unten, links, rechts};
            String payload = new JSONObject()
                    .put("oben", oben).put("unten", unten)
                    .put("links", links).put("rechts", rechts).toString();
            sendeEreignis("insets.change", payload);
        }
        catch (JSONException e) {throw sneakyThrow(e);}
    }

    /**
     * nutzlastJson must be the text of a JSON object, because it is parsed back into one. An array
     * or malformed text raises JSONException, which is rethrown unchecked.
     */
    public void sendeEreignis(String name, String nutzlastJson)
    {
        try
        {
            JSONObject event = new JSONObject()
                    .put("event", name)
                    .put("payload", new JSONObject(nutzlastJson));
            String json = event.toString();

            // The field is read once into a local, so the null check and the use below see the
            // same value even if replyTarget changes in between.
            JavaScriptReplyProxy target = replyTarget;
            Activity ui = activity;
            if (target != null)
            {
                ui.runOnUiThread(new JsonDeliveryTask(target, event, 1));
                return;
            }
            // Without a reply proxy the serialized event text is passed instead of the object;
            // json is needed only on this path.
            ui.runOnUiThread(new DialOrEventTask(this, json, 1));
        }
        catch (JSONException e) {throw sneakyThrow(e);}
    }

    public void setZurueckverhalten(Function1 zurueckverhalten)
        {this.zurueckverhalten = zurueckverhalten;}

    /** Wirft die Ausnahme ungeprueft weiter. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
        {throw (T) thrown;}

}
