package com.ellefen.jdbc.autorestbase;

/**
 * String helpers of the JDBC layer.
 */
public class StringUtil
{
    /**
     * The text without the suffix when it ends with it, otherwise the text itself, e.g.
     * "AutoRESTDriver" and "Driver" give "AutoREST".
     */
    public static String stripSuffix(String s, String suffix) {
        if (s != null && suffix != null && s.endsWith(suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }
        return s;
    }
}
