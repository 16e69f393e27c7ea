/*
 * Collects the SQL setup that one extractor query needs outside its main statement: temp table
 * rows for external variables, an instance key, views, and a delete statement for cleanup. The
 * flow runs in order. Plan building registers entries through checkEntry, getInstanceKey and
 * addView. Then init checks the temp table, prepares one batched insert per entry, builds the
 * delete statement and creates the plain views. For each run, values are bound through
 * setExternalVariableTempTables and setExternalVariableViews, addBatch moves to the next batch,
 * and checkAndCommit executes the queued inserts and (re)creates the bind-marker views. After
 * that, clearParameters deletes the rows and close drops views and closes statements. The inner
 * entry classes read the outer _instanceKey, _currentBatchNumber and escape flag directly, and the
 * static helpers turn every JDBC SQLException into an XQueryException with code EX5100.
 */
package com.ellefen.xquery.extractor.sql.generic;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.nodes.ExternalVariable;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.resultset.events.NodeId;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;

public class SqlGlobalCollection {

    private static final String THIS_CLASS = "SqlGlobalCollection";

    /**
     * Shared extractor logger; the inner entry classes log through this same instance.
     */
    protected final Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor;

    /**
     * Sentinel for _instanceKey meaning no instance key has been drawn yet; while it holds,
     * hasExternalDataEntries depends only on the entry list.
     */
    public static final int NONE = -1;

	//link back to the main object in order to register new SQL commands
	protected final ExtractorSession _session;
	

    // first level statement to be used to issue SQL statements that register
	// query specific items of the query session. e.g. CREATE VIEW commands
	protected Statement _viewJdbcStmt = null;

    // list of all temp tables: external variables and reference table
    private List _tempTableEntryList = null;

    // list of entries of variable type 4; their rows are not inserted here, only their keys are deleted
    private List _tempTableEntryInsertList = null;

    // batch number of current batch; 
    // only used when there are batches with possible external values.
    protected int _currentBatchNumber = 1;

    //current instance key value: used for all parameters belonging to the instance, ROOT node
    protected int _instanceKey;

    /**
     * Set when the first batch variable took the instance key as its own key, so
     * registerSetupStatements does not add a separate instance entry for it; getInstanceKey clears
     * it again.
     */
    private boolean _instanceKeyUsed = false;

    /**
     * Entry created by registerSetupStatements for an unclaimed instance key; addBatch binds the
     * value 1 to it at every batch.
     */
    private TempTableEntry _instanceEntry = null;

    //remember all generated items external to the statement being generated.
    private SqlViews _sqlViews = null;
    
    // when set, string values of external variables are escaped for UCS-2 characters.
    protected boolean _escapeUnicodeForStringVariables = false;

    // the string to delete all rows belonging to instance and query.
    private String _deleteSql = null;
    
    /**
     * Prepared from _deleteSql in registerSetupStatements and left null when no key was
     * registered; clearParameters runs it and close closes it.
     */
    private PreparedStatement _deleteStmt = null;

    /**
     * Starts with no instance key, so hasExternalDataEntries stays false until getInstanceKey or
     * an entry is registered.
     */
    public SqlGlobalCollection(ExtractorSession session) {
        _session = session;
        _instanceKey = NONE;
    }

    /**
     * return true when temp table is necessary.
     * This is the case when explicit external variables are in the query, or implicit external variables like CTX_ROOT
     * @return boolean
     */
    public boolean needsTempTable() {
        // Both lists count here: entries of type INTERNAL_BINDMARKER_UTEMPTABLE need the temp
        // table even though this class inserts no rows for them.
        return hasExternalDataEntries() || hasEntries(_tempTableEntryInsertList);
    }

    /**
     * return true when the query has non-insert table entries or an instance key.
     * @return boolean
     */
    public boolean hasExternalDataEntries() {
        // An instance key alone is enough, because registerSetupStatements then adds an instance
        // entry that inserts a row.
        return hasEntries(_tempTableEntryList) || _instanceKey != NONE;
    }

    private boolean hasEntries(List list) {
        // The lists are created lazily, so a null list and an empty list both mean no entries.
        return list != null && !list.isEmpty();
    }

    /**
     * Initialize: checks the temp table, registers the setup statements and creates the views.
     */
    public void init(ExtractorPragma pragma) throws XQueryException {
        // make sure the temp table exists when it is needed
        if (needsTempTable())
        	_session.factory.checkTempTable(_session, pragma);
        // The view statement must exist before registerSetupStatements and createViews, which
        // queue their view SQL on it; it is only made when addView was called.
        if (_sqlViews != null) {
            _viewJdbcStmt = CreateJdbcStmt(_session.extrConn.getJDBCConnection());
        }
        // Runs after checkTempTable, so the table is in place before insert and delete statements
        // on it are prepared.
        registerSetupStatements(pragma);
    	if (_sqlViews != null) {
    		_sqlViews.createViews();
    	} 
    }
    /**
     * debug support method.
     */
    public List explainGetTempTableEntryList() { 
    	// Returns the live list (or null), not a copy.
    	return _tempTableEntryList; 
    }
    
    /**
     * debug support method.
     */
    public List explainGetViews() {	
    	// Only the views without bind markers are returned; the bind-marker views are not part of
    	// this list.
    	return _sqlViews!=null ? _sqlViews._views : null; 
    }

    /**
     * debug support method for plan explain visitor.
     */
    public String explainGetTempTableName() throws XQueryException {
    	return _session.factory.getTempTableName(_session);
    }
    
    /**
     * Register external variables: adds a temp table entry unless the variable has already been registered.
     */
    public void checkEntry(TempTable tempTableEntry, ExtractorPragma pragma) throws XQueryException {
    	// A variable already registered with the same name and part in the matching list gets no
    	// second entry, so each name and part pair owns exactly one key.
    	if (createsTempTableForExtVar(tempTableEntry)) { 
    		return; 
    	}
        
        // The key is drawn before the list is chosen; for the first non-insert batch variable this
        // may be the instance key.
        int key = getNewEntryKey(tempTableEntry);
        // Insert-type entries get no prepared insert; registerSetupStatements only adds their keys
        // to the delete statement.
        if (tempTableEntry.getExternalVariable().getVarType() == ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE) {
            if (_tempTableEntryInsertList == null) {
                _tempTableEntryInsertList = AlgebraTools.CreateList();
            }
            _tempTableEntryInsertList.add(new TempTableInternalEntry(tempTableEntry, key));
        } else {
            if (_tempTableEntryList == null) {
                createTempTableList();
            }
            // The TempTableEntry constructor asserts the type is not
            // INTERNAL_BINDMARKER_UTEMPTABLE, which this branch guarantees.
            _tempTableEntryList.add(new TempTableEntry(tempTableEntry, key));
        }
    }

