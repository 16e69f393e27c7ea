/*
 * Gives the XQuery JDBC statements a result set that always reports zero rows. next answers false
 * on every call. close has no effect. Every other method declared here ends by throwing the
 * exception built by Util.createUnsupportedJDBCOperation. The class keeps no fields, so the order
 * of calls does not matter: calling close before or after next changes nothing, and a closed
 * instance behaves like a new one.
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The empty result set that the statements hand out: it has no rows, so next always returns
 * false. Every other method except close throws the unsupported-operation exception.
 */
public class XQueryResultSet implements ResultSet {

	/**
	 * Keeps no fields and takes no arguments, so every instance behaves exactly like every other
	 * and none needs setting up before next is called.
	 */
	public XQueryResultSet() {
	}

	/**
	 * Reports that there is no current row on the first call and on every later one, including
	 * after close. A caller's usual while (rs.next()) loop therefore exits before its body runs,
	 * which is the one pattern under which the throwing getters below are never reached.
	 */
	public boolean next() throws SQLException {
		// No cursor position is tracked, so there is no before-first or after-last state to move
		// between, and the answer cannot change.
		return false;
	}

	/**
	 * Nothing is held, so there is nothing to release.
	 */
	public void close() throws SQLException {
	}

	//
	// Unsupported methods
	//

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		// Updaters such as this one have no current row to write into, since next never positions
		// on one; the call ends in the exception from Util.createUnsupportedJDBCOperation and no
		// value is stored anywhere.
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Overloads taking a column label fail the same way as their index forms; no label is looked
	 * up, so an unknown or null label gives the same exception as a valid one.
	 */
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Column getters for primitive types have no value to return and fall back to no default such
	 * as false or 0; the caller gets the exception whether or not next was called first.
	 */
	public boolean getBoolean(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public byte getByte(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public byte getByte(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public short getShort(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public short getShort(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The column index is never checked, so 0, a negative index or one past any column count all
	 * end in the same exception as index 1.
	 */
	public int getInt(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getInt(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public long getLong(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public long getLong(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public float getFloat(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public float getFloat(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public double getDouble(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public double getDouble(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Array-returning getters fail before any array is allocated, and no null is returned to stand
	 * for a missing value.
	 */
	public byte[] getBytes(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Absolute positioning calls such as last and first do not answer false for an empty set here;
	 * they throw, so a caller probing for rows has to use next.
	 */
	public boolean last() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean first() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The cursor type is not reported, so code that picks between forward-only and scrollable
	 * handling cannot learn it from this set and has to rely on next alone.
	 */
	public int getType() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Generic getters fail like the typed ones; the map and Class overloads below never read their
	 * type arguments, so a null map or class makes no difference to the outcome.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Object getObject(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Ref getRef(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Ref getRef(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Moving backward fails as well, so the set can only be walked forward, over nothing.
	 */
	public boolean previous() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Array getArray(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Array getArray(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Any row number, including 0, 1 and negative values counted from the end, ends in the same
	 * exception, and no position is changed.
	 */
	public boolean absolute(int row) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The Calendar overloads below never read their calendar argument, so no time-zone conversion
	 * takes place before the exception.
	 */
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * String getters do not hand back null for a missing column; they throw, so callers cannot
	 * read this set as holding SQL NULLs.
	 */
	public String getString(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public String getString(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The scale argument is neither read nor validated; a negative scale fails the same way as any
	 * other.
	 */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Time getTime(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Time getTime(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Time updaters and the other update methods below leave nothing pending, so there is nothing
	 * for updateRow to apply later.
	 */
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Date getDate(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Date getDate(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public URL getURL(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public URL getURL(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Relative moves by 0, a positive or a negative count all throw; relative(0) does not act as a
	 * refresh of the current row.
	 */
	public boolean relative(int rows) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * close records no closed state, and this method does not report one; code that checks
	 * isClosed before or after closing receives the exception either way.
	 */
	public boolean isClosed() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * No link back to the creating statement is kept, so that statement cannot be reached from
	 * this set.
	 */
	public Statement getStatement() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isFirst() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Because no getter ever returns a value, there is no last read for wasNull to describe, and
	 * it throws too.
	 */
	public boolean wasNull() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * No warning chain is kept; polling for warnings after next ends in the exception, and
	 * clearWarnings below fails the same way.
	 */
	public SQLWarning getWarnings() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void clearWarnings() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public String getCursorName() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * No column descriptions exist, so column count, names and types cannot be learned from this
	 * set; a tool that reads metadata before iterating stops at this call.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Labels are never matched against columns; every label, known or not, gives the exception.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The position queries give no answer, even though with zero rows the cursor has nowhere else
	 * to be; next is the only call that tells the caller the set is empty.
	 */
	public boolean isBeforeFirst() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isAfterLast() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isLast() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Repositioning to either end is refused, so the set cannot be rewound; reading it again means
	 * calling next, which returns false as before.
	 */
	public void beforeFirst() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void afterLast() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * There is no row number to give, and 0 is not returned for the no-row position either.
	 */
	public int getRow() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Fetch hints are not stored; the setter fails before the direction value is examined, and the
	 * matching getter below has nothing to report.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getFetchDirection() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * As with the direction, a fetch size of any value, including 0 or a negative count, is not
	 * checked or kept.
	 */
	public void setFetchSize(int rows) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getFetchSize() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Whether the set is read-only or updatable is not reported; in practice no updater here
	 * completes.
	 */
	public int getConcurrency() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The row-change queries have no row to describe and throw like the rest.
	 */
	public boolean rowUpdated() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean rowInserted() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean rowDeleted() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Setting a column to NULL is refused just as setting a value is, and the index is not
	 * range-checked first.
	 */
	public void updateNull(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateNull(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The int-length, long-length and length-free overloads all throw without reading from the
	 * stream, so its position is unchanged and closing it stays with the caller.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The reader passed in is never read or closed here; it remains the caller's to close.
	 */
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The scaleOrLength argument is ignored along with the value, and no conversion of x is
	 * attempted.
	 */
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Row writes cannot be committed because no updates are ever buffered; insertRow, updateRow
	 * and deleteRow all throw without touching any store.
	 */
	public void insertRow() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateRow() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void deleteRow() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void refreshRow() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void cancelRowUpdates() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * There is no insert row to move to, and moveToCurrentRow below has no remembered position to
	 * return to.
	 */
	public void moveToInsertRow() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void moveToCurrentRow() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Large-object getters never create Blob or Clob handles, so the caller has nothing to free
	 * afterwards.
	 */
	public Blob getBlob(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Clob getClob(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Clob getClob(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * As with the stream updaters above, the input stream is left unread and open.
	 */
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * No row identifiers exist, so RowId values can be neither read nor written through this set.
	 */
	public RowId getRowId(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Holdability across commits is not reported; the set holds no open cursor whose survival a
	 * commit could affect.
	 */
	public int getHoldability() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The national-character variants mirror the plain string, clob and stream methods and fail
	 * the same way.
	 */
	public void updateNString(int columnIndex, String nString) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateNString(String columnLabel, String nString) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Even XML content has no getter here, so no SQLXML object is ever created by this set.
	 */
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public String getNString(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public String getNString(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Unwrapping is refused for every interface, including ResultSet itself, so no caller obtains
	 * this class through unwrap.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Even the check is refused, not answered with false, so code that probes isWrapperFor before
	 * unwrap must catch the exception.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}
}
