package com.ellefen.xquery.xqj;

import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.config.SqlAdapterConfigBuilder;
import com.ellefen.xquery.util.KeyValueParser;
import com.ellefen.xquery.util.Message;
import com.ellefen.xquery.util.XMLWriter;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

import javax.xml.xquery.XQException;

/**
 * <title>DDXQJDBCConnection</title>
 * 
 * <p>
 * <b>DDXQJDBCConnection</b> represents a JDBC connection definition. A
 * <b>DataDirect XQuery JDBC Connection</b> will be used when accessing an
 * external JDBC source using a JDBC connection.
 * </p>
 */
public class DDXQJDBCConnection  {

    /**
     * Seeded from the clock. Used only to build a generated name when the configuration is created
     * lazily.
     */
    private static Random random = new Random(System.currentTimeMillis());

    public static final String URL = "url";

    public static final String USER = "user";

    public static final String PASSWORD = "password";

    public static final String OPTIONS = "options";

    public static final String NAME = "name";

    public static final String SQLXMLFOREST = "sqlXmlForest";

    public static final String SQLXMLIDENTIER = "sqlXmlIdentifierEscaping";

    public static final String ISOLATIONLEVEL = "transactionIsolationLevel";

    public static final String TEMPTABLESUFFIX = "tempTableSuffix";

    public static final String TEMPTABLECOLUMNS = "tempTableColumns";

    public static final String SQLPROFILE = "sqlProfile";


    /**
     * These are the names returned by getSupportedPropertyNames. They are also the candidates
     * offered as a suggestion when an unknown property name is close to one of them.
     */
    private static final String[] properties = { URL, NAME, OPTIONS, USER,
            PASSWORD, SQLXMLIDENTIER, ISOLATIONLEVEL, TEMPTABLESUFFIX,
            TEMPTABLECOLUMNS, SQLXMLFOREST, SQLPROFILE };

    private transient SqlAdapterConfig sqlAdapterCfg;

    private transient SqlAdapterConfigBuilder sqlAdapterCfgBuilder;

    /**
     * Options and temp table columns are kept here as raw strings. They reach the configuration
     * only through parseCachedValues, so a malformed value is reported then, not when it is set.
     */
    private transient String _cachedOptions = null;

    private transient String _cachedTempTableColumns = null;

    /**
     * Creates DDXQJDBCConnection.
     * 
     * @param name
     *            - connection name, must not be <code>null</code> or empty
     *            string
     */
    public DDXQJDBCConnection(String name) {
        sqlAdapterCfg = new SqlAdapterConfig(name, null);
        sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(sqlAdapterCfg);
    }    
    
    /**
     * Creates default DDXQJDBCConnection object.
     */
    public DDXQJDBCConnection() {
	// Do not initialize sqlAdapterCfg at the constructor. Property
	// like setUrl() and
	// setUser() will need the name to be set, so we will assign
	// these properties first then create sqlAdapterCfg at later stage.
    }
    
    /**
     * Creates DDXQJDBCConnection object.
     * 
     * @param cfg
     *            the SQL adapter configuration of this connection
     */
    DDXQJDBCConnection(SqlAdapterConfig cfg) {
        sqlAdapterCfg = cfg;
        sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(sqlAdapterCfg);
    }



    /**
     * Creates the configuration on first use for objects built with the no-argument constructor.
     * The generated name is "jdbc" followed by a random int, for example "jdbc-1734221", since
     * nextInt may be negative. Every getter and setter except the options and temp-table-column
     * ones calls this first.
     */
    private void ensureSqlAdapterConfiguration() {
        if (sqlAdapterCfg == null) {
            sqlAdapterCfg = new SqlAdapterConfig("jdbc"
                    .concat(Integer.toString(random.nextInt())), null);
            sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(sqlAdapterCfg);



        }

    }

