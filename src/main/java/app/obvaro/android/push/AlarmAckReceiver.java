package app.obvaro.android.push;

import alarm.AlarmAckTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import hintergrund.AckThread;

/**
 * „Kümmern“ auf der Alarm-Benachrichtigung: entfernt die Benachrichtigung
 * über ihr tag+id-Paar und bestätigt den Alarm anschließend im Hintergrund.
 */
public final class AlarmAckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context kontext, Intent intent) {
        String alertId = intent.getStringExtra("alert_id");
        if (alertId == null) {
            return;
        }
        String tag = intent.getStringExtra("tag");
        if (tag == null) {
            tag = "obvaro";
        }
        // The tag and tag.hashCode() pair, including the "obvaro" default, must match what
        // ObvaroMessagingService passes to notify(), or the alarm stays visible.
        NotificationManagerCompat.from(kontext).cancel(tag, tag.hashCode());
        // goAsync() keeps the broadcast alive; its result goes to the background task.
        PendingResult result = goAsync();
        Thread ackThread = new AckThread(new AlarmAckTask(kontext, alertId, result, 0));
        ackThread.start();
    }
}
