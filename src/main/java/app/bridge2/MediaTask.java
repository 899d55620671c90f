/*
 * Serves three kinds of media-related bridge requests, each answered through the reply proxy under
 * callId: opening a system settings screen and reporting whether it opened, turning a shared video
 * into a small JPEG preview, and reading a shared image whole. Both media kinds first pass the URI
 * through isSharedContent, then send either a {"wert": Base64} result or an "INTERNAL" error. The
 * whole run body sits in one catch that rethrows any throwable unchanged through sneakyThrow.
 */
package app.bridge2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import app.obvaro.internal.StreamUtils;
import kotlin.io.CloseableKt;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.JavaScriptReplyProxy;

import kotlin.jvm.internal.Intrinsics;

// kind 0 opens a permission settings screen, kind 1 sends a video preview frame, any other kind sends a photo as Base64.
public final class MediaTask implements Runnable {
    public final int kind;
    public final String uri;
    public final NativeBridge host;
    public final JavaScriptReplyProxy reply;
    public final String callId;

    /**
     * This overload always makes a kind 0 task; the argument order, with uri before host, is what
     * separates it from the general constructor.
     */
    public MediaTask(String uri, NativeBridge host, JavaScriptReplyProxy reply, String callId) {
        this.kind = 0;
        this.uri = uri;
        this.host = host;
        this.reply = reply;
        this.callId = callId;
    }

