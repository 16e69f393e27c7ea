package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.metadata.TableCollectionMetaData;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal metadata tree representation for table and view instances.
 */
public class Table extends Expression implements Relation {
	
	/**
	 * Metadata of the table.
	 */
	protected TableCollectionMetaData _tableCollectionMetaData; 

	/**
	 * Filled on first use by checkAttributesList and null until then.
	 */
	protected List _attributes;

	/**
	 * The keys for this table.
	 */
	protected List _keys = null;
	
	/**
	 * The keys for this table, for the query at hand.
	 */
	protected List _usedKeysAttributeList = null;

	/**
	 * Construct a new table with the given metadata
	 * 
	 */
	public Table (TableCollectionMetaData tableMetaData) 
	{
		setTableCollectionMetaData(tableMetaData);
	}

	protected synchronized Object clone(Map clones) throws CloneNotSupportedException 
{
		Table anotherTable = (Table) super.clone(clones); 
		// no children
		return anotherTable;
	}

	public TableCollectionMetaData getTableCollectionMetaData()
	{
		return _tableCollectionMetaData;
	}

	/**
	 * Set the table metadata to the given value. The table metadata
	 * must not be null.
	 * 
	 */
	public void setTableCollectionMetaData(TableCollectionMetaData tableCollMetaData) 
	{
		assert(tableCollMetaData != null); // TableMetaData cannot be null
		_tableCollectionMetaData = tableCollMetaData;
	}
	
	/**
	 * Builds _attributes only once, with one Attribute node per metadata column in metadata order.
	 * Later calls return at once, so the list is not rebuilt if setTableCollectionMetaData changes
	 * the metadata afterwards.
	 */
	private void checkAttributesList()
	{
		if (_attributes != null)
			return;
		
		int count = _tableCollectionMetaData.getAttributeCount();
		_attributes = AlgebraTools.CreateList(count);

		for (int i = 0; i < count; ++i)
		{
			Attribute a = new Attribute(_tableCollectionMetaData.getAttribute(i));
			_attributes.add(a);
		}
	}


	// Inherits doc from Expression
	public String getName() 
	{
		return getTableName();
	}
	
	/**
	 * Get the internal table representation name.
	 */
	public String getTableName() 
	{
		return _tableCollectionMetaData.getTableName();
	}
	

	/**
	 * Get the table's schema name.
	 */
	public String getSchemaName() 
	{
		return _tableCollectionMetaData.getSchemaName();
	}
	
	
	/**
	 * Get the table's catalog name.
	 */
	public String getCatalogName() 
	{
		return _tableCollectionMetaData.getCatalogName();
	}

	public Set visibleTableInstances() 
	{
		return null;
	}

	public List getKeys()
	{
		// Wrapped keys are cached after the first non-empty result. When the metadata has null or
		// no keys, _keys stays null, so each call looks again and returns null.
		if (_keys == null)
		{
			List keys = this.getTableCollectionMetaData().getKeys();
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
	
	public Expression getFirstAttribute()
	{
		// Callers must not ask a table for a single first attribute. With assertions disabled this
		// returns null.
		assert(false);
		return null;
	}
	
	public List getAllAttributes()
	{
		checkAttributesList();
		return _attributes;
	}

	/**
	 * Each call builds a new Attribute node, separate from the entries of getAllAttributes. The
	 * column name must match exactly, and null is returned when none does.
	 */
	public Expression getAttribute(String attrName)
	{
		int count = _tableCollectionMetaData.getAttributeCount();

		for (int i = 0; i < count; ++i)
		{
			com.ellefen.xquery.extractor.metadata.Attribute attr = _tableCollectionMetaData.getAttribute(i);
			if (attr.getColumnName().equals(attrName))
				return new Attribute(attr);
		}
		return null;
	}

	/**
	 * Builds a quoted, dot-separated name for messages, leaving out a null or empty catalog or
	 * schema. For example, catalog C, schema S and table T give "C.S.T", and table T alone gives
	 * "T".
	 */
	public String getTableNameErrorLogging()
	{
		String name = "\"";
		if(getCatalogName() != null && !getCatalogName().equals("")) name += getCatalogName() + ".";
		if(getSchemaName() != null && !getSchemaName().equals("")) name += getSchemaName() + ".";
		name +=  getTableName();
		return name + "\"";
	}
	
	/**
	 * Replaces the cached key list. Passing null makes getKeys rebuild it from the metadata on its
	 * next call.
	 */
	public void setKeys(List keys)
	{
		_keys = keys;
	}

	/**
	 * getExpressionKind()
	 * 
	 * @return A constant representing the kind of the expression that this
	 *         instance represents.
	 */
	public int getExpressionKind() 
	{
		return Expression.TABLE;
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
