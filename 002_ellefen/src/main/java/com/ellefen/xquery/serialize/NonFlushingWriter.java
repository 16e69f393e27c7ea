/*
 * Wraps a Writer so that flush calls are dropped, while every write variant and close is forwarded
 * unchanged to the wrapped writer.
 */
package com.ellefen.xquery.serialize;

import java.io.IOException;
import java.io.Writer;

/**
 * A NonFlushingWriter delegates to a Writer and ignores call to flush.
 */
public class NonFlushingWriter extends Writer 
{
    private Writer _writer;
        
    public NonFlushingWriter (Writer writer)
    {
        _writer = writer;
    }
    
    /**
     * Empty, so callers that flush after each chunk never push the wrapped writer's buffer through
     * this wrapper.
     */
    public void flush() throws IOException
    {
    }

    public void write (int c) throws IOException
    {
        _writer.write (c);
    }

    public void write (final char[] a) throws IOException
    {
        _writer.write (a);
    }

    public void write (final String str) throws IOException
    {
        _writer.write (str);
    }

    public void write (final String str, final int off, final int len) throws IOException
    {
        _writer.write (str, off, len);
    }

    public void write (final char a[], final int off, final int len) throws IOException
    {
        _writer.write (a, off, len);
    }

    public void close() throws IOException
    {
        // Closing the wrapper closes the wrapped writer as well.
        _writer.close();
    }    
}
