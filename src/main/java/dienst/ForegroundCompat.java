package dienst;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Startet einen Dienst im Vordergrund mit dem Typ „Standort“ (ab Android 10). */
public final class ForegroundCompat {

    private ForegroundCompat() {
    }

    public static void start(Service service, Notification note) {
        // Dieselbe Kennung 4031 wie im Zweig für ältere Versionen.
        service.startForeground(4031, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
