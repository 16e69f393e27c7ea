/*
 * Represents an insert update expression that places the nodes of a source expression relative to
 * a target expression. A position code chooses into, as first into, as last into, after or before.
 * Both expressions are required and every setter reports changes before assigning; cloning
 * rebuilds the node from cloned children with the same position code.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class InsertExpr extends Expression
{
  /**
   * Loads a class by name; a failure becomes a NoClassDefFoundError carrying the original
   * exception as its cause.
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
  /**
   * Position codes for insertExprTargetChoice, numbered 2000 to 2004.
   */
  public static final int                           INTO = 2000;
  public static final int                     AS_FIRST_INTO = 2001;
  public static final int                      AS_LAST_INTO = 2002;
  public static final int                             AFTER = 2003;
  public static final int                            BEFORE = 2004;
  private Expression sourceExpression;
  private Expression targetExpression;
  private int insertExprTargetChoice;

  /**
   * The position code is set between the two expressions; it is a plain int and takes no part in
   * change notification.
   */
  public InsertExpr(Expression sourceExpression, int insertExprTargetChoice, Expression targetExpression) {
    this.setSourceExpression(sourceExpression);
    this.setInsertExprTargetChoice(insertExprTargetChoice);
    this.setTargetExpression(targetExpression);
  }
  
  public void setSourceExpression(Expression sourceExpression) {
    assert sourceExpression != null;
    expressionPropertyChanged(this.sourceExpression, sourceExpression);
    this.sourceExpression = sourceExpression;
  }

  public Expression getSourceExpression() {
    return this.sourceExpression;
  }

  public void setTargetExpression(Expression targetExpression) {
    assert targetExpression != null;
    expressionPropertyChanged(this.targetExpression, targetExpression);
    this.targetExpression = targetExpression;
  }
  
  public Expression getTargetExpression() {
    return this.targetExpression;
  }

  public void setInsertExprTargetChoice(int insertExprTargetChoice) {
    // No range check is made here, so codes outside 2000 to 2004 are stored unchanged.
    this.insertExprTargetChoice = insertExprTargetChoice;
  }
  
  public int getInsertExprTargetChoice() {
    return this.insertExprTargetChoice;
  }

  public String getInsertExprTargetChoiceAsString() {
    switch (insertExprTargetChoice) {
    case INTO           : return "into";
    case AS_FIRST_INTO  : return "as first into";
    case AS_LAST_INTO   : return "as last into";
    case AFTER          : return "after";
    case BEFORE         : return "before";
    // Unrecognised codes yield null rather than a label, so callers building text must handle a
    // null return.
    default             : return null;
    }
  }

  public Expression _cloneExpression(Expression.CloneContext cloneContext) throws XQueryException{
    // The position code is copied as a primitive while the source and target are cloned, source
    // first.
    InsertExpr clonedExpr = new InsertExpr(this.sourceExpression._cloneExpression(cloneContext),
      this.insertExprTargetChoice,
      this.targetExpression._cloneExpression(cloneContext));

    cloneCommonExpressionProperties(cloneContext, this, clonedExpr);

    return clonedExpr;
  }

  public int getExpressionKind() {
    return Expression.INSERT_EXPR;
  }

  public void accept(ExpressionVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
