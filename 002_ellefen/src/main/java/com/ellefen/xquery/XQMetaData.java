/*
 * Read-only facts grouped as limits on expression and user name length, product and XQJ versions
 * as a string and as major and minor numbers, the user name, and boolean flags. The flags cover
 * optional XQuery features, transactions, read-only status and whether the connection was made
 * from a JDBC connection.
 */
package com.ellefen.xquery;

/**
 * Information about the product and the features of a connection.
 */
public interface XQMetaData {

	int getMaxExpressionLength() throws XQException;

	int getMaxUserNameLength() throws XQException;

	/**
	 * Int counterparts of the product version string, split into major and minor parts.
	 */
	int getProductMajorVersion() throws XQException;

	int getProductMinorVersion() throws XQException;

	String getProductName() throws XQException;

	String getProductVersion() throws XQException;

	String getUserName() throws XQException;

	int getXQJMajorVersion() throws XQException;

	int getXQJMinorVersion() throws XQException;

	String getXQJVersion() throws XQException;

	boolean isCollectionNestingSupported() throws XQException;

	boolean isFullAxisSupported() throws XQException;

	boolean isModulesSupported() throws XQException;

	boolean isMustUnderstandExtensionsSupported() throws XQException;

	boolean isPragmaSupported() throws XQException;

	boolean isReadOnly() throws XQException;

	boolean isSchemaImportSupported() throws XQException;

	boolean isStaticTypingExtensionsSupported() throws XQException;

	boolean isStaticTypingSupported() throws XQException;

	boolean isTransactionSupported() throws XQException;

	boolean isXQueryXSupported() throws XQException;

	boolean wasCreatedFromJDBCConnection() throws XQException;
}
