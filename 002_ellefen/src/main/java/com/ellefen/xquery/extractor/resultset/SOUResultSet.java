package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.algebra.CombinedMapper;
import com.ellefen.xquery.extractor.algebra.MapItem;
import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

/**
 * Server-side cursor for a sorted outer union.
 * <pre>
 * All children share one JDBC result set. The part attribute column of
 * each row tells which child query the row belongs to.
 * - @_resultSetArray Contains the children. A null entry is a plain mapper
 *   whose rows are fetched directly by this result set.
 * - @_countQdbArray Depth first count (minus one) of each child, used to
 *   decide whether a row belongs to the requested depth.
 * - @_nextQueryNr: part attribute value of the last row read.
 * - @_currentQueryNr: number of the child the current row belongs to
 *   (runs from 1 to n, 0 after reset).
 * </pre>
 */
public class SOUResultSet extends ResultSetOneJdbcStatement {

  /**
   * Number (1..n) of the child the current row belongs to, 0 after reset.
   */
  private int _currentQueryNr = 0;

  /**
   * Part attribute value of the last row read from the result set.
   */
  private int _nextQueryNr = 0;

  /**
   * Array of children, all of them are TreeResultSetImpl.
   * <pre>
   * Entries which are null, these code parts marked with "null-code":
   * - A child which is a plain Mapper; its rows are fetched directly
   *   by enter() of this result set.
   * </pre>
   */
  private TreeResultSetImpl[] _resultSetArray = null;
  
  /**
   * Prefetch array filled in enter() and used if 
   * checkForDuplicates is set and fake ids exist.
   */
  private Object[] _prefetchValueArray = null;

  /**
   * Id columns set by setIdList().
   */
  protected MapItem[] _idValues;
  
  /**
   * Buffer for the current id values.
   */
  private Object[] _currKeys = null;
  
  /**
   * Fake id columns per merged query, used to check for duplicate rows.
   * <pre>
   * Same size and order as fetchValues:
   * fakeIdList[qdbMapperNr-1] = MapItem-Array.
   * Null if the mapper has no fake keys.
   * </pre>
   */
  protected List _fakeIdList;

 /**
   * Constructor.
   * @param father father resultSet on the server side. 
   * @param mapper CombinedMapper of this sorted outer union.
   * @param sqlResultSet This resultSet is used by father, me and all children!!!
   * @param qdbList list of Qdbs.
   * @param firstPart index of the Qdb of this query in qdbList.
   * @throws XQueryException From creating the child result sets.
   */
  public SOUResultSet(TreeResultSetImpl father, CombinedMapper mapper, 
      JdbcStatement sqlResultSet, List qdbList, int firstPart) throws XQueryException {
    super(sqlResultSet, mapper, father);
    assert qdbList != null;
    initQdbArray(qdbList, firstPart, 0);
  }

