/*
 * Simplification replaces each call to this function with a CopyOf of its first argument, marked
 * read-once and given the call's location, so the returned CopyOf is what gets evaluated.
 */
package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionTool;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.functions.CompileTimeFunction;
import com.ellefen.xquery.saxon.instruct.CopyOf;
import com.ellefen.xquery.saxon.trans.XPathException;

public class StreamFn extends CompileTimeFunction{
// Streaming function stream($arg), simplified to a copy of its argument with the read-once property

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        CopyOf op = new CopyOf(argument[0], true, 3, null, true);
        // The CopyOf takes the call's location, so diagnostics about it refer to the stream()
        // call.
        ExpressionTool.copyLocationInfo(this, op);
        op.setReadOnce(true);
        return op;
    }

}
