package com.ellefen.xquery.config;

import com.ellefen.xquery.util.XMLWriter;

import java.io.IOException;
import java.util.Properties;

/**
 * <code>ColumnConfig</code> stores the configuration information
 * for each column.
 *
 */

public class ColumnConfig extends ConfigFilter
{
	boolean _isPrimaryColumn = false;
	boolean _isPseudoColumn = false;
	String _schemaType = null;

	/**
	 * Extended constructor.
	 */
	public ColumnConfig(String name, String alias) 
	{
		super(name, alias);
	}

	/**
	 * Override's {@link ConfigFilter#setTargetNamespace(String)}. Target namespace
	 * is not supported by <code>ColumnConfig</code>.
	 */
	public void setTargetNamespace(String namespace) 
	{
		// Columns carry no namespace. With assertions enabled this call fails; without them it
		// does nothing.
		assert false;
	}

	/**
	 * Override's {@link ConfigFilter#getTargetNamespace()}. Target namespace
	 * is not supported by <code>ColumnConfig</code>.
	 */
	public String getTargetNamespace() 
	{
		// With assertions disabled this returns null and never falls back to the parent's
		// namespace as the base class does.
		assert false;
		return null;
	}

	/**
	 * Set primary key state.
	 */
	public void setPrimaryKey(boolean flag) 
	{
		_isPrimaryColumn = flag;
	}

	/**
	 * Return the primary key state.
	 */
	public boolean isPrimaryKey() 
	{
		return (_isPrimaryColumn);
	}

	/**
	 * Set pseudo column state.
	 */
	public void setPseudo(boolean flag) 
	{
		_isPseudoColumn = flag;
	}

	/**
	 * Return the pseudo column state.
	 */
	public boolean isPseudo() 
	{
		return (_isPseudoColumn);
	}

	/**
	 * Set the schema type. 
	 */
	public void setSchemaType(String type) 
	{
		_schemaType = type;
	}

	/**
	 * Get the schema type. 
	 */
	public String getSchemaType() 
	{
		return (_schemaType);
	}

	/**
	 * Serialize the column config to XML file.
	 */
	public void serialize( XMLWriter  writer ) throws java.io.IOException
	{
		Properties props = new Properties();
		props.clear();
		// only write out aliases and attributes when necessary
		props.put("name", _name);
		// A null alias is stored as the name, so an unaliased column writes no alias attribute.
		// The alias is written only when it differs from the name.
		if( (_alias != null) && (!_alias.equals(_name)) )
		{
			props.put("alias", _alias);
	  	}
		// The flags are written only when true, so a false value is shown by the attribute being
		// absent.
		if(_isPrimaryColumn)
			props.put("isPrimaryKey", _isPrimaryColumn?"true":"false");
		if(_isPseudoColumn)
			props.put("isPseudo", _isPseudoColumn?"true":"false");
		if(_schemaType != null)
			props.put( "schemaType", _schemaType );
   
		writer.writeEmptyElement("column", props);

	}


}
