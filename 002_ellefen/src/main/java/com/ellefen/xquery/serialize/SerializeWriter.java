package com.ellefen.xquery.serialize;

import com.ellefen.xquery.util.XQueryException;

/**
 * The SerializeWriter interface is an abstraction that keeps output code
 * independant from the way serialization occurs: either in a String or in a Writer.
 */
public interface SerializeWriter {
    
    /**
     * Write a String.
     */
    public void write(String s) throws XQueryException;
    
    /**
     * Write a single character.
     */
    public void write(int c) throws XQueryException;
    
    /**
     * Write a portion of a character array.
     */
    public void write(char[] text, int start, int len) throws XQueryException;

    /**
     * Flush the output stream
     */
    public void flush() throws XQueryException;
}
