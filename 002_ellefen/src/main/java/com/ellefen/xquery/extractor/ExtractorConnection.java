/*
 * Wraps a JDBC connection as an XML connection: it binds itself to an ExtractorSession, validates
 * a license before creating statements, tracks open statements, and maps commit, rollback and
 * autocommit onto JDBC. Sub-transactions for one statement are built either by switching JDBC
 * autocommit off for a while (in autocommit mode) or by a savepoint (in manual mode when the SQL
 * profile supports savepoints). startSubTransaction must come before commitSubTransaction or
 * rollbackSubTransaction. close returns at once on repeat calls and otherwise tears down
 * statements, the open transaction, the temp table, the JDBC connection and the session, in that
 * order, logging and skipping failures. The key and count generators are synchronized.
 */
package com.ellefen.xquery.extractor;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.metadata.XQueryMetaData;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.PreparedXMLStatement;
import com.ellefen.xquery.xdbc.XMLConnection;
import com.ellefen.xquery.xdbc.XMLStatement;
import com.ellefen.xquery.xdbc.XMLUpdateBatch;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;

public class ExtractorConnection implements XMLConnection {	
    
	/**
	 * Built lazily the first time manual mode is set on a profile with temp tables, then reused.
	 */
	private ExtractorPragma ep = null;
	
    // Data
    private Connection _jdbcConnection;
    /**
     * Savepoint of the current sub-transaction in manual mode; null while none is active.
     */
    private Savepoint _subTransactionSavepoint = null;
    private ExtractorSession _session;
    /**
     * Once true, every method that calls validateObjectClose throws EX0064.
     */
    private boolean _isClosed = false;
    /**
     * These three counters start at 0 and are handed out post-increment by the synchronized
     * getters below.
     */
    private int _tempTableUniqueKey = 0;
    private int _nrOfExecute = 0;
    private int _uDbObjectId = 0;
    private ExtractorLicense _license = null;
    

    // autoCommit
    private boolean 	_autoCommit = true;
    
    // XQuery Statement
    private List _activeStatementList = new ArrayList();
        
    public ExtractorConnection(Connection conn, ExtractorSession session) throws XQueryException {
        _session = session;
        // Back-reference so the session can reach this connection.
        _session.extrConn = this;
        _jdbcConnection = conn;
        _license = new ExtractorLicense(conn);
    }

    public Connection getJDBCConnection() {
        return _jdbcConnection;
    }
    
    public ExtractorSession getSession() {
        return _session;
    }
    
    /*
     * See also XMLConnection.close()
     */
    public void close() throws XQueryException {
        if (_isClosed) return;
        
        _session.counters.logCounters();
        
        // Iterating from the end keeps the loop valid if closing a statement removes it from this
        // list through statementClosed.
        for (int i = _activeStatementList.size() -1; i > -1 ; i--) {
        	XMLStatement stmt = (XMLStatement)_activeStatementList.get(i);
        	try {
        		stmt.close();
        	}
        	catch (Exception e) {
        		LogManager.getInstance().comEllefenXqueryExtractor.log("ExtractorConnection", "close", "Ignoring exception:" + e);
        	}
        }
        _activeStatementList = null;

        // In manual mode, uncommitted work is rolled back and autocommit restored before the
        // connection goes away.
        if (!_autoCommit) {
            try {
                rollback();
            } catch (XQueryException e) {
                LogManager.getInstance().comEllefenXqueryExtractor.log("ExtractorConnection", "close", "Ignoring exception:" + e);
            }
            
            try {
                setAutocommit(true);
            } catch (XQueryException e) {
                LogManager.getInstance().comEllefenXqueryExtractor.log("ExtractorConnection", "close", "Ignoring exception:" + e);
            }
        }
        
        try {
        	// Runs while the JDBC connection is still open.
        	_session.counters.logTempTable();
            _session.factory.dropTempTable(_session);
        } catch (XQueryException e) {
        	LogManager.getInstance().comEllefenXqueryExtractor.log("ExtractorConnection", "close", "Ignoring exception:" + e);
        }
        
        try {
        	_jdbcConnection.close();
        	_jdbcConnection = null;
        } catch (SQLException e) {
        	LogManager.getInstance().comEllefenXqueryExtractor.log("ExtractorConnection", "close", "Ignoring exception:" + e);
        }
        
        _session.close();
        _session = null;
        // Set last so that the rollback and setAutocommit calls above still pass
        // validateObjectClose.
        _isClosed = true;
    }

