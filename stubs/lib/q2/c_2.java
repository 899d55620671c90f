package q2;

/** Store of the client health metrics (dropped events). */
public interface c_2 {
}
