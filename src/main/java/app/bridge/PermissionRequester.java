/*
 * Wraps runtime permission prompts for MainActivity and reports each outcome to a Function1.
 * requestPermissions answers at once when a permission is already held or another prompt is
 * waiting. Otherwise it stores the callback in pendingCallback and launches the prompt, and
 * TaskHandler kind 0 later delivers and clears that result. The storage and notification requests
 * choose permission names for the running API level, and the notification request reports string
 * outcomes through BooleanResultCallback.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.obvaro.android.web.MainActivity;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionRequester {
    /**
     * Set just before the prompt launches and cleared when its result arrives; while it is set,
     * further requests are answered with false.
     */
    public Function1 pendingCallback;
    public final MainActivity activity;
    public final ActivityResultLauncher<String[]> permissionLauncher;

    public PermissionRequester(MainActivity mainActivity) {
        this.activity = mainActivity;
        // registerForActivityResult must run before the activity is started, so this object has to
        // be built while the activity is being created.
        this.permissionLauncher = mainActivity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new TaskHandler(0, this));
    }

    public final void requestPermissions(String[] berechtigungen, Function1 rueckruf) {
        Intrinsics.checkNotNullParameter(berechtigungen, "berechtigungen");
        // hasPermission is true when any one of the names is held, so a request for something
        // already granted never shows a prompt.
        if (hasPermission((String[]) Arrays.copyOf(berechtigungen, berechtigungen.length))) {
            rueckruf.invoke(Boolean.TRUE);
            return;
        }
        // Only one request may be pending at a time.
        if (this.pendingCallback != null) {
            rueckruf.invoke(Boolean.FALSE);
            return;
        }
        this.pendingCallback = rueckruf;
        this.permissionLauncher.launch((String[]) Arrays.copyOf(berechtigungen, berechtigungen.length));
    }

    public final void requestStoragePermission(Function1 rueckruf) {
        // From API 33 the two media-read permissions are requested, and holding either counts as
        // granted; earlier versions use the single external-storage read permission.
        String[] strArr = Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        requestPermissions((String[]) Arrays.copyOf(strArr, strArr.length), rueckruf);
    }

    public final void requestNotificationPermission(Function1 rueckruf) {
        // Below API 33 notifications need no runtime permission, so the answer is "erteilt"
        // without asking.
        if (Build.VERSION.SDK_INT < 33) {
            rueckruf.invoke("erteilt");
            return;
        }
        if (hasPermission("android.permission.POST_NOTIFICATIONS")) {
            rueckruf.invoke("erteilt");
        } else if (!this.activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS") && this.activity.getSharedPreferences("obvaro_rechte", 0).getBoolean("android.permission.POST_NOTIFICATIONS", false)) {
            // Asked before and no rationale is offered: the user has blocked the permission.
            rueckruf.invoke("gesperrt");
        } else {
            // Recording that the prompt was shown is what lets the branch above tell a blocked
            // permission from one never asked. While another request is pending, none is shown.
            if (this.pendingCallback == null) {
                this.activity.getSharedPreferences("obvaro_rechte", 0).edit().putBoolean("android.permission.POST_NOTIFICATIONS", true).apply();
            }
            // The Boolean result is turned into "erteilt" or "abgelehnt" before it reaches
            // rueckruf.
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, new BooleanResultCallback(0, rueckruf));
        }
    }

    public final boolean hasPermission(String... berechtigungen) {
        Intrinsics.checkNotNullParameter(berechtigungen, "berechtigungen");
        for (String str : berechtigungen) {
            if (ContextCompat.checkSelfPermission(this.activity, str) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
