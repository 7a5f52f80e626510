package com.ellefen.autorestphoenix.api.core;

/**
 * A {@link LoadLog} under the names the loaders and drivers use for tracing.
 */
public class TraceLog extends LoadLog
{
    public boolean isTracing() {
        return isEnabled();
    }

    public void begin() {
        clear();
    }

    public void add(String key, Object value) {
        put(key, value);
    }

    public boolean isLoggable() {
        return isEnabled();
    }

    public void flush() {
        clear();
    }

    public void log(String key, Object value) {
        put(key, value);
    }

    public void log(CharSequence text) {
        put("text", text);
    }
}
