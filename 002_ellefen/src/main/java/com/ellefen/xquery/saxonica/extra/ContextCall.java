/*
 * Applies a FirstClassFunction to the current context item and returns the result as an iterator,
 * so each evaluation calls the function again for whatever item is then in focus.
 */
package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.SimpleExpression;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.Value;

class ContextCall extends SimpleExpression {

    private FirstClassFunction firstClassFunction;

    public ContextCall(FirstClassFunction fcf) {
        firstClassFunction = fcf;
    }

    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The argument array always has one slot, and no arity check is made here, unlike in
        // DynamicFunctionCall.iterate.
        ValueRepresentation[] args = new ValueRepresentation[1];
        args[0] = context.getContextItem();
        Value result = Value.asValue(firstClassFunction.invoke(args, context));
        return Value.getIterator(result);
    }

}
