package app.obvaro.internal;

import java.util.AbstractList;

/**
 * Unveränderliche Liste. Listen, die auf einem gemeinsamen Array liegen, nennen dessen Bereich
 * mit {@code c()} (Anfang), {@code b()} (Ende) und {@code d()} (das Array).
 */
public abstract class e_2 extends AbstractList {
    public int b() {
        throw new UnsupportedOperationException();
    }

    public int c() {
        throw new UnsupportedOperationException();
    }

    public Object[] d() {
        return null;
    }

    @Override
    public e_2 subList(int fromIndex, int toIndex) {
        r7.b(fromIndex, toIndex, size());
        int length = toIndex - fromIndex;
        return length == size() ? this : new SubList(this, fromIndex, length);
    }
}
