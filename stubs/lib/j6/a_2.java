package j6;

import kotlin.coroutines.Continuation;

/** Resumes a continuation with a result. */
public abstract class a_2 {
    public static void g(Object result, Continuation continuation) {
        continuation.resumeWith(result);
    }
}
