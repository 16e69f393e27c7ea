/*
 * Exposes one item of a result sequence as its own sequence through a sub-reader over the result's
 * stream. Streaming returns that sub-reader; materializing reads it into a tree built by the
 * factory that the result's source supplies.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.stream.SubXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

class ItemResultSequence extends Sequence
{
    SubXQueryStreamReader itemXqsr;
    ResultSequence resultSeq;

    public ItemResultSequence (ResultSequence resultSeq, boolean referencedOnce) {
        // Starts with no value and is always marked referenced once; the caller's flag goes to the
        // sub-reader instead.
        super (null, true);
        itemXqsr = new SubXQueryStreamReader (resultSeq.xqsr, referencedOnce);
        this.resultSeq = resultSeq;
    }

    protected void _materialize ()
        throws XQueryException
    {
        value = resultSeq.source.getOMFactory (resultSeq.position, resultSeq.context).
            createXQueryStreamReaderToSaxon ().process (itemXqsr);
    }

    public XQueryStreamReader getStreamReader () throws XQueryException
    {
        return itemXqsr;
    }

    public void close ()
        throws XQueryException
    {
        itemXqsr.close ();
    }
}
