package com.ellefen.autorestphoenix.api;

/**
 * Errors about connection properties.
 */
public class PropertyErrors
{
    public static PhoenixException required(String name) {
        return ErrorFactory.missingProperty(name);
    }
}
