/*
 * Gives out one JDBC Connection handle per checkout from an XQueryPooledConnection and forwards
 * calls to that pooled connection's shared XQueryConnection. Closing a handle only detaches it and
 * tells the pool's ConnectionEventListeners; the physical connection stays open for the next
 * handle. A null pooledConnection marks a closed handle. commit and the createStatement calls
 * check that mark, while the other methods forward whatever the handle's state.
 */
package com.ellefen.xquery.jdbc;

import com.ellefen.xquery.xqj.Util;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.xml.xquery.XQConnection;

public class XQueryLogicalConnection implements Connection,
		XQueryConnectionWrapper {

	/**
	 * Set to null by close and never restored; it is both the closed marker and the source of the
	 * events sent to listeners.
	 */
	private XQueryPooledConnection pooledConnection;
	/**
	 * Read from the pooled connection once, at construction. Every handle from the same pooled
	 * connection shares this object, so settings changed through one handle carry over to the
	 * next.
	 */
	private XQueryConnection physicalConnection;

	public XQueryLogicalConnection(XQueryPooledConnection pc) {
		pooledConnection = pc;
		physicalConnection = pc.xqc;
	}

	/**
	 * Hands back the underlying XQJ connection without checking whether this handle was closed.
	 */
	public XQConnection getXQConnection() {
		return physicalConnection.getXQConnection();
	}

	// Close the logical connection and notify the pool's listeners;
	// the physical connection stays open.
	public void close() throws SQLException {
		// A second close finds pooledConnection already null and does nothing, so listeners hear
		// of each handle's close once.
		if (pooledConnection != null) {
			// The field is cleared before any listener runs, so a listener that calls back into
			// this handle already finds it closed.
			XQueryPooledConnection savePooledConnection = pooledConnection;
			// Make this connection dead
			pooledConnection = null;
			// Notify the listeners
			for (Iterator i = savePooledConnection.iterateListeners(); i
					.hasNext();) {
				ConnectionEventListener l = (ConnectionEventListener) i.next();
				// Each listener gets a new event whose source is the pooled connection rather than
				// this handle, and which carries no exception.
				l.connectionClosed(new ConnectionEvent(savePooledConnection));
			}
		}
	}

	/**
	 * clearWarnings and the getters that follow read straight through to the physical connection,
	 * with no closed check.
	 */
	public void clearWarnings() throws SQLException {
		physicalConnection.clearWarnings();
	}

	/**
	 * Throws Util's dead-connection error once this handle has been closed.
	 */
	private void checkOpen() throws SQLException {
		if (pooledConnection == null)
			throw Util.createDeadJDBCConnectionException();
	}

	public void commit() throws SQLException {
		checkOpen();
		physicalConnection.commit();
	}

	public java.sql.Statement createStatement() throws SQLException {
		checkOpen();
		return physicalConnection.createStatement();
	}

	public java.sql.Statement createStatement(int a, int b)
			throws SQLException {
		checkOpen();
		return physicalConnection.createStatement(a, b);
	}

	public java.sql.Statement createStatement(int a, int b, int c)
			throws SQLException {
		checkOpen();
		return physicalConnection.createStatement(a, b, c);
	}

	public boolean getAutoCommit() throws SQLException {
		return physicalConnection.getAutoCommit();
	}

	public String getCatalog() throws SQLException {
		return physicalConnection.getCatalog();
	}

	public int getHoldability() throws SQLException {
		return physicalConnection.getHoldability();
	}

	public java.sql.DatabaseMetaData getMetaData() throws SQLException {
		return physicalConnection.getMetaData();
	}

	public int getTransactionIsolation() throws SQLException {
		return physicalConnection.getTransactionIsolation();
	}

	public Map getTypeMap() throws SQLException {
		return physicalConnection.getTypeMap();
	}

	public SQLWarning getWarnings() throws SQLException {
		return physicalConnection.getWarnings();
	}

	public boolean isClosed() throws SQLException {
		// Reports closed once this handle has been closed, else the physical connection's state.
		return pooledConnection == null || physicalConnection.isClosed();
	}

	public boolean isReadOnly() throws SQLException {
		return physicalConnection.isReadOnly();
	}

	public String nativeSQL(String s) throws SQLException {
		return physicalConnection.nativeSQL(s);
	}

	/**
	 * The prepareCall and prepareStatement forms skip checkOpen, so they still reach the physical
	 * connection after this handle is closed.
	 */
	public CallableStatement prepareCall(String s) throws SQLException {
		return physicalConnection.prepareCall(s);
	}

	public CallableStatement prepareCall(String s, int a, int b)
			throws SQLException {
		return physicalConnection.prepareCall(s, a, b);
	}

	public CallableStatement prepareCall(String s, int a, int b, int c)
			throws SQLException {
		return physicalConnection.prepareCall(s, a, b, c);
	}

	public PreparedStatement prepareStatement(String s) throws SQLException {
		return physicalConnection.prepareStatement(s);
	}

	public PreparedStatement prepareStatement(String s, int i)
			throws SQLException {
		return physicalConnection.prepareStatement(s, i);
	}

	public PreparedStatement prepareStatement(String s, int a, int b)
			throws SQLException {
		return physicalConnection.prepareStatement(s, a, b);
	}

	public PreparedStatement prepareStatement(String s, int a, int b, int c)
			throws SQLException {
		return physicalConnection.prepareStatement(s, a, b, c);
	}

	public PreparedStatement prepareStatement(String s, int[] arr)
			throws SQLException {
		return physicalConnection.prepareStatement(s, arr);
	}

	public PreparedStatement prepareStatement(String s, String[] arr)
			throws SQLException {
		return physicalConnection.prepareStatement(s, arr);
	}

	public void releaseSavepoint(Savepoint sp) throws SQLException {
		physicalConnection.releaseSavepoint(sp);
	}

	/**
	 * Rollback and savepoint calls act on the physical connection's transaction state, which
	 * outlives this handle.
	 */
	public void rollback() throws SQLException {
		physicalConnection.rollback();
	}

	public void rollback(Savepoint sp) throws SQLException {
		physicalConnection.rollback(sp);
	}

	/**
	 * Changes to auto-commit, catalog, holdability, read-only, isolation and type map land on the
	 * shared physical connection, so the next handle from the same pooled connection starts with
	 * them.
	 */
	public void setAutoCommit(boolean b) throws SQLException {
		physicalConnection.setAutoCommit(b);
	}

	public void setCatalog(String s) throws SQLException {
		physicalConnection.setCatalog(s);
	}

	public void setHoldability(int i) throws SQLException {
		physicalConnection.setHoldability(i);
	}

	public void setReadOnly(boolean b) throws SQLException {
		physicalConnection.setReadOnly(b);
	}

	public Savepoint setSavepoint() throws SQLException {
		return physicalConnection.setSavepoint();
	}

	public Savepoint setSavepoint(String s) throws SQLException {
		return physicalConnection.setSavepoint(s);
	}

	public void setTransactionIsolation(int i) throws SQLException {
		physicalConnection.setTransactionIsolation(i);
	}

	public void setTypeMap(Map map) throws SQLException {
		physicalConnection.setTypeMap(map);
	}

	// JDBC 4 methods, forwarded like the others

	public boolean isValid(int timeout) throws SQLException {
		// Answers for the physical connection and ignores whether this handle was closed.
		return physicalConnection.isValid(timeout);
	}

	/**
	 * abort goes straight to the physical connection rather than detaching this handle, and no
	 * listener is notified.
	 */
	public void abort(Executor executor) throws SQLException {
		physicalConnection.abort(executor);
	}

	public Clob createClob() throws SQLException {
		return physicalConnection.createClob();
	}

	public Blob createBlob() throws SQLException {
		return physicalConnection.createBlob();
	}

	public NClob createNClob() throws SQLException {
		return physicalConnection.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return physicalConnection.createSQLXML();
	}

	/**
	 * Client info is stored on the physical connection, and any SQLClientInfoException it raises
	 * passes through uncaught.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		physicalConnection.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		physicalConnection.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException {
		return physicalConnection.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException {
		return physicalConnection.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return physicalConnection.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return physicalConnection.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException {
		physicalConnection.setSchema(schema);
	}

	public String getSchema() throws SQLException {
		return physicalConnection.getSchema();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		physicalConnection.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException {
		return physicalConnection.getNetworkTimeout();
	}

	/**
	 * unwrap and isWrapperFor return whatever the physical connection answers, with no check
	 * against this class.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return physicalConnection.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return physicalConnection.isWrapperFor(iface);
	}
}