  /**
   * Init Qdb Array.
   * @param qdbList The Qdbs on the current level.
   * @param curPart Index of the first Qdb to be handled in qdbList.
   * @param qdbIndex Index of the next child slot to be filled.
   * @return Index of the next free child slot.
   * @throws XQueryException From creating the child result sets.
   */
  private int initQdbArray(List qdbList, int curPart, int qdbIndex) throws XQueryException {
    
    // The top-level call allocates the arrays once. Recursive calls for child Qdbs fill further
    // slots of the same arrays.
    if (qdbIndex == 0) {
      int qdbCount = _mapper.getMapperList().size();
      
      _resultSetArray = new TreeResultSetImpl[qdbCount];
      // There is one extra entry. enter() never reads it, because it skips the upper-bound check
      // for the last child (part number equal to length-1).
      _countQdbArray = new int[qdbCount+1];
    }
    // if qdbIndex == 0 then only the query at curPart is used,
    // else all queries of the list are considered.
    int endPart = (qdbIndex == 0)?curPart + 1:qdbList.size(); 
    for (int i = curPart; i < endPart; i++) {
      Qdb currQdb = (Qdb) qdbList.get(i);
      // At the top level only the single Qdb at curPart is taken. In recursive calls, Qdbs with
      // partOfSortGroup() == 2 get no slot of their own.
      if (qdbIndex == 0 || currQdb.partOfSortGroup() != Qdb.PART_OF_SORTGROUP) {
        Mapper child = (Mapper) _mapper.getMapperList().get(qdbIndex);
        int slot = qdbIndex;
        // This is the lower depth bound of the child. Example: counts {0, 2, 5} give child 2 the
        // depths 2 to 4 and child 3 the depths from 5 on.
        _countQdbArray[qdbIndex] = currQdb.getDepthFirstCount()-1;
        switch (child.getType()) {
          case Mapper.DEFAULT_QUERY:
            {
              List qdbListSOU = currQdb.getChildren();
              // A plain mapper has no child result set; enter() of this object reads its rows. Its
              // Qdb children take the following slots depth first, and slot k-1 serves rows whose
              // part attribute is k.
              _resultSetArray[qdbIndex] = null;
              qdbIndex++;
              if (qdbListSOU != null && !qdbListSOU.isEmpty()) {
                qdbIndex = initQdbArray(qdbListSOU, 0, qdbIndex);
              }
            }
            break;
          case Mapper.SORTGROUP:
            // Every child gets the same JDBC statement, so all of them advance one shared cursor.
            _resultSetArray[qdbIndex] = 
              new SortGroupResultSet(this, 
                  (CombinedMapper)child, 
                  _sqlResultSet, qdbList, i);
            qdbIndex++;
            break;
          default:
            assert false : "Cannot occur " +
            "SortedOuterUnion has unexpected child-query:"
            + child.getType();
        }
        if (currQdb.isNestedLoop() && _resultSetArray[slot] != null) {
          _resultSetArray[slot] = new NestedLoopWrapper(_resultSetArray[slot]);
        }
      }
    }
    return qdbIndex;
  } 

  /**
   * Allocate global row-array for all TreeResultSetImpls in SOU.
   * @param father The root resultSet is given null in this argument,
   *          all its children will then get "this".
   * @throws XQueryException From super.freeze()
   */
  public void freeze(TreeResultSetImpl father) 
  throws XQueryException {

    super.freeze(father);
    // A child shares its father's row array, so all result sets of one tree write into the same
    // row.
    if (father != null) {
      assert(father._globalValueArray != null);
      _globalValueArray = father._globalValueArray;
    }
    else {
      // Only the root sizes the row, with room for fake ids. It then passes itself as father to
      // its children.
      int rowSize = _globalMapper.prepareToFetchValuesAndFakeIds(0);
      _globalValueArray = new Object[rowSize];
      father = this;
    }

    // This has the same size as the global row, so the same fetch values fill matching positions
    // in either array.
    _prefetchValueArray = new Object[_globalValueArray.length];    
        
    // null-code-part
    int childCnt = _resultSetArray.length;
    for (int i = 0; i < childCnt; i++) {
      if (_resultSetArray[i] != null) {
        _resultSetArray[i].freeze(father);
      }
    }
    
    // createFakeIds() appends to the fetch value lists. It must run after createFetchValues() and
    // before the lists are turned into arrays below.
    createFetchValues();
    createFakeIds();
    
    // convert the fetch value lists to arrays
    for (int i = 0; i < _mapper.getNrOfMergedQueries(); i++) {
      List currFetchIds = (List) _fetchValues.get(i);
      _fetchValues.set(i, MapItemListToArray(currFetchIds));
    }
  }

