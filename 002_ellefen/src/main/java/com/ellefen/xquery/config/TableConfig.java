package com.ellefen.xquery.config;

import com.ellefen.xquery.util.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/**
 * Used to generate table XML element in the configuration file
 * 
 */
public class TableConfig extends ConfigFilter {

	public TableConfig(String name, String alias, String targetNamespace) {
		super(name, alias);
		setTargetNamespace(targetNamespace);
	}

	/**
	 * name is always written; alias and targetNamespace only when non-null. Columns follow the
	 * includes and come from the by-name map.
	 */
	public void serialize(XMLWriter tw) throws IOException {

		Properties atts = new Properties();
		
		atts.clear();
		atts.put("name", _name);
		if (_alias != null) {
			atts.put("alias", _alias);
		}
		if (_targetNamespace != null) {
			atts.put("targetNamespace", _targetNamespace);
		}

		tw.writeElementStart("table", atts);
			
		serializeIncludes(tw, "column");

		for (ColumnConfig columnConfig : (Collection<ColumnConfig>)_childrenByName.values()) {
			columnConfig.serialize(tw);
		}
		tw.writeElementEnd(); // table
	}

	/**
	 * No name attribute here, and columns come from the _children list rather than the by-name
	 * map, so the order can differ from serialize.
	 */
	public void serializeAsResultSet(XMLWriter tw) throws IOException {

		Properties atts = new Properties();
		
		atts.clear();
		if (_alias != null) {
			atts.put("alias", _alias);
		}
		if (_targetNamespace != null) {
			atts.put("targetNamespace", _targetNamespace);
		}

		tw.writeElementStart("resultSet", atts);

		for (ColumnConfig columnConfig : (ArrayList<ColumnConfig>)_children) {
			columnConfig.serialize(tw);
		}
		tw.writeElementEnd(); // resultSet
	}

}
