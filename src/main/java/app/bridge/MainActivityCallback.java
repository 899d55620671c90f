/*
 * Forwards a single value to MainActivity according to kind. Kinds 0 and 1 both open the given
 * string as a URL, and any other kind stores the value as the activity's bridgeMode.
 */
package app.bridge;

import app.obvaro.android.web.MainActivity;

import app.bridge2.BridgeMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class MainActivityCallback implements Function1 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                this.activity.openUrl((String) obj);
                break;
            case 1:
                this.activity.openUrl((String) obj);
                break;
            default:
                BridgeMode neu = (BridgeMode) obj;
                // A null mode throws here before bridgeMode is changed, so this path never writes
                // null into the field.
                Intrinsics.checkNotNullParameter(neu, "neu");
                this.activity.bridgeMode = neu;
                break;
        }
        return unit;
    }
}
