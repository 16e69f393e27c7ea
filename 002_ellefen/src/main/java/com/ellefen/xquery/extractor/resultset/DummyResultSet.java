/*
 * Stands for a single row at one qdb number and forwards everything else to an optional child
 * result set. Each execute() resets it, so the first enter() with its own qdb number opens the row
 * and the second closes it, which lets a caller loop over exactly one row. Other qdb numbers go to
 * the child, which must exist and may only be entered while the row is open. Without a child, the
 * lookups return null or false.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.util.XQueryException;

public class DummyResultSet implements TreeResultSet {
    
    private int _startQdb;

    private static final int BEFORE_OPEN_RESULTSET = 1;
    private static final int OPEN_RESULTSET = 2;
    /**
     * Only these three values are ever set, and toString reaches its newline default only for the
     * open state.
     */
    private static final int CLOSED_RESULTSET = 4;

    private int _state;

    protected TreeResultSet _child;

    public DummyResultSet(final int startQdb, final TreeResultSet child) {

        _startQdb = startQdb;
        _state = BEFORE_OPEN_RESULTSET;

        _child = child;
    }

    public void freeze(TreeResultSetImpl father) throws XQueryException {

        // Must be frozen as a root, and it freezes its child as a root too by passing null.
        assert father == null;
        
        if (_child != null) {
            _child.freeze(null);
        }
        
    }

    public void resetResultSet() {
        _state = BEFORE_OPEN_RESULTSET;
    }

    public void closeCurrentResultSet() throws XQueryException {
        
        if (_child != null) {
            _child.closeCurrentResultSet();
        }

        _state = CLOSED_RESULTSET;
    }

    public int getFirstQdbNr() {
        return _startQdb;
    }

    public boolean enter(final int qdbNr, final boolean checkDuplicates) throws XQueryException {
        
        if (qdbNr == _startQdb) {
            
            // Example after execute(): enter(start) returns true, and a second enter(start)
            // returns false and marks the set closed until the next execute() or resetResultSet().
            if (_state == BEFORE_OPEN_RESULTSET) {
                _state = OPEN_RESULTSET;
                return true;
            } else {
                _state = CLOSED_RESULTSET;
                return false;
            }
            
        }

        // Ask child
        assert(_state == OPEN_RESULTSET): "Wrong sequence of entering qdbs";
        assert (_child != null): "Asking to enter qdb that is not child of this resultset";
        return _child.enter(qdbNr, checkDuplicates);
    }

    public JdbcType getSqlType(final String variableName) throws XQueryException {
        return _child!=null?_child.getSqlType(variableName):null;
    }

    public int[] getValuePos(final String variableName) throws XQueryException {

        return _child!=null?_child.getValuePos(variableName):null;
    }
    
    public boolean setFetchType(String varName, int fetchType) throws XQueryException {
        return _child!=null?_child.setFetchType(varName, fetchType):false;
    }


    public Object[] getValueArray() throws XQueryException {
        return _child!=null?_child.getValueArray():null;
    }

    public void prepare() throws XQueryException {
        if (_child != null) {
            _child.prepare();
        }
    }

    public void execute() throws XQueryException {
        // Resetting before the child executes makes each execution give the single row again.
        resetResultSet();
        if (_child != null) {
            _child.execute();
        }
    }

    public void close() throws XQueryException {
        // Closes the current result, the child's included, before closing the child itself.
        closeCurrentResultSet();
        if (_child != null) {
            _child.close();
        }
    }
    
    public void setExternalVariable (String name, Object value, int keyPart, boolean cacheValue)
        throws XQueryException 
    {    
        if (_child != null) {
            _child.setExternalVariable(name, value, keyPart, cacheValue);
        }
    }
    
    public String toString() {
        StringBuffer line = new StringBuffer();
        
        // Without a child, the text shows only the cursor state.
        if (_child == null) {
            switch (_state) {
            case BEFORE_OPEN_RESULTSET: return "Cursor positioned before the first row.";
            case CLOSED_RESULTSET: return "Resultset closed.";
            default:
                line.append('\n');
            }
        } else {
            line.append(_child.toString());
        }
        
        return line.toString();
    }


}
