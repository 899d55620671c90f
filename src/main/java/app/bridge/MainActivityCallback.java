package app.bridge;

import app.obvaro.android.web.MainActivity;

import app.bridge2.BridgeMode;
import app.bridge2.NativeBridge;

public final class MainActivityCallback implements w5.l_2 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object j(Object obj) {
        j5.i_2 unit = j5.i_2.a;
        // Kinds 0 and 1 both open the string as a URL. Any other kind stores the new BridgeMode on
        // the activity.
        switch (this.kind) {
            case 0:
                this.activity.openUrl((String) obj);
                break;
            case 1:
                this.activity.openUrl((String) obj);
                break;
            default:
                BridgeMode neu = (BridgeMode) obj;
                NativeBridge nativeBridge = MainActivity.sharedBridge;
                x5.g_2.e(neu, "neu");
                this.activity.bridgeMode = neu;
                break;
        }
        return unit;
    }
}
