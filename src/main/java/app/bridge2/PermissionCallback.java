/*
 * Receives the Boolean outcome of a permission request and either answers the web caller with a
 * "PERMISSION_DENIED" error or schedules the follow-up NativeCallTask with the saved request JSON,
 * reply proxy and callId. Kinds 0 and 1 follow gallery requests and schedule on the host executor;
 * any other kind follows a microphone request and schedules on the UI thread.
 */
package app.bridge2;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

import androidx.webkit.JavaScriptReplyProxy;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionCallback implements Function1 {
    public final int kind;
    public final NativeBridge host;
    public final JavaScriptReplyProxy reply;
    public final String callId;
    public final JSONObject json;

    public PermissionCallback(JSONObject json, NativeBridge host, JavaScriptReplyProxy reply, String callId, int kind) {
        this.kind = kind;
        this.host = host;
        this.reply = reply;
        this.callId = callId;
        this.json = json;
    }

    @Override
    public final Object invoke(Object value) {
        // The argument must be a non-null Boolean; anything else throws here before any reply is
        // sent.
        boolean granted = ((Boolean) value).booleanValue();
        switch (this.kind) {
            case 0: {
                NativeBridge host = this.host;
                JavaScriptReplyProxy reply = this.reply;
                String callId = this.callId;
                if (!granted) {
                    Intrinsics.checkNotNull(callId);
                    host.sendError(reply, callId, "PERMISSION_DENIED", "Kein Galeriezugriff.");
                } else {
                    // Kind 0 maps to NativeCallTask kind 4 and kind 1 to kind 3; the denial text
                    // is the same for both.
                    host.executor.execute(new NativeCallTask(this.json, host, reply, callId, 4));
                }
                break;
            }
            case 1: {
                NativeBridge host = this.host;
                JavaScriptReplyProxy reply = this.reply;
                String callId = this.callId;
                if (!granted) {
                    Intrinsics.checkNotNull(callId);
                    host.sendError(reply, callId, "PERMISSION_DENIED", "Kein Galeriezugriff.");
                } else {
                    host.executor.execute(new NativeCallTask(this.json, host, reply, callId, 3));
                }
                break;
            }
            default: {
                NativeBridge host = this.host;
                JavaScriptReplyProxy reply = this.reply;
                String callId = this.callId;
                if (!granted) {
                    Intrinsics.checkNotNull(callId);
                    host.sendError(reply, callId, "PERMISSION_DENIED", "Kein Mikrofonzugriff.");
                } else {
                    // This constructor takes host before json, unlike the two executor calls
                    // above.
                    host.activity.runOnUiThread(new NativeCallTask(host, this.json, reply, callId, 5));
                }
                break;
            }
        }
        // Function1 callers receive only Unit; the outcome travels through the reply proxy.
        return Unit.INSTANCE;
    }
}
