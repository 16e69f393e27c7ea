/*
 * Looks up items of an indexed sequence by key. The first argument must evaluate to an ObjectValue
 * wrapping an IndexedSequence, and the optional second argument supplies the keys. Without keys
 * the whole underlying sequence is returned; with keys the search is handed to findItems on that
 * sequence, using the expression and collator stored with the index.
 */
package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.functions.SystemFunction;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.sort.AtomicComparer;
import com.ellefen.xquery.saxon.sort.GenericAtomicComparer;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.value.ObjectValue;

/**
 * The saxon:find() function retrieves items in an indexed sequence by value:
 * it is turned into a call on findItems() of the indexed sequence.
 *
 */

public class Find extends SystemFunction {

    public SequenceIterator iterate(XPathContext context) throws XPathException {

        Item indexContainerObject = argument[0].evaluateItem(context);
        // Both tests are needed: an ObjectValue wrapping some other Java object fails here just as
        // a plain node or atomic value does.
        if (indexContainerObject instanceof ObjectValue &&
                ((ObjectValue)indexContainerObject).getObject() instanceof IndexedSequence) {
            IndexedSequence indexContainer = (IndexedSequence)((ObjectValue)indexContainerObject).getObject();
            if (getNumberOfArguments() == 1) {
                // no search arguments: just return all items in the indexed sequence.
                return indexContainer.getSequence().iterate();
            } else {
                SequenceIterator keys = argument[1].iterate(context);
                // Keys and indexed values are compared as any atomic type, with string comparisons
                // following the collator held by the index.
                AtomicComparer comparer = GenericAtomicComparer.
                         makeAtomicComparer(BuiltInAtomicType.ANY_ATOMIC, BuiltInAtomicType.ANY_ATOMIC,
                                            indexContainer.getStringCollator(), context);
                return indexContainer.getSequence().findItems(indexContainer.getExpression(),
                        keys, false, comparer, context);
            }
        } else {
            XPathException err =
                    new XPathException("The first argument to saxon:find must be an indexed sequence, as returned by saxon:index");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
    }

}
