/*
 * Holds one database schema's tables and functions under its SQL name and mapped XML name. Tables
 * are indexed both by XML name and by database name, and functions by XML name. Adding an entry
 * whose key is already present keeps the first entry. Element form default starts at 0, which the
 * getter's assertion rejects, so it must be set before it is read.
 */
package com.ellefen.xquery.extractor.metadata;

import java.util.Collection;
import java.util.HashMap;

class SchemaCollectionMetaData
{
    private String                           _xmlName;
    private String                           _schemaName;
    private HashMap                          _tablesByXMLName = new HashMap();
    private HashMap                          _tablesByDatabaseName = new HashMap();
    private HashMap                          _functionsByXMLName = new HashMap();
    private int                              _elementFormDefault = 0;
	
	SchemaCollectionMetaData(String sqlName, String mappedName)
	{ 
		_schemaName = sqlName;
		_xmlName = mappedName;
	}
	
    String getName()
    { 
        return _xmlName; 
    }
    
    String getSchemaName()
    { 
        return _schemaName; 
    }
	
	void addTable(TableCollectionMetaData tcmd)
	{
	    // Add into tables information
		int count = 0;
		
	    if (!_tablesByXMLName.containsKey(tcmd.getName()))
	    {
	        _tablesByXMLName.put(tcmd.getName(), tcmd);
	        count++;
	    }
	    
	    if (!_tablesByDatabaseName.containsKey(tcmd.getTableName()))
	    {
	        _tablesByDatabaseName.put(tcmd.getTableName(), tcmd);
	        count++;
	    }

        // Assumes a table's two names are either both new or both already present.
        assert(count == 0 || count == 2);
    }
    
    void addFunction(FunctionMetaData fmd)
    {
        // Add into functions information
        int count = 0;
        
        if (!_functionsByXMLName.containsKey(fmd.getName()))
        {
            _functionsByXMLName.put(fmd.getName(), fmd);
            count++;
        }
    }
    
    /**
     * Returns the live map, so changes by the caller alter this schema's index.
     */
    HashMap getTableMapByDatabaseName()
    {
        return _tablesByDatabaseName;
    }
    
    FunctionMetaData getFunctionByXMLName(String name)
    {
        return (FunctionMetaData) _functionsByXMLName.get(name);
    }
    
    Collection getTables()
    { 
    	// The values view is backed by the map, so later additions appear in it.
    	return _tablesByXMLName.values(); 
    }

    Collection getFunctions()
    { 
        return _functionsByXMLName.values(); 
    }
    
    int getElementFormDefault()
    { 
        assert(_elementFormDefault != 0); 
        return _elementFormDefault; 
    }   
    
    void setElementFormDefault(int format)
    { 
        assert(format != 0); 
        _elementFormDefault = format; 
    }   
}
