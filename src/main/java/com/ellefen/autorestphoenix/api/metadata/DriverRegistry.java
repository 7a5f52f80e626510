package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.props.DriverSettings;
import com.ellefen.autorestphoenix.api.props.PropertyCategory;
import com.ellefen.autorestphoenix.api.props.PropertyGroup;
import com.ellefen.autorestutil.RuntimeInfo;

import java.sql.Driver;
import java.util.Map;
import java.util.TreeMap;

/**
 * The registered drivers, by name in any case: each with its descriptor, its connection
 * properties, its managed properties and its settings. A driver object finds its entry by its
 * class name less the "Driver" suffix (AutoRESTDriver: "AutoREST"). An instance stands for the
 * registration context a connection or a catalog is made in; the title, database name and runtime
 * its constructor takes are not kept.
 */
public class DriverRegistry
{
    private static final class Entry
    {
        final DriverDescriptor descriptor;
        final PropertyCategory connectionProperties;
        final PropertyGroup managedProperties;
        final DriverSettings settings;

        Entry(DriverDescriptor descriptor, PropertyCategory connectionProperties, PropertyGroup managedProperties, DriverSettings settings) {
            this.descriptor = descriptor;
            this.connectionProperties = connectionProperties;
            this.managedProperties = managedProperties;
            this.settings = settings;
        }
    }

    private static final Map<String, Entry> DRIVERS = new TreeMap<String, Entry>(String.CASE_INSENSITIVE_ORDER);

    public DriverRegistry(String title, String databaseName, RuntimeInfo runtime) {
    }

    /**
     * Registers a driver under its title, replacing an earlier entry of that name. The default
     * connection and helper classes are accepted for the call shape; the framework makes neither.
     */
    public static void register(String title, DriverDescriptor descriptor, PropertyCategory connectionProperties,
                                PropertyGroup managedProperties, Class<?> defaultConnection, Class<?> defaultHelper) {
        synchronized (DRIVERS) {
            DRIVERS.put(title, new Entry(descriptor, connectionProperties, managedProperties, new DriverSettings(title)));
        }
    }

    /**
     * The descriptor registered for the driver object's class name less "Driver", or null.
     */
    public static DriverDescriptor getDescriptor(Driver driver) {
        String name = driver.getClass().getSimpleName();
        if (name.endsWith("Driver")) {
            name = name.substring(0, name.length() - "Driver".length());
        }
        return getDescriptor(name);
    }

    public static DriverDescriptor getDescriptor(String name) {
        Entry entry = entry(name);
        return entry == null ? null : entry.descriptor;
    }

    public static PropertyCategory getPropertyCategory(String name) {
        Entry entry = entry(name);
        return entry == null ? null : entry.connectionProperties;
    }

    public static PropertyGroup getPropertyGroup(String name) {
        Entry entry = entry(name);
        return entry == null ? null : entry.managedProperties;
    }

    /**
     * The settings of that driver; a driver that is not registered (or a null name) has none set.
     */
    public static DriverSettings getSettings(String name) {
        Entry entry = entry(name);
        return entry == null ? new DriverSettings(name) : entry.settings;
    }

    /**
     * The name as an SQL delimited identifier: in double quotes, with inner quotes doubled.
     */
    public static String quoteName(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static Entry entry(String name) {
        if (name == null) {
            return null;
        }
        synchronized (DRIVERS) {
            return DRIVERS.get(name);
        }
    }
}
