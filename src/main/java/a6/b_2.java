/*
 * Yields the boxed ints of an arithmetic progression from start up to and including d, stepping by
 * c; e tracks whether values remain and f holds the next one, and next() ends only when the value
 * it returns equals d.
 */
package a6;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class b_2 implements Iterator {

    // last value of the progression
    public final int d;

    // step between values
    public final int c;

    // whether there are values left
    public boolean e;

    // value returned by the next call to next()
    public int f;

    public b_2(int start, int end, int step) {
        super();
        boolean hasMore = false;
        this.c = step;
        this.d = end;
        // Example: start 1, end 3, step 1 yields 1, 2, 3; start 3, end 1, step 1 is empty, so f is
        // set to d.
        if (step > 0 ? start <= end : start >= end) hasMore = true;
        this.e = hasMore;
        if (!this.e) start = end;
        this.f = start;
    }

    public final boolean hasNext() {
        return this.e;
    }

    public final Object next() {
        int value = this.f;
        if (value == this.d) {
            if (this.e) {
                this.e = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.f = this.c + value;
        }

        return value;
    }

    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
