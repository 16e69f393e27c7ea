package com.ellefen.xquery.xdbc;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.metadata.XQueryMetaData;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

/*
 * A connection to a specific XML data source.
 * A connection is able to create new statements and commands
 * and supports transactional processing.  
 * 
 */
public interface XMLConnection {
    
    /**
     * Closes the connection.
     * 
     * @throws XQueryException if database access error occurs.
     */
    void close() throws XQueryException;

    /**
     * Verifies whether the connection has been closed.
     * 
     * @throws XQueryException if database access error occurs.
     */
    boolean isClosed() throws XQueryException;
    
    /**
     * Retrieves the meta-data for the XQuery language being handled.
     * 
     * @return meta data
     * @throws XQueryException if database access error occurs.
     */
    XQueryMetaData getXQueryMetaData() throws XQueryException;

    /**
     * Creates an <code>XMLStatement</code> object for sending XQuery statements.
     * 
     * @return a statement
     * @throws XQueryException if database access error occurs.
     * @see XMLStatement
     */
    XMLStatement createStatement() throws XQueryException;
    
    /**
     * Creates a <code>PreparedXMLStatement</code> object for a parameterized
     * XQuery statement.
     * 
     * @param xQuerySource a XQuery containing (or not) IN parameters.
     * @return a prepared statement
     * @throws XQueryException if database access error occurs.
     * @see XMLStatement
     */
    PreparedXMLStatement prepareStatement(String xQuerySource) throws XQueryException ;
    
    /**
     * Creates a PreparedXMLStatement object for a parameterized
     * XQuery statement.
     * 
     * @param xQuerySource A XQuery containing IN parameters
     * @return a prepared statement
     * @throws XQueryException if database access error occurs.
     * @see XMLStatement
     */
    PreparedXMLStatement prepareStatement(Expression[] xQuerySource) throws XQueryException;

    /**
     * Creates a extended statement for update capability.
     * 
     * @return a XMLUpdateBatch.
     * @throws XQueryException if database access error occurs.
     * @see XMLStatement
     */
    XMLUpdateBatch createXMLUpdateBatch() throws XQueryException;
    
    /**
     * Sets this connection's auto-commit mode.
     * If autocommit is set, then each statement is committed automatically.
     * 
     * @throws XQueryException if database access error occurs.
     */
    void setAutocommit(boolean b) throws XQueryException;
    
    /**
     * Commit changes in this connection (useful in case auto-commit mode is false).
     * 
     * @throws XQueryException if database access error occurs.
     */
    void commit() throws XQueryException;
    
    /**
     * Rollback changes in this connection.
     * 
     * @throws XQueryException if a database access error occurs.
     */
    void rollback() throws XQueryException;
    
    /**
     * Is the given sub-expression supported for pushdown?
     * 
     * @param expr Expression to assess.
     * @throws XQueryException if database access error occurs.
     */
    boolean supportsExpression(Expression expr) throws XQueryException;
    
    /**
     * Is the given type supported?
     * 
     * @param xqType type to assess.
     * @throws XQueryException if database access error occurs.
     */
    boolean supportsXqType(XQType xqType) throws XQueryException;
    
    /**
     * Whether this data source supports the materialization of a temporary table.
     * 
     * @throws XQueryException if database access error occurs.
     */
    boolean supportsTempTable() throws XQueryException;
}
