/*
 * Holds a computed element constructor in an expression tree: a required name expression, an
 * optional content expression and a namespace map. Both child setters hand the old and new child
 * to expressionPropertyChanged before the field changes. Cloning deep-copies the children through
 * one clone context but gives the copy the same map instance.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

public class CompElemConstructor extends Expression {
    private Expression name;
    private Expression expression;
    private Map nsContext;
    
    /**
     * The one-argument and two-argument forms chain to the full constructor with null content and
     * a null map, so every path runs the setters and their checks.
     */
    public CompElemConstructor(Expression name) {
        this(name, null);
    }
    
    public CompElemConstructor(Expression name, Expression expression) {
        this(name, expression, null);
    }
    
    public CompElemConstructor(Expression name, Expression expression, Map nsContext) {
        setName(name);
        setExpression(expression);
        setNsContext(nsContext);
    }
    
    public Expression getName() {
        return name;
    }
    
    public void setName(Expression name) {
        assert(name != null);
        expressionPropertyChanged(this.name, name);
        this.name = name;
    }
    
    public Expression getExpression() {
        return expression;
    }
    
    public boolean hasExpression() {
        return expression != null;
    }
    
    /**
     * Null content is allowed; hasExpression tests for it, and the clone keeps it null.
     */
    public void setExpression(Expression expression) {
        expressionPropertyChanged(this.expression, expression);
        this.expression = expression;
    }
    
    public Map getNsContext() {
        return nsContext;
    }
    
    public void setNsContext(Map nsContext) {
        this.nsContext = nsContext;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }

    public int getExpressionKind() {
        return Expression.COMP_ELEM_CONSTRUCTOR;
    }
    
    public Expression _cloneExpression( CloneContext ctx ) throws XQueryException {
        // The name is always cloned, and the content only when it is present.
        CompElemConstructor n = new CompElemConstructor( name._cloneExpression(ctx), hasExpression() ? expression._cloneExpression(ctx): null, nsContext);
        cloneCommonExpressionProperties( ctx, this, n);
        return n;
    }

    
}
