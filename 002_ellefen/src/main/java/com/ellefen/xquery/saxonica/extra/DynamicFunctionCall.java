/*
 * Runs saxon:call() at evaluation time. The first argument must yield a FirstClassFunction object,
 * such as the one saxon:function() binds, and every remaining argument is passed on to it. The
 * arity check, lazy argument evaluation and invocation all happen in iterate. preEvaluate keeps
 * the call from being evaluated at compile time, and getRequiredType declares every argument as
 * any sequence, so whether the first value is a function is found out only at run time.
 */
package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionTool;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.functions.SystemFunction;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.SequenceType;
import com.ellefen.xquery.saxon.value.Value;

/**
 * This class supports the saxon:call() extension function for dynamic calling of functions.
 */

public class DynamicFunctionCall extends SystemFunction {

    /**
     * Suppress pre-evaluation: the call is always evaluated at run time
     *
     * @return this expression, unchanged
     */

    public Expression preEvaluate(ExpressionVisitor visitor) throws XPathException {
        // Returning this unchanged keeps the call out of compile-time evaluation even when all its
        // arguments are constant.
        return this;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item f = argument[0].evaluateItem(context);
        if (f instanceof FirstClassFunction) {
            FirstClassFunction fcf = (FirstClassFunction)f;
            int arity = fcf.getArity();
            // The first argument is the function itself, so saxon:call($f, 1, 2) supplies 2
            // arguments and succeeds only if $f has arity 2.
            if (arity != getNumberOfArguments()-1) {
                XPathException err =
                        new XPathException("Number of arguments required = " + arity + "; number supplied = " + (getNumberOfArguments()-1));
                err.setXPathContext(context);
                throw err;
            }
            ValueRepresentation[] args = new ValueRepresentation[arity];
            for (int i=0; i<arity; i++) {
                // Argument i of the target function comes from argument i+1 of the call.
                args[i] = ExpressionTool.lazyEvaluate(argument[i+1], context, 10);
            }
            return Value.getIterator(fcf.invoke(args, context));
        } else {
            XPathException err = new XPathException("First argument to saxon:call() must be a value obtained from saxon:function()");
            err.setXPathContext(context);
            throw err;
        }
    }


    /**
     * Specify the required type of each argument: any sequence
     */

    protected SequenceType getRequiredType(int arg) {
        return SequenceType.ANY_SEQUENCE;
    }

}
