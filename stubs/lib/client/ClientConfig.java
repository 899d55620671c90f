package client;

/** The options a Play services API client is created with. */
public interface ClientConfig {
}
