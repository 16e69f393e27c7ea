/*
 * Holds the state of one extractor connection: the database type and version codes, JDBC metadata,
 * SQL profile, adapter objects, temp-table settings, properties and prepare-time info. The empty
 * constructor leaves every field at its initial value, so callers assign the public fields
 * directly. getDatabaseName and getDatabaseNameWithVersion turn the type and version codes into
 * display strings. The inner Counters object counts statement activity only when enabled, and its
 * logging reads the session's configFile, extrConn and tempTableCreated. close shuts the
 * prepare-time connection first and then clears the references, so counters and algebra tools are
 * null from then on.
 */
package com.ellefen.xquery.extractor;

import com.ellefen.xquery.OptionDecls;
import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.metadata.ExtractorMetaData;
import com.ellefen.xquery.extractor.sql.generic.Factory;
import com.ellefen.xquery.extractor.sql.generic.FactoryImpl;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.extractor.sqlprofile.DelagateSqlProfile;
import com.ellefen.xquery.util.XQueryException;

import java.sql.DatabaseMetaData;
import java.util.Properties;

/**
 * 
 * class to hold state of extractor connection
 */
public class ExtractorSession
{
	// -------------------------------------------------------------------------------
	// databasetype
	// -------------------------------------------------------------------------------
	public static final int SQLSERVER    = 1;
	public static final int ORACLE       = 2;
	public static final int DB2_LUW      = 3;
	public static final int SYBASE       = 4;	
	public static final int MYSQL        = 5;	
	public static final int DB2_OS390    = 6;	
	public static final int DB2_OS400    = 7;	
	public static final int JDBC_SOCKET  = 8;
	
	/**
	 * getDatabaseName indexes this array directly with databaseType, so each type constant must
	 * equal its position. Index 0 "Unknown" covers a session whose type is still the default 0,
	 * e.g. type 5 gives "MySQL". A value outside 0..8 throws ArrayIndexOutOfBoundsException, and a
	 * new type constant needs a matching entry at its index.
	 */
	private final static String databaseStrings[]={"Unknown",
		"SqlServer","Oracle","DB2 UDB for LUW", "Sybase", "MySQL", "DB2 UDB for z/OS", "DB2 UDB for iSeries", "Jdbc Socket"};
	
	// -------------------------------------------------------------------------------
	// labels for properties
	// -------------------------------------------------------------------------------
	public static final String PROPERTIES_LABEL_DATASOURCE_NAME    = "datasource.name";
	public static final String PROPERTIES_LABEL_DATABASE_NAME      = "database.name";
	public static final String PROPERTIES_LABEL_DATABASE_TYPE      = "database.type";
	public static final String PROPERTIES_LABEL_DATABASE_VERSION   = "database.version";
	public static final String PROPERTIES_LABEL_DATABASE_VERSION_MAJOR = "database.version.major";
	public static final String PROPERTIES_LABEL_DATABASE_VERSION_MINOR = "database.version.minor";
	public static final String PROPERTIES_LABEL_DATABASE_URL       = "database.url";	
	public static final String PROPERTIES_LABEL_CONFIG_ELEMENTFORMDEFAULT   = "config.elementformdefault";	
	public static final String PROPERTIES_LABEL_CONFIG_NILLABLE   = "config.nillable";	
	public static final String PROPERTIES_LABEL_CONFIG_IDENTIFIERMAP   = "config.identifiermap";	
	public static final String PROPERTIES_LABEL_CONFIG_FOREST   = "config.forest";	
	
	// -------------------------------------------------------------------------------
	// member variables
	// -------------------------------------------------------------------------------

	// database information
	public int          databaseType;
	/**
	 * Major and minor version numbers read only by getDatabaseNameWithVersion here; while they
	 * stay at 0 the versioned name falls back to the plain name, such as "SQLServer" or "Oracle".
	 */
	public int		    databaseMajor;
	public int          databaseMinor;             
	public DatabaseMetaData	jdbcMetaData;
	public DelagateSqlProfile sqlProfile;
	
	/**
	 * Compared against databaseMajor when the type is SQLSERVER. getDatabaseNameWithVersion has
	 * cases only for 8 and 9, so major 10 gives the plain "SQLServer".
	 */
	public final static int DBMAJOR_SQLSERVER2000 = 8;
	public final static int DBMAJOR_SQLSERVER2005 = 9;
	public final static int DBMAJOR_SQLSERVER2008 = 10;
	
