/*
 * Extends Kotlin's IntProgression with value equality: two c_2 instances are equal when both are
 * empty or share first and last, whatever their step, and hashCode gives -1 for every empty one to
 * match; f is a shared empty 1..0 range.
 */
package a6;

import kotlin.ranges.IntProgression;

public final class c_2 extends IntProgression {

    // empty range
    public static final c_2 f = new c_2(1, 0, 1);

    public c_2(int start, int end, int step) {
        super(start, end, step);
    }

    public final boolean equals(Object other) {
        if (other instanceof c_2) {
            if (!isEmpty() || !((c_2) other).isEmpty()) {
                c_2 that = (c_2) other;
                if (getFirst() != that.getFirst() || getLast() != that.getLast()) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        } else {
            // For 2..5 this gives 2*31+5 = 67.
            return getFirst() * 31 + getLast();
        }
    }

    public final boolean isEmpty() {
        return getFirst() > getLast();
    }

    public final String toString() {
        return getFirst() + ".." + getLast();
    }
}
