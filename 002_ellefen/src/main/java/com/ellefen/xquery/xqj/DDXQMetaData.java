package com.ellefen.xquery.xqj;

import com.ellefen.xquery.Version;
import com.ellefen.xquery.util.XQueryException;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQMetaData;

/**
 * DDXQMetaData provides access to information about the DataDirect XQuery XQJ
 * implementation and connection.
 * 
 * @see javax.xml.xquery.XQMetaData
 */
class DDXQMetaData implements XQMetaData {
	/**
	 * XQJ API version, independent of the product version reported by Version.
	 */
	static final int XQJ_MAJOR_VERSION = 1;

	static final int XQJ_MINOR_VERSION = 0;

	private DDXQConnection _connection;

	private String _userName;

	/**
	 * Built on the first call to getSupportedXQueryEncodings and reused after that.
	 */
	private Set _encoding;

	/**
	 * Throws an exception if the underlying connection has been closed.
	 * 
	 * @throws XQException
	 *             If the underlying connection is closed.
	 */
	protected void checkClosed() throws XQException {
		// Every metadata method calls this first, so even fixed answers fail with XQJ0001 once the
		// connection is closed.
		if (_connection.isClosed()) {
			throw Util.createXQException("XQJ0001"); // referenced a closed XQ
													 // object
		}
	}

	/**
	 * Creates a DDXQMetaData instance.
	 * 
	 * @param connection
	 *            The DDXQConnection instance to use when accessing the
	 *            underlying data source.
	 * @param userName
	 *            The current user name.
	 */
	DDXQMetaData(DDXQConnection connection, String userName) {
		_userName = userName;
		_connection = connection;
		_encoding = null; // lazy evaluated
	}

	/**
	 * Determines the maximum length of an XQuery expression in an
	 * XQPreparedExpression, if such a limit exists.
	 * 
	 * @return The maximum length of an XQuery expression in an
	 *         XQPreparedExpression, or zero if such a limit is unknown or is
	 *         unlimited.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public int getMaxExpressionLength() throws XQException {
		checkClosed();
		// Zero here means no known limit.
		return 0;
	}

	/**
	 * Determines the maximum length of a user name the product supports.
	 * 
	 * @return The maximum length of a user name the product supports, or zero
	 *         if such a limit is unknown or is unlimited.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public int getMaxUserNameLength() throws XQException {
		checkClosed();
		return 0;
	}

	/**
	 * Returns the product major version.
	 * 
	 * @return the DDXQuery product major version.
	 * @throws XQException
	 *             if an error occurs retrieving the information.
	 */
	public int getProductMajorVersion() throws XQException {
		checkClosed();
		// Version lookup failures are converted with no execution context.
		try {
			return Version.getInstance().getMajorVersionAsNumber();
		} catch (XQueryException ex) {
			throw Util.createXQException(ex, null);
		}
	}

	/**
	 * Returns the product minor version.
	 * 
	 * @return the DDXQuery product minor version.
	 * @throws XQException
	 *             if an error occurs retrieving the information.
	 */
	public int getProductMinorVersion() throws XQException {
		checkClosed();
		try {
			return Version.getInstance().getMinorVersionAsNumber();
		} catch (XQueryException ex) {
			throw Util.createXQException(ex, null);
		}
	}

	/**
	 * Returns the product name.
	 * 
	 * @return the product name.
	 * @throws XQException
	 *             if an error occurs retrieving the information.
	 */
	public String getProductName() throws XQException {
		checkClosed();
		try {
			return Version.getInstance().getName();
		} catch (XQueryException ex) {
			throw Util.createXQException(ex, null);
		}
	}

	/**
	 * Returns the product version.
	 * 
	 * @return the product version.
	 * @throws XQException
	 *             if an error occurs retrieving the information.
	 */
	public String getProductVersion() throws XQException {
		checkClosed();
		try {
			return Version.getInstance().getVersion();
		} catch (XQueryException ex) {
			throw Util.createXQException(ex, null);
		}
	}

