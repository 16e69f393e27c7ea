/*
 * Holds a version declaration whose version must be a string Literal, which setVersion checks by
 * assertion. Cloning casts the cloned literal back to Literal and builds a new declaration through
 * the same constructor, so the string-type assertion runs on the clone as well.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * A VersionDecl.
 */
public class VersionDecl extends Expression {
	private Literal version;
		
    /**
     * VersionDecl Constructor.
     */
    public VersionDecl(Literal version) {
        setVersion(version);
    }

    /**
     * Get the version.
     * 
     * @return the version
     */
	public Literal getVersion() {
	    return version;
	}
	
    /**
     * Set the version.
     *
     * @param version The version
     */
	public void setVersion(Literal version) {
	    // Both a null version and a non-string literal fail here when assertions are enabled.
	    assert(version != null && version.getType() == Literal.STRING);
	    
	    expressionPropertyChanged(this.version, version);
	    this.version = version;
	}

	/**
	 * @see com.ellefen.xquery.expr.Expression#accept(com.ellefen.xquery.expr.ExpressionVisitor)
	 */
	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}
	
	/**
	 * @see com.ellefen.xquery.expr.Expression#getExpressionKind()
	 */
	public int getExpressionKind() {
		return Expression.VERSION_DECL;
	}

	/**
	 * @see com.ellefen.xquery.expr.Expression#_cloneExpression(com.ellefen.xquery.expr.Expression.CloneContext)
	 */
	public Expression _cloneExpression(CloneContext context) throws XQueryException {
	    // The cast throws ClassCastException if cloning the literal ever returns something other
	    // than a Literal.
	    Literal version_cloned = (Literal)version._cloneExpression(context);
	    
		VersionDecl cloneExpr = new VersionDecl(version_cloned);

		cloneCommonExpressionProperties(context, this, cloneExpr);
		
		return cloneExpr;
	}

}
