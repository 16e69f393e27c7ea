package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.XQCachedItem;
import com.ellefen.xquery.XQCachedSequence;
import com.ellefen.xquery.XQCommonHandler;
import com.ellefen.xquery.XQConnection;
import com.ellefen.xquery.XQDataSource;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQSequenceType;
import com.ellefen.xquery.XQTypeException;
import com.ellefen.xquery.config.MediatorConfig;
import com.ellefen.xquery.config.MediatorConfigBuilder;
import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.util.XMLWriter;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xqj.Util;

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
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.xml.namespace.QName;

public class DDXQDataSource implements XQDataSource, Externalizable, Referenceable {

	private static final long serialVersionUID = -8198685476830716495L;

	public static final String BASEURI = "baseUri";

	public static final String JDBCURL = "jdbcUrl";

	public static final String JDBCNAME = "jdbcName";

	public static final String JDBCPRAGMAS = "jdbcPragmas";

	public static final String COLLATION = "collation";

	public static final String PRAGMAS = "pragmas";

	public static final String SPYATTRIBUTES = "spyAttributes";

	public static final String DOCUMENTURIRESOLVER = "documentUriResolver";

	public static final String MODULEURIRESOLVER = "moduleUriResolver";

	public static final String MAXPOOLEDQUERIES = "maxPooledQueries";

	public static final String ALLOWJAVAFUNCTIONS = "allowJavaFunctions";

	public static final String USER = "user";

	public static final String PASSWORD = "password";

	/**
	 * Names accepted case-insensitively by setProperty and getProperty; getSupportedPropertyNames
	 * hands this same array back.
	 */
	private static final String[] properties = { BASEURI, JDBCURL,
			JDBCNAME, JDBCPRAGMAS, COLLATION, PRAGMAS,
			SPYATTRIBUTES, DOCUMENTURIRESOLVER, MODULEURIRESOLVER, MAXPOOLEDQUERIES, ALLOWJAVAFUNCTIONS, USER, PASSWORD };

	/**
	 * Ordered DDXQJDBCConnection entries; index 0 is the entry the single-connection setters and
	 * getters use, and the indexed setter can leave null slots in it.
	 */
	private ArrayList jdbcConnections;

	private int size;
	/**
	 * The builder writes into this exact config object while the getters read from it directly, so
	 * the two must always be replaced together, as parseConfiguration does.
	 */
	private MediatorConfig mediatorCfg;
	private MediatorConfigBuilder mediatorCfgBuilder;

	/**
	 * Externalizable needs a public no-argument constructor; readExternal then fills this empty
	 * instance from the stream.
	 */
	public DDXQDataSource() {
		jdbcConnections = new ArrayList();
		size = 0;
		mediatorCfg = new MediatorConfig();
		mediatorCfgBuilder = new MediatorConfigBuilder(mediatorCfg);
	}

	/**
	 * The builder is created inside parseConfiguration once the stream has been read; parse
	 * failures come back as XQException through LegacyUtil.
	 */
	public DDXQDataSource(InputStream in) throws XQException {
		jdbcConnections = new ArrayList();
		size = 0;
		try {
			parseConfiguration(in);
		} catch (XQueryException e) {
			throw LegacyUtil.XQException(e);
		}
	}

	public void setBaseUri(String baseURI) {
		mediatorCfgBuilder.setBaseUri(baseURI);
	}

	public String getBaseUri() {
		return mediatorCfg.getBaseUri();
	}

	/**
	 * Creates the first JDBC entry if the list is empty, so setting only a URL is enough to
	 * describe one connection.
	 */
	public void setJdbcUrl(String url) {
	    ensureFirstJdbcConfiguration();
		((DDXQJDBCConnection)jdbcConnections.get(0)).setUrl(url);
	}

	/**
	 * Unlike the setters, the getters never create an entry, so they return null until some JDBC
	 * setter or parsed configuration has added one.
	 */
	public String getJdbcUrl() {
		if (jdbcConnections.size() == 0)
			return null;

		return ((DDXQJDBCConnection)jdbcConnections.get(0)).getUrl();
	}

