package com.ellefen.autorestphoenix.api;

import org.apache.http.client.methods.HttpRequestBase;

import java.util.logging.Level;

/**
 * Implementations both execute HTTP requests and log them; callers should check isLoggable before
 * building a message.
 */
public interface RequestLogger {
 
    /**
     * Called to indicate if a particular level of message will actually be logged or not.  
     */
    public boolean isLoggable(Level level);
    /**
     * Called to execute an HTTP request.
     */
    public JsonResponse execute(HttpRequestBase request);
    /**
     * Called to allow logging of messages at various levels.  Ideally this would never be called if {@link #isLoggable(Level)}
     * returns false.
     */
    public void log(Level level, String message);
    /**
     * Called to format a message.
     */
    public String format(String message);
}
