/*
 * Pushes single stream reader events into the factory's tree through the shared handlers, without
 * tracking node numbers. processCurrentEvent returns NO_NODENR for every event it accepts and
 * discards any item a handler returns. getNode has nothing to resolve, so callers cannot rely on
 * node numbers from this converter.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

public class XQueryStreamReaderToLinkedTree
extends XQueryStreamReaderToSaxon
{
    /**
     * Marker that no node number is available for the event just processed.
     */
    private final int NO_NODENR = Integer.MIN_VALUE;

    public XQueryStreamReaderToLinkedTree(
            ObjectModelFactory omFactory
    ) {
        super(omFactory);
    }

    public XQueryStreamReaderToLinkedTree(
            ObjectModelFactory omFactory,
            boolean createOrphans
    ) {
        super(omFactory, createOrphans);
    }

    public int processCurrentEvent(XQueryStreamReader xsr, int xsrEvent)
        throws XQueryException
    {
        // Orphans would be built outside the factory's tree, so this single-event path requires
        // them off.
        assert !createOrphans;
        assert
            xsr == null ||
            xsr.getEventType() == xsrEvent;

        // Process the current event.
        switch (xsrEvent) {
            case 1: // start element
                processStartElement(xsr);
                return NO_NODENR;
            case 2: // end element
                processEndElement(xsr);
                return NO_NODENR;
            case 3: // processing instruction
                processProcessingInstruction(xsr);
                return NO_NODENR;
            case 4: // characters
                processCharacters(xsr);
                return NO_NODENR;
            case 5: // comment
                processComment(xsr);
                return NO_NODENR;
            case 7: // start document
                processStartDocument(xsr);
                return NO_NODENR;
            case 8: // end document
                processEndDocument(xsr);
                return NO_NODENR;
            case 10: // attribute
                processAttribute(xsr);
                return NO_NODENR;
            case 11: // atomic value
                processAtomicValue(xsr);
                return NO_NODENR;
            case 12: // characters array
                processCharactersArray(xsr);
                return NO_NODENR;
            // Any other code raises an exception, including 0 and 13, which process() handles
            // itself.
            default:
                throw new XQueryException();
        }
    }

    public NodeInfo getNode(int nodeNr)
    {
        // No node numbers exist here; with assertions enabled this fails, and otherwise it returns
        // null.
        assert false;
        return null;
    }
}
