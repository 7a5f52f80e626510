package com.ellefen.autorestphoenix.api.type;

/**
 * Static type helpers.
 */
public final class TypeUtil
{
    private TypeUtil() {
    }

    public static Integer toInteger(int value) {
        return Integer.valueOf(value);
    }
}
