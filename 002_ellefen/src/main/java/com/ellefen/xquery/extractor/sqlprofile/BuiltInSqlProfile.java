/*
 * Supplies built-in, per-database answers to the SQL profile queries, chosen by the session's
 * databaseType and, for one option, its databaseMajor. The query methods return null when there is
 * no built-in answer, and a Boolean, String or Integer only where a database is listed.
 * appendSQLExpression and appendJdbcFunction write SQL into a SQLFragment. appendJdbcFunction uses
 * appendFunction and appendArgList to emit a JDBC escape call with a comma-separated argument
 * list.
 */
package com.ellefen.xquery.extractor.sqlprofile;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

public class BuiltInSqlProfile implements SqlProfile
{
    /**
     * Set once by the constructor and read on every call for databaseType, and by getOption for
     * databaseMajor.
     */
    private final ExtractorSession _session;

    public BuiltInSqlProfile( final ExtractorSession session)
        throws XQueryException
    {
        _session = session;
    }
	
	/**
	 * Returns null, so no driver class list comes from this profile.
	 */
	public List getJdbcDriverClasses()
	{
		return( null);
	}
	
	public void appendSQLCast( final SQLFragment fragment,
                            final SQLExpression expression,
                            final int fromType,
                            final int toType)
	{
		assert( false);
	}
	
	public String getSQLDataTypeName( final int sqlType)
	{
		return( null);
	}
	
	/**
	 * Returns null for every type pair, giving no built-in answer about casts.
	 */
	public Boolean getSupportCast( final int fromSqlType, final int toSqlType)
	{
		return( null);
	}
	
	/**
	 * Database specific option values; null keeps the default.
	 */
	public Object getOption( final int option)
	{
		// value stays null for any option code not listed, and for any database not listed under a
		// code. For example, 1008 yields FALSE for ORACLE, TRUE for the three DB2 kinds and null
		// for the others.
		Object value = null;
		switch( option) {
			case 1003:
			case 1004: {
				switch( _session.databaseType) {
				case ExtractorSession.SYBASE:
					value = "";
					break;
				}
				break;
			}
			case 1007: {
				switch( _session.databaseType) {
				case ExtractorSession.DB2_OS390:
				case ExtractorSession.DB2_OS400:
					value = Boolean.TRUE;
					break;
				}
				break;
			}
			case 1008: {
				switch( _session.databaseType) {
				case ExtractorSession.ORACLE:
					value = Boolean.FALSE;
					break;
				case ExtractorSession.DB2_LUW:
				case ExtractorSession.DB2_OS390:
				case ExtractorSession.DB2_OS400:
					value = Boolean.TRUE;
					break;
				}
				break;
			}
			case 1010: {
				switch( _session.databaseType) {
				case ExtractorSession.DB2_OS390:
				case ExtractorSession.DB2_OS400:
					value = "";
					break;
				}
				break;
			}
			case 1012: {
				switch( _session.databaseType) {
				case ExtractorSession.DB2_LUW:
					value = Boolean.FALSE;
					break;
				}
				break;
			}
			case 1013: {
				switch( _session.databaseType) {
				case ExtractorSession.SYBASE:
				case ExtractorSession.MYSQL:
				case ExtractorSession.DB2_OS400:
					value = Boolean.FALSE;
					break;
				}
				break;
			}
			// Options 1014 and 1015 share the same answers: 15 for SQLSERVER, 16 for SYBASE, 17
			// for MYSQL, and null for the others.
			case 1014:
			case 1015: {
				switch( _session.databaseType) {
				case ExtractorSession.SQLSERVER:
					value = new Integer( 15);
					break;
				case ExtractorSession.SYBASE:
					value = new Integer( 16);
					break;
				case ExtractorSession.MYSQL:
					value = new Integer( 17);
					break;
				}
				break;
			}
			case 1017: {
				switch( _session.databaseType) {
				case ExtractorSession.DB2_LUW:
				case ExtractorSession.DB2_OS390:
				case ExtractorSession.DB2_OS400:
					value = Boolean.TRUE;
					break;
				}
				break;
			}
			case 1018: {
				switch( _session.databaseType) {
				case ExtractorSession.DB2_LUW:
				case ExtractorSession.DB2_OS390:
				case ExtractorSession.DB2_OS400:
					value = new Integer( 7);
					break;
				}
				break;
			}
			case 1024: {
				switch( _session.databaseType) {
				case ExtractorSession.MYSQL:
					value = new Integer( 5);
					break;
				}
				break;
			}
			// Option 1031 gives a string for every database kind named here: empty for SQLSERVER
			// and SYBASE, "DUAL" for ORACLE and MYSQL, and a separate text for DB2_LUW and for the
			// two other DB2 kinds.
			case 1031: {
				switch( _session.databaseType) {
				case ExtractorSession.SQLSERVER:
				case ExtractorSession.SYBASE:
					value = "";
					break;
				case ExtractorSession.ORACLE:
				case ExtractorSession.MYSQL:
					value = "DUAL";
					break;
				case ExtractorSession.DB2_LUW:
					value = "TABLE(VALUES(1)) T";
					break;
				case ExtractorSession.DB2_OS390:
				case ExtractorSession.DB2_OS400:
					value = "SYSIBM.SYSDUMMY1";
					break;
				}
				break;
			}
			case 1032: {
				switch( _session.databaseType) {
				case ExtractorSession.ORACLE:
				case ExtractorSession.DB2_OS390:
					value = Boolean.TRUE;
					break;
				}
				break;
			}
			case 1034: {
				switch( _session.databaseType) {
				case ExtractorSession.DB2_OS390:
					// Only a DB2_OS390 server with databaseMajor exactly 9 gets FALSE; other
					// versions keep null.
					if( _session.databaseMajor == 9)
						value = Boolean.FALSE;
					break;
				}
				break;
			}
			case 1041: {
				switch( _session.databaseType) {
				case ExtractorSession.SYBASE:
					value = Boolean.TRUE;
					break;
				}
				break;
			}
			case 1044: {
				switch( _session.databaseType) {
				case ExtractorSession.DB2_LUW:
					value = Boolean.FALSE;
					break;
				}
				break;
			}
			case 1047: {
				switch( _session.databaseType) {
				case ExtractorSession.MYSQL:
					value = Boolean.FALSE;
					break;
				}
				break;
			}
			case 1050: {
				switch( _session.databaseType) {
				case ExtractorSession.SYBASE:
					value = Boolean.TRUE;
					break;
				}
				break;
			}
			case 1053: {
				switch( _session.databaseType) {
				case ExtractorSession.DB2_LUW:
				case ExtractorSession.DB2_OS390:
				case ExtractorSession.DB2_OS400:
					value = "";
					break;
				case ExtractorSession.MYSQL:
					value = "_utf8";
					break;
				}
				break;
			}
		}
		return( value);
	}
	
