package com.ellefen.autorestphoenix.api.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for the portal.
 */
public class ApiUtils
{
    public static final ObjectMapper mapper = CoreUtil.MAPPER;

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static byte[] readAll(InputStream in, byte[] buffer) throws IOException {
        return JsonUtil.readAll(in, buffer);
    }

    public static void closeQuietly(AutoCloseable resource) {
        CoreUtils.closeQuietly(resource);
    }
}
