package app.back;

import android.webkit.WebView;

import app.obvaro.android.web.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Das Zurückverhalten der Bridge (ui.setBackBehavior); das Argument ist die MainActivity.
 * Kind 0 ("web") meldet die Geste der Seite als app.back. Kind 1 ("nativ", der Anfangswert der
 * Bridge) geht in der WebView zurück und legt die App sonst in den Hintergrund.
 */
public final class DefaultBackBehavior implements Function1 {
    public final int kind;

    public DefaultBackBehavior(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        MainActivity activity = (MainActivity) obj;
        switch (this.kind) {
            case 0:
                MainActivity.bridge.sendeEreignis("app.back", "{}");
                break;
            default:
                WebView webView = activity.webView;
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    activity.moveTaskToBack(true);
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