	/**
	 * Check in pluggable the support of a SQL expression
	 */
	public Boolean getSupportSQLExpression( final int exprType, final int numberOfArguments)
	{
		// Expression type 10 is refused for every database. Type 9 is TRUE for SQLSERVER, FALSE
		// for SYBASE and MYSQL, and null elsewhere, and other types stay null.
		Boolean process = null;

		switch( exprType) {
		case 10: {
			process = Boolean.FALSE;
			break;
		}
		case 9: {
			switch( _session.databaseType) {
			case ExtractorSession.SQLSERVER:
				process = Boolean.TRUE;
				break;
			case ExtractorSession.SYBASE:
			case ExtractorSession.MYSQL:
				process = Boolean.FALSE;
				break;
			}
			break;
		}
		}

		return( process);
	}

	/**
	 * Append in pluggable the specific SQL statement for a SQL expression
	 */
	public void appendSQLExpression( final int exprType,
									 final SQLFragment fragment,
									 final List argList)
		throws XQueryException
	{
		// Only SQLSERVER with expression type 9 writes anything, appending the first argument
		// expression unchanged; append is cleared in every other combination.
		boolean append = true;
		switch( _session.databaseType) {
		case ExtractorSession.SQLSERVER: {
			switch( exprType) {
			case 9: {
				fragment.append( (SQLExpression)argList.get( 0));
				break;
			}
			default:
				append = false;
			}
			break;
		}
		default:
			append = false;
		}
	    if( !append)
	        assert( false);
	}

