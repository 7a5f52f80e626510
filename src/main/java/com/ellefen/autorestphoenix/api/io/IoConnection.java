package com.ellefen.autorestphoenix.api.io;

import com.ellefen.autorestphoenix.api.core.TraceLog;

/**
 * The I/O side of a connection: its log.
 */
public abstract class IoConnection
{
    /**
     * The connection's structured log.
     */
    public final TraceLog loadLog = new TraceLog();
}
