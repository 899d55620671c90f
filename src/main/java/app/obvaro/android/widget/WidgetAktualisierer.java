/*
 * Background worker that refreshes the widget data. With a token stored under geraete_token, it
 * GETs /api/widget/state through ApiClient. It adds the fetch time as geholtUm and writes the JSON
 * under obvaro_widget/stand. It then redraws the NaechstesWidget instances through WidgetUpdater.
 */
package app.obvaro.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.device.DeviceStore;
import app.obvaro.internal.ApiClient;
import app.obvaro.internal.WidgetUpdater;

import netz.ApiResponse;

import org.json.JSONObject;

/**
 * Holt, wenn das Gerät gekoppelt ist, den Widget-Stand vom Portal und zeichnet danach alle
 * Widgets neu. Schlägt der Abruf fehl, bleibt der gespeicherte Stand.
 */
public final class WidgetAktualisierer extends Worker {

    public WidgetAktualisierer(Context kontext, WorkerParameters params) {
        super(kontext, params);
    }

    @Override
    public Result doWork() {
        Context kontext = getApplicationContext();
        String token = new DeviceStore(kontext).prefs.getString("geraete_token");
        if (token != null) {
            ApiResponse antwort = ApiClient.request("GET", "/api/widget/state", null, token);
            // ApiClient answers -1 when the connection fails, which falls outside 200–299 just
            // like any error status.
            if (antwort.code >= 200 && antwort.code < 300) {
                try {
                    JSONObject stand = new JSONObject(antwort.body);
                    // geholtUm is the wall-clock time in milliseconds, stored alongside the
                    // server's own fields in the same object.
                    stand.put("geholtUm", System.currentTimeMillis());
                    kontext.getSharedPreferences("obvaro_widget", Context.MODE_PRIVATE)
                            .edit().putString("stand", stand.toString()).apply();
                } catch (Exception ignored) {
                    // Unlesbare Antwort: der gespeicherte Stand bleibt.
                }
            }
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(kontext);
        int[] ids = manager.getAppWidgetIds(new ComponentName(kontext, NaechstesWidget.class));
        WidgetUpdater.updateWidgets(kontext, manager, ids);
        // This reports success whether or not the fetch worked, so WorkManager does not schedule a
        // retry for a failed fetch.
        return Result.success();
    }
}
