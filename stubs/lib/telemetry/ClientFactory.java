package telemetry;

import com.google.android.gms.common.api.Api;

/** Creates the telemetry API's client (kind 0). */
public final class ClientFactory extends Api.AbstractClientBuilder {
    public ClientFactory(int kind) {
    }
}
