/*
 * Answers JDBC metadata questions from two values fixed at construction: a connection URL and a
 * Version object. The product name, product version, driver name, driver version and driver major
 * and minor numbers all read from that one Version, so the product version string and the driver
 * version string are the same. getURL echoes the stored URL and supportsResultSetHoldability
 * answers false. Every other DatabaseMetaData method throws the exception built by
 * Util.createUnsupportedJDBCOperation instead of returning a value. Neither field is reassigned
 * after construction, and no method depends on another having been called first.
 */
package com.ellefen.xquery.jdbc;

import com.ellefen.xquery.Version;
import com.ellefen.xquery.xqj.Util;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Implements java.sql.DatabaseMetaData by answering only identity questions. A tool that walks
 * metadata, such as a table browser or a capability probe, reaches a throw on its first catalog,
 * table or capability query and has to handle that exception itself.
 */
public class XQueryDatabaseMetaData implements DatabaseMetaData {

  /**
   * Connection URL that getURL returns as is; it is not parsed or checked here, so a null or
   * malformed URL passes through unchanged.
   */
  private String _url;
  /**
   * Source of every name and version answer. It is dereferenced on each call, so a null Version
   * makes those six methods fail with NullPointerException, while getURL and
   * supportsResultSetHoldability still answer.
   */
  private Version _version;

  /**
   * Package-private, so only code in com.ellefen.xquery.jdbc can create instances; both arguments
   * are stored as given, with no null checks or copying.
   */
  XQueryDatabaseMetaData(String url, Version version) {
    _url = url;
    _version = version;
  }


  /**
   * Product name comes straight from the Version; getDriverName builds on the same value, so any
   * change to the name shows up in both answers.
   */
  public String getDatabaseProductName()
  throws SQLException
  {
    return _version.getName();
  }


  /**
   * Returns the same string as getDriverVersion, since both read _version.getVersion(); the
   * database and the driver are reported with one version string.
   */
  public String getDatabaseProductVersion()
  throws SQLException
  {
    return _version.getVersion();
  }


  /**
   * Numeric major version taken from Version rather than parsed here. It is declared without
   * throws SQLException, as the interface allows, so only unchecked exceptions can escape.
   */
  public int getDriverMajorVersion() {
    return _version.getMajorVersionAsNumber();
  }


  /**
   * Minor number comes from the same Version object as the major number, so the pair always agrees
   * with one source; the database minor version below is not taken from it and throws instead.
   */
  public int getDriverMinorVersion() {
    return _version.getMinorVersionAsNumber();
  }


  public String getDriverName()
  throws SQLException
  {
    // Appends a fixed suffix to the product name: a Version whose getName() returns Q yields "Q
    // JDBC Driver". StringBuffer.append turns a null name into the text null, giving "null JDBC
    // Driver" rather than an exception.
    return new StringBuffer().append(_version.getName()).append(" JDBC Driver").toString();
  }


  public String getDriverVersion()
  throws SQLException
  {
    // Identical in result to getDatabaseProductVersion; if either one is changed, decide whether
    // the other should follow.
    return _version.getVersion();
  }


