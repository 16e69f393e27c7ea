package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.event.SequenceReceiver;
import com.ellefen.xquery.saxon.event.SequenceWriter;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.trans.XPathException;

/**
* A SequenceTransmitter is a SequenceWriter that feeds the items it is given
* into a SequenceReceiver.
 *
 */

public class SequenceTransmitter extends SequenceWriter {

    SequenceReceiver sequenceReceiver;

    public SequenceTransmitter(SequenceReceiver sequenceReceiver) {
        this.sequenceReceiver = sequenceReceiver;
    }

    public void write(Item item) throws XPathException {
        // Each item is appended with location 0, and for nodes all namespaces are copied.
        sequenceReceiver.append(item, 0, NodeInfo.ALL_NAMESPACES);
    }
}
