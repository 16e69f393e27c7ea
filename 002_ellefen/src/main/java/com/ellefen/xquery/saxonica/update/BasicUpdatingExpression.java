/*
 * Base class for update expressions such as delete. It fixes isUpdatingExpression to true, reports
 * a fixed cardinality and an external-object item type, and makes every ordinary evaluation path
 * throw, so subclasses must deliver their effect through evaluatePendingUpdates.
 */
package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ExternalObjectType;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;

public abstract class BasicUpdatingExpression extends Expression {
    /**
     * Declared final so no subclass can report itself as non-updating.
     */
    public final boolean isUpdatingExpression() {
        return true;
    }

    public int computeCardinality() {
        return 16384;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return new ExternalObjectType(Object.class, th.getConfiguration());
    }

    /**
     * The three evaluation methods all throw UnsupportedOperationException rather than
     * XPathException.
     */
    public Item evaluateItem(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    public void process(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

}
