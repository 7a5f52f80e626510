package com.ellefen.autorestphoenix.api.io;

import java.io.File;

/**
 * The local I/O a connection may do: the directory relative files resolve against, and whether
 * it is restricted to remote sources (no local files or class-path resources).
 */
public class StreamSource
{
    private final File directory;
    private final boolean restricted;

    public StreamSource(File directory, boolean restricted) {
        this.directory = directory;
        this.restricted = restricted;
    }

    public File getDirectory() {
        return directory;
    }

    public boolean isRestricted() {
        return restricted;
    }
}
