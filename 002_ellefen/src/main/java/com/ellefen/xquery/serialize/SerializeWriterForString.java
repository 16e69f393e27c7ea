package com.ellefen.xquery.serialize;

import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.XQueryException;

/**
 * The class SerializeWriterForString serializes to a String.
 */
public class SerializeWriterForString implements SerializeWriter 
{
    private FastStringBuffer sb;
    
    public SerializeWriterForString()
    {
        sb = new FastStringBuffer();
    }
    
    /** 
     * Write a String.
     */
    public void write(String s) throws XQueryException
    {
        sb.append(s);
    }
    
    /** 
     * Write a single character.
     */
    public void write(int c) throws XQueryException
    {
        // The cast keeps the low 16 bits. A code point above 0xFFFF is truncated, not split into
        // surrogates.
        sb.append((char)c);
    }
    
    /** 
     * Write a portion of a character array.
     */
    public void write(char[] a, int start, int len) throws XQueryException
    {
        sb.append(a, start, len);
    }
    
    public void flush() throws XQueryException
    {
        // nothing to flush
    }
    
    /** 
     * The string representation of the output stream
     */
    public String toString()
    {
        // Returns everything written so far. It can be called repeatedly without clearing the
        // buffer.
        return sb.toString();
    }

}
