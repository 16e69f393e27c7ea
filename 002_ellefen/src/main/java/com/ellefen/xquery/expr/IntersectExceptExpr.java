/*
 * Represents an intersect or except operation between two operand expressions inherited from the
 * two-sided base class. The operator code selects the operation, its text form and the description
 * key suffix used for it. Cloning clones the left side before the right and keeps the same
 * operator.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class IntersectExceptExpr extends LeftRightHandSideExpression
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
   * Operator codes; only these two pass setOperator's assertion.
   */
  public static final int INTERSECT = 900;
  public static final int EXCEPT    = 901;
  
  private int operator;
  
  public IntersectExceptExpr(Expression leftHandSide, int operator, Expression rightHandSide) {
    super(leftHandSide, rightHandSide);
    this.setOperator(operator);
  }
  
  public int getOperator() {
    return operator;
  }
  
  public String getOperatorAsString() {
    switch (getOperator()) {
    case INTERSECT  : return "intersect";
    case EXCEPT      : return "except";
    default          : assert false; return "UnknownOperator";
    }
  }
  
  public void setOperator(int operator) {
    assert (operator == INTERSECT ||
            operator == EXCEPT);
    this.operator = operator;
  }
  
  public void accept(ExpressionVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
  
  protected String getExpressionDescriptionKey() {
    String baseKey = super.getExpressionDescriptionKey();
    
    // The suffix is the operator's offset from INTERSECT, so INTERSECT (900) gives "_0" and EXCEPT
    // (901) gives "_1", for example a base key K becoming "K_1" for except.
    return baseKey + '_' + Integer.toString(operator - INTERSECT);
  }
  
  public int getExpressionKind() {
    return Expression.INTERSECT_EXCEPT_EXPR;
  }
  
  public Expression _cloneExpression(Expression.CloneContext cloneContext) throws XQueryException {
    IntersectExceptExpr clonedExpr = new IntersectExceptExpr(this.getLeftHandSide()._cloneExpression(cloneContext),
      this.operator,
      this.getRightHandSide()._cloneExpression(cloneContext));
    
    cloneCommonExpressionProperties(cloneContext, this, clonedExpr);
    
    return clonedExpr;
  }
}
