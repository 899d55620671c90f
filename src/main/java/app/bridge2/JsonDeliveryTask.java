/*
 * Sends a JSON object back to the web page as its string form through a reply proxy; both kinds do
 * exactly the same thing, so kind only tells the two uses apart.
 */
package app.bridge2;

import org.json.JSONObject;

import androidx.webkit.JavaScriptReplyProxy;

public final class JsonDeliveryTask implements Runnable {
    public final int kind;
    public final JavaScriptReplyProxy reply;
    public final JSONObject json;

    public JsonDeliveryTask(JavaScriptReplyProxy reply, JSONObject json, int kind) {
        this.kind = kind;
        this.reply = reply;
        this.json = json;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                String s = this.json.toString();
                reply.postMessage(s);
                return;
            default:
                String text = this.json.toString();
                reply.postMessage(text);
                return;
        }
    }
}
