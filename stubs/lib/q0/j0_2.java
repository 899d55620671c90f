package q0;

/** The exception an encoder throws for a value it cannot encode. */
public abstract class j0_2 {
    public static RuntimeException b(Object value) {
        return new UnsupportedOperationException("No encoder for " + value);
    }
}
