package calls;

/** Hears when the connection to a Play services API is made, suspended or fails. */
public interface ConnectionListener {
}
