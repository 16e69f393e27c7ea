/*
 * Builds a lookup structure over a sequence, keyed by a prepared expression, and returns it as an
 * atomic value. A collator is resolved first, then the prepared expression is unwrapped from the
 * second argument and atomized to form keys. The items of the first argument become an
 * IndexedValue, and an IndexedSequence over it is wrapped in an ObjectValue.
 */
package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.Atomizer;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.functions.CollatingFunction;
import com.ellefen.xquery.saxon.functions.Evaluate;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.sort.CodepointCollator;
import com.ellefen.xquery.saxon.sort.StringCollator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.ObjectValue;

/**
 * saxon:index(sequence, expression [, collation]) returns an indexed sequence,
 * keyed on the atomized values of the supplied expression, wrapped
 * in an ObjectValue.
*/

public class Index extends CollatingFunction {

    /**
    * Evaluate the expression to return an indexed sequence
    */

    public Item evaluateItem(XPathContext context) throws XPathException  {

        StringCollator collator = getCollator(2, context);
        // This check runs before the fallback below, so it applies only to a collator actually
        // resolved from argument position 2; the codepoint default is never tested.
        if (collator != null && !Configuration.getPlatform().canReturnCollationKeys(collator)) {
            throw new XPathException("Collation used for saxon:index() must support generation of collation keys");
        }
        if (collator == null) {
            collator = CodepointCollator.getInstance();
        }
        AtomicValue keyExpArg = (AtomicValue)argument[1].evaluateItem(context);
        // An empty second argument gives null, which fails instanceof, so it reaches the same
        // error as a plain string or any other value.
        if (keyExpArg instanceof ObjectValue &&
                ((ObjectValue)keyExpArg).getObject() instanceof Evaluate.PreparedExpression) {
            Expression keyExp =
                    ((Evaluate.PreparedExpression)((ObjectValue)keyExpArg).getObject()).expression;
            // Results of the key expression are atomized, so nodes contribute their typed values
            // as keys.
            Atomizer keys = new Atomizer(keyExp, context.getConfiguration());
            IndexedValue indexedValues = new IndexedValue(argument[0].iterate(context));
            IndexedSequence indexedSequence = new IndexedSequence(indexedValues, keys, collator);

            return new ObjectValue(indexedSequence);

        } else {
            XPathException err = new XPathException("Second argument of saxon:index must be an expression, as returned by saxon:expression");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
    }
}
