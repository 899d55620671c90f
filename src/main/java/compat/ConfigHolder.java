package compat;

import settings.AppConfig;

/**
 * Holds one AppConfig reference as given, without copying it.
 */
public final class ConfigHolder {
    public final AppConfig config;

    public ConfigHolder(AppConfig config) {
        this.config = config;
    }
}
