package com.ellefen.autorestphoenix.api;

/**
 *
 * Argument and state checks.
 *
 */
public class Checks
{
    /**
     * Same as {@link #require(boolean, String)} without a message.
     */
    public static void check(boolean condition) throws PhoenixException {
        require(condition, null);
    }

    /**
     * Throws a checked driver error when the condition is false.
     */
    public static void require(boolean condition, String message) throws PhoenixException {
        // A null message is replaced by an empty one before building error 201.
        if(!condition) {
            if(message == null) {
                message = "";
            }
            throw ErrorFactory.create(ErrorCodes.ERROR_201, message);
        }
    }

    /**
     * Throws an unchecked error when the condition is false.
     */
    public static void checkState(boolean condition, String message) {
        // Same rule as require, but the error is unchecked, so callers need no throws clause.
        if(!condition) {
            if(message == null) {
                message = "";
            }
            throw ErrorFactory.create(ErrorCodes.ERROR_201, message);
        }
    }
}
