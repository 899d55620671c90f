/*
 * Walks an e_2 in both directions using a cursor that sits between elements, ranging from 0 to a
 * size captured at construction. next reads at the cursor and then moves it right, while previous
 * moves it left and then reads there; the two mutating operations throw
 * UnsupportedOperationException.
 */
package app.obvaro.internal;

import o3.p_2;
import app.obvaro.internal.e_2;
import app.obvaro.internal.r7;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Listen-Iterator über eine {@link e_2}, der nur liest; {@code add} und {@code set}
 * werden nicht unterstützt.
 */
public final class ReadOnlyListIterator extends p_2 implements ListIterator {
    public final e_2 list;
    /**
     * Fixed when the iterator is made, so hasNext compares against this value and not the list's
     * current size.
     */
    public final int size;
    /**
     * Gap before the element next would return: 0 is before the first element, size is after the
     * last.
     */
    public int position;

    public ReadOnlyListIterator(e_2 persistentList, int index) {
        super(3);
        int size = persistentList.size();
        // An index equal to size is accepted and starts past the end; for example size 3 and index
        // 3 give hasNext false and previousIndex 2.
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(r7.c(index, size, "index"));
        }
        this.size = size;
        this.position = index;
        this.list = persistentList;
    }

    public final Object elementAt(int index) {
        return list.get(index);
    }

    @Override
    public void add(Object elem) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNext() {
        return position < size;
    }

    @Override
    public boolean hasPrevious() {
        return position > 0;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        e_2 persistentList = list;
        int current = position;
        position = current + 1;
        return persistentList.get(current);
    }

    @Override
    public int nextIndex() {
        return position;
    }

    @Override
    public Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        e_2 persistentList = list;
        // The cursor steps back before reading, so at position 2 this returns element 1 and leaves
        // position 1, and a following next returns that same element.
        int current = position - 1;
        position = current;
        return persistentList.get(current);
    }

    @Override
    public int previousIndex() {
        return position - 1;
    }

    @Override
    public void set(Object elem) {
        throw new UnsupportedOperationException();
    }
}
