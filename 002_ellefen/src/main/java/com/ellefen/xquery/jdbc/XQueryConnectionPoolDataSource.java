/*
 * Supplies JDBC connections and pooled connections backed by XQJ connections, all built from one
 * connection URL. That URL is set as a bean property or restored from a JNDI reference. Each get
 * call asks XQueryDriver for a new DDXQDataSource for the URL, opens an XQConnection on it (with
 * credentials if given), and wraps it in XQueryConnection or XQueryPooledConnection along with the
 * driver's current debug flag. XQException becomes SQLException. getReference and
 * XQueryConnectionPoolDataSourceFactory together carry the URL through JNDI.
 */
package com.ellefen.xquery.jdbc;

import com.ellefen.xquery.xqj.DDXQDataSource;
import com.ellefen.xquery.xqj.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.Referenceable;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.xml.xquery.XQException;

public class XQueryConnectionPoolDataSource implements ConnectionPoolDataSource, DataSource, Referenceable {

	/**
	 * The address type under which getReference stores the URL and the factory reads it back; both
	 * sides rely on this one constant.
	 */
	public static final String CONNECTIONURL = "connectionUrl";

	/**
	 * Only stored and returned; nothing in this class writes to it.
	 */
	java.io.PrintWriter _out = null;
	/**
	 * Stays null until setConnectionUrl or the factory sets it; a null is passed to
	 * createDDXQDataSource unchanged.
	 */
	private String _connectionUrl = null;

	public XQueryConnectionPoolDataSource() {
	}
	
	/**
	 * Timeouts are not kept: the setter discards its value and this always reports 0.
	 */
	public int getLoginTimeout() throws SQLException {
		return 0;
	}

	public void setLoginTimeout(int seconds) throws SQLException {
	}

	public java.io.PrintWriter getLogWriter() throws SQLException {
		return _out;
	}

	public void setLogWriter(java.io.PrintWriter out) throws SQLException {
		_out = out;
	}

	//
	// ConnectionPoolDataSource Methods
	//

	public PooledConnection getPooledConnection() throws SQLException {
		// A new DDXQDataSource is created on every call, so each connection reflects the current
		// _connectionUrl and debug flag; nothing is cached.
		try {
			DDXQDataSource xqds = XQueryDriver.createDDXQDataSource("XQueryConnectionPoolDataSource",
					_connectionUrl);
			PooledConnection pc = new XQueryPooledConnection(_connectionUrl, xqds.getConnection(), XQueryDriver.debug
							.getDebug());
			return pc;
		} catch (XQException ex) {
			throw Util.createSQLException(ex);
		}
	}

	public PooledConnection getPooledConnection(String user, String password) throws SQLException {
		try {
			DDXQDataSource xqds = XQueryDriver.createDDXQDataSource("XQueryConnectionPoolDataSource",
					_connectionUrl);
			PooledConnection pc = new XQueryPooledConnection(_connectionUrl, xqds.getConnection(user, password), XQueryDriver.debug
							.getDebug());
			return pc;
		} catch (XQException ex) {
			throw Util.createSQLException(ex);
		}
	}

	//
	// pseudo-Bean class methods for JNDI binding
	//

	public void setConnectionUrl(String connectionUrl) {
		_connectionUrl = connectionUrl;
	}

	public String getConnectionUrl() {
		return _connectionUrl;
	}

	/**
	 * Must match the name the factory compares against, e.g. "com.ellefen.xquery.jdbc." +
	 * "XQueryConnectionPoolDataSource".
	 */
	static String PACKAGE = "com.ellefen.xquery.jdbc.";
	
	/**
	 * The reference names this class and the factory, with the URL as its only address at position
	 * 0; the factory rebuilds a data source with the same URL from it.
	 */
	public javax.naming.Reference getReference() throws javax.naming.NamingException {
		javax.naming.Reference ref = new javax.naming.Reference(
				PACKAGE + "XQueryConnectionPoolDataSource",
				PACKAGE + "XQueryConnectionPoolDataSourceFactory", null);
		ref.add(0, new javax.naming.StringRefAddr(CONNECTIONURL, _connectionUrl));
		return (ref);
	}
	
	//
	// DataSource methods
	//

	public Connection getConnection() throws SQLException {
		try {
			DDXQDataSource xqds = XQueryDriver.createDDXQDataSource("XQueryConnectionPoolDataSource", _connectionUrl);
			XQueryConnection connection = new XQueryConnection(_connectionUrl, xqds.getConnection(),
					XQueryDriver.debug.getDebug());
			return connection;
		} catch (XQException ex) {
			throw Util.createSQLException(ex);
		}
	}

	public Connection getConnection(String user, String password) throws SQLException {
		try {
			DDXQDataSource xqds = XQueryDriver.createDDXQDataSource("XQueryConnectionPoolDataSource", _connectionUrl);
			XQueryConnection connection = new XQueryConnection(_connectionUrl, xqds
					.getConnection(user, password), XQueryDriver.debug.getDebug());
			return connection;
		} catch (XQException ex) {
			throw Util.createSQLException(ex);
		}
	}

	// JDBC 4 methods, not supported

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
}
