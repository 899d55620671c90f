/*
 * Adapts one object to many unrelated interfaces: type records which constructor ran, and target
 * holds the object that most methods cast and delegate to. A method therefore works only on an
 * instance whose target has the class it expects, and otherwise throws ClassCastException.
 * Constructors build the target, such as a map, a task source or a main-looper handler, and the
 * other methods read it. The largest path is complete(), which takes a batch of locations,
 * publishes the newest fix, queues each fix in a local SQLite table and then decides whether to
 * start an upload task.
 */
package compat;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContentInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.work.impl.WorkDatabase;

import app.obvaro.android.web.MainActivity;
import app.obvaro.android.weg.WegDienst;

import app.bridge2.NativeBridge;

import calls.ClientCallbacks;

import com.google.android.datatransport.runtime.time.UptimeClock;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.location.LocationResult;

import contentcompat.CompatCallback;
import contentcompat.CompatContract;

import com.google.android.datatransport.runtime.time.WallTimeClock;

import fragments.FlushTarget;
import androidx.fragment.app.Fragment;
import fragments.FragmentManagerImpl;
import fragments.PendingEntry;

import holders.ContextHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;

import androidx.room.migration.Migration;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.json.JSONObject;

import javax.inject.Provider;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import state.StateListener;

import androidx.emoji2.viewsintegration.EmojiEditTextHelper;
import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;

import sync.Flushable;

import com.google.android.gms.tasks.TaskCompletionSource;

import wegdaten.TripLocationCallback;
import tracking.WegTask;

import kotlin.io.CloseableKt;

import webview.Completable;

/**
 * Multi-purpose adapter: {@code type} selects the role, {@code target} holds the wrapped object.
 */
public class TypedWrapper implements CompatContract, Provider, Flushable, StateListener, Completable, ClientCallbacks, ActivityResultCallback {
    /**
     * Role code set by the constructor; toString() is the only method that reads it, to format
     * type 3 as content info.
     */
    public final int type;
    /**
     * Not final and shared by every method; its class depends on the constructor, for example a
     * HashMap for type 0, a String for type 1 and a LinkedHashMap for type 18.
     */
    public Object target;

    /**
     * Takes any type and target without checks, so the caller must pair them so that later casts
     * succeed.
     */
    public TypedWrapper(int type, Object primaryField) {
        this.type = type;
        this.target = primaryField;
    }

    /**
     * Maps each ConfigHolder to its config Provider; holders are keyed by identity, so two holders
     * with the same provider make two entries, and a null element fails at getClass() before the
     * put.
     */
    public TypedWrapper(Set set) {
        this.type = 0;
        this.target = new HashMap<>();
        for (ConfigHolder holder : (Set<ConfigHolder>) set) {
            HashMap map = (HashMap) this.target;
            holder.getClass();
            map.put(holder, holder.config);
        }
    }

    public TypedWrapper(String query) {
        this.type = 1;
        Intrinsics.checkNotNullParameter(query, "query");
        this.target = query;
    }

    public TypedWrapper(WorkDatabase workDatabase) {
        this.type = 16;
        Intrinsics.checkNotNullParameter(workDatabase, "workDatabase");
        this.target = workDatabase;
    }

