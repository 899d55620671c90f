/*
 * Creates one event in the system calendar from a JSON request and answers the web caller with the
 * new event id. The constructor captures the target calendar, the request object and the times;
 * run builds the column values, inserts them through the activity's content resolver and replies
 * with either a result or an "INTERNAL" error under the same callId.
 */
package app.bridge2;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

import org.json.JSONObject;

import androidx.webkit.JavaScriptReplyProxy;

import kotlin.jvm.internal.Intrinsics;

public final class CalendarEventTask implements Runnable {
    public final NativeBridge host;
    public final JavaScriptReplyProxy reply;
    public final String callId;
    public final Long calendarId;
    public final JSONObject json;
    /**
     * Stored as dtstart and dtend, which the calendar provider reads as UTC milliseconds since the
     * epoch.
     */
    public final long startTime;
    public final long endTime;

    public CalendarEventTask(NativeBridge host, JavaScriptReplyProxy reply, String callId, Long calendarId, JSONObject json, long startTime, long endTime) {
        this.host = host;
        this.reply = reply;
        this.callId = callId;
        this.calendarId = calendarId;
        this.json = json;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public final void run() {
        NativeBridge host = this.host;
        JavaScriptReplyProxy reply = this.reply;
        String callId = this.callId;
        Long kalenderId = this.calendarId;
        JSONObject p = this.json;
        long zeitvon = this.startTime;
        long zeitbis = this.endTime;
        try {
            ContentValues values = new ContentValues();
            values.put("calendar_id", kalenderId);
            // optString gives an empty string for a missing key, so an absent titel, ort or notiz
            // leaves that column empty instead of failing.
            values.put("title", p.optString("titel"));
            values.put("eventLocation", p.optString("ort"));
            values.put("description", p.optString("notiz"));
            values.put("dtstart", zeitvon);
            values.put("dtend", zeitbis);
            // The zone is the device's current default, not one taken from the request.
            values.put("eventTimezone", TimeZone.getDefault().getID());
            Uri eingetragen = host.activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            Intrinsics.checkNotNull(callId);
            // The id of the new event is the last path segment of its URI.
            String eventId = eingetragen != null ? eingetragen.getLastPathSegment() : null;
            if (eventId == null) {
                // A null URI from insert, or one without a path segment, still counts as success
                // and replies with an empty id.
                eventId = "";
            }
            JSONObject result = new JSONObject().put("wert", eventId);
            Intrinsics.checkNotNullExpressionValue(result, "put(...)");
            host.sendResult(reply, callId, result);
        } catch (Exception fehler) {
            Intrinsics.checkNotNull(callId);
            String message = fehler.getMessage();
            String text = "Eintrag fehlgeschlagen.";
            if (message != null) {
                text = message;
            }
            host.sendError(reply, callId, "INTERNAL", text);
        }
    }
}
