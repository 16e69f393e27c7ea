/*
 * Represents a table function call as a relation in the query algebra, built from the function's
 * metadata and its argument expressions. The constructor stores the arguments and then matches the
 * function name and argument count to tag the node with one built-in identifier, or leaves it at
 * NONE. Columns and keys both come from the metadata: getAllAttributes and getKeys build and cache
 * their lists on first call, while getAttribute builds a fresh node for each lookup. Cloning
 * copies the argument list through the clone map and clears the key cache.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.metadata.FunctionMetaData;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableFunction extends Expression implements Relation
{
	/**
	 * Value of the built-in identifier when the name and argument count match none of the
	 * recognized functions.
	 */
	public static final int NONE = -1;

    public static final int SQS_NODES = 5;
    public static final int DB2_XMLTABLE = 6;
    public static final int ORA_XMLTABLE = 7;
    
	/**
	 * Function metadata 
	 */
	private final FunctionMetaData _functionMetadata; 

	protected List _attributes;

	/**
	 * The keys for this table.
	 */
	protected List _keys = null;
	
	/**
	 * A vector containing the arguments of the table function;
	 */
	protected List _arguments = null;

	/*
	 * Identifier of the built-in table function this table function
	 * corresponds to, NONE otherwise.
	 */
	private int _builtInFunctionId = NONE;
	

	/**
	 * Construct a new table function with the given metadata
	 * 
	 */
	public TableFunction (FunctionMetaData functionMetaData, List arguments) 
	{
		assert functionMetaData != null; 
	    _functionMetadata = functionMetaData;
        // Arguments go through setArguments so each one is attached to this node as its parent
        // before the built-in check reads them.
        setArguments(arguments);
        if (_arguments != null && !_arguments.isEmpty())
        {
            // The name and the argument count must both match. For example, "sqs-nodes" with three
            // arguments, or "db2-xmltable" with two, stays at NONE. A null or empty argument list
            // skips the check entirely.
            int argCount = _arguments.size();
	        // Special case if SQS nodes
	        if ( functionMetaData.getFunctionName().equals("sqs-nodes"))
	        {
	            if (argCount == 2)
	            {
		            _builtInFunctionId = SQS_NODES;
	            }
	        }
	        else if ( functionMetaData.getFunctionName().equals("db2-xmltable"))
	        {
	            if (argCount == 3)
	            {
		            _builtInFunctionId = DB2_XMLTABLE;
	            }
	        }
	        else if ( functionMetaData.getFunctionName().equals("ora-xmltable"))
	        {
	            if (argCount == 3)
	            {
		            _builtInFunctionId = ORA_XMLTABLE;
	            }
	        }    
        }
	}

    public int getExpressionKind() 
    {
        return Expression.TABLE_FUNCTION;
    }

	protected synchronized Object clone(Map clones) throws CloneNotSupportedException 
	{
		TableFunction anotherFunction = (TableFunction) super.clone(clones); 
		// clone the arguments
		if(_arguments != null) 
			anotherFunction.setArguments( cloneExprList( _arguments, clones ) );
		// Clearing the key cache makes the copy rebuild its key attributes from the metadata
		// instead of sharing this node's list.
		anotherFunction._keys = null;
		return anotherFunction;
	}
	
	private void setArguments(List argument)
	{
		_arguments = argument;
		this.setThisAsFather(_arguments);
	}
	
	public List getArguments()
	{
		return _arguments;
	}
	
	public Set visibleTableInstances() 
	{
		return null;
	}

	/**
	 * Get the internal table function representation.
	 */
	public FunctionMetaData getFunctionMetadata()
	{
	    return _functionMetadata;
	}

	public List getKeys()
	{
		// The cache is filled only when the metadata reports at least one key. With none, _keys
		// stays null, this method returns null, and the metadata is asked again on the next call.
		if (_keys == null)
		{
			List keys = getFunctionMetadata().getKeys();
			if (keys != null && keys.size() > 0)
			{
				_keys = AlgebraTools.CreateList(keys.size());
				for (int i = 0, size = keys.size(); i < size; ++i)
				{
					com.ellefen.xquery.extractor.metadata.Attribute currAttr = (com.ellefen.xquery.extractor.metadata.Attribute) keys.get(i);
					_keys.add(new Attribute(currAttr));
				}
			}
		}
		
		return _keys;
	}

	/**
	 * Get the table function's schema name.
	 */
	public String getSchemaName() 
	{
        return _functionMetadata!= null? _functionMetadata.getSchemaName(): null;
	}
	
	
	/**
	 * Get the table function's catalog name.
	 */
	public String getCatalogName() 
	{
        return _functionMetadata!= null? _functionMetadata.getCatalogName(): null;        
	}
	
    /**
     * Get internal table function representation name.
     */
    public String getFunctionName() 
    {
        return _functionMetadata!= null? _functionMetadata.getFunctionName(): null;
    }
    
    public int getBuiltInFunctionId()
    {
        return _builtInFunctionId;
    }

	// Inherits doc from Expression
	public String getName() 
	{
		return getFunctionName();
	}
	
	private void checkAttributesList()
	{
		if (_attributes != null)
			return;
		
		int count = _functionMetadata.getAttributeCount();
		_attributes = AlgebraTools.CreateList(count);

		for (int i = 0; i < count; ++i)
		{
			// Each metadata column becomes one TableFunctionAttribute, appended in metadata index
			// order.
			TableFunctionAttribute a = new TableFunctionAttribute(_functionMetadata.getAttribute(i));
			_attributes.add(a);
		}
	}

	public Expression getFirstAttribute()
	{
		assert(false);
		return null;
	}

	public List getAllAttributes()
	{
		checkAttributesList();
		return _attributes;
	}

	public Expression getAttribute(String attrName)
	{
		// Names are compared exactly and case-sensitively. A hit returns a new node rather than
		// the one cached by getAllAttributes, and no match returns null.
		int count = _functionMetadata.getAttributeCount();

		for (int i = 0; i < count; ++i)
		{
			com.ellefen.xquery.extractor.metadata.Attribute attr = _functionMetadata.getAttribute(i);
			if (attr.getColumnName().equals(attrName))
				return new TableFunctionAttribute(attr);
		}
		return null;
	}

	public boolean replaceChild(Expression expression, Expression replacement) 
	{
		// Only the argument expressions are children, so the replacement is searched for in that
		// list alone.
		return replaceChildInList(_arguments, expression, replacement);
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