    /**
     * Types 15, 18, 19 and 20 get fixed targets, with 15 leaving it null; every other value builds
     * an asynchronous Handler on the main looper.
     */
    public TypedWrapper(int type) {
        this.type = type;
        switch (type) {
            case 15:
                return;
            case 18:
                this.target = new LinkedHashMap<>();
                return;
            case 19:
                // Type 19 wraps a type-20 instance, so finish() reaches the TaskCompletionSource
                // through two target hops.
                this.target = new TypedWrapper(20);
                return;
            case 20:
                this.target = new TaskCompletionSource();
                return;
            default:
                {
                    // Asynchronous handler on the main looper
                    Looper mainLooper = Looper.getMainLooper();
                    Handler handler;
                    // From API 28 the public createAsync factory exists; older releases reach the
                    // three-argument constructor by reflection, passing a null callback and true
                    // to ask for asynchronous messages.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        handler = Handler.createAsync(mainLooper);
                    } else {
                        try {
                            Class[] parameterTypes = {Looper.class, Handler.Callback.class, boolean.class};
                            handler = (Handler) Handler.class.getDeclaredConstructor(parameterTypes)
                                    .newInstance(mainLooper, null, Boolean.TRUE);
                        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                            // If the constructor cannot be found or called, fall back to a plain
                            // Handler whose messages are not asynchronous, logging only a warning.
                            Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e);
                            handler = new Handler(mainLooper);
                        } catch (InvocationTargetException e) {
                            // The constructor itself threw: unwrap the cause so RuntimeExceptions
                            // and Errors propagate unchanged and only checked causes get wrapped.
                            Throwable cause = e.getCause();
                            if (cause instanceof RuntimeException) {
                                throw (RuntimeException) cause;
                            }
                            if (cause instanceof Error) {
                                throw (Error) cause;
                            }
                            throw new RuntimeException(cause);
                        }
                    }
                    this.target = handler;
                    return;
                }
        }
    }

    public TypedWrapper(EditText text) {
        this.type = 11;
        this.target = new EmojiEditTextHelper(text);
    }

    /**
     * Type 3; getClass() rejects a null ContentInfo, and the ContentInfo getters and toString()
     * rely on this type.
     */
    public TypedWrapper(ContentInfo info) {
        this.type = 3;
        info.getClass();
        this.target = info;
    }

    @Override
    public ClipData getClip2() {
        return ((ContentInfo) this.target).getClip();
    }

    @Override
    public String[] getSupportedFeatures2() {
        return ((WebViewProviderFactoryBoundaryInterface) this.target).getSupportedFeatures();
    }

    @Override
    public void onAction(int requestedActionId) {
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // The factory returns an InvocationHandler, which castToSuppLibClass wraps in a proxy
        // implementing the boundary interface; a result that is not a handler fails the cast.
        Object boundaryWebViewProvider = ((WebViewProviderFactoryBoundaryInterface) this.target).createWebView(webView);
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewProviderBoundaryInterface.class, (InvocationHandler) boundaryWebViewProvider);
    }

    /**
     * obj must be a TripLocationCallback and target a LocationResult. Steps run in order:
     * end-of-trip check, publish the newest fix, stop if the service is local, otherwise queue
     * each fix and then upload either 30 s after the last upload or once the queue holds 20 rows.
     */
    @Override
    public void complete(Object obj) {
        try {
            TripLocationCallback event = (TripLocationCallback) obj;
            LocationResult result = (LocationResult) this.target;
            event.getClass();
            Intrinsics.checkNotNullParameter(result, "ergebnis");
            long currentTime = System.currentTimeMillis();
            // Once endsAtMillis is reached the batch is dropped, and nothing is published or stored.
            if (currentTime >= event.service.endsAtMillis) {
                event.service.stopTrip();
                return;
            }

            // Only the newest fix is published; a null last location skips publishing, but the
            // steps below still run.
            Location lastLocation = result.getLastLocation();
            if (lastLocation != null) {
                // The JSON is kept in WegDienst.lastReply even when no bridge is attached and is
                // sent as its string form, with accuracy under key genauigkeit and time under
                // zeitMs.
                WegDienst.lastReply = new JSONObject().put("lat", lastLocation.getLatitude()).put("lon", lastLocation.getLongitude()).put("genauigkeit", lastLocation.getAccuracy()).put("zeitMs", lastLocation.getTime());

                NativeBridge bridge = MainActivity.bridge;
                if (bridge != null) {
                    bridge.sendeEreignis("trip.position", String.valueOf(WegDienst.lastReply));
                }
            }

            // A local service only publishes; nothing is written to the database or uploaded.
            if (event.service.local) {
                return;
            }

            Iterator<Location> locationIterator = result.getLocations().iterator();
            while (true) {
                if (!locationIterator.hasNext()) {
                    // Time trigger: with lastUploadMs 100000 and now 131000 the gap is 31000 ms,
                    // so an upload starts and the row count is skipped.
                    if (currentTime - event.service.lastUploadMs >= 30000) {
                        event.service.lastUploadMs = currentTime;
                        event.service.executor.execute(new WegTask(event.service, 1));
                        return;
                    }

                    // Reached only when the time trigger did not fire; an unset queueDb throws
                    // instead of continuing.
                    SQLiteOpenHelper openHelper = event.service.queueDb;
                    if (openHelper == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("schlange");
                        throw null;
                    }

                    SQLiteDatabase db = openHelper.getReadableDatabase();
                    String sql = "SELECT COUNT(*) FROM punkte";
                    Cursor cursor = db.rawQuery(sql, null);
                    int count = 0;
                    try {
                        // An empty result leaves count at 0; if reading fails, closeFinally closes
                        // the cursor and the failure propagates, otherwise the cursor is closed
                        // right after the try.
                        if (cursor.moveToFirst()) {
                            count = cursor.getInt(0);
                        }
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(cursor, th);
                        }
                    }
                    cursor.close();

                    // Size trigger: fewer than 20 queued rows waits for a later batch, while for
                    // example 25 rows only 10 s after the last upload still start an upload and
                    // reset lastUploadMs.
                    if (count < 20) {
                        return;
                    }

                    event.service.lastUploadMs = currentTime;
                    event.service.executor.execute(new WegTask(event.service, 1));
                    return;
                }

                Location currentLoc = locationIterator.next();
                SQLiteOpenHelper openHelper = event.service.queueDb;
                if (openHelper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("schlange");
                    throw null;
                }

                double lat = currentLoc.getLatitude();
                double lon = currentLoc.getLongitude();
                double right = (double) currentLoc.getAccuracy();
                long time = currentLoc.getTime();

                SQLiteDatabase db = openHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("lat", lat);
                values.put("lon", lon);
                values.put("genauigkeit", right);
                values.put("zeit_ms", time);

                String table = "punkte";
                // The insert result is not checked, so one failed row does not stop the loop.
                db.insert(table, null, values);

                // Trims after every insert to the 2000 rows with the highest id, leaving at most
                // 2000 rows after each trim.
                String sql = "DELETE FROM punkte WHERE id NOT IN (SELECT id FROM punkte ORDER BY id DESC LIMIT 2000)";
                openHelper.getWritableDatabase().execSQL(sql);
            }
        } catch (Throwable t) {
            // Any failure, including the checked JSONException from put(), leaves the method
            // unchecked through rethrowUnchecked.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * target must be a FragmentManagerImpl. Results are matched to pending IntentSender launches
     * in FIFO order by polling the oldest entry; with none pending, the result is dropped with a
     * warning.
     */
    @Override
    public void onActivityResult(Object data) {
        ActivityResult intentResult = (ActivityResult) data;
        FragmentManagerImpl fm = (FragmentManagerImpl) this.target;
        PendingEntry intent = (PendingEntry) fm.pendingIntentSenders.pollFirst();
        if (intent == null) {
            Log.w("FragmentManager", "No IntentSenders were started for " + this);
            return;
        }

        String who = intent.fragmentWho;
        int requestCode = intent.requestCode;
        // The fragment is found by its who string, so a fragment that is gone only logs a warning
        // and the result is lost.
        Fragment fragment = fm.fragmentStore.findFragmentByWho(who);
        if (fragment == null) {
            Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment " + who);
        } else {
            fragment.onActivityResult(requestCode, intentResult.getResultCode(), intentResult.getData());
        }
    }

    @Override
    public void register(CompatCallback callback) {
    }

    @Override
    public int getFlags2() {
        return ((ContentInfo) this.target).getFlags();
    }

    @Override
    public Object get() {
        // Target must be a ContextHolder; every call builds a new CreationContextFactory.
        ContextHolder holder = (ContextHolder) this.target;
        Context ctx = (Context) holder.context;
        WallTimeClock wallClock = new WallTimeClock();
        UptimeClock uptimeClock = new UptimeClock();
        return CreationContextFactory_Factory.newInstance(ctx, wallClock, uptimeClock);
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        Object statics = ((WebViewProviderFactoryBoundaryInterface) this.target).getStatics();
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(StaticsBoundaryInterface.class, (InvocationHandler) statics);
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        Object converter = ((WebViewProviderFactoryBoundaryInterface) this.target).getWebkitToCompatConverter();
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebkitToCompatConverterBoundaryInterface.class, (InvocationHandler) converter);
    }

    @Override
    public ContentInfo getContentInfo() {
        return (ContentInfo) this.target;
    }

    @Override
    public String getQuery() {
        return (String) this.target;
    }

    @Override
    public void onMode(int mode) {
    }

    @Override
    public int getSource2() {
        return ((ContentInfo) this.target).getSource();
    }

    @Override
    public void onProgress(int current, float total) {
    }

    /**
     * target must be the LinkedHashMap of type 18. Migrations are indexed as startVersion to a
     * TreeMap of endVersion to Migration, and a repeated start and end pair logs a warning and the
     * later one wins. Example: 1 to 2, 1 to 3 and 2 to 3 give {1={2,3}, 2={3}}. An empty array
     * changes nothing.
     */
    public void addMigrations(Migration... migrations) {
        Intrinsics.checkNotNullParameter(migrations, "migrations");
        for (Migration migration : migrations) {
            int startVersion = migration.startVersion;
            int endVersion = migration.endVersion;
            LinkedHashMap map = (LinkedHashMap) this.target;
            Integer key = startVersion;
            Object existing = map.get(key);
            if (existing == null) {
                existing = new TreeMap<>();
                map.put(key, existing);
            }
            TreeMap targets = (TreeMap) existing;
            if (targets.containsKey(endVersion)) {
                Log.w("ROOM", "Overriding migration " + targets.get(Integer.valueOf(endVersion)) + " with " + migration);
            }
            targets.put(endVersion, migration);
        }
    }

    /**
     * Valid only on type 19: completes the inner TaskCompletionSource with a null result, and
     * since a task completes once, a second call throws.
     */
    public void finish() {
        ((TaskCompletionSource) ((TypedWrapper) this.target).target).setResult(null);
    }

    /**
     * target must be a FlushTarget; the work is delegated to its host's flushPending().
     */
    public void flush() {
        ((FlushTarget) this.target).host.flushPending();
    }

    /**
     * Only type 3 renders as ContentInfoCompat{...} around the ContentInfo; every other type uses
     * Object.toString().
     */
    @Override
    public String toString() {
        String superStr = super.toString();
        if (this.type != 3) {
            return superStr;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("ContentInfoCompat{");
        sb.append((ContentInfo) this.target);
        sb.append("}");
        return sb.toString();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so the original throwable is thrown unwrapped;
        // the RuntimeException return type only lets callers write throw and is never produced.
        throw (T) thrown;
    }
}
