/*
 * One case branch: an optional variable name bound to a required sequence type, plus a required
 * return expression. Cloning can run inside a unique-variable-name pass. When the context carries
 * one, its pre-visitor sees this original clause before any child is cloned and its post-visitor
 * sees the finished clone. The two visits therefore bracket the cloning of the variable name, the
 * type and the return expression.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class CaseClause extends Expression {

    private VarName varName;
    private SequenceType sequenceType;
    private Expression returnExpression;

    public CaseClause(VarName varName_, SequenceType sequenceType_, Expression returnExpression_) {
        super();
        setVarName(varName_);
        setSequenceType(sequenceType_);
        setReturnExpression(returnExpression_);
    }

    public VarName getVarName() {
        return varName;
    }

    public boolean hasVarName() {
        return varName != null;
    }

    public void setVarName(VarName value_) {
        // There is no null assertion here, because a clause may bind no variable; hasVarName
        // reports that case.
        expressionPropertyChanged(varName, value_);

        varName = value_;
    }

    public SequenceType getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(SequenceType value_) {
        assert(value_ != null);

        expressionPropertyChanged(sequenceType, value_);

        sequenceType = value_;
    }

    public Expression getReturnExpression() {
        return returnExpression;
    }

    public void setReturnExpression(Expression value_) {
        assert(value_ != null);

        expressionPropertyChanged(returnExpression, value_);

        returnExpression = value_;
    }

    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.CASE_CLAUSE;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // The pre-visit happens before cloneVarName and the return expression clone run through
        // this same context.
        if (cloneContext.uniqueVariableNameContext != null) {
            cloneContext.uniqueVariableNameContext.preVisitor.visit(this);
        }

        VarName cloneVarName = varName == null ? null : varName.cloneVarName(cloneContext);
        SequenceType cloneSequenceType = sequenceType == null ? null : (SequenceType) sequenceType._cloneExpression(cloneContext);
        Expression cloneReturnExpression = returnExpression._cloneExpression(cloneContext);
        CaseClause retValue = new CaseClause(cloneVarName, cloneSequenceType, cloneReturnExpression);
        cloneCommonExpressionProperties(cloneContext, this, retValue);

        // The post-visitor receives the new clause, with its common properties already copied, not
        // this one.
        if (cloneContext.uniqueVariableNameContext != null) {
            cloneContext.uniqueVariableNameContext.postVisitor.visit(retValue);
        }

        return retValue;
    }

}
