package p5;

import kotlin.coroutines.Continuation;

/** A compiled suspend function; a builds its continuation for a receiver and a completion. */
public abstract class b_2 {
    public Continuation a(Object value, Object completion) {
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }
}
