package com.ellefen.autorestphoenix.jdbc;

import com.ellefen.autorestphoenix.api.props.PropertyChoices;

/**
 * Base of the driver's JDBC connections. [Adapter] gives only the static the adapter calls; the
 * connection itself comes with the JDBC side.
 */
public abstract class BaseJdbcConnection
{
    /**
     * The createmap value of a catalog mode (its index in the createmap choices).
     */
    public static String getProperty(int mode) {
        return PropertyChoices.CREATE_MAP_OPTIONS[mode];
    }
}
