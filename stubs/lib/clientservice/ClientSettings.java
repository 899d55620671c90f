package clientservice;

/** The settings a Play services client is connected with. */
public final class ClientSettings {
}
