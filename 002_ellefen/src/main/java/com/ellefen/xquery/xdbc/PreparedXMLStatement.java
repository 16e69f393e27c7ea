package com.ellefen.xquery.xdbc;

import com.ellefen.xquery.util.XQueryException;

/**
 * Parameters are bound by name, not by position. Each addBatch call adds the parameter values set
 * so far to the batch as one entry.
 */
public interface PreparedXMLStatement extends XMLStatement {

    /**
     * Sets a parameter value for a prepared statement.
     * 
     * @param paramName the parameter name.
     * @param source an object that provides data for the parameter.
     * @param XType the target type.
     * @throws XQueryException if a database error occurs.
     */
    public void setObject(String paramName, Object source, int XType) throws XQueryException;

    /**
     * Adds a set of parameters to this <code>PreparedXMLStatement</code> object's
     * batch of commands.
     * 
     * @throws XQueryException if a database error occurs.
     */
    public void addBatch() throws XQueryException;

    /**
     * Executes the prepared statement. 
     * Returns the resulting sequence.
     * 
     * @return The result of executing this statement.
     * @throws XQueryException if a database error occurs.
     */
    public XMLResultSet executeQuery() throws XQueryException;
    
}
