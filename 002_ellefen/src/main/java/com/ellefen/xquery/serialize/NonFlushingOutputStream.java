/*
 * Wraps an OutputStream so that flush calls are dropped, while every write and close call is
 * passed straight to the wrapped stream.
 */
package com.ellefen.xquery.serialize;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A NonFlushingOutputStream delegates to an OutputStream and ignores call to
 * flush.
 */
public class NonFlushingOutputStream extends OutputStream 
{
    private OutputStream _outputStream;
        
    public NonFlushingOutputStream (OutputStream outputStream)
    {
        _outputStream = outputStream;
    }
    
    public void write (int b) throws IOException
    {
        _outputStream.write (b);
    }

    public void write (byte [] b) throws IOException
    {
        _outputStream.write (b);
    }

    public void write (byte [] b, int off, int len) throws IOException
    {
        _outputStream.write (b, off, len);
    }

    /**
     * Does nothing, so the wrapped stream is never flushed through this wrapper.
     */
    public void flush() throws IOException
    {
    }

    public void close() throws IOException
    {
        // Close is still delegated, so closing the wrapper closes the underlying stream.
        _outputStream.close();
    }  
}
