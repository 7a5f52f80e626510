package com.ellefen.autorestphoenix.api.props;

import java.util.Locale;

/**
 * Driver-wide settings of one registered driver. A setting is read from the Java system property
 * named after the driver and the setting, e.g. {@code -Dautorest.readonly=false} for the key
 * "*readonly"; the leading '*' marks a driver setting, as opposed to a connection property, and
 * is dropped.
 */
public class DriverSettings
{
    private final String prefix;

    public DriverSettings(String driverName) {
        prefix = driverName == null ? null : driverName.toLowerCase(Locale.ROOT) + '.';
    }

    /**
     * The setting's text, or null when it is not set.
     */
    public String getString(String key) {
        if (prefix == null) {
            return null;
        }
        String name = key.startsWith("*") ? key.substring(1) : key;
        return System.getProperty(prefix + name.toLowerCase(Locale.ROOT));
    }

    public boolean getBoolean(String key, Boolean defaultValue) {
        String value = getString(key);
        if (value == null) {
            return defaultValue != null && defaultValue.booleanValue();
        }
        return Boolean.parseBoolean(value.trim());
    }
}
