/*
 * Sends telemetry records to a service: the static API descriptor is built once when the class
 * loads, and sendTelemetry() wraps each record in a request that declares the telemetry feature
 * and hands it to the base client's enqueue().
 */
package telemetry;

import android.content.Context;

import calls.RequestBuilder;

import client.BaseClient;
import client.ClientConfig;
import client.ClientListener;

import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.common.Feature;

import featureset.Features;

import com.google.android.gms.common.api.Api.ClientKey;

import store.DeviceStore;

import com.google.android.gms.common.api.Api;

import com.google.android.gms.tasks.Task;

public final class TelemetryApi extends BaseClient {
    public static final Api API;

    static {
        ClientKey key = new ClientKey();
        ClientFactory factory = new ClientFactory(0);
        API = new Api("ClientTelemetry.API", factory, key);
    }

    /**
     * Builds a new request on each call: a first builder is filled, then copied into a second
     * RequestBuilder that is enqueued, and the record travels only inside the DeviceStore callback
     * while the returned Task reports the outcome.
     */
    public final Task sendTelemetry(TelemetryData telemetryData) {
        RequestBuilder builder = new RequestBuilder();
        builder.method = 0;
        builder.features = new Feature[]{Features.telemetryFeature};
        builder.fallback = false;
        builder.callback = new DeviceStore(1, telemetryData);
        return enqueue(2, new RequestBuilder(builder, builder.features, builder.fallback, builder.method));
    }

    public TelemetryApi(Context context, Api api, ClientConfig config, ClientListener listener) {
        super(context, api, config, listener);
    }
}
