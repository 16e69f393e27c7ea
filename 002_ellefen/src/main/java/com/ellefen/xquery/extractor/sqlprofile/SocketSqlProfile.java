/*
 * Answers what SQL a database profile supports and builds SQL text for it. It looks up templates
 * in a SqlProfileConfig for XQuery functions and operators, casts between JDBC types, JDBC
 * functions, SQL expressions and temp table statements. Each getSupport method returns a
 * three-state Boolean: null when nothing is configured, TRUE when a non-null mapping is
 * configured, and FALSE when the entry is configured with a null value. The matching append method
 * gets the same template, expands it through SqlPatternMatcher into the caller's SQLFragment, and
 * rethrows expansion errors with the config file path. Callers should check support first, because
 * the append methods assert that a mapping exists.
 */
package com.ellefen.xquery.extractor.sqlprofile;

import com.ellefen.xquery.config.SqlProfileConfig;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.util.SqlPatternMatcher;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile
 */
public class SocketSqlProfile implements SqlProfile {

  // ///////////////////////////////////////////////////////////////////////
  //
  // Constants
  //
  // //////////////////////////////////////////////////////////////////////

  private final static int ARGCOUNT_WILDCARD = -1;

  // Placeholders substituted in the configured temp table statements.
  // %COLS% is replaced with the columns passed to getGlobalTemptableCreate.
  private final static String phTable = "%TABLE%";
  private final static String phCols = "%COLS%";
  /**
   * Replaced with connectionId in the configured temp table name and in every create and drop
   * statement.
   */
  private final static String phConnectionId = "%CONNECTIONID%";
  /**
   * Computed once when the class is initialized, so every profile instance in the JVM shares it.
   * For example, a name "TMP_%CONNECTIONID%" becomes "TMP_" followed by the millisecond timestamp
   * digits.
   */
  private final static String connectionId = String.valueOf(System.currentTimeMillis());

  // ///////////////////////////////////////////////////////////////////////
  //
  // Fields
  //
  // //////////////////////////////////////////////////////////////////////

  private SqlProfileConfig sqlProfileConfig;

  // ///////////////////////////////////////////////////////////////////////
  //
  // Constructors
  //
  // //////////////////////////////////////////////////////////////////////

  public SocketSqlProfile(SqlProfileConfig sqlProfileConfig) {
    assert sqlProfileConfig != null;
    // This config is the only per-instance state, and every lookup reads it again on each call.
    this.sqlProfileConfig = sqlProfileConfig;
  }// constructor

