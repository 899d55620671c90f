package a6;

public final class c_2 extends a_2 {

    // empty range
    public static final c_2 f = new c_2(1, 0, 1);

    public c_2(int start, int end, int step) {
        super(start, end, step);
    }

    public final boolean equals(Object other) {
        if (other instanceof c_2) {
            // Any two empty instances are equal whatever their fields, so hashCode below gives
            // every empty one the same value, -1.
            if (!isEmpty() || !((c_2) other).isEmpty()) {
                a_2 that = (c_2) other;
                if (this.c != that.c || this.d != that.d) {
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
            return c * 31 + d;
        }
    }

    public final boolean isEmpty() {
        return c > d;
    }

    public final String toString() {
        return c + ".." + d;
    }
}
