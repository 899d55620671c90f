package app.obvaro.internal;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import androidx.core.app.NotificationManagerCompat;

/**
 * Der eine Alarmton des Prozesses (Standard-Wecker-Ton in Schleife) und das Aufräumen beim
 * Abmelden.
 */
public abstract class WidgetHelper {

    /** Der laufende Alarmton, null wenn keiner läuft. */
    public static MediaPlayer alarmTon;

    /** Startet den Alarmton; läuft schon einer, bleibt es bei diesem. */
    public static synchronized void startAlarmSound(Context ctx) {
        if (alarmTon != null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            player.setLooping(true);
            player.prepare();
            player.start();
            alarmTon = player;
        } catch (Exception e) {
            // Ohne abspielbaren Wecker-Ton bleibt der Alarm stumm.
            player.release();
        }
    }

    public static synchronized void stopAlarmSound(Context ctx) {
        if (alarmTon == null) {
            return;
        }
        try {
            alarmTon.stop();
        } catch (IllegalStateException ignored) {
        }
        alarmTon.release();
        alarmTon = null;
    }

    /** Abmelden: Ton aus und alle Benachrichtigungen der App entfernen. */
    public static void clearState(Context ctx) {
        stopAlarmSound(ctx);
        NotificationManagerCompat.from(ctx).cancelAll();
    }
}
