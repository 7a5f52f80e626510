package com.ellefen.autorestphoenix.jdbc;

import com.ellefen.jdbc.autorestbase.BaseDatabaseMetaData;

import java.sql.SQLException;

/**
 * The driver's answers in the metadata of a {@link BaseJdbcConnection}: its product and driver
 * names and versions; a subclass sets the product version, the URL and read-only.
 */
public class BaseJdbcMetaData extends BaseDatabaseMetaData
{
    private final BaseJdbcConnection jdbcConnection;

    public BaseJdbcMetaData(BaseJdbcConnection conn) throws SQLException {
        super(conn);
        this.jdbcConnection = conn;
    }

    public String getDatabaseProductName() {
        return jdbcConnection.getDriverName();
    }

    public String getDriverName() {
        return jdbcConnection.getDriverName();
    }

    public String getDriverVersion() {
        return getDriverMajorVersion() + "." + getDriverMinorVersion();
    }

    public int getDriverMajorVersion() {
        return jdbcConnection.driver == null ? 0 : jdbcConnection.driver.getMajorVersion();
    }

    public int getDriverMinorVersion() {
        return jdbcConnection.driver == null ? 0 : jdbcConnection.driver.getMinorVersion();
    }
}
