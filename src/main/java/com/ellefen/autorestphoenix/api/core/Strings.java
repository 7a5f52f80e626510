package com.ellefen.autorestphoenix.api.core;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Static string helpers.
 */
public class Strings
{
    public static final ObjectMapper MAPPER = CoreUtil.MAPPER;

    public static boolean isEmpty(String s) {
        return CoreUtil.isEmpty(s);
    }
}
