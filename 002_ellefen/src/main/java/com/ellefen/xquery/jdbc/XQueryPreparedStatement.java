/*
 * Gives a JDBC PreparedStatement over an XQueryConnection in which only execute, executeQuery,
 * getResultSet and close do anything. execute and executeQuery first confirm that the connection's
 * XQJ connection is open; execute then reports a result, and executeQuery returns a new
 * XQueryResultSet. getResultSet returns a new XQueryResultSet without that check. close does
 * nothing, and every other method, all parameter setters included, throws Util's
 * unsupported-operation SQLException.
 */
package com.ellefen.xquery.jdbc;

import com.ellefen.xquery.xqj.Util;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class XQueryPreparedStatement implements PreparedStatement {
	/**
	 * Kept only to test whether its XQJ connection is closed before execute and executeQuery.
	 */
	private XQueryConnection _conn;
	/**
	 * When true, execute and executeQuery print their call to standard output through
	 * XQueryDriver.debug.
	 */
	private boolean _logging;

	public XQueryPreparedStatement(XQueryConnection conn, boolean logging) {
		_conn = conn;
		_logging = logging;
	}

	/**
	 * Releases nothing and changes no state, so close may be called any number of times, and
	 * execute still succeeds afterwards while the connection is open.
	 */
	public void close() throws SQLException {
	}

	/**
	 * Runs no query work. Returning true tells a JDBC caller that the first result is a result
	 * set, which getResultSet then supplies. The only failure is the dead-connection error when
	 * the XQJ connection is closed.
	 */
	public boolean execute() throws SQLException {
		if (_logging) {
			XQueryDriver.debug("XQueryPreparedStatement.execute()");
		}

		if (_conn.getXQConnection().isClosed()) {
			throw Util.createDeadJDBCConnectionException();
		}
		return true;
	}

	/**
	 * Each call builds a new XQueryResultSet, so results from earlier calls are neither reused nor
	 * reset.
	 */
	public ResultSet executeQuery() throws SQLException {
		if (_logging) {
			XQueryDriver.debug("XQueryPreparedStatement.executeQuery()");
		}

		if (_conn.getXQConnection().isClosed()) {
			throw Util.createDeadJDBCConnectionException();
		}
		return new XQueryResultSet();
	}

	//
	// Unsupported methods
	//
	public void addBatch() throws SQLException {
		// Batching throws at every entry point: here, and at addBatch(String), clearBatch and
		// executeBatch further down.
		throw Util.createUnsupportedJDBCOperation();
	}

	public void clearParameters() throws SQLException {
		// Throws even though no parameter can be set, so generic code that clears parameters
		// before each run fails here.
		throw Util.createUnsupportedJDBCOperation();
	}

	public int executeUpdate() throws SQLException {
		// This statement can only be run through execute or executeQuery.
		throw Util.createUnsupportedJDBCOperation();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// Neither result nor parameter metadata can be had from the statement; both calls throw.
		throw Util.createUnsupportedJDBCOperation();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		// Every parameter setter from here to setURL throws whatever the index or value, and the
		// index is never range-checked, so no parameter can be bound.
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setNull(int parameterIndex, int sqlType, String typeName)
			throws SQLException {
		// Both setNull forms throw too, so SQL NULL cannot be bound either.
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scaleOrLength) throws SQLException {
		// All three setObject forms throw, so frameworks that bind every value through setObject
		// fail on their first parameter.
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void addBatch(String sql) throws SQLException {
		// The Statement methods that take SQL text all throw; the class holds no query text of its
		// own and accepts none at call time.
		throw Util.createUnsupportedJDBCOperation();
	}

	public void cancel() throws SQLException {
		// A running call cannot be stopped through the statement, and setQueryTimeout below throws
		// as well, which leaves no timeout control.
		throw Util.createUnsupportedJDBCOperation();
	}

	public void clearBatch() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void clearWarnings() throws SQLException {
		// clearWarnings and getWarnings throw rather than reporting that there are no warnings, so
		// tools that poll for warnings after each call must catch the exception.
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean execute(String sql, String[] columnNames)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean execute(String sql) throws SQLException {
		// execute(String) throws while execute() succeeds, so callers must use the no-argument
		// form.
		throw Util.createUnsupportedJDBCOperation();
	}

	public int[] executeBatch() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		// Only the no-argument executeQuery returns a result set.
		throw Util.createUnsupportedJDBCOperation();
	}

	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public int executeUpdate(String sql) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public java.sql.Connection getConnection() throws SQLException {
		// Code cannot walk back from this statement to its connection.
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getFetchDirection() throws SQLException {
		// Fetch direction, fetch size, maximum field size and maximum rows can be neither read nor
		// set.
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getFetchSize() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getMaxFieldSize() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getMaxRows() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean getMoreResults() throws SQLException {
		// Both getMoreResults forms throw, so the usual loop of execute, getResultSet, then
		// getMoreResults stops with an exception after the first result.
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean getMoreResults(int current) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getQueryTimeout() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public ResultSet getResultSet() throws SQLException {
		// Unlike its neighbours, this neither throws nor checks the connection: each call gives a
		// new XQueryResultSet, even if execute was never called or the connection is closed.
		return new XQueryResultSet();
	}

	public int getResultSetConcurrency() throws SQLException {
		// The concurrency, holdability and type of the result set cannot be queried; each of these
		// getters throws.
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getResultSetHoldability() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getResultSetType() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getUpdateCount() throws SQLException {
		// Callers that read this after execute to tell result sets from update counts have to skip
		// it.
		throw Util.createUnsupportedJDBCOperation();
	}

	public SQLWarning getWarnings() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setCursorName(String name) throws SQLException {
		// Cursor naming and escape processing cannot be configured; both setters throw.
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setFetchDirection(int direction) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setFetchSize(int rows) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setMaxFieldSize(int max) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setMaxRows(int max) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		// Throws for any value, zero included.
		throw Util.createUnsupportedJDBCOperation();
	}

	// JDBC 4 methods, not supported

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		// The stream setters added in JDBC 4 throw with or without a length, just as the
		// length-taking forms above do.
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		// setRowId and the national-character setters from here on throw, like the other parameter
		// setters.
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		// XML values cannot be passed in as parameters either.
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isClosed() throws SQLException {
		// Throws even though close has no effect and the statement never enters a closed state.
		throw Util.createUnsupportedJDBCOperation();
	}

	public void setPoolable(boolean poolable) throws SQLException {
		// Pooling hints can be neither read nor set.
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isPoolable() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void closeOnCompletion() throws SQLException {
		// The statement cannot be told to close together with its result set, and the matching
		// query throws too.
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isCloseOnCompletion() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// unwrap and isWrapperFor throw for every interface, PreparedStatement included, so
		// wrapper checks must catch the exception.
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
}
