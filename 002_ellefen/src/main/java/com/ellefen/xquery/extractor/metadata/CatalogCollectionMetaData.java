/*
 * Groups the schema collections of one catalog, stored under the catalog name and an XML name and
 * keyed by each schema's name.
 */
package com.ellefen.xquery.extractor.metadata;

import java.util.Collection;
import java.util.HashMap;

/**
 * Class encapsulating the metadata for a catalog.
 */
class CatalogCollectionMetaData
{
    CatalogCollectionMetaData( String catalogName, String xmlName )
    {
        _catalogName = catalogName;
        _xmlName = xmlName;
    }
    
    String getName()
    {
        return( _xmlName );
    }
    
    String getCatalogName()
    {
        return( _catalogName );
    }

    /**
     * The first schema registered under a name is kept; a later one with the same name is ignored
     * rather than replacing it.
     */
    void addSchema( SchemaCollectionMetaData schema )
    {
        if( !_schemas.containsKey( schema.getSchemaName() ))
        {
            _schemas.put( schema.getSchemaName(), schema );
        }
    }
    
    /**
     * A live view of the map's values, in no defined order.
     */
    Collection getSchemas()
    {
        return( _schemas.values() );
    }
    
    /**
     * Returns the internal map itself, so changes made through it alter this catalog's schemas.
     */
    HashMap getSchemaMapByName()
    {
        return( _schemas );
    }
    
    //members
    private String                  _xmlName;
    private String                  _catalogName;
    private HashMap                 _schemas = new java.util.HashMap();
}
