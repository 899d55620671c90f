/*
 * Implements several platform and library callback interfaces in one class, where the int kind and
 * an untyped payload choose the behaviour and the payload's type. An activity result goes either
 * to a PermissionRequester (kind 0), which learns whether any permission was granted, or to a
 * FileChooserState, whose pending WebView file callback receives the chosen URIs. execute runs
 * database maintenance on the event store according to kind. sendRequest posts a gzipped JSON
 * batch over HTTP and turns the reply into a status record, while the factory and task-listener
 * methods hand back or forward the payload. Both activity-result branches clear their pending
 * callback before invoking it, so each result is delivered at most once.
 */
package app.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.encoders.EncodingException;

import files.FileChooserState;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import com.google.android.datatransport.cct.internal.BatchedLogRequest;
import com.google.android.datatransport.cct.internal.LogResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;

import com.google.android.datatransport.runtime.logging.Logging;

import v4.d0_2;
import v4.f0_2;
import v4.u_2;

// Several small callbacks share this class; kind selects which one an instance performs.
public final class TaskHandler implements ActivityResultCallback, ComponentFactory, SupportSQLiteOpenHelper.Factory, SynchronizationGuard.CriticalSection, OnCompleteListener, OnSuccessListener {
    /**
     * kind selects the branch in execute, onActivityResult and onComplete; both create methods,
     * sendRequest and onSuccess ignore it.
     */
    public final int kind;
    /**
     * The type expected here follows the method and the kind: a Context for the open-helper
     * factory, a PermissionRequester or FileChooserState for activity results, and a Function1 for
     * onSuccess. The casts throw ClassCastException on a mismatch.
     */
    public final Object payload;

    public TaskHandler(int kind, Object obj) {
        this.kind = kind;
        this.payload = obj;
    }

