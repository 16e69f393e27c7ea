/*
 * Wraps a single operand under a non-empty name and acts as a relation whose only visible table
 * instance is the node itself. That set is built on the first request and then cached. Cloning
 * drops the cache, so the copy builds its own set naming the copy, and it records the
 * original-to-copy pair in the mappings. An update kind, -1 until set, marks use as an update
 * operand. The operand check accepts table-like and query-producing kinds.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class RenameRelation extends UnaryAlgebra 
{
    private String   _name;
    /**
     * Holds the cached singleton set containing this node; it stays null until
     * visibleTableInstances first runs.
     */
    private HashSet _visibleTableInstances = null;
    /**
     * The value -1 means setIsOperandOfUpdate has not been called.
     */
    private int     _updateKind            = -1;

    public RenameRelation(Expression operand, String name)
	  {
       super(operand);
       setName(name);
      }
  
	protected synchronized Object clone(Map mappings) throws CloneNotSupportedException
	 {
      RenameRelation  relation = (RenameRelation) super.clone(mappings);
      // The reset keeps the clone from sharing the original's set, which holds the original node;
      // the clone later builds a set naming itself.
      relation._visibleTableInstances = null;

      // Records the original-to-copy pair in the map passed through the whole clone call.
      mappings.put(this, relation);
      return relation;
     }

    public String getName()
     {
      return _name;
     }

    public void setName( String name)
     {
	   assert ((name != null) && ( !name.equals(""))) ;
       _name = name;
     }

    public Set visibleTableInstances()
     {
      // The cache is either unbuilt or holds exactly this node. Join.visibleTableInstances merges
      // these singleton sets across its operands.
      assert(_visibleTableInstances == null) || (_visibleTableInstances.size() == 1) && _visibleTableInstances.contains(this);
	  if (null == _visibleTableInstances)
     	{ 
          _visibleTableInstances = new HashSet();
          _visibleTableInstances.add(this);
		}
      return _visibleTableInstances;
     }
   
   public void setIsOperandOfUpdate(int updateKind)
	{
	 _updateKind = updateKind;
	}
   
   public int getUpdateKind()
	{
	 return(_updateKind);
	}

    public int getExpressionKind()
     {
      return Expression.RENAME_RELATION;  
     }
    
    public void accept(SqlFragment sqlTree, GenerateSqlVisitor visitor) throws XQueryException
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

    public boolean isValidOperand(Expression operand)
     {
     boolean validity = false; 

     // A null operand skips every check, so validity stays false.
     if (operand != null)
      {
       // kind 35 is accepted when the grandfather is of kind 41
       if ( (operand.getExpressionKind() == Expression.UN_OP_PROJECT) &&
            (this.getFather() != null) && 
	        (this.getFather().getFather() != null) &&
	        (this.getFather().getFather().getExpressionKind() == Expression.UN_OP_EXISTS))
	    return true;

       // Any kind not listed here falls to the default branch and is rejected.
       switch(operand.getExpressionKind())
        {
         case Expression.BIN_OP_MERGE:
         case Expression.TABLE:
         case Expression.TEMP_TABLE:
         case Expression.UN_OP_PROJECT: 
         case Expression.UN_OP_AGGREGATE: 
         case Expression.TABLE_FUNCTION:
         case Expression.UTEMP_TABLE:
         case Expression.UTEMP_TABLE_REF: 
         case Expression.XMLQUERYTABLE:
		 {
		  validity = true;
		  break;
		 }
         default: validity = false;
        }
      }
    return validity; 
    }
}
