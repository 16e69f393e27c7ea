package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.config.MediatorConfig;
import com.ellefen.xquery.config.MediatorConfigBuilder;
import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.util.KeyValueParser;
import com.ellefen.xquery.util.Message;
import com.ellefen.xquery.util.XMLWriter;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.XQException;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * Data source of the com.ellefen.xquery3 API: the connection settings, with one entry per JDBC
 * connection, from which getConnection opens a DDXQConnection. It can be bound in JNDI or
 * externalized as an XML configuration document.
 */
public class DDXQDataSource implements Externalizable, Referenceable
{
	private static final long serialVersionUID = 12288;
	public static final String BASEURI = "baseUri";
	public static final String JDBCURL = "jdbcUrl";
	public static final String JDBCNAME = "jdbcName";
	public static final String JDBCOPTIONS = "jdbcOptions";
	public static final String COLLATION = "collation";
	public static final String OPTIONS = "options";
	public static final String SPYATTRIBUTES = "spyAttributes";
	public static final String DOCUMENTURIRESOLVER = "documentUriResolver";
	public static final String MODULEURIRESOLVER = "moduleUriResolver";
	public static final String COLLECTIONURIRESOLVER = "collectionUriResolver";
	public static final String UPDATINGURIRESOLVER = "updatingUriResolver";
	public static final String MAXPOOLEDQUERIES = "maxPooledQueries";
	public static final String ALLOWJAVAFUNCTIONS = "allowJavaFunctions";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String JDBCSQLXMLFOREST = "jdbcSqlXmlForest";
	public static final String JDBCSQLXMLIDENTIER = "jdbcSqlXmlIdentifierEscaping";
	public static final String JDBCISOLATIONLEVEL = "jdbcTransactionIsolationLevel";
	public static final String JDBCTEMPTABLESUFFIX = "jdbcTempTableSuffix";
	public static final String JDBCTEMPTABLECOLUMNS = "jdbcTempTableColumns";
	public static final String JDBCCONNECTIONS = "jdbcConnections";
	public static final String JDBCSQLPROFILE = "jdbcSqlProfile";
	
	/**
	 * Order used by getSupportedPropertyNames and for the nearest-name suggestions. The array
	 * itself is returned, not a copy.
	 */
	private static final String[] properties = {
		BASEURI, JDBCURL, JDBCNAME, JDBCOPTIONS, COLLATION, OPTIONS, 
		SPYATTRIBUTES, DOCUMENTURIRESOLVER, MODULEURIRESOLVER, UPDATINGURIRESOLVER, MAXPOOLEDQUERIES, 
		ALLOWJAVAFUNCTIONS, USER, PASSWORD, COLLECTIONURIRESOLVER, JDBCSQLXMLIDENTIER, 
		JDBCISOLATIONLEVEL, JDBCTEMPTABLESUFFIX, JDBCTEMPTABLECOLUMNS, JDBCSQLXMLFOREST, JDBCCONNECTIONS, 
		JDBCSQLPROFILE
	};
	
	private ArrayList jdbcConnections = new ArrayList(); 
	/**
	 * Number of slots in use as counted by the setDdxqJdbcConnection methods and
	 * parseConfiguration.
	 */
	private int size = 0;
	private MediatorConfig mediatorCfg;
	private MediatorConfigBuilder mediatorCfgBuilder;
	
	/**
	 * Raw jdbcConnections value, parsed only when a connection is opened or the configuration is
	 * written. Every single-connection setter clears it and setJdbcConnections clears the list, so
	 * whichever style is used last wins.
	 */
	private String _cachedJdbcConnections = null;
	private String _cachedOptions = null;
	
	private PrintWriter _logWriter = null;
	
	//	Constructors
	public DDXQDataSource()
	{
		mediatorCfg = new MediatorConfig();
		mediatorCfgBuilder = new MediatorConfigBuilder(mediatorCfg);
	}

	/**
	 * Builds the config and its builder from the stream instead of starting from defaults.
	 */
	public DDXQDataSource(InputStream cfgStream) throws XQException
	{
		try
		{
			parseConfiguration(cfgStream);
		}
		catch (XQueryException xqe)
		{
			throw Util.createXQException(xqe, null);
		}
	}
	
	public void setBaseUri(String baseUri)
	{
		mediatorCfgBuilder.setBaseUri(baseUri);
	}
	
	public String getBaseUri()
	{
		return mediatorCfg.getBaseUri();
	}

	public void setJdbcUrl(String jdbcUrl)
	{
		ensureFirstJdbcConfiguration();
		((DDXQJDBCConnection)jdbcConnections.get(0)).setUrl(jdbcUrl);
	}

	public String getJdbcUrl()
	{
		// Returns null without creating connection 0, so reading never changes the list.
		if (jdbcConnections.size() == 0)
			return null;
		
		return ((DDXQJDBCConnection)jdbcConnections.get(0)).getUrl();
	}
	
