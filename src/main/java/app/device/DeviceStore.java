package app.device;

import android.content.Context;

import storage.PrefsEditor;

/** The device's pairing and session data in its own SharedPreferences file. */
public final class DeviceStore {
    public final PrefsEditor prefs;

    public DeviceStore(Context context) {
        this.prefs = new PrefsEditor(context.getSharedPreferences("obvaro_geraet", Context.MODE_PRIVATE));
    }
}
