package alarm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import app.obvaro.android.push.AlarmVollbildActivity;
import app.obvaro.android.web.MainActivity;
import app.obvaro.internal.UrlUtils;
import app.obvaro.internal.WidgetHelper;

import hintergrund.AckThread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Die zwei Schaltflächen des Vollbild-Alarms: 0 „Karte“ öffnet die URL des Alarms in der App,
 * 1 „Kümmern“ bestätigt den Alarm und entfernt seine Benachrichtigung. Beide stoppen einen Ton,
 * den der Bildschirm selbst gestartet hat, und schließen ihn.
 */
public final class PermissionRequester implements Function0<Unit> {
    public final AlarmVollbildActivity activity;
    public final int kind;

    public PermissionRequester(AlarmVollbildActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        Intent intent = activity.getIntent();
        Context kontext = activity.getApplicationContext();
        if (kind == 0) {
            String url = intent.getStringExtra("url");
            if (url == null) {
                url = "/";
            }
            Intent oeffnen = new Intent(activity, MainActivity.class);
            oeffnen.setAction(Intent.ACTION_VIEW);
            oeffnen.setData(Uri.parse(UrlUtils.portal().concat(url)));
            oeffnen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(oeffnen);
        } else {
            String alertId = intent.getStringExtra("alertId");
            if (alertId != null && !StringsKt.isBlank(alertId)) {
                new AckThread(new AlarmAckTask(kontext, alertId, null, 0)).start();
            }
            // Dasselbe tag+id-Paar wie beim notify() des Push-Dienstes; ohne tag bleibt alles stehen.
            String tag = intent.getStringExtra("tag");
            if (tag != null && !StringsKt.isBlank(tag)) {
                NotificationManagerCompat.from(kontext).cancel(tag, tag.hashCode());
            }
        }
        if (activity.alarmSoundActive) {
            WidgetHelper.stopAlarmSound(kontext);
        }
        activity.finish();
        return Unit.INSTANCE;
    }
}
