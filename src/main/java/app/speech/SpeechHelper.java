/*
 * Holds the speech-recognition state for the bridge and turns RecognitionListener callbacks into
 * events, passed to listener as a name and a JSON string. Each partial result overwrites
 * partialText, and a final result sets lastResult. takeResult prefers lastResult over partialText.
 * recognizer must be assigned before startListening is called. ttsReady is set by TtsInitListener
 * once the text-to-speech engine reports success.
 */
package app.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sprachausgabe und Spracherkennung der Bridge. Erkannte Texte und das Ende einer Sitzung gehen
 * als speech.*-Ereignisse an den listener (Name, Nutzlast als JSON).
 */
public final class SpeechHelper {
    public final Context context;
    public final Function2 listener;

    public TextToSpeech tts;
    /**
     * Only becomes true when TtsInitListener receives SUCCESS; a failed init leaves it false.
     */
    public volatile boolean ttsReady;

    /** Sprache der Erkennung, z. B. de-DE. */
    public String language = "de-DE";
    /**
     * Both texts start empty, and ersterText also yields an empty string when a bundle carries no
     * texts.
     */
    public String partialText = "";
    public String lastResult = "";
    /**
     * onError and onResults set this to false; a partial result leaves it unchanged.
     */
    public boolean listening;
    public SpeechRecognizer recognizer;

    public final RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            // The end of speech is reported with an empty payload; the final text arrives
            // separately through onResults.
            melde("speech.end", new JSONObject());
        }

        @Override
        public void onError(int error) {
            listening = false;
            try {
                // The recognizer's error code is passed through unchanged as code. A JSONException
                // from putting an int is rethrown unchecked.
                melde("speech.error", new JSONObject().put("code", error));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onResults(Bundle results) {
            listening = false;
            // The first alternative of the final results becomes lastResult, which takeResult then
            // returns in preference to any partial text.
            lastResult = ersterText(results);
            melde("speech.result", text(lastResult));
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            // Each partial result replaces the previous one rather than being appended to it.
            partialText = ersterText(partialResults);
            melde("speech.partial", text(partialText));
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };

    public SpeechHelper(Context context, Function2 listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Startet die Erkennung mit language und Zwischenergebnissen. */
    public void startListening() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // EXTRA_PARTIAL_RESULTS makes the recognizer call onPartialResults while the user is still
        // speaking.
        recognizer.startListening(intent);
    }

    /** Der endgueltige Text, sonst der zuletzt erkannte Zwischenstand. */
    public String takeResult() {
        // Example: a partial result "hallo" with no final result returns "hallo". After a final
        // result "hallo welt" it returns "hallo welt". With both texts empty it returns "".
        return lastResult.isEmpty() ? partialText : lastResult;
    }

    private void melde(String name, JSONObject nutzlast) {
        listener.invoke(name, nutzlast.toString());
    }

    private static String ersterText(Bundle ergebnis) {
        ArrayList<String> texte = ergebnis == null ? null
                : ergebnis.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A null bundle, a missing list and an empty list all give "". Otherwise the first entry
        // of the list is returned.
        return texte == null || texte.isEmpty() ? "" : texte.get(0);
    }

    private static JSONObject text(String text) {
        try {
            return new JSONObject().put("text", text);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
