package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a join, in other words an operator
 * generating a set of tuples resulting from the composition
 * of many tuple sets.
 * 
 * <p>
 * This class holds two fields: <CODE>OperandList</CODE> and <CODE>PredicateList</CODE>.
 * The <CODE>OperandList</CODE> is a list of expressions 
 * generating tuple sets.
 * The <CODE>PredicateList</CODE> is a list of expressions
 * that are the conditions filtering the tuple set resulting 
 * from the join of the sets corresponding to the elements 
 * of the operand list. It can be null.
 * </p>
 *
 * @see AlgebraVisitor
 *
 */
public final class Join extends Expression implements Relation 
{
    /**
     * May be null. Predicates are optional, and addPredicate and addPredicateList create the list
     * only when it is first needed.
     */
    protected List _predicateList;
    protected List _operandList;
    /**
     * Cache for visibleTableInstances. Every method that changes the operand list resets it to
     * null.
     */
    private Set    _visibleTableInstance = null;

   /**
    * Constructor.
    * 
    * @param operands the list of operands.
    * @param predicates the filtering predicate list.
    * 
    */
    public Join(List operands, List predicates)
     {
      setOperandList(operands);
      setPredicateList(predicates);
     }

	/**
	 * Only the operand list starts out empty; the predicate list stays null until a predicate is
	 * added.
	 */
	public Join()
	{
	    _operandList = AlgebraTools.CreateList();
	}

   /**
    * Clones this object, including its two properties.
    * 
    * @param mappings is used to track the correspondance 
    * clones.
    * 
    * @return a new join.
    *  
    */
  
    protected synchronized Object clone(Map mappings) throws CloneNotSupportedException
     {
      Join join =  (Join) super.clone(mappings);
     
      // Both lists are cloned so the copy shares no children with this join. The cached set is
      // dropped so the clone does not return this join's set.
      join.setOperandList  (cloneExprList(getOperandList(), mappings));
      join.setPredicateList(cloneExprList(getPredicateList(), mappings));
      join._visibleTableInstance = null;
      return join;  
     }
    
    /**
    * Returns the filtering predicate list.
    * 
    * @return the filtering predicate list. 
    *  
    */
    public List getPredicateList() 
     {
       return _predicateList;
     }
    
    /**
    * Sets the filtering predicate list.
    * 
    * @param predicates the new filtering predicate list.
    *  
    */
    public void setPredicateList(List predicates)
     {
      // The list is stored before it is checked. A null list passes the check and leaves the join
      // without predicates.
      _predicateList = predicates;
      assert isValidParameterList(predicates);
      setThisAsFather(_predicateList);
     }
    
    /**
    * Adds  <code>predicate</code> to the predicate list.
    *
    * @param predicate the new predicate.
    */

    public void addPredicate(Expression predicate)
    {
      // A null predicate is ignored rather than stored.
      if (null == predicate)
	    return;

      if ( null == _predicateList)
	     _predicateList = AlgebraTools.CreateList(); 
    
      _predicateList.add(predicate);
      predicate.setFather(this);
      assert isValidParameter(predicate);
    }
    
    /**
    * Adds a list of predicates to the predicate list.
    *
    * @param predicates the new predicates.
    */

    public void addPredicateList(List predicates)
    {
      if (null == predicates) 
          return;
     
      if (null == _predicateList) 
           _predicateList = AlgebraTools.CreateList(); 

        // The elements are copied into the existing list; the caller's list object itself is not
        // kept.
        _predicateList.addAll(predicates);
        setThisAsFather(predicates);
       assert isValidParameterList(predicates);
   
    }
   
    /**
    * Returns the list of operands generating the tuple sets
    * composed by the join.
    * 
    * @return the list of operands.
    *  
    */
   
    public List getOperandList() 
     {
      return _operandList;
     }
   
    /**
    * Sets the list of operands generating the tuple sets
    * composed by the join.
    * 
    * @param operands the new operand list.
    *  
    */
    public void setOperandList(List operands) 
     {
      _operandList = operands;
      assert(isValidOperandList(operands));
      setThisAsFather(_operandList);
	  // The operands changed, so the visible-table set has to be rebuilt on the next request.
	  _visibleTableInstance = null;
     }   

   /**
    * Adds <code>operands</code> to the operand list.
    *
    * @param operands the new operands.
    */

    public void addOperandList(List operands)
    {
      if (null != operands)
	  {
	    if (null == _operandList) 
 	     	 _operandList = AlgebraTools.CreateList(); 
	     assert(isValidOperandList(operands));
	     setThisAsFather(operands);
	     _operandList.addAll(operands);
	  }
        // The cache is reset even when operands is null and nothing was added.
        _visibleTableInstance = null;
    }

    public void addOperand(Expression operand)
     {
	   if (null == operand)
	    return;

       if ( null == _operandList)
	      _operandList = AlgebraTools.CreateList(); 

        assert(isValidOperand(operand)) : "Invalid operand " + operand;
	   _operandList.add(operand);
       operand.setFather(this);
	   _visibleTableInstance = null;
     }

