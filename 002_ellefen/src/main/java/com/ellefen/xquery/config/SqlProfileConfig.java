/*
 * Reads an XML SQL profile through a SAX parser whose events pass a schema validator before
 * reaching a handler, and that handler fills in a new SqlProfileConfig. createFromUri finds and
 * opens the stream, and createFromInputStream drives the parse pipeline. Option values stay as raw
 * strings in a Properties table until processOptions turns each one into an OptionDecl against the
 * static optionDefs table, which is built once when the class loads; getOption and
 * isOptionConfigured expect that call to have run first. Function, expression and cast settings
 * live in hash maps under key classes that compare names case-insensitively, while operator and
 * data-type names are exact-case map keys.
 */
package com.ellefen.xquery.config;

import com.ellefen.xquery.OptionDecls;
import com.ellefen.xquery.OptionDefs;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.URIResolverImpl;
import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.saxon.event.ContentHandlerProxy;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.event.ReceivingContentHandler;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.util.SaxonConfiguration;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Reads a SQL profile configuration file, validated against
 * SqlProfileConfig.xsd, into a SqlProfileConfig.
 */
public class SqlProfileConfig
{
  /**
   * Class used only as an anchor for getResourceAsStream when loading the schema. It is null until
   * the first parse, which fills it through loadClass, and later parses reuse it.
   */
  static Class classMediatorConfig;
  //------------------- constants with values ----------------------

  private static class FunctionConfigKey
  {
    /**
     * The assertions accept a non-negative count or ARGCOUNT_WILDCARD (-1); with assertions
     * disabled, any value is stored as given.
     */
    FunctionConfigKey(String p_name, int p_argCount)
    {
      assert p_name != null;
      assert p_argCount >= 0 || p_argCount == SqlProfileConfig.ARGCOUNT_WILDCARD;

      name = p_name;
      argCount = p_argCount;
    }

    public String toString()
    {
      // Prints the name and count separated by a space, e.g. "substr 2".
      return new StringBuffer().append(name).append(" ").append(argCount).toString();
    }

    /**
     * The name is lower-cased so that keys equal under equalsIgnoreCase also hash equal:
     * ("UPPER",1) and ("upper",1) both hash the string "upper1". With no separator, ("f1",2) and
     * ("f",12) both hash "f12", but equals still tells them apart.
     */
    public int hashCode()
    {
      // Note: SQL functions are case insensitive.
      String str = new StringBuffer().append(name.toLowerCase()).append(argCount).toString();
      return str.hashCode();
    }

    /**
     * The counts must match exactly, so an entry stored with -1 is found only by a lookup that
     * also passes -1; a lookup with count 2 does not fall back to it.
     */
    public boolean equals(Object obj)
    {
      assert obj != null;

      if (obj instanceof FunctionConfigKey)
      {
        FunctionConfigKey key = (FunctionConfigKey) obj;
        return (key.argCount == argCount && key.name.equalsIgnoreCase(name));
      }
      else
      {
        return false;
      }
    }

    /**
	 * Function name, compared case-insensitively.
	 */
    private String name;
    /**
	 * Number of arguments; ARGCOUNT_WILDCARD (-1) means any number
	 */
    private int argCount;
  }

  private static class SqlCastConfigKey
  {
    /**
     * A null source stands for a cast described by its target type alone.
     */
    SqlCastConfigKey(String source, String target)
    {
      assert target != null;

      this.source = source;
      this.target = target;
    }

    public String toString()
    {
      // With a null source, only the target is printed.
      return source != null ? new StringBuffer().append(source).append(" ").append(target).toString() : target;
    }

    /**
     * Lower-casing keeps hashCode consistent with the case-insensitive equals: ("Char","Int")
     * hashes "charint". With a null source, only the lower-cased target is hashed.
     */
    public int hashCode()
    {
      // Note: type names are case insensitive.
      String str = source != null ? new StringBuffer().append(source.toLowerCase()).append(target.toLowerCase()).toString() : target.toLowerCase();
      return str.hashCode();
    }

    /**
     * Two null sources match each other, but a null source never matches a non-null one, so a cast
     * set without a source is not found by a lookup that passes a source.
     */
    public boolean equals(Object obj)
    {
      assert obj != null;

      if (obj instanceof SqlCastConfigKey)
      {
        SqlCastConfigKey key = (SqlCastConfigKey) obj;
        if (target.equalsIgnoreCase(key.target))
        {
          if (source == null)
          {
            if (key.source == null)
            {
              return true;
            }
          }
          else if (key.source != null && source.equalsIgnoreCase(key.source))
          {
            return true;
          }
        }
      }
      return false;
    }

    /**
	 * Source type of the cast; may be null
	 */
    private String source; 
    /**
	 * Target type of the cast; never null
	 */
    private String target;
  }

  /**
   * Kept as its own count value in keys rather than matching every count; see
   * FunctionConfigKey.equals.
   */
  public static final int ARGCOUNT_WILDCARD = -1;
  //-------------------------- constants ---------------------------

  // general value, used for YES, NO:

  public static final int OPTION_VALUE_YES = 1;
  /**
   * YES and NO are shared by the fixed-value options. NO is what "no" maps to in
   * identifier-escaping, literal-escaping, both multi-operand options and supports-derived-tables.
   * YES appears only in supports-derived-tables.
   */
  public static final int OPTION_VALUE_NO = 2;

  // used for the following options:
  //  -- supports-derived-tables = "error"

  public static final int OPTION_VALUE_ERROR = 3;

  // used for the following options:
  //  -- identifier-escaping = "doubleQuoteChar"
  //  -- literal-escaping = "doubleQuoteChar"

  public static final int OPTION_VALUE_DOUBLE_QUOTE_CHAR = 4;

