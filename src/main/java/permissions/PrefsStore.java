package permissions;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/** Die Alarm-Rechte für Vollbild-Alarme (AlarmRechteActivity, alarm.rechte). */
public final class PrefsStore {
    private PrefsStore() {
    }

    /**
     * vollbild: full-screen intents may be used (before API 34 always). vollbildAnfragbar: the user
     * can grant them in the settings, which exists from API 34 on.
     */
    public static Map<String, Boolean> load(Context ctx) {
        boolean anfragbar = Build.VERSION.SDK_INT >= 34;
        Map<String, Boolean> stand = new HashMap<>();
        stand.put("vollbild", !anfragbar || ctx.getSystemService(NotificationManager.class).canUseFullScreenIntent());
        stand.put("vollbildAnfragbar", anfragbar);
        return stand;
    }
}
