package com.ellefen.autorestphoenix.api.core;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * A rule for an HTTP status (the "#http" entries of a .rest file): when the response matches, the
 * action is taken, with the message for an error.
 */
public class ResponseRule
{
    private final String header;
    private final byte[] match;
    private final ResponseAction action;
    private final String message;

    /**
     * @param header the response header the match is looked for in; null for the body
     * @param match the bytes to look for; null matches every response
     */
    public ResponseRule(String header, byte[] match, ResponseAction action, String message) {
        this.header = header;
        this.match = match;
        this.action = action;
        this.message = message;
    }

    public ResponseAction getAction() {
        return action;
    }

    /**
     * The match as text, or null.
     */
    public String getMatch() {
        return match == null ? null : new String(match, CoreUtil.CHARSET);
    }

    public String getMessage() {
        return message;
    }

    /**
     * True when there is no match, or the header (or, without one, the body) holds it.
     */
    public boolean matches(HttpResponse response, byte[] body) {
        if (match == null) {
            return true;
        }
        if (header != null) {
            Header h = response.getFirstHeader(header);
            return h != null && h.getValue().contains(getMatch());
        }
        return body != null && indexOf(body, match) >= 0;
    }

    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
