/*
 * Builds a tree of update nodes (sequences, choices and single statements), prepares every
 * statement in it, and then runs the prepared update statements as a batch inside a
 * sub-transaction of the connection. prepare walks the tree twice: createQdbs prepares each
 * statement node and passes sets of table actions between nodes, and createSQL hands those sets
 * back so each update statement can pick its update algorithm and build its SQL. Update statements
 * found in the first pass are collected in _allUpdateStmts, and the execution methods loop over
 * that list. The expected order is: create nodes, prepare, startExecution, any number of
 * addExecute calls, then executeDeferredUpdates or cancelExecution. Once close has run, the
 * factory, prepare and execution methods throw.
 */
package com.ellefen.xquery.extractor;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.LogTimer;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.TreeSerializer;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.PreparedXMLStatement;
import com.ellefen.xquery.xdbc.XMLUpdateBatch;
import com.ellefen.xquery.xdbc.XMLUpdateNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExtractorUpdateBatch implements XMLUpdateBatch
{
   /**
    * Used both to prepare each statement node's expressions and to start, commit or roll back the
    * sub-transaction around an execution.
    */
   protected final ExtractorConnection _connection;
   protected Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor;
   protected boolean _isClosed = false;

   /**
    * Root of the tree handed to prepare; close clears it.
    */
   protected ExtractorUpdateNode _updateTree = null;
   /**
    * Holds only statements that report isUpdateQuery; filled by statement nodes during createQdbs,
    * newest first.
    */
   protected List _allUpdateStmts = null;
   /**
    * Threshold used by addExecute; with the default of 0, every addExecute call commits at once,
    * because 1 >= 0.
    */
   protected int _maxNrOfExecutesToCache = 0;
   /**
    * Count of executes since the last commitExecutes; startExecution and every flush reset it to
    * 0.
    */
   protected int _nrExecutesCached = 0;

   ExtractorUpdateBatch(ExtractorConnection connection) throws XQueryException
   {
      assert connection != null;

      _connection = connection;

      // Created here rather than in prepare so the size checks in the execution methods work even
      // when no statement was ever prepared.
      _allUpdateStmts = AlgebraTools.CreateList();
   }

   /**
    * Nodes are inner-class instances bound to this batch, so statement nodes can reach its
    * connection, logger and statement list.
    */
   public XMLUpdateNode createSequence(List node_list, int quantifier)
         throws XQueryException 
   {
      validateObjectClose();
      return new ExtractorUpdateSequenceNode(node_list, quantifier);
   }

   public XMLUpdateNode createStatement(Expression[] updateQueries, int quantifier)
         throws XQueryException
   {
      validateObjectClose();
      return new ExtractorUpdateStatementNode(updateQueries, quantifier);
   }

   public XMLUpdateNode createChoice(
         XMLUpdateNode node_then, 
         XMLUpdateNode node_else, 
         int quantifier)
      throws XQueryException
   {
      validateObjectClose();
      return new ExtractorUpdateChoiceNode(node_then, node_else, quantifier);
   }
   
   public void prepare(XMLUpdateNode tree) throws XQueryException
   {
      validateObjectClose();
      
      LogTimer.start("ExtractorUpdateBatch prepare");
      
      assert tree != null;
      // The tree must be made of this batch's node classes; any other XMLUpdateNode fails the
      // cast.
      _updateTree = (ExtractorUpdateNode) tree;

      try
      {
         // The root starts with an empty set of table actions and no enclosing loop, so only its
         // own quantifier can make it iterate.
         _updateTree.createQdbs(new HashSet(), false, this);
         
         if (_logger.isLoggable()) {
         _logger.log("ExtractorUpdateBatch", "prepare", _updateTree.toString(ExtractorUpdateNode.LOG_ALL));
         }
         
         // Runs only after every statement in the tree has been prepared, because choosing an
         // update algorithm needs the table actions gathered in the first pass.
         _updateTree.createSQL(new HashSet());
         
         if (_logger.isLoggable()) {
         _logger.log("ExtractorUpdateBatch", "prepare", _updateTree.toString(ExtractorUpdateNode.LOG_ALL));
         }
      }
      catch (XQueryException e)
      {
         // On failure the batch closes itself, which closes every statement prepared so far; later
         // calls on this batch then throw.
         close();
         throw e;
      }
              
      LogTimer.stop("ExtractorUpdateBatch prepare");
   }

   /**
    * Sets how many addExecute calls may accumulate before commitExecutes is forced.
    */
   protected void setNrOfExecutesToBeCached(int maxNrOfExecutesToBeCached){
      _maxNrOfExecutesToCache = maxNrOfExecutesToBeCached;
   }

   public void startExecution() throws XQueryException
   {
      // The log line is written before the closed check, so it also appears for a closed batch.
      _logger.log("ExtractorUpdateBatch", "startExecution", "START BATCH " + _connection.getSession().configFile.getName());
      validateObjectClose();
      _nrExecutesCached = 0;
      
      // A sub-transaction is opened only when there are update statements; executeDeferredUpdates
      // and cancelExecution test the same condition, so every commit or rollback matches an
      // earlier start.
      if(_allUpdateStmts.size() > 0)
         _connection.startSubTransaction();
   }
   
   /**
    * Example with a threshold of 3: the first two calls only count, the third commits the executes
    * of every update statement and resets the count to 0.
    */
   protected void addExecute() throws XQueryException 
   {
      _nrExecutesCached++;
      if (_nrExecutesCached >= _maxNrOfExecutesToCache) {
         commitExecutes();
         _nrExecutesCached = 0;
      }
   }
   
   /**
    * Delegates to each prepared update statement; the counter is not reset here, so callers reset
    * it themselves.
    */
   protected void commitExecutes() throws XQueryException
   {
      _logger.log("ExtractorUpdateBatch", "executeDeferredUpdates", "COMMITING DIRECT UPDATES " + _connection.getSession().configFile.getName());
      int size = _allUpdateStmts.size();
       if(size > 0)
       {
           for(int i = 0; i < size; i++)
           {
              ((ExtractorPreparedStatement) _allUpdateStmts.get(i)).commitExecutes();
           }
       }
   }

   /**
    * Ends an execution: it flushes pending executes, then does the fetch phase and the update
    * phase over all update statements, then commits the sub-transaction.
    */
   public void executeDeferredUpdates() throws XQueryException
   {
       _logger.log("ExtractorUpdateBatch", "executeDeferredUpdates", "BATCH EXECUTE DEFERRED UPDATES " + _connection.getSession().configFile.getName());
       validateObjectClose();
       
       if(_allUpdateStmts.size() > 0)
       {
          // Flushes executes still below the threshold so that the fetch phase sees all of them.
          if (_nrExecutesCached > 0) {
             commitExecutes();
             _nrExecutesCached = 0;
          }
          
           _logger.log("ExtractorUpdateBatch", "executeDeferredUpdates", "BATCH EXECUTE DEFERRED UPDATES: FETCH " + _connection.getSession().configFile.getName());
           // Fetch rows first for all update statements
           int size = _allUpdateStmts.size();
           // Every fetch finishes before any update starts, so no statement's fetch sees rows
           // changed by another statement's deferred update in this batch.
           for(int i = 0; i < size; i++)
           {
              ((ExtractorPreparedStatement) _allUpdateStmts.get(i)).executeDeferredFetch();
           }
           
           _logger.log("ExtractorUpdateBatch", "executeDeferredUpdates", "BATCH EXECUTE DEFERRED UPDATES: UPDATE " + _connection.getSession().configFile.getName());
           // Perform all updates after all fetches are done
           size = _allUpdateStmts.size();
           for(int i = 0; i < size; i++)
           {
              ((ExtractorPreparedStatement) _allUpdateStmts.get(i)).executeDeferredUpdate();
           }
           // Commits the sub-transaction opened by startExecution; this happens only after both
           // phases succeed.
           _connection.commitSubTransaction();
       }
       _logger.log("ExtractorUpdateBatch", "executeDeferredUpdates", "BATCH EXECUTE DONE " + _connection.getSession().configFile.getName());
   }

   public void cancelExecution() throws XQueryException
   {
       _logger.log("ExtractorUpdateBatch", "cancelExecution", "BATCH CANCEL EXECUTION " + _connection.getSession().configFile.getName());

      validateObjectClose();

      if(_allUpdateStmts.size() > 0)
      {
         // Rolls back before resetting the statements, so work already sent for this batch is
         // discarded along with each statement's batch state.
         _connection.rollbackSubTransaction();

         int size = _allUpdateStmts.size();
         for(int i = 0; i < size; i++)
         {
            ((ExtractorPreparedStatement) _allUpdateStmts.get(i)).resetUpdateBatchStmt();
         }
      }
   }

   /**
    * Safe to call more than once; the prepared statements are closed through the tree, because
    * each statement node closes its own statement.
    */
   public void close() throws XQueryException
   {
      if(!_isClosed) {
       if (_updateTree != null)
          _updateTree.close();
       _updateTree = null;

         _isClosed = true;
      }
   }

   protected void validateObjectClose() throws XQueryException
   {
      if (_isClosed)
      {
         // The same message key covers every use of a closed batch or node.
         throw new XQueryException("EX0064", ExtractorMessage.Messages);
      }
   }

   public String toString()
   {
      // Before prepare the tree is not yet known, so a fixed text is returned.
      return (_updateTree != null) ? _updateTree.toString() :
                                     "No updateTree registered yet";
   }
   
   /************************* Inner Classes **********************************/
   
   public abstract class ExtractorUpdateNode implements XMLUpdateNode
   {
      /**
       * Checked by Quantifier.debugCheck only when assertions are enabled.
       */
      protected final int _quantifier;

      /**
       * With LOG_ALL the dump also shows each statement's stored table-action set and its Qdb
       * list; any other value shows only quantifiers and query text.
       */
      protected static final int LOG_ALL = 1;

      public ExtractorUpdateNode(int quantifier) 
      { 
         assert Quantifier.debugCheck(quantifier);
         
         _quantifier = quantifier; 
      }

      /**
       * Takes the table actions visible to this node and returns that set extended with the
       * actions of this subtree; loopFlag says whether an enclosing node repeats.
       */
      abstract protected HashSet createQdbs(HashSet updateInfo, boolean loopFlag, ExtractorUpdateBatch batch)
         throws XQueryException;
      abstract protected void createSQL(HashSet updateInfo) throws XQueryException;
      abstract protected void close() throws XQueryException;

      /**
       * Once any ancestor or this node has an unbounded quantifier, the flag stays true for the
       * whole subtree below.
       */
      protected boolean parentOrThisIterates(boolean parentIterates) { 
         return parentIterates || Quantifier.unbounded(_quantifier); 
      }

      protected final boolean isValidNode(Object node) 
      { 
         return node != null && node instanceof ExtractorUpdateNode; 
      }

      /**
       * Only statement nodes return a prepared statement; the other node kinds fail this
       * assertion.
       */
      public PreparedXMLStatement createPreparedXMLStatement() throws XQueryException { assert false : "Unsupported"; return null; }
      
      public final String toString()
      {
         return toString(0);
      }

      protected final String toString(int logType)
      {
         TreeSerializer tt = new TreeSerializer();

         tt.beginTree();
         // Serializer errors are dropped so that toString always returns the text built so far.
         try { serializeNode(tt, logType); } catch (XQueryException e) { /* ignore */ }
         tt.endTree();

         return tt.getString();
      }

      protected abstract void serializeNode(TreeSerializer tt, int logType) throws XQueryException;

      protected final void logQuantifier(Map map) 
      {
         assert map != null;

         // A quantifier of 0 is left out of the dump.
         if (_quantifier != 0) 
            map.put("QF", Quantifier.toString(_quantifier));
      }
   }

   public class ExtractorUpdateChoiceNode extends ExtractorUpdateNode
   {
      private final ExtractorUpdateNode _thenNode;
      private final ExtractorUpdateNode _elseNode;
            
      public ExtractorUpdateChoiceNode(XMLUpdateNode node_then, 
            XMLUpdateNode node_else, int quantifier)
      {
         super(quantifier);

         assert isValidNode(node_then);
         assert isValidNode(node_else);

         _thenNode = (ExtractorUpdateNode) node_then;
         _elseNode = (ExtractorUpdateNode) node_else;
      }

      /**
       * Inside a loop both branches share one set, so the then branch also sees the else branch's
       * actions; outside a loop each branch gets its own copy of the incoming set, and both
       * results are merged into the caller's set afterwards.
       */
      protected HashSet createQdbs(HashSet updateInfo, boolean parentIterates, ExtractorUpdateBatch batch)
         throws XQueryException
      {
         boolean thisIterates = parentOrThisIterates(parentIterates);
         HashSet deferredUpdatesElse = thisIterates ? updateInfo : new HashSet(updateInfo);
         HashSet deferredUpdatesThen = thisIterates ? updateInfo : new HashSet(updateInfo);
         updateInfo.addAll(_elseNode.createQdbs(deferredUpdatesElse, thisIterates, batch));
         updateInfo.addAll(_thenNode.createQdbs(deferredUpdatesThen, thisIterates, batch));
         return updateInfo;
      }

      /**
       * The then branch works on the caller's set and the else branch on a copy; merging
       * afterwards gives the caller the union without either branch seeing the other's additions
       * during its own pass.
       */
      protected void createSQL(HashSet updateInfo) throws XQueryException
      {
         HashSet updateInfoCopy = new HashSet(updateInfo);

         _thenNode.createSQL(updateInfo);
         _elseNode.createSQL(updateInfoCopy);

         updateInfo.addAll(updateInfoCopy);
      }

      protected void close() throws XQueryException
      {
         if(_thenNode != null)
            _thenNode.close();
         if(_elseNode != null)
            _elseNode.close();
      }

      protected void serializeNode(TreeSerializer tt, int logType) throws XQueryException
      {
         Map<String, Object> tag = new HashMap<String, Object>();

         logQuantifier(tag);

         tt.beginNode("Choice", tag);
         _thenNode.serializeNode(tt, logType);
         _elseNode.serializeNode(tt, logType);
         tt.endNode();
      }
   }

   public class ExtractorUpdateSequenceNode extends ExtractorUpdateNode
   {
      private final List _children;

      public ExtractorUpdateSequenceNode(List node_list, int quantifier)
      {
         super(quantifier);
         assert isValidNodeList(node_list);

         _children = node_list;
      }

      /**
       * Requires at least two children, each an ExtractorUpdateNode; it is checked only through
       * the constructor's assertion.
       */
      protected boolean isValidNodeList(List node_list)
      {
         boolean valid = node_list != null && node_list.size() >= 2;
         int size = valid ? node_list.size() : 0;
         for(int i = 0; valid && i < size; i++)
         {
            valid = isValidNode(node_list.get(i));
         }
         return valid;
      }

      /**
       * Each child's result becomes the input of the child before it. Example with children A and
       * B and incoming set S: B gets S and returns S plus B's actions, then A gets that set, so A
       * sees the actions of every statement after it.
       */
      protected HashSet createQdbs(HashSet updateInfo, boolean parentIterates, ExtractorUpdateBatch batch)
         throws XQueryException
      {
         boolean thisIterates = parentOrThisIterates(parentIterates);
         int size = _children.size();

         // Children are processed from last to first
         for(int i = size - 1; i >= 0; i--)
         {
            // Outside loops each child gets its own copy of the set
            updateInfo = ((ExtractorUpdateNode) _children.get(i)).createQdbs(thisIterates ? updateInfo : new HashSet(updateInfo), thisIterates, batch);
         }
         return updateInfo;
      }

      /**
       * Unlike createQdbs, every child is given the same set object in forward order, with no
       * copies.
       */
      protected void createSQL(HashSet updateInfo) throws XQueryException
      {
         //Use updateInfo for all children nodes
         int size = _children.size();
         for(int i = 0; i < size; i++)
         {
            ((ExtractorUpdateNode) _children.get(i)).createSQL(updateInfo);
         }
      }

      protected void close() throws XQueryException
      {
         if(_children != null)
         {
            int size = _children.size();
            for(int i = 0; i < size; i++)
            {
               ((ExtractorUpdateNode) _children.get(i)).close();
            }
         }
      }

      protected void serializeNode(TreeSerializer tt, int logType) throws XQueryException
      {
         HashMap<String, Object> tag = new HashMap<String, Object>();

         logQuantifier(tag);

         tt.beginNode("Sequence", tag);
         for (int i = 0, size = _children.size(); i < size; i++)
         {
            ((ExtractorUpdateNode) _children.get(i)).serializeNode(tt, logType);
         }
         tt.endNode();
      }
   }

   public class ExtractorUpdateStatementNode extends ExtractorUpdateNode
   {
      /**
       * Set to null once prepared, because afterwards only the prepared statement is used.
       */
      private Expression[] _expr;
      /**
       * The text of the first expression is kept for logging and dumps after _expr has been
       * dropped; an empty array fails here.
       */
      private final String _toStringExpr0;
      private ExtractorPreparedStatement _stmt;
      /**
       * The set received in createQdbs, holding the actions of statements after this one;
       * createSQL reads it and then releases it.
       */
      private HashSet _thisTableActions;
      private boolean _thisIterates;

      public ExtractorUpdateStatementNode(Expression[] updateQueries, int quantifier)
      {
         super(quantifier);

         assert updateQueries != null;
         _expr = updateQueries;
         _toStringExpr0 = _expr[0].toString();
      }

      /**
       * Valid only after prepare has set _stmt.
       */
      public PreparedXMLStatement createPreparedXMLStatement() throws XQueryException
      {
         validateObjectClose();
         assert _stmt != null;
         return _stmt;
      }

      protected HashSet createQdbs(HashSet updateInfo, boolean parentIterates, ExtractorUpdateBatch batch)
         throws XQueryException
      {
         // A statement node can be prepared only once; a second createQdbs trips this assertion.
         assert _stmt == null;
         _logger.log("ExtractorUpdateBatch", "createQdbs", "CREATE QDBS: " + _toStringExpr0);
         _thisTableActions = updateInfo;
         _thisIterates = parentOrThisIterates(parentIterates);

         _stmt = (ExtractorPreparedStatement) _connection.prepareStatement(_expr, batch);
         _expr = null;

         if(_stmt.isUpdateQuery())
         {
        	 // Statements are prepended, so the list holds them in
        	 // reverse order of preparation
             _allUpdateStmts.add(0, _stmt);
         }

         Set tableActions = _stmt.getTableActions();

         assert tableActions != null;
         
         //Update the cache for table names
         if(tableActions!=null && !tableActions.isEmpty()) {
            // Outside loops the actions are added to a copy so the
            // caller's set stays unchanged
            updateInfo = (_thisIterates) ? updateInfo : new HashSet(updateInfo);
        	updateInfo.addAll(tableActions);
         }

         return updateInfo;
      }

      protected void createSQL(HashSet updateInfo) throws XQueryException
      {
         if (_stmt.isUpdateQuery())
         {
            if (_logger.isLoggable()) {
            	_logger.log("ExtractorUpdateBatch", "createSQL", "CREATE SQL: " + _toStringExpr0);
            	_logger.log("ExtractorUpdateBatch", "createSQL", "deferredUpdates: " + updateInfo);
            }
            // Receives both the actions seen after this statement in the first pass and the set
            // passed down in the second pass, together with the loop flag.
            _stmt.detectUpdateAlgorithm(_thisTableActions, updateInfo, _thisIterates);
            _stmt.createSQL();
         }
         // Cleared even for statements that are not updates, so a LOG_ALL dump after prepare shows
         // no stored set.
         _thisTableActions = null;
      }

      protected void serializeNode(TreeSerializer tt, int logType) throws XQueryException
      {
         Map<String, Object> tag = new HashMap<String, Object>();

         logQuantifier(tag);
         tag.put("XQ", _toStringExpr0);
         if (logType == LOG_ALL) {
            tag.put("TLC", _thisTableActions);
         }

         tt.beginNode("Stmt", tag);
         // The Qdb list is dumped only once a statement has been prepared.
         if(logType == LOG_ALL && _stmt != null)
            Qdb.dumpQdb(_stmt.getQdbList(), tt);
         tt.endNode();
      }

      protected void close() throws XQueryException
      {
         // Closing twice is harmless because _stmt is set to null after the first close.
         if(_stmt != null)
          _stmt.close();
         
            _stmt = null;
      }
   }
}