	public void setJdbcName(String jdbcName)
	{
		ensureFirstJdbcConfiguration();
		((DDXQJDBCConnection)jdbcConnections.get(0)).setName(jdbcName);
	}

	public String getJdbcName()
	{
		if (jdbcConnections.size() == 0)
			return null;
		
		return ((DDXQJDBCConnection)jdbcConnections.get(0)).getName();
	}

	public void setJdbcOptions(String jdbcOptions)
	{
		ensureFirstJdbcConfiguration();
		((DDXQJDBCConnection)jdbcConnections.get(0)).setOptions(jdbcOptions);
	}

	public String getJdbcOptions()
	{
		if (jdbcConnections.size() == 0)
			return null;
		
		return ((DDXQJDBCConnection)jdbcConnections.get(0)).getOptions();
	}


	public void setJdbcTempTableSuffix(String suffix)
	{
		ensureFirstJdbcConfiguration();
		((DDXQJDBCConnection)jdbcConnections.get(0)).setTempTableSuffix(suffix);
	}
	
	public String getJdbcTempTableSuffix()
	{
		if (jdbcConnections.size() == 0)
			return null;
		
		return ((DDXQJDBCConnection)jdbcConnections.get(0)).getTempTableSuffix();
	}
	public void setJdbcTempTableColumns(String columns)
	{
		ensureFirstJdbcConfiguration();
		((DDXQJDBCConnection)jdbcConnections.get(0)).setTempTableColumns(columns);
	}

	public String getJdbcTempTableColumns()
	{
		if (jdbcConnections.size() == 0)
			return null;
		
		return ((DDXQJDBCConnection)jdbcConnections.get(0)).getTempTableColumns();
	}
	
	public void setCollation(String collation)
	{
		mediatorCfgBuilder.setCollation(collation);
	}
	
	public String getCollation()
	{
		return mediatorCfg.getCollation();
	}

	/**
	 * Stored raw and only parsed into builder options when a connection is opened or the
	 * configuration is written.
	 */
	public void setOptions(String options)
	{
		_cachedOptions = options;
	}
	
	public String getOptions()
	{
		return _cachedOptions;
	}

	public void setUser(String user)
	{
		ensureFirstJdbcConfiguration();
		((DDXQJDBCConnection)jdbcConnections.get(0)).setUser(user);
	}

	public String getUser()
	{
		if (jdbcConnections.size() == 0)
			return null;
		
		return ((DDXQJDBCConnection)jdbcConnections.get(0)).getUser();
	}

	public void setPassword(String password)
	{
		ensureFirstJdbcConfiguration();
		((DDXQJDBCConnection)jdbcConnections.get(0)).setPassword(password);
	}

	public String getPassword()
	{
		if (jdbcConnections.size() == 0)
			return null;
		
		return ((DDXQJDBCConnection)jdbcConnections.get(0)).getPassword();
	}

	public void setJdbcSqlProfile(String sqlProfile)
	{
		ensureFirstJdbcConfiguration();
		((DDXQJDBCConnection)jdbcConnections.get(0)).setSqlProfile(sqlProfile);
	}
	
	public String getJdbcSqlProfile()
	{
		if (jdbcConnections.size() == 0)
			return null;
		
		return ((DDXQJDBCConnection)jdbcConnections.get(0)).getSqlProfile();
	}

	public void setDocumentUriResolver(String resolver)
	{
		mediatorCfgBuilder.setDocumentUriResolver(resolver);
	}

	public String getDocumentUriResolver()
	{
		return mediatorCfg.getDocumentUriResolver();
	}

	public void setModuleUriResolver(String resolver)
	{
		mediatorCfgBuilder.setModuleUriResolver(resolver);
	}

	public String getModuleUriResolver()
	{
		return mediatorCfg.getModuleUriResolver();
	}
	
	public void setUpdatingUriResolver(String resolver)
	{
		mediatorCfgBuilder.setUpdatingUriResolver(resolver);
	}

	public String getUpdatingUriResolver()
	{
		return mediatorCfg.getUpdatingUriResolver();
	}

	public boolean isAllowJavaFunctions()
	{
		return mediatorCfg.isAllowJavaFunctions();
	}
	
	public void setAllowJavaFunctions(boolean allow)
	{
		mediatorCfgBuilder.setAllowJavaFunctions(allow);
	}
	
	public int getMaxPooledQueries()
	{
		return mediatorCfg.getMaxPooledQueries();
	}
	
	public void setMaxPooledQueries(int maxPooledQueries)
	{
		mediatorCfgBuilder.setMaxPooledQueries(maxPooledQueries);
	}
	
	public String getSpyAttributes()
	{
		return mediatorCfg.getSpyAttributes();
	}
	
