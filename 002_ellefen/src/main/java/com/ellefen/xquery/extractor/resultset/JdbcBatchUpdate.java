package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.MapItem;
import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.util.XQueryException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Combination of a SELECT statement and an UPDATE statement
 */
class JdbcBatchUpdate extends UpdateSQL {
  /** Updating SQL */
  protected final JdbcPreparedStatement   _updateSQL;
  /** Querying (selecting) SQL */
  protected final JdbcStatement _fetchedSQL;
  /** Variable Mapping */
  private final Mapper _mapper;
  /** Currently how many updates are batched */
  private int _currentBatchSize;
  /** How many statements to batch before executing */
  private final int _batchSize;
  /** Current value array */
  private Object[] _valueArr;
  /** Values to update */
  private MapItem[] _fetchedValues = null;

  /**
   * batchSize 0 or 1 executes each update at once.
   */
  public JdbcBatchUpdate (JdbcStatement updateSQL, JdbcStatement fetchedSQL, Mapper mapper, int batchSize) {
    assert (updateSQL != null && updateSQL instanceof JdbcPreparedStatement);
    assert (fetchedSQL != null);
    assert (mapper != null);
    assert (batchSize >= 0);
    _updateSQL   = (JdbcPreparedStatement)updateSQL;
    _fetchedSQL  = fetchedSQL;
    _mapper      = mapper;
    // Batching is only used when the update statement has bind markers
    List bindMarkerInfo = _updateSQL._sql.getBindMarkerInfoJdbcSetXXX();
    // Without bind markers every row would run identical SQL, so batching is switched off.
    _batchSize   = (bindMarkerInfo != null && !bindMarkerInfo.isEmpty()) ? batchSize : 0;
  }

  /**
   * Stop using currently active RST
   */
  public void closeCurrentResultSet () throws com.ellefen.xquery.util.XQueryException {
    _fetchedSQL.closeResultSet();
    _updateSQL.closeResultSet();
    // Needs freeze to have created _valueArr first.
    Arrays.fill(_valueArr, null);
  }

  /**
   * Dispose of this UpdateSQL completely
   */
  public void close () throws com.ellefen.xquery.util.XQueryException {
    _fetchedSQL.close();
    _updateSQL.close();
  }

  /**
   * Freeze these bindings into this object forever
   *
   * @throws XQueryException
   */
  public void freeze (TreeResultSetImpl tree) throws XQueryException {
    // get extra space and create valueArr
    int extra = _mapper.prepareToFetchAll( 0 );
    // The value array gets one slot per position reported by the mapper.
    _valueArr = new Object[extra];

    // keep only the map items that have a position in the value array
    List fetchedValuesList    = AlgebraTools.CreateList();
    for (Iterator iter = _mapper.getMapItemList().iterator(); iter.hasNext();) {
      MapItem mapItem = (MapItem)iter.next();
      // -1 marks an item without a slot in the value array; such items are never bound.
      if (mapItem.getValueArrPos() != -1)
        fetchedValuesList.add(mapItem);
    }
    _fetchedValues = TreeResultSetImpl.MapItemListToArray( fetchedValuesList );
  }

  /**
   * Prepare to get a new open RST and set variable bindings
   */
  public void prepare () throws com.ellefen.xquery.util.XQueryException {
    _fetchedSQL.prepare();
    _updateSQL.prepare();
  }

  public void execute () throws com.ellefen.xquery.util.XQueryException {
    // the statements are run in executeDeferredCacheValues and executeDeferredUpdates
  }

  public void commitExecutes () throws com.ellefen.xquery.util.XQueryException {
  }

  public void executeDeferredCacheValues () throws com.ellefen.xquery.util.XQueryException {
    // The select is run and positioned on its first row; executeDeferredUpdates reads from that
    // row on.
    _fetchedSQL.execute();

    _fetchedSQL.next();
  }

  public void executeDeferredUpdates () throws com.ellefen.xquery.util.XQueryException {
    // Reset so a partial count from an earlier run does not carry over.
    _currentBatchSize = 0;

    // Loops until the select cursor reaches state 5. Each pass fetches the current row, binds it,
    // queues or runs the update, then advances.
    while (_fetchedSQL._cursorState != 5) {
      _fetchedSQL.fetchRow( _fetchedValues, _valueArr );

      // set _updateSql bindmarkers to _valueArr[_fetchedValues === bindmarker.asPos ...
      for(int i=0; i<_fetchedValues.length; ++i )
      {
        _updateSQL.setVariable(_fetchedValues[i].getXQName(), _fetchedValues[i].getXQNamePart(), _valueArr[_fetchedValues[i].getValueArrPos()], false);
      }

      addExecuteOnUpdateStmt();

      _fetchedSQL.next();
    }

    // flush any pending queued updates
    if (_currentBatchSize > 0) {
      // Sends the last partial batch: batch size 10 with 23 rows runs two full batches in the loop
      // and the last 3 here.
      _updateSQL.executeBatch();
    }
  }

  private void addExecuteOnUpdateStmt () throws com.ellefen.xquery.util.XQueryException {
    if (_batchSize <= 1) {
      _updateSQL.executeUpdate();
    }
    else {
      _currentBatchSize++;
      _updateSQL.addBatch();
      if (_currentBatchSize == _batchSize) {
        _updateSQL.executeBatch();
        _currentBatchSize = 0;
      }
    }
  }

  public void setExternalVariable (String varName, 
                                   Object obj, 
                                   int keyPart,
                                   boolean cacheValue) 
                                   throws com.ellefen.xquery.util.XQueryException {
    // External variables are bound only on the select, always at part 0; the update gets its
    // values from fetched rows.
    _fetchedSQL.setVariable( varName, 0, obj, false );
  }

}
