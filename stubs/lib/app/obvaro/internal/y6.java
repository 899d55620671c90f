package app.obvaro.internal;

import android.util.Log;

/** Logging of the transport runtime; tags get the prefix "TRuntime.". */
public abstract class y6 {
    public static void b(String tag, String message, Throwable e) {
        Log.e("TRuntime.".concat(tag), message, e);
    }

    public static void a(String tag, String format, Object arg) {
        String fullTag = "TRuntime.".concat(tag);
        if (Log.isLoggable(fullTag, Log.DEBUG)) {
            Log.d(fullTag, String.format(format, arg));
        }
    }
}
