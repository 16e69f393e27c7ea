/*
 * Base for leaf operators that bind the result of one expression to a target variable. The
 * expression's variables become the operator's external variables, and the target variable is its
 * only declared variable. calculateQuantifiers takes the quantifier from the expression's static
 * type and stores the target variable's type. Both target-type getters and cloning need that
 * method to have run first.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

abstract class XLeafOperator
    extends XOperator
{
    private Expression expression;
    private Set expressionVariables;
    private String targetVariable;
    private XQType xqtypeTargetVariable = null;
    private ExprInfo exprInfo;

    XLeafOperator(Expression expression, String targetVariable)
        throws XQueryException
    {
        // setExpression runs first, so the expression's variables and a fresh ExprInfo exist
        // before the target is assigned.
        this.setExpression(expression);
	assert targetVariable != null;
        this.targetVariable = targetVariable;
    }

    public Expression getExpression() 
    {
        return expression;
    }
    
    public void setExpression(Expression expression)
	    throws XQueryException
    {
        assert expression != null;
        this.expression = expression;
	this.expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);
	// Each replacement of the expression also resets exprInfo to a new instance.
	this.exprInfo = new ExprInfo();
    }
    
    public Set getExpressionVariables()
    {
        return this.expressionVariables;
    }
    
    public String getTargetVariable()
    {
        return targetVariable;
    }
    public void setTargetVariable(String targetVariable)
    {
        assert targetVariable != null;
        this.targetVariable = targetVariable;
    }

    public int getQuantifierTargetVariable()
    {
        assert this.xqtypeTargetVariable != null;
        // calculateQuantifiers leaves this type either a single item or empty, and the asserts
        // hold it to that.
        assert this.xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
		this.xqtypeTargetVariable.isEmpty();
	return this.xqtypeTargetVariable.quantifier();
    }
    
    public XQType getXQTypeTargetVariable()
    {
	assert this.xqtypeTargetVariable != null;
        assert this.xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
		this.xqtypeTargetVariable.isEmpty();
	return this.xqtypeTargetVariable;
    }

    public ExprInfo getExprInfo()
    {
        assert this.exprInfo != null;
        return this.exprInfo;
    }

    public void removeExprInfo()
    {
	assert this.exprInfo != null;
	assert this.exprInfo != null;
	assert this.sourceInfo != null && ! this.sourceInfo.isSourceIdBuiltin();
	this.exprInfo = null;
    }
    
    public boolean hasExprInfo()
    {
        return this.exprInfo != null;
    }

    void calculateVariables()
        	throws XQueryException
    {
        calculateAllDeclaredVariables();
        calculateAllExternalVariables();
    }
    
    private void calculateAllDeclaredVariables() throws XQueryException
    {
        // An existing set object is cleared and reused, so afterwards it holds exactly the target
        // variable.
        if (this.allDeclaredVariables == null) {
            this.allDeclaredVariables = new VarSingleton();
	}
	else {
	    this.allDeclaredVariables.clear();
	}

	boolean b = this.allDeclaredVariables.add(this.targetVariable);
	assert b;
    }
    
    private void calculateAllExternalVariables() throws XQueryException
    {
        // The external set is the expressionVariables object itself, not a copy, until
        // setExpression replaces it.
        this.allExternalVariables = this.expressionVariables;
    }

    void calculateQuantifiers(Algebra algebra)
        throws XQueryException
    {
	XQType xqtype = this.expression.getXQTypeOrNone();
	assert xqtype != null;
        
	this.quantifier = xqtype.quantifier();
        assert Quantifier.debugCheck(this.quantifier);
        
        // The target variable gets the expression type's prime(), or the empty type when the
        // expression is empty; a void leaf must carry ZERO_OR_ONE.
        this.xqtypeTargetVariable = xqtype.isEmpty() ? XQType.createEmpty() : xqtype.prime();
	assert this.xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
		this.xqtypeTargetVariable.isEmpty();

        this.isVoid = xqtype.isEmpty();
        assert ! this.isVoid || this.quantifier == Quantifier.ZERO_OR_ONE;
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        // Renders as name (expression->target).
        buff.append(getOperatorName()).append(" (");
        buff.append(this.expression.toString()).append("->");
        buff.append(this.targetVariable).append(")");
        return buff.toString();
    }

    protected abstract String getOperatorName();

    protected void cloneCommonProperties(XLeafOperator clone)
	throws XQueryException
    {
	assert clone != null;
	    
	// The target type is dereferenced without a check, so calculateQuantifiers must have run on
	// this operator before it is cloned.
	clone.xqtypeTargetVariable = (XQType) this.xqtypeTargetVariable.clone();
	clone.expressionVariables = new HashSet(this.expressionVariables.size());
        clone.expressionVariables.addAll(this.expressionVariables);

	clone.exprInfo = (this.exprInfo != null ? (ExprInfo)this.exprInfo.clone() : null);
    }
}
