/*
 * Represents an instance-of test, pairing the inherited operand expression with the sequence type
 * it is checked against. The sequence type is required, and cloning clones the operand first, then
 * the type.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class InstanceofExpr extends UnaryExpression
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
  private SequenceType sequenceType;
  
  public InstanceofExpr(Expression expression, SequenceType sequenceType) {
    super(expression);
    this.setSequenceType(sequenceType);
  }
    
  public SequenceType getSequenceType() {
    return sequenceType;
  }
  
  public void setSequenceType(SequenceType newSequenceType) {
    // A null sequence type is rejected by assertion; the operand is validated by the superclass
    // constructor.
    assert newSequenceType != null;
    expressionPropertyChanged(this.sequenceType, newSequenceType);
    this.sequenceType = newSequenceType;
  }
  
  public void accept(ExpressionVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
  
  public int getExpressionKind() {
    return Expression.INSTANCEOF_EXPR;
  }
  
  public Expression _cloneExpression(Expression.CloneContext cloneContext) throws XQueryException {
    Expression innerExpr          = this.getExpression()._cloneExpression(cloneContext);
    // The cast is needed because _cloneExpression is declared to return a plain Expression.
    SequenceType  outerSequenceType = (SequenceType)sequenceType._cloneExpression(cloneContext);
    
    InstanceofExpr clonedExpr = new InstanceofExpr(innerExpr, outerSequenceType);
    
    cloneCommonExpressionProperties(cloneContext, this, clonedExpr);
    
    return clonedExpr;
  }    
}
