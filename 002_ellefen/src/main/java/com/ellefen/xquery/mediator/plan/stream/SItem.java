/*
 * Holds one streamed value either as a materialized item or as a stream reader not yet read into
 * an item; toString shows a marker until the item is set. iterate wraps the value in a sequence
 * that returns it once, and clear drops both forms.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.util.XQueryException;

final class SItem
implements SValueRepresentation
{
    public Item item;

    public SXQueryStreamReader xsr;

    public SItem()
    {
    }
    public SItem(Item item)
    {
        assert item != null;
        this.item = item;
    }
    public SItem(SXQueryStreamReader xsr)
    {
        assert xsr != null;
        this.xsr = xsr;
    }

    public int getQuantifier()
    {
        return 0;
    }

    public SSequence iterate()
    {
        return new SingletonSSequence(this);
    }

    public SItem trySingleton()
    {
        return this;
    }

    public void clear()
    {
        xsr = null;
        item = null;
    }

    public String toString()
    {
        return item != null? item.toString() : "*!* NOT MATERIALIZED YET *!*";
    }

    static class SingletonSSequence extends AbstractSSequence
    {
        private SItem singleton;

        public SingletonSSequence(SItem singleton)
        {
            assert singleton != null;
            this.singleton = singleton;
        }

        /**
         * Returns the item on the first call and null afterwards, releasing the reference.
         */
        public SItem nextItem() throws XQueryException
        {
            final SItem result = singleton;
            singleton = null;
            return result;
        }
    }
}
