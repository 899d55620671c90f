package app.obvaro.internal;

import a1.a_2;
import h4.d_2;
import q0.j0_2;
import app.obvaro.internal.n_2;
import app.obvaro.internal.q_2;

public final class UnsupportedBinding9 implements d_2 {
    public static final UnsupportedBinding9 INSTANCE = new UnsupportedBinding9();

    // Läuft einmal beim Laden der Klasse; das Ergebnis wird nicht aufbewahrt.
    static {
        // There are two nested a_2.g levels around n_2(1), with a single a_2.i argument of 2.
        a_2.m(
                a_2.g(q_2.class, a_2.i(
                a_2.g(q_2.class, new n_2(1)), 2)));
    }

    @Override
    public void a(Object value, Object target) {
        // Always throws. value only feeds j0_2.b, and target is ignored.
        throw j0_2.b(value);
    }
}
