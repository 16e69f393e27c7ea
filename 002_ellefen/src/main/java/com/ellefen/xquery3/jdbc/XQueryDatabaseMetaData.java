/*
 * Supplies JDBC database metadata for an XQuery connection from two values fixed at construction:
 * a URL string and a Version object. The product name, the product and driver version strings, the
 * driver major and minor numbers and the driver name are all read from the Version. getURL hands
 * back the stored URL, and supportsResultSetHoldability answers false for any argument. Every
 * other DatabaseMetaData method, including the JDBC 4 additions and the Wrapper methods, throws
 * the exception built by Util.createUnsupportedJDBCOperation, so callers must expect an exception
 * where the interface would normally return a value. No state changes after construction, and no
 * call order is required.
 */
package com.ellefen.xquery3.jdbc;

import com.ellefen.xquery.Version;
import com.ellefen.xquery3.xqj.Util;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 *  XQuery implementation of DatabaseMetaData from JDBC API
 */
public class XQueryDatabaseMetaData implements DatabaseMetaData 
{
	/**
	 * Stored URL, returned unchanged by getURL; nothing here parses or checks it, so a null passed
	 * to the constructor comes back as null.
	 */
	private String _url;
	/**
	 * Source of every name and version answer; the constructor does not check it for null, so a
	 * null Version makes the six version-based getters fail with NullPointerException on first use
	 * rather than at construction.
	 */
	private Version	_version;

	/**
	 * Package-private, so only classes in this JDBC package can create the metadata object; both
	 * arguments are kept as references, and neither field is reassigned anywhere else in this
	 * class.
	 */
	XQueryDatabaseMetaData( String url, Version version )
	{
		_url = url;
		_version = version;
	} 

	/**
	* Returns the name of this database product.
	*
	* @return database product name
	* @exception SQLException if a database access error occurs
	*/
	public String getDatabaseProductName() throws SQLException
	{
		// The product name and the driver name share this same Version name; getDriverName only
		// appends a suffix to it.
		return _version.getName();
	}

  /**
   * Returns the version number of this database product.
   *
   * @return database version number
   * @exception SQLException if a database access error occurs
   */
  public String getDatabaseProductVersion() throws SQLException
  {
  	// getDriverVersion returns the same string, so product and driver versions are always reported
  	// as equal.
  	return _version.getVersion();
  }
  
  /**
   * Returns this JDBC driver's major version number.
   *
   * @return JDBC driver major version
   */
  public int getDriverMajorVersion() 
  {
    // The numeric form comes from Version rather than being parsed here from getVersion's string;
    // because this method declares no SQLException, the Version call cannot throw a checked
    // exception.
    return _version.getMajorVersionAsNumber();
  }

  /**
   * Returns this JDBC driver's minor version number.
   *
   * @return JDBC driver minor version number
   */
  public int getDriverMinorVersion() 
  {
    // Paired with getDriverMajorVersion: for a Version that reports major 3 and minor 1, a caller
    // gets 3 from that call and 1 from this one.
    return _version.getMinorVersionAsNumber();
  }

  /**
   * Returns the name of this JDBC driver.
   *
   * @return JDBC driver name
   * @exception SQLException if a database access error occurs
   */
  public String getDriverName() throws SQLException
  {
    // Builds the name by string concatenation: if Version.getName() returns "N", the result is "N
    // JDBC Driver"; a null name gives "null JDBC Driver", because Java concatenation renders null
    // as that text.
    return _version.getName() + " JDBC Driver";
  }
  
  /** 
   * Returns the version number of this JDBC driver.
   *
   * @return JDBC driver version number
   * @exception SQLException if a database access error occurs
   */
  public String getDriverVersion() throws SQLException
  {
    // Identical to getDatabaseProductVersion; changing one without the other makes the driver and
    // product versions diverge.
    return _version.getVersion();
  }

  /**
   * Most of the following methods throw an unsupported exception.
   */

