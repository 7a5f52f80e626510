/*
 * Declares a second HSQLDB server subclass with no added members, so it behaves exactly like the
 * HSQLDB server it extends.
 */
package com.ellefen.phoenix.sql;

public class Server extends org.hsqldb.server.Server {}
