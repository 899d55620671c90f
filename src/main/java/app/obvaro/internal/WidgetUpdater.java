/*
 * Reads a JSON state string stored under "stand" in the "obvaro_widget" preferences and turns it
 * into one WidgetSnapshot, which is shared by every widget id passed in. For each id it builds a
 * fresh RemoteViews and attaches a tap intent that opens MainActivity on the portal URL. It then
 * fills the views in one of three ways: a sign-in prompt, a message for no upcoming event, or the
 * next event with an optional last-fetch time.
 */
package app.obvaro.internal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import app.obvaro.android.R;
import app.obvaro.android.web.MainActivity;

import kotlin.text.StringsKt;
import events.NextEvent;
import state.WidgetSnapshot;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Zeichnet die Widgets anhand des in den SharedPreferences gespeicherten Stands neu.
 */
public abstract class WidgetUpdater {
    public static void updateWidgets(Context kontext, AppWidgetManager manager, int[] widgetIds) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = kontext.getSharedPreferences("obvaro_widget", 0);
        String stand = prefs.getString("stand", null);
        WidgetSnapshot snapshot;
        if (stand == null) {
            // Absent state counts as signed out, so the widgets show the sign-in prompt.
            snapshot = new WidgetSnapshot(false, null, 0L, 0L);
        } else {
            try {
                JSONObject json = new JSONObject(stand);
                JSONObject naechstJson = json.optJSONObject("next");
                boolean angemeldet = json.optBoolean("angemeldet");
                // Absent keys fall back to the optX defaults, so a next object with missing fields
                // still produces an event.
                NextEvent naechst = naechstJson != null
                        ? new NextEvent(
                        naechstJson.optString("titel"),
                        naechstJson.optString("zeit"),
                        naechstJson.optBoolean("heute"),
                        naechstJson.optString("ort"))
                        : null;
                // ttlSek defaults to 45 * 60 = 2700 seconds; a missing geholtUm gives 0, which
                // later keeps the last-fetch line hidden.
                snapshot = new WidgetSnapshot(angemeldet, naechst, json.optLong("geholtUm"), json.optLong("ttlSek", 45 * 60));
            } catch (Exception e) {
                // Malformed JSON yields the same signed-out snapshot as missing state instead of
                // failing the update.
                snapshot = new WidgetSnapshot(false, null, 0L, 0L);
            }
        }

        for (int id : widgetIds) {
            String pkg = kontext.getPackageName();
            RemoteViews ansicht = new RemoteViews(pkg, R.layout.widget_naechstes);
            NextEvent naechst = snapshot.next;
            // Mit einem anstehenden Termin öffnet ein Tippen direkt den Kalender.
            String pfad = naechst != null ? "/?tab=kalender" : "/";
            Intent oeffnen = new Intent(kontext, MainActivity.class);
            oeffnen.setAction(Intent.ACTION_VIEW);
            oeffnen.setData(Uri.parse(UrlUtils.portal() + pfad));
            // Request code 0 and the same action, data and target for every id let all widgets
            // share one PendingIntent; FLAG_IMMUTABLE stops the sender from filling in its Intent.
            ansicht.setOnClickPendingIntent(R.id.widget_wurzel, PendingIntent.getActivity(
                    kontext, 0, oeffnen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Sign-in is checked first, so a signed-out snapshot never shows an event even when
            // next is set.
            if (!snapshot.signedIn) {
                ansicht.setTextViewText(R.id.widget_titel, "Kalendra");
                ansicht.setTextViewText(R.id.widget_zeile, kontext.getString(R.string.widget_anmelden));
                ansicht.setViewVisibility(R.id.widget_stand, View.GONE);
            } else if (naechst == null) {
                ansicht.setTextViewText(R.id.widget_titel, kontext.getString(R.string.widget_frei_titel));
                ansicht.setTextViewText(R.id.widget_zeile, kontext.getString(R.string.widget_frei_text));
                ansicht.setViewVisibility(R.id.widget_stand, View.GONE);
            } else {
                ansicht.setTextViewText(R.id.widget_titel, naechst.title);
                // For example time 18:00, location Halle and today false give "Morgen · 18:00 ·
                // Halle".
                String tag = naechst.today ? "" : "Morgen \u00b7 ";
                // A blank location adds nothing, so no trailing separator appears.
                String ort = StringsKt.isBlank(naechst.location) ? "" : " \u00b7 " + naechst.location;
                ansicht.setTextViewText(R.id.widget_zeile, tag + naechst.time + ort);
                // Zeigt die Uhrzeit des letzten Abrufs, sobald der Stand älter als seine
                // Gültigkeitsdauer ist.
                long geholtUm = snapshot.fetchedAt;
                // For example with a ttl of 2700 s and a fetch 50 minutes ago, 3,000,000 ms
                // exceeds 2,700,000 ms, so the HH:mm fetch time is shown; a geholtUm of 0 never
                // shows it.
                if (geholtUm > 0 && System.currentTimeMillis() - geholtUm > snapshot.ttlSeconds * 1000) {
                    ansicht.setViewVisibility(R.id.widget_stand, View.VISIBLE);
                    ansicht.setTextViewText(R.id.widget_stand, kontext.getString(R.string.widget_stand,
                            new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(geholtUm))));
                } else {
                    ansicht.setViewVisibility(R.id.widget_stand, View.GONE);
                }
            }
            // Each id is sent its own freshly built RemoteViews, so no state carries over between
            // widgets.
            manager.updateAppWidget(id, ansicht);
        }
    }
}
