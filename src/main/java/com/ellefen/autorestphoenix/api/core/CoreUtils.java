package com.ellefen.autorestphoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;

/**
 * Static helpers for text, JSON and resources.
 */
public class CoreUtils
{
    public static final ObjectMapper MAPPER = CoreUtil.MAPPER;
    public static final ObjectMapper mapper = CoreUtil.MAPPER;
    public static final ObjectMapper JSON_MAPPER = CoreUtil.MAPPER;

    public static final Charset CHARSET = CoreUtil.CHARSET;

    public static boolean isEmpty(String s) {
        return CoreUtil.isEmpty(s);
    }

    public static boolean isEmpty(char[] chars) {
        return chars == null || chars.length == 0;
    }

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static byte[] toBytes(CharSequence text) {
        return CoreUtil.encode(text);
    }

    public static String getText(JsonNode node, String name) {
        return CoreUtil.getText(node, name);
    }

    public static String[] split(CharSequence s, char sep) {
        return StringUtils.split(s, sep);
    }

    public static String trimChar(String s, char c) {
        return CoreUtil.trim(s, c);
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
