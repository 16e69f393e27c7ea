package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Interface to clone an sub-expression.
 *
 * <p>Is used for the normalization context.
 * The expression normalization might be deferred until a later phase in query processing.
 * In this case an expression has to store its normalization context
 * (e.g. context for Axis normalization) in an expression object.<br>
 * But as soon as the expression is cloned this context also has to be cloned.<br>
 * With this interface the expression object can clone their context if the expression
 * gets cloned.</p>
 *
 * @see Expression.CloneContext
 *
 */
public interface ExpressionClonable {

    /**
     * Clones an expression.
     *
     * @param context cloning context
     * @return cloned expression
     */
    public ExpressionClonable clone(Expression.CloneContext context)
            throws XQueryException;
}
