package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.obvaro.dialog.NamedVersion;

import calls.ConnectionListener;

import clientservice.ClientSettings;

/**
 * A client bound to a Play services service: f is the minimum Play services version, n wraps the
 * binder, o lists the features, p the extras of the service request, r the interface descriptor,
 * s the start action, t whether the service is looked up dynamically.
 */
public abstract class a_2 {
    public a_2(Context context, Looper looper, int serviceId, ClientSettings settings, ConnectionListener connectionCallbacks, ConnectionListener connectionFailedListener) {
    }

    public abstract int f();

    public abstract IInterface n(IBinder binder);

    public abstract NamedVersion[] o();

    public abstract Bundle p();

    public abstract String r();

    public abstract String s();

    public abstract boolean t();
}
