package com.ellefen.autorestphoenix.api;

import java.io.Writer;

/**
 * setLogSink supplies the logger, and dump may throw any exception while writing.
 */
public interface LogDumper {
    /**
     * Attaches the logger to use.
     */
    public abstract void setLogSink(RequestLogger logger);
    /**
     * Write the log contents to a writer.
     */
    public abstract void dump(Writer out) throws Exception;
}
