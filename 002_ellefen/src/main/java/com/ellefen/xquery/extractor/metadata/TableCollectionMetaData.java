/*
 * Holds the metadata for one SQL table, view or synonym exposed as a collection: its source and
 * SQL names, its ordered columns and key columns, its XML names, and links to the owning
 * ExtractorMetaData and its catalog and schema collections. Columns enter through appendAttribute,
 * which also records key columns, or through addKey for keys marked later; clear empties both
 * lists. The catalog and schema setters copy their names, so they must run before toString shows
 * them or getElementFormDefault works. setNamespace must run before getTargetNamespace or
 * getSchemas.
 */
package com.ellefen.xquery.extractor.metadata;

import com.ellefen.xquery.metadata.CollectionMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TableCollectionMetaData implements CollectionMetaData
{
	/**
	 * Codes stored in _type by setType.
	 */
	public static final int TABLE = 0;
	public static final int VIEW = 1;
	public static final int SYNONYM = 2;

	private ExtractorMetaData _metadata;//A pointer to the metadata this collection is part of.
	private ExtractorMetaData.NameSpace _targetNamespace = null;

	private int _type;
	private String _collectionName;
	private String _tableName;// SQL specific
	private String _catalogName;// SQL specific
	private String _schemaName;// SQL specific

	private ArrayList _keys; // the key columns, in the order they were registered.
	private ArrayList _attributes;// the columns associated with this collection.
	private int _id;

	private CatalogCollectionMetaData _catalogCollectionMetaData;
	private SchemaCollectionMetaData _schemaCollectionMetaData;
	// Single row XML bindings.
	private String _xmlName;
	private String _xmlTypeName;
	private String _xmlRowName;

	/**
	 * Stays null until setCachedUniqueIndexInfo is called; this class only stores and returns it.
	 */
	private List _cachedUniqueIndexInfo;

	public TableCollectionMetaData( ExtractorMetaData metadata, String name, String sourceCollectionName, int id, String type)
	{
		_metadata = metadata;
		_tableName = name;
		_collectionName = sourceCollectionName;
		_attributes = new ArrayList();
		_keys = new ArrayList();
		_id = id;
		// An unrecognised type name leaves _type at its default 0, which reads the same as TABLE.
		setType( type);
	}
	public List getCachedUniqueIndexInfo( )
	{
		return _cachedUniqueIndexInfo;
	}
	public void setCachedUniqueIndexInfo( List uniqueIndexInfo)
	{
		_cachedUniqueIndexInfo = uniqueIndexInfo;
	}
	public int getCollectionType()
	{
		// Returns 1 whatever _type holds.
		return 1;
	}
	void clear()
	{
		_attributes.clear();
		_keys.clear();
	}
	void appendAttribute( Attribute attribute)
	{
		_attributes.add( attribute);
		// Keeps _keys a subset of _attributes in registration order; unlike addKey, this does not
		// check for duplicates.
		if (attribute.isKey())
			_keys.add( attribute);
	}
	void setType( int typeNumber)
	{
		_type = typeNumber;
	}
	void setType( String typeName)
	{
		// Matching is exact and case-sensitive, so "view" leaves _type unchanged.
		if ( typeName.equals( "TABLE"))
			_type = TABLE;
		else if ( typeName.equals( "VIEW"))
			_type = VIEW;
		else if ( typeName.equals( "SYNONYM"))
			_type = SYNONYM;
	}
	public int getType()
	{
		return _type;
	}
	public String getCatalogName()
	{
		return _catalogName;
	}
	public String getSchemaName()
	{
		return _schemaName;
	}
	public String getTableName()
	{
		return _tableName;
	}
	public ExtractorMetaData getMetaData()
	{
		return _metadata;
	}
	public String getName()
	{
		return _collectionName;
	}
	void setXMLTypeName( String name)
	{
		_xmlTypeName = name;
	}
	public String getXMLTypeName()
	{
		return _xmlTypeName;
	}
	void setXMLRowTypeName( String name)
	{
		_xmlRowName = name;
	}
	public String getXMLRowTypeName()
	{
		return _xmlRowName;
	}
	void setXMLName( String name)
	{
		_xmlName = name;
	}
	public String getXMLName()
	{
		return _xmlName;
	}
	void addKey( Attribute key)
	{
		// The attribute is flagged as a key even when it is already registered; the duplicate test
		// compares object identity, so a distinct Attribute with the same name is added again, and
		// it is never added to _attributes.
		key.setKey();
		for( Iterator keys = _keys.iterator(); keys.hasNext(); )
		{
			Attribute subKey = (Attribute) keys.next();
			if (key == subKey)
				return ;// already registered
		}
		_keys.add( key);
	}
	public List getKeys()
	{
		// Returns the live list, so callers' changes alter this collection's keys.
		return _keys;
	}
	public int getElementFormDefault()
	{
		return _schemaCollectionMetaData.getElementFormDefault();
	}
	public Attribute getAttribute( String columnName)
	{
		// Linear scan by exact, case-sensitive name; the first match wins, or null if none.
		for( Iterator columns = _attributes.iterator(); columns.hasNext(); )
		{
			Attribute attribute = (Attribute) columns.next();
			if (attribute.getName().equals( columnName))
				return attribute;
		}
		return null;
	}
	public Attribute getAttribute( int index)
	{
		// The index must lie in 0..getAttributeCount()-1, or ArrayList throws
		// IndexOutOfBoundsException.
		return (Attribute) _attributes.get( index);
	}
	public int getAttributeCount()
	{
		return _attributes.size();
	}
	void setCatalogCollectionMetaData( CatalogCollectionMetaData catalogCollectionMetaData)
	{
		_catalogCollectionMetaData = catalogCollectionMetaData;
		_catalogName = catalogCollectionMetaData.getCatalogName();
	}
	public CatalogCollectionMetaData getCatalogCollectionMetaData()
	{
		return _catalogCollectionMetaData;
	}
	void setSchemaCollectionMetaData( SchemaCollectionMetaData schemaCollectionMetaData)
	{
		_schemaCollectionMetaData = schemaCollectionMetaData;
		_schemaName = schemaCollectionMetaData.getSchemaName();
	}
	public SchemaCollectionMetaData getSchemaCollectionMetaData()
	{
		return _schemaCollectionMetaData;
	}
	public Collection getSchemas()
	{
		// Always a one-element list holding the schema registered under the target namespace name.
		Collection schemas = new ArrayList();
		schemas.add( _metadata.getSchema( getTargetNamespace()));
		return schemas;
	}
	public String getSourceName()
	{
		return _metadata.getSourceName();
	}
	public int getID()
	{
		return _id;
	}
	ExtractorMetaData.NameSpace getNamespace()
	{
		return _targetNamespace;
	}
	void setNamespace( ExtractorMetaData.NameSpace target)
	{
		_targetNamespace = target;
	}
	public String getTargetNamespace()
	{
		// The assert is checked only when assertions are enabled; otherwise a missing namespace
		// fails with NullPointerException on the next line.
		assert(_targetNamespace != null);
		return _targetNamespace.getName();
	}
	public String toString()
	{
		StringBuffer result = new StringBuffer();

		// Example: collection "orders", catalog "shop", schema "dbo", table "ORDERS" gives
		// COLLECTION(NAME:orders,TABLE:shop.dbo.ORDERS); an unset catalog prints "null".
		result.append( "COLLECTION(NAME:");result.append( _collectionName);
		result.append( ",TABLE:");result.append( _catalogName);
		result.append( "."); result.append( _schemaName); result.append( ".");result.append( _tableName); result.append(")");
		return result.toString();
	}
	public Object getCollectionPropery(int propertyID)
	{
		// Only property ID 1 is recognised and yields the metadata's getOptionMapSQL2Forest
		// result; every other ID returns null.
		switch(propertyID)
		{
			case 1: return _metadata.getOptionMapSQL2Forest();
		}
		return null;
	}
}
