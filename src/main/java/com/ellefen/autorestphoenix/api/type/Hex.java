package com.ellefen.autorestphoenix.api.type;

/**
 * Hexadecimal digits.
 */
public class Hex
{
    /**
     * The digit for each value 0 to 15, upper case.
     */
    public static final char[] DIGITS = "0123456789ABCDEF".toCharArray();
}
