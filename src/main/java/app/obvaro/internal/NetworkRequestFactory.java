/*
 * Builds an Android NetworkRequest from arrays of capabilities and transport types and wraps the
 * result in d_2. Each capability is added under a catch for IllegalArgumentException, while
 * transport types are added without one.
 */
package app.obvaro.internal;

import android.net.NetworkRequest;
import android.util.Log;

import j1.x_2;
import t1.d_2;

public abstract class NetworkRequestFactory {
    public static d_2 buildNetworkRequest(int[] capabilities, int[] transportTypes) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        // Nicht unterstützte Fähigkeiten werden protokolliert und übersprungen.
        for (int capability : capabilities) {
            try {
                builder.addCapability(capability);
            } catch (IllegalArgumentException e) {
                x_2 logger = x_2.d();
                String tag = d_2.b;
                String message = "Ignoring adding capability '" + capability + "'";
                // The warning is written only when logger.a is at most Log.WARN (5); for example a
                // level of Log.DEBUG (3) logs it and Log.ERROR (6) does not.
                if (logger.a <= Log.WARN) {
                    Log.w(tag, message, e);
                }
            }
        }

        // A rejected transport type is not caught here, so its exception leaves the method and no
        // d_2 is returned.
        for (int transportType : transportTypes) {
            builder.addTransportType(transportType);
        }

        return new d_2(builder.build());
    }
}
