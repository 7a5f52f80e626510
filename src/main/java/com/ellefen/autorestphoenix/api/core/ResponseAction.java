package com.ellefen.autorestphoenix.api.core;

/**
 * What to do with an HTTP response that a {@link ResponseRule} matches.
 */
public enum ResponseAction
{
    /** Fail the statement with the rule's message. */
    ERROR,
    /** Treat the response as one with no rows. */
    EMPTY,
    /** Send the request again. */
    RETRY,
    /** Read the response as a successful one. */
    IGNORE;

    /**
     * The action named, in any case, as {@link #toString()} gives it; null when unknown or null.
     */
    public static ResponseAction parse(String name) {
        for (ResponseAction action : values()) {
            if (action.name().equalsIgnoreCase(name)) {
                return action;
            }
        }
        return null;
    }
}
