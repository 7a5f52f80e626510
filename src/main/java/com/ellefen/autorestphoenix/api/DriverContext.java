package com.ellefen.autorestphoenix.api;

/**
 * The driver a property hook runs for.
 */
public interface DriverContext
{
    /**
     * The name the driver is registered under, e.g. "AutoREST".
     */
    String getTitle();
}