  /**
   * Create Array of FakeIds. Id columns of the global mapper which belong
   * to a plain mapper child are collected per child; id columns which are
   * no value columns are also added to the fetch values of that child.
   * Called by freeze().
   */
  protected void createFakeIds() {
    
    if (_mapper.hasFakeKeys()) {
      _fakeIdList = CreateListOfLists(_mapper.getNrOfMergedQueries());
        
      List mapItemList = _globalMapper.getMapItemList();
      assert(mapItemList != null);
      int count = mapItemList.size();
      
      for (int i = 0; i < count; i++) {
        MapItem mapItem = (MapItem)mapItemList.get(i);
        // All mapItems with valueArrPos == -1 shall be excluded.
        if (mapItem.getValueArrPos() != -1) { 
          if (mapItem.getFirstQuery() > 0 && mapItem.isIdColumn()) {
            MapItem childItem = _mapper.findMapItem(mapItem);
            // Fake ids are collected only for children this object fetches itself (null slot).
            // firstQuery is 1-based.
            if (childItem != null && childItem.getFirstQuery() != 0 
                && childItem.isIdColumn()
                && _resultSetArray[childItem.getFirstQuery()-1] == null) {
              ((List)_fakeIdList.get(childItem.getFirstQuery()-1)).add(mapItem);
              // Without this, an id column that is no value column would not be read from the row,
              // and the comparison would have no value for it.
              if (!mapItem.isValueColumn()) {  
                ((List)_fetchValues.get(childItem.getFirstQuery()-1)).add(mapItem);
              }
            }
          }
        }
      }
      // The array must have the same order as _fetchValues.
      for (int i = 0; i < _mapper.getNrOfMergedQueries(); i++) {
        _fakeIdList.set(i, MapItemListToArray((List)_fakeIdList.get(i)));
      }
    }
  }
  
  /**
   * Set Id values used for comparison.
   * @param idValues Array of MapItems containing ids.
   * @throws XQueryException Not thrown here.
   */
  protected void setIdList(MapItem[] idValues) throws XQueryException {
    assert false;
    assert (idValues != null);
    this._idValues = idValues;
    this._currKeys = new Object[_globalValueArray.length];
  }
  
  /**
   * Get current Id values.
   * @return Array of Id values.
   * @throws XQueryException Not thrown here.
   */
  protected Object[] getIdValues() throws XQueryException {
    assert false;
    assert _idValues != null;
    return _currKeys;
  }
  /**
   * Reset this result set and all its children.
   * @throws XQueryException From super.resetResultSet() or a child.
   */
  public void resetResultSet()
  throws XQueryException { 
    super.resetResultSet();
    // Both counters go back to 0, so the next enter() takes the part attribute from the row again.
    // Null slots have nothing to reset.
    _currentQueryNr = 0;
    _nextQueryNr = 0;
    
    if (_resultSetArray != null) {
      int qdbCnt = _resultSetArray.length;
      for (int i = 0; i < qdbCnt; i++) {
        if (_resultSetArray[i] != null) {
          _resultSetArray[i].resetResultSet();
        }
      }
    }
  }

