/*
 * Reads several result-set trees one after another behind a single TreeResultSet. A cursor made of
 * _cRS, its index and the following member _nextRS starts on the first member. enter moves it one
 * member forward when the requested qdb number equals the next member's first qdb number, and
 * passes every enter to the current member. Lookups by name ask the members in list order and stop
 * at the first answer, while lifecycle and deferred-update calls go to every member. After
 * closeCurrentResultSet or close the cursor is cleared and enter returns false until
 * resetResultSet or execute calls init again.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.List;

/**
 * Unions several TreeResultSets.
 */
public class UnionResultSet implements TreeResultSet, TreeResultSetUpdate {
  protected List/*<TreeResultSet>*/ _sRSList;

  private int _sRSNum;
  
  private TreeResultSet _cRS;
  
  private TreeResultSet _nextRS;
  private int _cRSIndex;
  
  private final int ALL_RESULTSETS_READ = -1;

  /**
   * Construct.
   * 
   * @param sRSList
   *            to be unioned
   */
  public UnionResultSet(List/*<TreeResultSet>*/ sRSList) {
    assert(sRSList!=null);
    // The union expects at least two members.
    assert(sRSList.size()>1);
    _sRSList = sRSList;
    _sRSNum = _sRSList.size();    
    init();
  }

  public void freeze(TreeResultSetImpl father) throws XQueryException {
	  assert(father==null);
	  // do freeze for all childs
	  for (int ix = 0; ix < _sRSNum; ix++) {
		  TreeResultSet sRS = (TreeResultSet)_sRSList.get(ix);
		  sRS.freeze(null);
	  }
  }
  
  
  /**
   * Initialize current ResultSet
   */
  private void init() {
	  setCurrentResultSet(0);
  }

  
  private void setCurrentResultSet(int cRSIndex) {
	  _cRSIndex = cRSIndex;
	  _cRS = (TreeResultSet)_sRSList.get(_cRSIndex);
	  // With 3 members and index 2, 2+1 > 3-1, so _nextRS is null and enter can no longer advance.
	  _nextRS = (_cRSIndex+1 > _sRSNum-1) ? null : (TreeResultSet)_sRSList.get(_cRSIndex+1);		  
  }

  public void resetResultSet() throws XQueryException {

	  for (int ix = 0; ix < _sRSNum; ix++) {
		  TreeResultSet sRS = (TreeResultSet)_sRSList.get(ix);
		  sRS.resetResultSet();
	  }
	  init();
  }

  public void closeCurrentResultSet() throws XQueryException {

	  for (int ix = 0; ix < _sRSNum; ix++) {
		  TreeResultSet sRS = (TreeResultSet)_sRSList.get(ix);
		  sRS.closeCurrentResultSet();
	  }
	  // Setting ALL_RESULTSETS_READ and a null _cRS makes enter return false and toString report
	  // the resultset closed.
	  _cRSIndex = ALL_RESULTSETS_READ;
	  _cRS = null;
  }

  /**
   * The loop stops at the first member that returns a non-null type, so a name known to several
   * members takes its type from the earliest one.
   */
  public JdbcType getSqlType(String xqName)
          throws XQueryException {
	         JdbcType jdbcType = null;

             TreeResultSet sRS;
             for (Iterator/*<TreeResultSet>*/ it = _sRSList.iterator();
				  it.hasNext() && jdbcType == null;) {
			      sRS = (TreeResultSet)it.next();				  
			      jdbcType = sRS.getSqlType(xqName);
             }
			  
	        return jdbcType;
          }

  public int getFirstQdbNr() {
	  TreeResultSet sRS=(TreeResultSet)_sRSList.get(0);
	  return sRS.getFirstQdbNr();
  }
  
  public boolean enter(int qdbNr,  boolean checkDuplicates)
	throws XQueryException {

	  if (_cRS!=null){
	  	// The cursor advances at most one member per call and only on an exact match. For example,
	  	// with first qdb numbers 1 and 5, enter(5) switches to member 1, while enter(3) stays on
	  	// member 0.
	  	if (_nextRS != null && qdbNr == _nextRS.getFirstQdbNr()) {
		    setCurrentResultSet(++_cRSIndex);
	  	}
	    return _cRS.enter(qdbNr, checkDuplicates);
	  }else{
	  	// reader past the last result set: ignore any call to enter
	  	return false;
	  }
  }

