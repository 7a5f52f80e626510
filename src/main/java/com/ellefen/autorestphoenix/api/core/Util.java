package com.ellefen.autorestphoenix.api.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;

/**
 * Static helpers.
 */
public class Util
{
    public static final ObjectMapper MAPPER = CoreUtil.MAPPER;

    public static final Charset CHARSET = CoreUtil.CHARSET;

    public static boolean isEmpty(String s) {
        return CoreUtil.isEmpty(s);
    }

    /**
     * The path without leading or trailing separators, e.g. "/a/b/" gives "a/b".
     */
    public static String normalizePath(String path, char sep) {
        return CoreUtil.trim(path, sep);
    }
}
