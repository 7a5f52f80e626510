package com.ellefen.autorestphoenix.api.core;

/**
 * The kind of operation a request serves.
 */
public enum OperationType
{
    SELECT, INSERT, UPDATE, DELETE;

    /**
     * The type named, in any case, as {@link #toString()} gives it; null when unknown or null.
     */
    public static OperationType parse(String name) {
        for (OperationType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
