package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

/**
 * Node to denote a named inner temp table over a projection.
 */
public class UTempTable extends UnaryAlgebra
{
	private String _name = null;	


	/**
	 * The child must be a projection. The name is kept as given, null included, and getName
	 * returns it.
	 */
	public UTempTable(UnOpProject child, String name)
	{
		super(child);
		setName(name);
	}

	/**
	 * getExpressionKind()
	 * 
	 * @return A constant representing the kind of the expression that this
	 *         instance represents.
	 */
	public int getExpressionKind() 
	{
		return Expression.UTEMP_TABLE;
	}
	
	public void accept(SqlFragment sqlFragment, GenerateSqlVisitor visitor) throws XQueryException
	{
		visitor.visit(sqlFragment, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException
	{
		visitor.visit(this);
	}

	/*
	 * accessor functions
	 */
    public void setName(String name)
    {
        _name = name;
    }
    
    public String getName()
    {
        return _name;
    }
    
	// Only an operand of expression kind 35 is accepted
	public boolean isValidOperand(Expression arg)
	{
		// A null operand is rejected before its kind is read.
		if (arg != null )
		{		
 			switch( arg.getExpressionKind() )
			{
				case Expression.UN_OP_PROJECT:
					return true;
				default:
					break;
			}
		}
		return false;
	}

}
