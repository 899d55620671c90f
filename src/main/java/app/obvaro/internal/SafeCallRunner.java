package app.obvaro.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import p5.b_2;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import app.obvaro.internal.u5;
import kotlin.jvm.functions.Function2;

public abstract class SafeCallRunner {
    /**
     * Startet die Berechnung; scheitert schon der Start, erhält {@code melden} den Fehler,
     * bevor er weitergeworfen wird.
     */
    public static void runWithErrorCallback(Function2 berechnung,
                                            e6.a_2 liefere,
                                            e6.a_2 melden) {
        try {
            // The catch also covers the j6.a_2.g call, not only the call to a.
            Continuation fortsetzung = IntrinsicsKt.intercepted(((b_2) berechnung).a(liefere, melden));
            j6.a_2.g(Unit.INSTANCE, fortsetzung);
        } catch (Throwable t) {
            // melden receives u5.a(t) rather than t itself.
            melden.i(u5.a(t));
            // The original throwable is rethrown after melden sees it, so the caller still gets
            // the failure.
            throw t;
        }
    }
}
