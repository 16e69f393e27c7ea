/*
 * Holds the settings for one JDBC connection of the XQJ data source. Most settings are written
 * through a SqlAdapterConfigBuilder and read back from the SqlAdapterConfig it was built over, and
 * both are created lazily on first use. Options and temp-table columns are different: they are
 * kept as raw strings and only parsed into the builder by parseCachedValues, which writeAsXML
 * calls before serializing the config. setProperty and getProperty map property names to these
 * accessors without regard to case, and reject unknown names.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.config.SqlAdapterConfigBuilder;
import com.ellefen.xquery.util.KeyValueParser;
import com.ellefen.xquery.util.Message;
import com.ellefen.xquery.util.XMLWriter;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.XQException;

import java.io.IOException;
import java.util.Arrays;

/**
 Holds the settings of a JDBC connection used by the XQJ data source.
 */
public class DDXQJDBCConnection  
{
  /**
   * Seeded with the current time. Its only use is the random suffix of the default name that
   * ensureSqlAdapterConfiguration gives a lazily created config.
   */
  private static java.util.Random random = new java.util.Random(System.currentTimeMillis());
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
   * Returned as is by getSupportedPropertyNames. It also serves as the list of candidates when an
   * unknown property name is checked for a close match.
   */
  private static final String properties[] = new String[] { URL,
                                                            NAME,
                                                            OPTIONS,
							    USER,
							    PASSWORD,
	   						    SQLXMLIDENTIER,
	   						    ISOLATIONLEVEL,
	  						    TEMPTABLESUFFIX,
	   						    TEMPTABLECOLUMNS,
	   						    SQLXMLFOREST,    
	   						    SQLPROFILE};
    /**
     * Transient, so Java serialization leaves out the config and builder, as well as the two
     * cached strings below.
     */
    private transient SqlAdapterConfig sqlAdapterCfg;
    private transient SqlAdapterConfigBuilder sqlAdapterCfgBuilder;
    /**
     * Raw key/value text for options and temp-table columns. It is not applied to the config until
     * parseCachedValues runs, so getOptions and getTempTableColumns return exactly the last text
     * stored here.
     */
    private transient String _cachedOptions = null;
    private transient String _cachedTempTableColumns = null;
    
    public DDXQJDBCConnection(String url)
    {
      // The URL is passed with a null second argument, and the builder wraps this same config
      // object.
      sqlAdapterCfg = new SqlAdapterConfig(url,null);
      sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(sqlAdapterCfg);
    }

    /**
     * Leaves the config null; the first accessor that needs it creates a default one.
     */
    public DDXQJDBCConnection ()
    {
    }

    // wraps an existing adapter configuration
    DDXQJDBCConnection (SqlAdapterConfig cfg)
    {
      // The caches stay null here. parseCachedValues skips null caches, so the wrapped config
      // keeps its own options and temp table until a setter or cacheValuesFromConfig fills a
      // cache.
      sqlAdapterCfg = cfg;
      sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(cfg);
    }

    /**
     * Every accessor that touches the config calls this first, so the config and builder always
     * exist together before any read or write.
     */
    private void ensureSqlAdapterConfiguration()
    {
     if (sqlAdapterCfg == null)
     {
      // The default name is "jdbc" followed by a random int, which can be negative. For example,
      // 42 gives "jdbc42" and -42 gives "jdbc-42".
      sqlAdapterCfg = new SqlAdapterConfig("jdbc"+( Integer.toString(random.nextInt()) ),null);
      sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(sqlAdapterCfg);
     }
    }
    
    /** Returns the name of this connection. */
    public String getName() 
    {
      ensureSqlAdapterConfiguration();
      return sqlAdapterCfg.getName();
    }

    /** Sets the name for this connection. */
    public void setName(String name) 
    {
      ensureSqlAdapterConfiguration();
      sqlAdapterCfg.setName(name);
    }
    
    public String getUser() 
    {
      ensureSqlAdapterConfiguration();
      return sqlAdapterCfg.getUser();
    }
    
    public void setUser(String user) 
    {
      ensureSqlAdapterConfiguration();
      // Writes go through the builder, while the matching getter reads the config directly.
      sqlAdapterCfgBuilder.setUser(user);
   }
    
    public String getPassword() 
    {
      ensureSqlAdapterConfiguration();
      return sqlAdapterCfg.getPassword();
    }
    
