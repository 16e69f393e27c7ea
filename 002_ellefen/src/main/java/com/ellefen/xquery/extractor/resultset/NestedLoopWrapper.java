/*
 * Wraps a tree result set so it is re-executed for each parent row. enter on the child's first qdb
 * without duplicate checks binds the current ids of the child and each ancestor as external
 * variables, sets the cached variables, executes the child and then enters it. Most other calls
 * pass straight to the child; execute does nothing and setIdList ignores its ids.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.algebra.MapItem;
import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.util.XQueryException;

public class NestedLoopWrapper extends TreeResultSetImpl {

    /**
     * The wrapped result set, fixed at construction and required to be non-null.
     */
    private final TreeResultSetImpl _child;

    public NestedLoopWrapper(TreeResultSetImpl child) {
        super();
        assert child != null;
        _child = child;
    }

    /**
     * The child is frozen against the wrapper's father, not the wrapper.
     */
    public void freeze(TreeResultSetImpl father) throws XQueryException {
        _child.freeze(father);
    }

    protected Object[] getIdValues() throws XQueryException {
        return _child.getIdValues();
    }

    protected void setCachedVariables() throws XQueryException {
        assert false;
    }
    
    protected void setIdList(MapItem[] ids) throws XQueryException {
        //do nothing
    }

    public void close() throws XQueryException {
        _child.close();
    }

    public void closeCurrentResultSet() throws XQueryException {
        _child.closeCurrentResultSet();
    }

    public boolean enter(int qdbNr, boolean checkDuplicate) throws XQueryException {
        // With checkDuplicate set, or for a deeper qdb, the child keeps its current result and is
        // only entered.
        if (!checkDuplicate && qdbNr == _child.getFirstQdbNr()) {
            TreeResultSetImpl anc = _child;
            while (anc != null) {
                MapItem[] ancIds = anc.getIdList();
                if (ancIds != null) {
                    for (int i = 0; i < ancIds.length; ++i) {
                        // Each id goes with its key part, read from the owning ancestor's id
                        // values at the item's value position.
                        _child.setExternalVariable(ancIds[i].getXIdQName(), anc.getIdValues()[ancIds[i].getValueArrPos()],
                                ancIds[i].getIdPart(), false);
                    }
                }
                anc = anc._father;
            }
            _child.setCachedVariables();
            _child.execute();
        }
        // Entering always goes to the child, whether or not it was just executed.
        return _child.enter(qdbNr, checkDuplicate);
    }

    public void execute() throws XQueryException {
        //child is executed in enter
    }

    public int getFirstQdbNr() {
        return _child.getFirstQdbNr();
    }

    public JdbcType getSqlType(String qname) throws XQueryException {
        return _child.getSqlType(qname);
    }

    public void prepare() throws XQueryException {
        _child.prepare();
    }

    public void setExternalVariable(String varName, Object value, int keyPart, boolean cached) throws XQueryException {
        _child.setExternalVariable(varName, value, keyPart, cached);
    }

    Mapper getMapper() {
        assert _child._mapper != null;
        return _child._mapper;
    }

    public Object[] getValueArray() {
        return _child.getValueArray();
    }

    public int[] getValuePos(String columnName) throws XQueryException {
        return _child.getValuePos(columnName);
    }

    public void resetResultSet() throws XQueryException {
        _child.resetResultSet();
    }

    public boolean setFetchType(String cursorType, int val) throws XQueryException {
        return _child.setFetchType(cursorType, val);
    }

    protected MapItem[] getIdList() throws XQueryException {
        return _child.getIdList();
    }
}
