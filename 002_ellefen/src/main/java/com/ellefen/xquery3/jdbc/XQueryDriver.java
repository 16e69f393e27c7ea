package com.ellefen.xquery3.jdbc;

import com.ellefen.xquery.Version;
import com.ellefen.xquery.util.KeyValueParser;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.xqj.DDXQDataSource;
import com.ellefen.xquery3.xqj.Util;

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

public class XQueryDriver
implements Driver
{

	/**
	 * Applied only when the data source reports exactly 0 maximum pooled queries after the URL
	 * pairs are copied in.
	 */
	public static final int DEFAULT_QUERYPOOLING = 25;
	/**
	 * Must stay all lower case, because both prefix tests compare it against the lower-cased URL;
	 * a mixed-case constant would never match.
	 */
	private static final String URLPrefix = "jdbc:datadirect:xquery3://";
	
    /**
     * Both keys are matched case-insensitively in connect, so "USER" or "Password" are picked up
     * as well.
     */
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    /**
     * Shared by every connection this driver creates; getDebug reads a static flag, so all
     * instances report the same setting.
     */
    public static final XQueryMetaData debug;

	static 
	{
		try 
		{
			// Runs once when the class is loaded. A failed registration is only written to
			// DriverManager's log writer, so loading still completes and debug is still assigned.
			DriverManager.registerDriver(new XQueryDriver());
		} 
		catch (SQLException ex) 
		{
			DriverManager.println("XQueryDriver: DriverManager.registerDriver() failed, " + ex);
		}
		debug = new XQueryMetaData();
	}

	static DDXQDataSource createDDXQDataSource (String prefix, String url) throws XQException
	{
		if (url == null)
        	throw Util.createXQException("JDBC009");
        
		String urlString = url;
		// The prefix match ignores case, as acceptsURL does.
		if (url.toLowerCase().startsWith(URLPrefix))
            urlString = url.substring(URLPrefix.length());
        
        DDXQDataSource ds = new DDXQDataSource();
        
		try {
			KeyValueParser p = null;
			if (urlString.length() > 0)
			{
				p = new KeyValueParser(urlString, new KeyValueParser.MultiValueControl(new String[]{"jdbcConnections"}, false));
				for (Iterator i = p.keys(); i.hasNext();)
				{
					String key = (String)i.next();
					String value = p.getValueAsString(key);
					ds.setProperty(key, value);
				}
			}
		} 
		catch (XQueryException ex) 
		{
			XQException e = Util.createXQException("JDBC008", new Object[] { 
					ex.getRawMessage()
			});
			e.initCause(ex);
			throw e;
		}
		
		// Only an exact 0 is replaced with DEFAULT_QUERYPOOLING; any other value, negative
		// included, is kept.
		if (ds.getMaxPooledQueries() == 0)
			ds.setMaxPooledQueries(DEFAULT_QUERYPOOLING);
		
        return ds;
	}
	
	public boolean acceptsURL(String url) 
	throws SQLException
	{
		if (url == null)
			return false;
		if (url.toLowerCase ().startsWith (URLPrefix))
			return true;
		return false;
	}


	public Connection connect(String url, Properties props) throws SQLException
	{
		try
		{
			// Returning null instead of throwing lets DriverManager move on to the next registered
			// driver when the URL is not this driver's.
			if (!acceptsURL(url))
				return null;
	
			// The URL is logged without its prefix and with passwords masked; a null props is
			// logged as the text "null".
			if (debug.getDebug())
			    debug(hidePasswords(url.substring(URLPrefix.length())));
			if (debug.getDebug())
			    debug((props == null) ? "null" : hidePasswords(props));
			DDXQDataSource ds = createDDXQDataSource("XQueryDriver", url);
	    	
			String user = null, password = null;
			// Values are cast to String, so a non-String user or password value throws
			// ClassCastException. If several keys differ only in case, the one enumerated last
			// wins, and Hashtable enumeration order is unspecified.
			if (props != null)
			{
				Enumeration propsEnum = props.keys ();
				while (propsEnum.hasMoreElements ())
				{
					String property = (String)propsEnum.nextElement ();
					if (USER.equalsIgnoreCase(property))
						user = (String)props.get (property);
					else if (PASSWORD.equalsIgnoreCase(property))
						password = (String)props.get (property);
				}
			}
			// Supplying either credential switches to the two-argument getConnection, with null
			// passed for the one left out; with neither, the no-argument overload is used.
			if (user != null || password != null)
				return new XQueryConnection(url, ds.getConnection(user, password), debug.getDebug());
			return new XQueryConnection(url, ds.getConnection(), debug.getDebug());
		}
		catch(XQException e)
		{
			throw Util.createSQLException(e);
		}
	}


	public int getMajorVersion() 
	{
		try {
			// Returns -1 when the version cannot be read; the stack trace is printed only while
			// debug output is on.
			return Version.getInstance().getMajorVersionAsNumber();
		} catch (XQueryException e) {
			if (debug.getDebug())
			    e.printStackTrace();
			return -1;
		}
	}


	public int getMinorVersion() 
	{
		try {
			return Version.getInstance().getMinorVersionAsNumber();
		} catch (XQueryException e) {
			if (debug.getDebug())
			    e.printStackTrace();
			return -1;
		}
	}

	
	/**
	 * Builds one entry per property name the data source supports, each with the value found in
	 * props or null if absent; props must not be null.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) 
	throws SQLException
	{
		DDXQDataSource dataSource = new DDXQDataSource();
		String[] supportedProperties = dataSource.getSupportedPropertyNames();
		DriverPropertyInfo[] propertyInfo = new DriverPropertyInfo[supportedProperties.length];
		for (int i = 0; i < supportedProperties.length; ++i)
			propertyInfo[i] = new DriverPropertyInfo(supportedProperties[i], props.getProperty(supportedProperties[i]));
		return propertyInfo;
	}

	
	public boolean jdbcCompliant() 
	{
		return false;
	}

	/**
	 * Writes straight to standard output with a fixed prefix; the callers in these files check
	 * their debug or logging flag first.
	 */
	static void debug (String s)
	{
    	System.out.println ("DDXQ JDBC - " + s);
	}

	/** The URL text with each password value, its own or its JDBC URL's, shown as ****. */
	static String hidePasswords (String url)
	{
		// The (?i) flag matches "password=" in any case, including keys that end in it. The value
		// runs up to the next ;, & or } unless that character is escaped with a backslash. For
		// example "User=a;Password=x\;y;Port=1" becomes "User=a;Password=****;Port=1".
		return url.replaceAll("(?i)(password=)(\\\\.|[^;&}])*", "$1****");
	}

	/** The properties as text with the value of each password property shown as ****. */
	static String hidePasswords (Properties props)
	{
		// Works on a clone so the caller's Properties keep the real password; String.valueOf lets
		// non-String keys be compared without failing.
		Properties shown = (Properties)props.clone();
		shown.replaceAll((key, value) -> PASSWORD.equalsIgnoreCase(String.valueOf(key)) ? "****" : value);
		return shown.toString();
	}

	// JDBC 4 methods, not supported

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		// Always throws, because the driver offers no java.util.logging parent logger.
		throw new SQLFeatureNotSupportedException();
	}
}