    /**
     * Returns the name of this connection.
     * 
     * @return the name of this connection.
     */
    public String getName() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getName();
    }

    /**
     * Sets the name of this connection.
     * 
     * @param name
     *            - The name of this connection.
     */
    public void setName(String name) {
        // On an object built with the no-argument constructor, this replaces the generated name.
        ensureSqlAdapterConfiguration();
        sqlAdapterCfg.setName(name);
    }

    /**
     * Returns the user name to use to log into the jdbc URL for this
     * connection.
     * 
     * @return the user name to use to log into the jdbc URL for this
     *         configuration.
     */
    public String getUser() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getUser();
    }

    /**
     * Sets the user name to use when logging into this configuration.
     * 
     * @param user
     *            - The name of the user.
     */
    public void setUser(String user) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setUser(user);
    }

    /**
     * Returns the password supplied for this configuration.
     * 
     * @return the password supplied for this configuration.
     */
    public String getPassword() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getPassword();
    }

    /**
     * Sets the password supplied for this configuration.
     * 
     * @param password
     *            - The password String..
     */
    public void setPassword(String password) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setPassword(password);

    }

    /**
     * Sets the SQL profile for this configuration.
     * 
     * @param sqlProfile
     *            - string with SQL profile associated with this configuration.
     */
    public void setSqlProfile(String sqlProfile) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setSQLProfileUri(sqlProfile);
    }

    /**
     * Get the SQL profile name associated with this configuration.
     * 
     * @return - string with SQL profile
     */
    public String getSqlProfile() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getSQLProfileUri();
    }

    /**
     * Get the JDBC connection url for this configuration.
     * 
     * @return - the JDBC connection url for this configuration.
     */
    public String getUrl() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getUrl();
    }

    /**
     * Sets the JDBC connection url for this configuration.
     * 
     * @param url
     *            - the JDBC connection url for this configuration.
     */
    public void setUrl(String url) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setUrl(url);
    }

    /**
     * Returns the properties for the jdbc driver for this configuration.
     * 
     * @return the properties for the jdbc driver for this configuration.
     */
    public String getOptions() {
        // Returns the string last set or cached, not a value read from the configuration.
        // cacheValuesFromConfig refreshes it.
        return _cachedOptions;
    }

    /**
     * Sets the properties for the jdbc driver for this configuration.
     * 
     * @param options
     *            - The jdbc driver options
     */
    public void setOptions(String options) {
        // Stored only. The string is not parsed or checked until parseCachedValues runs.
        _cachedOptions = options;
    }

    /**
     * Sets the SQL/XML rule for Forest output for this configuration. 
     * 
     * @param forrestMap True or false  
     */
    public void setSqlXmlForest(boolean forrestMap) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setSQLXMLForrestMap(forrestMap);

    }

    /**
     * Get SQL/XML Forrest output rule for this configuration. 
     * 
     * @return Forrest output rule
     */
    public boolean getSqlXmlForest() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getSQLXMLForrestMap();
    }

    /**
     * Sets SQL/XML identifier mapping rule for this configuration. A
     * <code>null</code> value selects the default mapping.
     * 
     * @param 
     *        identifierMap SQL/XML identifier mapping rules 
     */
    public void setSqlXmlIdentifierEscaping(String identifierMap) {
        ensureSqlAdapterConfiguration();
        if (identifierMap == null)
            identifierMap = SqlAdapterConfig.defaultSqlxmlIdentifierMap();

        sqlAdapterCfgBuilder.setSQLXMLIdentifierMap(identifierMap);
    }

    /**
     * Gets SQL/XML identifier mapping rule for this configuration. 
     * 
     * @return SQL/XML identifier mapping rules 
     */
    public String getSqlXmlIdentifierEscaping() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getSQLXMLIdentifierMap();

    }

    /**
     * Sets the transaction isolation level.
     * 
     * @param level
     *            - the transaction isolation level.
     */
    public void setTransactionIsolationLevel(int level) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setTransactionIsolationLevel(level);
    }

    /**
     * Gets the transaction isolation level.
     * 
     * @return level - transaction isolation level
     */
    public int getTransactionIsolationLevel() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getTransactionIsolationLevel();
    }

    /**
     * Sets the environment dependent suffix for the SQL CREATE TABLE statement
     * for the temporary table.
     * 
     * @param suffix
     *            - suffix for the CREATE TABLE statement
     */
    public void setTempTableSuffix(String suffix) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setTempTableCreateSuffix(suffix);
    }

    /**
     * Gets the environment dependent suffix for the SQL CREATE TABLE statement
     * for the temporary table.
     * 
     * @return the tempTableSuffix.
     */
    public String getTempTableSuffix() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getTempTableCreateSuffix();
    }

    /**
     * Sets the optional column constraints in the SQL CREATE TABLE statement
     * for the each column in the temporary table.
     * 
     * @param tempTableColumns
     *            - optional SQL column constraints
     */
    public void setTempTableColumns(String tempTableColumns) {
        // Stored only. Parsing happens in parseCachedValues.
        _cachedTempTableColumns = tempTableColumns;
    }

    /**
     * Gets the column constraints in the SQL CREATE TABLE statement for the
     * each column in the temporary table.
     * 
     * @return The tempTableColumns
     */
    public String getTempTableColumns() {
        return _cachedTempTableColumns;
    }


    public String[] getSupportedPropertyNames() {
        return properties;
    }

    /**
     * Names are matched case-insensitively. The isolation level and forest flag are converted from
     * strings, falling back to the configuration defaults. For an unknown name, XQJ0068 carries a
     * close supported name when one is found; otherwise XQJ0018 is thrown.
     */
    public void setProperty(String name, String value) throws XQException {
        Util.checkNullParam(name);
        if (URL.equalsIgnoreCase(name)) {
            setUrl(value);
        } else if (NAME.equalsIgnoreCase(name)) {
            setName(value);
        } else if (USER.equalsIgnoreCase(name)) {
            setUser(value);
        } else if (PASSWORD.equalsIgnoreCase(name)) {
            setPassword(value);
        } else if (SQLXMLIDENTIER.equalsIgnoreCase(name)) {
            setSqlXmlIdentifierEscaping(value);
        } else if (ISOLATIONLEVEL.equalsIgnoreCase(name)) {
            setTransactionIsolationLevel(DDXQDataSource.propertyInteger(name,
                    value, SqlAdapterConfig.defaultTransactionIsolationLevel()));
        } else if (TEMPTABLESUFFIX.equalsIgnoreCase(name)) {
            setTempTableSuffix(value);
        } else if (SQLXMLFOREST.equalsIgnoreCase(name)) {
            setSqlXmlForest(DDXQDataSource.propertyBoolean(name, value, SqlAdapterConfig.defaultSqlxmlForrestMap()));
        } else if (SQLPROFILE.equalsIgnoreCase(name)) {
            setSqlProfile(value);
        } else if (OPTIONS.equalsIgnoreCase(name)) {
            setOptions(value);
        } else if (TEMPTABLECOLUMNS.equalsIgnoreCase(name)) {
            setTempTableColumns(value);
        } else {
            String possibleArgument = (String) Message.getBestMatch(name
                    .toLowerCase(), Arrays.asList(properties), 4);
            if (possibleArgument != null) {
                throw Util.createXQException("XQJ0068", new String[] { name,
                        possibleArgument });
            }
            throw Util.createXQException("XQJ0018", new String[] { name });
        }
    }


    /**
     * Mirrors setProperty. The int and boolean values come back as strings, and options and temp
     * table columns return the raw cached strings.
     */
    public String getProperty(String name) throws XQException {
        Util.checkNullParam(name);
        if (URL.equalsIgnoreCase(name)) {
            return getUrl();
        } else if (NAME.equalsIgnoreCase(name)) {
            return getName();
        } else if (USER.equalsIgnoreCase(name)) {
            return getUser();
        } else if (PASSWORD.equalsIgnoreCase(name)) {
            return getPassword();
        } else if (SQLXMLIDENTIER.equalsIgnoreCase(name)) {
            return getSqlXmlIdentifierEscaping();
        } else if (ISOLATIONLEVEL.equalsIgnoreCase(name)) {
            return Integer.toString(getTransactionIsolationLevel());
        } else if (TEMPTABLESUFFIX.equalsIgnoreCase(name)) {
            return getTempTableSuffix();
        } else if (SQLXMLFOREST.equalsIgnoreCase(name)) {
            return Boolean.toString(getSqlXmlForest());
        } else if (SQLPROFILE.equalsIgnoreCase(name)) {
            return getSqlProfile();
        } else if (OPTIONS.equalsIgnoreCase(name)) {
            return getOptions();
        } else if (TEMPTABLECOLUMNS.equalsIgnoreCase(name)) {
            return getTempTableColumns();
        } else {
            String possibleArgument = (String) Message.getBestMatch(name
                    .toLowerCase(), Arrays.asList(properties), 4);
            if (possibleArgument != null) {
                throw Util.createXQException("XQJ0068", new String[] { name,
                        possibleArgument });
            }
            throw Util.createXQException("XQJ0018", new String[] { name });
        }
    }

    /**
     * Keys are cast to String, so a non-String key throws ClassCastException. The first unknown
     * name stops the loop, and properties already applied stay set.
     */
    public void setProperties(Properties props) throws XQException {
        Util.checkNullParam(props);

        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
            String propName = (String) e.nextElement();
            setProperty(propName, props.getProperty(propName));
        }
    }

    /**
     * Persist this DDXQJDBCConnection object as XML.
     * 
     * @param xmlWriter
     *            the writer to persist the XML representation of this
     *            object.
     * @throws IOException
     */
    void writeAsXML(XMLWriter xmlWriter) throws IOException {
        // Cached strings are parsed first so the written XML includes the latest options and temp
        // table columns. Parse errors surface as IOException.
        ensureSqlAdapterConfiguration();
        this.parseCachedValuesForIO();
        sqlAdapterCfg.serialize(xmlWriter);
        xmlWriter.flush();
    }

    SqlAdapterConfig getSqlAdapterConfig() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg;
    }

    /**
     * Rewraps the XQException as an IOException for callers on the persistence path. The original
     * exception is kept as the cause.
     */
    void parseCachedValuesForIO() throws IOException {
        try {
            parseCachedValues();
        } catch (XQException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * A null cached string leaves the configuration's current values untouched. Parse failures are
     * reported as DS0008 for options and DS0009 for temp table columns.
     */
    void parseCachedValues() throws XQException {
        ensureSqlAdapterConfiguration();
        if (_cachedOptions != null) {
            try {
                // Options are parsed case-sensitively, unlike the temp table columns below.
                KeyValueParser parser = new KeyValueParser(_cachedOptions,
                        KeyValueParser.DEFAULT_CONTROL_CASESENSITIVE);
                // Clearing before adding means options dropped from the string do not survive from
                // an earlier parse.
                sqlAdapterCfgBuilder.clearOptions();
                Iterator keys = parser.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    sqlAdapterCfgBuilder.addOption(key, parser.get(key));
                }
            } catch (XQueryException ioe) {
                XQException xqe = Util.createXQException("DS0008",
                        new Object[] { ioe.getRawMessage() });
                xqe.initCause(ioe);
                throw xqe;
            }
        }
        if (_cachedTempTableColumns != null) {
            try {
                KeyValueParser parser = new KeyValueParser(
                        _cachedTempTableColumns,
                        KeyValueParser.DEFAULT_CONTROL);
                sqlAdapterCfgBuilder.setTempTable();
                Iterator keys = parser.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    sqlAdapterCfgBuilder.setTempTableColumn(key,
                            parser.get(key));
                }
            } catch (XQueryException ioe) {
                XQException xqe = Util.createXQException("DS0009",
                        new Object[] { ioe.getRawMessage() });
                xqe.initCause(ioe);
                throw xqe;
            }
        }
    }
    
    /**
     * Inverse of parseCachedValues: copies the configuration back into the cached strings. It does
     * not call ensureSqlAdapterConfiguration, so the configuration must already exist.
     */
    void cacheValuesFromConfig() {
        _cachedOptions = DDXQDataSource.PropertiesToString(sqlAdapterCfg
                .getOptions());
        _cachedTempTableColumns = DDXQDataSource
                .PropertiesToString(sqlAdapterCfg.getTempTable());
    }


}
