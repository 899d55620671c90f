/*
 * Turns the single argument of a completed host operation into a reply for the web caller under
 * callId, with kind choosing how. Kinds 0 and 2 report a Boolean as {"erlaubt": value}, and kind 1
 * sends a plain ok whatever the Boolean. Kinds 3 and 4 act on a permission outcome by either
 * replying "PERMISSION_DENIED" or scheduling a BridgeCommand on the host executor. Kind 5 and the
 * rest wrap a String as {"wert": value}. Any throwable, including the checked JSONException from
 * put, is rethrown unchanged through sneakyThrow.
 */
package app.bridge2;

import org.json.JSONObject;

import androidx.webkit.JavaScriptReplyProxy;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ResultCallback implements Function1 {
    public final int kind;
    public final NativeBridge host;
    public final JavaScriptReplyProxy reply;
    public final String callId;

    public ResultCallback(NativeBridge host, JavaScriptReplyProxy reply, String callId, int kind) {
        this.kind = kind;
        this.host = host;
        this.reply = reply;
        this.callId = callId;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            switch (this.kind) {
                case 0: {
                    // Boolean kinds cast the argument directly, so a null or non-Boolean value
                    // throws before any reply.
                    boolean allowed = ((Boolean) value).booleanValue();
                    String callId = this.callId;
                    Intrinsics.checkNotNull(callId);
                    JSONObject result = new JSONObject().put("erlaubt", allowed);
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    this.host.sendResult(this.reply, callId, result);
                    break;
                }
                case 1: {
                    // The Boolean is unboxed but not used; the reply is ok either way.
                    boolean ignored = ((Boolean) value).booleanValue();
                    String callId = this.callId;
                    Intrinsics.checkNotNull(callId);
                    this.host.sendOk(this.reply, callId);
                    break;
                }
                case 2: {
                    boolean allowed = ((Boolean) value).booleanValue();
                    String callId = this.callId;
                    Intrinsics.checkNotNull(callId);
                    JSONObject result = new JSONObject().put("erlaubt", allowed);
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    this.host.sendResult(this.reply, callId, result);
                    break;
                }
                case 3: {
                    boolean granted = ((Boolean) value).booleanValue();
                    NativeBridge host = this.host;
                    JavaScriptReplyProxy reply = this.reply;
                    String callId = this.callId;
                    if (!granted) {
                        Intrinsics.checkNotNull(callId);
                        host.sendError(reply, callId, "PERMISSION_DENIED", "Kein Galeriezugriff.");
                    } else {
                        // A gallery grant continues with BridgeCommand kind 8 and a calendar grant
                        // below with kind 9, both on the executor rather than the calling thread.
                        host.executor.execute(new BridgeCommand(host, reply, callId, 8));
                    }
                    break;
                }
                case 4: {
                    boolean granted = ((Boolean) value).booleanValue();
                    NativeBridge host = this.host;
                    JavaScriptReplyProxy reply = this.reply;
                    String callId = this.callId;
                    if (!granted) {
                        Intrinsics.checkNotNull(callId);
                        host.sendError(reply, callId, "PERMISSION_DENIED", "Kein Kalenderzugriff.");
                    } else {
                        host.executor.execute(new BridgeCommand(host, reply, callId, 9));
                    }
                    break;
                }
                case 5: {
                    String text = (String) value;
                    String callId = this.callId;
                    Intrinsics.checkNotNull(callId);
                    // A null text is allowed here; org.json's put drops the key for a null value,
                    // so the reply is an empty object.
                    JSONObject result = new JSONObject().put("wert", text);
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    this.host.sendResult(this.reply, callId, result);
                    break;
                }
                default: {
                    String status = (String) value;
                    // Unlike kind 5, a null status throws here before any reply is sent.
                    Intrinsics.checkNotNullParameter(status, "status");
                    String callId = this.callId;
                    Intrinsics.checkNotNull(callId);
                    JSONObject result = new JSONObject().put("wert", status);
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    this.host.sendResult(this.reply, callId, result);
                    break;
                }
            }
            // Every kind that does not throw returns Unit; results reach the page only through the
            // reply proxy.
            return Unit.INSTANCE;
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    // Lets checked exceptions such as JSONException pass unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
