/*
 * Drives alarm pushes through the messaging service under Robolectric and checks what the two
 * alarm buttons do, both on the notification and on the full-screen alarm. setUp starts a local
 * HTTP server that queues each acknowledgement request, points the obvaro.portal property at it
 * and stores a device token. Tests look up notifications by tag, with the tag's hash code as the
 * id, and read acknowledgements from the queue. tearDown stops the server and any alarm tone, so
 * neither leaks into the next test.
 */
package app.obvaro.android.push;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.device.DeviceStore;
import app.obvaro.android.R;
import app.obvaro.android.web.MainActivity;
import app.obvaro.internal.UrlUtils;
import app.obvaro.internal.WidgetHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 6: "Kümmern" and "Karte" on the alarm notification and on the full-screen alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    /** Bearer and body of each acknowledgement the portal received. */
    private final BlockingQueue<String> acks = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back for the property
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/alerts/ack", ex -> {
            // Header and body are joined into one string, such as Bearer tok-9 {"alertId":"a-t1"},
            // which the tests compare whole.
            acks.add(ex.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends a 200 with no body, and closing ends the exchange so the app's
            // request completes.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        System.setProperty("obvaro.portal", "http://127.0.0.1:" + server.getAddress().getPort());
        // This token is the one each expected acknowledgement carries after Bearer.
        new DeviceStore(ctx).prefs.putString("geraete_token", "tok-9");
        // The device's default alarm tone.
        ShadowMediaPlayer.setMediaInfoProvider(quelle -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After
    public void tearDown() {
        server.stop(0);
        // alarmTon is static, so a tone left playing would break the next test's checks.
        WidgetHelper.stopAlarmSound(ctx);
    }

    /**
     * For tag t1 the push carries alertId a-t1 and url /alarm/t1. Returns null when nothing was
     * posted under that tag.
     */
    private Notification alarm(String tag) {
        Robolectric.setupService(ObvaroMessagingService.class).onMessageReceived(new RemoteMessage.Builder("x@fcm")
                .addData("kind", "alarm").addData("alertId", "a-" + tag).addData("tag", tag)
                .addData("url", "/alarm/" + tag).build());
        return shadowOf(nm).getNotification(tag, tag.hashCode());
    }

    @Test
    public void kuemmernOnTheNotificationRemovesItAndAcknowledgesTheAlert() throws Exception {
        alarm("t1").actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification("t1", "t1".hashCode()));
        // The handler runs on the server's own thread, so poll waits up to 10 seconds for the
        // request.
        assertEquals("Bearer tok-9 {\"alertId\":\"a-t1\"}", acks.poll(10, SECONDS));
    }

    @Test
    public void alarmScreenButtonsOpenTheMapOrAcknowledgeAndStopOnlyTheirOwnSound() throws Exception {
        Intent vollbild = shadowOf(alarm("t2").fullScreenIntent).getSavedIntent();
        // Without selbstToenen this screen plays nothing, so alarmTon stays null until the second
        // screen, which has the extra set, starts the tone.
        ActivityController<AlarmVollbildActivity> stumm =
                Robolectric.buildActivity(AlarmVollbildActivity.class, vollbild).setup();
        assertNull(WidgetHelper.alarmTon);
        AlarmVollbildActivity laut = Robolectric.buildActivity(AlarmVollbildActivity.class,
                new Intent(vollbild).putExtra("selbstToenen", true)).setup().get();
        assertTrue(WidgetHelper.alarmTon.isPlaying());

        klick(stumm.get(), R.string.alarm_karte);
        assertTrue(stumm.get().isFinishing());
        Intent karte = shadowOf(stumm.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), karte.getComponent().getClassName());
        assertEquals(UrlUtils.portal() + "/alarm/t2", karte.getDataString());
        // Closing the other screen through the map button must leave the tone, the notification
        // and the alert untouched.
        stumm.destroy();
        assertTrue(WidgetHelper.alarmTon.isPlaying());
        assertNotNull(shadowOf(nm).getNotification("t2", "t2".hashCode()));
        // poll without a timeout returns at once; null means no acknowledgement was sent.
        assertNull(acks.poll());

        klick(laut, R.string.alarm_kuemmern);
        assertTrue(laut.isFinishing());
        assertNull(WidgetHelper.alarmTon);
        assertNull(shadowOf(nm).getNotification("t2", "t2".hashCode()));
        assertEquals("Bearer tok-9 {\"alertId\":\"a-t2\"}", acks.poll(10, SECONDS));
    }

    /**
     * Takes the content frame's first child as the root and clicks each direct child whose text
     * equals the string. Every child is cast to TextView, so any other view type there throws.
     */
    private static void klick(Activity activity, int text) {
        ViewGroup wurzel = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < wurzel.getChildCount(); i++) {
            View v = wurzel.getChildAt(i);
            if (((TextView) v).getText().toString().equals(activity.getString(text))) {
                v.performClick();
            }
        }
    }
}
