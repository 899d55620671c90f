package app.obvaro.internal;

import j5.i_2;
import n5.d_2;
import p5.b_2;
import app.obvaro.internal.g7;
import app.obvaro.internal.u5;
import w5.p_2;

public abstract class SafeCallRunner {
    /**
     * Startet die Berechnung; scheitert schon der Start, erhält {@code melden} den Fehler,
     * bevor er weitergeworfen wird.
     */
    public static void runWithErrorCallback(p_2 berechnung,
                                            e6.a_2 liefere,
                                            e6.a_2 melden) {
        try {
            // The catch also covers the j6.a_2.g call, not only the call to a.
            d_2 fortsetzung = g7.a(((b_2) berechnung).a(liefere, melden));
            j6.a_2.g(i_2.a, fortsetzung);
        } catch (Throwable t) {
            // melden receives u5.a(t) rather than t itself.
            melden.i(u5.a(t));
            // The original throwable is rethrown after melden sees it, so the caller still gets
            // the failure.
            throw t;
        }
    }
}
