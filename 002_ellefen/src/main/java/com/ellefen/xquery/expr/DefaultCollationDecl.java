/*
 * Wraps the string literal that names the default collation in a declaration node. The literal is
 * a child expression, so setting it notifies expressionPropertyChanged and cloning deep-copies it.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class DefaultCollationDecl extends Expression {
    private Literal collation;
    
    public DefaultCollationDecl(Literal collation) {
        setCollation(collation);
    }
    
    public Literal getCollation() {
        return collation;
    }
    
    public void setCollation(Literal collation) {
        // the collation must be a string literal
        assert(collation != null && collation.getType() == Literal.STRING);
        expressionPropertyChanged(this.collation, collation);
        this.collation = collation;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }

    public int getExpressionKind() {
        return Expression.DEFAULT_COLLATION_DECL;
    }

    public Expression _cloneExpression( CloneContext ctx ) throws XQueryException {
        // The clone is typed as Expression, so it is cast to Literal to fit the constructor, which
        // again asserts that it is a string literal.
        DefaultCollationDecl n = new DefaultCollationDecl( (Literal)collation._cloneExpression(ctx) );
        cloneCommonExpressionProperties( ctx, this, n);
        return n;
    }
    

}
