/*
 * Update-expression node holding one required target expression, which it deep-clones and hands to
 * the visitor's DeleteExpr overload.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class DeleteExpr extends Expression
{
  public DeleteExpr(Expression targetExpression) {
    setTargetExpression(targetExpression);
  }
  
  public void setTargetExpression(Expression targetExpression) {
    assert targetExpression != null;
    // The previous target is reported before the field is replaced; the constructor runs this too,
    // with null as the old value.
    expressionPropertyChanged(this.targetExpression, targetExpression);
    this.targetExpression = targetExpression;
  }
  
  public Expression getTargetExpression() {
    return targetExpression;
  }

  public Expression _cloneExpression(CloneContext cloneCtx) throws XQueryException {
    DeleteExpr cloneDeleteExpr = new DeleteExpr(this.targetExpression._cloneExpression(cloneCtx));
    cloneCommonExpressionProperties(cloneCtx, this, cloneDeleteExpr);
    return cloneDeleteExpr;
  }
  
  public int getExpressionKind() {
    return Expression.DELETE_EXPR;
  }

  public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
    expressionVisitor.visit(this);
  }
  
  private Expression targetExpression;
}