  // used for the following options:
  //  -- literal-escaping = "mySqlEscaping"

  public static final int OPTION_VALUE_MYSQL_ESCAPING = 5;

  // used for the following options:
  //  -- unique-table-ids = "getBestRowIdentifier"

  public static final int OPTION_VALUE_GETBESTROWIDENTIFIER = 6;

  // used for the following options:
  //  -- unique-table-ids = "getPrimaryKeys"

  public static final int OPTION_VALUE_GETPRIMARYKEYS = 7;

  // used for the following options:
  //  -- converts = "jdbc-convert"

  public static final int OPTION_VALUE_JDBC_CONVERT = 8;

  // used for the following options:
  //  -- converts = "cast-as"

  public static final int OPTION_VALUE_CAST_AS = 9;

  /**
	 * Constant values for
	 * {@link #OPTION_SQL_GETBESTROWIDENTIFIER_SCOPE}
	 */
  public static final int OPTION_VALUE_BEST_ROW_TEMPORARY = 10;
  /**
   * The three best-row scope values map the strings bestRowTemporary, bestRowTransaction and
   * bestRowSession to 10, 11 and 12.
   */
  public static final int OPTION_VALUE_BEST_ROW_TRANSACTION = 11;
  public static final int OPTION_VALUE_BEST_ROW_SESSION = 12;

  /**
	 * Constant values for
	 * {@link #OPTION_SQL_DERIVED_TABLE_COLUMN_ALIAS}
	 */
  public static final int OPTION_VALUE_IN_SELECT = 13;
  /**
   * "in-select" maps to 13 and "in-table-alias" maps to 14.
   */
  public static final int OPTION_VALUE_IN_TABLE_ALIAS = 14;

  /**
	 * Constant values for
	 * {@link #OPTION_SQL_SUPPORT_MULTI_OPERAND_DELETE}
	 */
  public static final int OPTION_VALUE_SQLSERVER = 15;
  /**
   * The SQLSERVER, SYBASE and MYSQL values are used by both the delete and the update option
   * lists.
   */
  public static final int OPTION_VALUE_SYBASE = 16;
  /**
   * The delete option spells this choice "MySql" and the update option spells it "MySQL"; both map
   * to 17.
   */
  public static final int OPTION_VALUE_MYSQL = 17;

  /**
	 * Constant values for
	 * {@link #OPTION_SQL_SUPPORT_MULTI_OPERAND_UPDATE}
	 */
  public static final int OPTION_VALUE_POSTGRESQL = 18;
  /**
   * POSTGRESQL and INFORMIX appear only in the update option's list, so the delete option cannot
   * take them.
   */
  public static final int OPTION_VALUE_INFORMIX = 19;

  //-------------------------- constants ---------------------------

  public static final int OPTION_SQL_IDENTIFIER_QUOTE_STRING = 1001;

  /**
   * Option ids run from 1001 to 1053, and getOptionDefs registers one definition for each id in
   * this range; they are the ids passed to getOption and isOptionConfigured.
   */
  public static final int OPTION_SQL_IDENTIFIER_ESCAPING = 1002;

  public static final int OPTION_SQL_SCHEMA_QUOTE_STRING = 1003;

  public static final int OPTION_SQL_CATALOG_QUOTE_STRING = 1004;

  public static final int OPTION_SQL_SCHEMA_SEPARATOR = 1005;

  public static final int OPTION_SQL_CATALOG_SEPARATOR = 1006;

  public static final int OPTION_SQL_IS_CATALOG_AT_START = 1007;

  public static final int OPTION_SQL_SUPPORTS_CATALOG = 1008;

  public static final int OPTION_SQL_SUPPORTS_SCHEMA = 1009;

  public static final int OPTION_SQL_JDBC_METADATA_SEARCH_STRING_ESCAPE = 1010;

  public static final int OPTION_SQL_SUPPORTS_SCHEMA_IN_SQL = 1011;

  public static final int OPTION_SQL_SUPPORTS_CATALOG_IN_SQL = 1012;

  public static final int OPTION_SQL_SUPPORTS_UNION_SUBQUERIES = 1013;

  public static final int OPTION_SQL_SUPPORT_MULTI_OPERAND_DELETE = 1014;

  public static final int OPTION_SQL_SUPPORT_MULTI_OPERAND_UPDATE = 1015;

  public static final int OPTION_SQL_USE_CASTS_AROUND_BINDMARKERS = 1016;

  public static final int OPTION_SQL_USE_CASTS_AROUND_NULLS = 1017;

  public static final int OPTION_SQL_UNIQUE_TABLE_IDS = 1018;

  public static final int OPTION_SQL_NULLS_ARE_SORTED_LOW = 1019;

  public static final int OPTION_SQL_NULLS_ARE_SORTED_HIGH = 1020;

  public static final int OPTION_SQL_NULLS_ARE_SORTED_AT_START = 1021;

  public static final int OPTION_SQL_NULLS_ARE_SORTED_AT_END = 1022;

  public static final int OPTION_SQL_LITERAL_QUOTE_CHAR = 1023;

  public static final int OPTION_SQL_LITERAL_ESCAPING = 1024;

  public static final int OPTION_SQL_SUPPORTS_JDBC_BATCH_UPDATES = 1025;

  public static final int OPTION_SQL_SUPPORTS_SAVEPOINTS = 1026;

  public static final int OPTION_SQL_SUPPORTS_TRANSACTIONS = 1027;

  public static final int OPTION_SQL_CONVERTS = 1028;

  public static final int OPTION_SQL_SUPPORTS_TEMPTABLE = 1029;

  public static final int OPTION_SQL_SUPPORTS_DERIVED_TABLES = 1030;

  public static final int OPTION_SQL_DUMMY_TABLE = 1031;

