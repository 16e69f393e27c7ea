/*
 * Adapts one XQuery connection to the JDBC Connection interface, and recovers the XQuery
 * connection behind a JDBC connection handed out by an application server pool. Each instance
 * wraps one XQConnection and marks it pooled when built. It forwards commit, rollback, auto-commit
 * and close to that connection and turns its exceptions into SQLException with the original as
 * cause. Statements created here receive this object and the logging flag. The static
 * getXQConnection resolves reflective unwrap methods for five container wrapper classes on first
 * use, peels one wrapper layer, and requires the result to implement XQueryConnectionWrapper.
 */
package com.ellefen.xquery3.jdbc;

import com.ellefen.xquery.Version;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.ExtPooledConnection;
import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.xqj.Util;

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
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class  XQueryConnection implements Connection, XQueryConnectionWrapper {
    /**
     * URL this connection was opened with; getMetaData passes it to every metadata object it
     * builds.
     */
    private String _url;
    private XQConnection _xqc;
    /**
     * Set only by close and describes this wrapper alone; the wrapped connection can be closed
     * without this flag changing.
     */
    private boolean _isClosed;
    /**
     * When true, each traced call writes a line through XQueryDriver.debug.
     */
    private boolean _logging;

    /**
     * Starts at serializable and is only stored and returned here; nothing in this class passes it
     * to the XQuery connection.
     */
    private int transactionIsolation = TRANSACTION_SERIALIZABLE;

    /**
     * Each container wrapper has a class name and an unwrap method name, resolved reflectively by
     * getXQConnection; the matching Class and Method statics stay null until then, or for good if
     * resolution fails.
     */
    private static final String _Tomcat_ClassName = "org.apache.tomcat.dbcp.dbcp.DelegatingConnection"; //$NON-NLS-1$
    private static final String _Tomcat_methodName = "getInnermostDelegate"; //$NON-NLS-1$
    private static Class _Tomcat_Class = null;
    private static Method _Tomcat_Unwrapper = null;

    private static final String _JBoss_ClassName = "org.jboss.resource.adapter.jdbc.WrappedConnection"; //$NON-NLS-1$
    private static final String _JBoss_methodName = "getUnderlyingConnection"; //$NON-NLS-1$
    private static Class _JBoss_Class = null;
    private static Method _JBoss_Unwrapper = null;

    private static final String _SAS_ClassName = "com.sun.gjc.spi.base.ConnectionHolder"; //$NON-NLS-1$
    private static final String _SAS_methodName = "getConnection"; //$NON-NLS-1$
    private static Class _SAS_Class = null;
    private static Method _SAS_Unwrapper = null;

    /**
     * This wrapper needs two classes: the connection type that is tested with isInstance, and a
     * utility class whose unwrap method takes that connection as its one parameter.
     */
    private static final String _WS_ConnectionClassName = "com.ibm.ws.rsadapter.jdbc.WSJdbcConnection"; //$NON-NLS-1$
    private static final String _WS_ClassName = "com.ibm.ws.rsadapter.jdbc.WSJdbcUtil"; //$NON-NLS-1$
    private static final String _WS_methodName = "getNativeConnection"; //$NON-NLS-1$
    private static Class _WS_ConnectionClass = null;
    private static Class _WS_Class = null;
    private static Method _WS_Unwrapper = null;

    private static final String _WL_ClassName = "weblogic.jdbc.extensions.WLConnection"; //$NON-NLS-1$
    private static final String _WL_methodName = "getVendorConnection"; //$NON-NLS-1$
    private static Class _WL_Class = null;
    private static Method _WL_Unwrapper = null;

    public XQueryConnection (String url, XQConnection xqconnection, boolean logging) {
    	_url = url;
        _logging = logging;
       	if (_logging) XQueryDriver.debug("XQueryConnection connecting"); //$NON-NLS-1$
        // The cast on the next line requires the given connection to implement
        // ExtPooledConnection; any other XQConnection fails with ClassCastException, and a null
        // one with NullPointerException.
        _xqc = xqconnection;
        ((ExtPooledConnection)_xqc).setConnectionPooled(true);
        _isClosed = false;
    }

    /**
     * Returns the wrapped connection itself, which is how the static getXQConnection reaches it
     * through XQueryConnectionWrapper.
     */
    public XQConnection getXQConnection() {
   	    return _xqc;
    }

    //
    // java.sql.Connection methods
    //

    public void clearWarnings() throws SQLException {
    }

    public void close() throws SQLException {
    	if (_logging) XQueryDriver.debug("XQueryConnection.close()"); //$NON-NLS-1$
        // The flag is set before the underlying close, so isClosed reports true even when
        // closeUnconditionally throws; that failure is rethrown as a SQLException whose cause is
        // the original.
        _isClosed =true;
        try {
        	((ExtPooledConnection)_xqc).closeUnconditionally();
        } catch (Exception ex) {
        	SQLException e3 = new SQLException();
        	e3.initCause(ex);
        	throw e3;
        }
    }

    public void commit() throws SQLException {
    	if (_logging) XQueryDriver.debug("XQueryConnection.commit()"); //$NON-NLS-1$
    	// Any exception, unchecked ones included, is rethrown as a SQLException carrying it as
    	// cause.
    	try {
    		_xqc.commit();
    	} catch (Exception ex) {
        	SQLException e3 = new SQLException();
        	e3.initCause(ex);
        	throw e3;
    	}
    }

    public Statement createStatement() throws SQLException {
      return new XQueryStatement(this, _logging);
    }

    public boolean getAutoCommit() throws SQLException {
    	try {
			// A closed underlying connection is reported before any query; only XQException is
			// converted below, so other exceptions propagate unchanged.
			if( getXQConnection().isClosed()) {
				throw Util.createDeadJDBCConnectionException();
			}
    		// With logging on, the underlying auto-commit flag is read twice: once for the log
    		// line and once for the result.
    		if (_logging) 
    			XQueryDriver.debug("XQueryConnection.getAutoCommit() -> " + _xqc.getAutoCommit()); //$NON-NLS-1$
			return _xqc.getAutoCommit();
    	} catch (com.ellefen.xquery3.XQException ex) {
        	SQLException e3 = new SQLException();
        	e3.initCause(ex);
        	throw e3;
    	}
    }

    public String getCatalog() throws SQLException {
        // No catalog concept exists here, so null is returned.
        return null;
    }

    public int getHoldability() throws SQLException {
        // Fixed answer; setHoldability rejects any change.
        return java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
    	if (_logging) XQueryDriver.debug("XQueryConnection.getMetaData()"); //$NON-NLS-1$
    	try {
			if( getXQConnection().isClosed()) {
				throw Util.createDeadJDBCConnectionException();
			}

    		// A new metadata object is built on every call from the stored URL and the shared
    		// Version instance.
    		return new com.ellefen.xquery3.jdbc.XQueryDatabaseMetaData(_url, Version.getInstance());
    	} catch (XQueryException ex) {
    		throw Util.createSQLException(ex);
    	}
    }

    public int getTransactionIsolation() throws SQLException {
    	return transactionIsolation;
    }

    public Map getTypeMap() throws SQLException {
        // Always empty, since setTypeMap refuses to install a map.
        return Collections.EMPTY_MAP;
    }

    public SQLWarning getWarnings() throws SQLException {
        // No warnings are ever collected, so clearWarnings has nothing to clear.
        return null;
    }

    public boolean isClosed() throws SQLException {
        return _isClosed;
    }

    public boolean isReadOnly() throws SQLException {
        return false;
    }

    public PreparedStatement prepareStatement( String query) throws SQLException {
    	if (_logging) XQueryDriver.debug("XQueryConnection.prepareStatement(" + query + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    	// The query text is only logged; the returned statement is created without it.
    	return new XQueryPreparedStatement(this, _logging);
    }

    public void rollback() throws SQLException {
    	if (_logging) XQueryDriver.debug("XQueryConnection.rollback()"); //$NON-NLS-1$
    	try {
    		_xqc.rollback();
    	} catch (Exception ex) {
        	SQLException e3 = new SQLException();
        	e3.initCause(ex);
        	throw e3;
    	}
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
    	if (_logging) XQueryDriver.debug("XQueryConnection.setAutoCommit(" + autoCommit + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    	try {
    		_xqc.setAutoCommit(autoCommit);
    	} catch (Exception ex) {
        	SQLException e3 = new SQLException();
        	e3.initCause(ex);
        	throw e3;
    	}
    }

    public void setTransactionIsolation(int transactionIsolation) throws SQLException {
        // Any int is accepted without checking it against the JDBC isolation constants.
        this.transactionIsolation = transactionIsolation;
    }

    /**
     * Becomes true after the first call to getXQConnection; that method is synchronized, so the
     * lookups below run only once.
     */
    private static boolean init =false;

    /**
     * Returns the XQConnection inside a JDBC connection that is either one of this driver's
     * wrappers or a known container wrapper directly around one; first call also resolves the
     * container classes.
     */
    public static synchronized  XQConnection getXQConnection(Connection conn) throws SQLException {
    	Connection internalConn=null;

    	// Resolve 3rd party classes
   		if (! init) {
    		// Each lookup is independent: a failed load or missing method nulls that pair and
    		// leaves the others, so only wrappers found by the class loader are recognised.
    		try {
    	    	_Tomcat_Class = com.ellefen.xquery.util.ClassLoader.loadExternalClass(_Tomcat_ClassName);
    	    	_Tomcat_Unwrapper = _Tomcat_Class.getMethod(_Tomcat_methodName, null);
           	} catch (Exception e) {
               	if (XQueryDriver.debug.getDebug()) e.printStackTrace(System.out);
               	_Tomcat_Class = null;
               	_Tomcat_Unwrapper = null;
           	}

    		try {
    	    	_JBoss_Class = com.ellefen.xquery.util.ClassLoader.loadExternalClass(_JBoss_ClassName);
    	    	_JBoss_Unwrapper = _JBoss_Class.getMethod(_JBoss_methodName, null);
           	} catch (Exception e) {
               	if (XQueryDriver.debug.getDebug()) e.printStackTrace(System.out);
               	_JBoss_Class = null;
               	_JBoss_Unwrapper = null;
           	}

    		try {
    	    	_WL_Class = com.ellefen.xquery.util.ClassLoader.loadExternalClass(_WL_ClassName);
    	    	_WL_Unwrapper = _WL_Class.getMethod(_WL_methodName, null);
           	} catch (Exception e) {
           	 	if (XQueryDriver.debug.getDebug()) {
           	 	    e.printStackTrace(System.out);
       		    }
               	_WL_Class = null;
               	_WL_Unwrapper = null;
           	}

    		try {
    	    	_WS_ConnectionClass = com.ellefen.xquery.util.ClassLoader.loadExternalClass(_WS_ConnectionClassName);
    	    	_WS_Class = com.ellefen.xquery.util.ClassLoader.loadExternalClass(_WS_ClassName);
    	    	// The unwrap method is found by its single parameter type, the container
    	    	// connection class loaded just above.
    	    	_WS_Unwrapper = _WS_Class.getMethod(_WS_methodName, new Class[] {_WS_ConnectionClass}); 
	       	} catch (Exception e) {
               	if (XQueryDriver.debug.getDebug()) {
               	    e.printStackTrace(System.out);
               	}
               	_WS_Class = null;
               	_WS_Unwrapper = null;
	        }
   
    		try {
    	    	_SAS_Class = com.ellefen.xquery.util.ClassLoader.loadExternalClass(_SAS_ClassName);
    	    	_SAS_Unwrapper = _SAS_Class.getMethod(_SAS_methodName, null);
           	} catch (Exception e) {
               	if (XQueryDriver.debug.getDebug()) e.printStackTrace(System.out);
               	_SAS_Class = null;
               	_SAS_Unwrapper = null;
           	}

    		// Set after all five attempts whether they succeeded or not, so lookups are never
    		// retried on later calls.
    		init =true;
    	}

    	// Get the internal connection
   		{
   			// Branches are tried in order and the first wrapper type matching conn decides how it
   			// is unwrapped.
   			if (_Tomcat_Class != null && _Tomcat_Class.isInstance(conn)) {
   				try {
   					internalConn = (Connection)_Tomcat_Unwrapper.invoke(conn, null);
   				} catch (Exception ex) {
   					throw Util.createSQLException("JDBC003", new String[]{conn.toString(), conn.getClass().getName()}, ex); //$NON-NLS-1$
   				}

   				// Only this branch rejects a null unwrapped result with its own code; in the other
   				// branches a null result reaches the JDBC005 check below.
   				if (internalConn == null) {
   					throw Util.createSQLException("JDBC004"); //$NON-NLS-1$
   				}
   			} else if(_JBoss_Class != null && _JBoss_Class.isInstance(conn)) {
   				try {
   					internalConn = (Connection)_JBoss_Unwrapper.invoke(conn, null);
   				} catch (Exception ex) {
   					throw Util.createSQLException("JDBC003", new String[]{conn.toString(), conn.getClass().getName()}, ex); //$NON-NLS-1$
   				}
   			} else if(_SAS_Class != null && _SAS_Class.isInstance(conn)) {
   				try {
   					internalConn = (Connection)_SAS_Unwrapper.invoke(conn, null);
   				} catch (Exception ex) {
   					throw Util.createSQLException("JDBC003", new String[]{conn.toString(), conn.getClass().getName()}, ex); //$NON-NLS-1$
   				}
   			} else if(_WL_Class != null && _WL_Class.isInstance(conn)) {
   				try {
   					internalConn = (Connection)_WL_Unwrapper.invoke(conn, null);
   				} catch (Exception ex) {
   					throw Util.createSQLException("JDBC003", new String[]{conn.toString(), conn.getClass().getName()}, ex); //$NON-NLS-1$
   				}
    		} else if(_WS_Class != null && _WS_ConnectionClass.isInstance(conn)) {
	            try {
	                // Passes the pooled connection as the unwrap method's one argument.
	                internalConn = (Connection)_WS_Unwrapper.invoke(_WS_Class, conn);
	            } catch (Exception ex) {
	                throw Util.createSQLException("JDBC003", new String[]{ conn.toString(), conn.getClass().getName() }, ex); //$NON-NLS-1$
                }
        	} else if (conn instanceof XQueryConnectionWrapper) {
   				internalConn = conn;
   			}
   		}

        // Only one layer is peeled: a connection from another driver outside any known wrapper
        // fails with JDBC005, while a known wrapper around another driver's connection, or around
        // a further wrapper, fails with JDBC006.
        if (internalConn == null) {
    		throw Util.createSQLException("JDBC005", new String[] { conn.toString(), conn.getClass().getName().intern() }, null);	//$NON-NLS-1$
        } else if (!(internalConn instanceof XQueryConnectionWrapper)) {
    		throw Util.createSQLException("JDBC006", new String[] { internalConn.toString(), internalConn.getClass().getName().intern() }, null);	//$NON-NLS-1$
        }
    		
        return ((XQueryConnectionWrapper) internalConn).getXQConnection();
   	}

	/**
	 * Only the no-argument forms of createStatement and the single-argument prepareStatement are
	 * supported; every overload with result set, key or column options below throws.
	 */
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

	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2,
			int arg3) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Savepoints are not supported; only whole-transaction commit and rollback reach the XQuery
	 * connection.
	 */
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

	/**
	 * The connection always reports writable, and this refuses any change.
	 */
	public void setReadOnly(boolean arg0) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Savepoint setSavepoint() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Savepoint setSavepoint(String arg0) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setTypeMap(Map arg0) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public PreparedStatement prepareStatement(String arg0, int arg1)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public PreparedStatement prepareStatement(String arg0, int[] arg1)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public PreparedStatement prepareStatement(String arg0, String[] arg1)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

    // JDBC 4 methods, not supported

    public boolean isValid(int timeout) throws SQLException
    {
        // Depends only on the two closed flags; the timeout argument is not used.
        return !_isClosed && !_xqc.isClosed();
    }

    public void abort(Executor executor) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Clob createClob() throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Blob createBlob() throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public NClob createNClob() throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public SQLXML createSQLXML() throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        // Throws SQLClientInfoException directly because the interface declares only that type for
        // setClientInfo.
        throw new SQLClientInfoException();
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        throw new SQLClientInfoException();
    }

    public Properties getClientInfo() throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getClientInfo(String name) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setSchema(String schema) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getSchema() throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getNetworkTimeout() throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Standard unwrapping is refused; the static getXQConnection is the route to the XQuery
        // connection.
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }
}
