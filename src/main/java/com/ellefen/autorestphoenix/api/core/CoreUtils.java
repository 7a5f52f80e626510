package com.ellefen.autorestphoenix.api.core;

/**
 * Static helpers for text, JSON and resources.
 */
public class CoreUtils
{
    public static boolean isEmpty(char[] chars) {
        return chars == null || chars.length == 0;
    }

    /**
     * Removes every one of the given chars.
     */
    public static String stripChars(String s, String chars) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) < 0) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Parses decimal digits; an empty sequence gives -1 (unset).
     */
    public static int parseInt(CharSequence digits) {
        return digits.length() == 0 ? -1 : Integer.parseInt(digits, 0, digits.length(), 10);
    }

    /**
     * Closes, ignoring a null resource and any failure.
     */
    public static void closeQuietly(AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
