package com.ellefen.jdbc.autorestbase;

/**
 * A driver connection with its connection properties.
 */
public abstract class AutoRESTBaseConnection extends BaseConnection
{
    /**
     * The properties the connection was opened with: names in any case or as aliases.
     */
    public ConnectionProperties info;
}
