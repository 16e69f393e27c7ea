/*
 * Runs a set of JDBC update statements at the points in a result set's life that each statement's
 * execute-at code names: at prepare time, once per row, in two deferred passes, at the end of each
 * result and on close. The caller follows a fixed order: prepare(), then setExternalVariable() and
 * execute() for each row, with commitExecutes() to send pending rows, then
 * executeDeferredCacheValues() and executeDeferredUpdates(), then closeCurrentResultSet() and
 * finally close(). The _state field records how far this order has gone, and the asserts check it.
 * Per-row statements are batched, run one row at a time, or, when they bind no values, counted and
 * replayed.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;

class DirectUpdateSQL extends UpdateSQL {
    /**
     * The numeric order matters: closeCurrentResultSet treats every state from EXECUTED upward,
     * both deferred states included, as having run rows.
     */
    protected static final int INIT = 1;
    protected static final int PREPARED = 2;
    protected static final int EXECUTED = 3;
    protected static final int EXECUTE_DEFERED_FETCH = 4;
    protected static final int EXECUTE_DEFERED_UPDATE = 5;
    protected static final int CLOSED = 6;
    
    /**
     * Holds every statement, whatever its execute-at code; the phase methods pick out the ones
     * whose code matches their phase.
     */
    private final JdbcStatement[] _updateSQL;
    private final int _batchSize;
    private int _state;
    /**
     * Counts rows executed but not yet sent by commitExecutes(); executeDeferredCacheValues()
     * requires it to be back at zero.
     */
    private int _currentBatch;

    private boolean _updateExecWithoutBindMarkers = false;
    /**
     * Counts rows seen by execute() while the per-row statements have no bind markers;
     * commitExecutes() runs each such statement this many times and then resets the count.
     */
    private int _updateExecWithoutBindMarkersNrCached = 0; 

    public DirectUpdateSQL(JdbcStatement updateSQL[], int batchsize)
    {
        assert(updateSQL != null && updateSQL.length > 0);
        
        _updateSQL = updateSQL;
        // The flag becomes true only if every per-row (code 2) statement has no bind markers; the
        // loop stops at the first one that has them. Rows are then only counted in execute() and
        // replayed in commitExecutes().
        boolean hasBindMarkers = false;
        for (int i = 0; i < _updateSQL.length && !hasBindMarkers; i ++) {
            if (_updateSQL[i]._sql.getExecuteAt() == SqlFragment.EXEC) {
                List bindMarkersInfo = _updateSQL[i]._sql.getBindMarkerInfoJdbcSetXXX();
                hasBindMarkers = bindMarkersInfo != null && !bindMarkersInfo.isEmpty();
                _updateExecWithoutBindMarkers = !hasBindMarkers;
            }
        }
        
        _state = INIT;
        
        _batchSize = batchsize;
    }
   
    public void closeCurrentResultSet() throws XQueryException {
        // Cleanup statements run only if at least one row phase happened, so a result closed
        // straight after prepare() skips them. Either way the object returns to PREPARED so the
        // next result can start.
        if (_state >= EXECUTED) {
            // Execute deferred updates.
            for (int index = 0; index < _updateSQL.length ; index ++) {
                if (_updateSQL[index]._sql.getExecuteAt() == SqlFragment.CLEANUP_EXECUTE) {
                    _updateSQL[index].executeUpdate();
                }    
            }            
        }
        _state = PREPARED;
        _currentBatch = 0;
    }

    public void close() throws XQueryException
    {
        for (int index = 0; index < _updateSQL.length; index ++) {
            // Statement-level cleanup runs just before that statement is closed, and is skipped if
            // prepare() was never reached.
            if (_state >= PREPARED && _updateSQL[index]._sql.getExecuteAt() == SqlFragment.CLEANUP_STMT) {
                _updateSQL[index].executeUpdate();
            }
           _updateSQL[index].close();
        }
        _state = CLOSED;
    }

    public void freeze(TreeResultSetImpl father) throws XQueryException {
    }

    public void prepare() throws XQueryException {
        assert _state == INIT;
        
        for (int index = 0; index < _updateSQL.length ; index ++) {
            _updateSQL[index].prepare();
            
            assert _updateSQL[index]._sql.getExecuteAt() != 0;
            // Every statement is prepared first, and the ones marked for prepare time also run
            // here, once, before any row.
            if (_updateSQL[index]._sql.getExecuteAt() == SqlFragment.PREPARE) {
                _updateSQL[index].executeUpdate();
            }
        }

        _state = PREPARED;
    }

    public void execute() throws XQueryException {
        assert _state == PREPARED || _state == EXECUTED;

        if (_updateExecWithoutBindMarkers) {
            _updateExecWithoutBindMarkersNrCached ++;
        } else {
            // With a batch size above 1, each per-row statement queues the current row. Otherwise
            // the row is only marked pending, and the assert requires commitExecutes() between
            // rows, since each statement holds the bindings of one row only.
            if (_batchSize > 1) {
                for (int index = 0; index < _updateSQL.length; index ++) {
                    if (_updateSQL[index]._sql.getExecuteAt() == SqlFragment.EXEC) {
                        ((JdbcPreparedStatement) _updateSQL[index]).addBatch();
                    }    
                }
                _currentBatch ++;
            } else {
                assert _currentBatch == 0;
                _currentBatch ++;
            } 
        }
        _state = EXECUTED;
    }

    public void commitExecutes() throws XQueryException {
        assert _state == EXECUTED || _state == PREPARED;

        // Example: 3 counted rows and 2 per-row statements give 6 executeUpdate calls, one
        // statement repeated for all rows before the next. The batch size only selects batching
        // versus direct execution; rows are sent whenever this method is called, not when a batch
        // fills.
        if (_updateExecWithoutBindMarkersNrCached > 0) {
            assert _updateExecWithoutBindMarkers;
            for (int i = 0; i < _updateSQL.length; i ++) {
                if (_updateSQL[i]._sql.getExecuteAt() == SqlFragment.EXEC) {
                    for (int j = 0; j < _updateExecWithoutBindMarkersNrCached; j ++) {
                        ((JdbcPreparedStatement) _updateSQL[i]).executeUpdate();
                    }
                }    
            }
            _updateExecWithoutBindMarkersNrCached = 0;
        } else {
            if (_currentBatch > 0) {
                if (_batchSize <= 1) {
                    for (int index = 0; index < _updateSQL.length; index ++) {
                        if (_updateSQL[index]._sql.getExecuteAt() == SqlFragment.EXEC) {
                            ((JdbcPreparedStatement) _updateSQL[index]).executeUpdate();
                        } 
                    }
                } else {
                    for (int index = 0; index < _updateSQL.length; index ++) {
                        if (_updateSQL[index]._sql.getExecuteAt() == SqlFragment.EXEC) {
                            ((JdbcPreparedStatement) _updateSQL[index]).executeBatch();
                        } 
                    }
                }
                _currentBatch = 0;
            }
        }
    }

    public void executeDeferredCacheValues() throws XQueryException {
        assert _state == EXECUTED || _state == PREPARED;
        // Pending rows must have been sent by commitExecutes() before the deferred passes start.
        assert _currentBatch == 0;

        // Execute deferred cache-value statements.
        for (int index = 0; index < _updateSQL.length ; index ++) {
            if (_updateSQL[index]._sql.getExecuteAt() == SqlFragment.EXEC_DEFERRED_FETCH) {
                _updateSQL[index].executeUpdate();
            } 
        }
        
        _state = EXECUTE_DEFERED_FETCH;
    }

    public void executeDeferredUpdates() throws XQueryException {
        // Allowed only right after executeDeferredCacheValues(), so deferred fetches always come
        // before deferred updates.
        assert _state == EXECUTE_DEFERED_FETCH;
        
        // Execute deferred updates.
        for (int index = 0; index < _updateSQL.length ; index ++) {
            if (_updateSQL[index]._sql.getExecuteAt() == SqlFragment.EXEC_DEFERRED_UPDATE) {
                _updateSQL[index].executeUpdate();
            } 
        }
        _state = EXECUTE_DEFERED_UPDATE;
    }
    
    /**
     * Sets a variable in each update statement.
     */
	public void setExternalVariable (String name, Object value, int keyPart, boolean cacheValue)
					throws XQueryException {
        // Allowed only after prepare() and between row executions, so values are bound before the
        // execute() that uses them.
        assert _state == PREPARED || _state == EXECUTED;

        for (int index = 0; index < _updateSQL.length ; index ++) {
            _updateSQL[index].setVariable(name, 
                                          0, 
                                          value, 
                                          false);
        }
        return;	
    }

}
