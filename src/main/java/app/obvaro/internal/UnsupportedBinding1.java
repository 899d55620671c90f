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

public final class UnsupportedBinding1 implements d_2 {
    public static final UnsupportedBinding1 INSTANCE = new UnsupportedBinding1();

    // Läuft einmal beim Laden der Klasse; das Ergebnis wird nicht aufbewahrt.
    static {
        // Four levels of a_2.g on q_2.class around n_2(1), with a_2.i receiving 2, 3 and 4 from
        // the inside out.
        a_2.m(
                a_2.g(q_2.class, a_2.i(
                a_2.g(q_2.class, a_2.i(
                a_2.g(q_2.class, a_2.i(
                a_2.g(q_2.class, new n_2(1)), 2)), 3)), 4)));
    }

    @Override
    public void a(Object value, Object target) {
        throw j0_2.b(value);
    }
}
