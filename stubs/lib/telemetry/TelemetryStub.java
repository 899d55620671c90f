package telemetry;

import android.os.IBinder;
import android.os.IInterface;

/** The client side of the telemetry service's binder interface. */
public final class TelemetryStub implements IInterface {
    public final IBinder binder;

    public TelemetryStub(IBinder binder, String descriptor, int kind) {
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
