package com.ellefen.autorestphoenix.api.core;

/**
 * Static text helpers.
 */
public class TextUtils
{
    public static String[] split(CharSequence s, int start, char sep, int limit, boolean trim) {
        return StringUtils.tokenize(s, start, sep, limit, trim);
    }
}
