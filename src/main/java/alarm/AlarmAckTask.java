package alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import app.device.DeviceStore;
import app.obvaro.internal.ApiClient;
import app.speech.SpeechHelper;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind 0 acknowledges an alert with the stored device token, then finishes the broadcast (when
 * there is one). Kind 1 speaks a text in the given language.
 */
public final class AlarmAckTask implements Runnable {
    public final int kind;
    public final Object target;
    public final String value;
    public final Object extra;

    public AlarmAckTask(Object target, String value, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public void run() {
        if (kind != 0) {
            execute();
            return;
        }
        try {
            String token = new DeviceStore((Context) target).prefs.getString("geraete_token");
            if (token != null) {
                ApiClient.request("POST", "/api/alerts/ack", new JSONObject().put("alertId", value), token);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            if (extra != null) {
                ((BroadcastReceiver.PendingResult) extra).finish();
            }
        }
    }

    /** Speaks the text (extra) in the language (value) with the helper's engine. */
    public void execute() {
        SpeechHelper helper = (SpeechHelper) target;
        TextToSpeech tts = helper.tts;
        if (tts == null) {
            return;
        }
        tts.setLanguage(Locale.forLanguageTag(value));
        tts.speak((String) extra, TextToSpeech.QUEUE_FLUSH, null, "obvaro");
    }
}
