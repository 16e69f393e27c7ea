/*
 * Abstract base for expressions with exactly two operands, both required to be non-null.
 * Subclasses pass both sides to this constructor, and each setter reports the old and new operand
 * to expressionPropertyChanged before replacing it.
 */
package com.ellefen.xquery.expr;

public abstract class LeftRightHandSideExpression extends Expression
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
  private Expression leftHandSide;
  private Expression rightHandSide;
  
  public LeftRightHandSideExpression(Expression leftHandSide, Expression rightHandSide) {
    // The left side is set before the right, so change notifications arrive in that order.
    this.setLeftHandSide(leftHandSide);
    this.setRightHandSide(rightHandSide);
  }
    
  public Expression getLeftHandSide() {
    return leftHandSide;
  }
  
  public void setLeftHandSide(Expression leftHandSide) {
    assert leftHandSide != null;
    expressionPropertyChanged(this.leftHandSide, leftHandSide);
    this.leftHandSide = leftHandSide;
  }
  
  public Expression getRightHandSide() {
    return rightHandSide;
  }
  
  public void setRightHandSide(Expression rightHandSide) {
    assert rightHandSide != null;
    expressionPropertyChanged(this.rightHandSide, rightHandSide);
    this.rightHandSide = rightHandSide;
  }
}
