package h2;

/** The transport backend: a holds the JSON encoder, g is the read timeout in milliseconds. */
public final class c_2 {
    public c5.c_2 a;
    public int g;
}
