package handlers;

import android.os.Handler;
import android.os.Looper;

/** Handlers that API 28 offers. */
public abstract class Api28Helper {
    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