  /**
   * @see ResultSet#enter(int,boolean)
   * @param qdbNr the QDB-Nr
   * @param checkForDuplicates True: compare the fake ids of the next row
   *        with the current row and report a duplicate row.
   *        False: skip check for duplicates.
   * @return True if the current row belongs to the given qdbNr.
   * @throws XQueryException From child resultSet or from the sqlResultSet. 
   */
  public boolean enter(int qdbNr, boolean checkForDuplicates) throws XQueryException { 
    // read the next row if the previous one was consumed
    if ((_sqlResultSet._cursorState == 3
        || _sqlResultSet._cursorState == 2) && _sqlResultSet.next()) {
      _nextQueryNr = _sqlResultSet.getInt(_mapper.getPartAttributePos());
    }

    if (_sqlResultSet._cursorState == 4) {
      // The part attribute is read again even if it was just read above. The shared cursor may
      // have been moved by the father or a child since the last call.
      _nextQueryNr = _sqlResultSet.getInt(_mapper.getPartAttributePos());
      //
      // only handle the row if it belongs to the child at the given qdbNr
      //
      if (!(_countQdbArray[_nextQueryNr-1] > qdbNr
            || _countQdbArray.length-1 != _nextQueryNr &&_countQdbArray[_nextQueryNr] <= qdbNr)) {
        // A row is accepted when count[nr-1] <= qdbNr and, unless nr is the last child, count[nr]
        // > qdbNr. Example: counts {0, 2, 5}, qdbNr 3: part 2 is taken; part 1 is not, since 2 <=
        // 3.
        _currentQueryNr = _nextQueryNr;       
        assert (_currentQueryNr > 0);
        if (_resultSetArray != null 
            && _resultSetArray[_currentQueryNr-1] != null) {
          // The child decides itself whether the row is consumed; the cursor state is not changed
          // here.
          return _resultSetArray[_currentQueryNr-1].enter(qdbNr, checkForDuplicates);
        }
        // the row is consumed by this result set
        _sqlResultSet._cursorState = 3;
        // The row is prefetched into a separate array, so the global row still holds the previous
        // row's ids to compare against.
        if (checkForDuplicates && _fakeIdList != null) {
          // prefetch the row in order to check whether it has the same
          // id value
          _sqlResultSet.fetchRow(
              (MapItem[])_fetchValues.get(_currentQueryNr-1),
              _prefetchValueArray);
          
          // fetch id columns
          MapItem[] idArray = (MapItem[])_fakeIdList.get(_currentQueryNr-1);
          // compare prefetched ids with the ids of the current row
          if (idArray != null && idArray.length > 0) {
            // Ids equal to those of the previous row are reported as a duplicate row of that
            // child's mapper.
            if (IdsMatch(idArray, _prefetchValueArray, _globalValueArray)) {
              createDuplicateRowException((Mapper)_mapper.getMapperList().get(_currentQueryNr - 1));
            }
          }
          // copy the prefetched values into the global row
          CopyValues((MapItem[])_fetchValues.get(_currentQueryNr-1), 
              _prefetchValueArray, 
              _globalValueArray);            
        } else {
          // Without a duplicate check the row goes straight into the global row.
          _sqlResultSet.fetchRow(
              (MapItem[])_fetchValues.get(_currentQueryNr-1),
              _globalValueArray);
        }
        return true;
      }
    }
    // A row for another qdbNr, or no positioned row, is left in the cursor for the caller.
    return false;
  }
  
  /**
   * @see ResultSet#execute()
   * @throws XQueryException From super.execute() or the sqlResultSet.
   */
  public void execute() 
  throws XQueryException {
    super.execute();
    if (_sqlResultSet.next()) {
      // The first row is read here, so the part attribute is known before the first enter().
      _nextQueryNr = _sqlResultSet.getInt(_mapper.getPartAttributePos());
    }
  }

  /**
   * Debug string. Only for internal debugging purposes. Must not be localized. 
   * @param structure Buffer the structure of the query is appended to.
   */
  public void toStringResultSetStructure(StringBuffer structure) {

    super.toStringResultSetStructure(structure);
    
    // SOUResultSet structure
    structure.append(SqlConstants.EOL);
    structure.append("PartAttr:" + _mapper.getPartAttributePos());
    printMapItems(structure, "idValues", _idValues);
    if (_resultSetArray != null) {
      // null-code-part
      int childCnt = _resultSetArray.length;
      for (int i = 0; i < childCnt; i++) {
        if (_resultSetArray[i] == null) {
          // A plain child has no result set of its own, so its fetch values and fake ids are
          // printed here.
          String name = "SOU child " + ((Mapper)_mapper.getMapperList().get(i)).getQdbNr();
          printMapItems(structure, name +" fetchValues", (MapItem[])_fetchValues.get(i));
          if (_fakeIdList != null) {
            printMapItems(structure, name +" fakeIds (not fetched again, this array is used for comparing)", 
              (MapItem[])_fakeIdList.get(i));
          }
        }
        else {
          structure.append(SqlConstants.EOL);
          _resultSetArray[i].toStringResultSetStructure(structure);
        }
      }
    }
  }
}
