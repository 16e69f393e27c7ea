/*
 * Adapts an XQJ connection to the JDBC Connection interface, so code holding a JDBC connection can
 * reach the XQuery connection behind it, even when an application server pool has wrapped that
 * connection. Instances pass commit, rollback and auto-commit on to the wrapped XQConnection and
 * turn any exception into an SQLException with the original as its cause. The statements they
 * create carry this connection and its logging flag. The static getXQConnection(Connection)
 * resolves known pool wrapper classes by reflection on its first call, peels one layer of
 * wrapping, and requires the result to implement XQueryConnectionWrapper. JDBC options with no
 * XQuery meaning either return fixed values or are rejected through
 * Util.createUnsupportedJDBCOperation.
 */
package com.ellefen.xquery.jdbc;

import com.ellefen.xquery.Version;
import com.ellefen.xquery.util.ClassLoader;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xqj.ExtPooledConnection;
import com.ellefen.xquery.xqj.Util;

import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;

public class XQueryConnection implements Connection, XQueryConnectionWrapper {

	//
	// Private members
	//
	
	private String _url;
	/**
	 * Must also implement ExtPooledConnection, because the constructor and close() cast it without
	 * a check; any other XQConnection fails there with ClassCastException.
	 */
	private XQConnection _xqc;
	/**
	 * Reflects only this wrapper's close(). It is set before the underlying close is attempted, so
	 * isClosed() reports true even when that close throws. It is separate from _xqc.isClosed(),
	 * which getAutoCommit and getMetaData consult instead.
	 */
	private boolean _isClosed;
	private boolean _logging;
	/**
	 * Kept only so that getTransactionIsolation returns what setTransactionIsolation last stored;
	 * nothing in this class passes it to _xqc.
	 */
	private int transactionIsolation = TRANSACTION_SERIALIZABLE;

	//
	// Application server connection wrappers
	//
	
	//Tomcat
	private static final String _Tomcat_ClassName = "org.apache.tomcat.dbcp.dbcp.DelegatingConnection";
	/**
	 * Each pool wrapper is described by a class name and an accessor name, plus the Class and
	 * Method resolved from them on the first getXQConnection(Connection) call. A null Class or
	 * Method means that lookup failed, and the matching branch is then skipped.
	 */
	private static final String _Tomcat_methodName = "getInnermostDelegate";
	private static Class _Tomcat_Class;
	private static Method _Tomcat_Unwrapper;

	//JBoss
	private static final String _JBoss_ClassName = "org.jboss.resource.adapter.jdbc.WrappedConnection";
	private static final String _JBoss_methodName = "getUnderlyingConnection";
	private static Class _JBoss_Class;
	private static Method _JBoss_Unwrapper;

	//SAS
	private static final String _SAS_ClassName = "com.sun.gjc.spi.base.ConnectionHolder";
	private static final String _SAS_methodName = "getConnection";
	private static Class _SAS_Class;
	private static Method _SAS_Unwrapper;

	//WebSphere
	private static final String _WS_ConnectionClassName = "com.ibm.ws.rsadapter.jdbc.WSJdbcConnection";
	/**
	 * This group needs two classes. The connection class is the accessor's parameter type, and the
	 * accessor is looked up on the separate utility class and invoked with the connection as an
	 * argument rather than as its target.
	 */
	private static final String _WS_ClassName = "com.ibm.ws.rsadapter.jdbc.WSJdbcUtil";
	private static final String _WS_methodName = "getNativeConnection";
	private static Class _WS_ConnectionClass;
	private static Class _WS_Class;
	private static Method _WS_Unwrapper;

	//WebLogic
	private static final String _WL_ClassName = "weblogic.jdbc.extensions.WLConnection";
	private static final String _WL_methodName = "getVendorConnection";
	private static Class _WL_Class;
	private static Method _WL_Unwrapper;

	/**
	 * Flags the XQConnection as pooled straight away. close() later ends it through
	 * closeUnconditionally, so this wrapper decides when the XQConnection's life ends.
	 */
	public XQueryConnection(String url, XQConnection c, boolean logging) {
		_url = url;
		_logging = logging;
		if (_logging) {
			XQueryDriver.debug("XQueryConnection connecting");
		}
		_xqc = c;
		((ExtPooledConnection)_xqc).setConnectionPooled(true);
		_isClosed = false;
	}

