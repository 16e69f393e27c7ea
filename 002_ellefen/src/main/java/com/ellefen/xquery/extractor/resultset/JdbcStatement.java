package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.ExtractorConnection;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.MapItem;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;

/**
 * Jdbc statement
 */
 public abstract class JdbcStatement {
  
  private final  String THIS_CLASS = JdbcStatement.class.getSimpleName();
  protected final Logger _logger   = LogManager.getInstance().comEllefenXqueryExtractorResultset;
  protected boolean _isPlanexplainQuery = false;
  /**
   * Per-column fetch counters indexed by column number minus one, created lazily from the result
   * set metadata and only touched inside assert statements.
   */
  private   int[]    _assertCheckValueNotFetchedTwice = null;  //used to ensure that each variable is fetched at most one time
  protected int _assertTotalFetchCount                = 0;        //used to ensure that each variable is fetched exactly one time
  
  protected final ExtractorSession  _session;
  protected final Connection        _jdbcConnection;
  protected final SqlFragment       _sql;
  private   final int               _queryTimeOut;
  
  protected ResultSet _jdbcRs         = null;
  /**
   * Cursor state codes: 1 initial, 2 before the first row, 3 current row readable without next, 4
   * on a row, 5 after the last row, 6 result set closed.
   */
  protected int       _cursorState    = 1;
  protected ResultSetMetaData _jdbcRsMetaData   = null;  
  
  /**
   * Chooses the PreparedStatement variant when isPrepared is set; the direct variant throws if the
   * SQL has bind markers.
   */
  public static JdbcStatement CreateJdbcStatement(ExtractorConnection connection, SqlFragment sql, boolean isPrepared, int queryTimeOut, boolean isPlanexplainQuery) throws XQueryException  {
    if (isPrepared)
      return new JdbcPreparedStatement(connection, sql, queryTimeOut, isPlanexplainQuery);
    else
      return new JdbcDirectStatement(connection, sql, queryTimeOut, isPlanexplainQuery);
  }

  /**
   * Default object text of this jdbc-statement.
   * @return
   */
  public String toStringMetaData() {
    // Object's identity text, bypassing the toString override below.
    return super.toString();
  }

  public String toString() {
    boolean sqlResultData = false;
    
    if (sqlResultData && _jdbcRs != null) {
      StringBuffer buf = new StringBuffer();
      
      try {
        
        int jdbcCount = _jdbcRs.getMetaData().getColumnCount() + 1;
        
        for (int i = 1; i < jdbcCount; i++) {
          buf.append("Col ");
          buf.append(i);
          buf.append(": ");
          buf.append(_jdbcRs.getString(i));
          buf.append(SqlConstants.EOL);
        }
      } catch (SQLException e) {
        buf.append("Current row cannot be displayed: " + e);
      }
      return buf.toString();
    }
    else {
      return _sql.toString();
    }
  }
  
  protected JdbcStatement(ExtractorConnection connection, SqlFragment sql, int queryTimeOut, boolean isPlanexplainQuery) {
    assert connection != null;
    assert sql != null;
    _isPlanexplainQuery = isPlanexplainQuery;
    _queryTimeOut    = queryTimeOut;
    _session         = connection.getSession();
    _jdbcConnection  = connection.getJDBCConnection();
    _sql             = sql;
  }

  abstract void prepare() throws XQueryException;
  abstract void execute() throws XQueryException;
  abstract int  executeUpdate() throws XQueryException;
  abstract void setVariable(String varName, int keyPart, Object value, boolean cacheValue) throws XQueryException;
  
  /**
   * Set values to columns/bind markers marked to be cached
   * @throws XQueryException
   */
  abstract void setCachedVariables() throws XQueryException;
  
  abstract void close() throws XQueryException;
  
 /**
  * Move cursor to the next row
  * @return
  * @throws XQueryException
  */
  final boolean next() throws XQueryException {
    // Inside assert: checks the finished row fetched no column twice and resets the per-column
    // counters.
    assert assertCheckValueNotFetchedTwiceClearBeforeNext();
    
    try {
      boolean res = _jdbcRs.next();
      
      //4: on a row, 5: positioned after the last row
      _cursorState = res ? 4 : 5;
      
      return res;
    }
    catch (SQLException e) {
      throw SqlUtil.createXQueryException("EX5400", ExtractorMessage.Messages, e);
    }
  }
  
  /**
   * Set cursor state to state where a row can be fetched without invoking next.
   */
  final void setCurrentRow() {
    // Only valid right after next returned true; state 3 marks the row as readable without another
    // next call.
    assert _cursorState == 4;
    _cursorState = 3;
  }
  
  
  /**
   * Retrieve the values in the Jdbc-ResultSet and 'store' these in the object-array.
   * The column_pos in the result-set is obtained from the Map-object and also the
   * XQuery-type of the value. A conversion of the value may be done based on the
   * Jdbc-return type.
   *
   * @param map - position description for retrieved value from ResultSet
   * @param values - the object-array to store values in
   * @return the number of fetched values
   * @throws XQueryException
   */
  final int fetchRow(MapItem[] map, Object []values) throws XQueryException {
    // Each map entry names a 1-based result column and an index into values, so values must be
    // longer than the largest index; the return is map.length, e.g. 0 for an empty map with values
    // untouched.
    assert values != null;
    assert map != null;
    // Only with assertions enabled: fails when a column in map was already fetched for the current
    // row.
    assert assertCheckValueNotFetchedTwice(map);
    
    int arrPos = 0;
    
    //If len is 0 then no variables
    int len = map.length;
    for (int i = 0; i < len; i++) {
      MapItem pos = map[i];
      
      assert pos.getValueArrPos() != -1;
      
      arrPos = pos.getValueArrPos();
      
      values[arrPos] = getObject(pos.getPos(), pos.getFetchJdbcType());
    }
    return len;
  }
  
  /**
   * Fetches values from the Jdbc-ResultSet. This will also cast some types
   * as a preparations for translator
   *
   * @param column - the column to fetch from
   * @param fetchType - the fetch-jdbc-type
   * @return - the fetchd value
   * @throws XQueryException
   */
  private final Object getObject(int column, int fetchType) throws XQueryException {
    try {
      
      // The primitive getters return 0 or false for SQL NULL, so wasNull is consulted only when
      // that default comes back, sparing a call per non-null value.
      switch (fetchType) {
        case Types.BIT:
        case Types.BOOLEAN: {
          boolean value = _jdbcRs.getBoolean(column);
          //check if a null value
          if (!value && _jdbcRs.wasNull())
            return null;
          else
            return new Boolean(value);
        }
        case Types.TINYINT: {
          byte vByte = _jdbcRs.getByte(column);
          //check if a null value
          if (vByte == 0 && _jdbcRs.wasNull())
            return null;
          else
            return new Byte(vByte);
        }
        case Types.BIGINT:
          long vLong = _jdbcRs.getLong(column);
          //check if a null value
          if (vLong == 0 && _jdbcRs.wasNull())
            return null;
          else
            return new Long(vLong);
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.BLOB:
          return _jdbcRs.getBytes(column);
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.CLOB:
        case 4000:                                             //extended type, fetched as character data
          return _jdbcRs.getString(column);
        // DECIMAL, DATE and the character types return null directly for SQL NULL, so they need no
        // wasNull check.
        case Types.DECIMAL:
          return _jdbcRs.getBigDecimal(column);
        case Types.INTEGER:
          int vInteger = _jdbcRs.getInt(column);
          //check if a null value
          if (vInteger == 0 && _jdbcRs.wasNull())
            return null;
          else
            return new Integer(vInteger);
        case Types.SMALLINT:
          short vShort = _jdbcRs.getShort(column);
          //check if a null value
          if (vShort == 0 && _jdbcRs.wasNull())
            return null;
          else
            return new Short(vShort);
        case Types.REAL:
          float vFloat = _jdbcRs.getFloat(column);
          //check if a null value
          if (vFloat == 0.0f && _jdbcRs.wasNull())
            return null;
          else
            return new Float(vFloat);
        case Types.DOUBLE :
          double vDouble = _jdbcRs.getDouble(column);
          //check if a null value
          if (vDouble == 0 && _jdbcRs.wasNull())
            return null;
          else
            return new Double(vDouble);
        case Types.DATE:
          return _jdbcRs.getDate(column);
        case Types.TIME:
          // Falls through into the TIMESTAMP case when the flag is set, so those two cases must
          // stay adjacent and in this order.
          if (!_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.GET_TIME_VALUE_AS_TIMESTAMP_OBJECT))
            return _jdbcRs.getTime(column);
          //With the profile flag set, time values are fetched as timestamps
        case Types.TIMESTAMP:
          return _jdbcRs.getTimestamp(column);

        default: {
          return _jdbcRs.getObject(column);
        }
      }
    }
    catch (SQLException e) {
      _logger.log(THIS_CLASS, "getObject", "Failed to get column " + column + " JdbcType " + JdbcType.decodeTypeCode(fetchType));
      throw SqlUtil.createXQueryException("EX5400", ExtractorMessage.Messages, e);
    }
  }


  /**
   * Get current Jdbc-type from result-set
   *
   * @param column
   * @return the Jdbc-type
   * @throws XQueryException
   */
  final JdbcType getSqlType(int column) throws XQueryException {
    try {
      //The metadata is cached until the result set is closed or re-executed
      if (_jdbcRsMetaData == null)
        _jdbcRsMetaData = _jdbcRs.getMetaData();
      return new JdbcType(_jdbcRsMetaData.getColumnType(column));
    }
    catch (SQLException e) {
      throw SqlUtil.createXQueryException("EX5400", ExtractorMessage.Messages, e);
    }
  }

  final int getInt(int column) throws XQueryException {
    try {
      // Returns 0 for SQL NULL; use getIntAsInteger where null must be told apart.
      return _jdbcRs.getInt(column);
    }
    catch (SQLException e) {
      throw SqlUtil.createXQueryException("EX5400", ExtractorMessage.Messages, e);
    }
  }
  final Integer getIntAsInteger(int column) throws XQueryException {
    try {
      int val = _jdbcRs.getInt(column);
      
      //check if a null value, although a null value is not expected
      if (val == 0 && _jdbcRs.wasNull())
        return null;
      else
        return new Integer(val);
    }
    catch (SQLException e) {
      throw SqlUtil.createXQueryException("EX5400", ExtractorMessage.Messages, e);
    }
  }
  
  /**
   * Close the jdbc result-set
   * @throws XQueryException
   */
  protected void closeResultSet() throws XQueryException {
    //remove jdbc-redefined
    _jdbcRsMetaData = null;                    
    // The metadata is dropped even when no result set is open; if close throws, _jdbcRs and the
    // cursor state stay as they were. A second call does nothing.
    if (_jdbcRs != null) {
      try {
        _jdbcRs.close();
        //closed
        _cursorState = 6;
        _jdbcRs = null;
      }
      catch (SQLException e) {
        throw SqlUtil.createXQueryException("EX5501", ExtractorMessage.Messages, e);
      }
    }
  }
  
  /**
   * Close jdbc-statement
   * @throws XQueryException
   */
  protected void closeStmt(Statement stmt) throws XQueryException {
    // A null statement is ignored, so close works before a statement was ever created.
    if (stmt != null) {
      try {
        stmt.close();
      }
      catch (SQLException e) {
        throw SqlUtil.createXQueryException("EX5500", ExtractorMessage.Messages, e);
      }
    }
  }
  
  protected void logWarnings(Statement st) throws SQLException {
    // Warnings are read only when logging is on and are walked through the whole chain; they are
    // not cleared here.
    if (_logger.isLoggable()) {
      SQLWarning warning = st.getWarnings();
      while (warning != null) {
        _logger.log(THIS_CLASS, "logWarnings", "Error-code: " + warning.getErrorCode() + SqlConstants.EOL +
          "SQLState: " + warning.getSQLState() + SqlConstants.EOL +
          "Warning: " + warning.getMessage());
        warning = warning.getNextWarning();
      }
    }
  }
  
  
  protected void logException(SQLException e) {
    if (_logger.isLoggable()) {
      SQLException exp = e;
      while (exp != null) {
        _logger.log(THIS_CLASS, "logException", "Error-code: " + exp.getErrorCode() + SqlConstants.EOL +
          "SQLState: " + exp.getSQLState() + SqlConstants.EOL +
          "Warning: " + exp.getMessage());
        exp = exp.getNextException();
      }
    }
  }
  
  /**
   * Set querytimeout
   * @param statement
   * @throws SQLException
   */
  protected void setQueryTimeOut(Statement statement) throws SQLException {
    // Zero or a negative value leaves the driver default in place; JDBC treats a timeout of 0 as
    // no limit.
    if (_queryTimeOut > 0)
      statement.setQueryTimeout(_queryTimeOut);
  }
  
  
  /**
   * Assert that the value of each position is fetched once.
   * This is implemented by incrementing a counter pr position everytime its value is fetched. After
   * each position has been fetched, the counters are checked to see that the value at each
   * position is fetched once.
   * @return
   * @throws XQueryException
   */
  private boolean assertCheckValueNotFetchedTwice(MapItem[] map) throws XQueryException {
    
    // Returns true so the whole check can sit in an assert statement and vanish when assertions
    // are off.
    checkInitAssertCheckValueNotFetchedTwice();
    
    //Check that value for this position has not been fetched before
    for (int i = 0; i < map.length; i++) {
      // getPos is 1-based, so column 1 counts in slot 0; a column past the metadata count throws
      // ArrayIndexOutOfBoundsException.
      int pos = map[i].getPos() - 1;
      _assertCheckValueNotFetchedTwice[pos]++;
      assert _assertCheckValueNotFetchedTwice[pos] <= 1 : "Value for position " + (pos+1) + " is fetched " + _assertCheckValueNotFetchedTwice[pos] + " times " + map[i];
    }
    _assertTotalFetchCount += map.length;
    return true;
  }
  
  /**
   * Init counters for counting number of times values are fetched
   * @throws XQueryException
   */
  private void checkInitAssertCheckValueNotFetchedTwice() throws XQueryException {
    //Init on first call
    if (_assertCheckValueNotFetchedTwice == null) {
      try {
          // Sized once from the column count of the result set open at the first fetch; _jdbcRs
          // must already be executed.
          _assertCheckValueNotFetchedTwice = new int[_jdbcRs.getMetaData().getColumnCount()];
      }
      catch (SQLException e) {
        throw SqlUtil.createXQueryException("EX0006", ExtractorMessage.Messages, e);
      }
    }
  }
  
  /**
   * Check that a value is fetched only one time prior to the call .next() to position cursor at a
   * new row.
   * @return true when assert holds
   */
  private boolean assertCheckValueNotFetchedTwiceClearBeforeNext() {
    if (_assertCheckValueNotFetchedTwice != null) {
      for (int i = 0; i < _assertCheckValueNotFetchedTwice.length; i++) {
        // Any column fetched more than once for the finished row fails here before the counters
        // are zeroed.
        assert _assertCheckValueNotFetchedTwice[i] <= 1 : "Value for position " + (i+1) + " is fetched " + _assertCheckValueNotFetchedTwice[i] + " times"  ;
        //Reset counter
        _assertCheckValueNotFetchedTwice[i] = 0;
      }
    }
    return true;
  }
  
  /**
   * Resets the total-fetch-counter prior to executing the statement.
   * @return
   */
  protected final boolean assertCheckValueNotFetchedTwiceClearBeforeExecute() {
    _assertTotalFetchCount = 0;
    return true;
  }
  
  /**
   * Assert that the value of each position is fetched once.
   * This is implemented by incrementing a counter pr position everytime its value is fetched. After
   * each position has been fetched, the counters are checked to see that the value at each
   * position is fetched once.
   * @param pos - the position to fetch
   * @return true when assert holds
   * @throws XQueryException
   */
  protected final boolean assertCheckValueNotFetchedTwiceFetch(int pos) throws XQueryException {
    
    // For callers reading single columns outside fetchRow; pos is the 1-based column number and
    // counts toward the same per-row limit.
    checkInitAssertCheckValueNotFetchedTwice();
    
    _assertCheckValueNotFetchedTwice[pos-1]++;
    assert _assertCheckValueNotFetchedTwice[pos-1] <= 1 : "Value for position " + pos + " is fetched " + _assertCheckValueNotFetchedTwice[pos-1];
    _assertTotalFetchCount++;
    return true;
  }
  
 }