	public Boolean getSupportJdbcFunction( final int exprType, final int numberOfArguments)
	{
		// Each case lists the databases with a known answer, and the rest keep null.
		Boolean process = null;
		switch( exprType) {
		case 1: { // IFNULL
			switch( _session.databaseType) {
			case ExtractorSession.DB2_LUW:
			case ExtractorSession.DB2_OS390:
			case ExtractorSession.MYSQL:
				process = Boolean.TRUE;
				break;
			}
			break;
		}
		case 8: { // SUBSTRING
			switch( _session.databaseType) {
			case ExtractorSession.DB2_LUW:
			case ExtractorSession.DB2_OS390:
			case ExtractorSession.DB2_OS400:
				process = Boolean.TRUE;
				break;
			default:
				// Every DB2 kind supports SUBSTRING with any argument count. For SQLSERVER and
				// SYBASE a two-argument call is reported unsupported, and any other count or
				// database keeps null.
				if( numberOfArguments == 2) {
					switch( _session.databaseType) {
					case ExtractorSession.SQLSERVER:
					case ExtractorSession.SYBASE:
						process = Boolean.FALSE;
						break;
					}
				}
			}
			break;
		}
		case 9: { // REPLACE
			// REPLACE is TRUE only on DB2_OS400; SIGN below is TRUE only on MYSQL.
			process = ((_session.databaseType == ExtractorSession.DB2_OS400)
					   ? Boolean.TRUE
					   : null);
			break;
		}
		case 27: { // SIGN
			process = ((_session.databaseType == ExtractorSession.MYSQL)
					   ? Boolean.TRUE
					   : null);
			break;
		}
		case 17: { // DAY
		    switch( _session.databaseType) {
		    case ExtractorSession.DB2_LUW:
		    case ExtractorSession.DB2_OS390:
		    case ExtractorSession.DB2_OS400:
		        process = Boolean.TRUE;
		        break;
		    }
	        break;
		}
		}
		return( process);
	}

	public void appendJdbcFunction( final int exprType,
									final SQLFragment fragment,
									final List argList)
		throws XQueryException
	{
		// With assertions enabled, this checks that getSupportJdbcFunction reports TRUE for the
		// type and argument count; a null argList counts as zero arguments.
		assert( getSupportJdbcFunction( exprType, ((argList != null)
												   ? argList.size()
												   : 0)));
		// Each handled type maps to its function name in escape form. For example, type 1 with
		// arguments a and b gives "{fn IFNULL(a, b)}".
		switch( exprType) {
		case 27: {
			appendFunction( fragment, "SIGN", argList, true);
			break;
		}
		case 9: {
			appendFunction( fragment, "REPLACE", argList, true);
			break;
		}
		case 17: {
            appendFunction( fragment, "DAY", argList, true);
		    break;
		}
		case 1: {
			appendFunction( fragment, "IFNULL", argList, true);
			break;
		}
		case 8: {
			appendFunction( fragment, "SUBSTRING", argList, true);
			break;
		}
		default:
			assert( false);
		}
	}

	/**
	 * When jdbcFlag is set, the name and arguments are wrapped in "{fn " and "}"; every caller
	 * here passes true.
	 */
	private void appendFunction( final SQLFragment fragment,
								final String name,
								final List argList,
								final boolean jdbcFlag)
		throws XQueryException
	{
		if( jdbcFlag)
			fragment.append( "{fn ");
		fragment.append( name);
		appendArgList( fragment, argList);
		if( jdbcFlag)
			fragment.append( "}");
	}
	
	/**
	 * The parentheses are always written, so a null or empty argList gives "()". Arguments are
	 * separated by ", ", and each is cast to SQLExpression, so list elements must be of that type.
	 */
	private void appendArgList( final SQLFragment fragment, final List argList)
		throws XQueryException
	{
		fragment.append( "(");
		if( argList != null) {
			int size = argList.size();
			for( int i = 0; (i < size); i++) {
				if( i > 0)
					fragment.append( ", ");
				fragment.append( (SQLExpression)argList.get( i));
			}
		}
		fragment.append( ")");
	}

	/**
	 * Returns null for every XQuery function, so none are supported here.
	 */
	public Boolean getSupportXQueryFunction( final int exprType,
											 final int numberOfArguments)
	{
		return( null);
	}
	
	public void appendXQueryFunction( final int exprType,
									  final SQLFragment fragment,
									  final List argList)
	{
		assert( false);
	}

	public Boolean getSupportXQueryOperator( final int exprType)
		throws XQueryException
	{
		return( null);
	}
	
	/**
	 * Leaves the fragment unchanged for every operator type.
	 */
	public void appendXQueryOperator( final int exprType,
									  final SQLFragment fragment,
									  final List argList)
		throws XQueryException
	{
	}
	
	/**
	 * The create, drop and name queries for a global temporary table all return null here.
	 */
	public String[] getGlobalTemptableCreate( final String tableName)
	{
		return( null);
	}
	
	public String[] getGlobalTemptableDrop()
	{
		return( null);
	}
	
	public String getGlobalTemptableName()
	{
		return( null);
	}
}
