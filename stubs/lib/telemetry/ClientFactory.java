package telemetry;

/** Creates the telemetry API's client (kind 0). */
public final class ClientFactory {
    public ClientFactory(int kind) {
    }
}
