package com.ellefen.xquery.extractor;

import com.ellefen.xquery.StaticAnalyzer;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraTypeVisitor;
import com.ellefen.xquery.extractor.algebra.AnalyzePredicateVisitor;
import com.ellefen.xquery.extractor.algebra.BuildReferredAttributes;
import com.ellefen.xquery.extractor.algebra.CheckAlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.CombinedMapper;
import com.ellefen.xquery.extractor.algebra.GenerateAlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpDelete;
import com.ellefen.xquery.extractor.normalize.CanonizeVisitor;
import com.ellefen.xquery.extractor.normalize.NormalizeVisitor;
import com.ellefen.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.extractor.resultset.DummyResultSet;
import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.JdbcStatement;
import com.ellefen.xquery.extractor.resultset.LOJResultSet;
import com.ellefen.xquery.extractor.resultset.MergeResultSet;
import com.ellefen.xquery.extractor.resultset.NestedLoopResultSet;
import com.ellefen.xquery.extractor.resultset.NestedLoopWrapper;
import com.ellefen.xquery.extractor.resultset.SOUResultSet;
import com.ellefen.xquery.extractor.resultset.STAXOnlyResultSetImpl;
import com.ellefen.xquery.extractor.resultset.SortGroupResultSet;
import com.ellefen.xquery.extractor.resultset.TreeOfTreeResultSets;
import com.ellefen.xquery.extractor.resultset.TreeResultSet;
import com.ellefen.xquery.extractor.resultset.TreeResultSetImpl;
import com.ellefen.xquery.extractor.resultset.TreeResultSetUpdate;
import com.ellefen.xquery.extractor.resultset.UnionResultSet;
import com.ellefen.xquery.extractor.resultset.UpdateSQL;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.extractor.sql.generic.SqlGlobalCollection;
import com.ellefen.xquery.parser.Parser;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.LogTimer;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.XMLConnection;
import com.ellefen.xquery.xdbc.XMLResultSet;
import com.ellefen.xquery.xdbc.XMLStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;

/**
 * ExtractorStatement is an implementation of XMLStatement
 *
 */
public class ExtractorStatement implements XMLStatement {

  /**
   * Class tag passed with every log call so log lines can be traced to this class.
   */
  private static final String _CLASS = "ExtractorStatement";

  protected final Logger _logger =
    LogManager.getInstance().comEllefenXqueryExtractor;

  /**
   * Session taken from the connection; it supplies the factory, counters, metadata, SQL profile,
   * configuration and the shared prepare-time tools.
   */
  protected final ExtractorSession _session;

  /**
   * Set at the start of each prepare by createPrepareTimeStuff and set to null by close; may be
   * the session-wide instance rather than one owned by this statement.
   */
  protected PrepareTimeTools _prepareTimeTools;

  
  // usage dependent state
  protected static final int INIT = 1,
                             PREPARED = 2,
                             EXECUTED = 3,
                             CLOSED = 4;
  /**
   * prepareXQuery sets PREPARED, executeXQuery sets EXECUTED, resetInternalResultSet returns to
   * PREPARED, resetStmt returns to INIT and close sets CLOSED; validateObjectClose checks only for
   * CLOSED.
   */
  protected int _state = INIT;
  /**
   * When false, createSQL rejects queries with external data entries, createJdbcStatement builds
   * non-prepared JDBC statements and resetInternalResultSet also runs resetStmt.
   */
  protected boolean _isPreparedStatement = false;
  /**
   * Taken from the planexplain option in createQdbs; when set, createSQL stops before preparing
   * JDBC statements and the qdb lists and prepare tools are kept for the explain methods.
   */
  private boolean _isPlanexplainQuery = false;

  /**
   * Top-level qdbs produced by the canonize visitor; released by createEventChain unless the query
   * is a plan-explain query.
   */
  protected List _qdbList = null;
  /**
   * Non-null means this statement belongs to an update batch; isPartOfUpdateBatch tests only this,
   * and resetStmt clears it.
   */
  protected ExtractorUpdateBatch _updateBatch = null;

  /**
   * Created anew in createSQL and passed to every SQL generation call; resetStmt closes it and
   * drops the reference.
   */
  protected SqlGlobalCollection _sqlGlobalCollection = null;
  /**
   * Updating leaf qdbs gathered depth-first by addCollectionsToQdbList; created only for update
   * queries.
   */
  private List _updQdbList = null;
  protected boolean _isUpdateQuery = false;
  protected boolean _cacheExecutes = false;
  protected HashMap _qmemToQdbMap = null;
  /**
   * Union of the tables found for every qdb in the query; handed out once through getTableActions.
   */
  private HashSet _tableActions = null;

  /**
   * Root of the result-set tree built by createSQL; for update queries it is cast to
   * TreeResultSetUpdate during the deferred phase.
   */
  protected TreeResultSet _currentTreeResultSet = null;

  protected boolean _hasCachedExecutes = false;

  /**
   * Built once per prepare by createEventChain and only for non-update queries.
   */
  protected EventChain _currentXMLEventChain = null;
  /**
   * Result set most recently handed to the caller; resetStmt closes it before anything else.
   */
  protected XMLResultSet _currentResultSet = null;

  /**
   * Only the session is stored here; all prepare-time objects are created later, on the first
   * prepare.
   */
  public ExtractorStatement (final ExtractorConnection extrConn)
  throws XQueryException
  {
    _session = extrConn.getSession();
  }

  /**
   * A string is parsed during prepare, while the expression-array overload below skips parsing;
   * both first reject a closed statement.
   */
  public XMLResultSet executeQuery(String str) throws XQueryException {
    validateObjectClose();
    return executeXQuery(str, null);
  }
  
  public XMLResultSet executeQuery(Expression queryExpr[]) throws XQueryException {
    validateObjectClose();
    return executeXQuery(null, queryExpr);
  }
  
  public XMLConnection getConnection() { return _session.extrConn; }
  
