/*
 * Models a FLWOR expression as a list of variable clauses, held by RequiredExpressionList, plus an
 * optional where expression, an optional order-by clause and a required return expression. Each
 * setter reports the old and new child to expressionPropertyChanged before storing the new one.
 * The shorter constructors pass null for the parts they omit. Cloning copies every part through
 * one CloneContext and, when a unique variable name context is present, brackets the copy with
 * calls to its pre and post visitors.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class FLWORExpr extends RequiredExpressionList {

  private Expression whereClause;
  private OrderByClause orderByClause;
  private Expression returnExpression;

  public FLWORExpr(ExpressionList variables, Expression returnExpression) {
    this(variables, null, returnExpression);
  }

  public FLWORExpr(ExpressionList variables, Expression whereClause, Expression returnExpression) {
    this(variables, whereClause, null, returnExpression);
  }

  public FLWORExpr(ExpressionList variables, 
                   Expression whereClause, 
                   OrderByClause orderByClause, 
                   Expression returnExpression) {
    // The variable list goes to the superclass first. Then each setter runs with its field still
    // null, so each reports a change from null.
    super(variables);
    setWhereClause(whereClause);
    setOrderByClause(orderByClause);
    setReturnExpression(returnExpression);
  }

  public ExpressionList getVariables() {
    return getExpressionList();
  }

  public void setVariables(ExpressionList variables) {
    setExpressionList(variables);
  }

  public void setVariables2(ExpressionList variables) {
    setExpressionList2(variables);
  }
  
  public Expression getWhereClause() {
    return whereClause;
  }

  public boolean hasWhereClause() {
    return (whereClause != null);
  }

  public void setWhereClause(Expression expression) {
    expressionPropertyChanged(this.whereClause, expression);
    this.whereClause = expression;
  }

  public OrderByClause getOrderByClause() {
    return orderByClause;
  }

  public boolean hasOrderByClause() {
    return (orderByClause != null);
  }

  public void setOrderByClause(OrderByClause orderClause) {
    expressionPropertyChanged(this.orderByClause, orderClause);
    this.orderByClause = orderClause;
  }

  public Expression getReturnExpression() {
    return returnExpression;
  }

  public void setReturnExpression(Expression returnExpression) {
    // Checked only when assertions are enabled. A null value would make _cloneExpression fail when
    // it clones the return expression.
    assert (returnExpression != null);
    expressionPropertyChanged(this.returnExpression, returnExpression);
    this.returnExpression = returnExpression;
  }

  public void accept(ExpressionVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

  public int getExpressionKind() {
    return Expression.FLWOR_EXPR;
  }
  
  /**
   * Order matters here. The pre visitor runs before any child is cloned, and the post visitor runs
   * only after the new node exists and has its common properties copied.
   */
  public Expression _cloneExpression(CloneContext context) throws XQueryException {
    if (context.uniqueVariableNameContext != null)
      context.uniqueVariableNameContext.preVisitor.visit((FLWORExpr)null);
    
    ExpressionList variables = getExpressionList().cloneExpressionList(context);
    // Optional parts stay null in the copy instead of being cloned.
    Expression whereClause = this.whereClause==null?null:this.whereClause._cloneExpression(context);
    OrderByClause orderClause = this.orderByClause==null?null:(OrderByClause)this.orderByClause._cloneExpression(context);
    Expression returnExpression = this.returnExpression._cloneExpression(context);
    FLWORExpr c = new FLWORExpr(variables, whereClause, orderClause, returnExpression);
    cloneCommonExpressionProperties(context, this, c);
    
    if (context.uniqueVariableNameContext != null)
      context.uniqueVariableNameContext.postVisitor.visit(c);
    
    return c;
  }
}