    public void setPassword(String password) 
    {
      ensureSqlAdapterConfiguration();
      sqlAdapterCfgBuilder.setPassword(password);
    }
    
    public void setSqlProfile(String sqlProfile)
    {
      ensureSqlAdapterConfiguration();
      sqlAdapterCfgBuilder.setSQLProfileUri(sqlProfile);
    }

    public String getSqlProfile()
    {
      ensureSqlAdapterConfiguration();
      return sqlAdapterCfg.getSQLProfileUri();
    }

    public String getUrl() 
    {
      ensureSqlAdapterConfiguration();
      return sqlAdapterCfg.getUrl();
    }
  
    public void setUrl(String url) 
    {
      ensureSqlAdapterConfiguration();
      sqlAdapterCfgBuilder.setUrl(url);
    }

    /**
     * Not backed by the config: it returns the cached raw string, or null if none was set or
     * cached.
     */
    public String getOptions() 
    {
      return _cachedOptions;
    }
    
    public void setOptions(String options)
    { 
      _cachedOptions = options;
    }

    public void setSqlXmlForest(boolean forest)
    { 
      ensureSqlAdapterConfiguration();
      sqlAdapterCfgBuilder.setSQLXMLForrestMap(forest);
    }

    public boolean getSqlXmlForest()
    {
      ensureSqlAdapterConfiguration();
      return sqlAdapterCfg.getSQLXMLForrestMap();
    }
    
    public void setSqlXmlIdentifierEscaping(String value) 
    { 
        ensureSqlAdapterConfiguration();
        // A null value selects the config's default identifier map instead of being passed to the
        // builder.
        if (value == null)
          value = SqlAdapterConfig.defaultSqlxmlIdentifierMap();
        sqlAdapterCfgBuilder.setSQLXMLIdentifierMap(value);
    }
    
    public String getSqlXmlIdentifierEscaping() 
    { 
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getSQLXMLIdentifierMap();
    }
    
    public void setTransactionIsolationLevel(int iso) 
    { 
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setTransactionIsolationLevel(iso);
    }
    
    public int getTransactionIsolationLevel() 
    { 
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getTransactionIsolationLevel();
    }
    
    public void setTempTableSuffix(String suffix) 
    { 
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setTempTableCreateSuffix(suffix);
    }

    public String getTempTableSuffix() 
    { 
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getTempTableCreateSuffix();
    }
    
    public void setTempTableColumns(String columns)
    { 
      // Only stored. The columns take effect when parseCachedValues runs.
      _cachedTempTableColumns = columns;
    }
      
      public String getTempTableColumns()
    {
      return _cachedTempTableColumns;
    }

    public String[] getSupportedPropertyNames () 
    {
        return properties;
    }