	public void setSpyAttributes(String spyAttributes)
	{
		mediatorCfgBuilder.setSpyAttributes(spyAttributes);
	}
	
	/**
	 * Replaces every connection and pushes their adapter configs into the builder. The array must
	 * not be null.
	 */
	public void setDdxqJdbcConnection(DDXQJDBCConnection[] ddxqJdbcConnections)
	{
		jdbcConnections.clear();
		ArrayList sqladapterConfig = new ArrayList(ddxqJdbcConnections.length);
		for (int i = 0; i < ddxqJdbcConnections.length; i++)
		{
			jdbcConnections.add(ddxqJdbcConnections[i]);
			sqladapterConfig.add(ddxqJdbcConnections[i].getSqlAdapterConfig());
		}

		mediatorCfgBuilder.setSqlAdaptersConfig(sqladapterConfig);
		size = ddxqJdbcConnections.length;
	}

	/**
	 * Pads the list with nulls from its current length up to i so set(i) does not go out of range. With size 1
	 * and i = 3, three nulls are added at indexes 1 to 3, slot 3 is then set and size becomes 4.
	 * The builder's adapter list is left untouched here and is rebuilt when a connection is
	 * opened.
	 */
	public void setDdxqJdbcConnection(int i, DDXQJDBCConnection ddxqJdbcConnection)
	{
		jdbcConnections.ensureCapacity(i);
		// Make sure all the elements up to i exist first
		for (int x = jdbcConnections.size(); x <= i; x++)
			jdbcConnections.add(null);
	
		jdbcConnections.set(i, ddxqJdbcConnection);
		size = Math.max(size, i + 1);
	}


	public DDXQJDBCConnection[] getDdxqJdbcConnection()
	{
		return (DDXQJDBCConnection[]) jdbcConnections.toArray(new DDXQJDBCConnection[jdbcConnections.size()]);
	}

	public DDXQJDBCConnection getDdxqJdbcConnection(int i)
	{
		return (DDXQJDBCConnection)jdbcConnections.get(i);
	}

	public void setJdbcConnections(String jdbcConnections)
	{
		ensureNoJdbcConfiguration();
		_cachedJdbcConnections = jdbcConnections;
	}

	public String getJdbcConnections()
	{
		return _cachedJdbcConnections;
	}

	public String getCollectionUriResolver()
	{
		return mediatorCfg.getCollectionUriResolver();
	}

	public void setCollectionUriResolver(String collectionUriResolver)
	{
		mediatorCfgBuilder.setCollectionUriResolver(collectionUriResolver);
	}
	
	public void setJdbcSqlXmlForest(boolean sqlxmlforrest)
	{
		ensureFirstJdbcConfiguration();
		((DDXQJDBCConnection)jdbcConnections.get(0)).setSqlXmlForest(sqlxmlforrest);
	}
	
	/**
	 * Defaults to true when no connection exists.
	 */
	public boolean getJdbcSqlXmlForest()
	{
		if (jdbcConnections.size() == 0)
			return true;
		
		return ((DDXQJDBCConnection)jdbcConnections.get(0)).getSqlXmlForest();
	}
	
	public void setJdbcSqlXmlIdentifierEscaping(String sqlXmlIdentifierEscaping)
	{
		ensureFirstJdbcConfiguration();
		((DDXQJDBCConnection)jdbcConnections.get(0)).setSqlXmlIdentifierEscaping(sqlXmlIdentifierEscaping);
	}
	
	public String getJdbcSqlXmlIdentifierEscaping()
	{
		// Defaults to "none" when no connection exists.
		if (jdbcConnections.size() == 0)
			return "none";
		
		return ((DDXQJDBCConnection)jdbcConnections.get(0)).getSqlXmlIdentifierEscaping();
	}
	
	public void setJdbcTransactionIsolationLevel(int transactionIsolationLevel)
	{
		ensureFirstJdbcConfiguration();
		((DDXQJDBCConnection)jdbcConnections.get(0)).setTransactionIsolationLevel(transactionIsolationLevel);
	}
	
	public int getJdbcTransactionIsolationLevel()
	{
		// Defaults to -1 when no connection exists.
		if (jdbcConnections.size() == 0)
			return -1;
		
		return ((DDXQJDBCConnection)jdbcConnections.get(0)).getTransactionIsolationLevel();
	}

	public XQConnection getConnection() throws XQException
	{
		return _getConnection(null, null);
	}

	/**
	 * Always throws XQJ0019. An existing JDBC connection cannot be used.
	 */
	public XQConnection getConnection(Connection con) throws XQException
	{
		throw Util.createXQException("XQJ0019");
	}
	
	public XQConnection getConnection(String userName, String password)
	throws XQException
	{
		return _getConnection(userName, password);
	}

