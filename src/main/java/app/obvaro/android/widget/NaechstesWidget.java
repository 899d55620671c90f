/*
 * Home-screen widget provider: on each update request from the system it passes the given widget
 * ids to WidgetUpdater, which draws them from the stored state.
 */
package app.obvaro.android.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.obvaro.internal.WidgetUpdater;

/** Das Widget „Nächster Termin“; gezeichnet aus dem gespeicherten Stand. */
public final class NaechstesWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context kontext, AppWidgetManager manager, int[] widgetIds) {
        WidgetUpdater.updateWidgets(kontext, manager, widgetIds);
    }
}