    /**
     * Turn on escaping of UCS-2 characters in string values of external variables.
     */
    public void setEscapeUnicodeForStringVariables() {
    	// The flag is read here in preprocessVariable and again in TempTableEntry.bindValue when
    	// each value is bound.
    	_escapeUnicodeForStringVariables = true;
    }

    /**
     * pre process variable values: escapes string values when escaping is turned on.
     * 
     * The method will check on wrong usage, and throw assert error.
     * 
     * @param value Object
     * @return the processed value
     */
    public Object preprocessVariable(String varName, Object value, int position)  {
    	//if this is set, replacement has to take place. else just check.
		if (_escapeUnicodeForStringVariables) {
			// Only a value that is itself a String is replaced here; array elements that are
			// strings are escaped later, one by one, in bindValue.
			if (value instanceof String) {
				value = GenericSqlVisitor.StringEscapeUCS2Chars((String)value);
			}
		} else {
			assert (!_escapeUnicodeForStringVariables) || doesNotContainString(value);
		}
		return value;
    }
    
    /**
     * Returns false for a String, a String[] or an Object[] holding any String, and true
     * otherwise, including for null; for example new Object[]{1, "a"} gives false and new
     * Object[]{1, 2} gives true.
     */
    private boolean doesNotContainString(Object value) {
    	if( value instanceof String) {
    		return false;
    	}
    	if( value instanceof String[] )
    		return false;
    	if( value instanceof Object[] ) {
    		for( int i=0; i<((Object[])value).length; i++ ) {
    			if( ((Object[])value)[i] instanceof String ) {
    				return false;
    			}
    		}
    	}        
		return true;
    }
    
    
	/**
	 * Set external variable: variable has been declared external.
	 * 
	 * All temp table entries for the given variable name get the value.
	 *     
	 * @param varName String
	 * @param value Object
	 * @return true when any entry has been updated
	 * @throws XQueryException
	 */
	public boolean setExternalVariableTempTables(String varName, Object value) throws XQueryException {
        boolean anyUpdates = false;
    	
		// Entries from the insert list are never bound here; only entries with prepared inserts
		// take values.
		if (_tempTableEntryList != null) {
			Iterator it = _tempTableEntryList.iterator();
			while (it.hasNext()) {
			    TempTableEntry entry = (TempTableEntry)it.next();
			    // All parts of a variable share the name, so every matching entry is bound, not
			    // just the first one.
			    if (entry.getVarName().equals(varName)) {
                    anyUpdates = true;
			        entry.setExternalVariable(value);
                }
			}
		}
        // False means the name belongs to no temp table entry at all.
        return anyUpdates;
	}

    /**
     * Get current batch.
     * 
     * return int value of current batch. 
     */
    public int getCurrentBatchNumber() {
        return _currentBatchNumber;
    }

    /**
     * Add another batch to the resultset.
     */
	public void addBatch() throws XQueryException {
	    // An instance key must either have its own entry or have been taken over by a batch
	    // variable by the time batches are added.
	    assert (_instanceEntry != null || _instanceKey == NONE || _instanceKeyUsed);
	    if (_instanceEntry != null) {
	        // Bound before _currentBatchNumber is incremented, so any batch number bound with this
	        // row belongs to the batch being closed.
	        _instanceEntry.setExternalVariable( new Integer(1));
	    }
       	// Checked before the increment: a batch variable without a value in the current batch
       	// makes this throw EX0046 and leaves the batch number unchanged.
       	checkAllExternalVariablesAreSetForThisBatch();
       	_currentBatchNumber++;
    	if (_tempTableEntryList != null) {
    		Iterator it = _tempTableEntryList.iterator();
    		while (it.hasNext()) {
    			TempTableEntry entry = (TempTableEntry)it.next();
    			// Moves each batch variable to START_NEW_BATCH; this is what lets
    			// setExternalVariable bind it again without tripping its assert. For example,
    			// after batch 1 is bound, addBatch sets the number to 2 and the next bind inserts
    			// rows tagged 2.
    			entry.addBatch();
    		}
    	} 
	}

    /**
     * Commit insert for all bound external variables.
     */
	public void checkAndCommit() throws XQueryException {
        if (_tempTableEntryList != null) {
	        // Only non-batch variables are checked here; batch variables were checked batch by
	        // batch in addBatch.
	        checkAllExternalVariablesAreSet();
	    	Iterator it = _tempTableEntryList.iterator();
			while (it.hasNext()) {
			    TempTableEntry entry = (TempTableEntry)it.next();
			    // Executes the inserts queued over all batches; entries still in NO_VALUES_SET
			    // execute nothing.
			    entry.commit();
			}
        }
        if (_sqlViews != null) {
            // Runs after the temp table inserts and only recreates views that never ran or whose
            // inlined values changed since the last call.
            _sqlViews.createViewsWithBindMarkers();
        }
    }

	/**
	 * reset all external variables to the non-set, and reset batch number to the first batch, which is 1.
	 */
    public void clearParameters() throws XQueryException {
        // One statement removes the rows of every registered key before the entry states are
        // reset; a failure is reported as EX0006.
        if (_deleteStmt != null) {
        	try {
        		_logger.log("Running " + _deleteSql);
        		_deleteStmt.execute();
        	} catch (SQLException err) {
                _logger.log("Failed to delete values from tempTable" + " err: " + err.getMessage());
                throw new XQueryException("EX0006", ExtractorMessage.Messages, "Unable to delete values from tempTable", err);
        	}
        }
	    if (_tempTableEntryList != null) {
			Iterator it = _tempTableEntryList.iterator();
			while (it.hasNext()) {
			    TempTableEntry entry = (TempTableEntry)it.next();
			    // Resets the state and clears any queued rows, which needs init to have prepared
			    // each entry's insert statement.
			    entry.clearValues();
			}
	    }
	    _currentBatchNumber = 1;
    }


	/**
	 * Close statements .
     */
	public void close() throws XQueryException {
        // The nested finally blocks make every close attempt run even when an earlier one throws,
        // and the first exception still propagates.
        try {
            closeTempTableStatements();
            // Views are dropped through _viewJdbcStmt, so this must happen before that statement
            // is closed below.
            if (_viewJdbcStmt != null && _sqlViews != null ) {
                _sqlViews.dropViewsAndClose();
                _sqlViews = null;
            }
        } finally {
            try {
                CloseStmt(_viewJdbcStmt);
            } finally {
                try {
                    CloseStmt(_deleteStmt);
                } finally {
                    // Nulling the fields makes a second close call a no-op, because CloseStmt
                    // ignores null.
                    _viewJdbcStmt = null;
                    _deleteStmt = null;
                }
            }
        }
	}