  public static final int OPTION_SQL_ADD_SUBQUERY_RENAME_ITEMS = 1032;

  public static final int OPTION_SQL_INLINE_SQL_FUNCTIONS = 1033;

  public static final int OPTION_SQL_INLINE_CAST_FUNCTIONS = 1034;

  public static final int OPTION_SQL_BOOLEAN_LITERAL_TRUE = 1035;

  public static final int OPTION_SQL_BOOLEAN_LITERAL_FALSE = 1036;

  public static final int OPTION_SQL_CAST_STRING_LITERAL_TO_VARCHAR = 1037;

  public static final int OPTION_SQL_LIKE_WILDCARD_ESCAPE_CHARACTER = 1038;

  public static final int OPTION_SQL_DERIVED_TABLE_COLUMN_ALIAS = 1039;

  public static final int OPTION_SQL_LIST_TABLE_FUNCTION_COLUMN_NAMES = 1040;

  public static final int OPTION_SQL_SWITCH_CATALOG_FOR_METADATA_CALLS = 1041;

  public static final int OPTION_SQL_GETBESTROWIDENTIFIER_SCOPE = 1042;

  public static final int OPTION_SQL_GETBESTROWIDENTIFIER_NULLABLE = 1043;

  public static final int OPTION_SQL_GETINDEXINFO_UNIQUE = 1044;

  public static final int OPTION_SQL_GETINDEXINFO_APPROXIMATE = 1045;

  public static final int OPTION_SQL_METADATA_CHECK_CATALOG_EXISTS = 1046;

  public static final int OPTION_SQL_UPDATE_TABLE_CAN_BE_READ = 1047;

  public static final int OPTION_GET_TIME_VALUE_AS_TIMESTAMP_OBJECT = 1048;

  public static final int OPTION_DEFAULT_JDBC_CONNECTION_OPTIONS = 1049;

  /**
	 * Option to have boolean values cast to integers in comparison
	 * expressions.
	 */
  public static final int OPTION_CAST_BOOLEAN_TO_INTEGER_IN_COMPARISON = 1050;

  /**
	 * Option to have fixed CHAR columns cast to VARCHAR when
	 * used in set operations.
	 */
  public static final int OPTION_CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION = 1051;

  /**
	 * Option to have string literals cast to VARCHAR when
	 * used in set operations.
	 */
  public static final int OPTION_CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION = 1052;

  /**
   * The highest id registered in getOptionDefs.
   */
  public static final int OPTION_UNICODE_STRING_PREFIX = 1053;

  /**
   * Public and static, so every instance's processOptions works from this one table; it is
   * assigned once by the static initializer below.
   */
  public static OptionDefs optionDefs;
  /**
   * Set by createFromUri only after a successful parse. It stays null when the stream came from
   * the class loader and no URL was resolved.
   */
  private URL url; // used to generate error messages
  static {
    // Runs when the class is initialized, so StaticContext.optionDefs must already be usable. Any
    // exception thrown here makes class initialization fail.
    optionDefs = getOptionDefs();
  }

  /**
   * Driver class names, in the order they were added; duplicates are kept.
   */
  private ArrayList jdbcDriverClasses;
  /**
   * Raw option name/value strings. Names are not checked until processOptions runs.
   */
  private Properties optionProperties;
  private OptionDecls optionDecls = null; // computed during 
  //             processOptions(), not from url parsing; used as repository
  //             after processOptions() invocation

  private boolean isOptionsProcessed = false;
  /**
   * Keyed by FunctionConfigKey, so a name matches in any case but only with the exact argument
   * count.
   */
  private Map sqlFunctions;
  /**
   * Keyed by SqlCastConfigKey; the source part of a key may be null.
   */
  private Map sqlCastConfigs;
  /**
   * Uses the same FunctionConfigKey matching as sqlFunctions.
   */
  private Map sqlExpressions;
  /**
   * Exact-case string keys, unlike the function maps.
   */
  private Map sqlDataTypes;
  private Map xqueryFunctions;
  /**
   * Exact-case string keys: "EQ" and "eq" are separate entries.
   */
  private Map xqueryOperators;
  /**
   * Null until setTempTableName is called.
   */
  private String tempTableName;
  /**
   * CREATE and DROP statements, each kept in the order they were added.
   */
  private ArrayList tempTableCreates;
  private ArrayList tempTableDrops;

  public URL getURL()
  {
    return url;
  }

  public ArrayList getJdbcDriverClasses()
  {
    return jdbcDriverClasses;
  }

  /**
   * Despite the name, each call appends one more class name instead of replacing the list.
   */
  public void setJdbcDriverClasses(String p_className)
  {
    assert p_className != null;
    
    jdbcDriverClasses.add(p_className);
  }

  /**
   * The constructor already creates the table, so the null branch below only creates one when it
   * is absent. A later value for the same name replaces the earlier one.
   */
  public void addOption(String p_optionName, String p_value)
  {
    // General method to add options, eg by parser.
    
    assert p_optionName != null;
    assert p_value != null;
    // properties override previous ones; no exception thrown in that case.
    if (optionProperties == null)
    {
      optionProperties = new Properties();
    }
    optionProperties.put(p_optionName, p_value);
  }

  /**
	 * Returns the raw, unprocessed options.
	 */
  public Properties getOptions()
  {
    // Returns the live table, not a copy. Entries added after processOptions are not reflected in
    // optionDecls.
    return optionProperties;
  }

  /**
   * True only for options that appeared in the profile. A false result means the option was not
   * set in the profile; it does not mean the option is unknown.
   */
  public boolean isOptionConfigured(int p_optionId)
  {
    // call processOptions() first!!!
    
    assert isOptionsProcessed;
    assert p_optionId >= 0;

    return optionDecls.getOptionDecl(p_optionId) != null;
  }

