package h2;

/** The transport backend: its JSON encoder, and the read timeout in milliseconds. */
public final class c_2 {
    public c5.c_2 dataEncoder;
    public int readTimeout;
}
