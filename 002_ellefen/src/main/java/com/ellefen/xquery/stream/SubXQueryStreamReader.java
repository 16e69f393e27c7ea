package com.ellefen.xquery.stream;

import com.ellefen.xquery.util.XQueryException;

/**
 * SubXQueryStreamReader class
 * <p>Delegates to an existing XQueryStreamReader but only returns events
 * for the current node's subtree -- stops returning events after
 * the event that closes the starting element or document.
 */

public class SubXQueryStreamReader extends DelegateXQueryStreamReader {

    protected boolean nextAlreadyRead;
    /**
     * Nesting depth of open start events within the subtree.
     */
    protected int level;
    protected boolean atEnd;
    
    /**
     * Initialize according to the current state of the given XQueryStreamReader.
     * <p>If nextAlreadyRead is true, the current event of the given reader
     * is the first event returned by this SubXQueryStreamReader.
     * No more events are returned after the event that closes
     * the starting element or document.</p>
     */
    public SubXQueryStreamReader(XQueryStreamReader sr, boolean nextAlreadyRead) 
    {
        super(sr);
        this.nextAlreadyRead = nextAlreadyRead;
        this.level = 0;
        this.atEnd = false;
        // The reader's current event becomes the first event this reader returns, counted by the
        // first _next() call.
        if (nextAlreadyRead == true)
            this.eventType = sr.getEventType();
    }


    /**
     * _next delegates to next of the underlying XQueryStreamReader,
     * returning 0 once the end of the subtree has been reached.
     * @return an integer code indicating the event type.
     */
    protected int _next() 
    throws XQueryException 
    {
        // Once the subtree has closed, every call returns 0 and the underlying reader is released.
        if (atEnd) {
            // Release the underlying reader once the subtree is done
            xqsr = null;
            return 0;
        }
        if (nextAlreadyRead) {
            nextAlreadyRead = false;
        } else {
            eventType = xqsr.next();
        }
        // Start events 1 and 7 raise the depth and end events 2 and 8 lower it.
        if (eventType == 1 || eventType == 7) {        
            ++level;
        } else if (eventType == 2 || eventType == 8) {
            --level;
        } 
        
        // If the first event is not a start event, depth stays 0 and that single event is the
        // whole subtree.
        checkAtEnd();
        return eventType;
    }

    
    /**
     * Closes this XQueryStreamReader. 
     * <p>Closing a previously closed XQueryStreamReader
     * has no effect. 
     */
    protected void _close() throws XQueryException 
    {
        if (xqsr != null) {
            try {
                // Reading the remaining events leaves the underlying reader positioned after the
                // subtree; the reference is cleared even if reading fails.
                while (next() != 0)
                    ;
            } finally {
                 xqsr = null;
            }
        }
    }
    
    // -------------------------------------------
    // Protected Helper methods.
    // -------------------------------------------    
    
    protected void checkAtEnd() 
    throws XQueryException 
    {
        atEnd = (level == 0);
    }            
}
