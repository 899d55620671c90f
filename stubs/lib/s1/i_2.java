package s1;

/** Start-up of the transport runtime: b is the event store, c the upload scheduler. */
public final class i_2 {
    public Object b;
    public Object c;
}
