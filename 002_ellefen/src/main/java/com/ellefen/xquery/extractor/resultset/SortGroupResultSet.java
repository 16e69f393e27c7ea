package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.algebra.CombinedMapper;
import com.ellefen.xquery.extractor.algebra.MapItem;
import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

/**
 * Implementation class for SortGroupResultSet. 
 * Server-side Cursor.
 * All children share one JDBC result set; the part attribute column
 * of each row tells which child the row belongs to.
 */
public class SortGroupResultSet extends ResultSetOneJdbcStatement {

  /**
   * Array of children. A null entry is a plain mapper whose rows are
   * fetched directly by this result set.
   */
  protected TreeResultSetImpl[] _resultSetArray = null;
  
  /**
   * Number (1..n) of the child the current row belongs to, 0 after reset.
   */
  private int _currentQueryNr = 0;
   
  /**
   * Constructor.
   * @param father father resultSet on the server side. 
   * @param mapper CombinedMapper of this sort group.
   * @param sqlResultSet This resultSet is used by father, me and all children!!!
   * @param qdbList list of Qdbs.
   * @param firstPart index of the Qdb of the first child in qdbList.
   * @throws XQueryException From creating the child result sets.
   */
  public SortGroupResultSet(TreeResultSetImpl father, CombinedMapper mapper, 
      JdbcStatement sqlResultSet, List qdbList, int firstPart) throws XQueryException {
    super(sqlResultSet, mapper, father);
    assert qdbList != null;
    initQdbArray(qdbList, firstPart, mapper);
  }

  /**
   * Init Qdb Array of resultSets for children of SortGroupMapper. 
   * @param qdbList The Qdbs on the current level.
   * @param curPart Index of the Qdb of the first child in qdbList.
   * @param mapper CombinedMapper of this resultSet.
   * @throws XQueryException From creating the child result sets.
   */
  private void initQdbArray(List qdbList, int curPart, CombinedMapper mapper) throws XQueryException {
    List childMapperList = mapper.getMapperList();

    int qdbCount = childMapperList.size(); 
    // Unlike SOUResultSet there is no extra entry. enter() skips the upper-bound check when the
    // part number equals the array length.
    _countQdbArray = new int[qdbCount];
    _resultSetArray = new TreeResultSetImpl[qdbCount];
    
    for (int i = 0; i < qdbCount; i++) {
      Mapper child = (Mapper) childMapperList.get(i);
      // Children map to consecutive Qdbs starting at curPart.
      int currPart = curPart + i; 
      Qdb currQdb = (Qdb) qdbList.get(currPart);
      switch(child.getType()) {
        case Mapper.DEFAULT_QUERY:
          _resultSetArray[i] = null;
          break;
        case Mapper.SORTED_OUTER_UNION:
          // SOUResultSet uses only the Qdb at currPart from this list.
          _resultSetArray[i] = 
            new SOUResultSet(this, 
                (CombinedMapper)child, 
                _sqlResultSet, qdbList, currPart);
          break;
        case Mapper.LEFT_OUTER_JOIN:
          _resultSetArray[i] = new LOJResultSet(currQdb, this, 
                (CombinedMapper)child, 
                _sqlResultSet);
          break;
        default:
          assert (false) : "Cannot occur Sortgroup has " +
            "unexpected child-query: " + mapper.getType() + " " + mapper.getTypeName();
      }
      // Nested loop children are wrapped; getValuePos() searches only wrapped children.
      if (currQdb.isNestedLoop() && _resultSetArray[i] != null) {
        _resultSetArray[i] = new NestedLoopWrapper(_resultSetArray[i]);
      }
      // This is the lower depth bound per child, tested in enter() the same way as in
      // SOUResultSet.
      _countQdbArray[i] = ((Qdb) qdbList.get(currPart)).getDepthFirstCount()-1;
    }
  } 

  /**
   * Allocate global row-array for all TreeResultSetImpls in the sort group.
   * @param father The root resultSet is given null in this argument,
   *          all its children will then get "this".
   * @throws XQueryException From super.freeze()
   */
  public void freeze(TreeResultSetImpl father) 
  throws XQueryException {

    super.freeze(father);
    if (father != null) {
      assert(father._globalValueArray != null);
      // A child shares the father's row array, so all result sets of one tree write into the same
      // row.
      _globalValueArray = father._globalValueArray;
    }
    else {
      // Only the root sizes the row, with room for values and ids. It then passes itself as father
      // to its children.
      int rowSize = _globalMapper.prepareToFetchValuesAndIds(0);
      _globalValueArray = new Object[rowSize];
      father = this;
    }
        
    // null-code-part
    int childCnt = _resultSetArray.length;
    for (int i = 0; i < childCnt; i++) {
      if (_resultSetArray[i] != null) {
        _resultSetArray[i].freeze(father);
      }
    }

    createFetchValues();
    
    // convert the fetch value lists to arrays
    for (int i = 0; i < _mapper.getNrOfMergedQueries(); i++) {
      List currFetchValues = (List)_fetchValues.get(i);
      _fetchValues.set(i, MapItemListToArray(currFetchValues));
    }
  }

