package com.ellefen.autorestphoenix.api.core;

/**
 * A {@link LoadLog} that also takes a plain text, recorded under the key "text".
 */
public class TraceLog extends LoadLog
{
    public void log(CharSequence text) {
        put("text", text);
    }
}
