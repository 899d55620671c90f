/*
 * Text-to-speech init callback. On SUCCESS it marks the SpeechHelper as ready and then runs the
 * waiting AlarmAckTask. On any other status it does nothing, so the task is not run.
 */
package speech;

import android.speech.tts.TextToSpeech;

import alarm.AlarmAckTask;
import app.speech.SpeechHelper;

/** Meldet die fertige Sprachausgabe und spricht dann den wartenden Text. */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final SpeechHelper helper;
    public final AlarmAckTask task;

    public TtsInitListener(SpeechHelper helper, AlarmAckTask task) {
        this.helper = helper;
        this.task = task;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            helper.ttsReady = true;
            task.execute();
        }
    }
}
