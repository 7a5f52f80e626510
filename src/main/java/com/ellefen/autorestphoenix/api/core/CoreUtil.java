package com.ellefen.autorestphoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers for text, JSON and requests.
 */
public class CoreUtil
{
    /**
     * The driver's one JSON mapper.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getTimeZone("UTC");

    public static final Header ACCEPT_HEADER = new BasicHeader("Accept", "application/json");
    public static final Header USER_AGENT_HEADER = new BasicHeader("User-Agent", "AutoREST JDBC Driver");
    public static final Header CONTENT_TYPE_HEADER = new BasicHeader("Content-Type", "application/json");

    /**
     * Null or empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * The text in {@link #CHARSET}.
     */
    public static byte[] encode(CharSequence text) {
        return text.toString().getBytes(CHARSET);
    }

    /**
     * Strips the given char from both ends; null stays null.
     */
    public static String trim(String s, char c) {
        if (s == null) {
            return null;
        }
        int start = 0, end = s.length();
        while (start < end && s.charAt(start) == c) {
            start++;
        }
        while (end > start && s.charAt(end - 1) == c) {
            end--;
        }
        return s.substring(start, end);
    }

    /**
     * Keeps only the allowed chars, e.g. "1.5x" with "0123456789." gives "1.5".
     */
    public static String keepChars(String s, String allowed) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (allowed.indexOf(s.charAt(i)) >= 0) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * The token at the index, counting from 0, of the text split at sep; null when there are
     * fewer tokens.
     */
    public static String token(String s, int index, char sep) {
        int start = 0;
        for (int i = 0; i < index; i++) {
            start = s.indexOf(sep, start) + 1;
            if (start == 0) {
                return null;
            }
        }
        int end = s.indexOf(sep, start);
        return end == -1 ? s.substring(start) : s.substring(start, end);
    }

    /**
     * The named member of an object node, matched ignoring case when asked; the fallback when the
     * node is null or has no such member.
     */
    public static JsonNode findNode(JsonNode fallback, JsonNode node, String name, boolean ignoreCase) {
        if (node == null || !node.isObject()) {
            return fallback;
        }
        JsonNode found = node.get(name);
        if (found == null && ignoreCase) {
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
        }
        return found == null ? fallback : found;
    }

    /**
     * Follows a slash-separated path of member names, e.g. "schema/properties"; null when a step
     * is missing.
     */
    public static JsonNode getPath(JsonNode node, String path) {
        for (String name : path.split("/")) {
            node = findNode(null, node, name, false);
        }
        return node;
    }

    /**
     * The member's text: a value as text, an object or array as JSON; null when absent or null.
     */
    public static String getText(JsonNode node, String name) {
        JsonNode value = findNode(null, node, name, false);
        if (value == null || value.isNull()) {
            return null;
        }
        return value.isValueNode() ? value.asText() : value.toString();
    }

    /**
     * The member as a number, from a number or numeric text; null otherwise.
     */
    public static Long getLong(JsonNode node, String name) {
        JsonNode value = findNode(null, node, name, false);
        if (value == null) {
            return null;
        }
        if (value.isIntegralNumber()) {
            return value.asLong();
        }
        try {
            return value.isTextual() ? Long.valueOf(value.asText().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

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