    public MediaTask(NativeBridge host, String uri, JavaScriptReplyProxy reply, String callId, int kind) {
        this.kind = kind;
        this.host = host;
        this.uri = uri;
        this.reply = reply;
        this.callId = callId;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    // The string "dnd" selects the notification policy access screen; any other
                    // value selects the full-screen intent permission screen.
                    boolean isDnd = Intrinsics.areEqual(this.uri, "dnd");
                    NativeBridge host = this.host;
                    boolean opened = false;
                    if (isDnd) {
                        Activity activity = host.activity;
                        Intrinsics.checkNotNullParameter(activity, "aktivitaet");
                        Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                        try {
                            activity.startActivity(intent);
                            opened = true;
                        } catch (Exception ignored) {
                        }
                    } else {
                        AppCompatActivity activity = host.activity;
                        Intrinsics.checkNotNullParameter(activity, "aktivitaet");
                        // That settings action exists only from API level 34, so on older devices
                        // nothing is started and the reply reports geoeffnet false.
                        if (Build.VERSION.SDK_INT >= 34) {
                            Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + activity.getPackageName()));
                            try {
                                activity.startActivity(intent);
                                opened = true;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    String callId = this.callId;
                    Intrinsics.checkNotNull(callId);
                    // geoeffnet is true only when startActivity returned without throwing; it does
                    // not say whether the user changed anything.
                    JSONObject result = new JSONObject().put("geoeffnet", opened);
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    host.sendResult(this.reply, callId, result);
                    return;
                }
                case 1: {
                    NativeBridge host = this.host;
                    String uri = this.uri;
                    JavaScriptReplyProxy reply = this.reply;
                    String callId = this.callId;
                    MediaMetadataRetriever retriever = null;
                    try {
                        try {
                            Uri quelle = Uri.parse(uri);
                            // Rejected URIs get the same generic error as a failed decode, before
                            // any retriever is created.
                            if (!isSharedContent(host.activity, quelle)) {
                                Intrinsics.checkNotNull(callId);
                                host.sendError(reply, callId, "INTERNAL", "Vorschau fehlgeschlagen.");
                                return;
                            }
                            retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(host.activity, quelle);
                            // The time is in microseconds, so this asks for a frame one second in;
                            // when no frame comes back, the first frame is tried instead.
                            Bitmap frame = retriever.getFrameAtTime(1_000_000L);
                            if (frame == null) {
                                frame = retriever.getFrameAtTime(0L);
                            }
                            if (frame == null) {
                                Intrinsics.checkNotNull(callId);
                                host.sendError(reply, callId, "INTERNAL", "Kein Vorschaubild.");
                            } else {
                                // Scale down so that the longer side is at most 720 px.
                                int gross = Math.max(frame.getWidth(), frame.getHeight());
                                // The divisor is at least 1, so an empty bitmap cannot give an
                                // infinite factor. Example: 1920x1080 gives factor 0.375 and a
                                // 720x405 copy; 640x480 gives 1.125, so the frame is kept as is
                                // and never enlarged.
                                float faktor = 720f / (gross < 1 ? 1 : gross);
                                if (faktor < 1f) {
                                    int neu = (int) (frame.getWidth() * faktor);
                                    // Each side is kept at least 1 px, since createScaledBitmap
                                    // rejects a zero width or height.
                                    int w = neu < 1 ? 1 : neu;
                                    int neuHoehe = (int) (frame.getHeight() * faktor);
                                    frame = Bitmap.createScaledBitmap(frame, w, neuHoehe < 1 ? 1 : neuHoehe, true);
                                }
                                Intrinsics.checkNotNull(frame);
                                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                                // JPEG at quality 80; Base64 flag 2 is NO_WRAP, so the string has
                                // no line breaks.
                                frame.compress(Bitmap.CompressFormat.JPEG, 80, buf);
                                Intrinsics.checkNotNull(callId);
                                JSONObject result = new JSONObject().put("wert", Base64.encodeToString(buf.toByteArray(), 2));
                                Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                                host.sendResult(reply, callId, result);
                            }
                        } catch (Exception e) {
                            Intrinsics.checkNotNull(callId);
                            String message = e.getMessage();
                            String text = "Vorschau fehlgeschlagen.";
                            if (message != null) {
                                text = message;
                            }
                            host.sendError(reply, callId, "INTERNAL", text);
                        }
                    } finally {
                        // The retriever is released on every exit after it was created, including
                        // the error replies; a failing release is ignored.
                        if (retriever != null) {
                            try {
                                retriever.release();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    return;
                }
                default: {
                    NativeBridge host = this.host;
                    String uri = this.uri;
                    JavaScriptReplyProxy reply = this.reply;
                    String callId = this.callId;
                    byte[] bytes = null;
                    try {
                        Uri quelle = Uri.parse(uri);
                        if (!isSharedContent(host.activity, quelle)) {
                            Intrinsics.checkNotNull(callId);
                            host.sendError(reply, callId, "INTERNAL", "Foto nicht lesbar.");
                            return;
                        }
                        // openInputStream can return null, in which case bytes stays null and the
                        // size check below sends the not-readable error.
                        InputStream in = host.activity.getContentResolver().openInputStream(quelle);
                        if (in != null) {
                            try {
                                // available() may be 0, so the buffer starts at 8192 bytes at
                                // least and grows as needed.
                                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(8192, in.available()));
                                // Reading stops once the stream is past the limit checked below.
                                StreamUtils.copyStream(in, out, 50_331_648);
                                bytes = out.toByteArray();
                                Intrinsics.checkNotNullExpressionValue(bytes, "toByteArray(...)");
                            } catch (Throwable failure) {
                                // On a copy failure, closeFinally gets the stream and the failure before
                                // the original is rethrown to the outer catch.
                                try {
                                    throw failure;
                                } catch (Throwable rethrown) {
                                    CloseableKt.closeFinally(in, failure);
                                    throw rethrown;
                                }
                            }
                            // Closed only on the success path; the failure path closes the stream
                            // through closeFinally instead.
                            in.close();
                        }
                        // At most 48 MiB.
                        if (bytes == null || bytes.length > 50_331_648) {
                            Intrinsics.checkNotNull(callId);
                            host.sendError(reply, callId, "INTERNAL", "Foto nicht lesbar oder zu gross.");
                            return;
                        }
                        Intrinsics.checkNotNull(callId);
                        // The whole file is sent unchanged, with no scaling or recompression, so
                        // the reply string is about a third larger than the file.
                        JSONObject result = new JSONObject().put("wert", Base64.encodeToString(bytes, 2));
                        Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                        host.sendResult(reply, callId, result);
                    } catch (Exception e) {
                        Intrinsics.checkNotNull(callId);
                        String message = e.getMessage();
                        if (message == null) {
                            message = "Foto nicht lesbar.";
                        }
                        host.sendError(reply, callId, "INTERNAL", message);
                    }
                    return;
                }
            }
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    // Accepts content URIs served by other apps' providers, not files or this app's own providers.
    private static boolean isSharedContent(Context context, Uri uri) {
        // Only the content scheme passes, compared without regard to case; file, http and other
        // schemes are refused.
        if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        // For a content URI the host part is the provider authority, which is what
        // resolveContentProvider looks up.
        String authority = uri.getHost();
        if (authority == null || authority.isEmpty()) {
            return false;
        }
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
        // An authority that resolves to no provider also passes; only a provider belonging to this
        // package is refused.
        return info == null || !context.getPackageName().equals(info.packageName);
    }

    // Lets checked exceptions such as JSONException pass unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