	// adapter stuff
	public String       	  name;
	public Factory		      factory;
	public ExtractorMetaData    metadata;
	public SqlAdapterConfig     configFile;
	public ExtractorConnection  extrConn;
	public TypeMapper             typeMapper;
	public OptionDecls optionDefaultValues;
	/**
	 * Counters.logTempTable reads this flag and queries the temp table only when it is true.
	 */
	public boolean	              tempTableCreated = false;
	public int tempTableDecimalPrecision = 0;
	public int tempTableDecimalScale = 0;
	public int tempTableMaxVarChar   = 0;
	
	// properties
    public Properties	              properties;
    
    /**
     * Created during field initialization, reading the system property once per session. Counting
     * is on only when the property equals "yes" in any letter case; an unset property defaults to
     * "no", which turns every counter method into a no-op.
     */
    public Counters counters = new Counters(System.getProperty("extractor.logCounters", "no").equalsIgnoreCase("yes"));

    /**
     * Receives this session while field initializers are still running, so fields that callers
     * assign later are still at their defaults at that point.
     */
    public AlgebraTools _algebraTools = new AlgebraTools(this);

	public ExtractorSession()
	{}
	
	public String getDatabaseName()
	{
	  	// No range check, so an out-of-range databaseType surfaces here as an array index
	  	// exception.
	  	return databaseStrings[databaseType];	
	}
	
	/**
	 * Gibt den Namen der Datenbank inclusive Version zurück
	 * @return
	 */
	public String getDatabaseNameWithVersion()
	{
		// Only SQLSERVER and ORACLE get versioned names; every other type returns the same string
		// as getDatabaseName. Example: ORACLE with major 10 and minor 2 gives "Oracle10g2", minor
		// 1 gives "Oracle10", major 11 gives "Oracle", and SQLSERVER with major 9 gives
		// "SQLServer2005".
		switch(databaseType)
		{
		case SQLSERVER : 
			switch(databaseMajor)
			{
			case DBMAJOR_SQLSERVER2000 : 
				return "SQLServer2000";
			case DBMAJOR_SQLSERVER2005 : 
				return "SQLServer2005";
			default:
				return "SQLServer";
			}
		case ORACLE : 
			switch(databaseMajor)
			{
			case 9 : 
				return "Oracle9";
			case 10 :
				switch(databaseMinor)
				{
				case 2:
					return "Oracle10g2";
				default:
					return "Oracle10";
				}
			default:
				return "Oracle";
			}
		default:
			return getDatabaseName();
		}
	}
	
	   /**
     * closes the interface's resources
     */
    public void close()
    {
    	// The prepare-time connection is closed before anything else is cleared, and the field is
    	// set to null so a second close skips it.
    	if (_prepareTimeInfo!=null)
    	{
    		_prepareTimeInfo.closeConnection();
    		_prepareTimeInfo = null;
    	}
    	name = null;
    	
    	factory = null;
    	metadata = null;
    	configFile = null;
    	extrConn = null;
    	properties = null;
    	typeMapper = null;

    	// Any later call through session.counters now throws NullPointerException, so counting and
    	// logging must happen before close.
    	counters = null;
    	
    	_algebraTools = null;
    }
    
    /**
     * Non-static inner class, so each instance is bound to its session and reads the session's
     * configFile, extrConn and tempTableCreated. Every add method does nothing when doCounts is
     * false, and counters are plain longs that are not synchronized.
     */
    public class Counters
    {
    	
    	// This member is set to true, if statements should count at all
	    private boolean doCounts;
    	
    	//	Counts the number of open statements
		private long _nrOfOpenStmts=0;
		
		/**
		 * Increased by addNotSupportedXQuery; like the other totals, it is printed by logCounters
		 * only while above zero.
		 */
		private long _nrOfNotSupportedXQueries=0;
		
		//	Number of direct statements
		private long _nrOfDirectStmts=0;
		
		//	Number of prepared statements
		private long _nrOfPreparedStmt=0;
		
		//	Number of QDBs
		private long _nrOfQdbs=0;
		
