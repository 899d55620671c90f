package c5;

/** A JSON data encoder; builder holds its configuration. */
public final class c_2 {
    public j4.d_2 builder;
}
