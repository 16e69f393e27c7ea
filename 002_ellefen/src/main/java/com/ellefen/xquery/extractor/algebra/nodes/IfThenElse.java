package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

/**
* This class represents an if expression.
* <p>
* The <CODE>If</CODE> field is the condition of the If.
* The <CODE>Then</CODE> field is the sub-query corresponding to the
* output of this operator for the tuples matching the condition.
* The <CODE>Else</CODE> field is the <CODE>else</CODE> sub-query,
* corresponding to the output of this operation for tuples failing the condition.
* <p>
*<em>
* Note: the <CODE>If</CODE> field is an instance of
* <CODE>Boolean</CODE>. The <CODE>Then</CODE> and
* <CODE>Else</CODE> fields are instance of
* <CODE>Expression</CODE>.
*</em>
*/
public final class IfThenElse extends Expression
{	
	/**
	 * The condition. Each setter makes this node the father of the child it stores, so all three
	 * children point back here once they are set.
	 */
	protected Expression _if;
    protected Expression _then;  
    protected Expression _else;
    
    /**
    * Constructor.
    *  
    * @param ifExpression is the condition.
    * @param thenExpression is the <code>then</code> sub-query.
    * @param elseExpression the `else` sub-query.
    * 
    */
    public IfThenElse(Expression ifExpression, Expression thenExpression, Expression elseExpression)
     {
      // All three go through the setters, which check the argument (when assertions are enabled)
      // and set its father. A null argument fails with a NullPointerException at setFather even
      // when assertions are disabled.
      setIf(ifExpression);
      setThen(thenExpression);
      setElse(elseExpression);
     }
    
    
    /**
    * Clones this object. The expressions are cloned.
    * For instance, the condition is not the same in the 
    * original and the clone, nor are the <code>then</code> and
    * <code>else</code> subtrees.
    * 
    * 
    * @param mappings map used to track the clone correspondences.
    *  
    */
    protected synchronized Object clone(Map mappings) throws CloneNotSupportedException 
    {
     // Each child is cloned with the same mappings map, so a node shared by several subtrees is
     // tracked across all three calls. The setters then reparent the copies to the clone rather
     // than to this node.
     IfThenElse ite = (IfThenElse) super.clone(mappings);
     ite.setIf  ( (Expression) getIf  ().clone(mappings));
     ite.setThen( (Expression) getThen().clone(mappings));
     ite.setElse( (Expression) getElse().clone(mappings));
     return ite;
    }
    
    
    /**
    * Returns the condition.
    * 
    * 
    * @return the condition.
    *  
    */
    
    public Expression getIf()
     {
      return _if; 
     }
    
    /**
    * Sets the condition.
    * 
    * 
    * @param ifExpression the new condition.
    *  
    */
    
    public void setIf(Expression ifExpression)
     {
       // The check runs only when assertions are enabled; otherwise any non-null expression is
       // stored as the condition.
       assert ( isValidIfExpression(ifExpression)) : "Not a valid if expression: " + ifExpression;
            {
             _if = ifExpression;
             _if.setFather(this);
            }
     }
    
    /**
    * Returns the sub-query returning the data when the
    * condition is met.
    * 
    * 
    * @return the `then` sub-query.
    *  
    */  
    public Expression getThen()
     {
      return _then;
     }
    
    /**
    * Sets the sub-query returning the data when the
    * condition is met.
    * 
    * 
    * @param thenExpression the `then` sub-query.
    *  
    */
    
    public void setThen(Expression thenExpression)
     {
      assert isValidThenExpression(thenExpression);
         {
          _then = thenExpression;
          _then.setFather(this);
         } 
     }
    
    
    /**
    * Returns the `else` sub-query.
    * 
    * 
    * @return the `else` sub-query.
    *  
    */
      
    public Expression getElse()
     {
      return _else;
     }
    
    /**
    * Sets the `else` sub-query.
    * 
    * 
    * @param elseExpression the new `else` sub-query.
    *  
    */
    
    public void setElse(Expression elseExpression)
     {
      assert isValidElseExpression(elseExpression);
      
         {
          _else = elseExpression;
          _else.setFather(this);
         } 
     }
    