		//	Number of UpdateQdbs
		private long _nrOfUpdateQdbs=0;		
		
		//	Number of UpdateDirectStmts
		private long _nrOfUpdateDirectStmts=0;
		
		//	Number of UpdateGTempTableStmts
		private long _nrOfUpdateGTempTableStmts=0;
		
		//	Number of UpdateUTempTableStmts
		private long _nrOfUpdateUTempTableStmts=0;
		
		//	Number of jdbc batches
		private long _nrOfUpdateJdbcBatchStmts=0;
		
		//	Number of updates, which are deferred
		private long _nrOfUpdatesDeferred=0;		
		
		// Number of views
		private long _nfOfViews=0;

		// Number of usages of UniqueIndex optimization
		private long _nrOfUniqueIndexOptimization=0;
    	
    	/**
    	 * Construktor
    	 */
    	public Counters(boolean doCount)
    	{
    		this.doCounts = doCount; 
    	}
    	
    	public void addNotSupportedXQuery()
    	{
    		if (doCounts)
    		{
    	       _nrOfNotSupportedXQueries++;
    		}
    	}
    	
    	public void addDirectStmt()
    	{
    		if (doCounts)
    		{
    	       _nrOfDirectStmts++;
    	       // Both addDirectStmt and addPreparedStmt raise the open count, and addCloseStmt
    	       // lowers it, so the value is opens minus closes. Example: two direct, one prepared
    	       // and two closes leave 1. Nothing keeps it at zero or above.
    	       _nrOfOpenStmts++;
    		}
    	}
    	
    	public void addPreparedStmt()
    	{
			    	   
    		if (doCounts)
    		{
	           _nrOfPreparedStmt++;
	    	   _nrOfOpenStmts++;
    		}
    	}
    	
    	public void addCloseStmt()
    	{
    		if (doCounts)
    		{
    		   _nrOfOpenStmts--;
    		}
    	}    	

    	/**
    	 * The count is added exactly as given, so a batch of 3 adds 3 and a negative argument
    	 * lowers the total.
    	 */
    	public void addQdbs(int count)
    	{
    		if (doCounts)
    		{
    		   _nrOfQdbs+=count;
    		}
    	}
    	
    	public void addUpdateQdbs(int count)
    	{
    		if (doCounts)
    		{
    		  _nrOfUpdateQdbs+=count;
    		}
    	}
    	
    	public void addUpdateDirectStmt()
    	{
    		if (doCounts)
    		{
    		   _nrOfUpdateDirectStmts++;
    		}
    	}    	
    	
    	public void addUpdateGTempTableStmt()
    	{
    		if (doCounts)
    		{
    		   _nrOfUpdateGTempTableStmts++;
    		}    		
    	}    
    	
    	public void addUpdateUTempTableStmt()
    	{
    		if (doCounts)
    		{
    		   _nrOfUpdateUTempTableStmts++;
    		}    		
    	}   
    	
    	public void addUpdateJdbcBatchStmt()
    	{
    		if (doCounts)
    		{
    		   _nrOfUpdateJdbcBatchStmts++;
    		}    		
    	}    	
  
    	public void addUpdateDeferred()
    	{
    		if (doCounts)
    		{
    		   _nrOfUpdatesDeferred++;
    		}    		
    	} 
    	
    	public void addView()
    	{
    		if (doCounts)
    		{
    		   _nfOfViews++;
    		}    		
    	} 

    	public void addUniqueIndexOptimization()
    	{
    		if (doCounts)
    		{
    		   _nrOfUniqueIndexOptimization++;
    		}    		
    	} 
    	
