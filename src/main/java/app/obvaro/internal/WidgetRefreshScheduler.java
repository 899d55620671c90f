package app.obvaro.internal;

import android.content.Context;

import app.obvaro.android.widget.WidgetAktualisierer;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Stößt über den {@code WidgetAktualisierer} eine einmalige Aktualisierung der Widgets
 * unter dem Namen "widget-sofort" an.
 */
public abstract class WidgetRefreshScheduler {
    public static void refreshWidgetsNow(Context ctx) {
        WorkManager manager = WorkManager.getInstance(ctx);
        OneTimeWorkRequest.Builder auftrag = new OneTimeWorkRequest.Builder(WidgetAktualisierer.class);
        // Nur mit Netzverbindung: der Worker holt den Stand vom Portal.
        Constraints bedingungen = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        auftrag.setConstraints(bedingungen);
        // Work is submitted under the fixed name "widget-sofort" with REPLACE, so repeated
        // calls reuse that name.
        manager.enqueueUniqueWork(
                        "widget-sofort",
                        ExistingWorkPolicy.REPLACE,
                        auftrag.build());
    }
}
