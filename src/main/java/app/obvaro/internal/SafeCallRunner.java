package app.obvaro.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class SafeCallRunner {
    /**
     * Startet die Berechnung; scheitert schon der Start, erhält {@code melden} den Fehler,
     * bevor er weitergeworfen wird.
     */
    public static void runWithErrorCallback(Function2 berechnung,
                                            AbstractCoroutine liefere,
                                            AbstractCoroutine melden) {
        try {
            // The catch also covers the resumeCancellableWith call, not only the call to create.
            Continuation fortsetzung = IntrinsicsKt.intercepted(((BaseContinuationImpl) berechnung).create(liefere, melden));
            DispatchedContinuationKt.resumeCancellableWith(fortsetzung, Unit.INSTANCE, null);
        } catch (Throwable t) {
            // melden receives ResultKt.createFailure(t) rather than t itself.
            melden.resumeWith(ResultKt.createFailure(t));
            // The original throwable is rethrown after melden sees it, so the caller still gets
            // the failure.
            throw t;
        }
    }
}