  // ///////////////////////////////////////////////////////////////////////
  //
  // Public methods
  //
  // //////////////////////////////////////////////////////////////////////

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.getJdbcDriverClasses
   */
  public List getJdbcDriverClasses() {
    return sqlProfileConfig.getJdbcDriverClasses();
  }

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.getOption
   */
  public Object getOption(int id) {
    Object result = null;
    // An option that is not configured gives null, not a default value.
    if (sqlProfileConfig.isOptionConfigured(id)) {
      OptionDecl option = sqlProfileConfig.getOption(id);
      assert option != null;
      result = option.getTypedValue();
    }
    return (result);
  }

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.getSQLDataTypeName
   */
  public String getSQLDataTypeName(int jdbcCode) {
    // The JDBC type code is decoded to the type name that the config uses as its key.
    String jdbcType = getJdbcTypeAsString(jdbcCode);
    assert jdbcType != null;
    String sqlDataType = null;

    // An unconfigured type gives null, so callers can tell that the profile has no SQL name for
    // it.
    if (sqlProfileConfig.isSqlDataTypeConfigured(jdbcType)) {
      sqlDataType = sqlProfileConfig.getValueSqlDataType(jdbcType);
    }
    return (sqlDataType);
  }// getSQLDataTypeName

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.getSupportCast
   */
  public Boolean getSupportCast(int jdbcFromCode, int jdbcToCode) {
    // parameter type information is retrieved using JDBC data type
    // codes.
    String jdbcFrom = getJdbcTypeAsString(jdbcFromCode);
    assert jdbcFrom != null;
    String jdbcTo = getJdbcTypeAsString(jdbcToCode);
    assert jdbcTo != null;
    // Null means that neither an exact cast nor an any-source cast is configured, which separates
    // "unknown" from "explicitly unsupported".
    Boolean result = null;

    // A cast configured for the exact source type wins over one configured for any source type
    if (sqlProfileConfig.isSqlCastConfigured(jdbcFrom, jdbcTo)) {
      // An entry that is present but holds a null value gives FALSE, so the profile can forbid a
      // cast outright.
      result = sqlProfileConfig.getValueSqlCast(jdbcFrom, jdbcTo) != null ? Boolean.TRUE
          : Boolean.FALSE;
    }
    else if (sqlProfileConfig.isSqlCastConfigured(null, jdbcTo)) {
      // A null source key stands for every source type, and it is consulted only when no exact
      // entry exists.
      result = sqlProfileConfig.getValueSqlCast(null, jdbcTo) != null ? Boolean.TRUE
          : Boolean.FALSE;
    }
    return (result);
  }

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.appendSQLCast
   */
  public void appendSQLCast(SQLFragment result, SQLExpression value, int jdbcFromCode, int jdbcToCode) throws XQueryException {
    assert result != null;
    assert value != null;

    // Uses the same exact-then-any-source order as getSupportCast, so the template appended is the
    // one reported as supported. Call this only after getSupportCast returned TRUE, or the next
    // assert trips.
    String sqlCast = getValueSqlCast(jdbcFromCode, jdbcToCode);
    assert sqlCast != null;

    try {
      // The pattern matcher parses the cast template and writes it into result with the value
      // expression substituted.
      new SqlPatternMatcher(sqlCast).replace(result, value);
    }
    catch (XQueryException e) {
      assert sqlProfileConfig != null;
      String file = sqlProfileConfig.getURL().getFile();
      String jdbcFrom = getJdbcTypeAsString(jdbcFromCode);
      String jdbcTo = getJdbcTypeAsString(jdbcToCode);
      String message = e.getRawMessage();
      String[] args = {file, jdbcFrom, jdbcTo, message};
      // Rethrown as EX0088 with the config file, both type names and the raw message, so the error
      // points at the faulty profile entry; the original exception is kept as the cause.
      throw (new XQueryException("EX0088", ExtractorMessage.Messages, args, e));
    }
  }

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.getSupportXQueryFunction
   */
  public Boolean getSupportXQueryFunction(int functionCode, int arity) {
    // Arity must be non-negative because -1 is reserved as the wildcard key.
    assert arity >= 0;
    // Extension function names are rewritten to the fn prefix before lookup.
    String statement = getXQueryFunctionName(functionCode);
    assert statement != null;
    Boolean result = null;

    if (sqlProfileConfig.isXQueryFunctionConfigured(statement, arity)) {
      result = sqlProfileConfig.getValueXQueryFunction(statement, arity) != null ? Boolean.TRUE
          : Boolean.FALSE;
    }
    else if (sqlProfileConfig.isXQueryFunctionConfigured(statement, ARGCOUNT_WILDCARD)) {
      // A wildcard entry covers every arity that has no entry of its own.
      result = sqlProfileConfig.getValueXQueryFunction(statement, ARGCOUNT_WILDCARD) != null ? Boolean.TRUE
          : Boolean.FALSE;
    }
    return (result);
  }// getSupportXQueryFunction

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.appendXQueryFunction
   */
  public void appendXQueryFunction(int functionCode, SQLFragment result, List value) throws XQueryException {
    assert result != null;

    // The arity is the size of the argument list, or 0 for a null list. For example, three
    // arguments look up arity 3 first and then the -1 wildcard.
    String mapping = getValueXQueryFunction(functionCode, value != null?value.size():0);
    assert mapping != null;

    try {
      if (value != null) {
        // The template's argument placeholders are filled from the list entries.
        new SqlPatternMatcher(mapping).replace(result, value);
      }
      else {
        // With no argument list, the mapping is appended verbatim without pattern expansion.
        result.append(mapping);
      }
    }
    catch (XQueryException e) {
      assert sqlProfileConfig != null;
      String file = sqlProfileConfig.getURL().getFile();
      String statement = getXQueryFunctionName(functionCode);
      String message = e.getRawMessage();
      String[] args = {file, statement, message};
      // The error carries the file, the lookup name and the raw message.
      throw (new XQueryException("EX0089", ExtractorMessage.Messages, args, e));
    }
  }// appendXQueryFunction

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.getSupportXQueryOperator
   */
  public Boolean getSupportXQueryOperator(int functionCode) throws XQueryException {
    // The operator code is mapped to a fixed name; only codes 1 to 7 are known.
    String statement = getXQueryOperatorName(functionCode);
    assert statement != null;
    Boolean result = null;

    // Operators have no arity key, so there is no wildcard fallback.
    if (sqlProfileConfig.isXQueryOperatorConfigured(statement)) {
      result = sqlProfileConfig.getValueXQueryOperator(statement) != null ? Boolean.TRUE
          : Boolean.FALSE;
    }

    return (result);
  }// getSupportXQueryOperator

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.appendXQueryOperator
   */
  public void appendXQueryOperator(int functionCode, SQLFragment result, List value) throws XQueryException {
    assert result != null;
    String statement = getXQueryOperatorName(functionCode);
    assert statement != null;

    // Reads the config directly, because operators need no fallback resolution.
    String mapping = sqlProfileConfig.getValueXQueryOperator(statement);
    assert mapping != null;

    try {
      if (value != null) {
        new SqlPatternMatcher(mapping).replace(result, value);
      }
      else {
        result.append(mapping);
      }
    }
    catch (XQueryException xqe) {
      assert sqlProfileConfig != null;
      String file = sqlProfileConfig.getURL().getFile();
      String name = statement;
      String message = xqe.getRawMessage();
      String[] args = {file, name, message};
      // Operator template errors share the EX0089 code with XQuery function errors.
      throw (new XQueryException("EX0089", ExtractorMessage.Messages, args, xqe));
    }
  }// appendXQueryOperator

