/*
 * Presents length elements of a parent e_2 starting at offset, shifting every index by offset
 * before delegating to the parent. The array returned by d is the parent's own, so the view shares
 * its storage.
 */
package app.obvaro.internal;

import app.obvaro.internal.e_2;
import app.obvaro.internal.r7;

/**
 * Sicht auf den Bereich {@code [offset, offset + length)} einer {@link e_2}, die
 * dieselben Daten wie die Ausgangsliste verwendet.
 */
public final class SubList extends e_2 {
    public final e_2 parent;
    public final transient int offset;
    public final transient int length;

    public SubList(e_2 parent, int offset, int length) {
        super();
        this.parent = parent;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int b() {
        // Both bounds build on the parent's c, so stacked views add their offsets; for example
        // parent c 2, offset 3 and length 4 give c 5 and b 9.
        return parent.c() + offset + length;
    }

    @Override
    public int c() {
        return parent.c() + offset;
    }

    @Override
    public Object[] d() {
        return parent.d();
    }

    @Override
    public e_2 subList(int fromIndex,
                       int toIndex) {
        r7.b(fromIndex, toIndex, length);
        // The new range is requested from the parent with shifted bounds instead of wrapping this
        // view; for example offset 3 and range [1, 2) ask the parent for [4, 5).
        return parent.subList(offset + fromIndex, offset + toIndex);
    }

    @Override
    public Object get(int index) {
        r7.a(index, length);
        return parent.get(offset + index);
    }

    @Override
    public int size() {
        return length;
    }
}
