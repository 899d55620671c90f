/*
 * Registers five notification channels with the NotificationManager: an alarm channel whose id
 * carries a generation number, plus nachrichten, wege, anrufe and erinnerungen. Display names come
 * from string resources. Importance is high for alarms, messages and calls, low for wege and
 * default for reminders.
 */
package start;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import app.obvaro.android.R;

/**
 * Legt die Benachrichtigungskanäle der App an. Mehrfacher Aufruf ist unschädlich: ein schon
 * vorhandener Kanal behält die Einstellungen des Nutzers.
 */
public abstract class StartupInitializer {

    public static void initialize(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Der Alarmkanal ist versioniert, damit geänderte Kanaleinstellungen greifen.
        int generation = ctx.getSharedPreferences("obvaro_kanaele", Context.MODE_PRIVATE)
                .getInt("alarm_generation", 2);
        // Without a stored generation the id is alarm_v2. A stored generation of 3 would give
        // alarm_v3, a new channel id to which user changes on the old channel do not carry over.
        NotificationChannel alarm = new NotificationChannel("alarm_v" + generation,
                ctx.getString(R.string.kanal_alarm), NotificationManager.IMPORTANCE_HIGH);
        alarm.setBypassDnd(true);
        // The alarm channel uses the default alarm ringtone with alarm usage, the same sound and
        // attributes that WidgetHelper plays in a loop.
        alarm.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        nm.createNotificationChannel(alarm);
        nm.createNotificationChannel(new NotificationChannel("nachrichten",
                ctx.getString(R.string.kanal_nachrichten), NotificationManager.IMPORTANCE_HIGH));
        // wege is created with low importance, so its notifications appear without sound.
        nm.createNotificationChannel(new NotificationChannel("wege",
                ctx.getString(R.string.kanal_wege), NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel("anrufe",
                ctx.getString(R.string.kanal_anrufe), NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("erinnerungen",
                ctx.getString(R.string.kanal_erinnerungen), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
