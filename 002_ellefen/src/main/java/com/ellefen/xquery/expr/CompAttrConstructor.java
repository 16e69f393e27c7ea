/*
 * Holds the parts of a computed attribute constructor in an expression tree: a required name
 * expression, an optional content expression and a namespace map that is stored as given. Each
 * child setter passes the old and new child to expressionPropertyChanged before it stores the new
 * one. Cloning deep-copies both children through the same clone context, while the copy shares the
 * same map.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

public class CompAttrConstructor extends Expression {
    private Expression name;
    private Expression expression;
    /**
     * This raw Map is stored and passed on without copying, so a clone holds the same instance.
     */
    private Map nsContext;
    
    public CompAttrConstructor(Expression name) {
        this(name, null);
    }
    
    public CompAttrConstructor(Expression name, Expression expression) {
        this(name, expression, null);
    }
    
    /**
     * The shorter constructors chain here with null content and a null map, so every path runs
     * both setters and their checks.
     */
    public CompAttrConstructor(Expression name, Expression expression, Map nsContext) {
        setName(name);
        setExpression(expression);
        setNsContext(nsContext);
    }
    
    public Expression getName() {
        return name;
    }
    
    public void setName(Expression name) {
        // A name is required, but the check is an assert, so it runs only when assertions are
        // enabled.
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
     * Null is allowed here and means no content, which hasExpression reports.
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
        return Expression.COMP_ATTR_CONSTRUCTOR;
    }

    public Expression _cloneExpression( CloneContext ctx ) throws XQueryException {
        // The content child is cloned only when it is present, so missing content stays null in
        // the copy.
        CompAttrConstructor n = new CompAttrConstructor( name._cloneExpression(ctx), hasExpression() ? expression._cloneExpression(ctx) : null, nsContext);
        cloneCommonExpressionProperties( ctx, this, n);
        return n;
    }
    
}
