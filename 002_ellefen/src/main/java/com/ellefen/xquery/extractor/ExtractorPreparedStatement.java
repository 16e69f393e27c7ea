package com.ellefen.xquery.extractor;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.extractor.resultset.TreeResultSetUpdate;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.PreparedXMLStatement;
import com.ellefen.xquery.xdbc.XMLResultSet;

/**
 * Prepared form of ExtractorStatement. When it belongs to an update batch, execution is driven by
 * that batch's mediator.
 */
public class ExtractorPreparedStatement extends ExtractorStatement implements PreparedXMLStatement
{

    ExtractorPreparedStatement(ExtractorConnection con) throws XQueryException
    {
        super(con);
        // This is Prepared Statement mediator
        _isPreparedStatement = true;
    }

    public ExtractorPreparedStatement(ExtractorConnection con,
             String   xquery) throws XQueryException
    {
        this(con);
        prepareXQuery(xquery, null);
    }

    /**
     * The batch is assigned before preparing, so the statement is already tied to it when
     * prepareXQuery runs.
     */
    public ExtractorPreparedStatement(ExtractorConnection con,
             Expression[] parseTree,
             ExtractorUpdateBatch batch) throws XQueryException
    {
        this(con);
        _updateBatch = batch;   // Update statement mediator
        prepareXQuery(null, parseTree);
    }

    /**
     * Does nothing when there is no tree result set. The temp-table path is tried first; only when
     * it declines is the value preprocessed and registered for both the view and tree strategies.
     */
    public void setObject(String variableName,
                          Object variableValue,
                          int baseTypeHint) throws XQueryException
    {
        validateObjectClose();
        resetAfterExecute();
        if (_currentTreeResultSet != null) 
        {
            int sqlType = _session.typeMapper.mapSpecialXSTypes(baseTypeHint);
            // Try to save it as an immediate variable. 
            // If not possible, must save value to temp-tables.
            if (!_sqlGlobalCollection.setExternalVariableTempTables(variableName, variableValue) )
            {
                // Preprocess value (select values from xml files, stream values, etc.)
                Object values = _sqlGlobalCollection.preprocessVariable(variableName, variableValue, sqlType);
                _sqlGlobalCollection.setExternalVariableViews(variableName, values);
                // Set also for tree strategy
                _currentTreeResultSet.setExternalVariable(variableName, values, 0, false);
            }
        }
    }

    public void addBatch() throws XQueryException
    {
        assert (!isUpdateQuery() ) : "Update stmts must be executed directly by mediator";
        validateObjectClose();
        resetAfterExecute();
        _sqlGlobalCollection.addBatch();
    }

    public XMLResultSet executeQuery() throws XQueryException
    {
        validateObjectClose();
        // An update in a batch takes the batch path and skips the commit check below.
        if ( _isUpdateQuery && isPartOfUpdateBatch() ) 
            return executeUpdateQueryUpdateBatch();
        resetAfterExecute();
        if (_currentTreeResultSet != null) 
        {
            try 
            {
                _sqlGlobalCollection.checkAndCommit();
                executeCurrentTreeResultsetInTransaction();
            }
            catch (XQueryException e) 
            {
                // reset parameters in case of error to allow re-use of 
                // the statement (especially when in streaming mode)
                if (_sqlGlobalCollection != null) 
                {
                    // A failure during cleanup is ignored so that the original exception
                    // propagates.
                    try { _sqlGlobalCollection.clearParameters(); } catch (XQueryException ex) { }
                }
                throw e;
            }
        }
        // State 3 marks an executed statement; resetAfterExecute closes its result set and drops
        // back to state 2 before the next use.
        _state = 3;
        return createResultSet();
    }