  /**
   * Returns null for an option the profile did not set, so callers supply their own default.
   */
  public OptionDecl getOption(int p_optionId)
  {
    // call processOptions() first!!!
    
    assert isOptionsProcessed;
    assert p_optionId >= 0;

    return optionDecls.getOptionDecl(p_optionId);
  }

  /**
   * Package-private. Every collection starts empty, so the handler's setter calls can add to them
   * during parsing without null checks.
   */
  SqlProfileConfig()
  {
    
    jdbcDriverClasses = new ArrayList();
    optionProperties = new Properties();
    sqlFunctions = new HashMap();
    sqlCastConfigs = new HashMap();
    sqlExpressions = new HashMap();
    sqlDataTypes = new HashMap();
    xqueryFunctions = new HashMap();
    xqueryOperators = new HashMap();
    tempTableCreates = new ArrayList();
    tempTableDrops = new ArrayList();
  }

  /**
   * Events flow reader → receivingHandler → validator → proxy → contentHandler, so the handler
   * sees only events the validator has passed. The caller owns p_url and closes it.
   */
  private static SqlProfileConfig createFromInputStream(InputStream p_url, String p_urlFile) throws XQueryException
  {
    assert p_url != null;
    assert p_urlFile != null;

    // The handler both collects the configuration and receives parser errors, through the
    // setErrorHandler call below.
    SqlProfileConfigHandler contentHandler = new SqlProfileConfigHandler();
    XMLReader reader;
    InputStream xsd = null;
    try
    {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      // Turning off external general and parameter entities stops the parser from fetching content
      // outside the profile stream.
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader = spf.newSAXParser().getXMLReader();

      // The schema is read as a classpath resource located from the anchor class, which is loaded
      // on first use. xsd holds the stream so the finally block can close it.
      InputSource inputSource = new InputSource(xsd = (classMediatorConfig != null ? classMediatorConfig : (classMediatorConfig = SqlProfileConfig.loadClass("com.ellefen.xquery.config.MediatorConfig"))).getResourceAsStream("/com/ellefen/xquery/config/SqlProfileConfig.xsd"));

      // The document is validated against the schema before it reaches the handler
      SchemaAwareConfiguration configuration = SaxonConfiguration
          .createSaxonConfiguration();
      // This parse gets its own name pool rather than sharing one held elsewhere.
      configuration.setNamePool(new NamePool());
      configuration.addSchemaSource(new SAXSource(inputSource));
      // The validator below is built for this prepared schema's system id.
      PreparedSchema schema = configuration.getSuperSchema();
      PipelineConfiguration pipe = configuration.makePipelineConfiguration();

      ContentHandlerProxy chp = new ContentHandlerProxy();
      chp.setPipelineConfiguration(pipe);
      // The validator writes its output into chp. chp is pointed at contentHandler on the next
      // line, before any parsing starts.
      Receiver sv = configuration.getDocumentValidator(chp, schema.getSystemId(), 1, 0, null, -1);
      chp.setUnderlyingContentHandler(contentHandler);

      // Turns the reader's SAX callbacks into receiver events and feeds them to the validator.
      ReceivingContentHandler receivingHandler = new ReceivingContentHandler(); 
      receivingHandler.setPipelineConfiguration(pipe);        
      receivingHandler.setReceiver(sv);
      reader.setContentHandler(receivingHandler);

      reader.setErrorHandler(contentHandler);

      // Any parse, schema or handler failure thrown here is wrapped below.
      reader.parse(new InputSource(p_url));
    }
    catch (Exception e)
    {
      // Every Exception becomes CFG0007, with the file name and the cause's message as arguments.
      // Errors such as the NoClassDefFoundError from loadClass are not Exceptions, so they pass
      // through unwrapped.
      String[] msgs = new String[]{p_urlFile, e.getMessage()};
      throw new XQueryException("CFG0007", XQXMLMessage.Messages, msgs, e);
    }
    finally
    {
      // Only the schema stream is closed here, and a failure while closing it is ignored.
      try { if (xsd != null) xsd.close(); } catch (IOException e) { }
    }
    // Returns the object the handler filled in during the parse callbacks.
    return contentHandler.getSqlProfileConfig();
  }

  /**
   * Resolves the URI (falling back to the class loader), parses the
   * configuration file with schema validation and reports errors if any.
   */
  public static SqlProfileConfig createFromUri(final String p_uri)
      throws XQueryException
  {
    // On success the returned config has url set; on failure, CFG0004 (not found) or CFG0007 (bad
    // content) is thrown.
    assert p_uri != null;

    // Load config file based on valid URI
    InputStream url = null;
    java.net.URL uri = null;
    // Keeps the failure from the URL attempt so it can become the cause if the class-loader
    // fallback also fails.
    Exception URLException = null;

    try
    {
      // Resolves p_uri with no base URI. If this throws, uri stays null.
      uri = URIResolverImpl.toURL(p_uri, null);
      // If this throws, uri is already set but url stays null.
      url = uri.openStream();
    }
    catch (URISyntaxException use)
    {
      URLException = use;
    }
    catch (MalformedURLException mue)
    {
      URLException = mue;
    }
    catch (IOException ioe)
    {
      URLException = ioe;
    }
    
    // Reached when resolving or opening failed. uri may still be non-null here, in which case its
    // file part is used below and it is stored in the url field.
    if (url == null)
    {
      // Try the classLoader
      url = com.ellefen.xquery.util.ClassLoader.getResourceAsStream(p_uri);
    }

    if (url == null)
    {
      // The recorded URL exception becomes the cause of CFG0004.
      throw new XQueryException("CFG0004", XQXMLMessage.Messages, URLException);
    }

    SqlProfileConfig sqlProfileConfig;
    try
    {
      // The name passed on is used in error messages. It is the URL's path when one was resolved
      // (e.g. "file:/cfg/p.xml" gives "/cfg/p.xml"), otherwise the raw URI string.
      sqlProfileConfig = createFromInputStream(url, uri != null ? uri.getFile() : p_uri);
    }
    finally
    {
      try
      {
        // Closing happens in finally, so the stream is released even when parsing throws.
        url.close();
      }
      catch (IOException closeException)
      {
        // nothing more can be done with the stream
      }
    }
    // This is set only after parsing, so errors raised during the parse cannot read it; they use
    // the file name passed in instead.
    sqlProfileConfig.url = uri;

    return sqlProfileConfig;
  }

