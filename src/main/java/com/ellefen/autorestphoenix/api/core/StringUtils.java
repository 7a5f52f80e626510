package com.ellefen.autorestphoenix.api.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Static string helpers.
 */
public class StringUtils
{
    /**
     * Null, empty or only whitespace.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Splits at every sep, keeping empty parts: "a&&b" gives "a", "", "b".
     */
    public static String[] split(CharSequence s, char sep) {
        return tokenize(s, 0, sep, -1, false);
    }

    /**
     * Splits the text from index start at sep into at most limit parts (-1 for no limit), the last
     * part keeping the rest. With trim, parts are trimmed and empty ones dropped: "a  b " split at
     * ' ' gives "a", "b".
     */
    public static String[] tokenize(CharSequence s, int start, char sep, int limit, boolean trim) {
        List<String> parts = new ArrayList<String>();
        int len = s.length();
        int from = start;
        while (from <= len) {
            int to = from;
            if (limit < 0 || parts.size() < limit - 1) {
                while (to < len && s.charAt(to) != sep) {
                    to++;
                }
            } else {
                to = len;
            }
            String part = s.subSequence(from, to).toString();
            if (trim) {
                part = part.trim();
            }
            if (!trim || !part.isEmpty()) {
                parts.add(part);
            }
            from = to + 1;
        }
        return parts.toArray(new String[parts.size()]);
    }
}
