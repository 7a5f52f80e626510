package com.ellefen.autorestphoenix.sql.server;

/**
 * The SQL engine's network server (HSQLDB's), under the driver's names: {@code java -cp <jar>
 * com.ellefen.phoenix.sql.Server --database.0 mem:db --dbname.0 db} starts it with HSQLDB's
 * arguments; {@code --help} prints them.
 */
public class Server extends org.hsqldb.server.Server {}
