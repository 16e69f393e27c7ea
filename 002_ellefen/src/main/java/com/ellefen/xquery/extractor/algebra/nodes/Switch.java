/*
 * Holds a switch operand and a list of value sub-expressions, one per branch. Cloning copies the
 * operand and each list element through the shared mappings. replaceChild tries the operand first
 * and otherwise searches the list. An extra integer kind is stored and returned unchanged.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;

/*
* Iterative 'if/then/else' sub-queries (one child per branch).
*
*/
public final class Switch extends Expression
{
   protected Expression _switchExpr;
   protected List       _values;	
   /**
    * Set only through setXType and read only through getXType.
    */
   private int         _xType;
	
   public Switch(Expression switchExpr, List values)
    {
     setSwitchExpr(switchExpr);
     setValues(values);
    }

   protected synchronized Object clone(Map mappings) throws CloneNotSupportedException
    {
     Switch _switch = (Switch) super.clone(mappings);
	
     _switch.setSwitchExpr((Expression) getSwitchExpr().clone(mappings));
     // The values list is rebuilt from clones of its elements, so the copy and the original share
     // no value nodes.
     _switch.setValues   (cloneExprList(getValues(), mappings));
     return _switch; 
    }
   
   public Expression getSwitchExpr()
    {
     return _switchExpr;
    }
   
   /** Sets the `switch` operand.
   * 
   * @param switchExpr is the new switch expression
   *
   */  
   
   public void setSwitchExpr(Expression switchExpr)	
    {	
	 _switchExpr = switchExpr;
    }
   
   public List getValues()
    {
     return _values;
    }
   
   /** Sets the `Values` of the 'Switch' operator.
   * 
   * @param values is the new 'Values' list.
   *
   */  

   public void setValues(List values)
    {
     // Each element's parent link is set to this node through setThisAsFather before the list is
     // stored.
     setThisAsFather(values); 
     _values = values;
    }
 
   public boolean replaceChild(Expression oldChild, Expression newChild)
    {
	
     boolean replaced = false;
	
     // The operand is compared with equals first. If oldChild equals the operand, only the operand
     // is replaced, and any equal element in the values list is left untouched.
     if (getSwitchExpr().equals(oldChild))
      {
       setSwitchExpr(newChild);
       replaced = true;
      }
     else replaced = replaceChildInList(_values, oldChild, newChild);
     return replaced;
    }
	
   public int getExpressionKind()
    {
     return Expression.SWITCH;
    }
	
   public void accept(SqlFragment sqlTree, GenerateSqlVisitor visitor) throws XQueryException
    {
        visitor.visit(sqlTree, this);
    }
	
   public void accept(AlgebraVisitor visitor) throws XQueryException
    {
     visitor.visit(this);
    }

   /**
    * The value is stored without any range check.
    */
   public void setXType(int xType)
        {
    	  _xType = xType;
        }
          
   public int getXType()
        {
          return _xType;
        }

}
