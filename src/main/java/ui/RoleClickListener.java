/*
 * Click handler for one role card, built with the activity and its DeviceRole. A click saves
 * DeviceRole.value before moving on to AlarmRechteActivity.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.obvaro.android.kiosk.AlarmRechteActivity;
import app.role.DeviceRole;

/** Die Rollenkarte: speichert die Rolle, öffnet die Alarm-Rechte und schließt die Rollenwahl. */
public final class RoleClickListener implements View.OnClickListener {
    public final Activity activity;
    public final DeviceRole role;

    public RoleClickListener(Activity activity, DeviceRole role) {
        this.activity = activity;
        this.role = role;
    }

    @Override
    public final void onClick(View view) {
        // apply updates the in-memory preferences before finish runs, so the next screen can
        // already read the chosen role.
        this.activity.getSharedPreferences("obvaro_rolle", Context.MODE_PRIVATE).edit().putString("rolle", this.role.value).apply();
        this.activity.startActivity(new Intent(this.activity, AlarmRechteActivity.class));
        this.activity.finish();
    }
}