  /** Qdbs of the current query; for update queries only the updating qdbs
  */
  public List getQdbList() {
    // After createEventChain both lists are null unless the query is a plan-explain query.
    return _isUpdateQuery ? _updQdbList : _qdbList;
  }
  
  public HashMap getQmemToQdbMap() {
    return _qmemToQdbMap;
  }

  public SqlGlobalCollection getSqlGlobalCollection() {
    return _sqlGlobalCollection;
  }

  /** support for plan-explain
  */
  public String[] explainGetTempTableStmts() throws XQueryException {
    return _session.factory.getTempTableCreateStmt(_session, _prepareTimeTools._pragmas);
  }
  /** support for plan-explain
  */
  public SqlFragment explainGetTableName(Table table) throws XQueryException {
    return _prepareTimeTools._genSqlVisitor.createSql(_sqlGlobalCollection, table, _prepareTimeTools._pragmas);
  }

  // ---------------------------------------------------------------------------

  public boolean isUpdateQuery() throws XQueryException {
    return _isUpdateQuery;
  }

  protected boolean isPartOfUpdateBatch() {
    return _updateBatch != null;
  }

  public XMLResultSet getResultSet() throws XQueryException {
    validateObjectClose();
    return _currentResultSet;
  }


  /**
   * Calling close twice is harmless: the second call returns at once. Result sets and temp tables
   * are released by resetStmt before the tools are closed and the connection is told.
   */
  public void close() throws XQueryException {
    if (_state == CLOSED)
      return;

    resetStmt();
    if (_prepareTimeTools != null) {
      _prepareTimeTools.closeStatement();
      _prepareTimeTools = null;
    }
    _session.extrConn.statementClosed(this);
    _state = CLOSED;
    _session.counters.addCloseStmt();
  }

  /**
   * Returns early when nothing was executed or when the result set belongs to an update inside a
   * batch; otherwise the statement goes back to PREPARED so it can be executed again.
   */
  public void resetInternalResultSet() throws XQueryException {
    // Result sets of updates within an update batch stay open until close
    if (_currentResultSet == null || (_isUpdateQuery && isPartOfUpdateBatch()))
      return;
    assert(_state == EXECUTED);
    _state = PREPARED;
    _currentResultSet = null;

    // Bound parameters are dropped so the next execution starts without values from this one.
    if (_sqlGlobalCollection != null)
      _sqlGlobalCollection.clearParameters();

    if (_currentTreeResultSet != null)
      _currentTreeResultSet.closeCurrentResultSet();

    // Only in non-prepared statements the temptables need cleanup
    if (!_isPreparedStatement)
      resetStmt();
  }

  /**
   * Closes the result set, then the result-set tree, then the global collection, and clears every
   * per-query flag and list so the next prepare starts from INIT.
   */
  protected void resetStmt() throws XQueryException {
    if (_currentResultSet != null) {
      _currentResultSet.close();

      _currentResultSet = null;
    }
    if (_currentTreeResultSet != null) {
      _currentTreeResultSet.close();
      
      _currentTreeResultSet = null;
    }
    if (_sqlGlobalCollection != null) {
      _sqlGlobalCollection.close();

      _sqlGlobalCollection = null;
    }
    _currentXMLEventChain = null;

    _isPlanexplainQuery = false;
    _isUpdateQuery = false;
    _updateBatch = null;
    _qdbList = null;
    _qmemToQdbMap = null;
    _tableActions = null;
    _updQdbList = null;
    _state = INIT;
  }

  /**
   * Every public entry point that could touch released resources calls this first; EX0064 is
   * thrown only in the CLOSED state.
   */
  protected void validateObjectClose() throws XQueryException {
    if (_state == CLOSED)
      throw new XQueryException("EX0064",ExtractorMessage.Messages);
  }
  

  
  /************************************** functional methods *****************/

  
  protected void prepareXQuery(String pQueryStr, Expression[] pQueryExpr) throws XQueryException {
    assert(pQueryStr != null || pQueryExpr != null);

    LogTimer.start("ExtractorStatement prepare");

    // Either fresh tools or the session's shared instance, chosen by createPrepareTimeStuff.
    _prepareTimeTools = createPrepareTimeStuff();

    Expression[] queryExpr;
    // A parsed string is wrapped in a one-element array so both entry points hand createQdbs the
    // same shape.
    if (pQueryExpr == null) {
      Expression singleExpr = _prepareTimeTools._parser.parse(pQueryStr);

      queryExpr = new Expression[1];
      queryExpr[0]= singleExpr;
    } else 
      queryExpr = pQueryExpr;

    createQdbs(queryExpr);

    // An update query inside a batch stops after building qdbs; every other query chooses its
    // update algorithm with an empty conflict set and no suppression, then generates SQL.
    if (!isPartOfUpdateBatch() || !_isUpdateQuery) {
      detectUpdateAlgorithm(null, new HashSet(), false);

      createSQL();
    }

    _state = PREPARED;
    LogTimer.stop();
  } // end prepareXQuery


