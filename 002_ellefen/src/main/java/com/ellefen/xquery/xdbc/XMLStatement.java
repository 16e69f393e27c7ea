package com.ellefen.xquery.xdbc;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.util.XQueryException;

/**
 * A statement executing queries against an <code>XMLConnection</code>.
 * 
 */
public interface XMLStatement {
    
    /**
     * Executes the given query and returns the result
     * as a <code>XMLResultSet</code> object.
     * 
     * @param query Query to execute.
     * @return The ResultSet.
     * @throws XQueryException if a database error occurs.
     */
    public XMLResultSet executeQuery(String query) throws XQueryException;
    
    /**
     * Executes the given query and returns the result as a
     * <code>ResultSet</code> object.
     * 
     * @param xQuery the query to execute.
     * @return The ResultSet.
     * @throws XQueryException if a database error occurs.
     */
    public XMLResultSet executeQuery(Expression[] xQuery) throws XQueryException;
    
    /**
     * Returns the result set of the query, if any.
     * 
     * @return The query result set, null if none.
     * @throws XQueryException if a database error occurs.
     */
    public XMLResultSet getResultSet() throws XQueryException;
    
    /**
     * Retrieves the <code>XMLConnection</code> of this statement.
     * 
     * @return the parent connection.
     */
    public XMLConnection getConnection();
    
    /**
     * Close the statement, free up resources associated with the statement.
     * 
     * @throws XQueryException if a database error occurs.
     */
    public void close() throws XQueryException;

}
