package client;

/** The settings a Play services API client is created with. */
public interface ClientListener {
}
