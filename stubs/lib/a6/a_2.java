package a6;

/** The progression of ints that the library remnant a6.c_2 (a range) extends: first, last and step. */
public class a_2 {

    // first value of the progression
    public final int c;

    // last value actually reached from c in steps of e, at most the given end
    public final int d;

    // step between values
    public final int e;

    public a_2(int start, int end, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.c = start;
        if (step > 0) {
            this.d = start >= end ? end : end - modulo(modulo(end, step) - modulo(start, step), step);
        } else {
            this.d = start <= end ? end : end + modulo(modulo(start, -step) - modulo(end, -step), -step);
        }
        this.e = step;
    }

    private static int modulo(int value, int divisor) {
        int rest = value % divisor;
        return rest >= 0 ? rest : rest + divisor;
    }
}
