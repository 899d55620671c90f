/*
 * Sends data-only pushes through the messaging service and checks the resulting notifications:
 * channel, importance, actions, timeout, full-screen intent and delivery to a running web bridge.
 * push turns an alternating key/value list into a RemoteMessage for a newly set-up service. posted
 * looks the result up by tag, with the tag's hash code as the id. The static MainActivity.bridge
 * is cleared before each test, so a bridge left by an earlier test receives nothing.
 */
package app.obvaro.android.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;

import app.obvaro.android.R;
import app.obvaro.android.web.MainActivity;
import app.obvaro.internal.UrlUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 6: data pushes become notifications on the right channel and reach a running bridge. */
@RunWith(RobolectricTestRunner.class)
public class ObvaroMessagingServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    @Before
    public void keineBruecke() {
        MainActivity.bridge = null;
    }

    /**
     * Reads the arguments in pairs, key then value. An odd count throws
     * ArrayIndexOutOfBoundsException, and no arguments give a message with empty data.
     */
    private void push(String... data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("x@fcm");
        for (int i = 0; i < data.length; i += 2) {
            b.addData(data[i], data[i + 1]);
        }
        Robolectric.setupService(ObvaroMessagingService.class).onMessageReceived(b.build());
    }

    private Notification posted(String tag) {
        return shadowOf(nm).getNotification(tag, tag.hashCode());
    }

    @Test
    public void alarmPushPostsOnTheLoudChannelWithBothActionsAndAFullScreenIntent() {
        push("kind", "alarm", "title", "Sturz", "body", "Oma", "url", "/alarm/7", "alertId", "a7", "tag", "t7");
        Notification n = posted("t7");
        // No generation has been stored at this point, and the channel id is expected to be
        // alarm_v2.
        assertEquals("alarm_v2", n.getChannelId());
        NotificationChannel kanal = nm.getNotificationChannel("alarm_v2");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, kanal.getImportance());
        // Bypassing Do Not Disturb and using the alarm audio usage let the tone sound during Do
        // Not Disturb.
        assertTrue(kanal.canBypassDnd());
        assertEquals(AudioAttributes.USAGE_ALARM, kanal.getAudioAttributes().getUsage());
        assertEquals(2, n.actions.length);
        assertEquals(ctx.getString(R.string.alarm_kuemmern), n.actions[0].title.toString());
        assertEquals(ctx.getString(R.string.alarm_karte), n.actions[1].title.toString());
        // Tapping the body opens the portal base plus the push's url, here /alarm/7.
        assertEquals(UrlUtils.portal() + "/alarm/7", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        Intent vollbild = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmVollbildActivity.class.getName(), vollbild.getComponent().getClassName());
        assertEquals("a7", vollbild.getStringExtra("alertId"));
        assertEquals("t7", vollbild.getStringExtra("tag"));
        // The full-screen intent leaves selbstToenen false, so the screen it opens is not expected
        // to start a tone itself.
        assertFalse(vollbild.getBooleanExtra("selbstToenen", false));

        // Without an alert id there is nothing to acknowledge; a new channel generation is created.
        ctx.getSharedPreferences("obvaro_kanaele", 0).edit().putInt("alarm_generation", 3).commit();
        // Generation 3, stored just before, gives channel alarm_v3, which must also exist in the
        // manager.
        push("kind", "alarm", "tag", "t8");
        assertEquals("alarm_v3", posted("t8").getChannelId());
        assertNotNull(nm.getNotificationChannel("alarm_v3"));
        assertEquals(1, posted("t8").actions.length);
    }

    @Test
    public void callPushTimesOutAfter45SecondsAndOtherKindsUseTheirChannels() {
        // A call push expects category CALL, a full-screen intent and a getTimeoutAfter of 45 000
        // ms, after which the system withdraws it.
        push("kind", "anruf", "title", "Papa ruft an", "tag", "ruf");
        Notification n = posted("ruf");
        assertEquals("anrufe", n.getChannelId());
        assertEquals(45_000L, n.getTimeoutAfter());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertNotNull(n.fullScreenIntent);

        push("kind", "chat", "tag", "c");
        push("kind", "weg", "tag", "w");
        // This push has neither kind nor tag, and is expected under the tag obvaro on the
        // erinnerungen channel.
        push("body", "Zahnarzt");
        assertEquals("nachrichten", posted("c").getChannelId());
        assertEquals("wege", posted("w").getChannelId());
        assertEquals("erinnerungen", posted("obvaro").getChannelId());
        // The channel id doubles as the failure message, naming any channel that was never
        // created.
        for (Notification p : shadowOf(nm).getAllNotifications()) {
            assertNotNull(p.getChannelId(), nm.getNotificationChannel(p.getChannelId()));
        }
    }

    @Test
    public void pushWithoutDataIsIgnored() {
        push();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void pushReachesARunningBridgeAsPushReceived() throws Exception {
        // With a saved role, MainActivity stays on the web shell during setup, which leaves a
        // bridge in MainActivity.bridge.
        ctx.getSharedPreferences("obvaro_rolle", 0).edit().putString("rolle", "telefon").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        List<JSONObject> seite = new ArrayList<>();
        // Records each string message as parsed JSON; the byte[] overload stays empty because only
        // strings are checked.
        MainActivity.bridge.replyTarget = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                try {
                    seite.add(new JSONObject(message));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void postMessage(byte[] message) {
            }
        };
        push("kind", "chat", "url", "/chat/3", "title", "Lea");
        // Idling lets work posted to the main looper run before the messages are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seite.size());
        assertEquals("push.received", seite.get(0).getString("event"));
        JSONObject nutzlast = seite.get(0).getJSONObject("payload");
        assertEquals("chat", nutzlast.getString("kind"));
        assertEquals("/chat/3", nutzlast.getString("url"));
        // alertId is present even though the push had none, as an empty string.
        assertEquals("", nutzlast.getString("alertId"));
    }
}
