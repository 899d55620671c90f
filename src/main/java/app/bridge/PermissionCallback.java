package app.bridge;

import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kind 0 expects a PermissionRequest with an ArrayList of resource names. Any other kind expects a
 * GeolocationPermissions.Callback with its origin String. The invoke argument must be a Boolean.
 */
public final class PermissionCallback implements Function1 {
    public final int kind;
    public final Object callback;
    public final Serializable payload;

    public PermissionCallback(Object callback, Serializable payload, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0: // web permission request
                PermissionRequest permissionRequest = (PermissionRequest) this.callback;
                Collection arrayList = (ArrayList) this.payload;
                if (((Boolean) obj).booleanValue()) {
                    // Only the collected resources are granted, not every resource the page asked
                    // for.
                    permissionRequest.grant((String[]) arrayList.toArray(new String[0]));
                } else {
                    permissionRequest.deny();
                }
                break;
            default: // geolocation prompt
                boolean granted = ((Boolean) obj).booleanValue();
                ((GeolocationPermissions.Callback) this.callback).invoke((String) this.payload, granted, granted);
                break;
        }
        return Unit.INSTANCE;
    }
}