  public boolean allProceduresAreCallable() throws SQLException
  {
    // From here on, each method builds its exception through Util.createUnsupportedJDBCOperation
    // and throws it; because the throw compiles in methods that declare only SQLException, the
    // built object must be an SQLException or an unchecked exception.
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean allTablesAreSelectable() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean dataDefinitionCausesTransactionCommit() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean dataDefinitionIgnoredInTransactions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The type argument, which would hold a ResultSet type constant, is never read, so every value
   * gives the same exception.
   */
  public boolean deletesAreDetected(int type) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The ResultSet-returning metadata calls never build a result set, not even an empty one; the
   * catalog and pattern arguments are ignored, so null and wildcard patterns behave the same.
   */
  public ResultSet getAttributes(String catalog, String schemaPattern,
      String typeNamePattern, String attributeNamePattern) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getBestRowIdentifier(String catalog, String schema,
      String table, int scope, boolean nullable) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Tools that list catalogs, schemas or tables to fill a browser tree get an exception here
   * instead of zero rows and must catch it to carry on.
   */
  public ResultSet getCatalogs() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Catalog naming strings are not supplied, so callers cannot build qualified names such as
   * catalog.schema.table from this object.
   */
  public String getCatalogSeparator() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public String getCatalogTerm() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getColumnPrivileges(String catalog, String schema,
      String table, String columnNamePattern) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getColumns(String catalog, String schemaPattern,
      String tableNamePattern, String columnNamePattern) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The metadata keeps no reference to its connection, so this link back is not provided and the
   * call throws instead.
   */
  public java.sql.Connection getConnection() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getCrossReference(String parentCatalog, String parentSchema,
      String parentTable, String foreignCatalog, String foreignSchema,
      String foreignTable) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Unlike getDriverMajorVersion, which reads the Version number, the database version numbers are
   * not derived and throw; callers that need a numeric version must use the driver getters.
   */
  public int getDatabaseMajorVersion() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getDatabaseMinorVersion() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Transaction questions, this one and the support checks further down alike, all throw; none
   * answers TRANSACTION_NONE, so a caller must not infer a default from this object.
   */
  public int getDefaultTransactionIsolation() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table)
      throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public String getExtraNameCharacters() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * No quote string is returned, not even the single space that JDBC uses to signal that quoting
   * is unsupported.
   */
  public String getIdentifierQuoteString() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table)
      throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table,
      boolean unique, boolean approximate) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The JDBC specification level is not stated here, so code that branches between JDBC 3 and JDBC
   * 4 features cannot rely on this call.
   */
  public int getJDBCMajorVersion() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getJDBCMinorVersion() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * In JDBC these limit methods return 0 to mean no limit or unknown; here they throw instead, so
   * a caller that wants that meaning has to catch the exception and treat it as 0 itself.
   */
  public int getMaxBinaryLiteralLength() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxCatalogNameLength() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxCharLiteralLength() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxColumnNameLength() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxColumnsInGroupBy() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxColumnsInIndex() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxColumnsInOrderBy() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxColumnsInSelect() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxColumnsInTable() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The connection count limit throws like the length limits around it; no value of 0 is returned.
   */
  public int getMaxConnections() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxCursorNameLength() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxIndexLength() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxProcedureNameLength() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxRowSize() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxSchemaNameLength() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxStatementLength() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxStatements() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxTableNameLength() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxTablesInSelect() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxUserNameLength() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The function-list getters would give comma-separated names; here they throw, so no list, not
   * even an empty string, is available.
   */
  public String getNumericFunctions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table)
      throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern,
      String procedureNamePattern, String columnNamePattern)
      throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getProcedures(String catalog, String schemaPattern,
      String procedureNamePattern) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public String getProcedureTerm() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * This throws, while supportsResultSetHoldability below answers false, so a caller probing
   * holdability should use that check instead.
   */
  public int getResultSetHoldability() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getSchemas() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public String getSchemaTerm() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public String getSearchStringEscape() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * No keyword list is given, so SQL generators that quote reserved words from it must supply
   * their own list.
   */
  public String getSQLKeywords() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Neither the X/Open nor the SQL SQLSTATE convention constant is reported by this call.
   */
  public int getSQLStateType() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public String getStringFunctions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getSuperTables(String catalog, String schemaPattern,
      String tableNamePattern) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getSuperTypes(String catalog, String schemaPattern,
      String typeNamePattern) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public String getSystemFunctions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern,
      String tableNamePattern) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getTables(String catalog, String schemaPattern,
      String tableNamePattern, String[] types) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getTableTypes() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public String getTimeDateFunctions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getTypeInfo() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getUDTs(String catalog, String schemaPattern,
      String typeNamePattern, int[] types) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * One of the few calls that answers: it reads the stored URL and never throws, despite declaring
   * SQLException.
   */
  public String getURL() throws SQLException
  {
	return _url;
  }

  /**
   * The user name is not kept by this object; only the URL and the Version are stored.
   */
  public String getUserName() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table)
      throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean insertsAreDetected(int type) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean isCatalogAtStart() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Read-only status is not reported, so a caller cannot use this to decide whether updates are
   * allowed.
   */
  public boolean isReadOnly() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean locatorsUpdateCopy() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean nullPlusNonNullIsNull() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * All four null-ordering checks throw, so none of them shows where null values land in sorted
   * output.
   */
  public boolean nullsAreSortedAtEnd() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean nullsAreSortedAtStart() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean nullsAreSortedHigh() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean nullsAreSortedLow() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The type arguments of the visibility checks are ignored; TYPE_FORWARD_ONLY and the scrollable
   * types give the same exception.
   */
  public boolean othersDeletesAreVisible(int type) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean othersInsertsAreVisible(int type) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean othersUpdatesAreVisible(int type) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean ownDeletesAreVisible(int type) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean ownInsertsAreVisible(int type) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean ownUpdatesAreVisible(int type) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Identifier case rules are not reported, so tools that normalise names before lookup get no
   * guidance and must catch the exception.
   */
  public boolean storesLowerCaseIdentifiers() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean storesMixedCaseIdentifiers() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean storesUpperCaseIdentifiers() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The supports checks below throw rather than answer false, so a call such as
   * supportsBatchUpdates cannot serve as a feature test without a try block.
   */
  public boolean supportsAlterTableWithAddColumn() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsAlterTableWithDropColumn() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsANSI92EntryLevelSQL() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsANSI92FullSQL() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsANSI92IntermediateSQL() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsBatchUpdates() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsCatalogsInDataManipulation() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsCatalogsInIndexDefinitions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsCatalogsInProcedureCalls() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsCatalogsInTableDefinitions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsColumnAliasing() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsConvert() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * This overload ignores both type codes and throws, just like the no-argument supportsConvert
   * above.
   */
  public boolean supportsConvert(int fromType, int toType) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsCoreSQLGrammar() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsCorrelatedSubqueries() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsDataDefinitionAndDataManipulationTransactions()
      throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsDataManipulationTransactionsOnly() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsDifferentTableCorrelationNames() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsExpressionsInOrderBy() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsExtendedSQLGrammar() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsFullOuterJoins() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsGetGeneratedKeys() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsGroupBy() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsGroupByBeyondSelect() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsGroupByUnrelated() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsIntegrityEnhancementFacility() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsLikeEscapeClause() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsLimitedOuterJoins() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsMinimumSQLGrammar() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsMixedCaseIdentifiers() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsMultipleOpenResults() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsMultipleResultSets() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsMultipleTransactions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsNamedParameters() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsNonNullableColumns() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsOpenCursorsAcrossCommit() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsOpenCursorsAcrossRollback() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsOpenStatementsAcrossCommit() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsOpenStatementsAcrossRollback() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsOrderByUnrelated() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsOuterJoins() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsPositionedDelete() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsPositionedUpdate() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Both int arguments are ignored; the exception is the same for any pair of type and
   * concurrency.
   */
  public boolean supportsResultSetConcurrency(int type, int concurrency)
      throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The only method in the supports group that answers: it returns false for any holdability
   * constant passed, including ints that are not valid constants, and never throws.
   */
  public boolean supportsResultSetHoldability(int holdability)
      throws SQLException
  {
    return false;
  }

  public boolean supportsResultSetType(int type) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsSavepoints() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsSchemasInDataManipulation() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsSchemasInIndexDefinitions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsSchemasInProcedureCalls() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsSchemasInTableDefinitions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsSelectForUpdate() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsStatementPooling() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsStoredProcedures() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsSubqueriesInComparisons() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsSubqueriesInExists() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsSubqueriesInIns() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsSubqueriesInQuantifieds() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsTableCorrelationNames() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Every isolation level constant, and any other int, gives the same exception.
   */
  public boolean supportsTransactionIsolationLevel(int level)
      throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsTransactions() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsUnion() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsUnionAll() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean updatesAreDetected(int type) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean usesLocalFilePerTable() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean usesLocalFiles() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  // JDBC 4 methods, not supported

  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
  {
    // The JDBC 4 additions below follow the same rule as the older methods and throw for any
    // arguments.
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * This overload of getSchemas() ignores both arguments and throws, as the no-argument form does.
   */
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * No RowIdLifetime constant is returned, not even ROWID_UNSUPPORTED.
   */
  public RowIdLifetime getRowIdLifetime() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean autoCommitFailureClosesAllResultSets() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getClientInfoProperties() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean generatedKeyAlwaysReturned() throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The Wrapper calls throw too, so unwrap cannot hand out this object even when asked for
   * DatabaseMetaData.class or for this class itself.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * This throws instead of returning false, so a generic pool or tool that checks isWrapperFor
   * before calling unwrap must catch the exception.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }
}
