package com.ellefen.jdbc.autorestbase;

import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.metadata.MetadataAdapter;
import com.ellefen.autorestphoenix.api.props.PropertyGroup;
import com.ellefen.autorestutil.RuntimeInfo;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;

/**
 * Driver start-up.
 */
public class BaseDriver
{
    /**
     * Registers the driver with DriverManager unless a driver of its class is registered, and
     * prints that it is loaded, with its name and build, e.g. "AutoREST JDBC driver loaded (build
     * 0001)".
     */
    public static void initialize(Driver driver) {
        boolean registered = false;
        for (Driver loaded : Collections.list(DriverManager.getDrivers())) {
            registered |= loaded.getClass() == driver.getClass();
        }
        if (!registered) {
            try {
                DriverManager.registerDriver(driver);
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        }
        String name = StringUtil.stripSuffix(driver.toString(), "Driver");
        System.out.println(name + " JDBC driver loaded (build " + buildId(name) + ")");
    }

    /**
     * The build of the driver's adapter, or "?" when the driver registered none.
     */
    private static String buildId(String name) {
        DriverDescriptor descriptor = DriverRegistry.getDescriptor(name);
        PropertyGroup group = DriverRegistry.getPropertyGroup(name);
        if (descriptor == null || group == null) {
            return "?";
        }
        DriverRegistry registry = new DriverRegistry(descriptor.getTitle(), "", RuntimeInfo.current());
        MetadataAdapter adapter = descriptor.createMetadataAdapter(registry, group.getPropertyParser().parse(descriptor, "", null));
        return ((com.ellefen.autorestphoenix.api.BaseDriver) adapter).getBuildId();
    }
}
