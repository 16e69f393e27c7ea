package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.Version;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQMetaData;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements the <code>XQMetaData</code> interface.
 */
class DDXQMetaData implements XQMetaData {

	/**
	 * The major version for XQJ.
	 */
	final static int XQJ_MAJOR_VERSION = -1;

	/**
	 * The minor version for XQJ.
	 */
	final static int XQJ_MINOR_VERSION = -1;

	private DDXQConnection _connection;
	private String _userName;
	private Set _encoding;

	/**
	 * Every public method calls this first, so even constant answers fail with XQJ0001 once the
	 * connection is closed.
	 */
	protected void checkClosed() throws XQException {
		if (_connection.isClosed())
			throw Util.createXQException("XQJ0001");
	}

	/**
	 * Constructs a <code>DDXQMetaData</code> instance.
	 */
	DDXQMetaData(DDXQConnection connection, String user) {
		_userName = user;
		_connection = connection;
		// The encoding set is built on the first call to getSupportedXQueryEncodings.
		_encoding = null;
	}

	/**
	 * Returns the maximum number of characters allowed to be used to hold an expression.
	 * 
	 * @return Returns 0.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public int getMaxExpressionLength() throws XQException {
		checkClosed();
		// In XQJ a value of 0 means there is no limit or the limit is unknown.
		return 0;
	}

	/**
	 * Returns the maximum number of characters allowed to be used to hold an user name.
	 * 
	 * @return Returns 0.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public int getMaxUserNameLength() throws XQException {
		checkClosed();
		// 0 has the same meaning here, no limit or unknown.
		return 0;
	}

	/**
	 * Returns the major version of the product.
	 * 
	 * @return Returns the major version of the product.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public int getProductMajorVersion() throws XQException {
		checkClosed();
		try {
			// A failure reading version data is converted with a null execution context, since no
			// query is involved.
			return Version.getInstance().getMajorVersionAsNumber();
		} catch (XQueryException ex) {
			throw Util.createXQException(ex, null);
		}
	}

	/**
	 * Returns the minor version of the product.
	 * 
	 * @return Returns the minor version of the product.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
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
	 * Returns the name of the product.
	 * 
	 * @return Returns the name of the product.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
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
	 * Returns the version of the product.
	 * 
	 * @return Returns the version of the product.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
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
	 * Returns the set of character encodings supported by this implementation.
	 * 
	 * @return Returns the set of character encodings supported by this implementation.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public synchronized Set getSupportedXQueryEncodings() throws XQException {
		checkClosed();
		// The method is synchronized, so the set is built only once and then shared as an
		// unmodifiable view.
		if (_encoding == null) {
			Set nms = new HashSet();
			java.util.Iterator entries = Charset.availableCharsets().entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry aMap = (Map.Entry) entries.next();
				// Only canonical charset names are listed, not aliases.
				String name = (String) aMap.getKey();
				nms.add(name);
			}
			_encoding = Collections.unmodifiableSet(nms);
		}

		return _encoding;
	}

	/**
	 * Returns the user name associated with this connection.
	 * 
	 * @return Returns the user name associated with this connection.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public String getUserName() throws XQException {
		checkClosed();
		return _userName;
	}

	/**
	 * Returns the XQJ major version.
	 * 
	 * @return Returns <code>XQJ_MAJOR_VERSION</code>
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public int getXQJMajorVersion() throws XQException {
		checkClosed();
		// The value is the constant -1.
		return XQJ_MAJOR_VERSION;
	}

	/**
	 * Returns the XQJ minor version.
	 * 
	 * @return Returns <code>XQJ_MINOR_VERSION</code>
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public int getXQJMinorVersion() throws XQException {
		checkClosed();
		return XQJ_MINOR_VERSION;
	}

	/**
	 * Returns the XQJ version.
	 * 
	 * @return Returns <code>getXQJMajorVersion()</code> + "." + <code>getXQJMinorVersion()</code>.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public String getXQJVersion() throws XQException {
		checkClosed();
		// With both constants at -1 this yields "-1.-1".
		return new StringBuffer().append(getXQJMajorVersion()).append(".").append(getXQJMinorVersion()).toString();
	}

	/**
	 * Indicates if an implementation supports the Full Axis feature.
	 * 
	 * @return Returns true.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean isFullAxisFeatureSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Indicates if an implementation supports the Module feature.
	 * 
	 * @return Returns true.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean isModuleFeatureSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Indicates if the connection is read-only.
	 * 
	 * @return Returns false.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean isReadOnly() throws XQException {
		checkClosed();
		return false;
	}

	/**
	 * Indicates if an implementation supports the Schema Import feature.
	 * 
	 * @return Returns false.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean isSchemaImportFeatureSupported() throws XQException {
		checkClosed();
		return false;
	}

	/**
	 * Indicates if an implementation supports the Schema Validation feature.
	 * 
	 * @return Returns false.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean isSchemaValidationFeatureSupported() throws XQException {
		checkClosed();
		return false;
	}

	/**
	 * Indicates if an implementation supports the Serialization feature.
	 * 
	 * @return Returns true.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean isSerializationFeatureSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Indicates if an implementation supports the Static Typing Extensions feature.
	 * 
	 * @return Returns true.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean isStaticTypingExtensionsSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Indicates if an implementation supports the Static Typing feature.
	 * 
	 * @return Returns true.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean isStaticTypingFeatureSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Indicates if an implementation supports transactions.
	 * 
	 * @return Returns true.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean isTransactionSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Indicates if an implementation supports the use of user defined XML Schema types.
	 * 
	 * @return Returns false.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean isUserDefinedXMLSchemaTypeSupported() throws XQException {
		checkClosed();
		return false;
	}

	/**
	 * Indicates if an implementation supports the use of encoding declarations in the query prolog.
	 * 
	 * @return Returns true.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean isXQueryEncodingDeclSupported() throws XQException {
		checkClosed();
		return true;
	}

	/**
	 * Indicates if an implementation supports a specified character encoding for queries.
	 * 
	 * @param encoding A String indicating the specified character encoding.
	 * @return Returns true or false based on the supported encoding.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean isXQueryEncodingSupported(String encoding) throws XQException {
		checkClosed();
		// Unlike the supported-encodings set, Charset.isSupported also accepts aliases. A null
		// name throws IllegalArgumentException, and an illegal name throws
		// IllegalCharsetNameException.
		return Charset.isSupported(encoding);
	}

	/**
	 * Indicates if an implementation supports XQueryX.
	 * 
	 * @return Returns false.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	*/
	public boolean isXQueryXSupported() throws XQException {
		checkClosed();
		return false;
	}

	/**
	 * Indicates whether this connection was created from a java.sql.Connection object.
	 * 
	 * @return Returns false.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs
	 */
	public boolean wasCreatedFromJDBCConnection() throws XQException {
		checkClosed();
		// This implementation always reports false.
		return false;
	}
}
