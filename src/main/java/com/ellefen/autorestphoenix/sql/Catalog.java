package com.ellefen.autorestphoenix.sql;

import com.ellefen.autorestphoenix.sql.lib.FileStore;

/**
 * The catalog a connection loads: its name (the connection's schema name), the store that keeps
 * it between connections, and the createmap mode that says what is kept.
 */
public class Catalog
{
    /**
     * The session of the catalog: its store and options.
     */
    public static class Session
    {
        private final FileStore store;
        private final Options options;

        Session(FileStore store, Options options) {
            this.store = store;
            this.options = options;
        }

        public FileStore getStore() {
            return store;
        }

        public Options getOptions() {
            return options;
        }
    }

    /**
     * The createmap mode: its index in the createmap choices (0 ForceNew, 1 NotExist, 2 Session).
     */
    public static class Options
    {
        private final int mode;

        Options(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }

    private final String name;
    private final Session session;

    public Catalog(String name, FileStore store, int mode) {
        this.name = name;
        this.session = new Session(store, new Options(mode));
    }

    public String getName() {
        return name;
    }

    public Session getSession() {
        return session;
    }
}
