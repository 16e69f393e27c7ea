package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.event.SequenceWriter;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.SingletonIterator;
import com.ellefen.xquery.saxon.trans.XPathException;

/**
* A SequenceFilter is a SequenceWriter that writes its output to another
* SequenceWriter, but only those items that match a supplied predicate.
* The predicate is represented by an Expression, which has access to the
* XPathContext, and can therefore access the value of the item being
* tested as the context item.
 *
 */

public class SequenceFilter extends SequenceWriter {

    private SequenceWriter writer;
    private XPathContext context;
    private Expression filter;

    public SequenceFilter(SequenceWriter writer, XPathContext context, Expression filter) {
        this.writer = writer;
        this.context = context;
        this.filter = filter;
    }

    public void write(Item item) throws XPathException {
        // Each item gets its own context, so setting the context item leaves the shared context
        // untouched.
        XPathContext c2 = context.newContext();
        SequenceIterator si = SingletonIterator.makeIterator(item);
        // Advancing onto the single item makes it the current item, at position 1, while the
        // filter runs.
        si.next();
        c2.setCurrentIterator(si);
        // Items whose effective boolean value is false are dropped silently; kept items stay in
        // order.
        if (filter.effectiveBooleanValue(c2)) {
            writer.write(item);
        }
    }
}
