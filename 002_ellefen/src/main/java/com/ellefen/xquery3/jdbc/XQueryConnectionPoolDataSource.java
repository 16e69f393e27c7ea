/*
 * Serves the XQuery driver as both a pooled and a plain JDBC data source configured by one
 * connection URL, and can be bound in JNDI by reference. Every connection request builds a fresh
 * DDXQDataSource from that URL through XQueryDriver and opens an XQuery connection from it. The
 * result is wrapped in XQueryPooledConnection for pool requests or XQueryConnection for direct
 * ones, with the driver's current debug flag as the logging switch. The URL must be set, through
 * setConnectionUrl or by XQueryConnectionPoolDataSourceFactory reading getReference's output,
 * before connections are requested.
 */
package com.ellefen.xquery3.jdbc;

import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.xqj.DDXQDataSource;
import com.ellefen.xquery3.xqj.Util;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

public class XQueryConnectionPoolDataSource implements ConnectionPoolDataSource, DataSource, Referenceable {

    /**
     * Address type under which getReference stores the URL and the factory reads it back.
     */
    public static final String CONNECTIONURL = "connectionUrl";
    PrintWriter _out = null;
    private String _connectionUrl = null;
    /**
     * Prefix for both class names in the reference; the factory compares the full name exactly, so
     * it must match this class's package.
     */
    static String PACKAGE = "com.ellefen.xquery3.jdbc.";

	public int getLoginTimeout() throws SQLException {
		// Login timeout is fixed at zero and setLoginTimeout discards its argument.
		return 0;
	}
	
	public void setLoginTimeout(int level) throws SQLException {
	}

	public PrintWriter getLogWriter() throws SQLException {
		return _out;
	}

	public void setLogWriter(PrintWriter arg0) throws SQLException {
		_out = arg0;
	}

	public PooledConnection getPooledConnection() throws SQLException {
		try {
			// Nothing is cached between calls: each request builds a new data source from the
			// current URL.
			DDXQDataSource ds = XQueryDriver.createDDXQDataSource ("XQueryConnectionPoolDataSource",
					_connectionUrl);
			// XQException from creating or opening the data source is converted to SQLException;
			// the debug flag is read at call time, so later changes affect new connections only.
			return new XQueryPooledConnection(_connectionUrl, ds.getConnection(), XQueryDriver.debug.getDebug());
		} catch (XQException ex) {
			throw Util.createSQLException(ex);
		}
	}

	public PooledConnection getPooledConnection(String user, String password)
	throws SQLException {
		try {
			DDXQDataSource ds = XQueryDriver.createDDXQDataSource ("XQueryConnectionPoolDataSource",
					_connectionUrl);
			return new XQueryPooledConnection(_connectionUrl, ds.getConnection(user, password), XQueryDriver.debug.getDebug());
		} catch (XQException ex) {
			throw Util.createSQLException(ex);
		}
	}

	public void setConnectionUrl(String connectionUrl) {
		_connectionUrl = connectionUrl;
	}
	
	public String getConnectionUrl() {
		return _connectionUrl;
	}
	
	public Reference getReference() throws NamingException {
		Reference ref = new Reference(PACKAGE + "XQueryConnectionPoolDataSource",
				PACKAGE + "XQueryConnectionPoolDataSourceFactory",
				null);
		// The URL is stored at position 0 as a string address, which
		// XQueryConnectionPoolDataSourceFactory turns back into a configured data source.
		ref.add(0, new StringRefAddr(CONNECTIONURL, _connectionUrl));	
		return ref;
	}
	
	public Connection getConnection() throws SQLException {
		try {
			DDXQDataSource ds = XQueryDriver.createDDXQDataSource ("XQueryConnectionPoolDataSource",
					_connectionUrl);
			// Unlike getPooledConnection, the XQuery connection is wrapped directly in
			// XQueryConnection, which marks it pooled.
			return new XQueryConnection(_connectionUrl, ds.getConnection(), XQueryDriver.debug.getDebug());
		} catch (XQException ex) {
			throw Util.createSQLException(ex);
		}
	}

	public Connection getConnection(String user, String password)
	throws SQLException {
		try {
			DDXQDataSource ds = null;
			ds = XQueryDriver.createDDXQDataSource ("XQueryConnectionPoolDataSource",
					_connectionUrl);
			return new XQueryConnection(_connectionUrl, ds.getConnection(user, password), XQueryDriver.debug.getDebug());
		} catch (XQException ex) {
			throw Util.createSQLException(ex);
		}
	}

	// JDBC 4 methods, not supported

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// No java.util.logging logger is offered; the log writer is the only logging hook.
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
}