    public void setJdbcName(String jdbcName) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection)jdbcConnections.get(0)).setName(jdbcName);
    }

    public String getJdbcName() {
        if (jdbcConnections.size() == 0)
            return null;

        return ((DDXQJDBCConnection)jdbcConnections.get(0)).getName();
    }


    public void setJdbcPragmas(String pragmasString) throws XQException {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection)jdbcConnections.get(0)).setPragmas(pragmasString);
    }

    public String getJdbcPragmas() {
        if (jdbcConnections.size() == 0)
            return null;

        return ((DDXQJDBCConnection)jdbcConnections.get(0)).getPragmas();
    }

    public void setCollation(String collation) {
        mediatorCfgBuilder.setCollation(collation);
	}

	public String getCollation() {
		return mediatorCfg.getCollation();
	}


    public void setPragmas(String pragmasString) throws XQException {
        Properties pragmas = ParsePragma(pragmasString);
        mediatorCfgBuilder.clearOptions();
        if (pragmas == null)
			return;
		Iterator keys = pragmas.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			mediatorCfgBuilder.addOption(key, pragmas.getProperty(key));
		}
	}

    /**
     * Renders the options as "key=value" pairs joined by ";", or null when none are set.
     */
    public String getPragmas() {
        return PragmasToString(mediatorCfg.getPragmas());
    }

    public void setUser(String user) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection)jdbcConnections.get(0)).setUser(user);
    }

    public String getUser() {
        if (jdbcConnections.size() == 0)
            return null;

        return ((DDXQJDBCConnection)jdbcConnections.get(0)).getUser();
    }
    
    public void setPassword(String password) {
    	ensureFirstJdbcConfiguration();
    	((DDXQJDBCConnection)jdbcConnections.get(0)).setPassword(password);
    }

    public String getPassword() {
        if (jdbcConnections.size() == 0)
            return null;

        return ((DDXQJDBCConnection)jdbcConnections.get(0)).getPassword();
    }

    public void setDocumentUriResolver(String name) {
        mediatorCfgBuilder.setDocumentUriResolver(name);
    }

    public String getDocumentUriResolver() {
        return mediatorCfg.getDocumentUriResolver();
    }

    public void setModuleUriResolver(String name) {
        mediatorCfgBuilder.setModuleUriResolver(name);
    }

    public String getModuleUriResolver() {
        return mediatorCfg.getModuleUriResolver();
    }

    public boolean isAllowJavaFunctions() {
        return mediatorCfg.isAllowJavaFunctions();
    }

    public void setAllowJavaFunctions(boolean allowJavaFunctions) {
        mediatorCfgBuilder.setAllowJavaFunctions(allowJavaFunctions);
    }

    public int getMaxPooledQueries() {
        return mediatorCfg.getMaxPooledQueries();
    }

    public void setMaxPooledQueries(int max) {
        mediatorCfgBuilder.setMaxPooledQueries(max);
    }

    public String getSpyAttributes() {
        return mediatorCfg.getSpyAttributes();
    }

    public void setSpyAttributes(String spyString) {
        mediatorCfgBuilder.setSpyAttributes(spyString);
    }

    /**
     * Replaces every entry and pushes the matching adapter configs into the builder in the same
     * order, so the list and the config agree.
     */
    public void setDdxqJdbcConnection(DDXQJDBCConnection[] conns) {
        jdbcConnections.clear();
        ArrayList parsedJdbcConns = new ArrayList(conns.length);
        for (int i = 0; i < conns.length; i++) {
            jdbcConnections.add(conns[i]);
            parsedJdbcConns.add(conns[i].getSqlAdapterConfig());
        }
        mediatorCfgBuilder.setSqlAdaptersConfig(parsedJdbcConns);
        size = conns.length;
	}

	/**
	 * Pads the list with nulls up to index i; for example, with one entry and i = 3, slots 1 and 2
	 * stay null and slot 3 gets conn, giving four entries. The builder is not updated here;
	 * _getConnection reads the list when a connection is opened.
	 */
	public void setDdxqJdbcConnection(int i, DDXQJDBCConnection conn) {
		jdbcConnections.ensureCapacity(i);

		for (int j = jdbcConnections.size(); j <= i; j++)
			jdbcConnections.add(null);

		jdbcConnections.set(i, conn);
		size = jdbcConnections.size();
	}

	public DDXQJDBCConnection[] getDdxqJdbcConnection() {
		return (DDXQJDBCConnection[]) jdbcConnections
				.toArray(new DDXQJDBCConnection[jdbcConnections.size()]);
	}

	public DDXQJDBCConnection getDdxqJdbcConnection(int i) {
		return (DDXQJDBCConnection) jdbcConnections.get(i);
	}

	/**
	 * Opens a connection without credentials; null user and password are passed on to the
	 * per-connection MediatorConfig.
	 */
	public XQConnection getConnection() throws XQException {
        return _getConnection(null/*user*/, null/*password*/);
	}

	public XQConnection getConnection(Connection con) throws XQException {
		LegacyUtil.unsupportedOperation();
		assert(false);
		return null;
	}

	/**
	 * Both credentials must be non-null here; they go into the per-connection config rather than
	 * into any stored JDBC entry.
	 */
	public XQConnection getConnection(String user, String passwd)
			throws XQException {
	    
	    LegacyUtil.checkNullParam(user);
	    LegacyUtil.checkNullParam(passwd);
        return _getConnection(user, passwd);
	}

    /**
     * No login timeout is kept: this always reports 0, and setLoginTimeout ignores its argument.
     */
    public int getLoginTimeout() throws XQException {
        return 0;
    }

    public PrintWriter getLogWriter() throws XQException {
        return null;
    }

	public String[] getSupportedPropertyNames() {
		return properties;
	}

    /**
     * Matching ignores case. A null maxPooledQueries becomes 0, and non-numeric text fails in
     * Integer.parseInt. allowJavaFunctions is true only for "true" in any case, so null gives
     * false. Unknown names throw XQJ0018 with the name.
     */
    public void setProperty(String name, String value) throws XQException {
        LegacyUtil.checkNullParam(name);
        if (DDXQDataSource.BASEURI.equalsIgnoreCase(name))
            setBaseUri(value);
        else if (DDXQDataSource.JDBCURL.equalsIgnoreCase(name))
            setJdbcUrl(value);
        else if (DDXQDataSource.JDBCNAME.equalsIgnoreCase(name))
            setJdbcName(value);
        else if (DDXQDataSource.JDBCPRAGMAS.equalsIgnoreCase(name))
            setJdbcPragmas(value);
        else if (DDXQDataSource.COLLATION.equalsIgnoreCase(name))
            setCollation(value);
        else if (DDXQDataSource.PRAGMAS.equalsIgnoreCase(name))
            setPragmas(value);
        else if (DDXQDataSource.SPYATTRIBUTES.equalsIgnoreCase(name))
            setSpyAttributes(value);
        else if (DDXQDataSource.DOCUMENTURIRESOLVER.equalsIgnoreCase(name))
            setDocumentUriResolver(value);
        else if (DDXQDataSource.MODULEURIRESOLVER.equalsIgnoreCase(name))
            setModuleUriResolver(value);
        else if (DDXQDataSource.MAXPOOLEDQUERIES.equalsIgnoreCase(name))
            setMaxPooledQueries(value == null ? 0 : Integer.parseInt(value));
        else if (DDXQDataSource.ALLOWJAVAFUNCTIONS.equalsIgnoreCase(name))
            setAllowJavaFunctions(Boolean.valueOf(value).booleanValue());
        else if (DDXQDataSource.USER.equalsIgnoreCase(name))
            setUser(value);
        else if (DDXQDataSource.PASSWORD.equalsIgnoreCase(name))
            setPassword(value);
        else
            throw LegacyUtil.XQException("XQJ0018", new String[]{name});

    }

    /**
     * Mirrors setProperty with the same case-insensitive names; numeric and boolean settings come
     * back as their decimal or "true"/"false" text, and an unknown name throws XQJ0018.
     */
    public String getProperty(String name) throws XQException {
        LegacyUtil.checkNullParam(name);
        if (DDXQDataSource.BASEURI.equalsIgnoreCase(name))
            return this.getBaseUri();
        
        if (DDXQDataSource.JDBCURL.equalsIgnoreCase(name))
            return this.getJdbcUrl();
        
        if (DDXQDataSource.JDBCNAME.equalsIgnoreCase(name))
            return this.getJdbcName();
        
        if (DDXQDataSource.JDBCPRAGMAS.equalsIgnoreCase(name))
            return this.getJdbcPragmas();
        
        if (DDXQDataSource.COLLATION.equalsIgnoreCase(name))
            return this.getCollation();
        
        if (DDXQDataSource.PRAGMAS.equalsIgnoreCase(name))
            return this.getPragmas();
        
        if (DDXQDataSource.SPYATTRIBUTES.equalsIgnoreCase(name))
            return this.getSpyAttributes();
        
        if (DDXQDataSource.DOCUMENTURIRESOLVER.equalsIgnoreCase(name))
            return getDocumentUriResolver();
        
        if (DDXQDataSource.MODULEURIRESOLVER.equalsIgnoreCase(name))
            return this.getModuleUriResolver();
        
        if (DDXQDataSource.MAXPOOLEDQUERIES.equalsIgnoreCase(name))
            return Integer.toString(this.getMaxPooledQueries());
        
        if (DDXQDataSource.ALLOWJAVAFUNCTIONS.equalsIgnoreCase(name))
            return Boolean.toString(this.isAllowJavaFunctions());
        
        if (DDXQDataSource.USER.equalsIgnoreCase(name))
            return this.getUser();
        
        if (DDXQDataSource.PASSWORD.equalsIgnoreCase(name))
            return getPassword();

        throw LegacyUtil.XQException("XQJ0018", new String[]{name});
    }

    public void setProperties(Properties props) throws XQException {
        throw LegacyUtil.unsupportedOperation();
    }

    public void setCommonHandler(XQCommonHandler commonHandler)
            throws XQException {
        throw LegacyUtil.unsupportedOperation();
    }

    public void setLoginTimeout(int seconds) throws XQException {
    }

    public void setLogWriter(PrintWriter out) throws XQException {
        throw LegacyUtil.unsupportedOperation();
    }

    /**
     * Each item, sequence and type factory method from here on throws the exception built by
     * LegacyUtil.unsupportedOperation.
     */
    public XQCachedItem createItemFromByte(byte[] value, XQItemType type)
            throws XQTypeException {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedItem createItemFromDate(Calendar value, XQItemType type)
            throws XQTypeException {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedItem createItemFromInt(int value, XQItemType type)
            throws XQTypeException {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedItem createItem(XQItem value) throws XQTypeException {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedItem createItemFromLong(long value, XQItemType type)
            throws XQTypeException {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedItem createItemFromString(String value, XQItemType type)
            throws XQTypeException {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedSequence createCachedSequence() {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedSequence createCachedSequence(XQSequenceType sequenceType) {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQItemType createItemType(int primitiveType, QName nodeName, QName typeName, boolean nilled) throws XQException {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQItemType createItemType(int primitiveType, QName nodeName, QName[] typeNames,
            boolean nilled, boolean wildcardType) throws XQException {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQSequenceType createSequenceType(QName typeName, int occurrenceIndicator){
        throw LegacyUtil.unsupportedOperation();
    }

    public XQSequenceType createSequenceType(XQItemType itemType, int occurrenceIndicator) {
        throw LegacyUtil.unsupportedOperation();
    }

    /**
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	try {
    		// An ObjectInputStream is itself an InputStream and can be parsed directly; any other
    		// ObjectInput is adapted byte-wise first.
    		if (in instanceof InputStream)
    			parseConfiguration((InputStream)in);
    		else
    			parseConfiguration(new InputStreamOnObjectInput(in));
		} catch (XQueryException e) {
			// The Externalizable contract allows only IOException, so the parse error is wrapped
			// and kept as the cause.
			IOException ioException = new IOException(e.getMessage());
			ioException.initCause(e);
			throw ioException;
		}
	}

    /**
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
    	// The XML is first encoded as UTF-8 into memory, then written to the object stream as one
    	// byte block.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	OutputStreamWriter osw = new OutputStreamWriter(baos,"UTF-8");
    	try {
    		writeAsXML(osw);
    		osw.flush();
    		out.write(baos.toByteArray());
    		out.flush();
    	}finally {
    		osw.close();
    	}
	}

    /**
     * @see javax.naming.Referenceable#getReference()
     */
    public Reference getReference() throws NamingException {
        // classForName turns a missing class into NoClassDefFoundError; the second name is the
        // factory JNDI uses to rebuild the data source.
        Reference ref = new Reference(classForName("com.ellefen.xquery.xqj.mediator.DDXQDataSource").getName(),
        		classForName("com.ellefen.xquery.xqj.mediator.DDXQDataSourceFactory").getName(), null);
        StringWriter sw = new StringWriter();
        try {
        	writeAsXML(sw);
            // The whole configuration travels as one string address of type "XQJConnection"
            // holding the XML form.
            ref.add(new StringRefAddr("XQJConnection",sw.toString()));
		} catch (IOException e) {
			// If writing the XML fails, the stack trace is printed and the reference is returned
			// without the address.
			e.printStackTrace();
		} finally {
			try {
				sw.close();
			} catch (IOException e) {
				throw new NamingException();
			}
		}
        return ref;
    }
    
    /**
     * Writes the configuration to the specified <code>OutputStream</code>.
     * 
     * @param os the stream to write the configuration into.
     * @throws IOException if the elements cannot be written out.
     */
    public void writeConfiguration(OutputStream os) throws IOException {
    	// Uses the platform default charset, unlike writeExternal's UTF-8; the writer is flushed
    	// but not closed, so the caller still owns the stream.
    	OutputStreamWriter osw = new OutputStreamWriter(os);
    	writeAsXML(osw);
    	osw.flush();
    }

    /**
     * INTERNAL JDBC implementation specific.
     */
    MediatorConfig getMediatorConfig() {
    	// Hands out the live config object, so later setter calls through this data source stay
    	// visible to the holder.
    	return mediatorCfg;
    }
    
    /**
     * Lazily creates the entry at index 0 that the single-connection setters write into.
     */
    private void ensureFirstJdbcConfiguration() {
        if (jdbcConnections.size() == 0)
            jdbcConnections.add(new DDXQJDBCConnection());
    }

    private void parseConfiguration(InputStream in) throws XQueryException {
        // Replaces both config and builder, so everything set earlier on this instance is dropped.
        mediatorCfg = MediatorConfigBuilder.createMediatorConfig(in);
        mediatorCfgBuilder = new MediatorConfigBuilder(mediatorCfg);
        assert(mediatorCfg != null);
        List jdbcConn = mediatorCfg.getSqlAdaptersConfig(); 
        jdbcConnections.ensureCapacity(jdbcConn.size());
        Iterator it = jdbcConn.iterator();
        while (it.hasNext()) {
            SqlAdapterConfig sqlAdsConfig = (SqlAdapterConfig)it.next();
			// Entries are appended, so their order matches the adapter order in the parsed config.
			jdbcConnections.add(new DDXQJDBCConnection(sqlAdsConfig));
        }
        size = jdbcConnections.size();        
    }

	private void writeAsXML(Writer w) throws IOException {
		XMLWriter xmlWriter = new XMLWriter(w);
		
		// Start Document
		Properties attrs = new Properties();
		attrs.put("xmlns", "http://www.datadirect.com/xquery");
		xmlWriter.writeElementStart("XQJConnection",attrs);

		// base uri
		String base = getBaseUri();
		if (base != null) {
			xmlWriter.writeElementStart(BASEURI);
			xmlWriter.write(base);
			xmlWriter.writeElementEnd();
		}
		
		// collation
		String c = getCollation();
		if (c != null) {
			xmlWriter.writeElementStart(COLLATION);
			xmlWriter.write(c);
			xmlWriter.writeElementEnd();
		}
		
		// spyAttributes
		String spy = getSpyAttributes();
		if (spy != null) {
			xmlWriter.writeElementStart(SPYATTRIBUTES);
			xmlWriter.write(spy);
			xmlWriter.writeElementEnd();
		}
		
		// documentUriResolver
		String durir = getDocumentUriResolver();
		if (durir != null) {
			xmlWriter.writeElementStart(DOCUMENTURIRESOLVER);
			xmlWriter.write(durir);
			xmlWriter.writeElementEnd();
		}
		
		// moduleUriResolver
		String murir = getModuleUriResolver();
		if (murir != null) {
			xmlWriter.writeElementStart(MODULEURIRESOLVER);
			xmlWriter.write(murir);
			xmlWriter.writeElementEnd();
		}
		
		// maxPooledQueries
		String mpq = Integer.toString(getMaxPooledQueries());
		xmlWriter.writeElementStart(MAXPOOLEDQUERIES);
		xmlWriter.write(mpq);
		xmlWriter.writeElementEnd();
		
		// allowJavaFunctions
		String ajf = Boolean.toString(isAllowJavaFunctions());
		xmlWriter.writeElementStart(ALLOWJAVAFUNCTIONS);
		xmlWriter.write(ajf);
		xmlWriter.writeElementEnd();
		
		// pragmas
		PragmasToXML(mediatorCfg.getPragmas(),xmlWriter);

		// jdbc connections
		if (jdbcConnections.size() >= 1) {
			// Null slots left by the indexed setter are skipped, so they produce no element.
			Iterator it = jdbcConnections.iterator();
			while (it.hasNext()) {
				DDXQJDBCConnection jcon = (DDXQJDBCConnection)it.next();
				if (jcon != null)
					jcon.writeAsXML(xmlWriter);
			}
		}
		xmlWriter.writeElementEnd();
		xmlWriter.flush();
	}
	
    /**
     * Rebuilds the adapter list from the JDBC entries on every call, so entries changed after
     * construction take effect for new connections.
     */
    private XQConnection _getConnection(String user, String password) throws XQException
    {
        // Trailing null slots are allowed, but a non-null entry after a null one is rejected. For
        // example, [c0, null, c2] throws DS0004 at index 2 with "1".
        boolean nullseen = false;
        ArrayList allJdbcConn = new ArrayList(jdbcConnections.size());
        for (int ii=0; ii < jdbcConnections.size(); ii++) {
            DDXQJDBCConnection jdbcConn = (DDXQJDBCConnection)jdbcConnections.get(ii);
            if (jdbcConn == null)
                nullseen = true;
            else {
                allJdbcConn.add(jdbcConn.getSqlAdapterConfig());

                // previous creation was null, a subsequent one is not -> holes in sequence not allowed!
                if(nullseen)
                    throw LegacyUtil.XQException("DS0004", new String[]{Integer.toString(ii-1)});
            }
        }
        // Each connection gets its own MediatorConfig, built from the stored settings, the
        // collected adapters and the given credentials.
        MediatorConfig mcfg = new MediatorConfig(mediatorCfg, allJdbcConn, user, password);
        XQConnection con =  new DDXQConnection(mcfg);
        String spyAttributes = mediatorCfg.getSpyAttributes();
        if (spyAttributes != null) { // connection spying
            try {
                // Loaded by name at run time, so spying needs that class only when spy attributes
                // are set.
                Class spyClass = Class.forName("com.ellefen.xquery.spy.ddxq2.SpyXQConnection");
                // The spy connection wraps the connection and takes the spy attributes.
                Class[] constructArgClasses = new Class[] {XQConnection.class, String.class};
                Object[] constructArgs = new Object[] {con,spyAttributes};
                Constructor cns = spyClass.getConstructor(constructArgClasses);
                // The spy constructor takes the plain connection and the spy string, and its
                // result replaces con.
                con = (XQConnection) cns.newInstance(constructArgs);
            } catch  (InvocationTargetException e) {
                try {
                    con.close();
                } catch (Exception ignore) { }
                throw LegacyUtil.XQException(Util.createXQException("UNEXPRECTED", e.getCause()));
            }
            catch  (Exception e) {
                try {
                    con.close();
                } catch (Exception ignore) { }
                throw LegacyUtil.XQException(Util.createXQException("UNEXPRECTED", e));
            }
        }
        return con;
    }


    static void PragmasToXML(Properties props, XMLWriter xmlWriter) throws IOException {
        if (props == null)
			return;
		Iterator keys = props.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String value = (String) props.get(key);
			Properties attrs = new Properties();
			attrs.put("name", key);
			xmlWriter.writeElementStart("pragma", attrs);
			xmlWriter.write(value);
			xmlWriter.writeElementEnd();
		}
	}

	/**
	 * Produces "key=value" segments joined by ";". For example, {a=1, b=2} gives "a=1;b=2" or
	 * "b=2;a=1", depending on the Properties iteration order.
	 */
	static String PragmasToString(Properties props) {
	    StringBuffer sb = new StringBuffer();
	    if (props != null && 0 != props.size()) {
	        for (Iterator keys = props.keySet().iterator(); keys.hasNext(); ) {
	            String key = (String) keys.next();
	            String value = (String) props.get(key);
	            sb.append(key);
	            sb.append("=");
	            sb.append(value);
	            sb.append(";");
	        }
	        // Each pair appended a trailing ";", so the last one is cut; the size check above
	        // keeps this from running on an empty buffer.
	        sb.setLength(sb.length()-1); // remove last ";"
	        return sb.toString();
	    }
	    return null;
	}

    /**
     * Returns null for null or empty input, which setPragmas treats as no options.
     */
    static Properties ParsePragma(String pragmaString)
            throws XQException {
        if (pragmaString == null || pragmaString.length () == 0)
            return null;
        Properties props = new Properties();
        
        // String.split drops trailing empty pieces, so "a=1;" yields only "a=1", but "a=1;;b=2"
        // keeps an empty piece that has no "=" and throws DS0005.
        String[] pragmaStrings = pragmaString.split(";");
        for(int ii=0; ii<pragmaStrings.length; ii++) {
            // Only the first "=" splits a piece, so "a=x=y" maps key "a" to "x=y".
            int delimiterPos = pragmaStrings[ii].indexOf('=');
            if(delimiterPos == -1) {
                throw LegacyUtil.XQException("DS0005"); // wrong format  
            }
            // A piece ending in "=", such as "b=", maps its key to the empty string.
            if (delimiterPos == pragmaStrings[ii].length() - 1)
                props.setProperty(pragmaStrings[ii].substring(0, delimiterPos), "");
            else
                props.setProperty(pragmaStrings[ii].substring(0, delimiterPos), pragmaStrings[ii].substring(delimiterPos + 1, pragmaStrings[ii].length()));
        }
        return props;
    }

	static Class classForName(final String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			// Converts the checked lookup failure into an Error so callers such as getReference
			// need no catch, and keeps the original exception as the cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
}
