package i2;

/** A batch of log requests, as the transport backend sends it. */
public class i_2 {
}
