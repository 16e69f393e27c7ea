/*
 * Holds the metadata of one table-valued function as exposed in the XML view. This covers its
 * catalog, schema, function and alias names, its XML type names, an ordered attribute list with a
 * separate list of key attributes, and links to its catalog and schema collections. An instance
 * starts unloaded, and the loader appends attributes and then marks it complete or invalid. The
 * catalog and schema names become available only after the matching collection setter runs.
 * Namespace and source-name lookups go to the owning ExtractorMetaData.
 */
package com.ellefen.xquery.extractor.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The class encapsulating the defintion of a function(table) in an xml schema.
 */
public class FunctionMetaData implements com.ellefen.xquery.metadata.FunctionMetaData
{
    public String getCatalogName()
    {
        return( _catalogName );
    }

    public String getSchemaName()
    {
        return( _schemaName );
    }

    public String getFunctionName()
    {
        return( _functionName );
    }

    public String getResultSetName()
    {
        return( _resultsetName );
    }
    
    public void setResultSetName( String name )
    {
        _resultsetName = name;
    }
    
    /**
     * Returns the alias passed to the constructor as namePrefix, not the function name.
     */
    public String getName()
    {
        return( _aliasName );
    }

    void setXMLTypeName( String name )
    {
        _xmlTypeName = name;
    }
    
    public String getXMLTypeName()
    {
        return( _xmlTypeName );
    }

    void setXMLRowTypeName( String name )
    {
        _xmlRowName = name;
    }
    
    public String getXMLRowTypeName()
    {
        return( _xmlRowName );
    }

    void setXMLName( String name )
    {
        _xmlName = name;
    }

    public String getXMLName()
    {
        return( _xmlName );
    }

    /**
     * Sets the key flag even when attr is already listed. Presence is tested by identity, so a
     * different Attribute object with the same name is added as a second key.
     */
    void addKey( Attribute attr )
    {
        attr.setKey( true );
        for( Iterator iter = _keys.iterator(); iter.hasNext(); )
        {
            if( attr == (Attribute)iter.next() )
            {
                // Already in list
                return;
            }
        }
        // Not in list so add it
        _keys.add( attr );
    }

    public List getKeys()
    {
        return( _keys );
    }
    
    /**
     * Delegates to the schema collection, so setSchemaCollectionMetaData must be called first.
     */
    public int getElementFormDefault()
    {
        return( _schemaCollectionMetaData.getElementFormDefault() );
    }
    
    public boolean isComplete()
    {
        return( (_state == STATE_COMPLETE) );
        
    }

    boolean isUnloaded()
    {
        return( (_state == STATE_UNLOADED) );
        
    }

    boolean isInvalid()
    {
        return( (_state == STATE_INVALID) );
        
    }
    
    /**
     * The only legal move is from unloaded, and it is checked only under assertions; without them
     * a later call overwrites the state.
     */
    void setComplete()
    {
        assert(_state == STATE_UNLOADED);
        _state = STATE_COMPLETE;
    }
    
    void setInvalid()
    {
        assert(_state == STATE_UNLOADED);
        _state = STATE_INVALID;
    }
    
    /**
     * Empties both lists but leaves the state, and the key flags on the removed attributes, as
     * they were.
     */
    void clear()
    {
        _attributes.clear();
        _keys.clear();
    }
    
    /**
     * Key membership comes from the flag at append time; an attribute flagged later reaches _keys
     * only through addKey. There is no duplicate check, so appending the same object twice lists
     * it twice.
     */
    void appendAttribute( Attribute attr )
    {
        // Add attr to table list of attributes
        _attributes.add( attr );

        // Keep track of keys in a collection so
        // list of keys is easy to get
        if( attr.isKey() )
            _keys.add( attr );
    }
    
    /**
     * Linear, case-sensitive search on getName, which is the XML name; the first match wins and
     * null means no match.
     */
    public Attribute getAttribute( String name )
    {
        Iterator iter = _attributes.iterator();
        while( iter.hasNext() )
        {
            Attribute a = (Attribute)iter.next();
            if( a.getName().equals( name ))
            {
                return( a );
            }
        }
        return( null );
    }
    
