package com.ellefen.autorestphoenix.sql.lib;

import com.ellefen.autorestphoenix.api.ErrorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
        return directory != null && directory.canWrite();
    }

    public boolean exists(String name) {
        return directory != null && file(name).isFile();
    }

    public InputStream open(String name) throws IOException {
        return new FileInputStream(file(name));
    }

    public OutputStream create(String name, boolean append) throws IOException {
        return new FileOutputStream(file(name), append);
    }

    /**
     * Deletes the file if it exists.
     */
    public void delete(String name) {
        try {
            Files.deleteIfExists(file(name).toPath());
        } catch (IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /**
     * Renames the file, replacing any file of the new name.
     */
    public void rename(String from, String to) {
        try {
            Files.move(file(from).toPath(), file(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    private File file(String name) {
        return new File(directory, name);
    }
}
