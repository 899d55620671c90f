/*
 * Implements WebView chrome callbacks that route pop-up window requests, limit geolocation and
 * media permission prompts to the portal origin, and open a file picker with an optional camera
 * shot. Permission prompts from the portal origin are wrapped in a PermissionCallback and passed
 * to berechtigungen, which later invokes it with a Boolean to grant or deny. The file chooser
 * shares state through dateiwahl: it stores the pending file-path callback and the camera photo
 * URI there and launches the picker with its launcher. At most one file-path callback is pending
 * at a time, because a new request first answers the old one.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.Parcelable;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import files.FileChooserState;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.obvaro.internal.UrlUtils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ChromeClient extends WebChromeClient {
    /**
     * Shared with the code that receives the picker result; holds the pending callback, the camera
     * photo URI, the activity used for files and the launcher.
     */
    public final FileChooserState dateiwahl;
    public final MainActivityCallback oeffner;
    public final PermissionRequester berechtigungen;

    /**
     * dateiwahl and berechtigungen are checked for null, but oeffner is stored without a check.
     */
    public ChromeClient(FileChooserState dateiwahl, PermissionRequester berechtigungen, MainActivityCallback oeffner) {
        super();
        Intrinsics.checkNotNullParameter(dateiwahl, "dateiwahl");
        Intrinsics.checkNotNullParameter(berechtigungen, "berechtigungen");
        this.dateiwahl = dateiwahl;
        this.berechtigungen = berechtigungen;
        this.oeffner = oeffner;
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean z, boolean z2, Message resultMsg) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(resultMsg, "resultMsg");
        android.os.Handler handler = view.getHandler();
        Message message = handler.obtainMessage();
        Intrinsics.checkNotNullExpressionValue(message, "obtainMessage(...)");
        // Asks the WebView to put the href of the last tapped element into the message's data
        // bundle under "url", which is read on the next line.
        view.requestFocusNodeHref(message);
        String string = message.getData().getString("url");
        // A missing or blank href does nothing, so a pop-up opened by script without a tapped link
        // is dropped.
        if (string != null && !StringsKt.isBlank(string)) {
            if (UrlUtils.matchesOrigin(string, UrlUtils.portal())) {
                view.loadUrl(string);
            } else {
                oeffner.invoke(string);
            }
        }
        return false;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Intrinsics.checkNotNullParameter(origin, "origin");
        Intrinsics.checkNotNullParameter(callback, "callback");
        if (!UrlUtils.matchesOrigin(origin, UrlUtils.portal())) {
            // The second argument denies access and the third stops WebView from remembering that
            // answer.
            callback.invoke(origin, false, false);
            return;
        }
        // Kind 1 selects the geolocation branch of PermissionCallback, which passes the user's
        // answer as both the allow and retain flags.
        PermissionCallback ergebnis = new PermissionCallback(callback, origin, 1);
        String[] berechtigungen = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        this.berechtigungen.requestPermissions(berechtigungen, ergebnis);
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        String origin = request.getOrigin().toString();
        Intrinsics.checkNotNullExpressionValue(origin, "toString(...)");
        if (!UrlUtils.matchesOrigin(origin, UrlUtils.portal())) {
            request.deny();
            return;
        }
        String[] ressourcen = request.getResources();
        Intrinsics.checkNotNullExpressionValue(ressourcen, "getResources(...)");
        ArrayList erlaubt = new ArrayList();
        for (String r : ressourcen) {
            if (Intrinsics.areEqual(r, "android.webkit.resource.AUDIO_CAPTURE")) {
                erlaubt.add(r);
            }
        }
        if (erlaubt.isEmpty()) {
            request.deny();
            return;
        }
        // Kind 0 makes PermissionCallback grant exactly the filtered list in erlaubt, or deny the
        // whole request.
        PermissionCallback ergebnis = new PermissionCallback(request, erlaubt, 0);
        String[] mikro = {"android.permission.RECORD_AUDIO"};
        this.berechtigungen.requestPermissions(mikro, ergebnis);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
        FileChooserState dateiwahl = this.dateiwahl;
        dateiwahl.getClass();
        ValueCallback wertCallback = dateiwahl.callback;
        // An earlier chooser still waiting is answered with null, counting as a cancel, before its
        // callback is replaced.
        if (wertCallback != null) {
            wertCallback.onReceiveValue(null);
        }
        dateiwahl.callback = filePathCallback;
        String[] akzeptierte = fileChooserParams.getAcceptTypes();
        Intrinsics.checkNotNullExpressionValue(akzeptierte, "getAcceptTypes(...)");
        ArrayList mime = new ArrayList();
        // Blank accept entries are dropped, so an input with no accept attribute usually yields an
        // empty list.
        for (String f : akzeptierte) {
            Intrinsics.checkNotNull(f);
            if (!StringsKt.isBlank(f)) {
                mime.add(f);
            }
        }
        boolean mehrere = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        Intent dateien = new Intent("android.intent.action.GET_CONTENT");
        dateien.addCategory("android.intent.category.OPENABLE");
        dateien.setType(CollectionsKt.firstOrNull(mime) == null ? "*/*" : (String) CollectionsKt.firstOrNull(mime));
        if (mime.size() > 1) {
            dateien.putExtra("android.intent.extra.MIME_TYPES", (String[]) mime.toArray(new String[0]));
        }
        dateien.putExtra("android.intent.extra.ALLOW_MULTIPLE", mehrere);
        // Wrapping in a chooser lets a camera intent be added next to the file sources.
        Intent inhalt = Intent.createChooser(dateien, null);
        // offer the camera when images or any type are accepted
        boolean bild = false;
        if (!mime.isEmpty()) {
            Iterator it = mime.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String m = (String) it.next();
                Intrinsics.checkNotNull(m);
                if (StringsKt.startsWith(m, "image/", false)) {
                    bild = true;
                    break;
                }
            }
        }
        // The camera is offered when some accepted type starts with "image/" or when no type was
        // given.
        if (bild || mime.isEmpty()) {
            Context activity = dateiwahl.activity;
            Intent kamera = null;
            try {
                File ordner = new File(activity.getCacheDir(), "kamera");
                ordner.mkdirs();
                File datei = File.createTempFile("foto_", ".jpg", ordner);
                // The authority is the package name plus ".dateien" and must match a FileProvider
                // declared for the app, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".dateien", datei);
                // Kept in dateiwahl so the photo location outlives this call.
                dateiwahl.photoUri = uri;
                Intent absicht = new Intent("android.media.action.IMAGE_CAPTURE");
                absicht.putExtra("output", uri);
                // Lets the camera app write to the URI.
                absicht.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                kamera = absicht;
            } catch (Exception e) {
                // Any failure while preparing the temp file or its URI just leaves out the camera
                // option and clears photoUri so an older URI is not reused.
                dateiwahl.photoUri = null;
                kamera = null;
            }
            if (kamera != null) {
                inhalt.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[]) new Intent[]{kamera});
            }
        }
        try {
            dateiwahl.launcher.launch(inhalt);
            return true;
        } catch (Exception e) {
            // If launching fails, the callback is cleared and answered with null so the page is
            // not left waiting.
            dateiwahl.callback = null;
            filePathCallback.onReceiveValue(null);
            return false;
        }
    }
}
