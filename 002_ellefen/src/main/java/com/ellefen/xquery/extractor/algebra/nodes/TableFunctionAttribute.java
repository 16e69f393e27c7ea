package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

/**
 * 
 *  Table function column representation
 * 
 */
public class TableFunctionAttribute extends Expression {
	
	/**
	 * The metadata for the column represented by this tableFunction attribute.
	 */
	private com.ellefen.xquery.extractor.metadata.Attribute _attribute = null;

	/**
	 * The metadata column is stored by reference, and no copy is made.
	 */
	public TableFunctionAttribute(com.ellefen.xquery.extractor.metadata.Attribute attr) 
	{
		setAttribute(attr);
	}

	public com.ellefen.xquery.extractor.metadata.Attribute getAttributeMetaData() 
	{
		return _attribute;
	}

	public void setAttribute(com.ellefen.xquery.extractor.metadata.Attribute attr) 
	{
		_attribute = attr;
	}


	/**
	 * Needs the metadata to be set first, because a null attribute makes this throw a
	 * NullPointerException.
	 */
	public String getName() 
	{	
		return _attribute.getColumnName(); 
	}
	/**
	 * getExpressionKind()
	 * 
	 * @return A constant representing the kind of the expression that this
	 *         instance represents.
	 */
	public int getExpressionKind() 
	{
		return Expression.TABLE_FUNCTION_ATTRIBUTE;
	}
	
	public void accept(SqlFragment sqlFragment, GenerateSqlVisitor visitor) throws XQueryException
	{
		visitor.visit(sqlFragment, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException
	{
		visitor.visit(this);
	}
}
