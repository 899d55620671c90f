package app.obvaro.internal;

/** A protobuf field number, as given to an encoder's field description. */
public final class n_2 {
    public final int tag;

    public n_2(int tag) {
        this.tag = tag;
    }
}