  /**
	 * Creates an option declaration for each configured option property.
	 */
  public void processOptions() throws XQueryException
  {
    // May run once per instance; a second call trips these assertions.
    assert optionDecls == null;
    assert !isOptionsProcessed;

    try
    {
      // The flag is set before any work, so the instance counts as processed even if an option
      // later fails.
      isOptionsProcessed = true;
      if (optionProperties == null)
      {
        // Leaves optionDecls null when there is no table.
        return;
      }
      optionDecls = new OptionDecls(optionDefs);
      // Properties iteration order is not defined, so options are declared in no particular order.
      Iterator keys = optionProperties.keySet().iterator();
      while (keys.hasNext())
      {
        String name = (String) keys.next();
        OptionDecl option = createOptionDecl(name, optionProperties.getProperty(name));
        
        optionDecls.set(option, false); 
      }
    }
    catch (XQueryException xQueryException)
    {
      // An invalid option value is re-reported as CFG0007 with the profile's file name when known,
      // the same code used for parse failures.
      String[] msgs = new String[]{this.url != null ? this.url.getFile() : "", xQueryException.getRawMessage()};
      throw new XQueryException("CFG0007", XQXMLMessage.Messages, msgs, xQueryException);
    }
  }

  /**
   * The value is passed on as the raw string. Any XQueryException raised while building the
   * declaration is caught and re-reported by processOptions.
   */
  private OptionDecl createOptionDecl(String p_optionName, String p_value) throws XQueryException
  {
    assert p_optionName != null;
    assert p_value != null;
    // Every profile option is declared in the ellefen namespace under its raw property name.
    QName qname = new QName("ellefen",  p_optionName, "http://www.datadirect.com/xquery");
    return new OptionDecl(OptionDecl.SQL_ADAPTOR, qname, p_value, null);
  }

  //--------------------------------------------------------------------
  // Functions section: sql, xquery: configuration for SQL and XQuery functions

  public void setSqlFunction(String p_name, int p_argCount, String p_value)
  {
    
    assert p_name != null;
    assert p_argCount >= 0 || p_argCount == ARGCOUNT_WILDCARD;
    
    // A second call with the same name in any case and the same count replaces the first. For
    // example, ("Upper",1,"a") followed by ("UPPER",1,"b") leaves a single entry, "b".
    setFunction(p_name, p_argCount, p_value, sqlFunctions);
  }

  public String getValueSqlFunction(String p_name, int p_argCount)
  {
    
    assert p_name != null;
    assert p_argCount >= 0 || p_argCount == ARGCOUNT_WILDCARD;
  
    // Returns null both when nothing is configured and when a null value was stored;
    // isSqlFunctionConfigured tells the two apart.
    return getValueFunction(p_name, p_argCount, sqlFunctions);
  }

  public boolean isSqlFunctionConfigured(String p_functionName, int p_argCount)
  {
    
    assert p_functionName != null;
    assert p_argCount >= 0 || p_argCount == ARGCOUNT_WILDCARD;
  
    return isFunctionConfigured(p_functionName, p_argCount, sqlFunctions);
  }

  public void setXQueryFunction(String p_name, int p_argCount, String p_value)
  {
    
    assert p_name != null;
    assert p_argCount >= 0 || p_argCount == ARGCOUNT_WILDCARD;
  
    // Kept in a map separate from sqlFunctions, so one name can carry both an SQL and an XQuery
    // entry.
    setFunction(p_name, p_argCount, p_value, xqueryFunctions);
  }

  public String getValueXQueryFunction(String p_name, int p_argCount)
  {
    
    assert p_name != null;
    assert p_argCount >= 0 || p_argCount == ARGCOUNT_WILDCARD;
  
    return getValueFunction(p_name, p_argCount, xqueryFunctions);
  }

  public boolean isXQueryFunctionConfigured(String p_functionName, int p_argCount)
  {
    
    assert p_functionName != null;
    assert p_argCount >= 0 || p_argCount == ARGCOUNT_WILDCARD;
  
    return isFunctionConfigured(p_functionName, p_argCount, xqueryFunctions);
  }

  // xquery operators

  public void setXQueryOperator(String p_name, String p_value)
  {
    
    assert p_name != null;
    
    // Exact-case put: a later value for the same name replaces the earlier one, and a null value
    // is stored as given.
    xqueryOperators.put(p_name, p_value);
  }

  public String getValueXQueryOperator(String p_name)
  {
    assert p_name != null;
    
    // Null both for a missing name and for a stored null; isXQueryOperatorConfigured tells them
    // apart.
    return (String) xqueryOperators.get(p_name);
  }

  public boolean isXQueryOperatorConfigured(String p_name)
  {
    
    assert p_name != null;
    
    return xqueryOperators.containsKey(p_name);
  }

  //--------------------------------------------------------------------

