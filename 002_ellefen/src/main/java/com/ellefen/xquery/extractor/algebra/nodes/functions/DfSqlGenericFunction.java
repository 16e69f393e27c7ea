/*
 * Represents a SQL function called by name, optionally as a JDBC escape, with -1 passed as the
 * XFunction id. At construction the name and argument count are matched against a fixed set of
 * names, and a match is kept as the id that getBuiltInFunctionId reports; anything else keeps
 * NONE.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;

public class DfSqlGenericFunction extends XFunction {

  /**
   * Values getBuiltInFunctionId can return; NONE means the name and argument count matched no
   * entry.
   */
  public static final int NONE = -1;
  public static final int SQS_QUERY_1ARG = 1;
  public static final int SQS_QUERY_2ARG = 2;
  public static final int SQS_VALUE = 3;
  public static final int SQS_EXIST = 4;
  public static final int ORA_XMLQUERY_1ARG = 6;
  public static final int ORA_XMLQUERY_2ARGS = 7;
  public static final int DB2_XMLQUERY_1ARG = 8;
  public static final int DB2_XMLQUERY_3ARGS = 9;
  public static final int DB2_XMLQUERY_NARGS = 10;
  public static final int DB2_XMLPARSE = 11;
  public static final int DB2_XMLCAST = 12;

  // Variables
  private boolean _jdbcEscapeFunction = false;
  private String _functionName = null;
  private int _builtInFunctionId = NONE;

  public DfSqlGenericFunction(String fName, List arguments) {
    this(fName, arguments, false);
  }

  public DfSqlGenericFunction(String fName, List arguments, boolean jdbcEscape) {
    super(-1, arguments);
    // The flag must be set before setFunctionName, which skips the mapping for escape functions;
    // the id is worked out only here, so a later setJdbcEscapeFunction call leaves it unchanged.
    setJdbcEscapeFunction(jdbcEscape);
    setFunctionName(fName);
  }

  public void setJdbcEscapeFunction(boolean value) {
    _jdbcEscapeFunction = value;
  }

  public boolean isJdbcEscapeFunction() {
    return _jdbcEscapeFunction;
  }

  public int getBuiltInFunctionId() {
    return _builtInFunctionId;
  }

  public String getFunctionName() {
    return _functionName;
  }

  private void setFunctionName(String name) {
    assert (name != null);
    _functionName = name;

    // Map known built-in functions by name and argument count
    if (!_jdbcEscapeFunction && _arguments != null && !_arguments.isEmpty()) {
      int argCount = _arguments.size();
      // Names compare case-sensitively. sqs-value needs exactly three arguments and sqs-exist
      // exactly two; sqs-query with three arguments matches no case and stays NONE.
      if (_functionName.equals("sqs-value") && argCount == 3) {
        _builtInFunctionId = SQS_VALUE;
      }
      else if (_functionName.equals("sqs-exist") && argCount == 2) {
        _builtInFunctionId = SQS_EXIST;
      }
      else if (_functionName.equals("sqs-query")) {
        switch (argCount) {
          case 1:
            _builtInFunctionId = SQS_QUERY_1ARG;
            break;
          case 2:
            _builtInFunctionId = SQS_QUERY_2ARG;
            break;
        }
      }
      else if (_functionName.equals("ora-xmlquery")) {
        // Any count other than one maps to the two-argument id, so ora-xmlquery with three
        // arguments gets ORA_XMLQUERY_2ARGS.
        switch (argCount) {
          case 1:
            _builtInFunctionId = ORA_XMLQUERY_1ARG;
            break;
          default:
            _builtInFunctionId = ORA_XMLQUERY_2ARGS;
            break;
        }
      }
      else if (_functionName.equals("db2-xmlquery")) {
        // One and three arguments have their own ids; any other count, such as two, gets
        // DB2_XMLQUERY_NARGS.
        switch (argCount) {
          case 1:
            _builtInFunctionId = DB2_XMLQUERY_1ARG;
            break;
          case 3:
            _builtInFunctionId = DB2_XMLQUERY_3ARGS;
            break;
          default:
            _builtInFunctionId = DB2_XMLQUERY_NARGS;
            break;
        }
      }
      else if (_functionName.equals("db2-xmlparse")) {
        // db2-xmlparse and db2-xmlcast match with any non-zero argument count.
        _builtInFunctionId = DB2_XMLPARSE;
      }
      else if (_functionName.equals("db2-xmlcast")) {
        _builtInFunctionId = DB2_XMLCAST;
      }
    }
  }

  public int getExpressionKind() {
    return Expression.DF_SQL_GENERIC_FUNCTION;
  }

  public void accept(SqlFragment fragment, GenerateSqlVisitor visitor)
      throws XQueryException {
    visitor.visit(fragment, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
