package app.obvaro.internal;

/** Abschnitte für das System-Tracing. */
public abstract class y_2 {
    /** Der Name eines Abschnitts, gekürzt auf die 127 Zeichen, die das System annimmt. */
    public static String c(String name) {
        return name.length() <= 127 ? name : name.substring(0, 127);
    }
}
