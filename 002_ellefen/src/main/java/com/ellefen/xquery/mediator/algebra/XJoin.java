/*
 * Joins the data of a left and a right branch, with an optional predicate expression; storage of
 * the children and predicate and most variable work sit in XJoinOperator. Both constructors and
 * calculateVariables assert that no variable declared by the left branch is among the right
 * branch's external variables. Cloning clones both children and, when present, the predicate.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.XQueryException;

/**
 * A join operator joins the data from two branches, left and right, using a predicate.
 */
public class XJoin extends XJoinOperator
{
  /**
   * Creates a join operator with the specified predicate expression.
   */
  XJoin (Expression expr, XOperator left, XOperator right) throws XQueryException
  {
    super (expr, left, right);
    // None of the left child's declared variables may appear among the right child's external
    // variables.
    assert (SetUtility.intersectIsEmpty (left.getAllDeclaredVariables (),
                                         right.getAllExternalVariables ()));
  }

  /**
   * Creates a join operator without a predicate expression.
   */
  XJoin (XOperator left, XOperator right) throws XQueryException
  {
    super (left, right);
    assert (SetUtility.intersectIsEmpty (left.getAllDeclaredVariables (),
                                         right.getAllExternalVariables ()));
  }
  
  public void calculateVariables() throws XQueryException
  {
    // The same rule is checked again on every recalculation, before the superclass computes the
    // variables.
    assert (SetUtility.intersectIsEmpty (getLeftChild().getAllDeclaredVariables (),
                                         getRightChild().getAllExternalVariables ()));
    super.calculateVariables();
  }
    
  public void accept (final AlgebraVisitor algVis) throws XQueryException
  {
    algVis.visit (this);
  }

  public int getOperatorKind()
  {
    return XOperator.XJOIN;
  }
  
  public String toString()
  {
    if (getExpression()!=null)
      return "XJoin (" + getExpression().toString() + ")";
    else
      return "XJoin ()";
  }  
  
  public XOperator cloneOperator() throws XQueryException
  {
    XOperator leftChild = getLeftChild().cloneOperator();
    XOperator rightChild = getRightChild().cloneOperator();
    XJoin op;
    // The constructor is chosen by whether a predicate exists, so a join without one stays without
    // one in the clone and prints as "XJoin ()".
    if (this.getExpression()!=null){
      Expression expr = this.getExpression().cloneExpression();
      op = new XJoin(expr, leftChild, rightChild);
    } else {
      op = new XJoin(leftChild, rightChild);
    }
    cloneCommonProperties(op);
    cloneCommonProperaties(op);
    return op;
  }

/**
 * Converts ClassNotFoundException into NoClassDefFoundError with the cause attached, leaving
 * callers no checked exception.
 */
static Class classForName(String className) {
try {
return Class.forName(className);
} catch (ClassNotFoundException x) {
throw (NoClassDefFoundError) new NoClassDefFoundError().
initCause(x);
}
}


}