  /**
   * Reports support for a JDBC function whose name comes from DefaultSqlProfile, using the same
   * three-state Boolean and exact-then-wildcard arity rules as the XQuery functions.
   */
  public Boolean getSupportJdbcFunction(int functionCode, int arity) {
    assert arity >= 0;
    String statement = getJdbcFunctionName(functionCode);
    assert statement != null;
    Boolean result = null;

    // The function is first searched with the specified arity and then wildcard
    //
    if (sqlProfileConfig.isSqlFunctionConfigured(statement, arity)) {
      result = sqlProfileConfig.getValueSqlFunction(statement, arity) != null ? Boolean.TRUE
          : Boolean.FALSE;
    }
    else if (sqlProfileConfig.isSqlFunctionConfigured(statement, ARGCOUNT_WILDCARD)) {
      result = sqlProfileConfig.getValueSqlFunction(statement, ARGCOUNT_WILDCARD) != null ? Boolean.TRUE
          : Boolean.FALSE;
    }

    return (result);
  }// getSupportJdbcFunction

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.appendJdbcFunction
   */
  public void appendJdbcFunction(int functionCode, SQLFragment result, List value)
      throws XQueryException {
    assert result != null;

    // The arity is taken from the list size, or 0 for a null list, and resolved in the same order
    // as getSupportJdbcFunction.
    String mapping = getValueSqlFunction(functionCode, value != null?value.size():0);

    try {
      if (value != null) {
        new SqlPatternMatcher(mapping).replace(result, value);
      }
      else {
        result.append(mapping);
      }
    }
    catch (XQueryException e) {
      assert sqlProfileConfig != null;
      String file = sqlProfileConfig.getURL().getFile();
      String statement = getJdbcFunctionName(functionCode);
      String message = e.getRawMessage();
      String[] args = {file, statement, message};
      // JDBC function errors use code EX0090.
      throw (new XQueryException("EX0090", ExtractorMessage.Messages, args, e));
    }
  }