    /**
     * Position is zero-based in append order; an index outside 0 to getAttributeCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public Attribute getAttribute( int position )
    {
        return( (Attribute)_attributes.get( position ) );
    }
    
    public int getAttributeCount()
    {
        return( _attributes.size() );
    }
    
    /**
     * The catalog name is copied from the collection here, so getCatalogName returns null until
     * this runs.
     */
    void setCatalogCollectionMetaData( CatalogCollectionMetaData metadata )
    {
        _catalogCollectionMetaData = metadata;
        _catalogName = metadata.getCatalogName();
    }
    
    public CatalogCollectionMetaData getCatalogCollectionMetaData()
    {
        return( _catalogCollectionMetaData );
    }

    void setSchemaCollectionMetaData( SchemaCollectionMetaData metadata )
    {
        _schemaCollectionMetaData = metadata;
        _schemaName = metadata.getSchemaName();
    }
    
    public SchemaCollectionMetaData getSchemaCollectionMetaData()
    {
        return( _schemaCollectionMetaData );
    }
    
    /**
     * Builds a new one-element list on each call; the namespace must be set, as getTargetNamespace
     * requires.
     */
    public Collection getSchemas() {
        // Only the schema of the target namespace is returned.
        Collection schemas = new ArrayList();
        schemas.add(_metadata.getSchema(getTargetNamespace()));
        return schemas;
    }    

    public String getSourceName() {
        return _metadata.getSourceName();
    }
    
    ExtractorMetaData.NameSpace getNamespace() {
        return _targetNamespace;
        
    }
    
    void setNamespace(ExtractorMetaData.NameSpace namespace) {
        _targetNamespace = namespace; 
    }
    
    /**
     * With assertions off, a missing namespace shows up as a NullPointerException.
     */
    public String getTargetNamespace() {
        assert(_targetNamespace != null);
        return _targetNamespace.getName();
    }
        
    /**
     * For example, alias emps, catalog hr, schema dbo and function getEmps give
     * FUNCTION(NAME:emps,TABLE:hr.dbo.getEmps); unset parts print as null.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append( "FUNCTION" );
        buf.append( "(" );
        buf.append( "NAME:" );
        buf.append( _aliasName );
        buf.append( "," );
        buf.append( "TABLE:" );
        buf.append( _catalogName );
        buf.append( "." );
        buf.append( _schemaName );
        buf.append( "." );
        buf.append( _functionName );
        buf.append( ")" );

        return( buf.toString() );
    }
    
    /**
     * fullTableName becomes the function name and namePrefix the alias; the catalog and schema
     * names stay null until the collection setters run.
     */
    public FunctionMetaData( ExtractorMetaData metadata, String fullTableName, String namePrefix )
    {
        _metadata = metadata;
        _functionName = fullTableName;
        _aliasName = namePrefix;
        _attributes = new ArrayList();
        _keys = new ArrayList();
    }
    
    //members
    private ExtractorMetaData       _metadata;
    private ExtractorMetaData.NameSpace              
                                    _targetNamespace = null;
    private String                  _aliasName;
    private String                  _functionName;
    private String                  _resultsetName;
    private String                  _catalogName;
    private String                  _schemaName;
    private ArrayList               _keys;
    private ArrayList               _attributes;
    private CatalogCollectionMetaData
                                    _catalogCollectionMetaData;
    private SchemaCollectionMetaData
                                    _schemaCollectionMetaData;
    private String                  _xmlName;
    private String                  _xmlTypeName;
    private String                  _xmlRowName;
    /**
     * Moves once from STATE_UNLOADED to STATE_INVALID or STATE_COMPLETE, through setInvalid or
     * setComplete.
     */
    private int                     _state = STATE_UNLOADED;
    private static int STATE_UNLOADED = 0;
    private static int STATE_INVALID = 1;
    private static int STATE_COMPLETE = 2;

}
