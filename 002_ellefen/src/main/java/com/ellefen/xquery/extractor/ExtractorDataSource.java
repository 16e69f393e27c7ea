package com.ellefen.xquery.extractor;

import com.ellefen.jdbc.extensions.ExtEmbeddedConnection;
import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xquery.config.CatalogConfig;
import com.ellefen.xquery.config.SchemaConfig;
import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.extractor.metadata.ExtractorMetaData;
import com.ellefen.xquery.extractor.sql.db2.iseries.DB2iSeriesFactory;
import com.ellefen.xquery.extractor.sql.db2.luw.DB2LUWFactory;
import com.ellefen.xquery.extractor.sql.db2.zos.DB2zOSFactory;
import com.ellefen.xquery.extractor.sql.jdbcSocket.JdbcSocketFactory;
import com.ellefen.xquery.extractor.sql.mysql.MySQLFactory;
import com.ellefen.xquery.extractor.sql.oracle.OracleFactory;
import com.ellefen.xquery.extractor.sql.sqlserver.SQLServerFactory;
import com.ellefen.xquery.extractor.sql.sybase.SybaseFactory;
import com.ellefen.xquery.extractor.sqlprofile.BuiltInSqlProfile;
import com.ellefen.xquery.extractor.sqlprofile.DefaultSqlProfile;
import com.ellefen.xquery.extractor.sqlprofile.DelagateSqlProfile;
import com.ellefen.xquery.extractor.sqlprofile.SocketSqlProfile;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.XMLConnection;
import com.ellefen.xquery.xdbc.XMLDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ExtractorDataSource implements XMLDataSource
{
  /**
   * Validated once in the constructor; getConnection reads a clone of it, except for the URL test
   * in its SQLException handler.
   */
  private SqlAdapterConfig _adapterConfig;
  private Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor;

  private static final String THIS_CLASS = "ExtractorDataSource";

  static   { registerDriver("com.ellefen.xquery.jdbc.sqlserver.SQLServerDriver");
             registerDriver("com.ellefen.xquery.jdbc.oracle.OracleDriver");
             registerDriver("com.ellefen.xquery.jdbc.sybase.SybaseDriver");
             registerDriver("com.ellefen.xquery.jdbc.db2.DB2Driver");
             registerDriver("com.ellefen.xquery.jdbc.mysql.MySQLDriver");
             registerDriver("com.mysql.jdbc.Driver"); }

  /**
   * checkConfigValid runs before the field is assigned, so an invalid configuration throws and no
   * data source is created.
   */
  public ExtractorDataSource(SqlAdapterConfig adapterConfig) throws XQueryException
  {
    assert adapterConfig != null;
    adapterConfig.checkConfigValid();
    _adapterConfig = adapterConfig;
  }

  /**
   * A null user or password falls back to the configured value; any non-null value, even an empty
   * one, is passed to the driver as given.
   */
  public XMLConnection getConnection(String user, String password) throws XQueryException
  {
    Connection      con       = null;
    SqlAdapterConfig adapterConfig = null;        
    try                      
    { adapterConfig = (SqlAdapterConfig) _adapterConfig.clone(); }             
    catch (CloneNotSupportedException  e)    
    { assert(false); }
    try 
    { if (user == null)
        user = adapterConfig.getUser();
      if (password == null)
        password = adapterConfig.getPassword();

      String url = adapterConfig.getUrl();

      // Checked before any profile or driver work, so a missing URL fails fast with EX0051.
      if (url == null)
        throw new XQueryException("EX0051", ExtractorMessage.Messages);

      SqlProfile  sqlProfile = null;

      // A profile configuration is what selects the generic path; without one the database type is
      // later detected from JDBC metadata.
      if (adapterConfig.getSqlProfileConfig() != null)
        sqlProfile = new SocketSqlProfile(adapterConfig.getSqlProfileConfig());

      ExtractorSession session    = new ExtractorSession();
      session.configFile   = adapterConfig;

      // The type is set before checkJDBCInformation runs so that method keeps it, and the
      // profile's driver classes are loaded before DriverManager has to resolve the URL.
      if (sqlProfile != null) 
      { session.databaseType     =  ExtractorSession.JDBC_SOCKET; // generic JDBC database described by the profile
        List jdbcDrivers     = sqlProfile.getJdbcDriverClasses();
        if (jdbcDrivers != null) 
        { for (int i = 0; i < jdbcDrivers.size(); ++i)
            registerDriver((String) jdbcDrivers.get(i));
        } 
      }
            
      con = createJDBCConnection(checkJDBCURI(url, sqlProfile), user,
                                 password);
                                 
      // -1 means no level is configured, so the driver's default isolation stays in effect.
      int isolationLevel = adapterConfig.getTransactionIsolationLevel();
      
      if (isolationLevel != -1)
        con.setTransactionIsolation(isolationLevel);

      // Metadata and an empty Properties must exist before checkJDBCInformation and
      // configPropertiesInit, which read and write them.
      session.jdbcMetaData  = con.getMetaData();
      session.properties    = new Properties();
      session.name          = adapterConfig.getName();
                
      checkJDBCInformation(session);

      configPropertiesInit(session);

      // Needs databaseType from checkJDBCInformation; the type mapper on the next line then needs
      // the factory.
      createFactory(session);

      session.typeMapper         = session.factory.createTypeMapper(session);
      // For a detected database the profile is rebuilt as a BuiltInSqlProfile; on the generic path
      // the socket profile stays. Either one is then passed to DelagateSqlProfile together with a
      // DefaultSqlProfile.
      if (session.databaseType != ExtractorSession.JDBC_SOCKET) 
        sqlProfile = new BuiltInSqlProfile(session);

      session.sqlProfile = new DelagateSqlProfile(session, sqlProfile, new DefaultSqlProfile(session));
      
      // Must follow the assignment of session.sqlProfile, because validateConfiguration reads the
      // catalog and schema options from it.
      validateConfiguration(session, session.configFile);
      session.metadata   = new ExtractorMetaData(session, con, SchemaManager.newInstance());
      session.optionDefaultValues = ExtractorPragma.CreateOptionDefaults(session);
            
      return new ExtractorConnection(con, session);
    }
    catch (SQLException e) 
    { try 
      { if (con != null) 
        con.close();
      }
      catch (Exception  e1)
      {}
      // An SQLException on a jdbc:xquery:mysql: URL with error code 0, SQLState HY000 and "to GPL
      // versions" in the message after its first character becomes EX0096; every other
      // SQLException becomes EX0043. Any error from close is swallowed first so the original
      // failure is reported.
      if (_adapterConfig.getUrl().toLowerCase().startsWith("jdbc:xquery:mysql:"))
      { if ( (e.getErrorCode() == 0) && (e.getSQLState().equals("HY000")) && (e.getMessage().indexOf("to GPL versions") > 0))
          throw new XQueryException("EX0096", ExtractorMessage.Messages, e);                      
      }

      throw SqlUtil.createXQueryException("EX0043", ExtractorMessage.Messages, e);
    }
    catch (XQueryException e)
    { try 
      { if (con != null) 
        con.close();
      }
      catch (Exception  e1)
      {}
      // Rethrown unchanged once the connection, if any, has been closed.
      throw e;
    }
  }

  /**
   * Only URLs beginning with "jdbc:mysql:" count; checkJDBCURI appends nothing to them.
   */
  private boolean isNonEllefenBuiltInJdbcUrl(String lowerUrl)
  { return ((lowerUrl != null) && lowerUrl.startsWith("jdbc:mysql:")); }
  /**
   * A catalog or schema must carry a name exactly when the profile reports support for that level.
   * Example: with catalogs supported and schemas not, an unnamed catalog throws EX6500, and a
   * named catalog holding a schema named "dbo" throws EX6503. A configuration with no catalogs
   * passes.
   */
  public void validateConfiguration(ExtractorSession     session,
                                    SqlAdapterConfig adapterConfig     ) throws XQueryException
  { // profile options: catalog / schema name required in configuration
    boolean          catRequired = session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_CATALOG);
    boolean          schRequired = session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_SCHEMA);

    Iterator         i = adapterConfig.getChilderen();

    while (i.hasNext())
    { CatalogConfig catalog  = (CatalogConfig) i.next();
      String        catName  = catalog.getName();
      
      if (catRequired && catName == null)
        throw new XQueryException("EX6500", ExtractorMessage.Messages);

      if ((!catRequired) && (catName != null))
        throw new XQueryException("EX6502", ExtractorMessage.Messages);
        
      Iterator   j = catalog.getChilderen();
      
      while (j.hasNext())
      { SchemaConfig schemaConfig   = (SchemaConfig) j.next();
        String       scName = schemaConfig.getName();
        
        if (schRequired && scName == null)
          throw new XQueryException("EX6501", ExtractorMessage.Messages);

        if ((!schRequired) && (scName != null))
          throw new XQueryException("EX6503", ExtractorMessage.Messages);
      }
    }    
  }
        
  /**
   * Uses the user and password from the configuration.
   */
  public XMLConnection getConnection() throws XQueryException
  { return getConnection(null, null); }

  protected SqlAdapterConfig getSqlAdaptorConfig()
  { return _adapterConfig; }

  /**
   * Warnings raised while connecting are logged and then cleared only when logging is enabled;
   * otherwise they stay on the returned connection.
   */
  private Connection createJDBCConnection(String url, String user,
                                          String password) throws SQLException
  {
    Connection con = DriverManager.getConnection(url, user, password);

    if (con instanceof ExtEmbeddedConnection)
      ((ExtEmbeddedConnection) con).unlock("cjdbc4ddxq");

    if (_logger.isLoggable())
    {
      for (SQLWarning warning = con.getWarnings(); warning != null;
           warning = warning.getNextWarning())
      {
        _logger.log(THIS_CLASS, "createJDBCConnection",
                    "Warning: Error-code: " + warning.getErrorCode() + " SQLState: " +
                    warning.getSQLState() + SqlConstants.EOL +
                    "         Message: " + warning.getMessage());
      }
      con.clearWarnings();
    }

    return con;
  }

  private String  checkJDBCURI(String url, SqlProfile  sqlProfile) throws XQueryException
  { StringBuffer  newURLBuffer = new StringBuffer(url);

    String       lowerUrl   = url.toLowerCase().trim();

    if (sqlProfile != null)
    { // extra JDBC URL options supplied by the profile
      String  jdbcOptions = (String) sqlProfile.getOption(1049);
      if (jdbcOptions != null)
        newURLBuffer.append(jdbcOptions);
    }
    else if (!isNonEllefenBuiltInJdbcUrl(lowerUrl))
    { if (lowerUrl.indexOf(":oracle:") > 0)
      { if (lowerUrl.indexOf("catalogoptions") < 0)
          newURLBuffer.append(";catalogOptions=6");
        if (lowerUrl.indexOf("fetchtswtzastimestamp") < 0)
          newURLBuffer.append(";FetchTSWTZasTimestamp=true"); 
        if (lowerUrl.indexOf("batchperformanceworkaround") < 0)
          newURLBuffer.append(";BatchPerformanceWorkaround=true"); 
      }
      else if (lowerUrl.indexOf(":sybase:") > 0)
      { if (lowerUrl.indexOf("batchperformanceworkaround") < 0)
          newURLBuffer.append(";BatchPerformanceWorkaround=true"); 
      }
      else if (lowerUrl.indexOf(":sqlserver:") > 0)
      { if (lowerUrl.indexOf("workarounds") < 0)
          newURLBuffer.append(";workarounds=2"); 
      }

      // Appended for every non-profile URL that does not begin with "jdbc:mysql:", including URLs
      // of no recognized vendor.
      if (lowerUrl.indexOf("validateisclosed") < 0)
        newURLBuffer.append(";validateIsClosed=true");
    }

    return newURLBuffer.toString();
  }

  /**
   * Records the URL, product name and versions as session properties, then maps the product name's
   * prefix to databaseType. A name starting with "DB2" becomes DB2_OS390 if it contains "MVS" past
   * its first character, DB2_OS400 for "AS400", else DB2_LUW. An unrecognized name throws EX0044
   * before anything is logged.
   */
  private void checkJDBCInformation(ExtractorSession session) throws XQueryException
  { try
    { DatabaseMetaData metaData       = session.jdbcMetaData;
      String url            = metaData.getURL();
      String dbName         = metaData.getDatabaseProductName();
      String dbVersion      = metaData.getDatabaseProductVersion();
      int    dbMajorVersion = 0 ;
      int    dbMinorVersion = 0 ;

      try 
      { dbMajorVersion = metaData.getDatabaseMajorVersion();
        dbMinorVersion = metaData.getDatabaseMinorVersion();
      }
      catch (Throwable ex)
      { // versions stay 0 when the driver cannot report them
      }

      session.properties.setProperty("database.url",           url);
      session.properties.setProperty("database.name",          dbName);
      session.properties.setProperty("database.version",       dbVersion);
      session.properties.setProperty("database.version.major", String.valueOf(dbMajorVersion));
      session.properties.setProperty("database.version.minor", String.valueOf(dbMinorVersion));
      
      // When the driver could not report versions, both fields and the major and minor properties
      // hold 0.
      session.databaseMajor  = dbMajorVersion;
      session.databaseMinor  = dbMinorVersion;

      // a generic (profile based) database keeps its type
      if (session.databaseType == ExtractorSession.JDBC_SOCKET)
      {} 
      else if (dbName.startsWith("Oracle"))
        session.databaseType = ExtractorSession.ORACLE;
      else if (dbName.startsWith("Microsoft SQL Server"))
        session.databaseType = ExtractorSession.SQLSERVER;
      else if (dbName.startsWith("SQL Server") || dbName.startsWith("Adaptive Server Enterprise"))
        session.databaseType = ExtractorSession.SYBASE;
      else if (dbName.startsWith("DB2"))
      { if (dbName.indexOf("MVS") > 0)
          session.databaseType = ExtractorSession.DB2_OS390;
        else if (dbName.indexOf("AS400") > 0)
          session.databaseType = ExtractorSession.DB2_OS400;
        else
          session.databaseType = ExtractorSession.DB2_LUW;
      }
      else if (dbName.startsWith("MySQL"))
        session.databaseType = ExtractorSession.MYSQL;
      else
        throw new XQueryException("EX0044", ExtractorMessage.Messages, dbName);
        

      if (_logger.isLoggable())
      { _logger.log(THIS_CLASS,"checkJDBCInformation", "Database is: "   + dbName);
        _logger.log(THIS_CLASS,"checkJDBCInformation", "DB Version is: " + dbVersion);
        _logger.log(THIS_CLASS,"checkJDBCInformation", "DB version is: " + dbMajorVersion + "." +  dbMinorVersion);
        _logger.log(THIS_CLASS,"checkJDBCInformation", "Driver is: "     + metaData.getDriverName());
        _logger.log(THIS_CLASS,"checkJDBCInformation", "Driver version is: " + metaData.getDriverVersion());
        _logger.log(THIS_CLASS,"checkJDBCInformation", "Database Type: " + session.getDatabaseName());
      }
    }
    catch (SQLException e)
    { throw SqlUtil.createXQueryException("EX0043", ExtractorMessage.Messages, e); }
  }

  /**
   * The identifier map is stored as an object through put, while the forest flag is stored as the
   * string "true" or "false".
   */
  private void configPropertiesInit(ExtractorSession session)
  {
    session.properties.put("config.identifiermap",   session.configFile.getSQLXMLIdentifierMap());
    session.properties.put("config.forest",          new Boolean(session.configFile.getSQLXMLForrestMap()).toString());
  }

  /**
   * Maps each databaseType that getConnection or checkJDBCInformation can set to its factory; the
   * session's type mapper is built from the result.
   */
  private void createFactory(ExtractorSession session)
  { switch (session.databaseType)
    { case ExtractorSession.ORACLE : session.factory = new OracleFactory();
               break;
      case ExtractorSession.SQLSERVER : session.factory = new SQLServerFactory();
               break;
      case ExtractorSession.SYBASE : session.factory = new SybaseFactory();
               break;
      case ExtractorSession.DB2_LUW : session.factory = new DB2LUWFactory();
               break;
      case ExtractorSession.DB2_OS390 : session.factory = new DB2zOSFactory();
               break;
      case ExtractorSession.DB2_OS400 : session.factory = new DB2iSeriesFactory();
               break;
      case ExtractorSession.MYSQL : session.factory = new MySQLFactory();
               break;
      case ExtractorSession.JDBC_SOCKET : session.factory = new JdbcSocketFactory();
               break;
      default: assert(false);
    }
  }

  /**
   * Static, so it logs through LogManager directly. It is called both from the static block and
   * for each driver class named by a socket profile; a failure logs the class name and exception
   * message and then returns.
   */
  private static void registerDriver(String className)
  { try
    { Class.forName(className); }
    catch (Exception e)
    { LogManager.getInstance().comEllefenXqueryExtractor.log(THIS_CLASS, "static{}", "Error loading jdbc-driver " + className);
      LogManager.getInstance().comEllefenXqueryExtractor.log(THIS_CLASS, "static{}", "Exception: " + e.getMessage());
    }
  }
}
