/*
 * Holds one schema's settings and writes them as a schema element with optional name, alias and
 * targetNamespace attributes, followed by its included table names. Child configurations are
 * written in two passes over the name map, so all tables come before all table functions whatever
 * order they were added in.
 */
package com.ellefen.xquery.config;

import com.ellefen.xquery.util.XMLWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

/**
 * <code>SchemaConfig</code> stores the configuration information
 * for each schema.
 *
 */

public class SchemaConfig extends ConfigFilter
{
	/**
	 * <code>SchemaConfig</code>'s Constructor
	 **/
	public SchemaConfig(String name, String alias, String namespace) {
		super(name, alias);
		// A null namespace makes getTargetNamespace fall back to the parent's value, but serialize
		// writes only a namespace set here.
		setTargetNamespace(namespace);
	}
	
	
	/**
	 * Serialize the schema config object.
	 */
	public void serialize( XMLWriter  writer ) throws java.io.IOException
	{
	   // schema attributes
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
	      writer.writeElementStart("schema", props);
	      
	      // serialize includes if any
	      super.serializeIncludes(writer, "table");

	      // first serialize the tables
	      Iterator it = _childrenByName.values().iterator();
	      // Children that are neither TableConfig nor FunctionConfig are skipped by both passes.
	      while(it.hasNext()) { 
	         Object obj = it.next();
	         if( obj instanceof TableConfig )
	         {
	         	TableConfig tc = (TableConfig)obj;
	            tc.serialize( writer );
	         }
	      }

     	// now serialize table functions
	      it = _childrenByName.values().iterator();
	      while(it.hasNext()) { 
	         Object obj = it.next();
	         if( obj instanceof FunctionConfig )
	         {
	            FunctionConfig fc = (FunctionConfig)obj;
	            fc.serialize( writer );
	         }
	      }

	   // finish the schema
	      writer.writeElementEnd();   
	}

}
