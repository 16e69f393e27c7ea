package com.ellefen.xquery.xdbc;

import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/*
 * Public interface to define the result of a query executed 
 * on a data source.
 * 
 */
public interface XMLResultSet {
    
    /**
     * nextAsSAX writes the next value into the content handler set here, so set it before that
     * call. Each nextAs method consumes one value of the result sequence, so check hasNext first.
     */
    public void setContentHandler(ContentHandler handler);

    /**
     * Receives SAX lexical events such as comments and CDATA boundaries, kept apart from the
     * content handler.
     */
    public void setLexicalHandler(LexicalHandler handler);
    
    /**
     * Receives SAX error reports raised while values are written.
     */
    public void setErrorHandler(ErrorHandler handler);
    
    public ContentHandler getContentHandler();
    
    public LexicalHandler getLexicalHandler();
    
    public ErrorHandler getErrorHandler();
    
    /**
     * Gets the originating statement of the result set.
     * 
     * @return The XMLStatement who has yielded this result set.
     */
    public XMLStatement getStatement() throws XQueryException;
    
    /**
     * Releases this <code>ResultSet</code> object's resources.
     * 
     * @exception XQueryException if a database access error occurred.
     */
    public void close() throws XQueryException;
    
    /********************* Conversion. *******************************/
    
    /**
     * Get the next value of this sequence as a string.
     * Remember an expression result is a sequence of values.
     * 
     * @return The string value.
     * @throws XQueryException if there is a database access error.
     */
    public String nextAsString() throws XQueryException;
    
    /**
     * Write the next value into the given <code>ContentHandler</code>.
     * 
     * @throws XQueryException
     * @throws SAXException
     */
    public void nextAsSAX() throws XQueryException, SAXException;
    
    /**
     * Get the next value of this sequence as a <code>XQueryStreamReader</code>.
     * 
     * @return The reader over the next value.
     * @throws XQueryException if there is a database access error.
     */
    public XQueryStreamReader nextAsXQueryStreamReader() throws XQueryException;
    
    /**
     * Is there a further <code>Value</code> this resultset?
     * 
     * @return true if there is a next value, false otherwise
     */
    public boolean  hasNext() throws XQueryException;
    
}
