package com.ellefen.autorestphoenix.api;

/**
 * Error codes of the adapter framework. Drivers extend this class with their own ranges.
 */
public class ErrorCodes
{
    /** General error, e.g. a failed check. */
    public static final int ERROR_201 = 201;
    /** Input or output error. */
    public static final int ERROR_452 = 452;
    /** The operation is not supported. */
    public static final int ERROR_9073 = 9073;
    /** A required connection property is missing. */
    public static final int ERROR_9502 = 9502;
    /** The service answered with an error status. */
    public static final int ERROR_9950 = 9950;
}
