package store;

/** The call that sends one telemetry record to the service (kind 1). */
public final class DeviceStore {
    public DeviceStore(int kind, Object data) {
    }
}
