package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.ContextItemExpression;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionTool;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.SimpleExpression;
import com.ellefen.xquery.saxon.expr.StaticContext;
import com.ellefen.xquery.saxon.expr.StringLiteral;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.functions.CompileTimeFunction;
import com.ellefen.xquery.saxon.functions.VendorFunctionLibrary;
import com.ellefen.xquery.saxon.instruct.AnalyzeString;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.regex.RegularExpression;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.StringValue;

/**
 * Compile-time implementation of the saxon:analyze-string() extension function. The call is
 * rewritten as an AnalyzeString instruction whose matching and non-matching actions are
 * saxon:call() invocations of the functions supplied as the third and fourth arguments.
 * The matching function receives the context item and the sequence of regex groups; the
 * non-matching function receives only the context item.
 */

public class AnalyzeStringFunction extends CompileTimeFunction {

    /**
     * Rewrites the call at compile time into an AnalyzeString instruction. The matching and
     * non-matching actions become saxon:call() invocations of the third and fourth arguments.
     */
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        super.simplify(visitor);
        Expression input = argument[0];
        Expression regex = argument[1];
        Configuration config = visitor.getConfiguration();
        StaticContext env = visitor.getStaticContext();

        // The matching function is called with two values: the context item and the regex-group
        // sequence. Its arity must therefore be 2.
        Expression matchingFunction = config.getVendorFunctionLibrary().makeSaxonFunction(
            "call", env, new Expression[]{
                argument[2],
                new ContextItemExpression(),
                new RegexGroupSequence() });

        // The non-matching function is called with the context item only, so its arity must be 1.
        Expression nonMatchingFunction = config.getVendorFunctionLibrary().makeSaxonFunction(
            "call", env, new Expression[]{
                argument[3],
                new ContextItemExpression() });

        // With four arguments the flags default to an empty string literal, so a literal pattern
        // can still be compiled below.
        Expression flags = (getNumberOfArguments() == 5 ?
                argument[4] : new StringLiteral(StringValue.EMPTY_STRING));

        // Stays null unless both pattern and flags are literals; AnalyzeString then receives no
        // precompiled regex.
        RegularExpression pat = null;

        // the regex can be compiled now only if both pattern and flags are known statically
        if (regex instanceof StringLiteral && flags instanceof StringLiteral) {
            String flagstring = ((StringLiteral)flags).getStringValue();
            try {
                pat = Configuration.getPlatform().compileRegularExpression(
                    ((StringLiteral)regex).getStringValue(),
                    config.getXMLVersion(),
                    0,
                    flagstring);
            } catch (XPathException err) {
                // An invalid literal pattern or flag string is reported as a static error located
                // at this call.
                err.maybeSetLocation(this);
                throw err;
            }
        }

        AnalyzeString as = new AnalyzeString(input, regex, flags,
                matchingFunction, nonMatchingFunction, pat);
        ExpressionTool.copyLocationInfo(this, as);
        // The new instruction is simplified in turn and replaces this function call in the tree.
        return visitor.simplify(as);
    }

    /**
     * This expression represents the regex-group sequence passed to the matching function
     * in a call to the saxon:call() extension function. It defers to the RegexIterator to
     * provide the actual result.
     */

    static class RegexGroupSequence extends SimpleExpression {

        /**
         * Determine the preferred way of evaluating this expression
         *
         * @return the iterate method
         */

        public int getImplementationMethod() {
            return Expression.ITERATE_METHOD;
        }

        /**
         * Evaluate the expression
         */

        public SequenceIterator iterate(XPathContext context) throws XPathException {
            // Only meaningful inside the matching action, where the context holds the current
            // regex iterator.
            return context.getCurrentRegexIterator().getRegexGroupIterator();
        }

        /**
         * Determine which aspects of the context the expression depends on.
         *
         * @return a set of bit flags defining the dependencies
         */

        public int computeDependencies() {
            return 64;
        }

    }

}
