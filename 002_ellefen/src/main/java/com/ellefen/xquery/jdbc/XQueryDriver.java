package com.ellefen.xquery.jdbc;

import com.ellefen.xquery.util.KeyValueParser;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xqj.DDXQDataSource;
import com.ellefen.xquery.xqj.Util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;

public class XQueryDriver implements Driver {

	/**
	 * Both prefix tests compare this against the lower-cased URL, so this must stay all lower case
	 * or no URL will ever match.
	 */
	private static final String URLPrefix = "jdbc:datadirect:xquery://";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final int DEFAULT_QUERYPOOLING = 25;
	public static final XQueryMetaData debug;

	static {
		try {
			// A failed registration is only written to the DriverManager log, so the class still
			// loads and debug is still assigned.
			DriverManager.registerDriver(new XQueryDriver());
		} catch (SQLException e) {
			DriverManager
					.println("XQueryDriver: DriverManager.registerDriver() failed, "
							+ e);
		}
		debug = new XQueryMetaData();
	}

	/**
	 * Builds a data source from a driver URL. A null URL throws JDBC009. URLPrefix is stripped
	 * when it matches, ignoring case as acceptsURL does. An empty remainder gives a data source with
	 * only the pooling default applied.
	 */
	static DDXQDataSource createDDXQDataSource(String source, String url)
			throws XQException {

		if (url == null) {
			// Empty Connection URL
			throw Util.createXQException("JDBC009");
		}

		String dataSourceString = url;
		if ((dataSourceString.toLowerCase()).startsWith(URLPrefix)) {
			dataSourceString = dataSourceString.substring(URLPrefix.length());
		}

		DDXQDataSource dataSource = new DDXQDataSource();

		try {
			KeyValueParser.MultiValueControl multiValueControl = null;
			KeyValueParser kvParser = null;

			if (dataSourceString.length() > 0) {
				// jdbcConnections is the only key handed to MultiValueControl, with the flag
				// false; every key the parser yields is copied to the data source as a string.
				String[] keys = new String[1];
				keys[0] = "jdbcConnections";

				multiValueControl = new KeyValueParser.MultiValueControl(keys,
						false);
				kvParser = new KeyValueParser(dataSourceString, multiValueControl);

				for (Iterator i = kvParser.keys(); i.hasNext();) {
					String key = (String) i.next();
					String value = kvParser.getValueAsString(key);
					dataSource.setProperty(key, value);
				}
			}
		} catch (XQueryException e) {
			// DataSource initialization failed.
			XQException exception = Util.createXQException("JDBC008",
					new Object[]{e.getRawMessage()});
			exception.initCause(e);
			throw exception;
		}

		// Zero counts as unset, so an explicit zero given in the URL also ends up as 25.
		if (dataSource.getMaxPooledQueries() == 0) {
			dataSource.setMaxPooledQueries(DEFAULT_QUERYPOOLING);
		}
		return dataSource;
	}

	public boolean acceptsURL(String url) throws SQLException {
		if (url == null) {
			return false;
		}
		return ((url.toLowerCase()).startsWith(URLPrefix));
	}

	public Connection connect(String url, Properties properties)
			throws SQLException {

		try {
			// Returning null for a foreign URL, as the Driver contract asks, lets DriverManager
			// try its other drivers.
			if (!acceptsURL(url)) {
				return null;
			}

			boolean logging = debug.getDebug();
			if (logging) {
				// Cutting by the prefix length relies on acceptsURL having passed, and any
				// password values in the URL are masked before printing.
				debug(hidePasswords(url.substring(URLPrefix.length())));
				debug(properties == null ? "null" : hidePasswords(properties));
			}
			DDXQDataSource ds = createDDXQDataSource("XQueryDriver", url);
			String userName = null, password = null;

			// Keys match user and password ignoring case; if two spellings are present, whichever
			// the enumeration yields last wins. Each key must be a String or the cast fails.
			if (properties != null) {
				Enumeration props = properties.keys();
				while (props.hasMoreElements()) {
					String prop = (String) props.nextElement();
					if (USER.equalsIgnoreCase(prop)) {
						userName = (String) properties.get(prop);
					} else if (PASSWORD.equalsIgnoreCase(prop)) {
						password = (String) properties.get(prop);
					}
				}
			}

			// One credential alone selects the two-argument getConnection, with the other passed
			// as null; the no-argument form is used only when both are absent.
			if (userName != null || password != null) {
				XQConnection conn = ds.getConnection(userName, password);
				return new XQueryConnection(url, conn, logging);
			} else {
				return new XQueryConnection(url, ds.getConnection(), logging);
			}
		} catch (XQException e) {
			throw Util.createSQLException(e);
		}
	}

	/**
	 * A failed version lookup gives -1 instead of an exception, and the stack trace is printed
	 * only when debug is on.
	 */
	public int getMajorVersion() {
		try {
			return com.ellefen.xquery.Version.getInstance()
					.getMajorVersionAsNumber();
		} catch (XQueryException x) {
			// set major version to -1 if version information is not available
			if (debug.getDebug()) {
				x.printStackTrace();
			}
			return -1;
		}
	}

	public int getMinorVersion() {
		try {
			return com.ellefen.xquery.Version.getInstance()
					.getMinorVersionAsNumber();
		} catch (XQueryException x) {
			// set minor version to -1 if version information is not available
			if (debug.getDebug()) {
				x.printStackTrace();
			}
			return -1;
		}
	}

	/**
	 * Gives one entry per supported property name, each carrying its value from props or null; url
	 * is not consulted.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties props)
			throws SQLException {

		DDXQDataSource ds = new DDXQDataSource();
		String[] propNames = ds.getSupportedPropertyNames();
		DriverPropertyInfo[] propInfo = new DriverPropertyInfo[propNames.length];

		for (int i = 0; i < propNames.length; i++) {
			propInfo[i] = new DriverPropertyInfo(propNames[i],
					props == null ? null : props.getProperty(propNames[i]));
		}
		return propInfo;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	static void debug(String msg) {
		System.out.println("DDXQ JDBC - " + msg);
	}

	/** The URL text with each password value, its own or its JDBC URL's, shown as ****. */
	static String hidePasswords(String url) {
		// Group 1 keeps the key as written, and the value runs to the next semicolon, ampersand or
		// closing brace that has no backslash before it, so user=a;password=x\;y;z=1 becomes
		// user=a;password=****;z=1.
		return url.replaceAll("(?i)(password=)(\\\\.|[^;&}])*", "$1****");
	}

	/** The properties as text with the value of each password property shown as ****. */
	static String hidePasswords(Properties properties) {
		Properties shown = (Properties) properties.clone();
		shown.replaceAll((key, value) -> PASSWORD.equalsIgnoreCase(String.valueOf(key)) ? "****" : value);
		return shown.toString();
	}

	// JDBC 4 methods, not supported

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
