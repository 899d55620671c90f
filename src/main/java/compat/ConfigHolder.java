package compat;

import com.google.firebase.inject.Provider;

/**
 * Holds one Provider reference as given, without copying it.
 */
public final class ConfigHolder {
    public final Provider config;

    public ConfigHolder(Provider config) {
        this.config = config;
    }
}
