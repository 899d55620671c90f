package clientservice;

/** Options of the telemetry client; apiName names the API the records are for, or is null. */
public final class ClientOptions {
    public String apiName;
}
