/*
 * Turns incoming FCM data messages into local notifications and forwards a short event to a
 * running WebView bridge. onMessageReceived drops empty payloads and hands kind "widget" to a
 * widget refresh. For other kinds it fills defaults, picks a channel from kind and posts one
 * notification under the tag and tag.hashCode() pair. Alarms also get an acknowledge action for
 * AlarmAckReceiver, a map action and a full-screen intent for AlarmVollbildActivity, while calls
 * get a short-lived full-screen intent. onNewToken only records a flag in shared preferences.
 */
package app.obvaro.android.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.obvaro.android.R;
import app.obvaro.android.web.MainActivity;

import app.bridge2.NativeBridge;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.obvaro.internal.UrlUtils;
import app.obvaro.internal.WidgetRefreshScheduler;

import java.util.Map;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import start.StartupInitializer;

/**
 * Eingehende FCM-Pushes: baut daraus eine lokale Systembenachrichtigung, deren
 * Tap `{url}` in der App öffnet. Alarme bekommen zusätzlich „Kümmern“ und
 * „Karte“ als Aktionen sowie einen Vollbild-Intent.
 */
public final class ObvaroMessagingService extends FirebaseMessagingService {

    /**
     * Preference file and key that onNewToken writes its flag to.
     */
    private static final String PREF_NAME = "obvaro_push";
    private static final String KEY_TOKEN_NEU = "token_neu";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Messages with no data map end here, without any local notification or bridge event.
        if (data.isEmpty()) {
            return;
        }
        String art = data.get("kind");
        // Widget pushes only trigger a refresh and show nothing. They also skip the bridge event
        // at the end.
        if ("widget".equals(art)) {
            WidgetRefreshScheduler.refreshWidgetsNow(getApplicationContext());
            return;
        }
        String titel = data.get("title");
        if (titel == null) {
            titel = "Beispielapp";
        }
        String text = data.get("body");
        if (text == null) {
            text = "";
        }
        String url = data.get("url");
        if (url == null) {
            url = "/";
        }
        String tag = data.get("tag");
        if (tag == null) {
            tag = "obvaro";
        }
        // art2 and alertId2 replace null with "", so the switch and the JSON payload below never
        // see null. A message without kind uses the erinnerungen channel.
        String art2 = art != null ? art : "";
        String alertId = data.get("alertId");
        String alertId2 = alertId != null ? alertId : "";
        boolean alarm = art2.equals("alarm");
        boolean anruf = art2.equals("anruf");

        StartupInitializer.initialize(this);

