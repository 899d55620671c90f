package c5;

/** A JSON data encoder; d holds its configuration (a j4.d_2). */
public final class c_2 {
    public Object d;
}