	/**
	 * Check whether current external variable expression will use an previously already registered variable.
	 * In that case no further external variable will have to be set. 
	 * @throws XQueryException 
	 */
    boolean createsTempTableForExtVar(TempTable tempTableTask) throws XQueryException {
        // The list is picked by variable type exactly as checkEntry picks it, so the search only
        // looks where the entry would have been added.
        List list = tempTableTask.getExternalVariable().getVarType() == ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE ? _tempTableEntryInsertList : _tempTableEntryList;
        if (list != null) {
    		String varName = tempTableTask.getExternalVariable().getVarName();
    		int part = tempTableTask.getExternalVariable().getPart();
    		Iterator it = list.iterator();
    		while (it.hasNext()) {
    			// Both lists are read as the base class, since only the shared name, part and
    			// batch fields are compared.
    			TempTableInternalEntry entry = (TempTableInternalEntry)it.next();
    			if (entry._externalVariableInfo.getVarName().equals(varName)) {
    			    if (entry._externalVariableInfo.getPart() == part) {
	    			    // The same name and part must not be registered once as a batch variable
	    			    // and once as a normal one.
	    			    assert entry._isBatchVariable == tempTableTask.isBatchVariable() :
	    			        "Mixing batch and normal external variables for " + varName;
	    				return true;
    			    }
    			}
    		}
    	}
    	return false;
    }

