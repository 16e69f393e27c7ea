/*
 * Holds a computed processing-instruction constructor: a required target expression and an
 * optional expression for its character content. Both setters pass the old and new child to
 * expressionPropertyChanged before they store the new one. Cloning copies the target and, when it
 * is present, the content through the same clone context.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class CompPIConstructor extends Expression {
    private Expression target;
    private Expression characters;
    
    /**
     * The one-argument form leaves the character content null, so hasCharacters returns false.
     */
    public CompPIConstructor(Expression target) {
        this(target, null);
    }
    
    public CompPIConstructor(Expression target, Expression characters) {
        setPITarget(target);
        setCharacters(characters);
    }
    
    public Expression getPITarget() {
        return target;
    }
    
    public void setPITarget(Expression target) {
        assert(target != null);
        expressionPropertyChanged(this.target, target);
        this.target = target;
    }
    
    public Expression getCharacters() {
        return characters;
    }
    
    public boolean hasCharacters() {
        return characters != null;
    }
    
    public void setCharacters(Expression characters) {
        expressionPropertyChanged(this.characters, characters);
        this.characters = characters;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }

    public int getExpressionKind() {
        return Expression.COMP_PI_CONSTRUCTOR;
    }

    public Expression _cloneExpression( CloneContext ctx ) throws XQueryException {
        // The hasCharacters test keeps missing content missing in the copy instead of calling
        // _cloneExpression on null.
        CompPIConstructor n = new CompPIConstructor( target._cloneExpression(ctx), hasCharacters() ? characters._cloneExpression(ctx) : null);
        cloneCommonExpressionProperties( ctx, this, n);
        return n;
    }

    
}
