/*
 * Reads one level of merged queries from its statement and keeps it in step with its father level
 * by comparing ids. enter on its own qdb advances the cursor in state 2 or 3 and reads the ids
 * into _currKeys; with duplicate checks, a repeated key is traced up the fathers before the error
 * is raised. A row reaches the root value array only in state 4, and only while its ids match the
 * father's.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.util.XQueryException;

public final class MergeResultSet extends TreeOfTreeResultSets {

    /** Copy of the current id values. For a root without children this is
     * the root's global value array itself.
     */
    protected Object[] _currKeys = null;

    private boolean _checkFakeKeys = false;

    public MergeResultSet(Mapper mapper, JdbcStatement sqlStmt, int counter) throws XQueryException {
        super(mapper, sqlStmt, counter);
    }

    public void freeze(TreeResultSetImpl father) throws XQueryException {
        super.freeze(father);
        // A childless root reads ids straight into the global array; otherwise a separate array
        // keeps new ids apart from the previous ones held there.
        if (isRoot() && _maxChildIx == 0) {
            _currKeys = _root._globalValueArray;
        } else {
            _currKeys = new Object[_root._globalValueArray.length];
        }
        if (_children != null) {
            _checkFakeKeys = _localMapper.hasFakeKeys();
        }
    }

    protected Object[] getIdValues() throws XQueryException {
        return _currKeys;
    }

    /**
     * Check whether a child query is still synchronized with this
     * parent query
     */
    protected boolean isSynchronizedChild(TreeResultSetImpl child) throws XQueryException {
        // This level's id items index both arrays, comparing its current keys with the child's.
        return IdsMatch(_idValues, getIdValues(), child.getIdValues());
    }

    public boolean enter(int qdbNr, boolean checkDuplicates) throws XQueryException {
        if (qdbNr != _startQdb) {
            return super.enter(qdbNr, checkDuplicates);
        }
        switch (_sqlResultSet._cursorState) {
        case 2:
        case 3:
            if (_sqlResultSet.next()) {
                _sqlResultSet.fetchRow(_idValues, _currKeys);
            
    	        // Ids equal to the previous row's mean a repeated key; each father whose next row
    	        // also repeats its key moves the error one level up.
    	        if(checkDuplicates && _checkFakeKeys && 
    	           IdsMatch(_idValues, _currKeys, _root._globalValueArray)){
    	            // _currKeys are equal to last pk -> error
    	            // find merge level where PK was not equal
    	            // or root if PKs are equal on each merge level
    	            MergeResultSet mergeRs = this;
    	            MergeResultSet father = (MergeResultSet)mergeRs._father; 
    	            while (father != null && father._sqlResultSet.next()) {
    	                father._sqlResultSet.fetchRow(father._idValues, father._currKeys);
    	                if(IdsMatch(father._idValues, father._currKeys, _root._globalValueArray)){
    	                    mergeRs = father;
    	                    father = (MergeResultSet)mergeRs._father;
    	                } else {
    	                    break;
    	                }
    	            }
    	            createDuplicateRowException(mergeRs._localMapper);
    	        }
            }
        }

        switch (_sqlResultSet._cursorState) {
        case 4:
            // A row whose ids differ from the father's current keys stays in the cursor for a
            // later father row.
            if (_father != null && !((MergeResultSet) _father).isSynchronizedChild(this)) {
                return false;
            }
            CopyValues(_idValues, _currKeys, _root._globalValueArray);
            _sqlResultSet.fetchRow(_fetchValues, _root._globalValueArray);
            _sqlResultSet._cursorState = 3;
            return true;
        
        // State 5 becomes 6 and falls through to return false.
        case 5:
            _sqlResultSet._cursorState = 6;
        case 6:
            return false;
        }
        return false;
    }
}
