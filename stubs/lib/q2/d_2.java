package q2;

/** Store of the events waiting for upload. */
public interface d_2 {
}
