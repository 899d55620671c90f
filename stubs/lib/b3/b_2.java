package b3;

/** A start-up component could not be created; the cause is the original failure. */
public final class b_2 extends RuntimeException {
    public b_2(Throwable cause) {
        super(cause);
    }
}
