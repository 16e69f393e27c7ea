/*
 * Wraps a Reader, copies each character its read methods return into a buffer, and passes the
 * whole buffered text to the Logger whenever a read reports end of stream. The mark, reset, skip,
 * ready and close methods delegate without touching the buffer.
 */
package com.ellefen.xquery.spy.ddxq2;

import java.io.IOException;
import java.io.Reader;

public class SpyReader extends Reader
{

    public SpyReader( Logger logger, Reader reader )
    {
        this.logger = logger;
        this.reader = reader;
        // The buffer is never cleared, so every end-of-stream read logs all text read so far,
        // including text read again after a reset.
        buffer = new StringBuffer();
    }

    public void close()
        throws IOException
    {
        reader.close();
    }

    public void mark( int i )
        throws IOException
    {
        reader.mark( i );
    }

    public boolean markSupported()
    {
        return reader.markSupported();
    }

    public int read()
        throws IOException
    {
        int i = reader.read();
        if( i != -1 )
        {
            // Here i is between 0 and 65535, so the cast to char keeps the exact character.
            String s = new String( String.valueOf( (char) i ) );
            buffer.append( s );
        }
        else
        {
            log();
        }

        return i;
    }

    public int read( char cbuf[] )
        throws IOException
    {
        int i = reader.read( cbuf );
        String s = null;
        if( i != -1 )
        {
            s = new String( cbuf, 0, i );
            buffer.append( s );
        }
        else
        {
            log();
        }

        return i;
    }

    public int read( char cbuf[], int off, int len )
        throws IOException
    {
        int count = reader.read( cbuf, off, len );
        String s = null;
        if( count != -1 )
        {
            s = new String( cbuf, off, count );
            buffer.append( s );
        }
        else
        {
            log();
        }

        return count;
    }

    public boolean ready()
        throws IOException
    {
        return reader.ready();
    }

    public void reset()
        throws IOException
    {
        reader.reset();
    }

    public long skip( long l )
        throws IOException
    {
        // Skipped characters never reach the buffer, so they are absent from the logged text.
        return reader.skip( l );
    }

    private void log()
    {
            logger.logLn( buffer.toString() );
    }

    private Reader reader;
    private Logger logger;
    private StringBuffer buffer;
}
