package com.ellefen.autorestphoenix.sql.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The files a catalog keeps between connections (the catalog and its ".rest" configuration), in
 * one directory; names resolve against it. Without a directory the store keeps nothing.
 */
public class FileStore
{
    private final File directory;

    public FileStore(File directory) {
        this.directory = directory;
    }

    public boolean isEnabled() {
        return directory != null;
    }

    /**
     * True when a replaced file can be kept as a backup.
     */
    public boolean supportsBackup() {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    public boolean exists(String name) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    public InputStream open(String name) throws IOException {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    public OutputStream create(String name, boolean append) throws IOException {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    /**
     * Deletes the file if it exists.
     */
    public void delete(String name) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    public void rename(String from, String to) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }
}
