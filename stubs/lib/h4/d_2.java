package h4;

/** Encodes a value of one type into an encoder context. */
public interface d_2 {
    void a(Object value, Object target);
}