  /**
   * Reports support for a SQL construct named by code 1 to 10, trying the given arity and then the
   * wildcard.
   */
  public Boolean getSupportSQLExpression(int supportCode, int arity) {
    String statement = getSqlExpressionName(supportCode);
    assert statement != null;
    Boolean result = null;

    if (sqlProfileConfig.isSqlExpressionConfigured(statement, arity)) {
      result = getValueSqlExpression(statement, arity) != null ? Boolean.TRUE : Boolean.FALSE;
    }
    else if (sqlProfileConfig.isSqlExpressionConfigured(statement, ARGCOUNT_WILDCARD)) {
      // The private lookup falls back to the wildcard entry internally, so passing the real arity
      // still resolves the wildcard value here.
      result = getValueSqlExpression(statement, arity) != null ? Boolean.TRUE : Boolean.FALSE;
    }
    return (result);
  }

  public void appendSQLExpression(int supportCode, SQLFragment result, List value)
      throws XQueryException {
    assert result != null;
    assert value != null;

    // The list must be non-null because its size selects the arity.
    String mapping = getValueSqlExpression(supportCode, value.size());
    assert mapping != null;

    try {
      if (value != null) {
        new SqlPatternMatcher(mapping).replace(result, value);
      }
      else {
        result.append(mapping);
      }
    }
    catch (XQueryException e) {
      assert sqlProfileConfig != null;
      String file = sqlProfileConfig.getURL().getFile();
      String statement = getSqlExpressionName(supportCode);
      String message = e.getRawMessage();
      String[] args = {file, statement, message};
      // SQL expression errors share EX0090 with JDBC function errors.
      throw (new XQueryException("EX0090", ExtractorMessage.Messages, args, e));
    }
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // Private methods
  //
  // //////////////////////////////////////////////////////////////////////

  private String getValueSqlCast(String from, String to) {
    assert from != null;
    assert to != null;
    // Precondition: at least one of the exact or any-source entries must exist.
    assert sqlProfileConfig.isSqlCastConfigured(from, to)
        || sqlProfileConfig.isSqlCastConfigured(null, to);
    String result = null;
    if (sqlProfileConfig.isSqlCastConfigured(from, to)) {
      // The result can still be null when the entry is configured with a null value.
      result = sqlProfileConfig.getValueSqlCast(from, to);
    }
    else if (sqlProfileConfig.isSqlCastConfigured(null, to)) {
      result = sqlProfileConfig.getValueSqlCast(null, to);
    }
    return result;
  }

  /**
   * Converts both JDBC codes to type names before the string-keyed lookup.
   */
  private String getValueSqlCast(int from, int to) {
    String jdbcFrom = getJdbcTypeAsString(from);
    assert jdbcFrom != null;
    String jdbcTo = getJdbcTypeAsString(to);
    assert jdbcTo != null;
    return getValueSqlCast(jdbcFrom, jdbcTo);
  }

  private String getValueXQueryFunction(String statement, int arity) {
    assert statement != null;
    assert arity >= 0;
    String result = null;
    // Exact arity first, then the wildcard; null when neither is configured.
    if (sqlProfileConfig.isXQueryFunctionConfigured(statement, arity)) {
      result = sqlProfileConfig.getValueXQueryFunction(statement, arity);
    }
    else if (sqlProfileConfig.isXQueryFunctionConfigured(statement, ARGCOUNT_WILDCARD)) {
      result = sqlProfileConfig.getValueXQueryFunction(statement, ARGCOUNT_WILDCARD);
    }
    return result;
  }

  /**
   * Resolves the profile name of a built-in function code, then looks it up by arity.
   */
  private String getValueXQueryFunction(int functionCode, int arity) {
    assert arity >= 0;
    String statement = getXQueryFunctionName(functionCode);
    assert statement != null;
    return getValueXQueryFunction(statement, arity);
  }

  private String getValueSqlFunction(String statement, int arity) {
    assert statement != null;
    assert arity >= 0;

    String value = null;

    // Same exact-then-wildcard order as the XQuery function lookup.
    if (sqlProfileConfig.isSqlFunctionConfigured(statement, arity)) {
      value = sqlProfileConfig.getValueSqlFunction(statement, arity);
    }
    else if (sqlProfileConfig.isSqlFunctionConfigured(statement, ARGCOUNT_WILDCARD)) {
      value = sqlProfileConfig.getValueSqlFunction(statement, ARGCOUNT_WILDCARD);
    }
    return value;
  }

  /**
   * The name is taken from DefaultSqlProfile, so both profiles share one code-to-name table.
   */
  private String getValueSqlFunction(int functionCode, int arity) {
    String statement = getJdbcFunctionName(functionCode);
    assert statement != null;
    return getValueSqlFunction(statement, arity);
  }

  /**
   * Unlike the function lookups, the arity is not asserted here.
   */
  private String getValueSqlExpression(String statement, int arity) {
    assert statement != null;
    String value = null;
    // The exact arity is tried first, then the wildcard entry.
    if (sqlProfileConfig.isSqlExpressionConfigured(statement, arity)) {
      value = sqlProfileConfig.getValueSqlExpression(statement, arity);
    }
    else if (sqlProfileConfig.isSqlExpressionConfigured(statement, ARGCOUNT_WILDCARD)) {
      value = sqlProfileConfig.getValueSqlExpression(statement, ARGCOUNT_WILDCARD);
    }
    return value;
  }

  /**
   * Maps the expression code to its name, then resolves the template by arity.
   */
  private String getValueSqlExpression(int supportCode, int arity) {
    String statement = getSqlExpressionName(supportCode);
    assert statement != null;
    return getValueSqlExpression(statement, arity);
  }

  private String getJdbcTypeAsString(int jdbcCode) {
    // Returns the type name that serves as the config key in the cast and data type lookups.
    return JdbcType.decodeTypeCode(jdbcCode);
  }

  private String getXQueryFunctionName(int functionCode) {
    // The built-in function table turns the code into a qualified name.
    QName qname = FunctionCall.getBuiltInFunctionName(functionCode);
    assert qname != null;
    // extension functions are looked up in the profile under the standard prefix
    if (qname.getPrefix().compareTo("ellefen-fn") == 0) {
      qname.setPrefix("fn");
    }
    // The qualified name in prefix:local form is the key used in the profile.
    return qname.toString();
  }

  private String getXQueryOperatorName(int operatorCode) {
    String result;
    // Each operator code from 1 to 7 has a fixed profile name.
    switch (operatorCode) {
    case 1:
      result = "op:numeric-unary-minus";
      break;
    case 2:
      result = "op:numeric-substract";
      break;
    case 3:
      result = "op:numeric-add";
      break;
    case 4:
      result = "op:numeric-multiply";
      break;
    case 5:
      result = "op:numeric-divide";
      break;
    case 6:
      result = "op:numeric-integer-divide";
      break;
    case 7:
      result = "op:numeric-mod";
      break;
    default:
      assert false;
      // With assertions disabled an unknown code returns null, which the calling methods then
      // assert against.
      result = null;
    }
    return result;
  }

  private String getJdbcFunctionName(int functionCode) {
    String result = DefaultSqlProfile.GetJdbcFunctionName(functionCode);
    assert result != null;
    return result;
  }

  private String getSqlExpressionName(int expressionCode) {
    String name;

    // Codes 1 to 10 map to fixed expression names.
    switch (expressionCode) {
    case 1:
      name = "sql-case";
      break;
    case 2:
      name = "sql-equal";
      break;
    case 3:
      name = "sql-not-equal";
      break;
    case 4:
      name = "sql-less-than";
      break;
    case 5:
      name = "sql-less-than-or-equal";
      break;
    case 6:
      name = "sql-greater-than";
      break;
    case 7:
      name = "sql-greater-than-or-equal";
      break;
    case 8:
      name = "sql-left-outer-join";
      break;
    case 9:
      name = "sql-table-function";
      break;
    case 10:
      name = "sql-like";
      break;
    default:
      assert false;
      // With assertions disabled an unknown code gives an empty name, which is then used as the
      // lookup key.
      name = "";
    }
    return name;
  }

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.getGlobalTemptableCreate
   */
  public String[] getGlobalTemptableCreate(String columns) {
    // The columns text replaces %COLS% in each create statement.
    assert columns != null;
    String[] result = null;
    ArrayList sqlStatements = sqlProfileConfig.getTempTableCreates();
    // No configured statements gives null rather than an empty array.
    if (!sqlStatements.isEmpty()) {
      result = replaceAll(sqlStatements, columns);
    }
    return result;
  }

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.getGlobalTemptableDrop
   */
  public String[] getGlobalTemptableDrop() {
    String[] result = null;
    ArrayList sqlStatements = sqlProfileConfig.getTempTableDrops();
    if (!sqlStatements.isEmpty()) {
      // Drop statements get null columns, so any %COLS% in them stays untouched.
      result = replaceAll(sqlStatements, null);
    }
    return result;
  }

  /**
   * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile.getGlobalTemptableName
   */
  public String getGlobalTemptableName() {
    // A missing name stays null and is returned as is.
    String tempTableName = sqlProfileConfig.getTempTableName();

    if (tempTableName != null) {
      // The first argument of String.replaceAll is a regular expression, and % is not special in
      // one, so the placeholder matches literally.
      tempTableName = tempTableName.replaceAll(phConnectionId, connectionId);
    }

    return (tempTableName);
  }

  private String[] replaceAll(ArrayList list, String columns) {
    assert list != null;
    assert !list.isEmpty();
    // columns must not equal a later placeholder, ignoring case. Otherwise the later
    // %CONNECTIONID% or %TABLE% pass would rewrite the substituted column text.
    assert columns == null || columns.compareToIgnoreCase(phConnectionId) != 0;
    assert columns == null || columns.compareToIgnoreCase(phTable) != 0;

    // The name already has %CONNECTIONID% expanded, and a configured name is required before any
    // statement can be built.
    String tempTableName = getGlobalTemptableName();
    assert tempTableName != null;
    assert tempTableName.compareToIgnoreCase(phConnectionId) != 0;

    Iterator iter = list.iterator();
    String[] result = new String[list.size()];

    String stmt = null;
    int i = 0;
    // Substitutions run in a fixed order: columns, then table, then connection id. For example,
    // "CREATE TABLE %TABLE% (%COLS%)" with columns "id INT" and name "TMP_%CONNECTIONID%" becomes
    // "CREATE TABLE TMP_" plus the timestamp plus " (id INT)".
    while (iter.hasNext()) {
      stmt = (String) iter.next();
      if (columns != null) {
        stmt = stmt.replaceAll(phCols, columns);
      }
      stmt = stmt.replaceAll(phTable, tempTableName);
      stmt = stmt.replaceAll(phConnectionId, connectionId);
      result[i++] = stmt;
    }
    // The array has one statement per config entry, in config order.
    return result;
  }

}
