/*
 * Discovers initializer classes listed in a metadata bundle and runs each one once, dependencies
 * first, keeping the results in a process-wide singleton. getInstance lazily builds that singleton
 * on the application context. discoverComponents picks the classes whose metadata value equals the
 * androidx_startup string and passes each to initializeComponent. initializeComponent recurses
 * into dependencies, detects cycles with the in-progress set and caches every created result in
 * results.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import app.obvaro.android.R;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.obvaro.internal.y_2;

public final class StartupInitializer {
    /**
     * volatile lets the unsynchronized first null check in getInstance see a fully built instance,
     * and the lock guards creation so that only one instance is ever made.
     */
    public static volatile StartupInitializer instance;
    public static final Object lock = new Object();
    public final Context appContext;
    public final HashSet discoveredClasses;
    /**
     * Maps each initialized class to what its create returned; a class found here is never
     * constructed again.
     */
    public final HashMap results;

    public StartupInitializer(Context context) {
        // Only the application context is kept, so the static singleton holds no activity.
        this.appContext = context.getApplicationContext();
        this.discoveredClasses = new HashSet();
        this.results = new HashMap();
    }

    public static StartupInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new StartupInitializer(context);
                }
            }
        }
        return instance;
    }

    // Collects every metadata entry whose value is the startup marker and initializes those components.
    public final void discoverComponents(Bundle bundle) {
        String string = this.appContext.getString(R.string.androidx_startup);
        // A null bundle does nothing, and the candidate class names are the bundle keys.
        if (bundle != null) {
            try {
                HashSet hashSet = new HashSet();
                for (String str : bundle.keySet()) {
                    if (string.equals(bundle.getString(str, null))) {
                        // A listed name that is not on the classpath fails the whole startup
                        // through the wrapped exception below. Listed classes that do not
                        // implement Initializer are skipped without error.
                        Class<?> cls = Class.forName(str);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.discoveredClasses.add(cls);
                        }
                    }
                }
                // discoveredClasses keeps entries from earlier calls, but their cached results
                // stop them from being created twice.
                for (Class cls2 : (HashSet<Class>) this.discoveredClasses) {
                    initializeComponent(cls2, hashSet);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    // Initializes a component after its dependencies; the set holds the classes currently being initialized.
    public final Object initializeComponent(Class cls, HashSet set) {
        HashMap map = this.results;
        boolean tracing = androidx.tracing.Trace.isEnabled();
        Object result;
        try {
            if (tracing) {
                Trace.beginSection(y_2.c(cls.getSimpleName()));
            }
            // A class already in the in-progress set means a dependency chain led back to it; for
            // example, A needing B needing A fails here on the second visit to A.
            if (set.contains(cls)) {
                throw new IllegalStateException("Cannot initialize " + cls.getName() + ". Cycle detected.");
            }
            if (!map.containsKey(cls)) {
                set.add(cls);
                try {
                    // Construction, dependency and create failures are all wrapped in
                    // StartupException, and this includes a cycle error thrown from a nested call.
                    Initializer initializer = (Initializer) cls.getDeclaredConstructor(null).newInstance(null);
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class dependency : (List<Class>) dependencies) {
                            if (!map.containsKey(dependency)) {
                                initializeComponent(dependency, set);
                            }
                        }
                    }
                    result = initializer.create(this.appContext);
                    // Removal is needed because discoverComponents passes one shared set to every
                    // call. A class left in the set after an earlier branch initialized it would
                    // otherwise fail the cycle check above, which runs before the cache lookup.
                    set.remove(cls);
                    map.put(cls, result);
                } catch (Throwable th) {
                    throw new StartupException(th);
                }
            } else {
                result = map.get(cls);
            }
        } finally {
            Trace.endSection();
        }
        return result;
    }
}