    public Set visibleTableInstances()
    {
       // The same Set object is reused across calls. Its contents are replaced on every call, so a
       // set returned earlier changes under its holder.
       if( null == _visibleTableInstance)
	    _visibleTableInstance = new HashSet();
	  
      // The set is cleared just before the emptiness test, so the loop below runs on every call
      // and always reflects the current operands.
      _visibleTableInstance.clear();
      if (_visibleTableInstance.isEmpty())
       {
	     Relation relation = null;

	     for(int i= 0; i < _operandList.size(); i++)
	      {
           // Every operand has to implement Relation; any other operand fails this cast with a
           // ClassCastException.
           relation = (Relation) _operandList.get(i);
	       _visibleTableInstance.addAll(relation.visibleTableInstances());
	      }
       }
      return _visibleTableInstance;
    }

	/**
	 * A join exposes no attributes of its own. This method asserts false, and the two methods
	 * below return null.
	 */
	public Expression getFirstAttribute()
	 {
	  assert false;

     return null;
	 }

	public List getAllAttributes()
	 {
	   return null;
	 }

    public Expression getAttribute(String attributeName)
	 {
	   return null;
	 }
   
   /**
    * Replaces <code>oldChild</code> by <code>newChild</code>,
    * looking first in the filtering predicate list and then
    * in the operand list.
    * 
    * @param oldChild is the element to remove.
    * 
    * @param newChild is its replacement.
    * 
    * @return <code>true</code> if <code>oldChild</code> was found
    * and was succesfully replaced by <code>newChild</code>.
    * <code>false</code> otherwise.
    *  
    */
    public boolean replaceChild(Expression oldChild, Expression newChild) 
     {
      // The predicates are searched first; the operands are searched only when no predicate
      // matched. The assert applies only to a replacement made in the operand list.
      boolean replaced = replaceChildInList(getPredicateList(), oldChild, newChild);
      
      if (!replaced)
       {	
        replaced = replaceChildInList(getOperandList(), oldChild, newChild);
        assert !replaced || isValidOperand(newChild);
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
      return Expression.JOIN;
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
    * Checks the operand list for this operator.
    * Each operand of a non-empty list is examined,
    * so a null or empty list is accepted.
    * 
    * @param  operands is the operand list to check.
    * 
    * @return <code>true</code> if no examined operand is invalid;
    * <code>false</code> otherwise.
    * @see Join#isValidOperand
    */
        
    public boolean isValidOperandList (List operands)
     {
     boolean result = true;
    
     if ( null != operands)
	  if (!operands.isEmpty())
       for (int i = 0, s = operands.size(); i < s && result; i++)
        {
         Expression expr =(Expression) operands.get(i);
         result &= isValidOperand(expr);
        }
     return result;
    }
    
    /**
    * Checks that an operand expression  is valid.
    * 
    * @param  operand is the operand expression to check.
    * 
    * @return <code>true</code> if <code>operand</code>
    * is a valid operand. 
    * <code>false</code>, otherwise.
    *  
    */
    
    public boolean isValidOperand (Expression operand)
     {
     boolean validOperand = false;
      
     // Only kinds 13 and 33 are accepted, and 33 is the kind returned by RenameRelation. A null
     // operand throws here instead of returning false.
     switch (operand.getExpressionKind())
      {
       case Expression.BIN_OP_OUTERJOIN:
       case Expression.RENAME_RELATION:
        validOperand = true;
        break;
       default: 
         break;
     }
    return validOperand;
   }
   
    /**
    * Checks that a parameter expression is valid.
    *
    * @param parameter the parameter expression to check.
    *
    * @return <code>true</code> if <code>parameter</code> 
    * is a valid non-null boolean expression; 
    * <code>false</code> otherwise.
    *
    */
    
    public boolean isValidParameter(Expression parameter)
     {
      if (null != parameter) 
          if (Expression.IsBooleanExpression(parameter))
               return true;
      return false;
     }
    
    /**
    * Checks that a parameter list is valid: it does not contain
    * a <code>null</code> element and each element is a valid
    * boolean expression.
    *
    * @param parameterList is the expression list to check.
    *
    * @return <code>true</code> if <code>parameterList</code> 
    * is null, empty or a valid Boolean list; <code>false</code> otherwise.
    *
    */
    public boolean isValidParameterList(List parameterList)
     {
      // Null and empty lists are valid. The loop stops at the first predicate that fails the
      // check.
      if (null == parameterList) 
       return true;
     
      boolean validParams = true;
      if ( !parameterList.isEmpty())
       for (int i = 0, s = parameterList.size(); i < s && validParams; i++)
         validParams &= isValidParameter(
    		      								(Expression) parameterList.get(i));
      return validParams;
   }
}
