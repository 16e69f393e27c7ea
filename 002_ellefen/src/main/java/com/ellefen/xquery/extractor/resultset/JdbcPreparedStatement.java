/*
 * Runs SQL through a JDBC PreparedStatement so values can be bound to its markers. prepare creates
 * the statement from the fragment's SQL text and must run before execute, executeUpdate, addBatch,
 * executeBatch or any non-cached bind, since they all use the field it sets. setVariable finds
 * markers by variable name and either binds a value at the marker's position or caches it on the
 * marker; setCachedVariables later binds the cached values. bindValue maps some type codes to
 * standard JDBC types before setObject. close releases the result set and statement, which lets
 * prepare run again.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.ExtractorConnection;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.algebra.nodes.ExternalVariable;
import com.ellefen.xquery.extractor.resultset.events.NodeId;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment.Marker;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.XQueryException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Jdbc statement that uses the Jdbc-PreparedStatement Interface
 */
class JdbcPreparedStatement extends JdbcStatement {
  
  /**
   * Set by prepare and cleared by close; prepare asserts it is null, so re-preparing needs a close
   * first.
   */
  private PreparedStatement _jdbcPreparedStatement = null;
  
  protected JdbcPreparedStatement(ExtractorConnection connection, SqlFragment sql, int queryTimeOut, boolean isPlanexplainQuery) {
    super(connection, sql, queryTimeOut, isPlanexplainQuery);
  }
  
  
  void prepare() throws XQueryException  {
    //The Jdbc-statement is closed before re-prepare
    assert _jdbcPreparedStatement == null;
    
    try {
      
      _jdbcPreparedStatement = _jdbcConnection.prepareStatement(_sql.getSqlStmt().toString());
      setQueryTimeOut(_jdbcPreparedStatement);
      
      logWarnings(_jdbcPreparedStatement);
      
      //For explain-plan queries "prepareDone" is not called here
      if (!_isPlanexplainQuery)
        _sql.prepareDone();
    }
    catch (SQLException e) {
      _logger.log("Failing sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
      logException(e);
      // Prepare failures use their own code, EX5100, while execution failures below use EX5300.
      throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, e);
    }
  }
  
  
  void execute() throws XQueryException {
    // Wrapped in assert, so resetting the total fetch counter happens only when assertions are
    // enabled.
    assert assertCheckValueNotFetchedTwiceClearBeforeExecute();
    
    try {
      // Re-executing reuses the prepared statement with whatever values are currently bound; the
      // cached metadata is dropped so getSqlType reads it from the new result set.
      _jdbcRs = _jdbcPreparedStatement.executeQuery();
      //cursor positioned before the first row
      _cursorState = 2;
      //remove jdbc-redefined
      _jdbcRsMetaData = null;
      
      logWarnings(_jdbcPreparedStatement);
    }
    catch (SQLException e) {
      _logger.log("Failing sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
      logException(e);
      throw SqlUtil.createXQueryException("EX5300", ExtractorMessage.Messages, e);
    }
  }
  
  
  int executeUpdate() throws XQueryException {
    
    try {
      int rows = _jdbcPreparedStatement.executeUpdate();
      
      if (_logger.isLoggable())
        _logger.log(JdbcPreparedStatement.class.getSimpleName(), "executeUpdate", "UpdateCount: " + rows + "\n" + _sql.getSqlStmt());
      
      logWarnings(_jdbcPreparedStatement);
      
      return rows;
    }
    catch (SQLException e) {
      _logger.log("Failing sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
      logException(e);
      throw SqlUtil.createXQueryException("EX5300", ExtractorMessage.Messages, e);
    }
  }
  
  
  /**
   * Adds the currently bound parameter values as one batch entry, so values must be bound before
   * each call.
   */
  void addBatch() throws XQueryException {
    
    try {
      _jdbcPreparedStatement.addBatch();
    }
    catch (SQLException e) {
      _logger.log("Failing addBatch on sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
      logException(e);
      throw SqlUtil.createXQueryException("EX5300", ExtractorMessage.Messages, e);
    }
  }
  
  
  void executeBatch() throws XQueryException {
    
    try {
      int rows[] =_jdbcPreparedStatement.executeBatch();
      logWarnings(_jdbcPreparedStatement);
      
      if (_logger.isLoggable()) {
        // The sum is built only for logging, e.g. per-entry counts {1, 2, 0} are logged as
        // UpdateCount: 3.
        int totUpdateCount = 0;
        for (int count: rows)
          totUpdateCount += count;
        _logger.log(JdbcPreparedStatement.class.getSimpleName(), "executeUpdate", "UpdateCount: " + totUpdateCount + "\n" + _sql.getSqlStmt());
      }
    }
    catch (SQLException e) {
      _logger.log("Failing executeBatch on sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
      logException(e);
      throw SqlUtil.createXQueryException("EX5300", ExtractorMessage.Messages, e);
    }
  }
  
  
  /**
   * Binds the value to a bindmarker
   *
   * @param varName    - varName of the variable
   * @param keyPart    - Identify the keyvalue for the variable
   * @param value      - the value to bind
   * @param cacheValue - If set to true then value is cached but not bind to the bindmarker
   * @throws XQueryException is thrown if the value cannot be bound.
   */
  void setVariable(String varName, int keyPart, Object value, boolean cacheValue) throws XQueryException  {
    
    String debugVarName = varName;
    // Each marker's list index i is used as JDBC parameter i + 1 in bindValue.
    List<Marker> markers = _sql.getBindMarkerInfoJdbcSetXXX();
    //If no bindvalues then return
    if (markers != null) {
      
      //Try to sync marker with physical marker in jdbc-statement
      for (int i = 0, len = markers.size(); i < len; i++) {
        Marker marker = markers.get(i);
        // Several markers can share one variable name, and the loop does not stop at the first
        // match, so every matching marker is bound.
        if (marker.getVarName().equals(debugVarName)) {
          ExternalVariable externalVariable = marker.getExternalVariable();
          switch (externalVariable.getVarType()) {
            case ExternalVariable.EXTERNAL_BINDMARKER_ATOMIC:
            case ExternalVariable.INTERNAL_BATCH_ITERATION:
              if (externalVariable.getIsXMLCOLUpdateValue()) {
                assert value instanceof String;
                // An empty string for an XML column update value is bound as NULL, e.g. "" becomes
                // null while "a" is kept.
                value = ((String)value).length() == 0 ? null :  value;
              }
              bindValue(marker, i, value, cacheValue);
              break;
            case ExternalVariable.EXTERNAL_BINDMARKER_ROWELEMENT:
              //Value is a single NodeId
              if (value != null) {
                assert value instanceof NodeId;
                assert ((NodeId)value).getKeysValues().length == 1;
                // The NodeId holds one key row and the marker's key part selects the column, e.g.
                // keys [[10, 20]] with key part 1 bind 20.
                Object keyVal = ((NodeId)value).getKeysValues()[0][marker.getKeyPart()];
                assert ((NodeId)value).getTreeId() == externalVariable.getTreeId() : "NodeId-value doesn't match type-declaration of the external element";
                bindValue(marker, i, keyVal, cacheValue);
              }
              else {
                // A null node binds NULL to every marker of the variable, whatever its key part.
                bindValue(marker, i, null, cacheValue);
              }
              break;
            case ExternalVariable.INTERNAL_BINDMARKER_NL:
            case ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE:
              //Only the marker for the requested key part is bound
              if (marker.getKeyPart() == keyPart)
                bindValue(marker, i, value, cacheValue);
              break;
            default:
              assert false;
          }
        }
      }
    }
  }
  
  
  /**
   * Binds each marker that holds a cached value at its own position, passing cacheValue false so
   * the value reaches the statement; markers without a value keep whatever the statement already
   * has bound.
   */
  void setCachedVariables() throws XQueryException  {
    List<Marker> markers = _sql.getBindMarkerInfoJdbcSetXXX();
    //If no bindvalues then return
    if (markers != null) {
      //Try to sync marker with physical marker in jdbc-statement
      for (int i = 0, len = markers.size(); i < len; i++) {
        Marker marker = markers.get(i);
        if (marker.isValueSet()) {
          bindValue(marker, i, marker.getValue(), false);
        }
      }
    }
  }
  
  
  
  /**
   * With cacheValue true the value is only stored on the marker and the statement is not touched,
   * so this also works before prepare; otherwise the value goes to setObject at position markerPos
   * + 1.
   */
  private void bindValue(Marker marker, int markerPos, Object value, boolean cacheValue) throws XQueryException {
    if (cacheValue)
      marker.setValue(value);
    else {
      try {
        int type = marker.getJdbcTypeCode();
        //Map extended type codes to standard jdbc types
        switch (type) {
          case Types.BOOLEAN:
            type = Types.BIT;
            break;
          case 3001:
            type = Types.CHAR;
            break;
          case 3002:
            type = Types.VARCHAR;
            break;
          case 3004:
            type = Types.CLOB;
            break;
          case 4000:
            type = Types.CLOB;
            break;
          default:
            break;
        }
       
          if (_logger.isLoggable()) {
          }
       // For OTHER the driver picks the SQL type from the Java value; any other code is passed as
       // the target SQL type.
       if (type == Types.OTHER)
         _jdbcPreparedStatement.setObject(markerPos + 1, value);
       else
         _jdbcPreparedStatement.setObject(markerPos + 1, value, type);
      }
      catch (SQLException e) {
        _logger.log(JdbcPreparedStatement.class.getSimpleName(), "bindValue", "Unable to bind value for bindmarker " + (markerPos + 1) + " value: " + (value == null ? null : value));
        logException(e);
        throw SqlUtil.createXQueryException("EX5101", ExtractorMessage.Messages, e);
      }
    }
  }
  
  void close() throws XQueryException {
    
    closeResultSet();
    // The result set is closed before its statement, and clearing the field satisfies the null
    // assertion in the next prepare.
    closeStmt(_jdbcPreparedStatement);
    _jdbcPreparedStatement = null;
  }
 
}