  /**
	 * Sets the meaning of a SQL cast from a source type to a target
	 * type; type names are compared case-insensitively.
	 */
  public void setSqlCast(String p_source, String p_target, String p_value)
  {
    
    assert p_target != null;
    // null is allowed for source and value
    SqlCastConfigKey key = new SqlCastConfigKey(p_source, p_target);
    // A later call for the same pair, ignoring case, replaces the value. A null source is a
    // separate key from any non-null source.
    sqlCastConfigs.put(key, p_value);
  }

  /**
	 * Look up the meaning of a SQL cast.
	 */
  public String getValueSqlCast(String p_source, String p_target)
  {
    
    assert p_target != null;
    
    SqlCastConfigKey key = new SqlCastConfigKey(p_source, p_target);
    // For example, after setSqlCast(null,"INT","x"), the lookup (null,"int") returns "x" but
    // ("CHAR","INT") returns null.
    return (String) sqlCastConfigs.get(key);
  }

  public boolean isSqlCastConfigured(String p_source, String p_target)
  {
    
    assert p_target != null;
    
    SqlCastConfigKey key = new SqlCastConfigKey(p_source, p_target);
    return sqlCastConfigs.containsKey(key);
  }

  //--------------------------------------------------------------------

  /**
	 * Sets the SQL expression configured for a name and an argument
	 * count; names are compared case-insensitively.
	 */
  public void setSqlExpression(String p_name, int p_numericParam, String p_value)
  {
    assert p_name != null;
    assert p_numericParam >= 0 || p_numericParam == ARGCOUNT_WILDCARD;
  
    // Stored in its own map with the same FunctionConfigKey rules; p_numericParam plays the role
    // of the argument count.
    setFunction(p_name, p_numericParam, p_value, sqlExpressions);
  }

  public String getValueSqlExpression(String p_name, int p_numericParam)
  {
    
    assert p_name != null;
    assert p_numericParam >= 0 || p_numericParam == ARGCOUNT_WILDCARD;
  
    return getValueFunction(p_name, p_numericParam, sqlExpressions);
  }

  public boolean isSqlExpressionConfigured(String p_expressionName, int p_longParam)
  {
    
    assert p_expressionName != null;
    assert p_longParam >= 0 || p_longParam == ARGCOUNT_WILDCARD;
  
    return isFunctionConfigured(p_expressionName, p_longParam, sqlExpressions);
  }

  //--------------------------------------------------------------------

  /**
	 * Maps a data type name to its SQL data type.
	 */
  public void setSqlDataType(String p_name, String p_value)
  {
    
    assert p_name != null;
    assert p_value != null;
    
    // Exact-case key, so "Integer" and "INTEGER" are separate entries.
    sqlDataTypes.put(p_name, p_value);
  }

  public String getValueSqlDataType(String p_name)
  {
    
    assert p_name != null;
  
    return (String) sqlDataTypes.get(p_name);
  }

  public boolean isSqlDataTypeConfigured(String p_name)
  {
    
    assert p_name != null;
    
    return sqlDataTypes.containsKey(p_name);
  }

  public String getTempTableName()
  {
    return tempTableName;
  }

  public void setTempTableName(String p_tempTableName)
  {
    assert p_tempTableName != null;
    // Each call replaces the previous name.
    tempTableName = p_tempTableName;
  }

  public ArrayList getTempTableCreates()
  {
    // Returns the live list, in the order statements were added.
    return tempTableCreates;
  }

  public void setTempTableCreates(String p_tempTableCreate)
  {
    assert p_tempTableCreate != null;

    // Appends; duplicates are kept.
    tempTableCreates.add(p_tempTableCreate);
  }

  public ArrayList getTempTableDrops()
  {
    return tempTableDrops;
  }

  public void setTempTableDrops(String p_tempTableDrop)
  {
    assert p_tempTableDrop != null;
    
    // Appends; duplicates are kept in order.
    tempTableDrops.add(p_tempTableDrop);
  }

  //-------------------------- helper methods ------------------------

  private static void setFunction(String p_name, int p_numericParam, String p_value, Map p_functions)
  {
    assert p_name != null;
    assert p_numericParam >= 0 || p_numericParam == ARGCOUNT_WILDCARD;
    assert p_functions != null;
    
    // The map passed in picks the table. The key makes the name case-insensitive and the count
    // exact.
    p_functions.put(new FunctionConfigKey(p_name, p_numericParam), p_value);
  }

  private static String getValueFunction(
    String p_name,
    int p_numericParam,
    Map p_functions)
  {
    
    assert p_name != null;
    assert p_numericParam >= 0 || p_numericParam == ARGCOUNT_WILDCARD;
    assert p_functions != null;
    
    // A fresh key with the same name (in any case) and count finds the stored entry through
    // FunctionConfigKey's equals and hashCode.
    return (String) p_functions.get(new FunctionConfigKey(p_name, p_numericParam));
  }

  private static boolean isFunctionConfigured(
    String p_name,
    int p_numericParam,
    Map p_functions)
  {
    
    assert p_name != null;
    assert p_numericParam >= 0 || p_numericParam == ARGCOUNT_WILDCARD;
    assert p_functions != null;
    
    // True even when the stored value is null.
    return p_functions.containsKey(new FunctionConfigKey(p_name, p_numericParam));
  }

