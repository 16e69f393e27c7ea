package com.ellefen.xquery.xdbc;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

/**
 * Update nodes (sequence, statement, choice) are built first, and prepare gets a statement for
 * each node. startExecution and executeDeferredUpdates run what prepare produced, cancelExecution
 * cancels the current batch, and close closes every statement.
 */
public interface XMLUpdateBatch {

    /**
     * Add statement and/or resultset construction to define a composite
     * as a sequence.
     * 
     * @param listNode List of nodes
     * @param options options characteristics of this expression
     * @return a node of kind "sequence"
     */
    XMLUpdateNode createSequence(List listNode, int options) throws XQueryException;
    
    /**
     * Add / set a statement.
     * 
     * @param xqueryNode
     * @param options
     * @return a node of kind "statement" 
     */
    XMLUpdateNode createStatement(Expression[] xqueryNode, int options) throws XQueryException;
    
    /**
     * 
     * @param nodeOne
     * @param nodeTwo
     * @return a node of kind "choice"
     */
    XMLUpdateNode createChoice(XMLUpdateNode nodeOne, 
            XMLUpdateNode nodeTwo, int options) throws XQueryException;

    /**
     * Get an XMLStatement for each node.
     * 
     * @param xQNode Compiled node.
     * @throws XQueryException if a database error occurs.
     */
    void prepare(XMLUpdateNode xQNode) throws XQueryException;
    
    /**
     * Starts executing the prepared statements.
     * 
     * @throws XQueryException
     */
    void startExecution() throws XQueryException; 
       
    /**
     * Executes the deferred updates.
     * 
     * @throws XQueryException
     */
    void executeDeferredUpdates() throws XQueryException;
    
    /**
     * Cancels this <code>XMLUpdateBatch</code> object's current batch of commands.
     * 
     * @throws XQueryException if a database access error occurs
     */
    void cancelExecution() throws XQueryException;
    
    /**
     * Close all the statements.
     * 
     * @throws XQueryException
     */
    void close() throws XQueryException;
}
