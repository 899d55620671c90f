/*
 * Clamps an int into an inclusive range, so clamp(15, 0, 10) gives 10; a minimum above the maximum
 * throws IllegalArgumentException.
 */
package compat;

public abstract class RangeUtils {
    public static int clamp(int value, int minimum, int maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + ".");
        }
        return value < minimum ? minimum : value > maximum ? maximum : value;
    }
}