	/**
	 * Returns an unmodifiable Set of Strings containing the names of all
	 * character encodings available to the Java runtime.
	 * 
	 * @return The Set of Strings.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public synchronized Set getSupportedXQueryEncodings() throws XQException {
		// Synchronized so that concurrent first calls build and publish the set only once. The set
		// reflects the charsets available at that first call. It holds canonical names only, not
		// aliases.
		checkClosed();

		// lazy evaluated
		if (_encoding == null) {

			Set encodings = new HashSet();

			Map map = Charset.availableCharsets();

			Set keys = map.entrySet();

			Iterator iterator = keys.iterator();

			while (iterator.hasNext()) {

				Map.Entry entry = (Map.Entry) iterator.next();

				encodings.add((String) entry.getKey());
			}

			// Shared across calls, so callers get a view they cannot modify.
			_encoding = Collections.unmodifiableSet(encodings);
		}

		return _encoding;
	}

	/**
	 * Returns the current user name.
	 * 
	 * @return The current user name.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public String getUserName() throws XQException {
		checkClosed();
		// The user name given at construction. It may be null.
		return _userName;
	}

	/**
	 * Returns the XQJ API major version.
	 * 
	 * @return The XQJ API major version.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public int getXQJMajorVersion() throws XQException {
		checkClosed();
		return XQJ_MAJOR_VERSION;
	}

	/**
	 * Returns the XQJ API minor version.
	 * 
	 * @return The XQJ API minor version.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public int getXQJMinorVersion() throws XQException {
		checkClosed();
		return XQJ_MINOR_VERSION;
	}

	/**
	 * Returns the XQJ API version as "major.minor".
	 * 
	 * @return The XQJ API version.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public String getXQJVersion() throws XQException {
		checkClosed();
		// Built from the two getters, giving "1.0". Each getter checks for a closed connection
		// again.
		return new StringBuffer().append(getXQJMajorVersion()).append(".")
				.append(getXQJMinorVersion()).toString();
	}

	/**
	 * Indicates if the connection has full support for all the XPath axes
	 * defined in the XQuery 1.0 specification.
	 * 
	 * @return true if the connection supports full axis; false otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isFullAxisFeatureSupported() throws XQException {
		checkClosed();
		// This and the feature flags below are fixed answers. None is read from the connection.
		return true;
	}

	/**
	 * Indicates if the connection supports module imports and module
	 * declarations.
	 * 
	 * @return true if module imports and module declarations are supported;
	 *         false otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isModuleFeatureSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Determines whether or not the connection is readonly.
	 * 
	 * @return true if the connection is readonly; false otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isReadOnly() throws XQException {
		checkClosed();
		return false;
	}

	/**
	 * Indicates if the connection has support for the schema import
	 * feature.
	 * 
	 * @return true if the connection supports the schema import feature;
	 *         false otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isSchemaImportFeatureSupported() throws XQException {
		checkClosed();
		return false;
	}

	/**
	 * Indicates if the connection has support for the validate expression and
	 * its conditional modes.
	 * 
	 * @return true if the connection supports validate expression; false
	 *         otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isSchemaValidationFeatureSupported() throws XQException {
		checkClosed();
		return false;
	}

	/**
	 * Indicates if the connection has support for serialization.
	 * 
	 * @return true if the connection supports serialization; false otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isSerializationFeatureSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Indicates if the connection supports static typing extensions.
	 * 
	 * @return true if static typing extensions are supported; false otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isStaticTypingExtensionsSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Indicates if the connection supports static typing feature.
	 * 
	 * @return true if the connection has support for static typing feature;
	 *         false otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isStaticTypingFeatureSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Indicates if the connection supports transactions.
	 * 
	 * @return true if the connection supports transactions; false otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isTransactionSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Indicates if the connection has support for User Defined XML Schema
	 * Types.
	 * 
	 * @return true if the connection supports User Defined XML Schema Types;
	 *         false otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isUserDefinedXMLSchemaTypeSupported() throws XQException {
		checkClosed();
		return false;
	}

	/**
	 * Indicates if the connection supports a version declaration with an
	 * EncodingDecl production.
	 * 
	 * @return true if the connection supports a version declaration with an
	 *         EncodingDecl; false otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isXQueryEncodingDeclSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Indicates if the specified encoding is supported by this connection.
	 * 
	 * @param encoding -
	 *            character encoding name.
	 * @return true if the specified encoding is supported; false otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isXQueryEncodingSupported(String encoding)
			throws XQException {
		checkClosed();
		// Unlike the set above, Charset.isSupported also accepts aliases. A null or illegal name
		// throws an unchecked exception from Charset, not an XQException.
		return Charset.isSupported(encoding);
	}

	/**
	 * Indicates if the connection supports XQueryX.
	 * 
	 * @return true if the connection supports XQueryX; false otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean isXQueryXSupported() throws XQException {
		checkClosed();
		return false;
	}

	/**
	 * Indicates if the connection is backed by a JDBC connection.
	 * 
	 * @return true if the connection is backed by a JDBC connection; false
	 *         otherwise.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public boolean wasCreatedFromJDBCConnection() throws XQException {
		checkClosed();
		// Always false for this implementation.
		return false;
	}

}
