package com.ellefen.xquery;

import javax.xml.namespace.QName;

/**
 * Static context used for query compilation. This interface exposes
 * static in-scope namespace bindings, static in-scope variables and
 * default settings of the static context.
 *
 */
public interface XQStaticContext {

	/**
	 * Get the in-scope namespace prefixes for this static context
	 *
	 * @return String[] containing the prefixes
	 */
	String[] getInScopeNamespacePrefixes();

	/**
	 * Look up a namespace URI by prefix
	 *
	 * @param prefix in-scope namespace prefix
	 *
	 * @return namespace URI for prefix
	 */
	String getNamespaceURI(String prefix);

	/**
	 * Get the list of in-scope variable names for this static context.
	 *
	 * @return QName[] containing the variable names.
	 */
	QName[] getStaticInScopeVariableNames();

	/**
	 * Get the type of variable by name.
	 *
	 * @param qname the QName for the variable
	 * @return the sequence type of the variable
	 */
	XQSequenceType getStaticInScopeVariableType(QName qname);

	/**
	 * Get the base URI for this static context
	 *
	 * @return base URI
	 */
	String getBaseURI();

	/**
	 * Get the default collation for this static context
	 *
	 * @return default collation
	 */
	int getDefaultCollation();

	/**
	 * Get the default namespace for element and type names in this static
	 * context
	 *
	 * @return default element namespace URI
	 */
	String getDefaultElementTypeNamespace();

	/**
	 * Get the default namespace for functions in this static context
	 *
	 * @return default function namespace URI
	 */
	String getDefaultFunctionNamespace();

	/**
	 * Get the default validation mode for this static context
	 *
	 * @return default validation mode
	 */
	int getDefaultValidationMode();

	/**
	 * Get the default XML space policy for this static context
	 *
	 * @return default XML space policy
	 */
	int getDefaultXMLSpacePolicy();

}
