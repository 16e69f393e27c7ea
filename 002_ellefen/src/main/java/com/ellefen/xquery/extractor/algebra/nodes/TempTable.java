package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Representation of an external temp table referenced by the query 
 *  
 *     In temp tables, the following attributes
 *     can be included:
 *
 *     1. TEMPTABLEATTR: the temp table attribute value
 *     2. TEMPTABLEINST: the temp table instance
 *     3. TEMPTABLEKEY: the temp table key
 *     4. VAR_COLUMN: the variable column
 *
 *     The attribute references are not stored; on request
 *     a new attribute is created and passed back for
 *     inclusion in a relational operator.
 */
public class TempTable extends Expression implements Relation 
{

	private ExternalVariable _externalVariableInfo = null;
	private Expression _tempTableInstancesRef = null; // Pointer to the temptable with the instance we are interested in.
	private List _keys = null;
	/**
	 * Set by the first key build or by setNeedsKeyValue and never cleared. From then on the KEY
	 * column is listed by getAllAttributes.
	 */
	private boolean _needsKeyEntry = false;

	public TempTable (String id, int type, int var, int elements, int tempTableInstancesRef) 
	{
		_externalVariableInfo = new ExternalVariable(id, type, var, elements, tempTableInstancesRef) ;
	}

	public TempTable (ExternalVariable externalVariable) 
	{
		_externalVariableInfo = externalVariable ;
	}

	public TempTable (String id, int type, int var, int elements, int gtempTableInstancesRef, int group) 
	{
		_externalVariableInfo = new ExternalVariable(id, type, var, elements, gtempTableInstancesRef, group) ;
	}
	
	/**
	 * Cached key nodes refer to this table, so the copy drops them and builds its own that point
	 * at the copy.
	 */
	protected synchronized Object clone(Map clones) throws CloneNotSupportedException 
	{
		TempTable anotherTempTable = (TempTable) super.clone(clones);
		anotherTempTable._keys = null;
		return anotherTempTable;
	}
	
	/**
	 * Get the expression which contains the temp table instances I´m interested in
	 */
	public Expression getTempTableInstancesRef()
	{
		return _tempTableInstancesRef;
	}
	
	public void setTempTableInstancesRef(Expression tempTableInstancesRef)
	{
		this._tempTableInstancesRef = tempTableInstancesRef;
		this._keys = null; // Need to recompute the keys
	}
	
	/**
	 * getExpressionKind()
	 * 
	 * @return A constant representing the kind of the expression that this
	 *         instance represents.
	 */

	public int getExpressionKind() 
	{
		return Expression.TEMP_TABLE;
	}

	public Set visibleTableInstances() 
	{
		return null;
	}
	
	/**
	 * INSTANCE is a key when an instances ref is set or the var type is 5, and KEY is a key unless
	 * the var type is 5. So type 5 yields only INSTANCE, and other types without a ref yield only
	 * KEY. Building the list also marks the keys as used.
	 */
	public List getKeys()
	{
		if (_keys == null)
		{
			_needsKeyEntry = true;
			_keys = AlgebraTools.CreateList(2);
			if(this.getTempTableInstancesRef() != null || this._externalVariableInfo._varType == ExternalVariable.INTERNAL_BATCH_ITERATION)
			{
				_keys.add(new TempTableAttribute(this, TempTableAttribute.INSTANCE_COLUMN));
			}	
			if (this._externalVariableInfo._varType != ExternalVariable.INTERNAL_BATCH_ITERATION)
			{
				_keys.add(new TempTableAttribute(this, TempTableAttribute.KEY_COLUMN));
			}
		}
		
		return _keys;
	}

	/**
	 * Marks the key column of the temp table as used.
	 */
	public void setNeedsKeyValue()
	{
		_needsKeyEntry = true;
	}

	public boolean keysAreUsed()
	{
		return _needsKeyEntry;
	}

	public Expression getFirstAttribute()
	{
		assert(false);
		return null;
	}

	/**
	 * Fresh nodes are returned in the order VAR, VALUE (not for var type 5), INSTANCE (batch
	 * variables only), then KEY (only once keys are used). For example, var type 5 with keys used
	 * gives VAR, INSTANCE, KEY.
	 */
	public List getAllAttributes()
	{
		List atts = AlgebraTools.CreateList(4);
		atts.add(new TempTableAttribute(this, TempTableAttribute.VAR_COLUMN));
		if(this._externalVariableInfo._varType != ExternalVariable.INTERNAL_BATCH_ITERATION )
			atts.add(new TempTableAttribute(this, TempTableAttribute.VALUE_COLUMN));
		if(this.isBatchVariable() )
			atts.add(new TempTableAttribute(this, TempTableAttribute.INSTANCE_COLUMN));
		if(this.keysAreUsed())
			atts.add(new TempTableAttribute(this, TempTableAttribute.KEY_COLUMN));
		return atts;
	}

	/**
	 * Builds a new node on each call. For var type 5 only the INSTANCE column can be found by
	 * name. Returns null when no name matches.
	 */
	public Expression getAttribute(String attrName)
	{
		if(this._externalVariableInfo._varType != ExternalVariable.INTERNAL_BATCH_ITERATION && attrName.equals(TempTableAttribute.VALUE_COLUMN_NAME))
		{
			return new TempTableAttribute(this, TempTableAttribute.VALUE_COLUMN);
		}
		if(this._externalVariableInfo._varType != ExternalVariable.INTERNAL_BATCH_ITERATION && attrName.equals(TempTableAttribute.VAR_COLUMN_NAME))
		{
			return new TempTableAttribute(this, TempTableAttribute.VAR_COLUMN);
		}
		if((this.getTempTableInstancesRef() != null || this._externalVariableInfo._varType == ExternalVariable.INTERNAL_BATCH_ITERATION) && attrName.equals(TempTableAttribute.INSTANCE_COLUMN_NAME))
		{
			return new TempTableAttribute(this, TempTableAttribute.INSTANCE_COLUMN);
		}
		if(this._externalVariableInfo._varType != ExternalVariable.INTERNAL_BATCH_ITERATION && this.keysAreUsed() && attrName.equals(TempTableAttribute.KEY_COLUMN_NAME))
		{
			return new TempTableAttribute(this, TempTableAttribute.KEY_COLUMN);
		}
		return null;
	}

	/**
	 * This is the same condition that puts the INSTANCE column into the key list.
	 */
	public boolean isBatchVariable()
	{
		return this.getTempTableInstancesRef() != null || this._externalVariableInfo._varType == ExternalVariable.INTERNAL_BATCH_ITERATION;
	}

	public void accept(SqlFragment sqlFragment, GenerateSqlVisitor visitor) throws XQueryException
	{
		visitor.visit(sqlFragment, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException
	{
		visitor.visit(this);
	}

	public ExternalVariable getExternalVariable()
	{
		return _externalVariableInfo ;
	}

	/**
    * @return true if specified quantifier is a valid quantifier for this TempTable.
    */
	public boolean isValidQuantifier( int quantifier )
	{
		// Without an instances ref only quantifiers 2 and 3 are accepted. With a ref, any value is
		// accepted.
		if(this._tempTableInstancesRef == null)
		{
			if(quantifier != 2 && quantifier != 3){
				return false;
			}
		}
		return true;
	}
}
