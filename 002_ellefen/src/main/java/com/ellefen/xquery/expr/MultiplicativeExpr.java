/*
 * Represents a binary multiplicative expression: two operand expressions, held by
 * LeftRightHandSideExpression, joined by one of four operators (*, div, idiv or mod). The operator
 * code selects the printed symbol and a suffix for the description key, and cloning copies both
 * operands while keeping the same operator.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class MultiplicativeExpr extends LeftRightHandSideExpression
{
   /**
    * The codes are consecutive from MULTIPLY, so operator - MULTIPLY ranges from 0 to 3.
    */
   public static final int MULTIPLY = 700;
   public static final int DIV = 701;
   public static final int IDIV = 702;
   public static final int MOD = 703;
   
   private int operator;
   
   public MultiplicativeExpr(Expression leftHandSide, int operator, Expression rightHandSide)
   {
      super(leftHandSide, rightHandSide);
      
      setOperator(operator);
   }
   
   public int getOperator()
   {
      return operator;
   }
   
   public String getOperatorAsString()
   {
      String operatorString;
      
      switch(getOperator())
      {
      case(MULTIPLY):
         operatorString = "*";
         break;
      case(DIV):
         operatorString = "div";
         break;
      case(IDIV):
         operatorString = "idiv";
         break;
      case(MOD):
         operatorString = "mod";
         break;
      default:
         assert (false);
         operatorString = "UnknownOperator";
      }
      
      return operatorString;
   }
   
   public void setOperator(int value)
   {
      // This is checked only when assertions are enabled.
      assert (value == MULTIPLY || value == DIV || value == IDIV || value == MOD);
      operator = value;
   }   

   public void accept(ExpressionVisitor visitor) throws XQueryException
   {
      visitor.visit(this);
   }
   
   protected String getExpressionDescriptionKey()
   {
      String key = super.getExpressionDescriptionKey();
      // For example, IDIV gives 702 - 700 = 2, which appends "_2" to the base key.
      key = key + '_' + Integer.toString(operator - MULTIPLY);
      return key;
   }
   
   public int getExpressionKind()
   {
      return Expression.MULTIPLICATIVE_EXPR;
   }
   
   public Expression _cloneExpression(CloneContext context) throws XQueryException
   {
      // The left operand is cloned before the right one, so any state kept in the context sees the
      // operands in source order.
      Expression copyLeftHandSide = getLeftHandSide()._cloneExpression(context);
      Expression copyRightHandSide = getRightHandSide()._cloneExpression(context);
      
      MultiplicativeExpr copy = new MultiplicativeExpr(copyLeftHandSide, operator, copyRightHandSide);

      cloneCommonExpressionProperties(context, this, copy);
      
      return copy;
   }

}
