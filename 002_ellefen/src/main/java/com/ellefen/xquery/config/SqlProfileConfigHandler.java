/*
 * Builds a SqlProfileConfig from a SQL profile XML file as a SAX handler. startElement records the
 * attributes of the element being opened (name, argcount, source, target, jdbctype, supported) in
 * fields, and characters collects its text. endElement then passes both to the matching
 * SqlProfileConfig setter and clears them for the next element. The flags isSqlToSql and
 * isXQueryToSql track which section is open, and decide whether a function goes to the SQL or the
 * XQuery table. The sql-profile root must open first, because every setter call goes through the
 * config it creates.
 */
package com.ellefen.xquery.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SQL Profile Parser/Handler class for the SQL Profile Config SAX Handler
 * 
 */
public class SqlProfileConfigHandler extends DefaultHandler {
	// Config file tags
	private static final String LABEL_SQL_PROFILE = "sql-profile";
	private static final String LABEL_JDBC_DRIVER_CLASS = "jdbc-driver-class";
	private static final String LABEL_SQL_TO_SQL = "sql-to-sql";
	private static final String LABEL_XQUERY_TO_SQL = "xquery-to-sql";
	private static final String LABEL_OPTION = "option";
	private static final String LABEL_FUNCTION = "function";
	private static final String LABEL_CAST = "cast";
	private static final String LABEL_EXPRESSION = "expression";
	private static final String LABEL_DATATYPE = "datatype";
	private static final String LABEL_NAME = "name";
	private static final String LABEL_ARGCOUNT = "argcount";
	private static final String LABEL_SOURCE = "source";
	private static final String LABEL_TARGET = "target";
	private static final String LABEL_JDBCTYPE = "jdbctype";
	private static final String LABEL_TEMP_TABLE = "temp-table";
	private static final String LABEL_TEMP_TABLE_CREATE = "temp-table-create";
	private static final String LABEL_TEMP_TABLE_DROP = "temp-table-drop";
	private static final String LABEL_OPERATOR = "operator";
	private static final String LABEL_SUPPORTED = "supported";

	// Parsing state
	private StringBuffer content;
	/**
	 * Created only when the sql-profile element opens; any setter call in endElement before that
	 * would fail on null.
	 */
	private SqlProfileConfig sqlProfileConfig;
	/**
	 * At most one of these two section flags is true at a time; the asserts in both callbacks
	 * check this when assertions are enabled.
	 */
	private boolean isSqlToSql;
	private boolean isXQueryToSql;
	private String name;
	private String sArgCount;
	private String source;
	private String target;
	private String jdbcType;
	/**
	 * Set from the supported attribute of function, cast, expression and operator elements, and
	 * reset to true after every endElement, so it applies only to the element that set it.
	 */
	private boolean isSupported = true;


