package com.ellefen.xquery.xqj;

import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import javax.xml.stream.XMLStreamException;

/*
 * Connects an XQueryStreamReader with a parent Context object. Calls in to this
 * class check to see if the parent Context is closed in order to honor XQJ
 * close semantics in the streaming channel.
 */
public class XQueryStreamReaderToXMLStreamReader extends
        com.ellefen.xquery.stream.XQueryStreamReaderToXMLStreamReader {
    /**
     * Must be non-null, since checkClosed calls isClosed on it.
     */
    private Context parent;

    /*
     * Create an XQueryStreamReaderToXMLStreamReader object.
     */
    public XQueryStreamReaderToXMLStreamReader(XQueryStreamReader parentStream,
            Context parent, Object cursor) throws XQueryException {
        super(parentStream, cursor);
        this.parent = parent;
    }

    /**
     * Create an XQueryStreamReaderToXMLStreamReader object.
     */
    public XQueryStreamReaderToXMLStreamReader(XQueryStreamReader parentStream,
            Context parent) throws XQueryException {
        super(parentStream);
        this.parent = parent;
    }

    /*
     * Checks to see if this channel or its parent context is closed. If closed
     * throw a XMLStreamException. Otherwise, return.
     * 
     * throws An XML stream exception is thrown if the channel or the parent
     * context is closed.
     */
    protected final void checkClosed() throws XMLStreamException {
        // The channel's own check runs first; an open channel whose parent context is closed still
        // fails, with STX0010.
        super.checkClosed();
        if (parent.isClosed()) {
            throw createXMLStreamException("STX0010");
        }
    }
}
