/*
 * Holds a typeswitch node: the operand whose type is tested, the case clauses kept in the
 * inherited expression list, and a default branch with an optional variable name and a required
 * return expression. The constructor hands the case clauses to the superclass and sets the other
 * three fields through their setters. Each setter passes the old and new child to
 * expressionPropertyChanged before storing it. Cloning copies every child through one
 * CloneContext, builds a new node and, when the context has a unique-variable-name context, wraps
 * the work in its pre and post visitors.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * A TypeswitchExpr.
 */
public class TypeswitchExpr extends RequiredExpressionList {
    /**
     * The operand the cases test against; setTypeswitchExpression asserts it is non-null.
     */
    private Expression typeswitchExpression;
    /**
     * Null when the default branch binds no variable; hasDefaultVarName reports this and cloning
     * keeps it null.
     */
    private VarName defaultVarName;
    private Expression defaultReturnExpression;
    
    /**
     * TypeswitchExpr Constructor.
     */
    public TypeswitchExpr(Expression typeswitchExpr, ExpressionList caseClauses, VarName defaultVarName, Expression defaultReturnExpr) {
        // Case clauses live in the superclass's expression list, which getCaseClauses and
        // setCaseClauses simply delegate to.
        super(caseClauses);
        setTypeswitchExpression(typeswitchExpr);
        setDefaultVarName(defaultVarName);
        setDefaultReturnExpression(defaultReturnExpr);
    }

    /**
     * Get the typeswitchExpression.
     * 
     * @return the typeswitchExpression
     */
    public Expression getTypeswitchExpression() {
        return typeswitchExpression;
    }
    
    /**
     * Set the typeswitchExpression.
     *
     * @param typeswitchExpression The typeswitchExpression
     */
    public void setTypeswitchExpression(Expression typeswitchExpression) {
        assert(typeswitchExpression != null);
        
        // Called before the assignment so that the previous child is still there to pass as the
        // old value.
        expressionPropertyChanged(this.typeswitchExpression, typeswitchExpression);
        this.typeswitchExpression = typeswitchExpression;
    }

    /**
     * Get the caseClauses.
     * 
     * @return the caseClauses
     */
    public ExpressionList getCaseClauses() {
        return getExpressionList();
    }
    
    /**
     * Set the caseClauses.
     *
     * @param expressionList The caseClauses
     */
    public void setCaseClauses(ExpressionList expressionList) {
        setExpressionList(expressionList);
    }
    
    /**
     * Get the defaultVarName.
     * 
     * @return the defaultVarName
     */
    public VarName getDefaultVarName() {
        return defaultVarName;
    }
    
    /**
     * Predicate whether the defaultVarName is set.
     *
     * @return boolean <CODE>true</CODE> if defaultVarName is set, else <CODE>false</CODE>
     */
    public boolean hasDefaultVarName() {
        return defaultVarName != null;
    }
    
    /**
     * Set the defaultVarName.
     *
     * @param defaultVarName The defaultVarName
     */
    public void setDefaultVarName(VarName defaultVarName) {
        // This setter has no null assertion, unlike the other two, because the default variable is
        // optional.
        expressionPropertyChanged(this.defaultVarName, defaultVarName);
        this.defaultVarName = defaultVarName;
    }
    
    /**
     * Get the defaultReturnExpr.
     * 
     * @return the defaultReturnExpr
     */
    public Expression getDefaultReturnExpression() {
        return defaultReturnExpression;
    }
    
    /**
     * Set the defaultReturnExpr.
     *
     * @param defaultReturnExpr The defaultReturnExpr
     */
    public void setDefaultReturnExpression(Expression defaultReturnExpr) {
        assert(defaultReturnExpr != null);
        
        expressionPropertyChanged(this.defaultReturnExpression, defaultReturnExpr);
        this.defaultReturnExpression = defaultReturnExpr;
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
		return Expression.TYPESWITCH_EXPR;
	}

	/**
	 * @see com.ellefen.xquery.expr.Expression#_cloneExpression(com.ellefen.xquery.expr.Expression.CloneContext)
	 */
	public Expression _cloneExpression(CloneContext context) throws XQueryException {
    	// The pre-visitor sees the original node before any child is cloned, and the post-visitor
    	// sees the finished clone.
    	if (context.uniqueVariableNameContext != null)
    	    context.uniqueVariableNameContext.preVisitor.visit(this);
    	
    	// Children are cloned in order (operand, case clauses, default variable, default return)
    	// and all share one context.
    	Expression typeswitchExpression_cloned = typeswitchExpression._cloneExpression(context);
    	
		ExpressionList caseClauses_cloned = getExpressionList().cloneExpressionList(context);
		
		// A missing default variable stays null in the clone instead of being dereferenced.
		VarName defaultVarName_cloned =
		    ((defaultVarName == null) ?
		            null :
		            (VarName)defaultVarName._cloneExpression(context));
		
    	Expression defaultReturnExpr_cloned = defaultReturnExpression._cloneExpression(context);
    	
    	TypeswitchExpr cloneExpr = new TypeswitchExpr(typeswitchExpression_cloned, caseClauses_cloned, defaultVarName_cloned, defaultReturnExpr_cloned);
    	
    	// Base-class properties are copied after construction and before the post-visitor sees the
    	// clone.
    	cloneCommonExpressionProperties(context, this, cloneExpr);
    	
    	if (context.uniqueVariableNameContext != null)
            context.uniqueVariableNameContext.postVisitor.visit(cloneExpr);
    	
    	return cloneExpr;
	}
}