    /**
     * Get key value for existing template.
     * @param tempTableTaskToBeUsedForSomeNodes TempTable
     * @return int
     */
	int getKeyValueForExtVarName(TempTable tempTableTaskToBeUsedForSomeNodes) throws XQueryException {
	    // The lookup is by name and part in the list matching the variable type; it only succeeds
	    // after checkEntry registered that variable.
	    List list = tempTableTaskToBeUsedForSomeNodes.getExternalVariable().getVarType() == ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE ? _tempTableEntryInsertList : _tempTableEntryList;
	    if (list != null) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
		    	TempTableInternalEntry entry = (TempTableInternalEntry)it.next();
				if (entry._externalVariableInfo.getVarName().equals(tempTableTaskToBeUsedForSomeNodes.getExternalVariable().getVarName())) 
					if (entry._externalVariableInfo.getPart() == tempTableTaskToBeUsedForSomeNodes.getExternalVariable().getPart())
						return entry._keyValueInTempTable;
			}
		}
	    // Reaching this point means no entry matched, which is reported as EX0006 with the
	    // variable name.
	    throw new XQueryException("EX0006", ExtractorMessage.Messages, "No TempTable entry for external variable found: " + tempTableTaskToBeUsedForSomeNodes.getExternalVariable().getVarName());
	}

	/**
	 * Create list of table entries.
	 */
	private void createTempTableList() throws XQueryException {
		_tempTableEntryList = AlgebraTools.CreateList();
	}
 
	/**
	 * Return key value of current instance 
	 */
    int tempTablesInstancesKeyValue() {
        // Stays NONE until getInstanceKey has been called.
        return _instanceKey;
    }
    
	/**
	 * Prepares the insert statement of every TempTableEntry and builds one delete statement
	 * listing the keys of both lists; init calls it once, after the temp table check.
	 */
	private void registerSetupStatements(ExtractorPragma pragma) throws XQueryException
    {
		// instance key not yet used by a batch variable? then create a instance entry.
		if (_instanceEntry == null && _instanceKey != NONE && !_instanceKeyUsed) {
			TempTable tempTableEntry = new TempTable("inst", 0, 15, 0 /* part */, 5);
			tempTableEntry.setNeedsKeyValue();
            _instanceEntry = new TempTableEntry(tempTableEntry, _instanceKey);
            if (_tempTableEntryList == null) {
                createTempTableList();
            }
            // The instance entry is appended last, so it also gets an insert statement and its key
            // is added to the delete list.
            _tempTableEntryList.add(_instanceEntry);
		}
		
		// list of all keys - to be deleted during cleanup.
		boolean first = true;
		StringBuffer buffer = new StringBuffer("");
		
    	if (_tempTableEntryInsertList != null) {
	        int size = _tempTableEntryInsertList.size();
	        for (int i=0; i < size; i++) {
		        TempTableInternalEntry tempTableEntry = (TempTableInternalEntry)_tempTableEntryInsertList.get(i);
		        if (first) {
		            first = false;
		        } else {
		            buffer.append(", ");
		        }
		        buffer.append(tempTableEntry._keyValueInTempTable);
	        }
        }

        // prepare the temp table insert statements for external variables and the instance entry.
        if (_tempTableEntryList != null) {
        	int size = _tempTableEntryList.size();
        	for (int i = 0 ; i < size ; i++) {
        		TempTableEntry tempTableEntry = (TempTableEntry)_tempTableEntryList.get(i);
        		
        		// Each entry may be prepared only once, so init must not run twice on the same
        		// collection.
        		assert (tempTableEntry._preparedInsertStmt == null) : "There shouldn't be an existing prepared statement";
                // The factory builds the insert text for this entry with its key; _insertStmt
                // keeps it for explain output and toString.
                tempTableEntry._insertStmt = new SqlFragment(null, _session.factory.getTempTableInsertStmt(_session, pragma, tempTableEntry, tempTableEntry._keyValueInTempTable));
                // Prepared on the extractor connection; closeTempTableStatements closes it.
                tempTableEntry._preparedInsertStmt = CreateJdbcPrepStmt(_session.extrConn.getJDBCConnection(), tempTableEntry._insertStmt.getSqlStmt().toString());
    	        if (first) {
    	            first = false;
    	        } else {
    	            buffer.append(", ");
    	        }
    	        buffer.append(tempTableEntry._keyValueInTempTable);
        	}
        }

        // statement deleting the temp table rows of all registered keys.
        if (!first) {
            StringBuffer s = new StringBuffer(_session.factory.getTempTableDeleteStmt(_session));
            s.append("(");
            s.append(buffer);
            s.append(")");
            _deleteSql = s.toString();
            _deleteStmt = CreateJdbcPrepStmt(_session.extrConn.getJDBCConnection(), _deleteSql);
        }
    }
	
    private void closeTempTableStatements() throws XQueryException
    {
    	// close any prepared statements
		if (_tempTableEntryList != null) {
    		Iterator it = _tempTableEntryList.iterator();
    		while (it.hasNext()) {
    			TempTableEntry entry = (TempTableEntry)it.next();
    			// The statement is nulled after closing, so clearValues or commit after close
    			// would find no statement.
    			CloseStmt(entry._preparedInsertStmt);
                entry._preparedInsertStmt = null;
    		}
		}
    }

	private void checkAllExternalVariablesAreSet() throws XQueryException {
	    if (_tempTableEntryList != null) {
    		Iterator it = _tempTableEntryList.iterator();
    		while (it.hasNext()) {
    		    TempTableEntry entry = (TempTableEntry)it.next();
	        	// Batch entries and entries with any value state pass; a non-batch entry still in
	        	// NO_VALUES_SET stops the check with EX0046.
	        	if (entry._isBatchVariable || entry._state != TempTableEntry.NO_VALUES_SET) {
	        		continue;
	        	} 
	        	throw new XQueryException("EX0046", ExtractorMessage.Messages, entry.getVarName());
	    	}
	    }
		return;
	}
	
	private void checkAllExternalVariablesAreSetForThisBatch() throws XQueryException {
	    if (_tempTableEntryList != null) {
    		Iterator it = _tempTableEntryList.iterator();
    		while (it.hasNext()) {
    		    TempTableEntry entry = (TempTableEntry)it.next();
	        	// The reverse rule of checkAllExternalVariablesAreSet: only batch entries are
	        	// checked, and each must have been bound in the current batch.
	        	if (!entry._isBatchVariable || entry._state  == TempTableEntry.VALUES_SET_CURRENT_BATCH) {
	        		continue;
	        	} 
	        	throw new XQueryException("EX0046", ExtractorMessage.Messages, entry.getVarName());
	    	}
	     }
		return;
	}

    /**
     * The first batch variable that is not of insert type takes over an existing instance key; for
     * example, with instance key 12 the first such variable gets 12 and every later entry gets a
     * fresh key from the connection.
     */
    private int getNewEntryKey(TempTable tempTableEntry) {
        // the first batch variable reuses the instance key
        if (tempTableEntry.isBatchVariable() && tempTableEntry.getExternalVariable().getVarType() != ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE
                && !_instanceKeyUsed && _instanceKey != NONE) {
            tempTableEntry.setNeedsKeyValue();
            // Marking the key as used keeps registerSetupStatements from adding a separate
            // instance entry with the same key.
            _instanceKeyUsed = true;
            return _instanceKey;
        }
        return _session.extrConn.getUniqueTempTableKey();
    }

    /**
     * Draws a new instance key on every call and clears _instanceKeyUsed, so the next batch
     * variable registered through checkEntry can claim it.
     */
    int getInstanceKey()
    {
        if (_tempTableEntryList == null || _tempTableEntryList.isEmpty()) {
        }
        _instanceKey = _session.extrConn.getUniqueTempTableKey();
        _instanceKeyUsed = false;
        return _instanceKey;
    }

    /**
     * Add view.
     */
	public void addView(String relationName, String viewName, SqlFragment setup, SqlFragment cleanup, boolean forceBindMarkers) {
	    // The view holder is created on the first view, which also makes init create the view
	    // statement.
	    if (_sqlViews == null) {
            _sqlViews = new SqlViews();
        }
	    _sqlViews.addViewStmt(relationName, viewName, setup, cleanup, forceBindMarkers);
	}
	
	/**
	 * Returns null when no view was ever added or none matches the relation name.
	 */
	public String getViewName(String relationName) {
	    if (_sqlViews != null) {
	        return _sqlViews.getViewName(relationName);
	    }

		return null;
	}

    /**
     * Set external variable for Views with bindMarkers
     */
	public void setExternalVariableViews(String varName, Object value) throws XQueryException {
	    // Only views with inlined bind markers take values here; temp table entries are bound
	    // separately through setExternalVariableTempTables.
	    if (_sqlViews != null) {
	        _sqlViews.setExternalVariable(varName, value);  
	    }
	}

	/**
	 * Explain mode: debug method.
	 * @return string
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("========= SQLGlobalCollection =============\n");
        AppendListToStringBuffer(buff, _tempTableEntryInsertList, "TEMP TABLES INSERT");
        AppendListToStringBuffer(buff, _tempTableEntryList, "TEMP TABLES");
        if (_deleteSql != null) {
			buff.append("--- DELETE STMT ---\n");
			buff.append(_deleteSql);
		}
        if (_sqlViews != null) {
            buff.append("\n");
			buff.append(_sqlViews.toString());
		}
		return buff.toString();
	}
	
    /**
     * Writes one section per element, numbered from 0, and writes nothing for a null list.
     */
    static void AppendListToStringBuffer(StringBuffer buff, List list, String title) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                buff.append("--- ").append(title).append(" #").append(i).append(" ---\n");
                buff.append(list.get(i).toString());
                buff.append("\n");
            }
        }
    }

	/**
	 * Returns at once when logging is off, so the temp table query only runs for debugging.
	 */
	public void debugPrintTempTableValues() throws XQueryException {
	    Logger logger = _logger;
	    if (!logger.isLoggable()) {
	        return;
	    }
        Connection jdbc2Conn = _session.extrConn.getJDBCConnection();
        // Reads every row of the temp table, ordered by the RAINST, RAVAR and RAKEY columns.
        String sql = "SELECT * FROM " + _session.factory.getTempTableName(_session) + " ORDER BY RAINST, RAVAR, RAKEY";
        logger.log("TempTable:");
    	Statement stmt = null;
    	try {
    	    stmt = jdbc2Conn.createStatement();
    	    ResultSet resultSet = stmt.executeQuery(sql);
    	    ResultSetMetaData metaData = resultSet.getMetaData();
    	    int count = metaData.getColumnCount();
    	    int i = 0;
    	    int j = 0;
    	    while (resultSet.next()) {
    	        // The counter i counts rows; when it stays 0 the empty-resultset line is logged
    	        // instead.
    	        logger.log("RowCount " + ++i);
    	        for (j = 0; j < count; j++) {
    	            Object obj = resultSet.getObject(j + 1);
    	            if (obj != null) {
    	                String str = metaData.getColumnName(j + 1) + ": " + obj;
    	                // An Integer in the first column is matched against the entry keys and the
    	                // instance key to name the variable the row belongs to.
    	                if (j == 0 && obj instanceof Integer) {
    	                    int key = ((Integer)obj).intValue();
    	                    if (_tempTableEntryList != null) {
		                        Iterator it = _tempTableEntryList.iterator();
		                        while (it.hasNext()) {
		                            TempTableEntry entry = (TempTableEntry)it.next();
		                            if (entry._keyValueInTempTable == key) {
		                                str += " var: " + entry._externalVariableInfo.getVarName();
		                            }
                        	    }
    	                    }
    	                    if (key == _instanceKey){
    	                        str += " instance";
    	                    }
                        }
                        logger.log(str);
                        // String values are also logged character by character as hex code points,
                        // which shows escaped or unusual characters.
                        if (obj instanceof String) { 
                            str = " hex(length " + ((String)obj).length() + ") ";
                            for (int k = 0; k < ((String)obj).length(); k++) {
                                str += Integer.toHexString(((String)obj).charAt(k)) + " ";
                            }
                            logger.log(str);
                        }
    	            }
    	        }
    	    }
            if (i == 0) {
                logger.log("empty resultset");
            }
            resultSet.close();
    	} catch (SQLException e) {
	        _logger.log("Debug failed " + e.getMessage());
    	} finally {
    	    if (stmt != null) {
    	        try {
    	            stmt.close();
    	        } catch (SQLException e) {
    	            _logger.log("Debug failed " + e.getMessage());
    	        }
    	    }
    	}
	}

    /**
     * Uses a one-shot statement that is closed in the finally block even when execution fails.
     */
    public static void RunSql(ExtractorSession session, String sqlStatement) throws XQueryException {
        assert session != null;
        assert sqlStatement != null;
        
        Statement jdbcStmt = CreateJdbcStmt(session.extrConn.getJDBCConnection());
        try {
            RunSql(jdbcStmt, sqlStatement);
        } finally {
            // close statement
            CloseStmt(jdbcStmt);
        }
    }

    static void RunSql(Statement jdbcStmt, String sqlStatement) throws XQueryException {
        assert jdbcStmt != null;
        assert sqlStatement != null;
        try{
            LogManager.getInstance().comEllefenXqueryExtractor.log(THIS_CLASS, "RunSql", "Running: " + sqlStatement);
            // On failure the statement text is logged before the SQLException is converted to
            // EX5100; warnings are logged only after a successful run.
            jdbcStmt.execute(sqlStatement);
        } catch (SQLException e) {
            LogManager.getInstance().comEllefenXqueryExtractor.log(THIS_CLASS, "RunSql", "Failed sql-stmt: " + sqlStatement );
            throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, e);
        }
        SqlGlobalCollection.LogWarnings(jdbcStmt);
    }

    // Run sql statement. but only add the statement to a batch, and execute them later.
    static void AddBatchSql(ExtractorSession session, Statement jdbc, String sqlStatement) throws XQueryException
    {
        assert session != null;
        assert jdbc != null;
        assert sqlStatement != null;
        
    	// Without JDBC batch support the statement runs immediately, so callers can use the same
    	// add-then-run sequence either way.
    	if (session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_JDBC_BATCH_UPDATES)) {
            try{
                LogManager.getInstance().comEllefenXqueryExtractor.log(THIS_CLASS, "AddBatchSql", "Running: " + sqlStatement);
                jdbc.addBatch(sqlStatement);
            } catch (SQLException e) {
                LogManager.getInstance().comEllefenXqueryExtractor.log(THIS_CLASS, "AddBatchSql", "Failed sql-stmt: " + sqlStatement );
                throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, e);
            }
            SqlGlobalCollection.LogWarnings(jdbc);
    	} else {
        	SqlGlobalCollection.RunSql(jdbc, sqlStatement);
    	}
    }
    
    // Batched execute.
    static void RunSqlBatch(ExtractorSession session, Statement jdbc) throws XQueryException
    {
        assert session != null;
        assert jdbc != null;

    	// Without batch support there is nothing to execute, because AddBatchSql already ran each
    	// statement.
    	if (session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_JDBC_BATCH_UPDATES)) {
            try{
                jdbc.executeBatch();
            } catch (SQLException e) {
                LogManager.getInstance().comEllefenXqueryExtractor.log(THIS_CLASS, "RunSqlBatch", "Execute batch failed.");
                throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, e);
            }
            SqlGlobalCollection.LogWarnings(jdbc);
    	}
    }
    
    /**
     *  Run a sql batch statement and check for warnings.
     *  @param session session _context 
     * @throws XQueryException 
     */
    public static void RunSqlBatch(ExtractorSession session, String[] sqlStatement) throws XQueryException {
        assert session != null;
        assert sqlStatement != null;
        
        // All statements share one statement object and one executeBatch call, and that object is
        // closed in the finally block.
        if (session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_JDBC_BATCH_UPDATES)) {
        	try{
	            Statement jdbcStmt = session.extrConn.getJDBCConnection().createStatement();
	            try {
	                for (int i = 0; i < sqlStatement.length; i++) {
	                	SqlGlobalCollection.AddBatchSql(session, jdbcStmt, sqlStatement[i]);
	                }
	                SqlGlobalCollection.RunSqlBatch(session, jdbcStmt);
	            } finally {
	                SqlGlobalCollection.CloseStmt(jdbcStmt);
	            }
	        } catch (SQLException e) {
	        	for (int i = 0; i < sqlStatement.length; i++) {
		            LogManager.getInstance().comEllefenXqueryExtractor.log(THIS_CLASS, "RunSqlBatch", "Failed batch sql-stmt:[" + i + "]: " + sqlStatement[i]);
	        	}
	            throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, e);
	        }
        } else {
        	// Without batch support each statement runs on its own statement through RunSql and
        	// stops at the first failure.
        	for (int i = 0; i < sqlStatement.length; i++) {
            	SqlGlobalCollection.RunSql(session, sqlStatement[i]);
        	}
        }
    }
    
    public static void LogWarnings(Statement jdbcStmt) throws XQueryException {
        assert jdbcStmt != null;
    	try
    	{
	        // Warnings are only read when logging is on; the chain is walked through
	        // getNextWarning until it ends.
	        if (LogManager.getInstance().comEllefenXqueryExtractor.isLoggable()) {
	        	SQLWarning warning = jdbcStmt.getWarnings();
	        	while( warning != null ) {
	        		LogManager.getInstance().comEllefenXqueryExtractor.log("SQL Warning:" + warning.toString());
	        		warning = warning.getNextWarning();
	        	}
	        }
    	} catch (SQLException e) {
    		throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, e);
    	}
    }

    static Statement CreateJdbcStmt(Connection conn) throws XQueryException
    {
        assert conn != null;
        try {
			return conn.createStatement();
		} catch (SQLException e) {
    		throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, e);
		}
    }
    
    static PreparedStatement CreateJdbcPrepStmt(Connection conn, String sql) throws XQueryException
    {
        assert conn != null;
        assert sql != null;
        try {
			return conn.prepareStatement(sql);
		} catch (SQLException e) {
    		throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, e);
		}
    }
    
    /**
     * A null statement is accepted and ignored, which close and closeTempTableStatements rely on
     * for parts that were never created.
     */
    static void CloseStmt(Statement jdbcStmt) throws XQueryException
    {
    	if (jdbcStmt != null) {
	        try{
	        	jdbcStmt.close();
	        } catch (SQLException e) {
	            throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, e);
	        }
    	}
    }

    
    /************* TempTableInternalEntry *****************/
    
    public class TempTableInternalEntry
    {
        /**
         * Name, part, type and quantifier of the variable; all matching and binding reads this
         * object.
         */
        final ExternalVariable _externalVariableInfo;
        final boolean _isBatchVariable;
        /**
         * Key under which this entry's rows sit in the temp table; fixed at construction and used
         * in the insert and delete statements.
         */
        final int _keyValueInTempTable;
        // whether the key of each value is bound in the insert statement
        protected boolean _keysAreUsed;
        public TempTableInternalEntry(TempTable tempTableEntry, int keyValueInTempTable) throws XQueryException
        {
            assert tempTableEntry != null;
            _externalVariableInfo = tempTableEntry.getExternalVariable();
            _isBatchVariable = tempTableEntry.isBatchVariable();
            _keysAreUsed = tempTableEntry.keysAreUsed();
            _keyValueInTempTable = keyValueInTempTable;
        }

        public String getVarName() {
            return _externalVariableInfo.getVarName();
        }

        public int getVarType() {
            return _externalVariableInfo.getVarType();
        }

        public int getXQType() {
            return _externalVariableInfo.getXType();
        }

        public int getXQuantifier() {
			return _externalVariableInfo.getXQuantifier();
		}

        public String toString() {
            StringBuffer result = new StringBuffer();
            // For example, key 7 for variable x with part 0 that is a batch sequence prints "Var
            // 7: x_0 sequence batch".
            result.append("Var ").append(_keyValueInTempTable).append(": ").append(getVarName()).append("_").append(_externalVariableInfo.getPart());
            if (_externalVariableInfo.isSequence()) {
                result.append(" sequence");
            }
            if (_isBatchVariable) {
                result.append(" batch");
            }
            return result.toString();
        }

    } 

    /************* TempTableEntry *****************/

    public class TempTableEntry extends TempTableInternalEntry
    {
        // insert statement for current batch and instance.
        SqlFragment _insertStmt;
        // prepared statement
        PreparedStatement _preparedInsertStmt;
        // state variable. 
        int _state;
        public static final int NO_VALUES_SET = 1;
        public static final int VALUES_SET = 2;
        public static final int VALUES_SET_CURRENT_BATCH = 3;
        public static final int START_NEW_BATCH = 4;
        public static final int VALUES_COMMITED = 5;

        public TempTableEntry(TempTable tempTableEntry, int keyValueInTempTable) throws XQueryException
        {
            super(tempTableEntry, keyValueInTempTable);
            assert tempTableEntry != null;
            assert tempTableEntry.getExternalVariable().getVarName() != null;
            assert tempTableEntry.getExternalVariable().getVarType() != ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE;
        	assert (tempTableEntry.isBatchVariable() || tempTableEntry.getExternalVariable().isSequence());
        	// Keys may only be bound for sequence variables or for the entry that holds the
        	// instance key.
        	assert (!tempTableEntry.keysAreUsed() || 
                    (tempTableEntry.keysAreUsed() && 
                     (tempTableEntry.getExternalVariable().isSequence() || 
                     (_keyValueInTempTable == _instanceKey))));

            _state = NO_VALUES_SET;
        }
        
		private void bindValue(int index, Object value, int jdbc2SqlType) throws XQueryException
		{
			// escape UCS-2 characters of string values if the flag is set
			if (_escapeUnicodeForStringVariables && value instanceof String) {
				value = GenericSqlVisitor.StringEscapeUCS2Chars((String)value);
			}

			try {
                // Types.OTHER leaves the type choice to the driver; any other value is passed as
                // the target SQL type.
                if (jdbc2SqlType == Types.OTHER)
                	_preparedInsertStmt.setObject(index, value);
                else
                	_preparedInsertStmt.setObject(index, value, jdbc2SqlType);
			} catch (SQLException err) {
			    _logger.log(THIS_CLASS, "setValue", "Failed to bind value for var " + getVarName() + " at pos " + index);
		        throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, err);
			}
		}
		
		private void bindInt(int index, int value) throws XQueryException {
			try {
				_preparedInsertStmt.setInt(index, value);
			} catch (SQLException err) {
				_logger.log(THIS_CLASS, "setInt", "Failed to bind int value for var " + getVarName() + " at pos " + index);
				throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, err);
			}
		}
		
		/**
		 * Return insertSQL fragment.
		 * @return SqlFragment
		 */
		public SqlFragment explainGetInsertStmt() {
			return _insertStmt;
		}
		
		/**
		 * Return the external variable node.
		 * @return ExternalVariable
		 */
		public ExternalVariable explainTempTableNode() {
			return _externalVariableInfo;
		}

		/**
		 * Parameters are bound in a fixed order: the value (skipped for INTERNAL_BATCH_ITERATION),
		 * then the batch number for batch variables, then the part. For example, element 2 of a
		 * batch sequence with keys in batch 3 binds (value, 3, 2).
		 */
		private void insertValue(Object value, int jdbc2SqlType, int part) throws XQueryException {
			int index = 1;
			if (_externalVariableInfo.getVarType() != ExternalVariable.INTERNAL_BATCH_ITERATION) {
				if (_externalVariableInfo != null && _externalVariableInfo.getVarType() == ExternalVariable.EXTERNAL_BINDMARKER_ROWELEMENT) {
					if (value != null) {
						assert value instanceof NodeId;
						assert ((NodeId)value).getTreeId() == _externalVariableInfo.getTreeId() : ("Wrong value var " + getVarName() + " nodeId " + value +  " expected " + _externalVariableInfo.getTreeId());
		                assert ((NodeId)value).getKeysValues().length == 1;
		                // A row element value is a NodeId with one key tuple; the key at index
		                // getPart of that tuple is bound, not the node itself.
		                bindValue(index, ((NodeId)value).getKeysValues()[0][_externalVariableInfo.getPart()], jdbc2SqlType);		                
		            } else {
		            	bindValue(index, null, jdbc2SqlType);
		            }
				} else {
					bindValue(index, value, jdbc2SqlType);
				}
				index++;
			}

			//if var can be bound for multiple batches then set the current batch number
			if (_isBatchVariable) {
				bindInt( index, _currentBatchNumber);
				index++;
			}

			// if the key of each value is needed then set the key value.
			if (_keysAreUsed) {
				bindInt(index, part);
			}
			
			// needs to be done after all values are added to insertStmt
           	try {               	
                // Only queues the row on the prepared statement; nothing reaches the table before
                // commit runs executeBatch.
                _preparedInsertStmt.addBatch();
            } catch (SQLException e) {
                _logger.log(THIS_CLASS, "setExternalVariable", "Failed to add insert value for variable " + getVarName());
                throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, e);
            }
		}
		
		/**
		 * Elements are numbered from 1, so values[i] is inserted with part i+1.
		 */
		private void insertArrayValue(Object[] values, int jdbc2SqlType) throws XQueryException {
			int len = values.length;
			for (int i = 0; i < len; i++) {
				assert values[i] != null : "null value not allowed in array value";
				insertValue(values[i], jdbc2SqlType, i+1);
			}
		}
		
		public void commit() throws XQueryException {
            // Entries never bound execute nothing; after a successful run the state is
            // VALUES_COMMITED, which the assert in setExternalVariable allows to be bound again.
            if (_state != NO_VALUES_SET) {
            	try {
            		_preparedInsertStmt.executeBatch();
            		_state = TempTableEntry.VALUES_COMMITED;
            	} catch (BatchUpdateException err) {
                    _logger.log(THIS_CLASS, "setExternalVariable", "Failed to add execute batch for variable " + getVarName() + ", updateCounts " + err.getUpdateCounts());
            		throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, err);
            	} catch (SQLException e) {
                    _logger.log(THIS_CLASS, "setExternalVariable", "Failed to add execute batch for variable " + getVarName());
            		throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, e);
            	}
            }
		}

		public void clearValues() throws XQueryException {
			_state = NO_VALUES_SET;
			try {
				_preparedInsertStmt.clearBatch();
			} catch (SQLException err) {
	            _logger.log(THIS_CLASS, "setExternalVariable", "Failed to clear values for variable " + getVarName());
				throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, err);
			}
		}
		
		public void setExternalVariable(Object value) throws XQueryException {
            assert _preparedInsertStmt != null;
            // The target JDBC type is derived from the variable's atomic type through
            // SqlUtil.MapAtomic2JDBCType.
            int jdbc2SqlType = (_externalVariableInfo == null ?
                    4 : SqlUtil.MapAtomic2JDBCType(_externalVariableInfo.getXType()));
            assert (_state != VALUES_SET_CURRENT_BATCH) : "Variable already bound" + (_isBatchVariable ? " during current batch" : "");
           	// The state is set before any row is inserted, so a call that inserts no rows still
           	// counts as set for the completeness checks.
           	_state = _isBatchVariable ? VALUES_SET_CURRENT_BATCH : VALUES_SET;
           	
           	switch (_externalVariableInfo.getXQuantifier()) {
           	case 0: // exactly one
           		if (value == null) {
           			throw new XQueryException("EX0006", ExtractorMessage.Messages, "The value for the external variable " + getVarName() + " cannot be null");
           		}
           		// fall thru
           	case 1: // zero or one
           		// null values are only inserted for the instance entry or when the variable requires it.
           		if (value != null || _keyValueInTempTable == _instanceKey || _externalVariableInfo.needsNullValueInserted()) {
           			insertValue(value, jdbc2SqlType, 1);
           		}
	            break;
           	case 2: // one or more
           		if (value == null) {
           			throw new XQueryException("EX0006", ExtractorMessage.Messages, "The value for the external variable " + getVarName() + " cannot be null");
           		}
           		// fall thru
           	case 3: // zero or more
           	{
           		// Sequence quantifiers require an Object[] or null; any other value raises EX0045
           		// with the variable name.
           		if (value != null && !(value instanceof Object[])) {
           			throw new XQueryException("EX0045", ExtractorMessage.Messages, getVarName());
           		}
           		Object[] values = (Object[])value;
           		// A non-empty array inserts one row per element with parts 1..n.
           		if (value != null && values.length > 0) {
           			insertArrayValue(values, jdbc2SqlType);
           			break;
           		}
           		// A null or empty sequence inserts a single null row only for the instance-key
           		// entry or when the variable requires it; otherwise it inserts no rows.
           		if (_keyValueInTempTable != _instanceKey && !_externalVariableInfo.needsNullValueInserted()) {
           			break;
           		}
           		insertValue(null, jdbc2SqlType, 1);
           		break;
           	}
           	default:
           		assert (false);
           		break;
           	}
        }
		
		public void addBatch() throws XQueryException {
			// Normal variables keep their state across batches; only batch variables must have
			// been bound in this batch before moving on.
			if (_isBatchVariable) {
				assert (_state == VALUES_SET_CURRENT_BATCH) : "no values set in current batch for variable " + getVarName();
	           	_state = START_NEW_BATCH;
			}
		}
		
		//see parent class
		public String toString() {
			StringBuffer sb = new StringBuffer();
			// Uses _insertStmt, which exists only after registerSetupStatements has run.
			sb.append(super.toString()).append("\n").append((Object) _insertStmt.getSqlStmt());
			return sb.toString();
		}
    }
    
    
    /****************  SqlViews **********************/
    public class SqlViews {
    	public void addViewStmt(String relationName, String viewName, SqlFragment sqlSetupStmt, SqlFragment sqlDropStmt, boolean forceBindMarkers) {
    		assert sqlSetupStmt != null;
    		assert sqlDropStmt != null;

    		assert (relationName != null) && (viewName != null);
    		ViewStmt viewEntry = new ViewStmt(relationName, viewName, sqlSetupStmt, sqlDropStmt);

            // forceBindMarkers puts a view without markers into the bind-marker list, so it is
            // created at the first checkAndCommit instead of in init.
            if (!sqlSetupStmt.hasBindMarkers() && !forceBindMarkers) {
                if (_views == null) {
                    _views = AlgebraTools.CreateList();
                }

                _views.add(viewEntry);
    		} else {
                if (_viewsWithBindMarkers == null) {
                    _viewsWithBindMarkers = AlgebraTools.CreateList();
                }
			    _viewsWithBindMarkers.add(viewEntry);
    		}
    	}

    	public String getViewName(String relationName) {
    		assert relationName != null;
            String viewName = null;
    		// The plain views are searched first, and within a list the first entry with the
    		// relation name wins.
    		viewName = searchView(_views, relationName);
    		if (viewName == null) {
    		    viewName = searchView(_viewsWithBindMarkers, relationName);
    		}
    		return viewName;
    	}

        private String searchView(List viewList, String relationName) {
            if (viewList != null) {
                int size = viewList.size();
                for (int i = 0; i < size; i++) {
                    ViewStmt viewEntry = (ViewStmt)viewList.get(i);
                    if (viewEntry._relationName.equals(relationName)) {
                        return viewEntry._viewName;
                    }
                }
            }
            return null;
        }
    	
    	public void createViews() throws XQueryException {
	       	if (_views != null)	{
	    		int len = _views.size();
	    		for (int i = 0; i < len; i++) {
	    	        ViewStmt entry = (ViewStmt)_views.get(i);
            	    // All setup statements are queued into one batch on the view statement and
            	    // executed together after the loop; each entry is marked as run once queued.
            	    AddBatchSql(_session, _viewJdbcStmt, entry._sqlSetupStmt.getSqlStmt().toString());
            	    entry._hasBeenRun = true;
	    		}
	    		RunSqlBatch(_session, _viewJdbcStmt);
	    	}
    	}

        public void createViewsWithBindMarkers() throws XQueryException {
           	if (_viewsWithBindMarkers != null) {
            	int len = _viewsWithBindMarkers.size();
            	for (int i = 0; i < len; i++) {
            	    ViewStmt entry = (ViewStmt)_viewsWithBindMarkers.get(i);
            	    // Only views that never ran or whose inlined values changed are touched; every
            	    // other view is left as it is.
            	    if (!entry._hasBeenRun || entry._externalBindingsChanged) {
            	        // drop first (if view had been created before)
            	        if (entry._hasBeenRun) {
            	            // An existing view is dropped before it is created again, so the
            	            // create does not collide with the old view.
            	            RunSql(_viewJdbcStmt, entry._sqlCleanupStmt.getSqlStmt().toString());
            	        }
            	        // create always has to be executed for changed bind markers
                        RunSql(_viewJdbcStmt, entry._sqlSetupStmt.getSqlStmt().toString());
            	    } 
            	    // The flags are reset for every view, so the next call rebuilds a view only if
            	    // new values arrive through setExternalVariable.
            	    entry._externalBindingsChanged = false;
            	    entry._hasBeenRun = true;
            	}
            	RunSqlBatch(_session, _viewJdbcStmt);
        	}
        }
    	
    	protected void dropViewsAndClose() throws XQueryException {
    		assert _viewJdbcStmt != null : "Statement not yet registered";
    		// Plain views are dropped before the bind-marker views, and within each list
    		// runDropStmts works backward.
    		runDropStmts(_views);
            runDropStmts(_viewsWithBindMarkers);
    	}

        private void runDropStmts(List viewList) throws XQueryException {
            if (viewList != null) {
                // Walks the list backward so views are dropped in reverse order of creation, and
                // skips views that never ran.
                for (int i = viewList.size()-1 ; i >= 0 ; i--) {
                    ViewStmt viewEntry = (ViewStmt)viewList.get(i);
                    if (viewEntry._hasBeenRun) {
                        // drop in reverse order of creation
                        AddBatchSql(_session, _viewJdbcStmt, viewEntry._sqlCleanupStmt.getSqlStmt().toString());
                        // Clearing the flag keeps a view from being dropped twice.
                        viewEntry._hasBeenRun = false;
                    }
                }
                RunSqlBatch(_session, _viewJdbcStmt);
            }
        }
        
        /**
         * Each marker with the given name in every bind-marker view gets the value, and its view
         * is flagged so the next createViewsWithBindMarkers recreates it.
         */
        public void setExternalVariable(String varName, Object value) throws XQueryException {
            if (_viewsWithBindMarkers != null) {
                int size = _viewsWithBindMarkers.size();
                for (int i = 0; i < size; i++) {
                    ViewStmt viewEntry = (ViewStmt)_viewsWithBindMarkers.get(i);
                    List infoList = viewEntry._sqlSetupStmt.getBindMarkerInfoInlining();
                    if (infoList != null) {
                        for (int j = 0; j < infoList.size(); j++) {
                            SqlFragment.Marker info = (SqlFragment.Marker)infoList.get(j);
                            if (info.getVarName().equals(varName)) {
                                viewEntry._externalBindingsChanged = true;
                                info.setValue(value);
                            }
                        }
                    }
                }
            } 
        }
		/**
		 * Return debugging information for this class.
		 * @return string
		 */
		public String toString() {
			StringBuffer buff = new StringBuffer();
			buff.append("========= SQLViews =============\n");
            AppendListToStringBuffer(buff, _views, "VIEW REQUEST");
            AppendListToStringBuffer(buff, _viewsWithBindMarkers, "VIEW INLINED BINDMARKERS REQUEST");
			return buff.toString();
		}
		
		/**
		 * Holds one view's setup and drop SQL plus the run and changed flags that
		 * createViewsWithBindMarkers and runDropStmts read.
		 */
		public class ViewStmt {
			public String _relationName = null;
			public String _viewName = null;
			public SqlFragment _sqlSetupStmt = null;
			public SqlFragment _sqlCleanupStmt = null;
			public boolean _hasBeenRun = false;
            public boolean _externalBindingsChanged = false;
			
			public ViewStmt(String relationName, String viewName, SqlFragment sqlSetupStmt, SqlFragment sqlCleanupStmt) {
				_relationName = relationName;
				_viewName = viewName;
				_sqlSetupStmt = sqlSetupStmt;
				_sqlCleanupStmt = sqlCleanupStmt;
				_hasBeenRun = false;
			}

			public SqlFragment explainGetSetupStmt() {
			    return _sqlSetupStmt;
			}
			
			public String toString() {
				StringBuffer buff = new StringBuffer();
				buff.append("   --- SETUP STMT:").append(_relationName).append(" -\n");
				buff.append(_sqlSetupStmt);
				buff.append("\n   --- DROP STMT -\n");
				buff.append(_sqlCleanupStmt);
				return buff.toString();
			}
		}
    	
        /**
         * Views created by createViews in init; explainGetViews returns this list.
         */
        protected List _views = null;
        /**
         * Views created or recreated by createViewsWithBindMarkers; their markers take values
         * through setExternalVariable.
         */
        private List _viewsWithBindMarkers = null;
    } 
}
