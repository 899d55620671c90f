/*
 * Wraps SharedPreferences: getString yields null for an absent key. putString stores via apply,
 * which updates memory at once and writes to disk later.
 */
package storage;

import android.content.SharedPreferences;

/** The device store's SharedPreferences with string access by key. */
public final class PrefsEditor {
    public final SharedPreferences preferences;

    public PrefsEditor(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
