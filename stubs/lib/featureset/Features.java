package featureset;

import com.google.android.gms.common.Feature;

/** The feature the telemetry service must offer. */
public abstract class Features {
    public static final Feature telemetryFeature = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] telemetryFeatures = {telemetryFeature};
}