  public static OptionDefs getOptionDefs()
  {
    // Starts from what getAllSqlOptions returns and registers every profile option id, 1001 to
    // 1053, on top of it.
    OptionDefs optionDefs = StaticContext.optionDefs.getAllSqlOptions();

    optionDefs.set(
      OPTION_SQL_IDENTIFIER_QUOTE_STRING,
      new OptionDefs.StringOption("identifier-quote-string", OptionDecl.SQL_ADAPTOR));

    // FixedValueOption pairs each allowed string with the Integer at the same index, so
    // "doubleQuoteChar" maps to 4.
    optionDefs.set(
      OPTION_SQL_IDENTIFIER_ESCAPING,
      new OptionDefs.FixedValueOption(
        "identifier-escaping",
        OptionDecl.SQL_ADAPTOR,
        new String[] { "no", "doubleQuoteChar" },
        new Object[] { new Integer(OPTION_VALUE_NO), new Integer(OPTION_VALUE_DOUBLE_QUOTE_CHAR) }));

    optionDefs.set(
      OPTION_SQL_SCHEMA_QUOTE_STRING,
      new OptionDefs.StringOption("schema-quote-string", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_CATALOG_QUOTE_STRING,
      new OptionDefs.StringOption("catalog-quote-string", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_SCHEMA_SEPARATOR,
      new OptionDefs.StringOption("schema-separator", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_CATALOG_SEPARATOR,
      new OptionDefs.StringOption("catalog-separator", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_IS_CATALOG_AT_START,
      new OptionDefs.BooleanOption("is-catalog-at-start", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_SUPPORTS_CATALOG,
      new OptionDefs.BooleanOption("supports-catalog", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_SUPPORTS_SCHEMA,
      new OptionDefs.BooleanOption("supports-schema", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_JDBC_METADATA_SEARCH_STRING_ESCAPE,
      new OptionDefs.StringOption("jdbc-metadata-search-string-escape", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_SUPPORTS_SCHEMA_IN_SQL,
      new OptionDefs.BooleanOption("supports-schema-in-sql", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_SUPPORTS_CATALOG_IN_SQL,
      new OptionDefs.BooleanOption("supports-catalog-in-sql", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_SUPPORTS_UNION_SUBQUERIES,
      new OptionDefs.BooleanOption("supports-union-subqueries", OptionDecl.SQL_ADAPTOR));

      
    // For example, the string "Sybase" maps to 16.
    optionDefs.set(
      OPTION_SQL_SUPPORT_MULTI_OPERAND_DELETE,
      new OptionDefs.FixedValueOption(
        "support-multi-operand-delete",
        OptionDecl.SQL_ADAPTOR,
        new String[] { "no", "SqlServer", "Sybase", "MySql" },
        new Object[] { new Integer(OPTION_VALUE_NO), new Integer(OPTION_VALUE_SQLSERVER), new Integer(OPTION_VALUE_SYBASE), new Integer(OPTION_VALUE_MYSQL) }));

    optionDefs.set(
      OPTION_SQL_SUPPORT_MULTI_OPERAND_UPDATE,
      new OptionDefs.FixedValueOption(
        "support-multi-operand-update",
        OptionDecl.SQL_ADAPTOR,
        new String[] { "no", "SqlServer", "Sybase", "MySQL", "PostgreSql", "Informix" },
        new Object[] { new Integer(OPTION_VALUE_NO), new Integer(OPTION_VALUE_SQLSERVER), new Integer(OPTION_VALUE_SYBASE), new Integer(OPTION_VALUE_MYSQL), new Integer(OPTION_VALUE_POSTGRESQL), new Integer(OPTION_VALUE_INFORMIX)}));

    optionDefs.set(
      OPTION_SQL_USE_CASTS_AROUND_BINDMARKERS,
      new OptionDefs.BooleanOption("use-casts-around-bindmarkers", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_USE_CASTS_AROUND_NULLS,
      new OptionDefs.BooleanOption("use-casts-around-nulls", OptionDecl.SQL_ADAPTOR));

    // This option has no "no" choice; only the two metadata methods are offered.
    optionDefs.set(
      OPTION_SQL_UNIQUE_TABLE_IDS,
      new OptionDefs.FixedValueOption(
        "unique-table-ids",
        OptionDecl.SQL_ADAPTOR,
        new String[] { "getBestRowIdentifier", "getPrimaryKeys", },
        new Object[] { new Integer(OPTION_VALUE_GETBESTROWIDENTIFIER), new Integer(OPTION_VALUE_GETPRIMARYKEYS), }));

    optionDefs.set(
      OPTION_SQL_NULLS_ARE_SORTED_LOW,
      new OptionDefs.BooleanOption("nulls-are-sorted-low", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_NULLS_ARE_SORTED_HIGH,
      new OptionDefs.BooleanOption("nulls-are-sorted-high", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_NULLS_ARE_SORTED_AT_START,
      new OptionDefs.BooleanOption("nulls-are-sorted-at-start", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_NULLS_ARE_SORTED_AT_END,
      new OptionDefs.BooleanOption("nulls-are-sorted-at-end", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_LITERAL_QUOTE_CHAR,
      new OptionDefs.StringOption("literal-quote-char", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_LITERAL_ESCAPING,
      new OptionDefs.FixedValueOption(
        "literal-escaping",
        OptionDecl.SQL_ADAPTOR,
        new String[] { "no", "doubleQuoteChar", "mySqlEscaping" },
        new Object[] { new Integer(OPTION_VALUE_NO), new Integer(OPTION_VALUE_DOUBLE_QUOTE_CHAR), new Integer(OPTION_VALUE_MYSQL_ESCAPING) }));

    optionDefs.set(
      OPTION_SQL_SUPPORTS_JDBC_BATCH_UPDATES,
      new OptionDefs.BooleanOption("supports-jdbc-batch-updates", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_SUPPORTS_SAVEPOINTS,
      new OptionDefs.BooleanOption("supports-savepoints", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_SUPPORTS_TRANSACTIONS,
      new OptionDefs.BooleanOption("supports-transactions", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_CONVERTS,
      new OptionDefs.FixedValueOption(
        "converts",
        OptionDecl.SQL_ADAPTOR,
        new String[] { "jdbc-convert", "cast-as", },
        new Object[] { 
          new Integer(OPTION_VALUE_JDBC_CONVERT), 
          new Integer(OPTION_VALUE_CAST_AS) }));

    optionDefs.set(
      OPTION_SQL_SUPPORTS_TEMPTABLE,
      new OptionDefs.BooleanOption("supports-temptable", OptionDecl.SQL_ADAPTOR));

    // The only option that uses YES and ERROR: "error" maps to 3.
    optionDefs.set(
      OPTION_SQL_SUPPORTS_DERIVED_TABLES,
      new OptionDefs.FixedValueOption(
        "supports-derived-tables",
        OptionDecl.SQL_ADAPTOR,
        new String[] { "yes", "no", "error" },
        new Object[] { 
          new Integer(OPTION_VALUE_YES), 
          new Integer(OPTION_VALUE_NO), 
          new Integer(OPTION_VALUE_ERROR) }));

    optionDefs.set(
      OPTION_SQL_DUMMY_TABLE,
      new OptionDefs.StringOption("dummy-table", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_ADD_SUBQUERY_RENAME_ITEMS,
      new OptionDefs.BooleanOption("add-subquery-rename-items", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_INLINE_SQL_FUNCTIONS,
      new OptionDefs.BooleanOption("inline-sql-functions", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_INLINE_CAST_FUNCTIONS,
      new OptionDefs.BooleanOption("inline-cast-functions", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_BOOLEAN_LITERAL_TRUE,
      new OptionDefs.StringOption("boolean-literal-true", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_BOOLEAN_LITERAL_FALSE,
      new OptionDefs.StringOption("boolean-literal-false", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_CAST_STRING_LITERAL_TO_VARCHAR,
      new OptionDefs.BooleanOption(
        "cast-string-literal-to-varchar",
        OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_LIKE_WILDCARD_ESCAPE_CHARACTER,
      new OptionDefs.StringOption("like-wildcard-escape-character", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_DERIVED_TABLE_COLUMN_ALIAS,
      new OptionDefs.FixedValueOption(
        "derived-table-column-alias",
        OptionDecl.SQL_ADAPTOR,
        new String[] { "in-select", "in-table-alias" },
        new Object[] { 
          new Integer(OPTION_VALUE_IN_SELECT), 
          new Integer(OPTION_VALUE_IN_TABLE_ALIAS) }));

    optionDefs.set(
      OPTION_SQL_LIST_TABLE_FUNCTION_COLUMN_NAMES,
      new OptionDefs.BooleanOption(
        "list-table-function-column-names",
        OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_SWITCH_CATALOG_FOR_METADATA_CALLS,
      new OptionDefs.BooleanOption(
        "switch-catalog-for-metadata-calls",
        OptionDecl.SQL_ADAPTOR));

    // The strings map to 10, 11 and 12 in listed order.
    optionDefs.set(
      OPTION_SQL_GETBESTROWIDENTIFIER_SCOPE,
      new OptionDefs.FixedValueOption(
        "getbestrowidentifier-scope",
        OptionDecl.SQL_ADAPTOR,
        new String[] { "bestRowTemporary", "bestRowTransaction", "bestRowSession", },
        new Object[] { 
          new Integer(OPTION_VALUE_BEST_ROW_TEMPORARY), 
          new Integer(OPTION_VALUE_BEST_ROW_TRANSACTION), 
          new Integer(OPTION_VALUE_BEST_ROW_SESSION) }));

    optionDefs.set(
      OPTION_SQL_GETBESTROWIDENTIFIER_NULLABLE,
      new OptionDefs.BooleanOption("getbestrowidentifier-nullable", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_GETINDEXINFO_UNIQUE,
      new OptionDefs.BooleanOption("getindexinfo-unique", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_GETINDEXINFO_APPROXIMATE,
      new OptionDefs.BooleanOption("getindexinfo-approximate", OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_SQL_METADATA_CHECK_CATALOG_EXISTS,
      new OptionDefs.BooleanOption(
        "metadata-check-catalog-exists",
        OptionDecl.SQL_ADAPTOR));
        
    optionDefs.set(
      OPTION_SQL_UPDATE_TABLE_CAN_BE_READ,
      new OptionDefs.BooleanOption(
        "update-table-can-be-read",
        OptionDecl.SQL_ADAPTOR));
        
    optionDefs.set(
      OPTION_GET_TIME_VALUE_AS_TIMESTAMP_OBJECT,
      new OptionDefs.BooleanOption(
        "get-time-value-as-timestamp-object",
        OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_DEFAULT_JDBC_CONNECTION_OPTIONS,
      new OptionDefs.StringOption(
        "default-jdbc-connection-options",
        OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_CAST_BOOLEAN_TO_INTEGER_IN_COMPARISON,
      new OptionDefs.BooleanOption(
        "cast-boolean-to-integer-in-comparison",
        OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION,
      new OptionDefs.BooleanOption(
        "cast-fixed-char-to-varchar-in-union",
        OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION,
      new OptionDefs.BooleanOption(
        "cast-string-literal-to-varchar-in-union",
        OptionDecl.SQL_ADAPTOR));

    optionDefs.set(
      OPTION_UNICODE_STRING_PREFIX,
      new OptionDefs.StringOption(
        "unicode-string-prefix",
        OptionDecl.SQL_ADAPTOR));

    // The same object is stored once in the static optionDefs field.
    return optionDefs;
  }
  /**
   * Turns ClassNotFoundException into a NoClassDefFoundError that keeps the original as its cause.
   * Because that is an Error, callers need not declare it, and catch blocks for Exception do not
   * intercept it.
   */
  static Class loadClass(String p_s)
  {
    Class class1;
    try
      {
          class1 = Class.forName(p_s);
      }
      catch (ClassNotFoundException classnotfoundexception)
      {
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
      }
      return class1;
  }
}
