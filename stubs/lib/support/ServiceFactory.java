package support;

import android.content.Context;

import checking.PermissionChecker;

import features.Scheduler;

/** What a transport backend is created with: the context and the two clocks. */
public final class ServiceFactory {
    public ServiceFactory(Context context, Scheduler wallClock, PermissionChecker monotonicClock, int kind) {
    }
}
