/*
 * Singleton d_2 whose method a never returns normally: it throws what j0_2.b makes from value and
 * ignores target.
 */
package app.obvaro.internal;

import a1.a_2;
import h4.d_2;
import q0.j0_2;
import app.obvaro.internal.n_2;
import app.obvaro.internal.q_2;

public final class UnsupportedBinding4 implements d_2 {
    public static final UnsupportedBinding4 INSTANCE = new UnsupportedBinding4();

    // Läuft einmal beim Laden der Klasse; das Ergebnis wird nicht aufbewahrt.
    static {
        // Six levels of a_2.g on q_2.class around n_2(1), with a_2.i receiving 2 through 6 from
        // the inside out.
        a_2.m(
                a_2.g(q_2.class, a_2.i(
                a_2.g(q_2.class, a_2.i(
                a_2.g(q_2.class, a_2.i(
                a_2.g(q_2.class, a_2.i(
                a_2.g(q_2.class, a_2.i(
                a_2.g(q_2.class, new n_2(1)), 2)), 3)), 4)), 5)), 6)));
    }

    @Override
    public void a(Object value, Object target) {
        throw j0_2.b(value);
    }
}
