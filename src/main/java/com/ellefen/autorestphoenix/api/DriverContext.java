package com.ellefen.autorestphoenix.api;

/**
 * The driver a property hook runs for.
 */
public interface DriverContext
{
}
