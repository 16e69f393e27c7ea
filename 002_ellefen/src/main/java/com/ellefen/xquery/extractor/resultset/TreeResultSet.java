/*
 * Common contract for result-set trees. TreeOfTreeResultSets and UnionResultSet pass most of these
 * calls on to their children or members. A root's freeze builds the combined mapper that its later
 * lookups use, and enter passes a qdb number on to the member that holds it.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.util.XQueryException;

public interface TreeResultSet {	
	public int getFirstQdbNr();

    public boolean enter(int qdbNr, boolean checkDuplicates)
	throws XQueryException;

    public JdbcType getSqlType(String xqName)throws XQueryException;

    public void resetResultSet() throws XQueryException;

    public void closeCurrentResultSet() throws XQueryException;

    public void close() throws XQueryException;
    
    /**
     * In TreeResultSetImpl this gives one value-array position per MapItem matching the name, or
     * null when none matches.
     */
    public int[] getValuePos(String xqName) throws XQueryException;

    public boolean setFetchType(String xqName, int atomicType) throws XQueryException;
    
    public Object[] getValueArray() throws XQueryException;

    public void freeze(TreeResultSetImpl father) throws XQueryException;

    void prepare() throws XQueryException;

	void execute() throws XQueryException;

	void setExternalVariable(String xqName, Object value, int keyPart, boolean cacheValue) throws XQueryException;
}