	/**
	 * Always 0, because setLoginTimeout ignores its argument.
	 */
	public int getLoginTimeout() throws XQException
	{
		return 0;
	}
	
	public PrintWriter getLogWriter() throws XQException
	{
		return _logWriter;
	}
	
	public String[] getSupportedPropertyNames()
	{
		return properties;
	}
	
	/**
	 * Parse a property as a decimal integer. If the value is <code>null</code>,
	 * return the default value. If parsing fails, throw a meaningful XQException.
	 * 
	 * @param property Original case of the property that is parsed.
	 * @param value String value of the property, may be null and then the default
	 *        value is returned.
	 * @param def Default value that is returned when the property is null.
	 * @return Integer value of the property.
	 * @throws XQException if the string cannot be parsed as an integer.
	 */
	static int propertyInteger(String property, String value, int def) throws XQException
	{
		// A value of "10" returns 10. "ten" throws XQJ0092 naming the property and the value.
		assert property != null;
		
		if (value == null)
			return def;
		
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			throw Util.createXQException("XQJ0092", 
				new String[] {property, value});
		}
	}
	
	/**
	 * Parse a property as a boolean. If the value is <code>null</code>,
	 * return the default value. Otherwise the value must be either "true"
	 * or "false", else a meaningful exception is thrown.
	 * 
	 * @param property Original case of the property that is parsed.
	 * @param value String value of the property, may be null and then the default
	 *        value is returned.
	 * @param def Default value that is returned when the property is null.
	 * @return Boolean value of the property.
	 * @throws XQException if the value is not something that could be parsed.
	 */
	static boolean propertyBoolean(String property, String value, boolean def) throws XQException
	{
		// Only the exact lowercase "true" and "false" are accepted. "TRUE" throws XQJ0093.
		assert property != null;
		
		if (value == null)
			return def;
		
		if ("true".equals(value))
			return true;
		
		if ("false".equals(value))
			return false;
		
		throw Util.createXQException("XQJ0093", 
			new String[] {property, value});
	}

	/**
	 * Names match case-insensitively. A null value is passed through to string setters. For
	 * integer and boolean properties, null selects the default.
	 */
	public void setProperty(String propertyName, String value) throws XQException
	{
		Util.checkNullParam(propertyName);
		
		try
		{
			if (BASEURI.equalsIgnoreCase(propertyName))
				setBaseUri(value);
			else if (JDBCURL.equalsIgnoreCase(propertyName))
				setJdbcUrl(value);
			else if (JDBCNAME.equalsIgnoreCase(propertyName))
				setJdbcName(value);
			else if (COLLATION.equalsIgnoreCase(propertyName))
				setCollation(value);
			else if (OPTIONS.equalsIgnoreCase(propertyName))
				setOptions(value);
			else if (SPYATTRIBUTES.equalsIgnoreCase(propertyName))
				setSpyAttributes(value);
			else if (DOCUMENTURIRESOLVER.equalsIgnoreCase(propertyName))
				setDocumentUriResolver(value);
			else if (MODULEURIRESOLVER.equalsIgnoreCase(propertyName))
				setModuleUriResolver(value);
			else if (COLLECTIONURIRESOLVER.equalsIgnoreCase(propertyName))
				setCollectionUriResolver(value);
			else if (MAXPOOLEDQUERIES.equalsIgnoreCase(propertyName))
				setMaxPooledQueries(propertyInteger(propertyName, value, MediatorConfig.defaultMaxPooledQueries()));
			else if (ALLOWJAVAFUNCTIONS.equalsIgnoreCase(propertyName))
				setAllowJavaFunctions(propertyBoolean(propertyName, value, true));
			else if (USER.equalsIgnoreCase(propertyName))
				setUser(value);
			else if (PASSWORD.equalsIgnoreCase(propertyName))
				setPassword(value);
			else if (JDBCSQLXMLIDENTIER.equalsIgnoreCase(propertyName))
				setJdbcSqlXmlIdentifierEscaping(value);
			else if (JDBCISOLATIONLEVEL.equalsIgnoreCase(propertyName))
				setJdbcTransactionIsolationLevel(propertyInteger(propertyName, value, SqlAdapterConfig.defaultTransactionIsolationLevel()));
			else if (JDBCSQLXMLFOREST.equalsIgnoreCase(propertyName))
				setJdbcSqlXmlForest(propertyBoolean(propertyName, value, SqlAdapterConfig.defaultSqlxmlForrestMap()));
			else if (JDBCTEMPTABLESUFFIX.equalsIgnoreCase(propertyName))
				setJdbcTempTableSuffix(value);
			else if (JDBCSQLPROFILE.equalsIgnoreCase(propertyName))
				setJdbcSqlProfile(value);
			else if (UPDATINGURIRESOLVER.equalsIgnoreCase(propertyName))
				setUpdatingUriResolver(value);
			else if (JDBCOPTIONS.equalsIgnoreCase(propertyName))
				setJdbcOptions(value);
			else if (JDBCTEMPTABLECOLUMNS.equalsIgnoreCase(propertyName))
				setJdbcTempTableColumns(value);
			else if (JDBCCONNECTIONS.equalsIgnoreCase(propertyName))
				setJdbcConnections(value);
			else
			{
				// An unknown name is matched, lowercased, against the supported names with limit
				// 4. A close match yields XQJ0068 naming the suggestion, otherwise XQJ0018.
				String nearest = (String) Message.getBestMatch(propertyName.toLowerCase(), Arrays.asList(properties), 4);
				if (nearest != null)
					throw Util.createXQException("XQJ0068", new String[] {propertyName, nearest});
				throw Util.createXQException("XQJ0018", new String[] {propertyName});
			}
		}
		catch (NumberFormatException e)
		{
			// Handled inside propertyInteger or propertyBoolean
		}
		
	}

	/**
	 * Integer and boolean properties come back as their string form. Connection properties fall
	 * back to the defaults of their getters when no connection exists.
	 */
	public String getProperty(String propertyName) throws XQException
	{
		Util.checkNullParam(propertyName);
		
		if (BASEURI.equalsIgnoreCase(propertyName))
			return getBaseUri();
		else if (JDBCURL.equalsIgnoreCase(propertyName))
			return getJdbcUrl();
		else if (JDBCNAME.equalsIgnoreCase(propertyName))
			return getJdbcName();
		else if (JDBCOPTIONS.equalsIgnoreCase(propertyName))
			return getJdbcOptions();
		else if (COLLATION.equalsIgnoreCase(propertyName))
			return getCollation();
		else if (SPYATTRIBUTES.equalsIgnoreCase(propertyName))
			return getSpyAttributes();
		else if (DOCUMENTURIRESOLVER.equalsIgnoreCase(propertyName))
			return getDocumentUriResolver();
		else if (MODULEURIRESOLVER.equalsIgnoreCase(propertyName))
			return getModuleUriResolver();
		else if (COLLECTIONURIRESOLVER.equalsIgnoreCase(propertyName))
			return getCollectionUriResolver();
		else if (MAXPOOLEDQUERIES.equalsIgnoreCase(propertyName))
			return Integer.toString(getMaxPooledQueries());
		else if (ALLOWJAVAFUNCTIONS.equalsIgnoreCase(propertyName))
			return Boolean.toString(isAllowJavaFunctions());
		else if (USER.equalsIgnoreCase(propertyName))
			return getUser();
		else if (PASSWORD.equalsIgnoreCase(propertyName))
			return getPassword();
		// Driver props
		else if (JDBCSQLXMLIDENTIER.equalsIgnoreCase(propertyName))
			return getJdbcSqlXmlIdentifierEscaping();
		else if (JDBCISOLATIONLEVEL.equalsIgnoreCase(propertyName))
			return Integer.toString(getJdbcTransactionIsolationLevel());
		else if (JDBCSQLXMLFOREST.equalsIgnoreCase(propertyName))
			return Boolean.toString(getJdbcSqlXmlForest());
		else if (JDBCTEMPTABLESUFFIX.equalsIgnoreCase(propertyName))
			return getJdbcTempTableSuffix();
		else if (JDBCSQLPROFILE.equalsIgnoreCase(propertyName))
			return getJdbcSqlProfile();
		else if (UPDATINGURIRESOLVER.equalsIgnoreCase(propertyName))
			return getUpdatingUriResolver();
		else if (OPTIONS.equalsIgnoreCase(propertyName))
			return getOptions();
		else if (JDBCTEMPTABLECOLUMNS.equalsIgnoreCase(propertyName))
			return getJdbcTempTableColumns();
		else if (JDBCCONNECTIONS.equalsIgnoreCase(propertyName))
			return getJdbcConnections();
		else
		{
			// Same unknown-name handling as setProperty.
			String nearest = (String) Message.getBestMatch(propertyName.toLowerCase(), Arrays.asList(properties), 4);
			if (nearest != null)
				throw Util.createXQException("XQJ0068", new String[] {propertyName, nearest});
			throw Util.createXQException("XQJ0018", new String[] {propertyName});
		}
	}

	/**
	 * Properties enumerates in hash order, not insertion order. If both jdbcConnections and a
	 * single-connection key such as jdbcUrl are present, the result depends on which one is
	 * applied last.
	 */
	public void setProperties(Properties props) throws XQException
	{
		Util.checkNullParam(props);
		Enumeration enumerator = props.keys();
		while (enumerator.hasMoreElements())
		{
			String propertyName = (String) enumerator.nextElement();
			setProperty(propertyName, props.getProperty(propertyName));
		}
	}

	public void setLoginTimeout(int s) throws XQException
	{
		// The login timeout is ignored.
	}

	public void setLogWriter(PrintWriter out) throws XQException
	{
		_logWriter = out;
	}
	
	/**
	 * Accepts the XML written by writeExternal. An ObjectInput that is not an InputStream is
	 * adapted to one. Parse errors surface as IOException with the original as cause.
	 */
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException
	{
		try
		{
			if (in instanceof InputStream)
			{
				parseConfiguration((InputStream) in);
			}
			else
			{
				// Reads through an adapter because parseConfiguration only takes an InputStream.
				parseConfiguration(new InputStreamOnObjectInput(in));
			}

			Iterator iter = jdbcConnections.iterator();		
			while (iter.hasNext())
			{
				DDXQJDBCConnection conn = (DDXQJDBCConnection)iter.next();
				conn.parseCachedValuesForIO();
			}
		}
		catch (XQueryException xqe)
		{
			IOException procException = new IOException(
				xqe.getMessage());
			procException.initCause(xqe);
			throw procException;
		}
	}

	/**
	 * The XML is built in memory first, so a failure inside writeAsXML writes nothing to the
	 * stream. readExternal expects exactly these UTF-8 bytes.
	 */
	public void writeExternal(ObjectOutput out)
	throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter sw = new OutputStreamWriter(baos, "UTF-8");
		try
		{
			writeAsXML(sw, "UTF-8");
			sw.flush();
			out.write(baos.toByteArray());
			out.flush();
		}
		finally
		{
			sw.close();
		}
	}

	/**
	 * The factory receives the whole configuration as one XML string under the address type
	 * "XQJConnection".
	 */
	public Reference getReference()
	throws NamingException
	{
		Reference r = new Reference(
			DDXQDataSource.class.getName(), 
			DDXQDataSourceFactory.class.getName(), null);
		StringWriter sw = new StringWriter();
		try
		{
			writeAsXML(sw, "UTF-8");
			r.add(new StringRefAddr("XQJConnection", sw.toString()));
		}
		catch (IOException ioe)
		{
			NamingException procException = new NamingException(
				ioe.getMessage());
			procException.initCause(ioe);
			throw procException;
		}
		finally
		{
			try
			{
				sw.close();
			}
			catch(IOException ioe)
			{
				NamingException procException = new NamingException(
					ioe.getMessage());
				procException.initCause(ioe);
				throw procException;			
			}
		}
		return r;
	}
	
	/**
	 * Flushes but does not close the stream. The caller keeps ownership of it.
	 */
	public void writeConfiguration(OutputStream os)
	throws IOException
	{
		OutputStreamWriter sw = new OutputStreamWriter(os, "UTF-8");
		writeAsXML(sw, "UTF-8");
		sw.flush();
	}
	
	// Package or protected methods
	MediatorConfig getMediatorConfig()
	{
		return mediatorCfg;
	}
	
	// Private methods
	private void ensureFirstJdbcConfiguration()
	{
		_cachedJdbcConnections = null;
		if (jdbcConnections.size() == 0)
		{
			jdbcConnections.add(new DDXQJDBCConnection());			
		}
	}

	/**
	 * Discards all connection objects. The string set next defines them when it is resolved.
	 */
	private void ensureNoJdbcConfiguration()
	{
		jdbcConnections.clear();
	}
	
	/**
	 * When a jdbcConnections string is pending, it replaces the whole connection list, including
	 * any entries set by index or by the single-connection setters. A malformed entry fails with
	 * DS0011 and a malformed overall value with DS0010, each carrying the parser's raw message.
	 */
	private void resolveConflicts()  throws XQException
	{
		if (_cachedJdbcConnections != null)
		{
			jdbcConnections.clear();
			String[] connectionProps;
			try
			{
				KeyValueParser.MultiValueControl con = new KeyValueParser.MultiValueControl(new String[]{"jdbcConnections"}, false);
				connectionProps = KeyValueParser.parseValue("jdbcConnections", _cachedJdbcConnections, con);
				for (int i = 0; i < connectionProps.length; i++)
				{
					DDXQJDBCConnection jdbcConnection = new DDXQJDBCConnection();
					try {
						KeyValueParser kvp = new KeyValueParser(connectionProps[i], KeyValueParser.DEFAULT_CONTROL );
						Iterator it = kvp.keys();
						while ( it.hasNext() )
						{
							String key = (String)it.next();
							jdbcConnection.setProperty(key, kvp.get(key));
						}
					}
					catch (XQueryException xqe) 
					{
						XQException ex = Util.createXQException("DS0011", new Object[] {xqe.getRawMessage()});
						ex.initCause(xqe);
						throw ex;
					}
					
					jdbcConnections.add(jdbcConnection);
				}
			}
			catch (XQueryException xqe) 
			{
				XQException ex = Util.createXQException("DS0010", new Object[] {xqe.getRawMessage()});
				ex.initCause(xqe);
				throw ex;
			}
		}
	}
	
	/**
	 * Option keys are case-sensitive, unlike property names. Each parsed option is added to the
	 * builder, and a parse failure becomes DS0008.
	 */
	private void parseCachedValues() throws XQException
	{
		if (_cachedOptions != null)
		{
			try {
				KeyValueParser kvp = new KeyValueParser(_cachedOptions, KeyValueParser.DEFAULT_CONTROL_CASESENSITIVE);
				Iterator it = kvp.keys();
				while ( it.hasNext() )
				{
					String key = (String)it.next();
					mediatorCfgBuilder.addOption(key, kvp.get(key));				
				}
			} 
			catch (XQueryException xqe) 
			{
				XQException ex = Util.createXQException("DS0008", new Object[] {xqe.getRawMessage()});
				ex.initCause(xqe);
				throw ex;
			}
		}
	}
	
	private void cacheValuesFromConfig()
	{
		_cachedOptions = PropertiesToString(mediatorCfg.getPragmas());
	}
	
	/**
	 * Replaces both the config and its builder. Adapters from the stream are appended as
	 * connections, and the options string is re-derived so that getOptions reflects what was
	 * loaded.
	 */
	private void parseConfiguration(InputStream cfgStream) throws XQueryException
	{
		mediatorCfg = MediatorConfigBuilder.createMediatorConfig(cfgStream);
		mediatorCfgBuilder = new MediatorConfigBuilder(mediatorCfg);

		assert(mediatorCfg != null);

		List adaptersCfg = mediatorCfg.getSqlAdaptersConfig();

		jdbcConnections.ensureCapacity(adaptersCfg.size());

		Iterator iter = adaptersCfg.iterator();
		while (iter.hasNext())
		{
			DDXQJDBCConnection jdbcConnection = new DDXQJDBCConnection((SqlAdapterConfig)iter.next());
			jdbcConnection.cacheValuesFromConfig();
			jdbcConnections.add(jdbcConnection);
		}
		
		size = jdbcConnections.size();		
		cacheValuesFromConfig();
	}

	/**
	 * Pending jdbcConnections and options strings are resolved first, so the output reflects them.
	 * maxPooledQueries and allowJavaFunctions are always written. The other top-level elements
	 * appear only when non-null, and null connection slots are skipped.
	 */
	private void writeAsXML(Writer w, String encoding) throws IOException
	{
		XMLWriter cfgWrt = new XMLWriter(w, encoding);
		
		try {
			resolveConflicts();
			parseCachedValues();
		} catch (XQException e1) 
		{
			IOException procException = new IOException(e1.getMessage());
			procException.initCause(e1);
			throw procException;
		}
		
		Properties defAtrs = new Properties();
		defAtrs.put("xmlns", "http://www.datadirect.com/xquery");
		cfgWrt.writeElementStart("XQJConnection", defAtrs);

		String strValue = getBaseUri();
		if (strValue != null)
		{
			cfgWrt.writeElementStart("baseUri");
			cfgWrt.write(strValue);
			cfgWrt.writeElementEnd();
		}
		strValue = getCollation();
		if (strValue != null)
		{
			cfgWrt.writeElementStart("collation");
			cfgWrt.write(strValue);
			cfgWrt.writeElementEnd();
		}
		strValue = getSpyAttributes();
		if (strValue != null)
		{
			cfgWrt.writeElementStart("spyAttributes");
			cfgWrt.write(strValue);
			cfgWrt.writeElementEnd();
		}
		strValue = getDocumentUriResolver();
		if (strValue != null)
		{
			cfgWrt.writeElementStart("documentUriResolver");
			cfgWrt.write(strValue);
			cfgWrt.writeElementEnd();
		}
		strValue = getModuleUriResolver();
		if (strValue != null)
		{
			cfgWrt.writeElementStart("moduleUriResolver");
			cfgWrt.write(strValue);
			cfgWrt.writeElementEnd();
		}
		strValue = getCollectionUriResolver();
		if (strValue != null)
		{
			cfgWrt.writeElementStart(COLLECTIONURIRESOLVER);
			cfgWrt.write(strValue);
			cfgWrt.writeElementEnd();
		}
		strValue = Integer.toString(getMaxPooledQueries());
		cfgWrt.writeElementStart("maxPooledQueries");
		cfgWrt.write(strValue);
		cfgWrt.writeElementEnd();
		
		strValue = (Boolean.toString(isAllowJavaFunctions()));
		cfgWrt.writeElementStart("allowJavaFunctions");
		cfgWrt.write(strValue);
		cfgWrt.writeElementEnd();

		OptionsToXML(mediatorCfg.getPragmas(), cfgWrt);
		
		if (jdbcConnections.size() >= 1)
		{
			Iterator iter = jdbcConnections.iterator();		
			while (iter.hasNext())
			{
				DDXQJDBCConnection conn = (DDXQJDBCConnection)iter.next();
				
				if (conn != null)
				{
					conn.parseCachedValuesForIO();
					conn.writeAsXML(cfgWrt);
				}
			}
		}

		cfgWrt.writeElementEnd();
		cfgWrt.flush();
		
	}
	
	/**
	 * Builds a fresh MediatorConfig on every call from the current settings, after resolving the
	 * jdbcConnections string and the options string. Null slots in the connection list are allowed
	 * only at the end. A null followed by a non-null entry throws DS0004 with the index just
	 * before that entry, so [c0, null, c2] reports "1". Trailing nulls are dropped.
	 */
	private XQConnection _getConnection(String userName, String password) throws XQException
	{	
		resolveConflicts();		
		parseCachedValues();
		List adaptersCfg = new ArrayList(jdbcConnections.size());
		
		// Set once a null slot is seen. It only matters if a later slot holds a connection.
		boolean null_reached = false;		

		for (int x = 0; x < jdbcConnections.size(); x++)
		{
			Object obj = jdbcConnections.get(x);
			if (obj == null)
			{
				// null entry, keep track until we reach a non-null so we can throw an exception
				null_reached = true;
			}
			else
			{
				DDXQJDBCConnection conn = (DDXQJDBCConnection)obj;
				conn.parseCachedValues();
				adaptersCfg.add(conn.getSqlAdapterConfig());
				
				if (null_reached)
					throw Util.createXQException("DS0004", new String[] { Integer.toString(x-1) });
			}
		}
		MediatorConfig cfg = new MediatorConfig(mediatorCfg, adaptersCfg, userName, password);
		
		XQConnection con = new DDXQConnection(cfg);
		String spy = mediatorCfg.getSpyAttributes();
		// A non-null spy attribute wraps the connection, loading the spy class by name. If the
		// class or constructor cannot be found or fails, the unwrapped connection is closed before
		// the error is thrown. An XQException raised by the constructor is rethrown as is.
		if (spy != null)
		{
			// Since we have a spy attribute set, we now attempt to load the 
			// com.ellefen.xquery.spy.ddxq3.SpyXQConnection class
			// If it doesn't exist, raise an error.
			try {
				Class spyConnClass = Class.forName("com.ellefen.xquery.spy.ddxq3.SpyXQConnection"); //$NON-NLS-1$
				Constructor spyConnCons = spyConnClass.getConstructor(
					new Class[] { XQConnection.class, String.class });
				con = (XQConnection)spyConnCons.newInstance( new Object[] { con, spy });
			}
			catch (InvocationTargetException e) 
			{
				try { con.close(); } catch (Exception ex) {}
				Throwable t = e.getCause();
				if (t instanceof XQException)
				{
					throw (XQException)t;
				}
				throw Util.createXQException("UNEXPRECTED", e.getCause());
			}
			catch (Exception e)
			{
				try { con.close(); } catch (Exception ex) {}
				throw Util.createXQExceptionWithMessageString("UNEXPRECTED", e);
			}
		}
		return con;
	}
	
	/**
	 * Writes one option element per entry, with its name attribute set to the key. Null input
	 * writes nothing.
	 */
	static void OptionsToXML(Properties options, XMLWriter cfgWrt)
	throws IOException
	{
		if (options == null)
			return;
		
		Iterator iter = options.keySet().iterator();
		while (iter.hasNext())
		{
			String keyName = (String) iter.next();
			String value = (String)options.get(keyName);

			Properties xmlAtrs = new Properties();
			xmlAtrs.put("name", keyName);
			cfgWrt.writeElementStart("option", xmlAtrs);
			cfgWrt.write(value);
			cfgWrt.writeElementEnd();
		}
	}
	
	/**
	 * Joins entries as key={value} separated by ';'. For example, {a=1, b=2} gives "a={1};b={2}",
	 * in key-set order. Returns null for null or empty input.
	 */
	static String PropertiesToString(Properties options)
	{
		StringBuffer sb = new StringBuffer();
		
		if (options == null || options.size() == 0)
			return null;
		
		Iterator iter = options.keySet().iterator();
		while (iter.hasNext())
		{
			String keyName = (String) iter.next();
			String value = (String)options.get(keyName);

			sb.append(keyName);
			sb.append("={");
			sb.append(value);
			sb.append("};");
		}
		
		// Drops the ';' after the last entry. This is only reached with at least one entry, so the
		// length is never negative.
		sb.setLength(sb.length() -1);

		return sb.toString();
	}
	
    static final int PARSE_TYPE_OPTION = 0; 
    static final int PARSE_TYPE_TEMPTABLE = 1;
}