    public boolean unlock(String string) {
        return _license.setPassword(string);
    }
    
    public boolean isClosed() {
        return _isClosed;
    }

    /**
     * Returns false if this connection or the underlying JDBC
     * connection has been closed.
     */
    public boolean isAlive() {
        if (isClosed()) return false;

        try {
            // A failing isClosed check on the driver also counts as not alive.
            return ! _jdbcConnection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Each factory checks the license, then the closed state, registers the new statement for
     * close and bumps a session counter.
     */
    public XMLStatement createStatement() throws XQueryException {
        _license.validateLicense();
        validateObjectClose();
        ExtractorStatement statement = new ExtractorStatement(this);
        _activeStatementList.add(statement);
  
        _session.counters.addDirectStmt();
        return statement;
    }

    public PreparedXMLStatement prepareStatement(String sqlFragment) throws XQueryException {
        _license.validateLicense();
        validateObjectClose();        
        ExtractorPreparedStatement prepStmt = new ExtractorPreparedStatement(this, sqlFragment);
        _activeStatementList.add(prepStmt);
        
        _session.counters.addPreparedStmt();
        return prepStmt;
    }
    
    public PreparedXMLStatement prepareStatement(Expression[] parsedExpr) throws XQueryException {
        // Delegates with no update batch.
        return prepareStatement(parsedExpr, null);
    }

    public PreparedXMLStatement prepareStatement(Expression[] parsedExpr, ExtractorUpdateBatch updateBatch) throws XQueryException {
        _license.validateLicense();
        validateObjectClose();
        ExtractorPreparedStatement prepStmt = new ExtractorPreparedStatement(this, parsedExpr, updateBatch);
        _activeStatementList.add(prepStmt);
        
        _session.counters.addPreparedStmt();
        return prepStmt;        
    }
    
    
    public XMLUpdateBatch createXMLUpdateBatch() throws XQueryException {
        _license.validateLicense();
        validateObjectClose();
        // Unlike statements, the update batch is not added to the active list, so close does not
        // close it.
        return new ExtractorUpdateBatch( this );
    }

    public XQueryMetaData getXQueryMetaData() throws XQueryException {
        validateObjectClose();
        assert _session.metadata != null;
        return _session.metadata;
    }
    
    boolean getAutocommit() {
        return _autoCommit;
    }
    
    /*
     * See also XMLConnection.setAutocommit(autocommit)
     */
    
    public void setAutocommit(boolean autocommit) throws XQueryException {
    	
        validateObjectClose();

        if (		   ( autocommit == false ) 
        		&& _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_TEMPTABLE)) {

        	if (ep == null) {
        		ep = new ExtractorPragma(_session);
        		ep.syncWithStaticContext(new StaticContext());
        	}
            _session.factory.checkTempTable(_session, ep);
        }
        
        this._autoCommit = autocommit;

        try {
            
            // If JDBC is already in manual mode, its pending work is committed before the mode
            // changes, so any mode switch ends the open transaction.
            if(_jdbcConnection.getAutoCommit() == false) {
                _jdbcConnection.commit();
            }
            _jdbcConnection.setAutoCommit(autocommit);

        }
        catch (SQLException sqle) {
        	LogManager.getInstance().comEllefenXqueryExtractor.log("SQL Error setting Autocommit to " + autocommit + ".");
            throw SqlUtil.createXQueryException("EX5503", ExtractorMessage.Messages, sqle);
        }
    }
    
    public void commit() throws XQueryException {
        validateObjectClose();
        
        try {
            _jdbcConnection.commit();
        }
        catch (SQLException sqle) {
            LogManager.getInstance().comEllefenXqueryExtractor.log("SQL Error on commit().");
            throw SqlUtil.createXQueryException("EX5503", ExtractorMessage.Messages, sqle);
        }            
    }
    
    public void rollback() throws XQueryException {
        validateObjectClose();
        
        try {
            _jdbcConnection.rollback();
        }
        catch (SQLException sqle) {
            LogManager.getInstance().comEllefenXqueryExtractor.log( "SQL Error on rollback().");
            throw SqlUtil.createXQueryException("EX5503", ExtractorMessage.Messages, sqle);
        }          
    }
    /**
     * In autocommit mode, JDBC autocommit is turned off so the statement's steps form one
     * transaction. In manual mode with savepoints, a named savepoint is set. In manual mode
     * without savepoints, nothing happens and the work joins the caller's transaction.
     */
    protected void startSubTransaction() throws XQueryException {
         
        validateObjectClose();
        try {
            if(_autoCommit) {
            	assert _jdbcConnection.getAutoCommit();
                _jdbcConnection.setAutoCommit(false);
            }
            else if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_SAVEPOINTS)) {
            	assert !_jdbcConnection.getAutoCommit();
            	assert _subTransactionSavepoint == null;
            	_subTransactionSavepoint = _jdbcConnection.setSavepoint("DDTEKXQuery");
            }
        }
        catch (SQLException e) {
            LogManager.getInstance().comEllefenXqueryExtractor.log("startSubTransaction(): fatal SQL Error starting subtransaction.");
            throw SqlUtil.createXQueryException("EX5503", ExtractorMessage.Messages, e);
        }        
    }
 
    /**
     * Mirrors startSubTransaction: commit and restore autocommit, or release the savepoint; manual
     * mode without savepoints does nothing.
     */
    protected void commitSubTransaction() throws XQueryException {
        
        validateObjectClose();
        try {
        	assert !_jdbcConnection.getAutoCommit();
            if(_autoCommit) {
            	assert _subTransactionSavepoint == null;
                _jdbcConnection.commit();
                _jdbcConnection.setAutoCommit(true);
            }
            else if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_SAVEPOINTS)) {
            	
            	assert (_subTransactionSavepoint != null);
            	_jdbcConnection.releaseSavepoint(_subTransactionSavepoint);
            	_subTransactionSavepoint = null;
            }
        }
        catch (SQLException e) {
            LogManager.getInstance().comEllefenXqueryExtractor.log("commitSubTransaction(): fatal SQL Error committing subtransaction.");
            throw SqlUtil.createXQueryException("EX5503", ExtractorMessage.Messages, e);
        }        
    }
 
    /**
     * Unlike the commit path, the savepoint may already be null here. A SQLException is logged,
     * not thrown, and the savepoint is cleared in every path so a later start is not blocked.
     */
    protected void rollbackSubTransaction() throws XQueryException {
        
        validateObjectClose();
        try {
        	assert !_jdbcConnection.getAutoCommit();
            if(_autoCommit) {
            	assert _subTransactionSavepoint == null;
                _jdbcConnection.rollback();
                _jdbcConnection.setAutoCommit(true);
            }
            
            else if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_SAVEPOINTS)) {
            
                if (_subTransactionSavepoint != null)
                    _jdbcConnection.rollback(_subTransactionSavepoint);
                
                _subTransactionSavepoint = null;
            }
            
        }
        catch (SQLException e) {
            _subTransactionSavepoint = null;
            LogManager.getInstance().comEllefenXqueryExtractor.log("rollbackSubTransaction(): fatal SQL Error committing subtransaction: " + e.getMessage());
        }        	    	
    }
    private void validateObjectClose() throws XQueryException {
        if (_isClosed) throw new XQueryException("EX0064", ExtractorMessage.Messages);
    }

    public Statement createJDBCStatement() throws SQLException {
        // Plain forward-only, read-only statements for direct JDBC use.
        return _jdbcConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    void statementClosed (XMLStatement stmt) {
        _activeStatementList.remove(stmt);
    }
    
    /**
     * Post-increment: the first call returns 0, the next 1, and so on.
     */
    public synchronized int getUniqueTempTableKey() {
        return _tempTableUniqueKey++;
    }
    
    public synchronized int getUniqueNrOfExecuteCount() {
        return _nrOfExecute++;
    }
    
    public synchronized int getUniqueDBObjectID() {
        return _uDbObjectId++;
    }

	/**
	 * Support checks are delegated to CheckSupportedBeforeNormalization, the first with this
	 * session.
	 */
	public boolean supportsExpression(Expression expr) throws XQueryException {
		return CheckSupportedBeforeNormalization.isExpressionSupported(expr, getSession());
	}

	public boolean supportsXqType(XQType type) throws XQueryException {
		return CheckSupportedBeforeNormalization.isXqTypeSupported(type);
	}
    
	/*
	 * @see com.ellefen.xquery.xdbc.XMLConnection#supportsTempTable()
	 */
	public boolean supportsTempTable() throws XQueryException {
		// Answered from the session's SQL profile, not from the driver.
		return _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_TEMPTABLE); 
	}

}