    	public void logCounters()
    	{
    		if (doCounts)
    		{
    			// Writes a header with the config file name to standard output, then one
    			// "<br>"-prefixed line for each counter above zero. A counter at zero, or an
    			// open-statement count that has gone negative, prints nothing. configFile must be
    			// set, or the header throws NullPointerException.
    			System.out.println(new StringBuffer().append("<br>Counters:").append(configFile.getName()).toString());
    			if (_nrOfOpenStmts>0)
    				System.out.println(new StringBuffer().append("<br>nrOfOpenStmts:").append(_nrOfOpenStmts).toString());
    			if (_nrOfDirectStmts>0)
    				System.out.println(new StringBuffer().append("<br>nrOfDirectStmts:").append(_nrOfDirectStmts).toString());
    			if (_nrOfPreparedStmt>0)
    			    System.out.println(new StringBuffer().append("<br>nrOfPreparedStmt:").append(_nrOfPreparedStmt).toString());
    		    if (_nrOfNotSupportedXQueries>0)    			
    		    	System.out.println(new StringBuffer().append("<br>nrOfNotSupportedXQueries:").append(_nrOfNotSupportedXQueries).toString());
    		    if (_nrOfQdbs>0)
    		    	System.out.println(new StringBuffer().append("<br>nrOfQdbs:").append(_nrOfQdbs).toString());
    		    if (_nrOfUpdateQdbs>0)
    		    	System.out.println(new StringBuffer().append("<br>nrOfUpdateQdbs:").append(_nrOfUpdateQdbs).toString());
    		    if (_nrOfUpdateDirectStmts>0)
    		    	System.out.println(new StringBuffer().append("<br>nrOfUpdateDirectStmts:").append(_nrOfUpdateDirectStmts).toString());    		    
    		    if (_nrOfUpdateUTempTableStmts>0)
    		    	System.out.println(new StringBuffer().append("<br>nrOfUpdateUTempTableStmts:").append(_nrOfUpdateUTempTableStmts).toString());    		    
    		    if (_nrOfUpdateGTempTableStmts>0)
    		    	System.out.println(new StringBuffer().append("<br>nrOfUpdateGTempTableStmts:").append(_nrOfUpdateGTempTableStmts).toString());
    		    if (_nrOfUpdateJdbcBatchStmts>0)
    		    	System.out.println(new StringBuffer().append("<br>nrOfUpdateJdbcBatchStmts:").append(_nrOfUpdateJdbcBatchStmts).toString());
    		    if (_nrOfUpdatesDeferred>0)
    		    	System.out.println(new StringBuffer().append("<br>nrOfUpdatesDeferred:").append(_nrOfUpdatesDeferred).toString());
    		    if (_nfOfViews>0)
    		    	System.out.println(new StringBuffer().append("<br>nrOfViews:").append(_nfOfViews).toString());
    		    if (_nrOfUniqueIndexOptimization>0)
    		    	System.out.println(new StringBuffer().append("<br>nrOfUniqueIndexOptimization:").append(_nrOfUniqueIndexOptimization).toString()); 		    
    		}
    	}


		/**
		 * 
		 * @throws XQueryException 
		 *
		 */
		public void logTempTable() throws XQueryException 
		{
			if (doCounts)
			{
				if (tempTableCreated)
				{
					// The unique temp-table key from the connection is printed as the number of
					// entries created, and the row count comes from a query through FactoryImpl
					// using the connection's session. An XQueryException from that call propagates
					// to the caller.
					System.out.println(new StringBuffer().append("<br>nrOfTempTableEntriesCreated:").append(extrConn.getUniqueTempTableKey()).toString());					
					System.out.println(new StringBuffer().append("<br>nrOfRowsInTempTable:").append(FactoryImpl.DebugGetNumberOfRowsInTempTable(extrConn.getSession())).toString());
				}
			}
		}

		public void resetCounters()
		{
	    	if (doCounts)
	    	{
		       //	_nrOfOpenStmts stays, because we are still open at this time
	    		_nrOfDirectStmts=0;
				// Because the open count survives the reset, an addCloseStmt for a statement
				// opened before the reset still balances against it instead of going negative.
				_nrOfPreparedStmt=0;
				_nrOfNotSupportedXQueries=0;
				_nrOfQdbs=0;
				_nrOfUpdateQdbs=0;
				_nrOfUpdateDirectStmts=0;
				_nrOfUpdateUTempTableStmts=0;
				_nrOfUpdateGTempTableStmts=0;
				_nrOfUpdateJdbcBatchStmts=0;
				_nrOfUpdatesDeferred=0;
				_nfOfViews=0;
				_nrOfUniqueIndexOptimization=0;
	    	}
		}
		 					 
     } 
    
    // -------------------------------------------------------------------------------
	// PREPARED DATA
	// -------------------------------------------------------------------------------
    public ExtractorStatement.PrepareTimeTools _prepareTimeInfo;
    
}
