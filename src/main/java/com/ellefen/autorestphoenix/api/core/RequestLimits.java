package com.ellefen.autorestphoenix.api.core;

/**
 * The time a request may take and how often it is retried.
 */
public class RequestLimits
{
    private final int timeoutSeconds;
    private final int retries;

    /**
     * @param timeoutSeconds 0 for no limit
     */
    public RequestLimits(int timeoutSeconds, int retries) {
        this.timeoutSeconds = timeoutSeconds;
        this.retries = retries;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public int getRetries() {
        return retries;
    }
}
