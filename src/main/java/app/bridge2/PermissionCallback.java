package app.bridge2;

import org.json.JSONObject;

import w5.l_2;

/**
 * A permission answer either sends PERMISSION_DENIED or starts NativeCallTask with the original
 * request json.
 */
public final class PermissionCallback implements l_2 {
    public final int kind;
    public final NativeBridge host;
    public final i1.g_2 reply;
    public final String callId;
    public final JSONObject json;

    public PermissionCallback(JSONObject json, NativeBridge host, i1.g_2 reply, String callId, int kind) {
        this.kind = kind;
        this.host = host;
        this.reply = reply;
        this.callId = callId;
        this.json = json;
    }

    @Override
    public final Object j(Object value) {
        // The value must be a Boolean; any other type throws before a reply is sent.
        boolean granted = ((Boolean) value).booleanValue();
        switch (this.kind) {
            case 0: {
                NativeBridge host = this.host;
                i1.g_2 reply = this.reply;
                String callId = this.callId;
                if (!granted) {
                    x5.g_2.b(callId);
                    host.sendError(reply, callId, "PERMISSION_DENIED", "Kein Galeriezugriff.");
                } else {
                    // Kind 0 starts call kind 4 and kind 1 starts call kind 3, both on the
                    // executor.
                    host.executor.execute(new NativeCallTask(this.json, host, reply, callId, 4));
                }
                break;
            }
            case 1: {
                NativeBridge host = this.host;
                i1.g_2 reply = this.reply;
                String callId = this.callId;
                if (!granted) {
                    x5.g_2.b(callId);
                    host.sendError(reply, callId, "PERMISSION_DENIED", "Kein Galeriezugriff.");
                } else {
                    host.executor.execute(new NativeCallTask(this.json, host, reply, callId, 3));
                }
                break;
            }
            default: {
                NativeBridge host = this.host;
                i1.g_2 reply = this.reply;
                String callId = this.callId;
                if (!granted) {
                    x5.g_2.b(callId);
                    host.sendError(reply, callId, "PERMISSION_DENIED", "Kein Mikrofonzugriff.");
                } else {
                    // The microphone path runs call kind 5 on the UI thread, not on the executor.
                    host.activity.runOnUiThread(new NativeCallTask(host, this.json, reply, callId, 5));
                }
                break;
            }
        }
        return j5.i_2.a;
    }
}