  protected void createQdbs(Expression[] pQueryExpr) throws XQueryException {
    // The static context is reset first because shared tools keep it between queries and
    // declarations of the previous query must not leak in.
    _prepareTimeTools._staticContext.restoreDefaults();

    _prepareTimeTools._staticAnalyzer.setAllowUpdatingForLet(true);

    _prepareTimeTools._staticAnalyzer.analyze(_prepareTimeTools._staticContext, pQueryExpr, true);

    _prepareTimeTools._pragmas.restoreDefaults();
    _prepareTimeTools._pragmas.syncWithStaticContext(_prepareTimeTools._staticContext);

    _isUpdateQuery = _prepareTimeTools._staticContext.isUpdating();
    _isPlanexplainQuery = (_prepareTimeTools._staticContext.getOption(StaticContext.OPTION_PLANEXPLAIN)) != null;
    _cacheExecutes = false;

    if (isPartOfUpdateBatch())
      _updateBatch.setNrOfExecutesToBeCached(_prepareTimeTools._pragmas.getDeferJdbcBatchSize());
    
    _session.metadata.syncStaticContext(_prepareTimeTools._staticContext, false);
  
    if (_logger.isLoggable()) {
      _logger.log(_CLASS, "normalizeVisitor", "query before normalize:\n"+pQueryExpr[0].toString(false,true,true));
    }

    // Normalization merges the expression array into one expression that the canonize visitor then
    // splits into qdbs.
    Expression expr = _prepareTimeTools._normalizeVisitor.substituteAll(pQueryExpr, _prepareTimeTools._pragmas);
    LogTimer.interrupt("Normalization done");

    if (_logger.isLoggable()) {
      _logger.log(_CLASS, "canonizeVisitor", "query before canonize:\n"+expr.toString(false,true,true));
    }

    _prepareTimeTools._canonizeVisitor.substituteAll(expr, _prepareTimeTools._pragmas);
    LogTimer.interrupt("Canonize done");

    // Qdbs and the qmem-to-qdb map are read back from the canonize visitor after it has run.
    _qdbList = _prepareTimeTools._canonizeVisitor.getQdbList();
    _qmemToQdbMap = _prepareTimeTools._canonizeVisitor.getQmemToQdbMap();

    int nrOfQdbs = Qdb.countQdbList(_qdbList);
    _session.counters.addQdbs(nrOfQdbs);

    // Table collection runs only for updates or batch members; for a non-updating batch member the
    // update list stays null, which is only reached for qdbs marked as updates, asserted to imply
    // an update query.
    if (isPartOfUpdateBatch() || _isUpdateQuery) {
      if (_isUpdateQuery)
        _updQdbList = AlgebraTools.CreateList();

      _tableActions = new HashSet();
      if (_qdbList != null && !_qdbList.isEmpty())
        addCollectionsToQdbList(null, _qdbList, _updQdbList, _tableActions, null, new HashMap());
    }
  }


  /**
     Chooses the update algorithm, and within an update batch the caching of executes, for each updating qdb.
  */
  protected void detectUpdateAlgorithm(HashSet parameterCombinedUpdateEffect, HashSet orCombinedUsedTableAction, boolean suppressUpdatePriorUse)
       throws XQueryException
  {
    // Nothing is decided unless this is an update query with updating qdbs; the logging below runs
    // either way.
    if (_isUpdateQuery && _updQdbList != null && !_updQdbList.isEmpty()) {
      int updateAlgorithm = _prepareTimeTools._pragmas.getDeferUpdateAlgorithm();
      OptionDecl completeTranOpt = _prepareTimeTools._staticContext.getOption(StaticContext.OPTION_SQL_UPDATE_ALGORITHM);
      if (completeTranOpt != null
          && ((Integer) completeTranOpt.getTypedValue()).intValue() != 0 ) {
        _cacheExecutes = isPartOfUpdateBatch();

        int nrOfUpdateCalls = _updQdbList.size();
        for (int updateNr = 0; updateNr < nrOfUpdateCalls; ++updateNr) {
          Qdb qdb = (Qdb) _updQdbList.get(updateNr);
          qdb.setUpdateAlgorithm(updateAlgorithm);

          if (isPartOfUpdateBatch()) {
            qdb.setCacheExecutes(getDeferCacheExecutes(suppressUpdatePriorUse, updateAlgorithm));
          }
        }
      } else {
        // Otherwise each qdb is checked in list order against the tables of the qdbs before it,
        // which accumulate in orCombinedUsedTableAction.
        _cacheExecutes = false;

        int nrOfUpdateCalls = _updQdbList.size();
        for (int updateNr = 0; updateNr < nrOfUpdateCalls; ++updateNr) {
          Qdb qdb = (Qdb) _updQdbList.get(updateNr);

          TableInfo updateCollection = TableInfo.GetUpdateCollection(qdb.getTableActions());
          boolean higherAlgorithmPresent = TableInfo.hasConflict(orCombinedUsedTableAction, qdb.getTableActions());
          
          
          if (!higherAlgorithmPresent && !_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.UPDATE_TABLE_CAN_BE_READ))
            higherAlgorithmPresent = updateCollection.hasConflict(qdb.getTableActions(), false);

          // In a batch of update statements, decide whether the executes need to be cached
          if (isPartOfUpdateBatch()) {
            boolean delayDependencyPresent = higherAlgorithmPresent || _cacheExecutes || updateCollection.hasConflict(parameterCombinedUpdateEffect, true);
            // Unless suppressed, later qdbs are scanned too; the scan stops at the first one whose
            // tables conflict with this qdb's update target.
            if (!delayDependencyPresent && !suppressUpdatePriorUse) {          
              for (int i = updateNr+1; i < nrOfUpdateCalls && !delayDependencyPresent; ++i) {
                Qdb dependence = (Qdb) _updQdbList.get(i);
                delayDependencyPresent = updateCollection.hasConflict(dependence.getTableActions(), true);
              }
            }

            // Once one qdb needs caching, every qdb in the list, earlier ones included, is
            // switched to it; the flag then keeps this block from running again in the same call.
            if (!_cacheExecutes && delayDependencyPresent) {
              for (int i = 0; i < nrOfUpdateCalls; ++i) {
                Qdb dependence = (Qdb) _updQdbList.get(i);
                dependence.setCacheExecutes(getDeferCacheExecutes(suppressUpdatePriorUse, updateAlgorithm));
              }
              _cacheExecutes = true;
            }
          }
          // Added only after the checks, so a qdb is never compared with its own update target but
          // every later qdb is.
          orCombinedUsedTableAction.add(updateCollection);
          
          qdb.setUpdateAlgorithm(higherAlgorithmPresent ? updateAlgorithm : 4);
        }
      }
    }

