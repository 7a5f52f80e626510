/*
 * Stand-in for the JDBC spy's SpyPooledConnection, which is outside code not shipped with this
 * project: a PooledConnection whose calls, and those of the connections it hands out, are logged.
 */
package com.ellefen.jdbcspyautorest;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class SpyPooledConnection implements PooledConnection {
	private final PooledConnection spy;

	public SpyPooledConnection(PooledConnection conn, SpyLoggerForDataSource logger) {
		spy = logger.spy(PooledConnection.class, conn);
	}

	public Connection getConnection() throws SQLException { return spy.getConnection(); }
	public void close() throws SQLException { spy.close(); }
	public void addConnectionEventListener(ConnectionEventListener listener) { spy.addConnectionEventListener(listener); }
	public void removeConnectionEventListener(ConnectionEventListener listener) { spy.removeConnectionEventListener(listener); }
	public void addStatementEventListener(StatementEventListener listener) { spy.addStatementEventListener(listener); }
	public void removeStatementEventListener(StatementEventListener listener) { spy.removeStatementEventListener(listener); }
}