    /**
     * Names match without regard to case, so "URL" and "url" set the same field. The isolation
     * level and forest flag are converted from text by DDXQDataSource, with the config defaults as
     * fallback.
     */
    public void setProperty (String name, String value) throws XQException {
        Util.checkNullParam (name);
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
	  	setTransactionIsolationLevel(DDXQDataSource.propertyInteger(name,value,SqlAdapterConfig.defaultTransactionIsolationLevel()));
 	} else if (TEMPTABLESUFFIX.equalsIgnoreCase(name)) {
	  	setTempTableSuffix(value);
 	} else if (SQLXMLFOREST.equalsIgnoreCase(name)) {
	  	setSqlXmlForest(DDXQDataSource.propertyBoolean(name,value,SqlAdapterConfig.defaultSqlxmlForrestMap()));
	} else if (SQLPROFILE.equalsIgnoreCase(name)) {
	  	setSqlProfile(value);
	} else if (OPTIONS.equalsIgnoreCase(name)) {
	  	setOptions(value);
	} else if (TEMPTABLECOLUMNS.equalsIgnoreCase(name)) {
                setTempTableColumns(value);
	} else {
                // For an unknown name, the lowercased name is compared against the supported
                // names. A close match raises XQJ0068 naming both the given and the suggested
                // name; otherwise XQJ0018 names only the given one.
                String bestMatch = (String) Message.getBestMatch(name.toLowerCase(), Arrays.asList(properties),
                                                                 4);
                if (bestMatch != null)
                  throw Util.createXQException("XQJ0068", new String[] { name, bestMatch } );  
                else        
		  throw Util.createXQException("XQJ0018", new String[] { name });
	}
    }

    /**
     * Mirrors setProperty. The int and boolean settings are returned as text, for example the
     * forest flag as "true" or "false".
     */
    public String getProperty (String name) throws XQException {
        Util.checkNullParam (name);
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
                String bestMatch = (String) Message.getBestMatch(name.toLowerCase(), Arrays.asList(properties),
                                                                 4);
                if (bestMatch != null)
                  throw Util.createXQException("XQJ0068", new String[] { name, bestMatch } );  
                else        
    	          throw Util.createXQException("XQJ0018", new String[] { name });
	}
    }

    
    public void setProperties (java.util.Properties props) throws XQException {
        Util.checkNullParam (props);
        // Each key is passed in turn to setProperty. The first rejected name stops the loop, and
        // the properties already set stay applied.
        java.util.Enumeration nms = props.keys ();
        while (nms.hasMoreElements ()) {
            String nm = (String) nms.nextElement ();
            setProperty (nm, props.getProperty (nm));
        }
    }

    void writeAsXML (XMLWriter out) throws IOException
    {
      ensureSqlAdapterConfiguration();

      // The cached strings must be parsed into the builder before serializing, or the output would
      // leave out the latest options and temp-table columns.
      parseCachedValuesForIO();

      sqlAdapterCfg.serialize(out);
      out.flush();
    }

    SqlAdapterConfig getSqlAdapterConfig()
    {
      ensureSqlAdapterConfiguration();
      return sqlAdapterCfg;
    }

    /**
     * Converts a parse failure into an IOException, keeping the original as its cause, so it fits
     * writeAsXML's signature.
     */
    void parseCachedValuesForIO() throws IOException
    {
     try
     {
       parseCachedValues();
     }
     catch (XQException xqe)
     {
      IOException ioe = new IOException(xqe.getMessage());
      ioe.initCause(xqe);
      throw ioe;
     }
    }
    
     void parseCachedValues() throws XQException
     {
       ensureSqlAdapterConfiguration();
       
       if (_cachedOptions != null)
       {
         try
         {
           // Options are parsed with the case-sensitive control. The builder's options are cleared
           // only after parsing succeeds, so each run replaces the option set rather than adding
           // to it.
           KeyValueParser options = new KeyValueParser(_cachedOptions,KeyValueParser.DEFAULT_CONTROL_CASESENSITIVE);
           sqlAdapterCfgBuilder.clearOptions();
           java.util.Iterator keys = options.keys();
           String key;
           while (keys.hasNext())
           {
            key = (String) keys.next();
            sqlAdapterCfgBuilder.addOption(key,options.get(key));
           }
         }
         catch (XQueryException xqe)
         {
          // A parse error in the options text becomes DS0008, carrying the parser's raw message
          // and the original exception as cause.
          XQException ex = Util.createXQException("DS0008",new Object[] { xqe.getRawMessage() });
          ex.initCause(xqe);
          throw ex;
         }
        }
       if (_cachedTempTableColumns != null)
       {
        try
        {
          // Temp-table columns use the default parser control. setTempTable is called before the
          // columns are added one by one; a parse error becomes DS0009.
          KeyValueParser options = new KeyValueParser(_cachedTempTableColumns,KeyValueParser.DEFAULT_CONTROL);
          sqlAdapterCfgBuilder.setTempTable();
         java.util.Iterator keys = options.keys();
          String key;
          while (keys.hasNext())
          {
           key = (String) keys.next();
           sqlAdapterCfgBuilder.setTempTableColumn(key,options.get(key));
          }
        }
        catch (XQueryException xqe)
        {
          XQException ex = Util.createXQException("DS0009",new Object[] { xqe.getRawMessage() });
          ex.initCause(xqe);
          throw ex;
        }
       }
     }
     
     /** When this class is initialized from an existing configuration, we set the config, then
      * we cache the temptable and options information so that we can reset it if we set various
      * other values in the configuration.  That is, if we are wrapping an existing config object
      * we need to call this to cache the options so when a new temp table column is set, the 
      * options don't disappear.
      */
     void cacheValuesFromConfig()
     {
       // Turns the config's current options and temp table back into text. A later
       // parseCachedValues then re-applies them instead of losing them when the caches are parsed.
       _cachedOptions = DDXQDataSource.PropertiesToString( sqlAdapterCfg.getOptions() );
       _cachedTempTableColumns = DDXQDataSource.PropertiesToString(sqlAdapterCfg.getTempTable());
     }
}
