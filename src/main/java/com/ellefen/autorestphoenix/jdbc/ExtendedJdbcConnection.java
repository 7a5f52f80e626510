package com.ellefen.autorestphoenix.jdbc;

/**
 * Marks a connection that is read-only unless the driver's "*readonly" setting is false.
 */
public interface ExtendedJdbcConnection
{
}