	/**
	 * Elements not listed here, such as jdbc-driver-class, temp-table-create and temp-table-drop,
	 * carry no attributes that are read and are handled only in endElement.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase(LABEL_SQL_PROFILE)) {
			assert(sqlProfileConfig == null);
			sqlProfileConfig = new SqlProfileConfig();
		} else if (localName.equalsIgnoreCase(LABEL_SQL_TO_SQL)) {
			// Nested sections are rejected: opening sql-to-sql or xquery-to-sql while either is
			// already open trips these asserts.
			assert(!isSqlToSql);
			assert(!isXQueryToSql);
			isSqlToSql = true;
		} else if (localName.equalsIgnoreCase(LABEL_XQUERY_TO_SQL)) {
			assert(!isSqlToSql);
			assert(!isXQueryToSql);
			isXQueryToSql = true;
		} else if (localName.equalsIgnoreCase(LABEL_OPTION)) {
			assert(!isSqlToSql);
			assert(!isXQueryToSql);
			assert(attributes != null);
			assert(name == null);
			// Options sit outside both sections and only read a name; the value comes from the
			// element text in endElement.
			name = attributes.getValue(LABEL_NAME);
		} else if (localName.equalsIgnoreCase(LABEL_FUNCTION)) {
			assert(isSqlToSql || isXQueryToSql);
			assert(attributes != null);
			assert(name == null);
			assert(sArgCount == null);
			name = attributes.getValue(LABEL_NAME);
			sArgCount = attributes.getValue(LABEL_ARGCOUNT);
			// Unlike expression, function asserts that no argcount is left over from an earlier
			// element.
			isSupported = isSupported(attributes);
		} else if (localName.equalsIgnoreCase(LABEL_CAST)) {
			assert(isSqlToSql);
			assert(!isXQueryToSql);
			assert(attributes != null);
			assert(source == null);
			assert(target == null);
			source = attributes.getValue(LABEL_SOURCE);
			target = attributes.getValue(LABEL_TARGET);
			isSupported = isSupported(attributes);
		} else if (localName.equalsIgnoreCase(LABEL_EXPRESSION)) {
			assert(isSqlToSql);
			assert(!isXQueryToSql);
			assert(attributes != null);
			assert(name == null);
			name = attributes.getValue(LABEL_NAME);
			sArgCount = attributes.getValue(LABEL_ARGCOUNT);
			isSupported = isSupported(attributes);
		} else if (localName.equalsIgnoreCase(LABEL_DATATYPE)) {
			assert(isSqlToSql);
			assert(!isXQueryToSql);
			assert(attributes != null);
			assert(jdbcType == null);
			jdbcType = attributes.getValue(LABEL_JDBCTYPE);
		} else if (localName.equalsIgnoreCase(LABEL_TEMP_TABLE)) {
			assert(isSqlToSql);
			assert(!isXQueryToSql);
			assert(attributes != null);
			// temp-table does not assert that name is empty, so a leftover name from an unclosed
			// element would be overwritten here.
			name = attributes.getValue(LABEL_NAME);
		} else if (localName.equalsIgnoreCase(LABEL_OPERATOR)) {
			assert(isXQueryToSql);
			assert(attributes != null);
			assert(name == null);
			name = attributes.getValue(LABEL_NAME);
			isSupported = isSupported(attributes);
		}
	}

	/**
	 * SAX may split one text node across several calls, so the pieces are appended until
	 * endElement consumes and clears the buffer.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String text = new String(ch, start, length);

		if (content == null) {
			content = new StringBuffer();
		}
		content.append(text);
	}

	/**
	 * Works out the element text once, then dispatches on the element name. An unsupported element
	 * passes null as its data; an element with no text passes an empty string.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String data = null;

		if (content != null) {
			// Trimming drops the indentation around element text, so a value spread over several
			// indented lines keeps only its inner line breaks.
			data = isSupported? content.toString().trim() : null;
		} else {
			// no content
			data = isSupported? "" : null;
		}

		if (localName.equalsIgnoreCase(LABEL_OPTION)) {
			assert(sqlProfileConfig != null);
			assert(name != null);
			assert(!isSqlToSql);
			assert(!isXQueryToSql);
			sqlProfileConfig.addOption(name, data);
			name = null;
		} else if (localName.equalsIgnoreCase(LABEL_FUNCTION)) {
			assert(isSqlToSql || isXQueryToSql);
			assert(name != null);
			// -1 when no argcount is given
			int argCount = -1;
			// For example argcount="2" gives 2, and no argcount gives -1. A non-numeric value
			// makes Integer.valueOf throw NumberFormatException.
			if (sArgCount != null) {
				argCount = Integer.valueOf(sArgCount);
			}
			if (isSqlToSql) {
				sqlProfileConfig.setSqlFunction(name, argCount, data);
			} else {
				sqlProfileConfig.setXQueryFunction(name, argCount, data);
			}
			name = null;
			sArgCount = null;
		} else if (localName.equalsIgnoreCase(LABEL_CAST)) {
			assert(isSqlToSql);
			assert(!isXQueryToSql);
			assert(target != null);
			// Only target is asserted, so a cast without a source attribute passes null as the
			// source.
			sqlProfileConfig.setSqlCast(source, target, data);
			source = null;
			target = null;
		} else if (localName.equalsIgnoreCase(LABEL_EXPRESSION)) {
			assert(isSqlToSql);
			assert(!isXQueryToSql);
			assert(name != null);
			// -1 when no argcount is given
			int argCount = -1;
			if (sArgCount != null) {
				argCount = Integer.valueOf(sArgCount);
			}
			sqlProfileConfig.setSqlExpression(name, argCount, data);
			name = null;
			sArgCount = null;
		} else if (localName.equalsIgnoreCase(LABEL_DATATYPE)) {
			assert(isSqlToSql);
			assert(!isXQueryToSql);
			assert(jdbcType != null);
			sqlProfileConfig.setSqlDataType(jdbcType, data);
			jdbcType = null;
		} else if (localName.equalsIgnoreCase(LABEL_JDBC_DRIVER_CLASS)) {
			// The driver classes require text in the element; an empty jdbc-driver-class trips the
			// content assert.
			assert(data != null);
			assert(content != null);
			assert(!isSqlToSql);
			assert(!isXQueryToSql);
			sqlProfileConfig.setJdbcDriverClasses(data);
		} else if (localName.equalsIgnoreCase(LABEL_SQL_TO_SQL)) {
			assert(isSqlToSql);
			assert(!isXQueryToSql);
			// Clearing the flag lets the next section open without tripping the asserts in
			// startElement.
			isSqlToSql = false;
		} else if (localName.equalsIgnoreCase(LABEL_XQUERY_TO_SQL)) {
			assert(!isSqlToSql);
			assert(isXQueryToSql);
			isXQueryToSql = false;
		} else if (localName.equalsIgnoreCase(LABEL_TEMP_TABLE_CREATE)) {
			assert(isSqlToSql);
			assert(!isXQueryToSql);
			sqlProfileConfig.setTempTableCreates(data);
		} else if (localName.equalsIgnoreCase(LABEL_TEMP_TABLE_DROP)) {
			assert(isSqlToSql);
			assert(!isXQueryToSql);
			sqlProfileConfig.setTempTableDrops(data);
		} else if (localName.equalsIgnoreCase(LABEL_TEMP_TABLE)) {
			assert(isSqlToSql);
			assert(!isXQueryToSql);
			assert(name != null);
			sqlProfileConfig.setTempTableName(name);
			name = null;

		} else if (localName.equalsIgnoreCase(LABEL_OPERATOR)) {
			assert(isXQueryToSql);
			assert(name != null);
			sqlProfileConfig.setXQueryOperator(name, data);
			name = null;
		}
		// Resetting after every end tag means text and the supported flag never carry from one
		// element to the next. Text typed between child elements is dropped when the next child
		// closes.
		content = null;
		isSupported = true;
	}

	public SqlProfileConfig getSqlProfileConfig() {
		return sqlProfileConfig;
	}

	/**
	 * A missing supported attribute means supported. Any case of "false" gives false; for example
	 * supported="FALSE" returns false, while "true" or no attribute returns true.
	 */
	private boolean isSupported(Attributes attributes) {
		// supported="true | false"
		boolean isSupported = true;

		String strSupported = attributes.getValue(LABEL_SUPPORTED);
		if (strSupported != null) {
			// only "true" or "false" values are allowed
			assert(strSupported.compareToIgnoreCase("true") == 0 ||
					strSupported.compareToIgnoreCase("false") == 0); 
			if (strSupported.compareToIgnoreCase("false") == 0) {
				isSupported = false;
			}
		}
		return isSupported;
	}
}
