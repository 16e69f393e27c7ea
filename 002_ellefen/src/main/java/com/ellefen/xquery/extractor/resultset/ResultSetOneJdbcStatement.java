package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.algebra.CombinedMapper;
import com.ellefen.xquery.extractor.algebra.MapItem;
import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

/**
 * Common base for tree result sets that read their data from a single JDBC statement.
 */
public abstract class ResultSetOneJdbcStatement extends TreeResultSetImpl {

    /** qdb number of each query handled by this result set */
    protected int[] _countQdbArray = null;

    /**
     * The JDBC statement from whose result set the column data is read.
     */
    protected JdbcStatement _sqlResultSet = null;

    /**
     * The top mapper, shared with a father of the same kind. Used for finding MapItems and their sqlTypes.
     */
    protected CombinedMapper _globalMapper = null;

    /** list of MapItems (one sub-list per query) to retrieve the current values from the result set */
    protected List _fetchValues;

    /** the ID MapItems of this tree level */
    protected MapItem[] _idValues;

    /** Current key values. Is only initialized when the id list is set */
    protected Object[] _currKeys = null;

    /**
     * _globalMapper is taken from a father of the same kind. Nested result sets then look up
     * MapItems, and therefore value positions, in the top mapper.
     */
    public ResultSetOneJdbcStatement(JdbcStatement sqlResultSet, CombinedMapper mapper, TreeResultSetImpl myFather) throws XQueryException {
        super(mapper);
        assert sqlResultSet != null;
        assert mapper != null;
        _father = myFather;
        _sqlResultSet = sqlResultSet;
        _globalMapper = ((_father != null) && (_father instanceof ResultSetOneJdbcStatement)) ? ((ResultSetOneJdbcStatement) _father)._globalMapper
                : mapper;
    }

    public final JdbcType getSqlType(String qname) throws XQueryException {
        return getJdbcType(_globalMapper, _sqlResultSet, qname, 0);
    }

    /**
     * One list per merged query, holding only value columns that have a value position.
     */
    protected void createFetchValues() {
        int leftCount = _mapper.getNrOfMergedQueries();
        _fetchValues = CreateListOfLists(leftCount);

        List submappers = _mapper.getMapperList();
        for (int i = 0; i < leftCount; ++i) {
            List list = ((Mapper) submappers.get(i)).getMapItemList();
            int s = list.size();
            for (int j = 0; j < s; ++j) {
                MapItem mi = (MapItem) list.get(j);
                if (mi.getValueArrPos() != -1 && mi.isValueColumn()) {
                    MapItem childmi = _globalMapper.findMapItem(mi);
                    assert childmi != null;
                    ((List) (_fetchValues.get(i))).add(childmi);
                }
            }
        }
    }

    public void closeCurrentResultSet() throws XQueryException {
        _sqlResultSet.closeResultSet();
        // Clearing the values keeps the closed result's data from showing in later rows.
        ClearArray(_globalValueArray);
    }

    /**
     * Needs _globalValueArray already allocated, since _currKeys takes its length.
     */
    protected void setIdList(MapItem[] ids) throws XQueryException {
        assert ids != null;
        _currKeys = new Object[_globalValueArray.length];
        _idValues = ids;
    }

    /**
     * Only meaningful after setIdList.
     */
    protected Object[] getIdValues() throws XQueryException {
        assert _idValues != null;
        return _currKeys;
    }

    protected final MapItem[] getIdList() throws XQueryException {
        return _idValues;
    }

    public final void prepare() throws XQueryException {
        _sqlResultSet.prepare();
    }

    public void execute() throws XQueryException {
        // Reset happens before execute so the new run starts from a clean state.
        resetResultSet();
        _sqlResultSet.execute();
    }

    public final void close() throws XQueryException {
        _sqlResultSet.close();
    }

    public final void setExternalVariable(String varname, Object value, int keyPart, boolean cached) throws XQueryException {
        _sqlResultSet.setVariable(varname, keyPart, value, cached);
    }

    public final void setCachedVariables() throws XQueryException {
        _sqlResultSet.setCachedVariables();
    }

    /**
     * Index 0 holds the number of the top query.
     */
    public final int getFirstQdbNr() {
        return _countQdbArray[0];
    }
}