    /**
    * Replace the sub-query <code>oldChild</code> with 
    * <code>newChild</code>: either the `If` field,
    * the `Then` field or the `Else` field.
    * <p>
    * In order to be consistent, a valid columnar expression 
    * should replace a columnar expression and a valid row expression
    * should replace a row expression.
    * </p> 
    * 
    * <p>
    * Note: the parent child links are adjusted by the setXxx methods.
    * </p>
    * 
    * @param oldChild is the child to remove.
    * @param newChild is its replacement.
    *  
    *  
    */
     
    public boolean replaceChild(Expression oldChild, Expression newChild)
     {	
	   boolean replaced = false;
	
	   // Children are compared with equals, in the order condition, then, else. Only the first
	   // match is replaced, and nothing changes when no child matches.
	   if ( getIf().equals(oldChild))
	    {
	     setIf(newChild);
	     replaced = true;
	    }
	   else if ( getThen().equals(oldChild))
	        {
	         setThen(newChild);
	         replaced = true;
	        }
	   else if ( getElse().equals(oldChild))
	        {
	         setElse(newChild);
	         replaced = true;
	        }
	  return replaced;	
     }
    
    /**
    * Returns the type constant for the expression.
    * 
    * @return the type constant for the expression.
    *  
    */
     
    public int getExpressionKind()
     {
      // Kind 15 tells this node apart from the other node classes here, for example Join (16) and
      // Switch (55).
      return Expression.IF_THEN_ELSE;
     }
    
    /**
    * Calls the <code>visit</code> method in the
    * visitor used to generate a simple form of SQL for debugging purposes.   
    * 
    * @param sqlTree the representation of the current SQL variant.
    * @param visitor is the abstract visitor called.
    *  
    */
    
    public void accept(SqlFragment sqlTree, GenerateSqlVisitor visitor)
        throws XQueryException
    {
        visitor.visit(sqlTree, this);
    }

    /**
    * Calls the <code>visit</code> method of the Expression Visitor objects.
    * 
    * @param visitor an Expression Visitor object.
    *  
    */
    
    public void accept (AlgebraVisitor visitor) throws XQueryException
     {
      visitor.visit(this);
     }

    
    /**
    * Checks that the condition representing the input expression is valid.
    * 
    * @param  ifExpression is the condition expression to check.
    * 
    * @return <code>true</code> if <code>ifExpression</code>
    * is a valid condition, that is if it is a non-null
    * Boolean expression. 
    * <code>false</code>, otherwise.
    *  
    */
        
    public boolean isValidIfExpression(Expression ifExpression)
     {
      // A null condition is rejected before the boolean check is called.
      if (null != ifExpression)
         return Expression.IsBooleanExpression(ifExpression);
      else
       return false;
     }
    
    /**
    * Checks that the expression corresponding to the
    * `Then` sub-query is valid.
    * 
    * @param  thenExpression is the `then` sub-query.
    * 
    * @return <code>true</code> if <code>thenExpression</code>
    * is a valid `then` sub-query, that is if it is a non-null
    * expression or a one-column query.
    * <code>false</code>, otherwise.
    *  
    */
       
    public boolean isValidThenExpression(Expression thenExpression)
     {
      // The then and else branches accept the same shapes: any expression, or a one-column query.
      if (null != thenExpression)
         return Expression.IsOneColumnQuery(thenExpression) || 
                Expression.IsExpression(thenExpression);
      else
       return false;
     
     }
    
    /**
    * Checks that the expression corresponding to the
    * `Else` sub-query is valid.
    * 
    * @param  elseExpression is the `else` sub-query.
    * 
    * @return <code>true</code> if <code>elseExpression</code>
    * is a valid `else` sub-query, that is if it is a non-null
    * expression or a one-column query.
    * <code>false</code>, otherwise.
    *  
    */
         
    public boolean isValidElseExpression(Expression elseExpression)
     {
      if (null != elseExpression)
         return Expression.IsOneColumnQuery(elseExpression) ||
                Expression.IsExpression(elseExpression);
      else
       return false;
     }

}
