/*
 * Models a step that filters a required primary expression with an optional list of predicates
 * held by StepExpr. Cloning copies the expression and, when present, the list through one
 * CloneContext.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class FilterExpr extends StepExpr {

  private Expression expression;

  public FilterExpr(Expression expression) {
    this(expression, null);
  }

  public FilterExpr(Expression expression, ExpressionList list) {
    super(list);
    setExpression(expression);
  }

  public Expression getExpression() {
    return expression;
  }

  public void setExpression(Expression expression) {
    // Checked only when assertions are enabled. _cloneExpression relies on this field being set.
    assert (expression != null);
    expressionPropertyChanged(this.expression, expression);
    this.expression = expression;
  }

  public void accept(ExpressionVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

  public int getExpressionKind() {
    return Expression.FILTER_EXPR;
  }

  public Expression _cloneExpression(CloneContext context) throws XQueryException {
    Expression expression = this.expression._cloneExpression(context);
    // A missing list stays null in the copy rather than becoming an empty list.
    ExpressionList list = hasExpressions() ? getExpressionList().cloneExpressionList(context) : null;
    FilterExpr c = new FilterExpr(expression, list);
    cloneCommonExpressionProperties(context, this, c);
    return c;
  }
}
