package clientservice;

/** One record of telemetry about Play services calls. */
public final class TelemetryData {
}
