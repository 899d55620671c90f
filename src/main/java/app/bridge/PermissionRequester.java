package app.bridge;

import android.os.Build;

import app.obvaro.android.web.MainActivity;

import java.util.Arrays;

/**
 * Holds one launcher. Results come back through TaskHandler kind 0, which clears pendingCallback.
 */
public final class PermissionRequester {
    public w5.l_2 pendingCallback;
    public final MainActivity activity;
    public final g.d_2 permissionLauncher;

    public PermissionRequester(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.permissionLauncher = mainActivity.k(new TaskHandler(0, this), new h.b_2(0));
    }

    public final void requestPermissions(String[] berechtigungen, w5.l_2 rueckruf) {
        x5.g_2.e(berechtigungen, "berechtigungen");
        // Holding any one of the listed permissions counts as granted, and no prompt is shown.
        if (hasPermission((String[]) Arrays.copyOf(berechtigungen, berechtigungen.length))) {
            rueckruf.j(Boolean.TRUE);
            return;
        }
        // Only one request may be pending at a time.
        if (this.pendingCallback != null) {
            rueckruf.j(Boolean.FALSE);
            return;
        }
        // Stays set until the result arrives, so every later request is answered false until then.
        this.pendingCallback = rueckruf;
        this.permissionLauncher.a((String[]) Arrays.copyOf(berechtigungen, berechtigungen.length));
    }

    public final void requestStoragePermission(w5.l_2 rueckruf) {
        // On API 33 and above the media permissions are requested instead. Either one being
        // granted counts.
        String[] strArr = Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        requestPermissions((String[]) Arrays.copyOf(strArr, strArr.length), rueckruf);
    }

    public final void requestNotificationPermission(w5.l_2 rueckruf) {
        // Below API 33 notifications need no runtime grant, so they are reported as granted.
        if (Build.VERSION.SDK_INT < 33) {
            rueckruf.j("erteilt");
            return;
        }
        if (hasPermission("android.permission.POST_NOTIFICATIONS")) {
            rueckruf.j("erteilt");
        } else if (!this.activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS") && this.activity.getSharedPreferences("obvaro_rechte", 0).getBoolean("android.permission.POST_NOTIFICATIONS", false)) {
            // Asked before and no rationale is offered: the user has blocked the permission.
            rueckruf.j("gesperrt");
        } else {
            // Recording that the prompt was shown is what lets the branch above tell a blocked
            // permission from one never asked.
            this.activity.getSharedPreferences("obvaro_rechte", 0).edit().putBoolean("android.permission.POST_NOTIFICATIONS", true).apply();
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, new BooleanResultCallback(0, rueckruf));
        }
    }

    public final boolean hasPermission(String... berechtigungen) {
        x5.g_2.e(berechtigungen, "berechtigungen");
        for (String str : berechtigungen) {
            // 0 equals PackageManager.PERMISSION_GRANTED.
            if (w.a_2.a(this.activity, str) == 0) {
                return true;
            }
        }
        return false;
    }
}
