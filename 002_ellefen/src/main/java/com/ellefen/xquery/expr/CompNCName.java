/*
 * Wraps a plain name string as an expression node, with visitor dispatch, a kind code and cloning.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class CompNCName extends Expression {
    private String name;
    
    public CompNCName(String name) {
        setName(name);
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        // The name is a String, not a child expression, so no change notice is sent; the assert
        // runs only when assertions are enabled.
        assert(name != null);
        this.name = name;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }
    
    public int getExpressionKind() {
        return Expression.COMP_NCNAME;
    }

    public Expression _cloneExpression( CloneContext ctx ) throws XQueryException {
        CompNCName n = new CompNCName( name );
        cloneCommonExpressionProperties( ctx, this, n);
        return n;
    }

}
