package com.ellefen.autorestphoenix.api.type;

/**
 * Static character helpers.
 */
public class CharUtil
{
    /**
     * The value of a hexadecimal digit in either case, or -1 for any other char.
     */
    public static int hexValue(char c) {
        return Character.digit(c, 16);
    }
}
