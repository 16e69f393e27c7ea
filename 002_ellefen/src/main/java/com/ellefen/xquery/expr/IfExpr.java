/*
 * Represents a conditional expression with a condition, a then-branch and an else-branch, all
 * required to be non-null. Each setter reports the old and new child to expressionPropertyChanged
 * before replacing it. Cloning clones the three children in order and copies the shared expression
 * properties.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class IfExpr extends Expression
{
  /**
   * Loads a class by name; a failure becomes a NoClassDefFoundError carrying the
   * ClassNotFoundException as its cause.
   */
  static Class class$ (String s) {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  private Expression ifExpression;
  private Expression thenExpression;
  private Expression elseExpression;
  
  public IfExpr(Expression ifExpression, 
                Expression thenExpression,  
                Expression elseExpression) {
    this.setIfExpression(ifExpression);
    this.setThenExpression(thenExpression);
    this.setElseExpression(elseExpression);
  }
  
  public Expression getIfExpression() {
    return this.ifExpression;
  }
  
  public void setIfExpression(Expression newIfExpression) {
    assert newIfExpression != null;
    expressionPropertyChanged(this.ifExpression, newIfExpression);
    this.ifExpression = newIfExpression;
  }
  
  
  public Expression getThenExpression() {
    return this.thenExpression;
  }
  
  public void setThenExpression(Expression newThenExpression) {
    assert newThenExpression != null;
    expressionPropertyChanged(this.thenExpression, newThenExpression);
    this.thenExpression = newThenExpression;
  }
  
  public Expression getElseExpression() {
    return this.elseExpression;
  }
  
  public void setElseExpression(Expression newElseExpression) {
    // The else-branch is mandatory; a form with no else must supply an explicit expression here.
    assert newElseExpression != null;
    expressionPropertyChanged(this.elseExpression, newElseExpression);
    this.elseExpression = newElseExpression;
  }
  
  public void accept(ExpressionVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
  
  public int getExpressionKind() {
    return Expression.IF_EXPR;
  }

  public Expression _cloneExpression(Expression.CloneContext cloneContext) throws XQueryException {
    // The condition, then-branch and else-branch are cloned in that order, so any state the clone
    // context builds up follows source order.
    IfExpr clonedExpr = new IfExpr(ifExpression._cloneExpression(cloneContext),
                                   thenExpression._cloneExpression(cloneContext),
                                   elseExpression._cloneExpression(cloneContext));
    
    cloneCommonExpressionProperties(cloneContext, this, clonedExpr);
    
    return clonedExpr;
  }
}
