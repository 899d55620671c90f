package app.obvaro.internal;

/** Prüft Listenindizes und nennt im Fehlerfall den falschen Wert. */
public abstract class r7 {
    /** Prüft einen Elementindex: 0 bis size - 1. */
    public static int a(int index, int size) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index < 0
                    ? "index (" + index + ") must not be negative"
                    : "index (" + index + ") must be less than size (" + size + ")");
        }
        return index;
    }

    /** Prüft einen Bereich [start, end) innerhalb von 0 bis size. */
    public static void b(int start, int end, int size) {
        if (start < 0 || start > size) {
            throw new IndexOutOfBoundsException(c(start, size, "start index"));
        }
        if (end < 0 || end > size) {
            throw new IndexOutOfBoundsException(c(end, size, "end index"));
        }
        if (end < start) {
            throw new IndexOutOfBoundsException("end index (" + end + ") must not be less than start index (" + start + ")");
        }
    }

    /** Die Meldung zu einer Position außerhalb von 0 bis size. */
    public static String c(int index, int size, String desc) {
        if (index < 0) {
            return desc + " (" + index + ") must not be negative";
        }
        return desc + " (" + index + ") must not be greater than size (" + size + ")";
    }
}