	public XQConnection getXQConnection() {
		return _xqc;
	}

	public void clearWarnings() throws SQLException {
	}

	/**
	 * Marks this wrapper closed first, then closes the XQConnection unconditionally. Any failure,
	 * checked or unchecked, comes back as an SQLException whose cause is the original.
	 */
	public void close() throws SQLException {
		if (_logging) {
			XQueryDriver.debug("XQueryConnection.close()");
		}
		_isClosed = true;
		try {
			((ExtPooledConnection)_xqc).closeUnconditionally();
		} catch (Exception ex) {
			SQLException sqe = new SQLException();
			sqe.initCause(ex);
			throw sqe;
		}
	}

	public void commit() throws SQLException {
		if (_logging) {
			XQueryDriver.debug("XQueryConnection.commit()");
		}
		try {
			_xqc.commit();
		} catch (Exception ex) {
			SQLException sqe = new SQLException();
			sqe.initCause(ex);
			throw sqe;
		}
	}

	/**
	 * Every call returns a new XQueryStatement bound to this connection; close() does not touch
	 * the statements created here.
	 */
	public java.sql.Statement createStatement() throws SQLException {
		return new XQueryStatement(this, _logging);
	}

	/**
	 * Checks the XQConnection's own closed state rather than _isClosed and throws the
	 * dead-connection SQLException if it is closed. When logging is on, _xqc.getAutoCommit is
	 * called twice.
	 */
	public boolean getAutoCommit() throws SQLException {
		try {
			if (this.getXQConnection().isClosed())
				throw Util.createDeadJDBCConnectionException();
			if (_logging) {
				XQueryDriver.debug("XQueryConnection.getAutoCommit() -> " + _xqc.getAutoCommit());
			}
			return _xqc.getAutoCommit();
		} catch (XQException ex) {
			SQLException s = new SQLException();
			s.initCause(ex);
			throw s;
		}
	}

	public String getCatalog() throws SQLException {
		return null;
	}