  public boolean allProceduresAreCallable()
  throws SQLException
  {
    // First of the methods that never return normally: the helper builds an exception and this
    // body throws it, so a caller gets an exception where the interface expects a boolean.
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean allTablesAreSelectable()
  throws SQLException
  {
    // Table selectability is not answered; the object tracks no tables, since its only state is
    // the URL and the Version.
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean dataDefinitionCausesTransactionCommit()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean dataDefinitionIgnoredInTransactions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * The type argument is never read, so every result-set type, valid or not, leads to the same
   * throw.
   */
  public boolean deletesAreDetected(int type)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean doesMaxRowSizeIncludeBlobs()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * Catalog and pattern arguments are ignored. No ResultSet is produced, not even an empty one, so
   * code that iterates metadata rows must handle the exception rather than an empty result.
   */
  public java.sql.ResultSet getAttributes(String catalog,
                                          String schemaPattern,
                                          String typeNamePattern,
                                          String attributeNamePattern)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getBestRowIdentifier(String catalog,
                                                 String schema,
                                                 String table,
                                                 int scope,
                                                 boolean nullable)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * No catalog listing is offered; getCatalogSeparator and getCatalogTerm throw too, so a caller
   * can learn nothing about catalogs from this object.
   */
  public java.sql.ResultSet getCatalogs()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public String getCatalogSeparator()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public String getCatalogTerm()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getColumnPrivileges(String catalog,
                                                String schema,
                                                String table,
                                                String columnNamePattern)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * Column discovery throws as well, so a schema browser that calls getTables and then getColumns
   * stops at the first of those calls.
   */
  public java.sql.ResultSet getColumns(String catalog,
                                       String schemaPattern,
                                       String tableNamePattern,
                                       String columnNamePattern)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * The object keeps no reference to the connection that created it, only the URL and the Version,
   * so it has nothing to return and throws instead.
   */
  public java.sql.Connection getConnection()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getCrossReference(String parentCatalog,
                                              String parentSchema,
                                              String parentTable,
                                              String foreignCatalog,
                                              String foreignSchema,
                                              String foreignTable)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * The database major number is not derived from _version here, although getDriverMajorVersion
   * reads a major number from that same object; asking for the database number gets an exception.
   */
  public int getDatabaseMajorVersion()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * Same split as the major number: getDriverMinorVersion answers from _version, while this method
   * throws.
   */
  public int getDatabaseMinorVersion()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * No default isolation level is reported; supportsTransactionIsolationLevel and
   * supportsTransactions throw too, so transaction behaviour cannot be learned through this
   * object.
   */
  public int getDefaultTransactionIsolation()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getExportedKeys(String catalog,
                                            String schema,
                                            String table)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public String getExtraNameCharacters()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * Identifier quoting is not described; a caller that builds quoted identifiers from metadata
   * gets an exception instead of a quote string or the single space that signals no quoting.
   */
  public String getIdentifierQuoteString()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getImportedKeys(String catalog,
                                            String schema,
                                            String table)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getIndexInfo(String catalog,
                                         String schema,
                                         String table,
                                         boolean unique,
                                         boolean approximate)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * JDBC version numbers are not reported, even though methods from the JDBC 4.0 and 4.1 groups
   * are implemented further down.
   */
  public int getJDBCMajorVersion()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getJDBCMinorVersion()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * First of the getMax limits. Each one throws rather than returning 0, the value
   * DatabaseMetaData uses for no limit or an unknown limit, so callers cannot read these as
   * unlimited.
   */
  public int getMaxBinaryLiteralLength()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxCatalogNameLength()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxCharLiteralLength()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxColumnNameLength()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxColumnsInGroupBy()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxColumnsInIndex()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxColumnsInOrderBy()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxColumnsInSelect()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxColumnsInTable()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxConnections()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxCursorNameLength()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxIndexLength()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxProcedureNameLength()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxRowSize()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxSchemaNameLength()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxStatementLength()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxStatements()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxTableNameLength()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxTablesInSelect()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getMaxUserNameLength()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * None of the function lists (numeric, string, system, time and date) is given; each throws
   * rather than returning an empty comma-separated list.
   */
  public String getNumericFunctions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getPrimaryKeys(String catalog,
                                           String schema,
                                           String table)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getProcedureColumns(String catalog,
                                                String schemaPattern,
                                                String procedureNamePattern,
                                                String columnNamePattern)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getProcedures(String catalog,
                                          String schemaPattern,
                                          String procedureNamePattern)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public String getProcedureTerm()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * Asking for the default holdability fails, while supportsResultSetHoldability gives a plain
   * false; code that probes holdability must expect both behaviours.
   */
  public int getResultSetHoldability()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getSchemas()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public String getSchemaTerm()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public String getSearchStringEscape()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * No keyword list is given, and none of the SQL grammar or ANSI level methods below gives an
   * answer either.
   */
  public String getSQLKeywords()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public int getSQLStateType()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public String getStringFunctions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getSuperTables(String catalog,
                                           String schemaPattern,
                                           String tableNamePattern)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getSuperTypes(String catalog,
                                          String schemaPattern,
                                          String typeNamePattern)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public String getSystemFunctions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getTablePrivileges(String catalog,
                                               String schemaPattern,
                                               String tableNamePattern)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * The types filter array is never read; like the other listing methods, this one produces no
   * ResultSet for any input, including null patterns.
   */
  public java.sql.ResultSet getTables(String catalog,
                                      String schemaPattern,
                                      String tableNamePattern,
                                      String[] types)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getTableTypes()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public String getTimeDateFunctions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getTypeInfo()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getUDTs(String catalog,
                                    String schemaPattern,
                                    String typeNamePattern,
                                    int[] types)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public String getURL()
  throws SQLException
  {
    // One of the few methods that answer: returns the URL stored by the constructor, unchanged; no
    // path in this body throws SQLException.
    return _url;
  }


  public String getUserName()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public java.sql.ResultSet getVersionColumns(String catalog,
                                              String schema,
                                              String table)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean insertsAreDetected(int type)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean isCatalogAtStart()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * Read-only status is not reported, so callers cannot use it to decide whether updates are
   * allowed.
   */
  public boolean isReadOnly()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean locatorsUpdateCopy()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean nullPlusNonNullIsNull()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * The four null-sorting methods all throw, so no ordering of nulls is reported.
   */
  public boolean nullsAreSortedAtEnd()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean nullsAreSortedAtStart()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean nullsAreSortedHigh()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean nullsAreSortedLow()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * The visibility methods ignore their type argument, as do deletesAreDetected,
   * insertsAreDetected and updatesAreDetected.
   */
  public boolean othersDeletesAreVisible(int type)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean othersInsertsAreVisible(int type)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean othersUpdatesAreVisible(int type)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean ownDeletesAreVisible(int type)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean ownInsertsAreVisible(int type)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean ownUpdatesAreVisible(int type)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean storesLowerCaseIdentifiers()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean storesLowerCaseQuotedIdentifiers()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean storesMixedCaseIdentifiers()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean storesMixedCaseQuotedIdentifiers()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean storesUpperCaseIdentifiers()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean storesUpperCaseQuotedIdentifiers()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * First of the supports capability flags. Apart from supportsResultSetHoldability, each one
   * throws, so a capability check cannot serve as a cheap yes-or-no probe.
   */
  public boolean supportsAlterTableWithAddColumn()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsAlterTableWithDropColumn()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsANSI92EntryLevelSQL()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsANSI92FullSQL()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsANSI92IntermediateSQL()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsBatchUpdates()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsCatalogsInDataManipulation()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsCatalogsInIndexDefinitions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsCatalogsInPrivilegeDefinitions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsCatalogsInProcedureCalls()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsCatalogsInTableDefinitions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsColumnAliasing()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsConvert()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * Both type codes are ignored; the no-argument supportsConvert above throws in the same way.
   */
  public boolean supportsConvert(int fromType,
                                 int toType)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsCoreSQLGrammar()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsCorrelatedSubqueries()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsDataDefinitionAndDataManipulationTransactions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsDataManipulationTransactionsOnly()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsDifferentTableCorrelationNames()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsExpressionsInOrderBy()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsExtendedSQLGrammar()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsFullOuterJoins()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsGetGeneratedKeys()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsGroupBy()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsGroupByBeyondSelect()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsGroupByUnrelated()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsIntegrityEnhancementFacility()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsLikeEscapeClause()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsLimitedOuterJoins()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsMinimumSQLGrammar()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsMixedCaseIdentifiers()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsMixedCaseQuotedIdentifiers()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsMultipleOpenResults()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsMultipleResultSets()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsMultipleTransactions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsNamedParameters()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsNonNullableColumns()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsOpenCursorsAcrossCommit()
  throws SQLException
  {
    // Cursor and statement survival across commit and rollback is not reported by any of the four
    // related methods.
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsOpenCursorsAcrossRollback()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsOpenStatementsAcrossCommit()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsOpenStatementsAcrossRollback()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsOrderByUnrelated()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsOuterJoins()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsPositionedDelete()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsPositionedUpdate()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  /**
   * Neither type nor concurrency is read; unlike supportsResultSetHoldability, this query gives no
   * false answer to fall back on.
   */
  public boolean supportsResultSetConcurrency(int type,
                                              int concurrency)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsResultSetHoldability(int holdability)
  throws SQLException
  {
    // Returns false for every holdability value, including values other than the two ResultSet
    // holdability constants, without reading the argument. It is the only boolean query in the
    // class that returns instead of throwing.
    return false;
  }


  public boolean supportsResultSetType(int type)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsSavepoints()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsSchemasInDataManipulation()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsSchemasInIndexDefinitions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsSchemasInPrivilegeDefinitions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsSchemasInProcedureCalls()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsSchemasInTableDefinitions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsSelectForUpdate()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsStatementPooling()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsStoredProcedures()
  throws SQLException
  {
    // Stored procedures are not reported; getProcedures and getProcedureColumns throw too, so no
    // procedure information comes from this object.
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsSubqueriesInComparisons()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsSubqueriesInExists()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsSubqueriesInIns()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsSubqueriesInQuantifieds()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsTableCorrelationNames()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsTransactionIsolationLevel(int level)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsTransactions()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsUnion()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean supportsUnionAll()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean updatesAreDetected(int type)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean usesLocalFilePerTable()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }


  public boolean usesLocalFiles()
  throws SQLException
  {
    // Local file usage is not reported, neither by this method nor by usesLocalFilePerTable.
    throw Util.createUnsupportedJDBCOperation();
  }

  // ----------------------------------------------------------------------
  // JDBC 4.0 methods
  // ----------------------------------------------------------------------

  public RowIdLifetime getRowIdLifetime()
  throws SQLException
  {
    // RowId lifetime is not reported, so callers get an exception rather than a RowIdLifetime
    // value such as ROWID_UNSUPPORTED.
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean supportsStoredFunctionsUsingCallSyntax()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean autoCommitFailureClosesAllResultSets()
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getClientInfoProperties()
  throws SQLException
  {
    // Client info property names are not listed; no ResultSet is built.
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
  throws SQLException
  {
    // Function listing throws like getProcedures; the name pattern is never matched against
    // anything.
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
                                         String columnNamePattern)
  throws SQLException
  {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getSchemas(String catalog, String schemaPattern)
  throws SQLException
  {
    // This overload throws like the no-argument getSchemas; both arguments are ignored.
    throw Util.createUnsupportedJDBCOperation();
  }

  public <T> T unwrap(Class<T> iface)
  throws SQLException
  {
    // Unwrapping is refused even when iface is this class or DatabaseMetaData itself, so reaching
    // the concrete type needs a cast rather than unwrap.
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean isWrapperFor(Class<?> iface)
  throws SQLException
  {
    // Throws instead of answering false, so the usual isWrapperFor-then-unwrap sequence fails at
    // its first step.
    throw Util.createUnsupportedJDBCOperation();
  }

  // ----------------------------------------------------------------------
  // JDBC 4.1 methods
  // ----------------------------------------------------------------------

  public boolean generatedKeyAlwaysReturned()
  throws SQLException
  {
    // Generated-key behaviour is not reported, in line with supportsGetGeneratedKeys also
    // throwing.
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern,
                                    String tableNamePattern, String columnNamePattern)
  throws SQLException
  {
    // Pseudo-column listing throws for every combination of arguments, matching getColumns, which
    // also gives no column rows.
    throw Util.createUnsupportedJDBCOperation();
  }

}
