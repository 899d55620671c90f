package featureset;

import app.obvaro.dialog.NamedVersion;

/** The feature the telemetry service must offer. */
public abstract class Features {
    public static final NamedVersion telemetryFeature = new NamedVersion(1L, "CLIENT_TELEMETRY");
    public static final NamedVersion[] telemetryFeatures = {telemetryFeature};
}
