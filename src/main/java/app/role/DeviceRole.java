package app.role;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Die Rolle des Geräts, gewählt beim ersten Start (RolleActivity, gespeichert unter obvaro_rolle/rolle). */
public enum DeviceRole {
    TELEFON("telefon"),
    KIND("kind"),
    HUB("hub");

    /** Alle Rollen in der Reihenfolge oben. */
    public static final List<DeviceRole> ENTRIES = Collections.unmodifiableList(Arrays.asList(values()));

    /** Der gespeicherte Wert. */
    public final String value;

    DeviceRole(String value) {
        this.value = value;
    }
}
