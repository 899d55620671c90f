package app.obvaro.internal;

import kotlin.ResultKt;

/** Wraps a throwable as a failed result. */
public abstract class u5 {
    public static Object a(Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}
