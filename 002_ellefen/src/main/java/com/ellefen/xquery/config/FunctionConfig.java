package com.ellefen.xquery.config;

import com.ellefen.xquery.util.XMLWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

/**
 * <code>FunctionConfig</code> stores the configuration information
 * for each table function.
 *
 */

public class FunctionConfig extends ConfigFilter
{


	/**
	 * Constructor taking the function name, its alias and the namespace.
	 */
	public FunctionConfig(String name, String alias, String namespace) {
		super(name, alias);
		setTargetNamespace(namespace);
	}



	/**
	 * Serialize the function config object.
	 */
	public void serialize( XMLWriter  writer ) throws java.io.IOException
	{
		// table function attributes
		Properties props = new Properties();
		props.clear();
		props.put("name", _name);
		// The alias is always written here, even when it equals the name.
		props.put("alias", _alias);
		if(_targetNamespace != null) {
			props.put( "targetNamespace", _targetNamespace );   
		}
		writer.writeElementStart("tableFunction", props);

		// Every child is cast to TableConfig, so a function may hold only TableConfig children.
		// Each one is written as a result set, in insertion order.
		Iterator it = _childrenByName.values().iterator();
		while(it.hasNext()) 
		{ 
			TableConfig tc = (TableConfig)it.next();
			tc.serializeAsResultSet( writer );
		}

		// finish the table function
		writer.writeElementEnd();
	}


}
