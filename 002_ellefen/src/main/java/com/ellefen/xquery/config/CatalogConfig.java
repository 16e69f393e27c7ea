package com.ellefen.xquery.config;

import com.ellefen.xquery.util.XMLWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

/**
 * <code>CatalogConfig</code> stores the configuration
 * for the catalog. <p>
 * Its children are <code>SchemaConfig</code> objects, each of which holds
 * the configuration of its tables and table functions.
 */

public class CatalogConfig extends ConfigFilter
{
   /**
    * Constructor for <code>CatalogConfig</code> which takes catalog name, it's
    * associated alias and the namespace.
    */
   public CatalogConfig(String name, String alias, String namespace) {
      super(name, alias);
      setTargetNamespace(namespace);
   }
   
   /**
    * Check whether the provided schema, or the provided table within it,
    * is excluded or not.
    */
   public boolean isExluded(String schemaName, String tableName) {

      // A schema left out by this catalog's includes excludes every table in it, so the schema
      // check runs before any table lookup.
      if(super.isExluded(schemaName)) { return true; }

		// A schema with no SchemaConfig of its own has no table filter, so all its tables are
		// kept.
		SchemaConfig sc = (SchemaConfig)_childrenByName.get(schemaName);
		if(sc != null) {
			return sc.isExluded(tableName);
		}
		return false;
   }
   
   /**
    * Serialize the catalog config to XML file.
    */
   public void serialize( XMLWriter  writer ) throws java.io.IOException
   {
	   // catalog attributes
	   Properties props = new Properties();
	   props.clear();
	      if(_name != null) {
	         props.put("name", _name);
	      }
	      if(_alias != null) {
	         props.put("alias", _alias);
	      }
	      if(_targetNamespace != null) {
	         props.put( "targetNamespace", _targetNamespace );   
	      }
	      writer.writeElementStart("catalog", props);
	      
	      // include the includes
	      super.serializeIncludes(writer, "schema");

	      // Schemas are written in insertion order of the name map. A later child with a duplicate
	      // name replaced the earlier entry, so that name is written once, at the first one's
	      // position.
	      Iterator it = _childrenByName.values().iterator();
	      while(it.hasNext()) 
	      {
	         SchemaConfig sc = (SchemaConfig)it.next();
	         sc.serialize(writer);
	      }

	   // finish the catalog
	      writer.writeElementEnd();
   }


}
