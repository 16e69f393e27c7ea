/*
 * Runs its statement once per parent row: enter on its own qdb re-executes it in cursor state 1,
 * 2, 5 or 6, binding each ancestor's current id values as variables, and keeps reading in state 3.
 * Each row's values and ids go straight into the root's shared value array.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.algebra.MapItem;
import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

public final class NestedLoopResultSet extends TreeOfTreeResultSets {

    public NestedLoopResultSet(Mapper mapper, JdbcStatement sqlStmt, int counter) throws XQueryException {
        super(mapper, sqlStmt, counter);
    }

    /** the id values are kept in the root's global value array */
    protected Object[] getIdValues() throws XQueryException {
        return _root._globalValueArray;
    }

    public void execute() throws XQueryException {
        //executed on demand in enter
    }

    /**
     * Walks from this set up to the root; each id value is taken from its ancestor's getIdValues
     * at the item's value position.
     */
    private void doExecute() throws XQueryException {
        TreeResultSetImpl anc = this;
        while (anc != null) {
            MapItem[] ancIds = anc.getIdList();
            if (ancIds != null) {
                for (int i = 0; i < ancIds.length; ++i) {
                    _sqlResultSet.setVariable(ancIds[i].getXIdQName(), ancIds[i].getIdPart(),
                            anc.getIdValues()[ancIds[i].getValueArrPos()], false);
                }
            }
            anc = anc._father;
        }
        setCachedVariables();
        _sqlResultSet.execute();
        resetResultSet();
    }

    public void setExternalVariable(String varName, Object value, int keyPart, boolean cached) throws XQueryException {
        // Non-root sets always mark the variable cached; it is set with key part 0 whatever
        // keyPart is, and passed uncached to each child.
        cached |= !isRoot();
        _sqlResultSet.setVariable(varName, 0, value, cached);
        if (_children != null) {
            for (TreeResultSet child : (List<TreeResultSet>) _children) {
                child.setExternalVariable(varName, value, 0, false);
            }
        }
    }

    public void setCachedVariables() throws XQueryException {
    	_sqlResultSet.setCachedVariables();
    }

    public boolean enter(int qdbNr, boolean checkDuplicates) throws XQueryException {
        if (qdbNr != _startQdb) {
            return super.enter(qdbNr, checkDuplicates);
        }
        switch (_sqlResultSet._cursorState) {
	        case 3:
	            break;
	        case 1:
	        case 2:
	        case 5:
	        case 6:
	            doExecute();
	            break;
	        default:
	            assert false;
	            return false;
        }
        // Values are fetched before ids; both land in the root's array.
        if (_sqlResultSet.next()) {
            _sqlResultSet.fetchRow(_fetchValues, _root._globalValueArray);
            if (_idValues != null) {
                _sqlResultSet.fetchRow(_idValues, _root._globalValueArray);
            }
            _sqlResultSet._cursorState = 3;
            return true;
        }
        return false;
    }
}