    if (_logger.isLoggable())
      _logger.log(_CLASS, "prepareXQuery", "qdbs and qmems after canonize (" + Qdb.countQdbList(_qdbList) + "):\n"
                     + Qdb.qdbToString(_qdbList));
  } // end detectUpdateAlgorithm

  /**
   * Returns 3 when suppression is on or the algorithm is 2, and 2 otherwise; for example (false,
   * 1) gives 2 and (false, 2) gives 3.
   */
  private int getDeferCacheExecutes(boolean suppressUpdatePriorUse, int updateAlgorithm) {
    return (suppressUpdatePriorUse || updateAlgorithm == 2)
      ? 3
      : 2;
  }

  protected void createSQL() throws XQueryException {
    // Created before any SQL is generated because every createSql call registers its fragment with
    // this collection.
    _sqlGlobalCollection = new SqlGlobalCollection(_session);
    try {
      if (_qdbList != null && !_qdbList.isEmpty()) {
        translateQdbsToAlgebra(_qdbList);

        LogTimer.interrupt("Algebra created");

        // Built with no sort-group template and an empty list of following result sets, so the top
        // level yields a single result set or a union.
        _currentTreeResultSet = createTreeResultSet(null, AlgebraTools.CreateList(), _qdbList);

        // External data entries need a prepared statement; otherwise EX0047 is raised and the
        // catch below resets the statement.
        if (_sqlGlobalCollection.hasExternalDataEntries() && !_isPreparedStatement)
          throw new XQueryException("EX0047", ExtractorMessage.Messages);

        // Initialized only after the whole tree exists, so it covers every fragment generated
        // while building it.
        _sqlGlobalCollection.init(_prepareTimeTools._pragmas);

        if (_logger.isLoggable())
          if (_sqlGlobalCollection.needsTempTable())
            _logger.log(_CLASS, "prepareXQuery", _sqlGlobalCollection.toString());

        // A plan-explain query returns here without preparing JDBC statements or building the
        // event chain; the finally block still runs but keeps the tools.
        if (_isPlanexplainQuery)
          return;

        // The tree is frozen before its JDBC statements are prepared.
        _currentTreeResultSet.freeze(null);
        _currentTreeResultSet.prepare();

        LogTimer.interrupt("JDBC-stmts prepared");

        _session.counters.addUpdateQdbs((_updQdbList == null) ? 0 : _updQdbList.size());
      }
      // Reached also when there are no qdbs, so even an empty query gets an event chain.
      createEventChain();
    } catch(XQueryException xquery) {
      resetStmt();
      throw xquery;
    } finally {
      _prepareTimeTools.resetAfterPrepare(_isPlanexplainQuery);
    }
  } // end createSQL


  protected void translateQdbsToAlgebra(List pQdbList) throws XQueryException {
    assert(pQdbList != null && !pQdbList.isEmpty());

    assert(_prepareTimeTools._pragmas.isRewriteAlgorithmSet());
    int rewriteAlgorithm = _prepareTimeTools._pragmas.getRewriteAlgorithm();

    _prepareTimeTools._genAlgebraVisitor.createAlgebra(_prepareTimeTools._pragmas, pQdbList, rewriteAlgorithm, _isUpdateQuery);
  }


  /**
   * Builds one UpdateSQL per updating qdb in list order; a single one is returned directly,
   * several are combined in a UnionResultSet.
   */
  protected TreeResultSet createUpdateTreeResultSet()
    throws XQueryException
  {
    final int batchSize = _prepareTimeTools._pragmas.getDeferJdbcBatchSize();
    List updQdbBlocks = _updQdbList;
    List treeResultSets = new ArrayList(_updQdbList.size());
    int count = updQdbBlocks.size();
    for (int nr = 0; nr < count; ++nr) {
      Qdb qdb = (Qdb) updQdbBlocks.get(nr);

      com.ellefen.xquery.extractor.algebra.nodes.Expression sqlAlgebra = qdb.getSQLAlgebra();
      // The top node of an update algebra is either a change or a delete; the temp table of either
      // decides whether the update is deferred.
      com.ellefen.xquery.extractor.algebra.nodes.Expression tempTable = ((sqlAlgebra.getExpressionKind() == com.ellefen.xquery.extractor.algebra.nodes.Expression.UN_OP_CHANGE)
                           ? ((UnOpChange) sqlAlgebra).getUTempTable()
                           : ((UnOpDelete) sqlAlgebra).getUTempTable());

      // Counts qdbs whose executes are cached as deferred updates.
      if (qdb.getCacheExecutes() == Qdb.SQL_UPDATE_CACHE_MULTIPLE)
          _session.counters.addUpdateDeferred();
      
      // With a temp table the qdb's update algorithm picks the deferred form; without one a single
      // direct statement is built.
      if (tempTable != null) {
        switch (qdb.getUpdateAlgorithm()) {
          case Qdb.SQL_UPDATE_DEFER_GTEMPTABLE :
          case Qdb.SQL_UPDATE_DEFER_TEMPTABLE :
            _session.counters.addUpdateGTempTableStmt();
            // The two-algebra createSQLExpr yields a block of fragments, and each fragment gets
            // its own JDBC statement.
            SqlFragment[] sqlExprCompensationBlock = createSQLExpr(qdb.getUpdateAlgorithm(), sqlAlgebra, tempTable);
            qdb.setSqlFragment(sqlExprCompensationBlock);

            JdbcStatement[] jdbcStmts = new JdbcStatement[sqlExprCompensationBlock.length];
            for (int i = 0; i < sqlExprCompensationBlock.length; ++i)
              jdbcStmts[i] = createJdbcStatement(sqlExprCompensationBlock[i]);
            
            UpdateSQL compensationBlock = UpdateSQL.createUpdateSql(jdbcStmts, batchSize);
            treeResultSets.add(compensationBlock);
            break;
          case Qdb.SQL_UPDATE_DEFER_JDBCBATCH:
            _session.counters.addUpdateJdbcBatchStmt();
            // The temp-table fragment is generated with 3 and the update fragment with 4; both
            // become prepared statements, and the update statement is passed first to
            // createJdbcBatchUpdate.
            Mapper mapper = com.ellefen.xquery.extractor.algebra.nodes.Expression.GetMapper(tempTable);
            SqlFragment sqlExpr1 = createSQLExpr(tempTable, 3);
            SqlFragment sqlExpr2 = createSQLExpr(sqlAlgebra, 4);
            qdb.setSqlFragment(new SqlFragment[] { sqlExpr1, sqlExpr2 });

            treeResultSets.add(UpdateSQL.createJdbcBatchUpdate(createPreparedJdbcStatement(sqlExpr2), 
                                                               createPreparedJdbcStatement(sqlExpr1), mapper, batchSize));
            break;
          default:
            assert(false);
        }
      } else {
        // The value 2 is used only for a direct, uncached update inside a batch; every other
        // direct update uses 4.
        SqlFragment sqlExpr1 = createSQLExpr(sqlAlgebra, (isPartOfUpdateBatch()
                                                           && (qdb.getUpdateAlgorithm() == Qdb.SQL_UPDATE_DIRECT)
                                                           && (qdb.getCacheExecutes() == Qdb.SQL_UPDATE_CACHE_NO))
                                                           ? 2
                                                           : 4);

        qdb.setSqlFragment(new SqlFragment[] { sqlExpr1 });
        _session.counters.addUpdateDirectStmt();

        UpdateSQL algorithm = UpdateSQL.createUpdateSql(new JdbcStatement[] { createJdbcStatement(sqlExpr1) }, batchSize);
        treeResultSets.add(algorithm);
      }

    }  // end for all qdbs in query

    assert (treeResultSets.size() > 0);

    if (treeResultSets.size() == 1)
      return (TreeResultSet) treeResultSets.get(0);

    return new UnionResultSet(treeResultSets);
  } // end createUpdateTreeResultSet


  /**
   * Recursive builder: with a template, the result sets of this level are added as its children
   * and the template is returned; without one, they are joined with nextQdbs into one result set
   * or a union.
   */
  protected TreeResultSet createTreeResultSet(TreeOfTreeResultSets sortGroupTemplateResultset, List nextQdbs, List qdbBlocks)
    throws XQueryException
  {
    // Update queries ignore all arguments and build their tree from _updQdbList.
    if (_isUpdateQuery)
      return createUpdateTreeResultSet();

    // Yields null for a qdb without children, which DummyResultSet then receives as its child.
    if (qdbBlocks == null || qdbBlocks.isEmpty())
      return null;

    List treeResultSets = AlgebraTools.CreateList();
    int count = qdbBlocks.size();
    for (int nr = 0; nr < count; ++nr) {
      Qdb qdb = (Qdb) qdbBlocks.get(nr);
      TreeResultSet treeResultSet = null;

      // A qdb without a FLWOR gets a DummyResultSet wrapping the tree of its children.
      if (qdb.getFlwor() == null) {
        treeResultSet = new DummyResultSet(qdb.getDepthFirstCount() - 1,
                                           createTreeResultSet(null, nextQdbs, qdb.getChildren()));

      } else if (qdb.partOfSortGroup() != Qdb.PART_OF_SORTGROUP) {
        // FULL QDB WITH A FLWOR EXPRESSION, MAKE SQL
        com.ellefen.xquery.extractor.algebra.nodes.Expression sqlAlgebra = qdb.getSQLAlgebra();

        assert(sqlAlgebra != null);
        // Query fragments are always generated with the value 2.
        SqlFragment sqlFragment = createSQLExpr(sqlAlgebra, 2);

        qdb.setSqlFragment(new SqlFragment[] { sqlFragment });
        Mapper mapper = com.ellefen.xquery.extractor.algebra.nodes.Expression.GetMapper(sqlAlgebra);
        int nextCallStartsAt = qdb.getDepthFirstCount() - 1;


        // Nested-loop qdbs always get a prepared statement, whatever _isPreparedStatement says.
        JdbcStatement jdbcStmt = ((qdb.isNestedLoop())
                                    ? createPreparedJdbcStatement(sqlFragment)
                                    : createJdbcStatement(sqlFragment));
        switch (qdb.partOfSortGroup()) {
          case Qdb.NOT_PART_OF_SORTGROUP:
            int rewriteAlgorithm = qdb.getRewriteAlgorithm();

            // Algorithms 3 and 0 build nested-loop and merge result sets that serve as templates
            // for their children; 1 and 2 need a CombinedMapper, and 2 must never sit under a
            // template.
            switch (rewriteAlgorithm) {
              case 1:
                treeResultSet = new SOUResultSet(sortGroupTemplateResultset, (CombinedMapper) mapper, jdbcStmt, qdbBlocks, nr);
                break;

              case 3: {
                  treeResultSet = new NestedLoopResultSet(mapper, jdbcStmt, nextCallStartsAt);
                  // The return value is ignored: the children attach themselves to the new result
                  // set through addChild.
                  createTreeResultSet((TreeOfTreeResultSets) treeResultSet, nextQdbs, qdb.getChildren());
                }
                break;

              case 0: {
                  treeResultSet = new MergeResultSet(mapper, jdbcStmt, nextCallStartsAt);
                  createTreeResultSet((TreeOfTreeResultSets) treeResultSet, nextQdbs, qdb.getChildren());
                }
                break;

              case 2:
                assert(sortGroupTemplateResultset == null);
                treeResultSet = new LOJResultSet(qdb, null, (CombinedMapper) mapper, jdbcStmt);
                break;

              default:
                assert(false);
            }
            break;
          case Qdb.SORTGROUP_START:
            treeResultSet = new SortGroupResultSet(sortGroupTemplateResultset, (CombinedMapper) mapper, jdbcStmt, qdbBlocks, nr);
            break;
        
          default:
            assert(false);
        }

      }  // end full QDB with a FLWOR ex
      
      if (treeResultSet != null) {
        // A nested-loop qdb whose result set is not already nested-loop or dummy is wrapped so it
        // can be driven as a nested loop.
        if (qdb.isNestedLoop()
             && !(treeResultSet instanceof NestedLoopResultSet
                  || treeResultSet instanceof DummyResultSet))
          treeResultSet = new NestedLoopWrapper((TreeResultSetImpl) treeResultSet);

        treeResultSets.add(treeResultSet);
      }
    } // end for all qdbs inside this grain

    TreeResultSet returnValue = null;
    // For example, one qdb with no following result sets returns its own result set; two qdbs
    // return a UnionResultSet over both.
    if (sortGroupTemplateResultset != null) {

      count = treeResultSets.size();
      for (int i = 0; i < count; ++i)
        sortGroupTemplateResultset.addChild((TreeResultSet) treeResultSets.get(i));
      returnValue = sortGroupTemplateResultset;
    } else {
      treeResultSets.addAll(nextQdbs);

      assert (treeResultSets.size() > 0);

      returnValue = ((treeResultSets.size() == 1)
                       ? (TreeResultSet) treeResultSets.get(0)
                       : new UnionResultSet(treeResultSets));
    }
  
    return returnValue;
  } // end createTreeResultSet


  protected JdbcStatement createJdbcStatement(SqlFragment sqlFragment) throws XQueryException {
    return JdbcStatement.CreateJdbcStatement(_session.extrConn, sqlFragment,  _isPreparedStatement, 
                                             _prepareTimeTools._pragmas.jdbcQueryTimeOut(), _isPlanexplainQuery);
  } // end createJdbcStatement

  /**
   * Same as createJdbcStatement but always prepared.
   */
  protected JdbcStatement createPreparedJdbcStatement(SqlFragment sqlFragment) throws XQueryException {
    return JdbcStatement.CreateJdbcStatement(_session.extrConn, sqlFragment,  true, 
                                             _prepareTimeTools._pragmas.jdbcQueryTimeOut(), _isPlanexplainQuery);
  } // end createPreparedJdbcStatement


  /**
   * Rewrites the algebra in place and returns the same object: referred attributes, optional
   * subquery decorrelation, out-of-place predicates, typing, then an optional database-specific
   * pass, with tree checks under assertions.
   */
  protected com.ellefen.xquery.extractor.algebra.nodes.Expression processAlgebra(com.ellefen.xquery.extractor.algebra.nodes.Expression srcAlgebra) throws XQueryException {
    final String _METHOD = "processAlgebra";

    assert(CheckAlgebraVisitor.CheckTree(srcAlgebra));

    _prepareTimeTools._brav.buildReferredAttributes(srcAlgebra);

    if (_prepareTimeTools._pragmas.isSqlDecorrelateSubqueriesSet() && _prepareTimeTools._pragmas.getSqlDecorrelateSubqueries()) {
      _prepareTimeTools._apv.resolveEveryPredicate(srcAlgebra, _prepareTimeTools._pragmas);

      assert(CheckAlgebraVisitor.CheckTree(srcAlgebra));
    }

    if (_prepareTimeTools._pragmas.useDecorrelation()) {
      _prepareTimeTools._apv.resolveOutOfPlacePredicates(srcAlgebra, _prepareTimeTools._pragmas);
      // Only for non-update queries is it asserted that no out-of-place predicates remain after
      // the first pass.
      if (!_isUpdateQuery) {        
        _logger.log(_CLASS, _METHOD, "Second try analyzePredicates");
        assert(!_prepareTimeTools._apv.findOutOfPlacePredicates(srcAlgebra, _prepareTimeTools._pragmas))
            : "Tree still contains invalid predicates after first call _apv.analyzePredicates";
      }

      assert(CheckAlgebraVisitor.CheckTree(srcAlgebra));
    }

    // Typing comes after the predicate rewrites so the types cover the rewritten tree.
    _prepareTimeTools._algebraTypeVisitor.setPragmas(_prepareTimeTools._pragmas);
    _prepareTimeTools._algebraTypeVisitor.typeTree(srcAlgebra);

    if (_prepareTimeTools._rdbmsSpecificVisitor != null) {
      _prepareTimeTools._rdbmsSpecificVisitor.setPragmas(_prepareTimeTools._pragmas);
      _prepareTimeTools._rdbmsSpecificVisitor.setAlgebraTypeVisitor(_prepareTimeTools._algebraTypeVisitor);
      srcAlgebra.accept(_prepareTimeTools._rdbmsSpecificVisitor);
      assert(CheckAlgebraVisitor.CheckTree(srcAlgebra));
    }



    // visualize algebra
    if (_logger.isLoggable()) {
      _logger.log(_CLASS, _METHOD, "============ Relation Algebra "
                       + com.ellefen.xquery.extractor.algebra.nodes.Expression.GetMapper(srcAlgebra).getQdbNr()
                       + " ===========");
      _logger.log(_CLASS, _METHOD, srcAlgebra.toString());
    }

    return srcAlgebra;
  } // end processAlgebra


  /**
   * The terminate value is stored on the fragment together with the processed algebra through
   * setExecuteAt.
   */
  protected SqlFragment createSQLExpr(com.ellefen.xquery.extractor.algebra.nodes.Expression algebra, int terminate) throws XQueryException {
    com.ellefen.xquery.extractor.algebra.nodes.Expression srcAlgebra = processAlgebra(algebra);

    SqlFragment sqlExpr = _prepareTimeTools._genSqlVisitor.createSql(_sqlGlobalCollection, srcAlgebra, _prepareTimeTools._pragmas);
    sqlExpr.setExecuteAt(terminate, srcAlgebra);

    final String _METHOD = "createSQLExpr";
    if (_logger.isLoggable()) {
      _logger.log(_CLASS, _METHOD, sqlExpr.toString());
    }

    return sqlExpr;
  } // end createSQLExpr

  /**
   * Both algebras are processed separately, then the generator combines them into a block for the
   * given update algorithm.
   */
  protected SqlFragment[] createSQLExpr(int updateAlgorithm, com.ellefen.xquery.extractor.algebra.nodes.Expression algebra1,
                                        com.ellefen.xquery.extractor.algebra.nodes.Expression algebra2) throws XQueryException {

    com.ellefen.xquery.extractor.algebra.nodes.Expression srcAlgebra1 = processAlgebra(algebra1);
    com.ellefen.xquery.extractor.algebra.nodes.Expression srcAlgebra2 = processAlgebra(algebra2);

    SqlFragment[] sqlExpr = _prepareTimeTools._genSqlVisitor.createSql(_sqlGlobalCollection, srcAlgebra1, srcAlgebra2,
                                                                                  updateAlgorithm, _prepareTimeTools._pragmas);

    final String _METHOD = "createSQLExpr";
    if (_logger.isLoggable()) {
      for (int i = 0; i < sqlExpr.length; ++i) {
        _logger.log(_CLASS, _METHOD, sqlExpr[i].toString());
      }
    }

    return sqlExpr;
  } // end createSQLExpr


  /* UPDATE */
  
  protected HashSet getTableActions() throws XQueryException {
    // Hands the set over and clears the field, so a second call returns null.
    HashSet retAction = _tableActions;
    _tableActions = null;
    return retAction;
  }


  // ---------------------------------------------------------------------------

  protected boolean needsASubtransaction() throws XQueryException {
    // A subtransaction is needed only with two or more updating qdbs; null or a single qdb gives
    // false.
    if (_updQdbList == null)
      return false;

    return (_updQdbList.size() > 1);
  }


  //---------------------------------------------------------------------------

  /**
     Commits the cached executes and runs the deferred cache values and updates.
  */

  private void executeDeferredUpdates() throws XQueryException {
    // Three steps run in order: commit the cached executes, run the deferred cache values, then
    // run the deferred updates.
    assert(_isUpdateQuery && !isPartOfUpdateBatch());

    if (_isUpdateQuery) {
      validateObjectClose();
      ((TreeResultSetUpdate) _currentTreeResultSet).commitExecutes();

      ((TreeResultSetUpdate) _currentTreeResultSet).executeDeferredCacheValues();
      ((TreeResultSetUpdate) _currentTreeResultSet).executeDeferredUpdates();
    } // end if _isUpdateQuery
  } // end executeDeferredUpdates


  /**
   * An update outside a batch runs execute plus the deferred phase in a subtransaction that is
   * rolled back on any XQueryException and committed only after both succeed; all other queries
   * just execute.
   */
  protected void executeCurrentTreeResultsetInTransaction() throws XQueryException {
    if (_isUpdateQuery && !isPartOfUpdateBatch()) {
      _session.extrConn.startSubTransaction();
      try {
        _currentTreeResultSet.execute();

        // Do the delayed 2nd phase of updates
        executeDeferredUpdates();

      } catch (XQueryException e) {
        _session.extrConn.rollbackSubTransaction();
        throw e;
      }  // end caught XQueryException
      _session.extrConn.commitSubTransaction();
    } else { // end subtransaction
      _currentTreeResultSet.execute();
    }
  }


  /**
   * Every call starts from scratch: reset, prepare, commit global SQL state, execute the tree,
   * then wrap the result.
   */
  protected XMLResultSet executeXQuery(String queryStr, Expression[] queryExpr) throws XQueryException {
    assert(queryStr != null || queryExpr != null);

    resetStmt();

    prepareXQuery(queryStr, queryExpr);
    try {
      _sqlGlobalCollection.checkAndCommit();

      if (_currentTreeResultSet != null) {
        executeCurrentTreeResultsetInTransaction();
      }

    } catch(XQueryException xquery) {
      // Parameters are cleared on failure; a RuntimeException from that is swallowed so the
      // original exception reaches the caller.
      if (_sqlGlobalCollection != null) {
        try {
          _sqlGlobalCollection.clearParameters();
        } catch (RuntimeException e1) {
          // Don't pass the clearParameterException, the important statement is the exception that is catched here
        }
      }

      throw(xquery);
    }

    // The state becomes EXECUTED only after the result set exists.
    XMLResultSet retResultSet = createResultSet();
    _state = EXECUTED;

    return retResultSet;
  } // end executeXQuery


  protected void createEventChain() throws XQueryException {
    // Built at most once per prepare; outside plan-explain the qdb lists and map are released
    // because the chain and tree now hold what execution needs.
    if (_currentXMLEventChain == null) {

      if (!_isUpdateQuery)
        _currentXMLEventChain = new EventChain(_session, _qdbList, _currentTreeResultSet);
      if (!_isPlanexplainQuery) {
        _qdbList = null;
        _qmemToQdbMap = null;
        _updQdbList = null;
      }
    }
  }


  /** There is one ResultSet returned for each executeQuery().
   */
  protected XMLResultSet createResultSet() throws XQueryException {
    // Update queries get a result set without chain or tree and an execute count of 0; queries get
    // the chain, tree and a unique execute number from the connection.
    XMLResultSet retResultSet = null;

    if (_isUpdateQuery)
      retResultSet = new STAXOnlyResultSetImpl(this, null, null, 0);
    else
      retResultSet = new STAXOnlyResultSetImpl(this, _currentXMLEventChain,_currentTreeResultSet,_session.extrConn.getUniqueNrOfExecuteCount());
    _currentResultSet = retResultSet;
    return retResultSet;
  }



  /**
   * Collects the tables used by the qdbs and their descendants; updating leaf qdbs are added to updQdbs.
   *
   * @param parent parent of the qdbs, null at the top level.
   * @param qdbs instance of List containing Qdb's.
   * @throws XQueryException 
   */
  private void addCollectionsToQdbList(Qdb parent, List qdbs, List updQdbs, HashSet nextSibling,  HashSet inScope, HashMap seenTables)
      throws XQueryException
  {
    // Each qdb's scope is a copy of its parent's, so children see their ancestors' tables but
    // siblings never see each other's; nextSibling gathers every scope and seenTables is shared
    // across the whole walk.
    assert (inScope != null || parent == null);
    assert(nextSibling != null);

    if (qdbs == null || qdbs.isEmpty())
      return;

    int i = 0, count = qdbs.size();
    for (i = 0; i < count; ++i) {
      Qdb qdb = (Qdb) qdbs.get(i);

      HashSet newScope = (inScope == null ? new HashSet() : new HashSet(inScope));
      if (qdb.getFlwor() != null) {
        new FindTables(_session.extrConn, seenTables, newScope, qdb.getFlwor());
      }

      List children = qdb.getChildren();
      // Only an updating leaf qdb is added to updQdbs, and its scope becomes its table actions,
      // which must not have been set before.
      if ((children == null || children.isEmpty()) && qdb.isUpdate()) {
        assert(_isUpdateQuery);

        updQdbs.add(qdb);
        assert(qdb.getTableActions() == null);
        qdb.setTableActions(newScope);
      }

      nextSibling.addAll(newScope);
      // Recurses with this qdb as parent and its scope as the inherited one.
      addCollectionsToQdbList(qdb, qdb.getChildren(), updQdbs, nextSibling, newScope, seenTables);
    }
  }




  /**
   * When the configuration option is Boolean true, one instance kept for the connection is created
   * lazily on the session and reused; any other value gives fresh tools per prepare.
   */
  private PrepareTimeTools createPrepareTimeStuff() throws XQueryException {
    OptionDecl cachePrepareTimeTools = _session.configFile.getOption(StaticContext.OPTION_SQL_CACHED_PREPARE_TIME_TOOLS);
    if ((cachePrepareTimeTools != null) && (cachePrepareTimeTools.getTypedValue() instanceof Boolean) && ((Boolean) cachePrepareTimeTools.getTypedValue())) {
      if (_session._prepareTimeInfo == null)
        _session._prepareTimeInfo = new PrepareTimeTools(true);
      return _session._prepareTimeInfo;
    } else
      return new PrepareTimeTools(false);
  } // end createPrepareTimeStuff


  /**
   * Bundles everything prepare needs; its lifetime is either one prepare or the whole connection,
   * set by _keepDuringConnection.
   */
  class PrepareTimeTools {
    private boolean _keepDuringConnection = false;
    private boolean _prepToolsClosed      = false;

    StaticContext _staticContext = null;
    NormalizeVisitor _normalizeVisitor = null;
    NormalizeVisitorUtil _nvu = null;
    CanonizeVisitor _canonizeVisitor = null;
    ExtractorPragma _pragmas = null;
    Parser _parser = null;
    StaticAnalyzer _staticAnalyzer = null;
    GenerateAlgebraVisitor _genAlgebraVisitor = null;
    AlgebraTypeVisitor _algebraTypeVisitor = null;
    BuildReferredAttributes _brav      = null;
    AnalyzePredicateVisitor _apv       = null;
    GenericSqlVisitor _genSqlVisitor   = null;
    GenericAlgebraVisitor _rdbmsSpecificVisitor = null;
    AlgebraTools _algebraTools = null;

    /**
     * The static context is shared by the normalize utility and the normalize and canonize
     * visitors; the SQL generator and the database-specific visitor come from the session factory.
     */
    PrepareTimeTools (boolean alwaysOnForShared) throws XQueryException {
      _keepDuringConnection = alwaysOnForShared;

      _pragmas = new ExtractorPragma(_session);
      _parser = new Parser();
      _staticAnalyzer = new StaticAnalyzer();
      _staticAnalyzer.setParser(_parser);
      _staticContext = new StaticContext();
      _nvu = new NormalizeVisitorUtil(_staticContext, _session.extrConn);
      _normalizeVisitor = new NormalizeVisitor(_staticContext, _session.extrConn, _nvu);
      _canonizeVisitor = new CanonizeVisitor(_staticContext, _session, _nvu);

      _algebraTypeVisitor = new AlgebraTypeVisitor(_session);
      _genAlgebraVisitor = new GenerateAlgebraVisitor(_session);
      _brav = new BuildReferredAttributes();
      _apv = new AnalyzePredicateVisitor(_session);
      _genSqlVisitor = _session.factory.createGenerateSqlVisitor(_session);
      _rdbmsSpecificVisitor = _session.factory.createAlgebraDbSpecificVisitor(_session);
    } // end constructor


    /**
     * Plan-explain keeps everything for the explain methods; shared tools are reset for the next
     * query; per-prepare tools are released at once.
     */
    void resetAfterPrepare(boolean isPlanexplain) {
      if (isPlanexplain)
        return;

      if (_keepDuringConnection) {
        _staticContext.restoreDefaults();

        _normalizeVisitor.reset(_keepDuringConnection);
        _canonizeVisitor.reset(_keepDuringConnection);
        _nvu.reset();
      } else
        close();
    } // end resetAfterPrepare


    /**
     * Closing a statement leaves shared tools alone; only closeConnection releases them.
     */
    void closeStatement() {
      if (!_prepToolsClosed && !_keepDuringConnection)
        close();
    }

    void closeConnection() {
      if (!_prepToolsClosed)
        close();
    }


    /**
     * Drops the references and marks the tools closed so closeStatement and closeConnection do
     * nothing on a second call.
     */
    private void close() {
      _staticContext = null;
      _normalizeVisitor = null;
      _nvu = null;
      _canonizeVisitor = null;
      _pragmas = null;
      _parser = null;
      _staticAnalyzer = null;
      _genAlgebraVisitor = null;
      _algebraTypeVisitor = null;
      _brav = null;
      _apv = null;
      _genSqlVisitor = null;
      _rdbmsSpecificVisitor = null;
      _prepToolsClosed = true;
    } // end close


  } // end class PrepareTimeTools


} // end ExtractorStatement