    /**
     * Every helper is built on the payload Context. A null or empty database name is rejected with
     * IllegalArgumentException before the helper is constructed.
     */
    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        Context context = (Context) this.payload;
        String name = configuration.name;
        SupportSQLiteOpenHelper.Callback callback = configuration.callback;
        Intrinsics.checkNotNullParameter(callback, "callback");
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        return new FrameworkSQLiteOpenHelper(context, name, callback, true, true);
    }

    /**
     * Posts request.requestBody as gzip-compressed JSON to request.url and maps the outcome to a
     * h2.b_2 of status code, redirect URL and wait millis. Connection and encoding failures become
     * codes 500 and 400 instead of exceptions, while an IOException raised while reading the
     * status or the body still propagates.
     */
    public h2.b_2 sendRequest(s1.m_2 request) throws IOException {
        h2.c_2 backend = (h2.c_2) this.payload;
        URL url = request.url;
        String tag = "TRuntime.".concat("CctTransportBackend");
        // Level 4 is Log.INFO; the check means nothing is formatted when info logging is off for
        // this tag.
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // Connection setup is capped at 30 s, while the read limit comes from the backend's
        // readTimeout.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(backend.readTimeout);
        httpURLConnection.setDoOutput(true);
        // Redirects are not followed automatically, so 301, 302 and 307 can be handed back to the
        // caller together with their Location.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = request.apiKey;
        // The API key header is sent only when the request carries a key.
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        try {
            OutputStream outputStream = httpURLConnection.getOutputStream();
            try {
                GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(outputStream);
                try {
                    c5.c_2 dataEncoder = backend.dataEncoder;
                    BatchedLogRequest batch = request.requestBody;
                    // The writer wraps the gzip stream, so everything the encoder writes is
                    // compressed. The flush pushes buffered text into the gzip stream before the
                    // stream is closed and writes its trailer.
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gZIPOutputStream));
                    j4.d_2 encoderBuilder = dataEncoder.builder;
                    j4.e_2 encoder = new j4.e_2(bufferedWriter, encoderBuilder.objectEncoders, encoderBuilder.valueEncoders, encoderBuilder.fallbackEncoder, encoderBuilder.ignoreNullValues);
                    encoder.add(batch);
                    encoder.h();
                    encoder.b.flush();
                } catch (Throwable th) {
                    // The nested catches close the gzip and connection streams on failure and
                    // attach any close error as suppressed, so the first exception is the one
                    // thrown.
                    try {
                        gZIPOutputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                gZIPOutputStream.close();
            } catch (Throwable th) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (ConnectException | UnknownHostException e) {
            // ConnectException and UnknownHostException are caught ahead of the general
            // IOException, so an unreachable host reports 500 while every other write failure
            // reports 400.
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new h2.b_2(500, null, 0L);
        } catch (EncodingException | IOException e) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new h2.b_2(400, null, 0L);
        }
        int responseCode = httpURLConnection.getResponseCode();
        Integer statusCode = Integer.valueOf(responseCode);
        String tag2 = "TRuntime.".concat("CctTransportBackend");
        if (Log.isLoggable(tag2, 4)) {
            Log.i(tag2, String.format("Status Code: %d", statusCode));
        }
        Logging.d("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
        Logging.d("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"));
        // A redirect returns the code, the parsed Location header and a wait of 0; for example,
        // 307 gives (307, that URL, 0).
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return new h2.b_2(responseCode, new URL(httpURLConnection.getHeaderField("Location")), 0L);
        }
        // Any other non-200 code, such as 429 or 503, is returned with no URL and a wait of 0, and
        // the body is not read.
        if (responseCode != 200) {
            return new h2.b_2(responseCode, null, 0L);
        }
        InputStream inputStream = httpURLConnection.getInputStream();
        h2.b_2 response;
        try {
            // The body is decompressed only when the server marks it as gzip; otherwise the raw
            // stream is parsed.
            InputStream bodyStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream;
            try {
                // Only the next-request wait, in milliseconds, is kept from the JSON reply.
                long responseValue = LogResponse.fromJson(new BufferedReader(new InputStreamReader(bodyStream))).getNextRequestWaitMillis();
                response = new h2.b_2(responseCode, null, responseValue);
            } catch (Throwable th) {
                if (bodyStream != null) {
                    try {
                        bodyStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            if (bodyStream != null) {
                bodyStream.close();
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        if (inputStream != null) {
            inputStream.close();
        }
        return response;
    }

    @Override
    public Object execute() {
        switch (this.kind) {
            case 6: {
                // Reads every row of log_event_dropped and returns whatever tryWithCursor produces
                // from that cursor together with map and metricsBuilder.
                q2.h_2 store = (q2.h_2) this.payload;
                int unused = m2.a_2.e;
                u_2 metricsBuilder = new u_2();
                metricsBuilder.d = null;
                metricsBuilder.e = new ArrayList<>();
                metricsBuilder.f = null;
                metricsBuilder.c = "";
                HashMap map = new HashMap<>();
                SQLiteDatabase database = store.getDb();
                // With beginTransaction, setTransactionSuccessful and endTransaction in finally,
                // the work commits only when the body returns normally; an exception rolls back
                // and propagates. The same pattern is used in cases 7 and 8.
                database.beginTransaction();
                m2.a_2 metrics;
                try {
                    metrics = (m2.a_2) q2.h_2.tryWithCursor(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]), new o2.a_2(store, map, metricsBuilder, 3));
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return metrics;
            }
            case 7: {
                q2.h_2 store = (q2.h_2) this.payload;
                // Rows older than eventCleanUpAge are pruned. For example, a clock of 1,000,000 ms
                // and an age of 600,000 ms give a cutoff of 400,000, so every event stamped below
                // that is removed.
                long cutoff = store.wallClock.getTime() - store.config.eventCleanUpAge;
                SQLiteDatabase database = store.getDb();
                database.beginTransaction();
                int deleted;
                try {
                    String[] strArr = {String.valueOf(cutoff)};
                    // Counting per transport_name happens before the delete, inside the same
                    // transaction and with the same cutoff array, so the recorded MESSAGE_TOO_OLD
                    // drops match the rows removed.
                    Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", strArr);
                    try {
                        while (cursor.moveToNext()) {
                            int count = cursor.getInt(0);
                            String transportName = cursor.getString(1);
                            store.recordLogEventDropped(count, LogEventDropped.Reason.MESSAGE_TOO_OLD, transportName);
                        }
                    } finally {
                        cursor.close();
                    }
                    // The returned value is the number of deleted event rows, which is 0 when none
                    // were old enough.
                    deleted = database.delete("events", "timestamp_ms < ?", strArr);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return deleted;
            }
            case 8: {
                // Clearing the dropped-event counters and stamping last_metrics_upload_ms with the
                // current time commit together, so neither happens without the other.
                q2.h_2 store = (q2.h_2) ((p2.h_2) this.payload).clientHealthMetricsStore;
                SQLiteDatabase database = store.getDb();
                database.beginTransaction();
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute();
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.wallClock.getTime()).execute();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return null;
            }
            default: {
                s1.i_2 holder = (s1.i_2) this.payload;
                // Every transport context returned from the transaction is scheduled with the same
                // arguments, 1 and false; an empty result schedules nothing.
                for (TransportContext transportContext : (Iterable<TransportContext>) ((q2.h_2) holder.store).inTransaction(new a4.i_2(18))) {
                    holder.scheduler.schedule(transportContext, 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public Object create(ComponentContainer container) {
        // Returns the stored payload itself on every call, so each lookup of the component gets
        // the same object.
        return this.payload;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (this.kind) {
            case 0: {
                PermissionRequester requester = (PermissionRequester) this.payload;
                Map permissions = (Map) result;
                Function1 resultCallback = requester.pendingCallback;
                // pendingCallback is cleared before the callback runs, so the callback can start a
                // new request without being refused as still pending.
                requester.pendingCallback = null;
                if (resultCallback != null) {
                    Collection collectionValues = permissions.values();
                    boolean isCollection = collectionValues instanceof Collection;
                    // Reports true as soon as any of the requested permissions was granted.
                    boolean anyGranted = false;
                    // An empty result map leaves anyGranted false; a map of {A: false, B: true}
                    // gives true.
                    if (!isCollection || !collectionValues.isEmpty()) {
                        Iterator it = collectionValues.iterator();
                        while (it.hasNext()) {
                            if (((Boolean) it.next()).booleanValue()) {
                                anyGranted = true;
                                break;
                            }
                        }
                    }
                    resultCallback.invoke(Boolean.valueOf(anyGranted));
                }
                break;
            }
            default: {
                FileChooserState chooserState = (FileChooserState) this.payload;
                ActivityResult activityResult = (ActivityResult) result;
                ValueCallback valueCallback = chooserState.callback;
                // Clearing the callback first means this state answers the WebView callback at
                // most once, even if another result arrives later.
                chooserState.callback = null;
                if (valueCallback != null) {
                    Uri[] uris = null;
                    Uri[] uriArr = null;
                    // Any code other than RESULT_OK counts as cancelled and passes null.
                    if (activityResult.getResultCode() != Activity.RESULT_OK) {
                        valueCallback.onReceiveValue(null);
                        chooserState.photoUri = null;
                    } else {
                        Intent intent = activityResult.getData();
                        // The URIs are chosen in this order: every ClipData item, then the
                        // intent's single data URI, then the URI stored in chooserState.photoUri.
                        if ((intent != null ? intent.getClipData() : null) != null) {
                            ClipData clipData = intent.getClipData();
                            Intrinsics.checkNotNull(clipData);
                            int itemCount = clipData.getItemCount();
                            Uri[] uriArr2 = new Uri[itemCount];
                            // Each ClipData item contributes its URI in order, so three picked
                            // files give an array of three.
                            for (int i = 0; i < itemCount; i++) {
                                Uri itemUri = clipData.getItemAt(i).getUri();
                                Intrinsics.checkNotNullExpressionValue(itemUri, "getUri(...)");
                                uriArr2[i] = itemUri;
                            }
                            uriArr = uriArr2;
                        } else if ((intent != null ? intent.getData() : null) != null) {
                            uriArr = new Uri[]{intent.getData()};
                        } else {
                            Uri pendingUri = chooserState.photoUri;
                            if (pendingUri != null) {
                                uriArr = new Uri[]{pendingUri};
                            }
                        }
                        // photoUri is cleared after every successful result, so a stale capture
                        // URI is not reused by the next chooser.
                        chooserState.photoUri = null;
                        if (uriArr == null) {
                            uriArr = new Uri[0];
                        }
                        // A zero-length result is passed as null, the same value a cancelled
                        // chooser sends.
                        if (uriArr.length != 0) {
                            uris = uriArr;
                        }
                        valueCallback.onReceiveValue(uris);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onComplete(Task task) {
        // Kind 10 ends the wakeful intent, 11 completes the payload's task with null. Any other
        // kind cancels the future without interrupting a task that is already running.
        switch (this.kind) {
            case 10:
                d0_2.completeWakefulIntent((Intent) this.payload);
                break;
            case 11:
                ((f0_2) this.payload).taskCompletionSource.trySetResult(null);
                break;
            default:
                ((ScheduledFuture) this.payload).cancel(false);
                break;
        }
    }

    /**
     * The task's result is forwarded unchanged to the payload Function1, and the return value of
     * that call is ignored.
     */
    @Override
    public void onSuccess(Object obj) {
        ((Function1) this.payload).invoke(obj);
    }
}