  /**
   * Reset this result set and all its children.
   * @throws XQueryException From super.resetResultSet() or a child.
   */
  public void resetResultSet()
  throws XQueryException { 
    super.resetResultSet();
    // Reset so the next enter() takes the part number from the row again. Null slots have nothing
    // to reset.
    _currentQueryNr = 0;   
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
   * See description of <code>ResultSet</code>.
   * @param qdbNr the QDB-Nr
   * @param checkForDuplicates Passed on to the child result set.
   * @return True if the current row belongs to the given qdbNr.
   * @throws XQueryException From _resultSetArray[].enter() or the sqlResultSet. 
   */
  public boolean enter(int qdbNr, boolean checkForDuplicates) throws XQueryException { 
    // Cursor state 1 is not allowed when entering.
    assert _sqlResultSet._cursorState != 1;

    // read the next row if the previous one was consumed
    if ((_sqlResultSet._cursorState == 3 
        || _sqlResultSet._cursorState == 2)
        && _sqlResultSet.next() && _idValues != null) {
      // With id values set, the ids of each newly read row are kept in _currKeys.
      _sqlResultSet.fetchRow(_idValues, _currKeys);
    }

    if (_sqlResultSet._cursorState == 4) {
      // The part number is read from the current row on every call, as the shared cursor may have
      // been advanced elsewhere.
      _currentQueryNr = _sqlResultSet.getInt(_mapper.getPartAttributePos());

      // With id values set, the father must be a MergeResultSet. A child that is not synchronized
      // reports no match and leaves the row unconsumed.
      if (_idValues != null 
          && !((MergeResultSet)_father).isSynchronizedChild(this) ) {
        return false;
      }

      //
      // only handle the row if it belongs to the child at the given qdbNr
      //
      if (!(_countQdbArray[_currentQueryNr-1] > qdbNr 
            || _currentQueryNr != _countQdbArray.length &&_countQdbArray[_currentQueryNr] <= qdbNr)) {
        // open child queries or child trees.
        if (_resultSetArray[_currentQueryNr-1] != null) {
          return _resultSetArray[_currentQueryNr-1].enter(qdbNr, checkForDuplicates);
        }
        // open leaf query: the row is consumed by this result set
        _sqlResultSet._cursorState = 3;
        // Cursor state 3 marks the row consumed, so the next enter() reads a new row.
        _sqlResultSet.fetchRow((MapItem[])_fetchValues.get(_currentQueryNr-1), 
            _globalValueArray);
        
        return true;
      }
    }
    return false;
  }

  /**
   * Get position of column used for this mapper for accessing the resultSet object.
   * If the column is not found here, the nested loop children are searched.
   * @param colName Column Name to be searched.
   * @return Position of the column, null if not found.
   * @throws XQueryException From getValuePos of super or a child.
   */
  public int[] getValuePos(String colName) throws XQueryException {

    // Own columns are searched first, then only NestedLoopWrapper children; the first hit wins.
    // The result is null if nobody has the column.
    int[] pos = super.getValuePos(colName);
    // If found return
    if (pos != null) return pos;
    // otherwise one of the nested loop children can contain the name
    for (int i = 0; i < _resultSetArray.length && pos == null; i++) {
      if (_resultSetArray[i] != null) {
        if (_resultSetArray[i] instanceof NestedLoopWrapper)
          pos = _resultSetArray[i].getValuePos(colName);
      }
    }
    return pos;
  }

  /**
   * Debug string. Only for internal debugging purposes. Must not be localized. 
   * @param structure Buffer the structure of the query is appended to.
   */
  public void toStringResultSetStructure(StringBuffer structure) {
    
    super.toStringResultSetStructure(structure);
    
    // SortGroupResultSet structure
    boolean firstOutput = false;
    structure.append(SqlConstants.EOL);
    structure.append("PartAttr:" + _mapper.getPartAttributePos());
    
    if (_resultSetArray != null) {
      // null-code-part
      int childCnt = _resultSetArray.length;
      for (int i = 0; i < childCnt; i++) {
        if (_resultSetArray[i] == null) {
          // idValues is printed once, before the first plain child.
          if (!firstOutput) {
            firstOutput = true;
            printMapItems(structure, "idValues", _idValues);
          }
          String name = "SortGroup child " + 
            ((Mapper)_mapper.getMapperList().get(i)).getQdbNr();
          printMapItems(structure, name +" fetchValues", (MapItem[])_fetchValues.get(i));
        }
        else {
          structure.append(SqlConstants.EOL);
          _resultSetArray[i].toStringResultSetStructure(structure);
        }
      }
    }
  }
}