        // Tap öffnet die übergebene URL in der App.
        int bestimmteCode = url.hashCode();
        // The request code is url.hashCode(), so pushes for the same URL share one PendingIntent
        // and FLAG_UPDATE_CURRENT refreshes it. The data URI is the portal base followed by url;
        // for example, the default "/" appends just a slash.
        Intent appIntent = new Intent(this, MainActivity.class);
        appIntent.setAction(Intent.ACTION_VIEW);
        appIntent.setData(Uri.parse(UrlUtils.portal().concat(url)));
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int hauptFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, bestimmteCode, appIntent, hauptFlags);

        String kanalId;
        switch (art2) {
            // With no stored alarm_generation the channel id is "alarm_v2", and a stored
            // generation of 3 would give "alarm_v3".
            case "alarm":
                // Der Alarmkanal ist versioniert, damit geänderte Kanaleinstellungen greifen.
                kanalId = "alarm_v" + getSharedPreferences("obvaro_kanaele", MODE_PRIVATE)
                        .getInt("alarm_generation", 2);
                break;
            // chat and nachricht share the nachrichten channel. Any other unlisted kind, including
            // "", falls to erinnerungen.
            case "chat":
            case "nachricht":
                kanalId = "nachrichten";
                break;
            case "weg":
                kanalId = "wege";
                break;
            case "anruf":
                kanalId = "anrufe";
                break;
            default:
                kanalId = "erinnerungen";
                break;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, kanalId);
        builder.setSmallIcon(R.drawable.ic_mitteilung);
        builder.setContentTitle(titel);
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setContentIntent(contentIntent);
        // Alarme bleiben nach einem Tap stehen.
        builder.setAutoCancel(!alarm);

        // Alarms stay ongoing and are removed by the system after 900,000 ms, that is 15 minutes.
        if (alarm) {
            builder.setOngoing(true);
            builder.setCategory(Notification.CATEGORY_ALARM);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setTimeoutAfter(900_000L);
            // Without an alertId there is nothing to acknowledge, so only the map action is added.
            if (!StringsKt.isBlank(alertId2)) {
                Intent ackIntent = new Intent(this, AlarmAckReceiver.class)
                        .putExtra("alert_id", alertId2)
                        .putExtra("tag", tag);
                int aktFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                // Using alertId2.hashCode() as the request code keeps the acknowledge intents of
                // different alerts apart. The tag extra lets AlarmAckReceiver cancel this same
                // notification.
                PendingIntent ackPending = PendingIntent.getBroadcast(this, alertId2.hashCode(), ackIntent, aktFlags);
                builder.addAction(0, getString(R.string.alarm_kuemmern), ackPending);
            }
            // The map action reuses contentIntent, so it opens the pushed URL just like a tap on
            // the notification does.
            builder.addAction(0, getString(R.string.alarm_karte), contentIntent);
            // Vollbild-Alarm über dem Sperrbildschirm.
            int vKode = ("vollbild:" + tag).hashCode();
            // The request code comes from "vollbild:" plus the tag rather than from the bare tag.
            // CLEAR_TASK together with NEW_TASK starts the alarm screen in a fresh task each time.
            int vFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            android.os.Bundle vollbild = new android.os.Bundle();
            vollbild.putString("titel", titel);
            vollbild.putString("text", text);
            vollbild.putString("url", url);
            vollbild.putString("alertId", alertId2);
            // The tag is passed along so that the activity's onNewIntent can cancel this
            // notification by the same tag and hash pair.
            vollbild.putString("tag", tag);
            Intent vollbildIntent = new Intent(this, AlarmVollbildActivity.class)
                    .putExtras(vollbild)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            builder.setFullScreenIntent(PendingIntent.getActivity(this, vKode, vollbildIntent, vFlags), true);
        }
        // Calls time out after 45,000 ms. They use the plain content intent as the full-screen
        // intent, so they open MainActivity at the URL rather than the alarm screen.
        if (anruf) {
            builder.setCategory(Notification.CATEGORY_CALL);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setAutoCancel(true);
            builder.setTimeoutAfter(45_000L);
            builder.setFullScreenIntent(contentIntent, true);
        }

        try {
            // A later push with the same tag replaces this notification. With the default tag
            // "obvaro", all untagged pushes share one slot.
            NotificationManagerCompat.from(this).notify(tag, tag.hashCode(), builder.build());
        } catch (SecurityException ignored) {
            // Ohne Benachrichtigungsberechtigung wird nichts angezeigt.
        }

        // Eine laufende WebView erfährt direkt vom eingegangenen Push.
        NativeBridge brucke = MainActivity.bridge;
        // When no bridge is set, no event is sent and the notification is the only visible effect.
        if (brucke != null) {
            try {
                String nutzdatenText = new JSONObject()
                        .put("kind", art2)
                        .put("url", url)
                        .put("alertId", alertId2)
                        .toString();
                // The event carries the keys kind, url and alertId, for example kind "alarm", url
                // "/" and an empty alertId when none was pushed.
                brucke.sendeEreignis("push.received", nutzdatenText);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The token itself is not stored or sent here. Only token_neu is set to true.
     */
    @Override
    public void onNewToken(String token) {
        // Merkt sich nur, dass der Token neu registriert werden muss.
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putBoolean(KEY_TOKEN_NEU, true).apply();
    }
}
