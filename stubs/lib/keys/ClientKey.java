package keys;

/** Identifies the client of one Play services API. */
public final class ClientKey {
}