  public int[] getValuePos(String xqName) throws XQueryException   
  {    
    int[] resultArr = null;
    
    // A valuepos cannot be in more than one resultset
    // HOWEVER, result arrays could be >1 
    TreeResultSet sRS;
    // The loop ends at the first member that returns a non-null array.
    for (Iterator/*<TreeResultSet>*/ it = _sRSList.iterator();
         it.hasNext() && resultArr == null;) {
	    sRS = (TreeResultSet)it.next();
	    resultArr = sRS.getValuePos(xqName);
	}  
    return resultArr;
  }
  
  public boolean setFetchType(String xqName, int atomicType) throws XQueryException   
  {    
	boolean setOK=false;  
    TreeResultSet sRS;
    // Once a member reports success, the later members are left unchanged.
    for (Iterator/*<TreeResultSet>*/ it = _sRSList.iterator();
         it.hasNext() && !setOK;) {
	    sRS = (TreeResultSet)it.next();
	    setOK = sRS.setFetchType(xqName, atomicType);
	}  
    return setOK;
  }
  
  public Object[] getValueArray() throws XQueryException {
      // Values come from the current member's array, so the array returned changes when enter
      // switches members.
      return _cRS.getValueArray();    
  }

  public void prepare() throws XQueryException    
  {  
	  for (Iterator/*<TreeResultSet>*/ it = _sRSList.iterator();
	       it.hasNext();) {
		     TreeResultSet sRS = (TreeResultSet)it.next();
		     sRS.prepare();
		   }
  }

	public void execute() throws XQueryException    
	{  
		// Resetting first puts the cursor back on the first member before the members run.
		resetResultSet();
		TreeResultSet sRS;
		for (Iterator/*<TreeResultSet>*/ it = _sRSList.iterator();
		     it.hasNext();) {
			sRS = (TreeResultSet)it.next();
			sRS.execute();
		}
	}
	
	public void executeDeferredUpdates() throws XQueryException
	{
		for (Iterator/*<TreeResultSet>*/ it = _sRSList.iterator();
	     it.hasNext();) {
			TreeResultSet sRS = (TreeResultSet)it.next();
			// The cast that follows throws ClassCastException for a member that does not implement
			// TreeResultSetUpdate.
			assert sRS instanceof TreeResultSetUpdate;
			TreeResultSetUpdate sRSUpdate = (TreeResultSetUpdate)sRS;
			sRSUpdate.executeDeferredUpdates();
		}
	}

	public void commitExecutes() throws XQueryException
	{
		for (Iterator/*<TreeResultSet>*/ it = _sRSList.iterator();
	     it.hasNext();) {
			TreeResultSet sRS = (TreeResultSet)it.next();
			assert sRS instanceof TreeResultSetUpdate;
			TreeResultSetUpdate sRSUpdate = (TreeResultSetUpdate)sRS;
			sRSUpdate.commitExecutes();
		}
	}

	public void executeDeferredCacheValues() throws XQueryException
	{
		for (Iterator/*<TreeResultSet>*/ it = _sRSList.iterator();
	     it.hasNext();) {
			TreeResultSet sRS = (TreeResultSet)it.next();
			assert sRS instanceof TreeResultSetUpdate;
			TreeResultSetUpdate sRSUpdate = (TreeResultSetUpdate)sRS;
			sRSUpdate.executeDeferredCacheValues();
		}
	}


	public void close()throws XQueryException
	{
		TreeResultSet sRS;
		for (Iterator/*<TreeResultSet>*/ it = _sRSList.iterator();
	     it.hasNext();) {
			sRS = (TreeResultSet)it.next();
			sRS.close();
		}
		_cRSIndex=ALL_RESULTSETS_READ;
		_cRS=null;
	}

	public void setExternalVariable(String  xqName,
			   Object  value,
			   int     keyPart,
			   boolean cacheValue) throws XQueryException    
	{
		TreeResultSet sRS;
		for (Iterator/*<TreeResultSet>*/ it = _sRSList.iterator();
	     it.hasNext();) {
			sRS = (TreeResultSet)it.next();
			sRS.setExternalVariable(xqName, value, keyPart, cacheValue);
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Only the current member is printed.
		if (_cRSIndex != ALL_RESULTSETS_READ) {
			sb.append("\n");
			sb.append(_cRS.toString());
		} else {
			sb.append("Resultset closed.");
		}
		return sb.toString();
	}
}
