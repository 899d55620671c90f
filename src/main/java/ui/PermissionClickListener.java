package ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The actions of the alarm permission cards: kind 0 opens the Do-not-disturb access settings,
 * every other kind this app's full-screen-intent settings (API 34+, the only case its card shows).
 */
public final class PermissionClickListener implements Function0 {
    public final Activity activity;
    public final int kind;

    public PermissionClickListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                break;
            default:
                this.activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + this.activity.getPackageName())));
                break;
        }
        return Unit.INSTANCE;
    }
}
