package calls;

import com.google.android.gms.common.Feature;

/**
 * A call to a Play services API: method is its key, features what the service must offer,
 * fallback whether missing features may be resolved, callback what runs against the service.
 */
public final class RequestBuilder {
    public int method;
    public Feature[] features;
    public boolean fallback;
    public Object callback;

    public RequestBuilder() {
    }

    /** The built call, taken from the builder. */
    public RequestBuilder(RequestBuilder builder, Feature[] features, boolean fallback, int method) {
        this.callback = builder.callback;
        this.features = features;
        this.fallback = fallback;
        this.method = method;
    }
}
