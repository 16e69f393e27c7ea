/*
 * Adapts a java.io.Writer to SerializeWriter. Each call is forwarded to the writer, and any
 * exception it throws is rethrown as an XQueryException carrying the error code given to the
 * constructor, with the original as its cause.
 */
package com.ellefen.xquery.serialize;

import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.util.XQueryException;

import java.io.Writer;

/**
 * The class SerializeWriterForWriter serializes to a Writer.
 */

public class SerializeWriterForWriter implements SerializeWriter 
{
    private Writer writer;
    private String errorCode;
    
    public SerializeWriterForWriter(Writer writer, String errorCode) 
    {
        this.writer = writer;
        // Used for every failure from this instance, whichever operation failed.
        this.errorCode = errorCode;
    }
    
    /**
     * Write a String.
     */
    public void write(String s) throws XQueryException 
    {
        try {
            // Catches Exception, not only IOException, so runtime failures in the writer are
            // converted too.
            writer.write(s);
        } catch (Exception e) {
            throw new XQueryException(errorCode, XQXMLMessage.Messages, e);
        }
    }
    
    /**
     * Write a single character.
     */
    public void write(int c) throws XQueryException 
    {
        try {
            writer.write(c);
        } catch (Exception e) {
            throw new XQueryException(errorCode, XQXMLMessage.Messages, e);
        }
    }
    
    /**
     * Write a portion of a character array.
     */
    public void write(char[] text, int start, int len) throws XQueryException 
    {
        try {
            writer.write(text, start, len);
        } catch (Exception e) {
            throw new XQueryException(errorCode, XQXMLMessage.Messages, e);
        }
    }
    
    /**
     * Flush the serialization stream
     */
    public void flush() throws XQueryException
    {
        try {
            // Flushes the wrapped writer, unlike the NonFlushing wrappers in this package, which
            // drop the call.
            writer.flush();
        } catch (Exception e) {
            throw new XQueryException(errorCode, XQXMLMessage.Messages, e);
        }        
    }

}
