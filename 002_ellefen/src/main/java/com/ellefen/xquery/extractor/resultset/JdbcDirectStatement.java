/*
 * Runs SQL text that has no bind markers through a plain JDBC Statement created at execute time,
 * so prepare does nothing and binding variables is rejected. execute and executeUpdate each create
 * a statement on the shared connection, run the fragment's SQL text and mark the fragment
 * prepared. SQL failures are logged with the failing text and rethrown as XQueryExceptions. close
 * releases the result set and statement, so execute can run again.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.ExtractorConnection;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.XQueryException;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Jdbc statement that uses the Jdbc-Statement Interface
 */

class JdbcDirectStatement extends JdbcStatement {
  
  /**
   * Null until execute or executeUpdate creates it, and again after close; execute treats a
   * non-null value as a second execute without close.
   */
  private Statement _jdbcStatement = null;
  
  protected JdbcDirectStatement(ExtractorConnection connection, SqlFragment sql, int queryTimeOut, boolean isPlanexplainQuery) throws XQueryException  {
    super(connection, sql, queryTimeOut, isPlanexplainQuery);
    //If we have bind-markers in the sql-statement this is an error
    if (_sql.hasBindMarkers()) {
      // Values can only be bound through the prepared variant, so SQL with markers cannot run
      // here.
      throw new XQueryException("EX0047", ExtractorMessage.Messages);
    }
  }
  
  
  void prepare() throws XQueryException {
  }
  
  
  void execute() throws XQueryException {
    
    try {
      if (_jdbcStatement != null) {
        throw new XQueryException("EX0006", ExtractorMessage.Messages);
      }
      _jdbcStatement = _jdbcConnection.createStatement();
      // The base class sets the timeout only when it is positive; zero or less leaves the driver
      // default.
      setQueryTimeOut(_jdbcStatement);
      
      _jdbcRs = _jdbcStatement.executeQuery(_sql.getSqlStmt().toString());
      // Reached only after executeQuery succeeds, so a failing statement is never marked done.
      _sql.prepareDone();
      //cursor positioned before the first row
      _cursorState = 2;
      
      logWarnings(_jdbcStatement);
      return;
    }
    catch (SQLException e) {
      _logger.log("Failing sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
      logException(e);
      throw SqlUtil.createXQueryException("EX5300", ExtractorMessage.Messages, e);
    }
  }

  int executeUpdate() throws XQueryException {
    
    try {
      _jdbcStatement = _jdbcConnection.createStatement();
      int rows = _jdbcStatement.executeUpdate(_sql.getSqlStmt().toString());
      
      if (_logger.isLoggable())
        _logger.log(JdbcPreparedStatement.class.getSimpleName(), "executeUpdate", "UpdateCount: " + rows + "\n" + _sql.getSqlStmt());
      
      _sql.prepareDone();
      
      logWarnings(_jdbcStatement);
      
      return rows;
    }
    catch (SQLException e) {
      _logger.log("Failing sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
      logException(e);
      throw SqlUtil.createXQueryException("EX5300", ExtractorMessage.Messages, e);
    }
  }

  void setVariable(String varName, int keyPart, Object value, boolean cacheValue) throws XQueryException  {
    throw new XQueryException("EX0006", ExtractorMessage.Messages);
  }
  
  
  void setCachedVariables() throws XQueryException  {
    throw new XQueryException("EX0006", ExtractorMessage.Messages);
  }
  

  
  void close() throws XQueryException {
    
    closeResultSet();
    // The result set is closed before its statement, and clearing the field lets a later execute
    // create a new statement.
    closeStmt(_jdbcStatement);
    _jdbcStatement = null;
  }
}
