package app.obvaro.internal;

import l5.f_2;
import l5.i_2;

public abstract class ActiveStateHelper {
    /**
     * Liefert den Zustand selbst, wenn sein Inhalt nach dem Abschluss Einträge hat,
     * sonst die gemeinsame Instanz {@code i_2.d}.
     */
    public static i_2 retainIfActive(i_2 zustand) {
        f_2 inhalt = zustand.c;
        inhalt.b();
        // k is read only after b(), and an empty content yields the shared i_2.d.
        if (inhalt.k > 0) {
            return zustand;
        }
        return i_2.d;
    }
}
