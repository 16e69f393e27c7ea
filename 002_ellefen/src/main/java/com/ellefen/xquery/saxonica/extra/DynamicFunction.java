package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.Literal;
import com.ellefen.xquery.saxon.expr.StringLiteral;
import com.ellefen.xquery.saxon.expr.UserFunctionCall;
import com.ellefen.xquery.saxon.functions.CompileTimeFunction;
import com.ellefen.xquery.saxon.om.StructuredQName;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.Int64Value;

/**
 * This class supports the saxon:function() extension function for dynamic binding
 * of functions. The function takes two arguments: the name of the function to
 * be called (which may or may not be prefixed), and the number of arguments.
 *
 */

public class DynamicFunction extends CompileTimeFunction {

    /**
     * Simplify an expression
     *
     * @return the simplified expression
     */

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        // Binding happens at compile time, so the name must be a string literal and the arity an
        // integer literal. Anything else is rejected here.
        if (argument[0] instanceof StringLiteral && argument[1] instanceof Literal && ((Literal)argument[1]).getValue() instanceof Int64Value) {
            String fname = ((StringLiteral)argument[0]).getStringValue();
            // A prefix in the name is resolved against the namespaces in scope at this call.
            StructuredQName qName = StructuredQName.fromLexicalQName(
                    fname, false,
                    visitor.getConfiguration().getNameChecker(),
                    visitor.getStaticContext().getNamespaceResolver());

            int arity = (int)((Int64Value)((Literal)argument[1]).getValue()).longValue();
            FirstClassFunction fcf = FirstClassFunction.bind(qName, arity, visitor.getStaticContext());
            // bind() is expected to wrap a UserFunctionCall; adopting it makes this expression its
            // parent.
            UserFunctionCall functionCall = (UserFunctionCall)fcf.getObject();
            adoptChildExpression(functionCall);
            // The whole call is replaced by a literal holding the bound function, which
            // saxon:call() later invokes.
            return new Literal(fcf);
        } else {
            throw new XPathException("Arguments to saxon:function() must be literals");
        }
    }

}
