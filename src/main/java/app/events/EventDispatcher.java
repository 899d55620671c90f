package app.events;

import android.content.Context;

import app.bridge2.NativeBridge;

import kotlin.jvm.functions.Function0;

/** Der verzoegert geholte Wert der Bridge (vibrator): der Vibrator fuer haptics.impact. */
public final class EventDispatcher implements Function0 {
    public final int kind;
    public final NativeBridge bridge;

    public EventDispatcher(int kind, NativeBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public Object invoke() {
        return bridge.activity.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
