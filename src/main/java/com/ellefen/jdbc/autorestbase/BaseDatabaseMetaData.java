package com.ellefen.jdbc.autorestbase;

import java.sql.Connection;

/**
 * What a driver's connection says about itself where its {@link java.sql.DatabaseMetaData}
 * differs from the engine's: a method of this class (or of a subclass) with the name and
 * parameters of a {@code DatabaseMetaData} method answers that call; every other call goes to the
 * engine's metadata.
 */
public class BaseDatabaseMetaData
{
    protected final BaseConnection connection;

    protected String databaseProductVersion;
    protected int databaseMajorVersion;
    protected int databaseMinorVersion;
    protected String url;
    protected boolean readOnly;

    protected BaseDatabaseMetaData(BaseConnection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getURL() {
        return url;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    public int getDatabaseMajorVersion() {
        return databaseMajorVersion;
    }

    public int getDatabaseMinorVersion() {
        return databaseMinorVersion;
    }
}
