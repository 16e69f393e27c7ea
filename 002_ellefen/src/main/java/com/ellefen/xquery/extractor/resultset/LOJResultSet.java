/*
 * Turns one JDBC result set holding a left-outer-joined tree of queries into per-query row
 * entries. The constructor fills per-query slot arrays, indexed by depth-first number minus
 * _startQdb, from the qdb and mapper trees. freeze builds each slot's id and value columns and
 * freezes nested sort-group result sets with the shared value array. execute reads the first row;
 * each enter then either reuses the current row or advances, using findBreakLevel for how many id
 * levels stayed equal and the partition column for the branch a row belongs to.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.algebra.CombinedMapper;
import com.ellefen.xquery.extractor.algebra.MapItem;
import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

public class LOJResultSet extends ResultSetOneJdbcStatement {

    /**
     * 1-based slot whose row is current; 0 means none is, as right after execute or when the root
     * ids changed.
     */
    private int _currentQueryNr = 0;

    protected TreeResultSetImpl[] _resultSetArray; // hold for each SORTGroup
    // and/or UNION

    protected int[] _levelPos;

    /**
     * Per slot, the 1-based slot number of the last query in its subtree: with _startQdb 4, a qdb
     * with depth-first count 5 and 3 descendants gets 5 - 4 + 3 = 4.
     */
    protected int[] _eliminationGuide;

    protected Mapper[] _mapperArr;

    /**
     * Ids of the new row, compared against _globalValueArray, which still holds the previous row's
     * ids.
     */
    protected Object[] _currIds;

    /**
     * Highest slot whose ids findBreakLevel last read into _currIds; fetchValues copies those
     * instead of rereading columns.
     */
    private int _bufferedIds = 0;

    protected List _idValues;

    /**
     * Subtracting this from an absolute qdb number gives the 0-based slot.
     */
    private int _startQdb;

    public LOJResultSet(Qdb qdb, TreeResultSetImpl myFather, CombinedMapper mapper, JdbcStatement sqlResultSet)
            throws XQueryException {
        super(sqlResultSet, mapper, myFather);
        _startQdb = qdb.getDepthFirstCount() - 1;
        initRsArray(qdb, 0, _mapper);
    }

    private void initRsArray(Qdb qdb, int level, CombinedMapper mapper) throws XQueryException {
        // Only the top call allocates; recursive calls for nested LEFT_OUTER_JOIN mappers fill the
        // same arrays, which have one slot per qdb of the whole subtree.
        if (level == 0) {
            _resultSetArray = new TreeResultSetImpl[qdb.getNrOfDescendants() + 1];
            _countQdbArray = new int[qdb.getNrOfDescendants() + 1];
            _mapperArr = new Mapper[qdb.getNrOfDescendants() + 1];
            _levelPos = new int[qdb.getNrOfDescendants() + 1];
            _eliminationGuide = new int[qdb.getNrOfDescendants() + 1];
            int _levelPosLength = _levelPos.length;
            // -1 marks slots without a partition column, where enter and findBreakLevel stop
            // descending.
            for (int i = 0; i < _levelPosLength; i++) {
                _levelPos[i] = -1;
            }
            assert _startQdb == qdb.getDepthFirstCount() - 1;
        }
        switch (mapper.getType()) {
        case Mapper.LEFT_OUTER_JOIN:
            // register this mapper, then continue with its second sub-mapper
            int pos = qdb.getDepthFirstCount() - 1 - _startQdb;
            _mapperArr[pos] = mapper;
            _countQdbArray[pos] = qdb.getDepthFirstCount() - 1;
            // The second sub-mapper must be the CHILD_UNION of the joined children; control falls
            // through to handle it for the same qdb.
            Mapper subUnion = (Mapper) mapper.getMapperList().get(1);
            assert subUnion.getType() == Mapper.CHILD_UNION;
            mapper = (CombinedMapper) subUnion;
            // fall through
        case Mapper.CHILD_UNION:
            List subQdbs = qdb.getChildren();
            List subMappers = mapper.getMapperList();
            pos = qdb.getDepthFirstCount() - 1 - _startQdb;
            // Column holding the absolute qdb number of the branch each row belongs to.
            _levelPos[pos] = mapper.getPartAttributePos();
            _eliminationGuide[pos] = qdb.getDepthFirstCount() - _startQdb + qdb.getNrOfDescendants();
            // A SORTGROUP covers several child qdbs: one with 3 sub-mappers at j = 0 takes
            // children 0 to 2, off becomes 2, and j = 1 then maps to child 3.
            int off = 0;
            int smSize = subMappers.size();
            for (int j = 0; j < smSize; ++j) {
                Mapper sm = (Mapper) subMappers.get(j);
                Qdb sq = (Qdb) subQdbs.get(j + off);
                int posSq = sq.getDepthFirstCount() - 1 - _startQdb;
                switch (sm.getType()) {
                case Mapper.SORTGROUP:
                    _resultSetArray[posSq] = new SortGroupResultSet(this, (CombinedMapper) sm, _sqlResultSet, subQdbs,
                            j + off);
                    off += ((CombinedMapper) sm).getMapperList().size() - 1;
                    break;
                case Mapper.DEFAULT_QUERY:
                    _eliminationGuide[posSq] = sq.getDepthFirstCount() - _startQdb + sq.getNrOfDescendants();
                    break;
                case Mapper.LEFT_OUTER_JOIN:
                    initRsArray(sq, level + 1, (CombinedMapper) sm);
                    break;
                default:
                    assert false : "Cannot occur LOJResultSet ChildUnion has unexpected child-query: " + sm.getType()
                            + " " + sm.getTypeName();
                    break;
                }
                _mapperArr[posSq] = sm;
                _countQdbArray[posSq] = sq.getDepthFirstCount() - 1;
            }
            break;
        default:
            assert false : "Cannot occur LOJResultSet.initRsArray with mapper : " + mapper.getType() + " "
                    + mapper.getTypeName();
            break;
        }
    }

    public void freeze(TreeResultSetImpl father) throws XQueryException {
        super.freeze(father);

        // Only the top result set allocates the value array; nested ones and the sort-group
        // children frozen below share it.
        if (father == null) {
            father = this;
            _globalValueArray = new Object[_mapper.prepareToFetchValuesAndIds(0)];
        } else {
            _globalValueArray = father._globalValueArray;
        }
        _currIds = new Object[_globalValueArray.length];
        createFetchValues();
        for (int i = 0; i < _mapperArr.length; ++i) {
            // fetchValues and findBreakLevel cast these entries to MapItem[], so this must happen
            // before any enter.
            _fetchValues.set(i, MapItemListToArray((List) _fetchValues.get(i)));
            _idValues.set(i, MapItemListToArray((List) _idValues.get(i)));
        }
        for (int i = 0; i < _resultSetArray.length; i++) {
            if (_resultSetArray[i] != null) {
                _resultSetArray[i].freeze(father);
            }
        }
    }

    protected void createFetchValues() {
        int leftCount = _mapperArr.length;
        _fetchValues = CreateListOfLists(leftCount);
        _idValues = CreateListOfLists(leftCount);
        for (int i = 0; i < _mapperArr.length; ++i) {
            if (_mapperArr[i] != null) {
                List mapItemList = _mapperArr[i].getMapItemList();
                // CombinedMapper slots take only items whose first query is 1; plain sub-mappers
                // take every item with a value position.
                boolean _checkForSj = !(_mapperArr[i] instanceof CombinedMapper);
                int s = mapItemList.size();

                for (int j = 0; j < s; ++j) {
                    MapItem mi = (MapItem) mapItemList.get(j);
                    if (mi.getValueArrPos() != -1 && (mi.getFirstQuery() == 1 || _checkForSj)) {
                        if (mi.isIdColumn()) {
                            // The counterpart in this set's own mapper is stored, since its value
                            // positions index _globalValueArray.
                            MapItem thisMi = _mapper.findMapItem(mi);
                            assert thisMi != null;
                            ((List) (_idValues.get(i))).add(thisMi);
                        } else if (mi.isValueColumn()) {
                            MapItem thisMi = _mapper.findMapItem(mi);
                            assert thisMi != null;
                            ((List) (_fetchValues.get(i))).add(thisMi);
                        }
                    }
                }
            }
        }
    }

    protected void setIdList(MapItem[] ids) throws XQueryException {
        // TODO : for now LOJResultSet cannot be child of MergeResultSetChild so no need for implementation
        assert false : "TODO : for now LOJResultSet cannot be child of MergeResultSetChild so no need for implementation";
    }

    protected Object[] getIdValues() throws XQueryException {
        // TODO : for now LOJResultSet cannot be child of MergeResultSetChild so no need for implementation
        assert false : "TODO : for now LOJResultSet cannot be child of MergeResultSetChild so no need for implementation";
        return null;
    }

    public boolean enter(int queryNr, boolean checkDuplicates) throws XQueryException {
        if (_sqlResultSet._cursorState == 5) {
            return false;
        }
        boolean nextRow = false;
        int breakLevel = 0;
        // The requested 0-based slot is at or below the current one: a sort-group child of the
        // current slot gets the first try, else the row already read is reused unless the cursor
        // state is 6.
        if (queryNr - _startQdb > _currentQueryNr - 1) {
            if (_currentQueryNr > 0 && _resultSetArray[_currentQueryNr - 1] != null) {
                if (_resultSetArray[_currentQueryNr - 1].enter(queryNr, checkDuplicates)) {
                    return true;
                }
                breakLevel = 0;
            }
            nextRow = _sqlResultSet._cursorState != 6;
        } else {
            // Going back to the same or a shallower query needs a new row; findBreakLevel gives
            // the deepest slot whose ids stayed equal.
            nextRow = _sqlResultSet.next();
            if (nextRow) {
                _currentQueryNr = findBreakLevel(_currentQueryNr);
                _sqlResultSet._cursorState = 3;
            } else {
                return false;
            }
        }
        if (nextRow) {
            if (queryNr - _startQdb == 0) {
                _currentQueryNr = 1;
                fetchValues(_currentQueryNr);
                return true;
            }
            // 0 means the root ids changed, so deeper queries get nothing from this row.
            if (_currentQueryNr != 0) {
                breakLevel = _currentQueryNr;
            } else {
                return false;
            }
            // A null partition value means the outer join gave no child row here. With _startQdb
            // 10, a value of 13 gives breakLevel 3, which matches queryNr 12.
            if (_levelPos[_currentQueryNr - 1] != -1) {
                Integer start = _levelPos[_currentQueryNr - 1] == -1 ? null : _sqlResultSet
                        .getIntAsInteger(_levelPos[_currentQueryNr - 1]);
                if (start == null) {
                    _sqlResultSet._cursorState = 3;
                    return false;
                }
                breakLevel = start.intValue() - _startQdb;
            }
            // Only the slot named by the row is entered; state 4 hands the row to a sort-group
            // child, entered without duplicate checks.
            if (queryNr - _startQdb == breakLevel - 1) {
                _currentQueryNr = breakLevel;
                if (_resultSetArray[_currentQueryNr - 1] != null) {
                    _sqlResultSet._cursorState = 4;
                    return _resultSetArray[_currentQueryNr - 1].enter(queryNr, false);
                } else {
                    fetchValues(_currentQueryNr);
                    return true;
                }
            }
            // The row belongs to another branch and stays current for a later enter.
            _sqlResultSet._cursorState = 3;
        }
        return false;
    }

    private void fetchValues(int nr) throws XQueryException {
        // Slots up to _bufferedIds had their ids read into _currIds already; value columns are
        // always read from the row.
        if (nr <= _bufferedIds) {
            CopyValues((MapItem[]) _idValues.get(nr - 1), _currIds, _globalValueArray);
        } else {
            _sqlResultSet.fetchRow((MapItem[]) _idValues.get(nr - 1), _globalValueArray);
        }
        _sqlResultSet.fetchRow((MapItem[]) _fetchValues.get(nr - 1), _globalValueArray);
    }

    /**
     * Returns the deepest 1-based slot whose ids equal the previous row's, or 0 when the root ids
     * differ or col is 0; col is the slot current before the advance.
     */
    private int findBreakLevel(int col) throws XQueryException {
        ClearArray(_currIds);
        int breakLevel = -1;
        _currentQueryNr = 1;
        MapItem[] ids = (MapItem[]) _idValues.get(_currentQueryNr - 1);

        _sqlResultSet.fetchRow(ids, _currIds);
        // With col 0, as from execute, 1 <= 0 fails, so the first row yields 0.
        if (IdsMatch(ids, _currIds, _globalValueArray) && _currentQueryNr <= col) {
            breakLevel = _currentQueryNr;
            // Stops at a null partition, at a slot with a sort-group child, or where ids differ.
            while (_levelPos[_currentQueryNr - 1] != -1) {

                Integer start = _sqlResultSet.getIntAsInteger(_levelPos[_currentQueryNr - 1]);
                if (start == null)
                    break;

                _currentQueryNr = start.intValue() - _startQdb;
                if (_resultSetArray[_currentQueryNr - 1] != null) {
                    break;
                }
                ids = (MapItem[]) _idValues.get(_currentQueryNr - 1);
                _bufferedIds = _currentQueryNr;
                _sqlResultSet.fetchRow(ids, _currIds);
                // A slot without ids counts as unchanged only when col lies strictly deeper inside
                // its subtree, above this slot and at most its _eliminationGuide entry.
                if ((ids.length != 0 || (col == 0 || _currentQueryNr >= col || _eliminationGuide[_currentQueryNr - 1] < col))
                        && (ids.length <= 0 || !IdsMatch(ids, _currIds, _globalValueArray))) {
                    break;
                }
                breakLevel = _currentQueryNr;
            }
            return breakLevel;
        }
        _bufferedIds = 1; // all set values must be invalid (reprocessed)
        return 0;
    }

    public void closeCurrentResultSet() throws XQueryException {
        super.closeCurrentResultSet();
        ClearArray(_currIds);
    }

    public void execute() throws XQueryException {
        super.execute();
        // The first row is read here, so the root's first enter uses it without advancing;
        // findBreakLevel(0) returns 0 and sets _bufferedIds to 1.
        if (_sqlResultSet.next()) {
            _currentQueryNr = findBreakLevel(0);
        }
    }
}
