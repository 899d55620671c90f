package o3;

import java.util.Iterator;

/** Ein Iterator, der die Liste nicht verändert: {@code remove} wird nicht unterstützt. */
public abstract class p_2 implements Iterator {
    public p_2(int kind) {
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
