/*
 * Holds a single sequence that stays a live stream reader until it is needed as a tree. A caller
 * that holds the only reference can take the raw reader directly. Otherwise _materialize drains
 * the reader into a Saxon tree, picking the tree kind by whether updates are expected, and keeps
 * the result as the value. Its ungrouper yields this whole sequence as its only element.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

/**
 * Sequence implementation backed by an XQueryStreamReader.
 */
public class XQueryStreamReaderSequence extends Sequence
{
    private XQueryStreamReader xsr;
    private boolean isUpdated;

    public XQueryStreamReaderSequence(
            XQueryStreamReader xsr,
            boolean referenced,
            boolean isUpdated
        ) {
        // No value exists yet; _materialize fills it in from the reader.
        super(null, referenced);
        assert xsr != null;
        this.xsr = xsr;
        this.isUpdated = isUpdated;
    }

    protected void _materialize() throws XQueryException {
        assert value == null && xsr != null;
        ObjectModelFactory omFactory =
            isUpdated ?
                new LinkedTreeModelFactory() :
                new TinyTreeModelFactory(1) /* TinyTree doesn't support updates */
                ;
        XQueryStreamReaderToSaxon p =
            omFactory.createXQueryStreamReaderToSaxon();
        // process() calls next() before handling anything, so the event the reader already sits on
        // must be pushed first or it would be lost.
        p.processCurrentEvent(xsr, xsr.getEventType());
        p.process(xsr);
        this.value = Value.asValue(omFactory.getCurrentRoot());
        // Dropping the reader marks it consumed; later reads go through the built value.
        xsr = null;
    }

    public XQueryStreamReader getStreamReader() throws XQueryException {
        // The raw reader is handed out only while nothing has been materialized and the sequence
        // is referenced once. checkReleased is consulted first, then isReleased is set so a later
        // call sees it.
        if (isReferencedOnce && this.value == null) {
            checkReleased();
            isReleased = isReferencedOnce;
            return this.xsr;
        } else {
            return super.getStreamReader();
        }
    }

    public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
        return new Ungrouper();
    }

    private class Ungrouper implements SequenceUngrouper {
        /**
         * Starts true and flips on the first next, so iteration yields exactly one element, this
         * sequence itself.
         */
        private boolean hasNext = true;
        public boolean hasNext() throws XQueryException {
            return hasNext;
        }
        public Sequence next() {
            assert hasNext;
            hasNext = false;
            return XQueryStreamReaderSequence.this;
        }
    }
}
