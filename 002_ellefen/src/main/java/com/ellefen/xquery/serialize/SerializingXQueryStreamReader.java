/*
 * Rewrites the events of a delegate stream reader. It emits exactly one 7 first and one 8 after
 * the delegate runs out, then returns 0. In between it drops the delegate's own 7 and 8 events and
 * tracks element depth. When the delegate is exhausted, _next first emits the closing 8 and only
 * then returns 0, so the status field must advance in that order.
 */
package com.ellefen.xquery.serialize;

import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.stream.DelegateXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

/**
 * A XQueryStreamReader wrapper that will serialize the XQueryStreamReader by 
 * skipping the underlying document start and end events and wrapping the
 * whole stream in a single document start and end.
 */
public class SerializingXQueryStreamReader extends DelegateXQueryStreamReader 
                                            implements XQueryStreamReader 
{

    /**
     * Status moves in one direction, 1 to 2 to 3 to 4.
     */
    static int STATUS_BEFORE_START_DOCUMENT = 1;
    static int STATUS_ON_START_DOCUMENT = 2;    
    static int STATUS_AFTER_START_DOCUMENT = 3;
    static int STATUS_ON_END_DOCUMENT = 4;
    int status = STATUS_BEFORE_START_DOCUMENT;

    /**
     * Incremented on 1 and decremented on 2, so it is zero between top-level items, which the
     * assertion on 11 relies on.
     */
    private int level = 0;
    /**
     * Reset on each delegated call; set only when an 11 event arrives while the inherited
     * eventType is already 11.
     */
    private boolean addSpace = false;
    
    public SerializingXQueryStreamReader(XQueryStreamReader r) {
        super(r);
    }
    
    protected int _next() throws XQueryException {
        
        int type = 0;
        
        // The state after the opening 7 is handled like the state after that, so the first
        // delegated call also moves status to 3.
        if ((status == STATUS_AFTER_START_DOCUMENT) ||
            (status == STATUS_ON_START_DOCUMENT)) {
            status = STATUS_AFTER_START_DOCUMENT;
            addSpace = false;
            
            // The loop continues only for skipped events, 7, 8 and 13, and returns on every other
            // type; for input 7,1,4,2,8,0 the output is 7,1,4,2,8,0.
            while ((type = super._next()) != 0) {
                switch (type) {
                    case 7:
                    case 8:
                        // document start and end of the underlying stream are skipped
                        break;
                    case 1:
                        level++;
                        return type;
                    case 2:
                        level--;
                        return type;
                    case 3:
                    case 4:
                    case 5:
                    case 12:
                        return type;
                    case 11:
                        assert(level == 0);
                        if (eventType == 11) {
                            addSpace = true;
                        }
                        return type;
                    case 10:
                        // Type 10 always aborts serialization with SAX0001.
                        throw new XQueryException("SAX0001", XQXMLMessage.Messages);
                    case 13:
                        // Replaces the delegate with the stream it returns and keeps reading from
                        // that new stream.
                        xqsr = xqsr.getStream();
                        break; // to next iteration 
                    default:
                        assert (false):("Unexpected type: "+type);
                        return type;
                } // End of switch
            } // End of while
            // Reached once the delegate returns 0; the closing 8 comes before any 0 is returned.
            status = STATUS_ON_END_DOCUMENT;
            return 8;
        } else if (status == STATUS_ON_END_DOCUMENT) {
            // Every call after the closing 8 returns 0.
            return 0;
        } else {
            assert(status == STATUS_BEFORE_START_DOCUMENT);
            // The first call returns 7 without reading the delegate.
            status = STATUS_ON_START_DOCUMENT;
            return 7;
        }
    }
    
    public String getText () {
        // Prefixes one space only to the text of the 11 event that set the flag, since any later
        // _next call clears it.
        if (addSpace) {
            return " " + super.getText();
        } else {
            return super.getText ();
        }
    }
}
