package h4;

/** A value could not be encoded. */
public final class b_2 extends RuntimeException {
}
