/*
 * A tuple sequence over a single item: nextItem returns it once and clears both the item and the
 * base value, so getStreamReader gives a reader on its first call and null after.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

class SItemXTupleSequence extends SXTupleSequence
{
    SItem sitem;

    SItemXTupleSequence(SItem sitem, boolean isReferencedOnce) throws XQueryException
    {
        super(sitem, isReferencedOnce);
        assert sitem != null;
        this.sitem = sitem;
    }

    /** Returns the single item on the first call, null afterwards. */
    protected SItem nextItem() throws XQueryException
    {
        // Either both fields are still set, or the item has already been handed out.
        assert (this.sitem != null) && (this.svalue != null) || (this.svalue == null);
        final SItem result = this.sitem;
        this.sitem = null;
        svalue = null; // Avoid memory leak
        return result;
    }

    public XQueryStreamReader getStreamReader() throws XQueryException
    {
        final SItem sitem = nextItem();
        if (sitem == null)
            return null;

        return getXQueryStreamReader(sitem);
    }
}
