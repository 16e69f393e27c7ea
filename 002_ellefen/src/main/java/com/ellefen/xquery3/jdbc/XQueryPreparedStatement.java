/*
 * Implements JDBC PreparedStatement on top of an XQueryConnection while binding and running
 * nothing itself. The no-argument execute and executeQuery, getResultSet and close are the only
 * methods that do not throw. execute and executeQuery just check that the connection's
 * XQConnection is still open, then report a result (true) or hand back a new XQueryResultSet; no
 * query text or parameters are stored or sent. Every other method throws the exception built by
 * Util.createUnsupportedJDBCOperation, including parameter setters, batch and update calls and the
 * getters and setters inherited from Statement, so callers cannot rely on any of them.
 */
package com.ellefen.xquery3.jdbc;

import com.ellefen.xquery3.xqj.Util;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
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

public class XQueryPreparedStatement
implements PreparedStatement
{

    /**
     * The owning connection; it is read only to test whether its XQConnection is closed.
     */
    private XQueryConnection _conn;
    /**
     * When true, execute and executeQuery announce each call on standard output through
     * XQueryDriver.debug.
     */
    private boolean _logging;

    public XQueryPreparedStatement(XQueryConnection connection, boolean logging)
    {
        _conn = connection;
        _logging = logging;
    }

    /**
     * Batching is refused; addBatch, clearBatch and executeBatch all throw, so no batch state ever
     * exists.
     */
    public void addBatch()
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * There is no parameter store to clear, so this throws even on a freshly created statement.
     */
    public void clearParameters()
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Does not mark the statement closed, so execute and executeQuery keep working afterwards for
     * as long as the connection stays open.
     */
    public void close()
    throws SQLException
    {
        // nothing to release
    }

    public boolean execute()
    throws SQLException
    {
        // The log line is written before the closed check, so a call made on a dead connection is
        // still logged.
        if(_logging)
            XQueryDriver.debug("XQueryPreparedStatement.execute()");
        // Only the underlying XQConnection's state is checked. While it is open the method always
        // returns true, which under JDBC means a result set is available from getResultSet.
        if(_conn.getXQConnection().isClosed())
            throw Util.createDeadJDBCConnectionException();
        else
            return true;
    }

    public ResultSet executeQuery()
    throws SQLException
    {
        if(_logging)
            XQueryDriver.debug("XQueryPreparedStatement.executeQuery()");
        // Uses the same closed check as execute. Each call builds a new XQueryResultSet, so two
        // calls return two separate objects.
        if(_conn.getXQConnection().isClosed())
            throw Util.createDeadJDBCConnectionException();
        else
            return new XQueryResultSet();
    }

    /**
     * Updates are rejected outright, so no update count is ever produced.
     */
    public int executeUpdate()
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Result metadata is not reported, whether before or after execution.
     */
    public ResultSetMetaData getMetaData()
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Parameter metadata throws as well, so callers cannot learn a parameter count from the
     * statement.
     */
    public ParameterMetaData getParameterMetaData()
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Every setXxx overload from here on throws without looking at parameterIndex, so an
     * out-of-range index gets the same unsupported-operation error as a valid one, never an index
     * error.
     */
    public void setArray(int parameterIndex, Array x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Stream setters throw before reading from the stream they are given, so the caller keeps
     * ownership of it and must close it.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Numeric binding is refused at every width, from byte and short through long, float, double
     * and BigDecimal.
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * LOB setters throw before touching the Blob or Clob, so the object stays with the caller to
     * free.
     */
    public void setBlob(int parameterIndex, Blob x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setBoolean(int parameterIndex, boolean x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setByte(int parameterIndex, byte x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setBytes(int parameterIndex, byte[] x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setClob(int parameterIndex, Clob x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The Calendar-aware date, time and timestamp setters throw just like their plain forms, so no
     * time zone conversion ever takes place.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setDate(int parameterIndex, Date x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setDouble(int parameterIndex, double x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setFloat(int parameterIndex, float x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setInt(int parameterIndex, int x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setLong(int parameterIndex, long x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Binding SQL NULL is refused too, whatever sqlType or typeName is given.
     */
    public void setNull(int parameterIndex, int sqlType, String typeName)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setNull(int parameterIndex, int sqlType)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }
    
    /**
     * The generic setObject overloads offer no way around the restriction: each throws whatever
     * the object's type or the target SQL type.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }
    
    public void setObject(int parameterIndex, Object x, int targetSqlType)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setObject(int parameterIndex, Object x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setRef(int parameterIndex, Ref x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setShort(int parameterIndex, short x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Even plain strings cannot be bound, so no setter here can pass an external value into the
     * statement.
     */
    public void setString(int parameterIndex, String x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setTime(int parameterIndex, Time x, Calendar cal)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setTime(int parameterIndex, Time x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setTimestamp(int parameterIndex, Timestamp x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * setUnicodeStream is deprecated in JDBC, and here it throws like the other stream setters.
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }

    public void setURL(int parameterIndex, URL x)
    throws SQLException
    {
    	throw Util.createUnsupportedJDBCOperation();
    }
    
    /**
     * The Statement methods that take SQL text all throw, so a query cannot be supplied or run on
     * this object as a string; only the no-argument execute and executeQuery work.
     */
    public void addBatch(String sql)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The statement runs no work of its own that could be stopped, yet cancel throws instead of
     * doing nothing.
     */
    public void cancel()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public void clearBatch()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws instead of acting as a no-op, so generic code that clears warnings on every statement
     * must catch this exception.
     */
    public void clearWarnings()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public boolean execute(String sql, int autoGeneratedKeys)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public boolean execute(String sql, int columnIndexes[])
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public boolean execute(String sql, String columnNames[])
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public boolean execute(String sql)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public int[] executeBatch()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet executeQuery(String sql)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public int executeUpdate(String sql, int autoGeneratedKeys)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public int executeUpdate(String sql, int columnIndexes[])
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public int executeUpdate(String sql, String columnNames[])
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public int executeUpdate(String sql)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The connection passed to the constructor is not handed back here; callers that need it must
     * keep their own reference.
     */
    public Connection getConnection()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Fetch direction and fetch size are neither stored nor reported; the getters and the setters
     * all throw.
     */
    public int getFetchDirection()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public int getFetchSize()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getGeneratedKeys()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Row and field limits are neither stored nor reported, so getMaxFieldSize and getMaxRows
     * throw just as their setters do.
     */
    public int getMaxFieldSize()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxRows()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Asking for a further result throws instead of returning false, with or without the
     * current-result flag.
     */
    public boolean getMoreResults()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public boolean getMoreResults(int current)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * No timeout is kept, and setQueryTimeout throws as well.
     */
    public int getQueryTimeout()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Returns a new XQueryResultSet on every call without checking the connection, so it succeeds
     * even when the connection is closed or nothing has been executed.
     */
    public ResultSet getResultSet()
    throws SQLException
    {
        return new XQueryResultSet();
    }

    /**
     * Result set type, concurrency and holdability are not reported; all three getters throw.
     */
    public int getResultSetConcurrency()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public int getResultSetHoldability()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public int getResultSetType()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws instead of returning -1, so the usual loop over getMoreResults and getUpdateCount
     * cannot be run on this statement.
     */
    public int getUpdateCount()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Warnings are never collected, and asking for them throws instead of returning null.
     */
    public SQLWarning getWarnings()
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Named cursors and escape processing cannot be configured; both setters throw.
     */
    public void setCursorName(String name)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public void setEscapeProcessing(boolean enable)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public void setFetchDirection(int direction)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public void setFetchSize(int rows)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public void setMaxFieldSize(int max)
    throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setMaxRows(int max)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    public void setQueryTimeout(int seconds)
    throws SQLException
    {
		throw Util.createUnsupportedJDBCOperation();
    }

    // JDBC 4 methods, not supported

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The long-length and no-length stream overloads behave like the int-length ones: the stream
     * is never read and the call throws.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The Blob, Clob and NClob variants that take a stream or a reader also throw without reading
     * from it.
     */
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * RowId, national-character and SQLXML values cannot be bound either.
     */
    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setNString(int parameterIndex, String value) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * setPoolable and isPoolable both throw, so a statement cache can neither query nor change
     * pooling for this statement.
     */
    public void setPoolable(boolean poolable) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean isPoolable() throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * closeOnCompletion cannot be requested, so closing stays entirely with the caller, and close
     * itself changes nothing.
     */
    public void closeOnCompletion() throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws instead of reporting a state; there is no closed flag to report, since close leaves
     * the statement usable.
     */
    public boolean isClosed() throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * unwrap and isWrapperFor both throw, even for an interface this class implements, so code
     * that probes wrappers must catch the exception.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        throw Util.createUnsupportedJDBCOperation();
    }
}
