/*
 * Location callback for one trip. It hands each LocationResult batch to a TypedWrapper of kind 21
 * and calls complete with this callback, which exposes the WegDienst.
 */
package wegdaten;

import app.obvaro.android.weg.WegDienst;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import compat.TypedWrapper;

/** Empfängt die Standortstapel eines Wegs für den Wegdienst. */
public final class TripLocationCallback extends LocationCallback {
    public final WegDienst service;

    public TripLocationCallback(WegDienst service) {
        this.service = service;
    }

    @Override
    public void onLocationResult(LocationResult ergebnis) {
        new TypedWrapper(21, ergebnis).complete(this);
    }
}