    protected XMLResultSet executeUpdateQueryUpdateBatch() throws XQueryException
    {
        resetAfterExecute();
        
        // create one batch entry per executeQuery() or executeUpdate() call if a batch has been sent since the last call
        if (_sqlGlobalCollection.hasExternalDataEntries())  
        {
           // defer batch index need to set only when batching
           if ( !_cacheExecutes ) 
           { 
               _currentTreeResultSet.setExternalVariable("defer", 
                                        new Integer(_sqlGlobalCollection.getCurrentBatchNumber()),
                                        0, false);
            }
            _sqlGlobalCollection.addBatch();               
       }
       
       // at this point no data entries exist, get ready to process execute or update
       if ( !_cacheExecutes && _currentTreeResultSet != null )
           executeCurrentTreeResultsetInTransaction();
       _hasCachedExecutes = true;
       _state = 3;
       _updateBatch.addExecute();
       return createResultSet();
    }

    public void resetAfterExecute() throws XQueryException
    {
        if ( _state == 3 )
        {
            // Get Collection ready for next execution, and free resources.
            if (_currentResultSet != null) 
            {
                _currentResultSet.close();
                _currentResultSet = null;
            }
            _state = 2;
        }
     }
    
    // operations on entire batch, called from the mediator
    protected void commitExecutes() throws XQueryException
    {
        assert( _isUpdateQuery && isPartOfUpdateBatch() ) ;
        assert( _state == 2 || _state == 3 );
        
        // No-op when nothing has executed since the last reset.
        if ( _hasCachedExecutes == false ) return;
        
        // because update statement consumed no batches from global collection, 
        // no check and commit will result in commit at the end of the batch
        _sqlGlobalCollection.checkAndCommit();  
        // With cached executes, _hasCachedExecutes stays true and parameters are kept.
        if (!_cacheExecutes && _currentTreeResultSet != null) 
        {
            // commit pending updates
            ((TreeResultSetUpdate) _currentTreeResultSet).commitExecutes();
            _hasCachedExecutes = false;
            _sqlGlobalCollection.clearParameters();
        }
    }

    protected void executeDeferredFetch() throws XQueryException
    {
        assert( _isUpdateQuery && isPartOfUpdateBatch() ) ;
        assert( _state == 2 || _state == 3 );
        
        if ( _hasCachedExecutes == false ) return;
        
        _sqlGlobalCollection.checkAndCommit();
        if (_currentTreeResultSet != null) 
        {
            ((TreeResultSetUpdate) _currentTreeResultSet).executeDeferredCacheValues();
        }
    }

    protected void executeDeferredUpdate() throws XQueryException
    {
        assert( _isUpdateQuery && isPartOfUpdateBatch() ) ;
        assert( _state == 2 || _state == 3 );
        
        if ( _hasCachedExecutes && _currentTreeResultSet != null) 
            ((TreeResultSetUpdate) _currentTreeResultSet).executeDeferredUpdates();
        // The reset runs even when nothing was cached.
        resetUpdateBatchStmt();
    }

    /**
     * Drops all batches and the open result set and returns to state 2.
     */
    protected void resetUpdateBatchStmt() throws XQueryException
    {
        assert( _isUpdateQuery && isPartOfUpdateBatch() ) ;
               
        if (_currentResultSet != null) 
        {
            _currentResultSet.close();
            _currentResultSet = null;
        }
        // remove all batches from collections
        _sqlGlobalCollection.clearParameters();
                
        if (_currentTreeResultSet != null) 
        {
            _currentTreeResultSet.closeCurrentResultSet(); // close in the tree
        }

        _hasCachedExecutes = false;
        _state = 2;
    }

    // these should not be used
    public XMLResultSet   executeQuery(String             query)      throws XQueryException
    {
        // Prepared statements run only their prepared query; both overloads always throw EX0054.
        throw new XQueryException("EX0054", ExtractorMessage.Messages, "executeQuery()");
    }

    public XMLResultSet   executeQuery(Expression[] parseTrees) throws XQueryException
    {
        throw new XQueryException("EX0054", ExtractorMessage.Messages, "executeQuery()");
    }

}
