package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Implementation of EmptyOrderDecl, which decribes an empty order declaration in an order spec.
 * 
 * <p>Example: <code>empty least</code> and <code>empty greatest</code></p>
 * <p>Grammar:<br><code>
 * EmptyOrderDecl ::= "empty" ("greatest" | "least")<br>
 * </code></p>
 *
 */
public class EmptyOrderDecl
        extends Expression {

    private int emptyOrder;

    public EmptyOrderDecl(int emptyOrder) {
        super();
        setEmptyOrder(emptyOrder);
    }

    public int getEmptyOrder() {
        return emptyOrder;
    }

    public String getEmptyOrderAsString() {
        // The mapping from code to keyword belongs to OrderSpec, so both classes accept the same
        // set of codes.
        return OrderSpec.getEmptyOrderAsString(getEmptyOrder());
    }

    public void setEmptyOrder(int emptyOrder) {
        // Checked only when assertions are enabled; otherwise any int is stored without an
        // exception.
        assert OrderSpec.isValidEmptyOrder(emptyOrder);
        this.emptyOrder = emptyOrder;
    }

    public void accept(ExpressionVisitor visitor)
            throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.EMPTY_ORDERING_DECL;
    }

    public Expression _cloneExpression(CloneContext context)
            throws XQueryException {
        // Built through the constructor, so the clone passes the same assertion.
        EmptyOrderDecl expr = new EmptyOrderDecl(emptyOrder);
        cloneCommonExpressionProperties(context, this, expr);
        return expr;
    }

}