	/**
	 * A fixed answer; setHoldability rejects any change, so callers always see
	 * HOLD_CURSORS_OVER_COMMIT.
	 */
	public int getHoldability() throws SQLException {
		return java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	/**
	 * Builds a fresh XQueryDatabaseMetaData from the URL and the Version instance on every call.
	 * Only XQueryException is converted here, through Util.createSQLException.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		if (_logging) {
			XQueryDriver.debug("XQueryConnection.getMetaData()");
		}

		// Cannot try to initialise meta data if this is a dead connection.
		try {
			if (this.getXQConnection().isClosed()) {
				throw Util.createDeadJDBCConnectionException();
			}

			return new XQueryDatabaseMetaData(_url, Version.getInstance());
		} catch (XQueryException ex) {
			throw Util.createSQLException(ex);
		}
	}

	public int getTransactionIsolation() throws SQLException {
		return transactionIsolation;
	}

	/**
	 * Returns the shared immutable empty map, and setTypeMap is unsupported, so the type map is
	 * always empty.
	 */
	public java.util.Map getTypeMap() throws SQLException {
		return java.util.Collections.EMPTY_MAP;
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public boolean isClosed() throws SQLException {
		return _isClosed;
	}

	public boolean isReadOnly() throws SQLException {
		return false;
	}
	
	/**
	 * The sql text is only logged; the returned statement receives just this connection and the
	 * logging flag.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (_logging) {
			XQueryDriver.debug("XQueryConnection.prepareStatement(" + sql + ")");
		}
		return new XQueryPreparedStatement(this, _logging);
	}

	public void rollback() throws SQLException {
		if (_logging) {
			XQueryDriver.debug("XQueryConnection.rollback()");
		}
		try {
			_xqc.rollback();
		} catch (Exception ex) {
			SQLException sqe = new SQLException();
			sqe.initCause(ex);
			throw sqe;
		}
	}

	public void setAutoCommit(boolean arg0) throws SQLException {
		if (_logging) {
			XQueryDriver.debug("XQueryConnection.setAutoCommit(" + arg0 + ")");
		}
		try {
			_xqc.setAutoCommit(arg0);
		} catch (Exception ex) {
			SQLException sqe = new SQLException();
			sqe.initCause(ex);
			throw sqe;
		}
	}

	/**
	 * Accepts any int without validation; see transactionIsolation.
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		transactionIsolation = level;
	}
	
	/**
	 * Set once all five lookups have run. Because getXQConnection(Connection) is synchronized, the
	 * lookups happen at most once per loaded class, and a lookup that failed is never retried.
	 */
	private static boolean init = false;
	/**
	 * Unwraps a JDBC connection, possibly a pooled one, to the XQConnection it carries. Example: a
	 * connection that is an instance of the class named by _JBoss_ClassName has the accessor in
	 * _JBoss_methodName invoked on it; if that returns an XQueryConnection, its _xqc is returned.
	 * A plain XQueryConnection matches no wrapper class and is used as it is. Errors: JDBC003 when
	 * an accessor throws, JDBC005 when nothing matched, JDBC006 when the result is not an
	 * XQueryConnectionWrapper.
	 */
	public static synchronized XQConnection getXQConnection( Connection connection ) throws SQLException {

		if (!init){
			//Tomcat
			try {
				_Tomcat_Class = ClassLoader.loadExternalClass(_Tomcat_ClassName);
				// A null parameter-type array is treated as an empty one, so this finds the
				// no-argument accessor. Any exception from either step leaves both fields null,
				// with a stack trace on System.out when driver debugging is on.
				_Tomcat_Unwrapper = _Tomcat_Class.getMethod(_Tomcat_methodName, null);
			}catch (Exception e){
				if( XQueryDriver.debug.getDebug()) e.printStackTrace(System.out);
				_Tomcat_Class = null;
				_Tomcat_Unwrapper = null;
			}

			//JBoss
			try {
				_JBoss_Class = ClassLoader.loadExternalClass(_JBoss_ClassName);
				_JBoss_Unwrapper = _JBoss_Class.getMethod(_JBoss_methodName, null);
			}catch (Exception e){
				if( XQueryDriver.debug.getDebug()) e.printStackTrace(System.out);
				_JBoss_Class = null;
				_JBoss_Unwrapper = null;
			}
			
			//WebLogic
			try {
				_WL_Class = ClassLoader.loadExternalClass(_WL_ClassName);
				_WL_Unwrapper = _WL_Class.getMethod(_WL_methodName, null);
			} catch (Exception e){
				if( XQueryDriver.debug.getDebug()) e.printStackTrace(System.out);
				_WL_Class = null;
				_WL_Unwrapper = null;
			}
			
			//WebSphere
			try {
				_WS_ConnectionClass = ClassLoader.loadExternalClass(_WS_ConnectionClassName);
				_WS_Class = ClassLoader.loadExternalClass(_WS_ClassName);
				_WS_Unwrapper = _WS_Class.getMethod(_WS_methodName, new Class[]{_WS_ConnectionClass});
			} catch (Exception e){
				if( XQueryDriver.debug.getDebug()) e.printStackTrace(System.out);
				_WS_Class = null;
				_WS_Unwrapper = null;
			}

			//SAS
			try {
				_SAS_Class = ClassLoader.loadExternalClass(_SAS_ClassName);
				_SAS_Unwrapper = _SAS_Class.getMethod(_SAS_methodName, null);
			} catch (Exception e){
				if( XQueryDriver.debug.getDebug()) e.printStackTrace(System.out);
				_SAS_Class = null;
				_SAS_Unwrapper = null;
			}
			init = true;
		}

		// The branches are tried in a fixed order and the first class match wins. Only one layer
		// is removed, so the connection directly underneath must itself be an
		// XQueryConnectionWrapper, or JDBC006 follows.
		Connection c = null;
		// Tomcat
		if (_Tomcat_Class != null && _Tomcat_Class.isInstance(connection)){
			try{
				// Short out Tomcat's connection wrapper and get at the underlying connection
				c = (Connection)_Tomcat_Unwrapper.invoke(connection, null);
			}catch (Exception e){
				throw Util.createSQLException("JDBC003",new String[]{connection.toString(), connection.getClass().getName()}, e);
			}
			// Only this branch reports a null result itself, as JDBC004; a null from any other
			// accessor falls through to the JDBC005 check below.
			if (c == null)
				throw Util.createSQLException("JDBC004");
			// JBoss
		}else if (_JBoss_Class != null && _JBoss_Class.isInstance(connection)){
			try{
				// Short out JBoss's connection wrapper and get at the underlying connection
				c = (Connection)_JBoss_Unwrapper.invoke(connection, null);
			}catch (Exception e){
				throw Util.createSQLException("JDBC003",new String[]{connection.toString(), connection.getClass().getName()}, e);
			}
		//SAS
		}else if (_SAS_Class != null && _SAS_Class.isInstance(connection)){
			try{
				// Short out SAS's wrapper and get at the underlying connection
				c = (Connection)_SAS_Unwrapper.invoke(connection, null);
			}catch (Exception e){
				throw Util.createSQLException("JDBC003",new String[]{connection.toString(), connection.getClass().getName()}, e);
			}
		//WebLogic
		}else if (_WL_Class != null && _WL_Class.isInstance(connection)){
			try{
				// Short out WebLogic's connection wrapper and get at the underlying connection
				c = (Connection)_WL_Unwrapper.invoke(connection, null);
			}catch (Exception e){
				throw Util.createSQLException("JDBC003",new String[]{connection.toString(), connection.getClass().getName()}, e);
			}
		//WebSphere
		}else if (_WS_Class != null && _WS_ConnectionClass.isInstance(connection)){
			try{
				// Short out WebSphere's connection wrapper and get at the underlying connection
				c = (Connection)_WS_Unwrapper.invoke(_WS_Class, new Object[]{connection});
			}catch (Exception e){
				throw Util.createSQLException("JDBC003",new String[]{connection.toString(), connection.getClass().getName()}, e);
			}
		}
		else if (connection instanceof XQueryConnectionWrapper) {
			c = connection;
		}
		if (c == null) {
			throw Util.createSQLException("JDBC005", new String[]{connection.toString(), connection.getClass().getName().intern()}, null);
		}
		if (! (c instanceof XQueryConnectionWrapper)) {
			throw Util.createSQLException("JDBC006", new String[]{c.toString(), c.getClass().getName().intern()}, null);
		}
		// On an XQueryConnection this yields its _xqc, whatever the state of _isClosed.
		return ((XQueryConnectionWrapper)c).getXQConnection();
	}

	//
	// Following methods are not supported in JDBC Connection Wrapper
	//

	public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public Statement createStatement(int arg0, int arg1) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public String nativeSQL(String arg0) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public CallableStatement prepareCall(String arg0) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public PreparedStatement prepareStatement(String arg0,	int arg1, int arg2, int arg3) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public PreparedStatement prepareStatement(String arg0,	int arg1, int arg2) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public void releaseSavepoint(Savepoint arg0) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public void rollback(Savepoint arg0) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public void setCatalog(String arg0) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public void setHoldability(int arg0) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public void setReadOnly(boolean arg0) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public Savepoint setSavepoint() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public Savepoint setSavepoint(String arg0) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
	public void setTypeMap(java.util.Map arg0) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	// JDBC 4 methods, not supported

	public boolean isValid(int timeout) throws SQLException {
		// The timeout is not used. The answer comes only from this wrapper's flag and the
		// XQConnection's own closed state.
		return !_isClosed && !_xqc.isClosed();
	}

	public void abort(Executor executor) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Clob createClob() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Blob createBlob() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public NClob createNClob() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public SQLXML createSQLXML() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The client info setters throw SQLClientInfoException, the type their signatures declare,
	 * instead of the shared unsupported-operation exception.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		throw new SQLClientInfoException();
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		throw new SQLClientInfoException();
	}

	public String getClientInfo(String name) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Properties getClientInfo() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setSchema(String schema) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public String getSchema() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getNetworkTimeout() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Callers who need the XQConnection use getXQConnection() or the static
	 * getXQConnection(Connection), since unwrap and isWrapperFor always throw.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
}
