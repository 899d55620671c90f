/*
 * Binds to the client telemetry service over a binder. The GmsClient base calls these overrides to
 * learn the service descriptor, start action, minimum service APK version and required features,
 * and to turn the raw IBinder into a typed interface. The stored options feed only the
 * extra-arguments bundle.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import clientservice.ClientOptions;
import com.google.android.gms.common.internal.ClientSettings;

import com.google.android.gms.common.Feature;

import featureset.Features;

/**
 * Binder client for the client telemetry service; the options only affect the bundle built in
 * getGetServiceRequestExtraArgs().
 */
public final class TelemetryClient extends com.google.android.gms.common.internal.GmsClient {
    public final ClientOptions options;

    public TelemetryClient(Context context, Looper looper, ClientSettings clientSettings, ClientOptions clientOptions, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.options = clientOptions;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    public final IInterface createServiceInterface(IBinder binder) {
        // A null binder yields null rather than a proxy.
        if (binder == null) {
            return null;
        }
        // queryLocalInterface returns the in-process implementation when there is one, which is
        // reused as is only if it is a TelemetryStub; otherwise a new TelemetryStub wraps the
        // remote binder.
        IInterface iInterfaceQueryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return iInterfaceQueryLocalInterface instanceof TelemetryStub ? (TelemetryStub) iInterfaceQueryLocalInterface : new TelemetryStub(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 0);
    }

    @Override
    public final Feature[] getApiFeatures() {
        return Features.telemetryFeatures;
    }

    @Override
    public final Bundle getGetServiceRequestExtraArgs() {
        // Options must not be null, since getClass() throws; a null apiName gives an empty bundle,
        // otherwise it is sent under key api.
        ClientOptions clientOptions = this.options;
        clientOptions.getClass();
        Bundle bundle = new Bundle();
        String str = clientOptions.apiName;
        if (str != null) {
            bundle.putString("api", str);
        }
        return bundle;
    }

    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean getUseDynamicLookup() {
        return true;
    }
}
