package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Node test that matches comment nodes; it holds no state of its own.
 */
public class CommentTest extends KindTest {

    /**
     * Accept the specified ExpressionVisitor.
     *
     * @param v the ExpressionVisitor to accept
     *
     * @throws XQueryException if an error ocurrs
     */
    public void accept (ExpressionVisitor v) throws XQueryException {
        // The static type of this selects visit(CommentTest) on the visitor.
        v.visit (this);
    }

    /* (non-Javadoc)
     * @see com.ellefen.xquery.expr.Expression#getNodeKind()
     */
    public byte getNodeKind() {
        return NodeKind.COMMENT;
    }

    /* (non-Javadoc)
     * @see com.ellefen.xquery.expr.Expression#getExpressionKind()
     */
    public int getExpressionKind() {
        return Expression.COMMENT_TEST;
    }

    /* (non-Javadoc)
     * @see com.ellefen.xquery.expr.NodeTest#_cloneExpression(com.ellefen.xquery.expr.Expression.CloneContext)
     */
    public Expression _cloneExpression(CloneContext context)
            throws XQueryException {
        // No own fields to copy, so a fresh instance plus the common properties is a complete
        // clone.
        CommentTest result = new CommentTest();
        cloneCommonExpressionProperties(context, this, result);
        return result;
    }

}
