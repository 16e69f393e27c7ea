/*
 * Supplies the baseline SQL-generation profile, driven only by what the JDBC driver's
 * DatabaseMetaData reports. The constructor reads the driver's four escape-function lists once
 * into one normalized string. getSupportedAlternative matches JDBC function ids by name against
 * that string and falls back to listed synonyms, and appendJdbcFunction then writes the matched
 * name in {fn ...} escape syntax. Option lookups mix live metadata calls with fixed constants, and
 * SQLExceptions caught in the constructor or getOption are rethrown as XQueryExceptions. XQuery
 * function support is decided either per call, by inspecting literal arguments, or per id, by
 * requiring the JDBC functions the session's profile offers.
 */
package com.ellefen.xquery.extractor.sqlprofile;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.XQueryException;

import java.sql.SQLException;
import java.util.List;
import com.ellefen.xquery.BuiltInFunctions;

/** This class implements the default (JDBC compliant) SqlProfile
 * Support is derived from the JDBC escape functions and meta data reported by the driver
 */
public class DefaultSqlProfile implements SqlProfile {
    /**
     * Source of the driver metadata and of the session's active profile; the XQuery support checks
     * and the LIKE escape lookup go through _session.sqlProfile rather than calling this object's
     * private helpers.
     */
    private final ExtractorSession _session;

    // The escape functions supported by the underlying DBMS
    private final String _supportedJdbcEscapes;

    /**
     * Needs a session whose jdbcMetaData is already usable, because the escape list is read here
     * once and never refreshed; a metadata failure aborts construction with message key EX0006.
     */
    public DefaultSqlProfile(ExtractorSession session) throws XQueryException {
        _session = session;

        // Retrieve the list of escape functions supported by the underlying DBMS
        try {
            // Joins the string, numeric, time/date and system lists into one comma-separated list,
            // e.g. "ascii, char" and "ABS" give "ascii, char,ABS".
            String functions = _session.jdbcMetaData.getStringFunctions()
                               +","+_session.jdbcMetaData.getNumericFunctions()
                               +","+_session.jdbcMetaData.getTimeDateFunctions()
                               +","+_session.jdbcMetaData.getSystemFunctions();

            // Upper-casing and stripping all whitespace make the later name match case-insensitive
            // and tolerant of spaces after commas; the example becomes "ASCII,CHAR,ABS".
            _supportedJdbcEscapes = functions.toUpperCase().replaceAll("\\s", "");

        } catch (SQLException e) {
            throw SqlUtil.createXQueryException(
                "EX0006", ExtractorMessage.Messages, e);
        }
    }

    public String getSQLDataTypeName(int dataType) {
        // default should return null
        return null;
    }

    // The subclasses can overwrite this method to provide DBMS specific JDBC driver classnames
    public List getJdbcDriverClasses() {
        return null;
    }

    /**
     * Answers a profile option by id: some values come live from the driver metadata (boolean
     * results autobox to Boolean), the rest are fixed constants, and unknown ids give null, so
     * callers must handle null as well as String, Integer or Boolean values.
     */
    public Object getOption(int optionId) throws XQueryException {
        try {
            switch (optionId) {
            // Id 33 is listed explicitly but answers null, the same as an unknown id.
            case 33: return null;

            case 1001:
                    // Driver-reported string used to quote identifiers.
                    return _session.jdbcMetaData.getIdentifierQuoteString();
            case 1002: return new Integer(4);
            case 1005: return ".";
            case 1006: return _session.jdbcMetaData.getCatalogSeparator();
            case 1007:
                return _session.jdbcMetaData.isCatalogAtStart();
            case 1008:
                return _session.jdbcMetaData.supportsCatalogsInDataManipulation();
            case 1009:
                return _session.jdbcMetaData.supportsSchemasInDataManipulation();
            case 1010:
                return _session.jdbcMetaData.getSearchStringEscape();
            case 1013: return Boolean.TRUE;
            case 1014: return new Integer(2);
            case 1015: return new Integer(2);
            case 1016: return Boolean.FALSE;
            case 1017: return Boolean.FALSE;
            case 1018: return new Integer(6);
            case 1019:
                return _session.jdbcMetaData.nullsAreSortedLow();
            case 1020:
                return _session.jdbcMetaData.nullsAreSortedHigh();
            case 1021:
                return _session.jdbcMetaData.nullsAreSortedAtStart();
            case 1022:
                return _session.jdbcMetaData.nullsAreSortedAtEnd();
            case 1023:
                return "'";

            case 1024:
                return new Integer(4);

            case 1025:
                return _session.jdbcMetaData.supportsBatchUpdates();
            case 1026:
                return _session.jdbcMetaData.supportsSavepoints();
            case 1027:
                return _session.jdbcMetaData.supportsTransactions();

            case 1029:
                return Boolean.TRUE;
            case 1030:
                return new Integer(1);
            case 1032:
                return Boolean.FALSE;
            case 1033:
                return Boolean.FALSE;
            case 1034:
                return Boolean.TRUE;

            case 1035:
                return "1";

            case 1036:
                return "0";
            case 1037:
                return Boolean.FALSE;
            case 1038:
              // return a backslash if the 'escape' modifier is supported, otherwise return an empty string
              return _session.jdbcMetaData.supportsLikeEscapeClause() ? "\\" : "";

            case 1039:
                return new Integer(13);
            case 1040:
                return Boolean.FALSE;

            case 1041:
                return Boolean.FALSE;

            case 1042:
                return new Integer(11);

            case 1043: return Boolean.TRUE;
            case 1044: return Boolean.TRUE;
            case 1045: return Boolean.TRUE;
            case 1046: return Boolean.TRUE;
            case 1047: return Boolean.TRUE;
            case 1048: return Boolean.TRUE;

            case 1050: return Boolean.FALSE;
            case 1051: return Boolean.FALSE;
            case 1052: return Boolean.FALSE;
            case 1053: return "N";

            default:
                return null;
            }
        } catch (SQLException e) {
            // Metadata failures surface as the same EX0006 XQueryException that the constructor
            // raises.
            throw SqlUtil.createXQueryException(
                "EX0006", ExtractorMessage.Messages, e);
        }
    }

    // RUNTIME SUPPORT FOR SPECIAL EXPRESSIONS LIKE CASE, LIKE, etc
    public Boolean getSupportSQLExpression(int expressionType, int argumentCount) {
        // Types 1 through 10 are reported supported whatever argumentCount is; null for any other
        // type means no answer rather than an explicit refusal.
        switch(expressionType) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
            return Boolean.TRUE;
        default: return null;
        }
    }

    /**
     * Writes the SQL text for expression types 1 to 10 into dest, appending each argument
     * SQLExpression in place; the assertions check the support table and the argument count only
     * when assertions are enabled.
     */
    public void appendSQLExpression(int expressionType, SQLFragment dest, List arguments) throws XQueryException {
        assert isTrue(getSupportSQLExpression(expressionType, getListSize(arguments)));
        switch(expressionType) {
        case 1: // CASE
            // Arguments alternate condition and result; with 5 arguments the output is (CASE WHEN
            // (a0) THEN a1 WHEN (a2) THEN a3 ELSE a4 END).
            int argumentCount = getListSize(arguments);
            assert (argumentCount >= 3);

            dest.append("(CASE ");
            dest.increaseIndent("(CASE ");
            // The bound argumentCount - 1 stops the pairs before a trailing odd argument, so with
            // 4 arguments only the pairs (0,1) and (2,3) are written.
            for (int i = 0; i < (argumentCount - 1); i = i+2) {
                if (i > 0) {
                    dest.appendNewLineIfPrettySql();
                }
                dest.append("WHEN (");
                dest.increaseIndent("WHEN (");
                dest.append((SQLExpression)arguments.get(i));
                dest.append(")");
                dest.decreaseIndent("WHEN (");
                dest.appendNewLineIfPrettySql();
                dest.append("THEN ");
                dest.increaseIndent("THEN (");
                dest.append((SQLExpression)arguments.get(i+1));
                dest.decreaseIndent("THEN (");
            }

            // An odd count leaves the last argument without a partner, and it becomes the ELSE
            // branch.
            if ((argumentCount % 2) == 1) {
                dest.appendNewLineIfPrettySql();
                dest.append("ELSE ");
                dest.increaseIndent("ELSE ");
                dest.append((SQLExpression)arguments.get(argumentCount-1));
                dest.decreaseIndent("ELSE ");
            }

            // Each increaseIndent above is matched by a decreaseIndent given the same string, and
            // the outer CASE level is closed last.
            dest.decreaseIndent("(CASE ");
            dest.append(" END)");
            break;
        case 2:
            // Cases 2 to 7 are binary comparisons that write arg0, the operator with surrounding
            // spaces, then arg1, e.g. a <> b.
            argumentCount = getListSize(arguments);
            assert(argumentCount == 2);
                dest.append((SQLExpression)arguments.get(0));
                dest.append(" = ");
                dest.append((SQLExpression)arguments.get(1));
            break;
        case 3:
            argumentCount = getListSize(arguments);
            assert(argumentCount == 2);
                dest.append((SQLExpression)arguments.get(0));
                dest.append(" <> ");
                dest.append((SQLExpression)arguments.get(1));
            break;
        case 4:
            argumentCount = getListSize(arguments);
            assert(argumentCount == 2);
                dest.append((SQLExpression)arguments.get(0));
                dest.append(" < ");
                dest.append((SQLExpression)arguments.get(1));
            break;
        case 5:
            argumentCount = getListSize(arguments);
            assert(argumentCount == 2);
                dest.append((SQLExpression)arguments.get(0));
                dest.append(" <= ");
                dest.append((SQLExpression)arguments.get(1));
            break;
        case 6:
            argumentCount = getListSize(arguments);
            assert(argumentCount == 2);
                dest.append((SQLExpression)arguments.get(0));
                dest.append(" > ");
                dest.append((SQLExpression)arguments.get(1));
            break;
        case 7:
            argumentCount = getListSize(arguments);
            assert(argumentCount == 2);
                dest.append((SQLExpression)arguments.get(0));
                dest.append(" >= ");
                dest.append((SQLExpression)arguments.get(1));
            break;
        case 8: // outer join
            argumentCount = getListSize(arguments);
            // We assume argumentCount == 3 in this implementation
            assert(argumentCount == 3);
            // Uses the JDBC outer-join escape {oj left LEFT OUTER JOIN right ON condition}, which
            // the driver translates into its own join syntax.
            dest.append("{oj ");
            dest.increaseIndent("{oj ");
            dest.append((SQLExpression)arguments.get(0));
            dest.appendNewLineIfPrettySql();
            dest.append(" LEFT OUTER JOIN ");
            dest.append((SQLExpression)arguments.get(1));
            dest.appendNewLine();
            dest.append("ON ");
            dest.append((SQLExpression)arguments.get(2));
            dest.append('}');
            dest.decreaseIndent("{oj ");
            break;
        case 9: // table valued function
            argumentCount = getListSize(arguments);
            assert(argumentCount == 1);
            // Wraps the single argument as TABLE(arg).
            dest.append("TABLE(");
            dest.append((SQLExpression)arguments.get(0));
            dest.append(")");
            break;
        case 10: // LIKE
            argumentCount = getListSize(arguments);
            assert(argumentCount == 2);
            dest.append((SQLExpression)arguments.get(0));
            dest.append(" LIKE ");
            dest.append((SQLExpression)arguments.get(1));
            // apply LIKE escape character if it isn't an empty string
            String likeEscapeChar = _session.sqlProfile.getStringOption(SqlProfile.OPTIONS.LIKE_WILDCARD_ESCAPE_CHARACTER);
            // The escape clause is added only for a non-empty value, e.g. a backslash gives x LIKE
            // y ESCAPE '\'; null or empty leaves a bare LIKE.
            if (likeEscapeChar != null && likeEscapeChar.length() > 0) {
              dest.append(" ESCAPE '");
              dest.append(likeEscapeChar);
              dest.append("'");
            }
            break;
        default:
            // An unknown type writes nothing; with assertions off the call simply returns.
            assert false : "Unsupported expression "+expressionType;
        }
    }

    // CAST SUPPORT
    public Boolean getSupportCast(int fromType, int toType) {
        // Null gives no opinion on any cast pair; isSupportedCast refuses every pair and
        // appendSQLCast writes nothing.
        return null;
    }

    public boolean isSupportedCast(int sourceType, int targetType) {
        return false;
    }

    public void appendSQLCast(SQLFragment dest, SQLExpression arg, int sourceType, int targetType) {
    }

    // JDBC FUNCTION SUPPORT
    public Boolean getSupportJdbcFunction(int function, int argumentCount) {
        // Turns the lookup into an explicit TRUE or FALSE, never null.
        return (isSupportedJdbcFunction(function, argumentCount)) ? Boolean.TRUE : Boolean.FALSE;
    }

    // This is a private helper function ONLY!
    private boolean isSupportedJdbcFunction(int function, int argumentCount) {
        // True when either the function itself or one of its listed alternatives appears in the
        // driver's list.
        return getSupportedAlternative(function, argumentCount) != -1;
    }

    // This helper function is supposed to search the possible jdbc alternatives and return the id
    // of the first one that is supported by the DBMS
    // ONLY MATCHING BY NAME IS PERFORMED
    private int getSupportedAlternative(int function, int argumentCount) {
        // A function counts as supported when its name occurs as a whole entry in the
        // upper-cased, comma-joined list. Only names are matched, and
        // argumentCount plays no part.
        if (("," + _supportedJdbcEscapes + ",").indexOf("," + GetJdbcFunctionName(function) + ",") > -1) {
            // Direct hit: the requested id itself is returned, so the caller writes its own name.
            return function;
        }

        // try some alternative functions
        switch(function) {
        // Each alternative is checked through isSupportedJdbcFunction, which calls back into this
        // method; the alternative ids 29 to 33 have no alternatives of their own, so the recursion
        // ends after one level.
        case 12: // NOW
            if (isSupportedJdbcFunction(33, argumentCount))
                return 33;
            break;

        case 13: // CURRENT_DATE
            if (isSupportedJdbcFunction(31, argumentCount))
                return 31;
            break;

        case 14: // CURRENT_TIME
            if (isSupportedJdbcFunction(32, argumentCount))
                return 32;
            break;

        // Tried in order: if the driver lists CHAR_LENGTH but not LENGTH, 29 is returned and
        // LENGTH is written as CHAR_LENGTH; CHARACTER_LENGTH is tried only after that.
        case 26: // LENGTH
            if (isSupportedJdbcFunction(29, argumentCount))
                return 29;
            if (isSupportedJdbcFunction(30, argumentCount))
                return 30;
            break;
        }
        // -1 marks the function as unsupported for isSupportedJdbcFunction and for the assertion
        // in appendJdbcFunction.
        return -1;
    }

    /**
     * Writes the call in JDBC escape form under its supported name, possibly an alternative; e.g.
     * LCASE on x gives {fn LCASE(x)}, and NOW may come out as {fn CURRENT_TIMESTAMP()}.
     */
    public void appendJdbcFunction(int function, SQLFragment dest, List arguments)
            throws XQueryException {
        // Null arguments count as an empty list and produce an empty pair of parentheses.
        int argumentCount = (arguments != null) ? arguments.size() : 0;
        int alternativeFunction = getSupportedAlternative(function, argumentCount);
        assert (alternativeFunction != -1) : "unsupported jdbc-function: " + GetJdbcFunctionName(function);

        String functionName = GetJdbcFunctionName(alternativeFunction);
        dest.append("{fn ");
        dest.append(functionName);
        dest.append("(");
        if (arguments != null) {
            argumentCount = arguments.size();
            // Arguments are written in list order, separated by a comma and a space.
            for (int i = 0; i < argumentCount; ++i) {
                if (i > 0)
                	dest.append(", ");
                dest.append((SQLExpression) arguments.get(i));
            }
        }
        dest.append(")}");
    }

    /**
     * Maps JDBC function ids 1 to 33 to the escape names that are matched against the driver's
     * lists and written inside {fn ...}; ids 29 to 33 serve as alternatives for NOW, CURRENT_DATE,
     * CURRENT_TIME and LENGTH.
     */
    public static String GetJdbcFunctionName(int function) {
        switch (function) {
        case 1:
            return "IFNULL";
        case 2:
            return "LCASE";
        case 3:
            return "UCASE";
        case 4:
            return "CONCAT";
        case 5:
            return "RIGHT";
        case 6:
            return "LEFT";
        case 7:
            return "LOCATE";
        case 8:
            return "SUBSTRING";
        case 9:
            return "REPLACE";
        case 10:
            return "LTRIM";
        case 11:
            return "RTRIM";
        case 12:
            return "NOW";
        case 13:
            return "CURRENT_DATE";
        case 14:
            return "CURRENT_TIME";
        case 15:
            return "YEAR";
        case 16:
            return "MONTH";
        case 17:
            return "DAYOFMONTH";
        case 18:
            return "HOUR";
        case 19:
            return "MINUTE";
        case 20:
            return "SECOND";
        case 21:
            return "ABS";
        case 22:
            return "CEILING";
        case 23:
            return "FLOOR";
        case 24:
            return "MOD";
        case 25:
            return "TRUNCATE";
        case 26:
            return "LENGTH";
        case 27:
            return "SIGN";
        case 28:
            return "ROUND";
        case 29:
            return "CHAR_LENGTH";
        case 30:
            return "CHARACTER_LENGTH";
        case 31:
            return "CURDATE";
        case 32:
            return "CURTIME";
        case 33:
            return "CURRENT_TIMESTAMP";
        // An unknown id trips the assertion when assertions are enabled and otherwise yields
        // UNKNOWN.
        default: assert (false); return "UNKNOWN";
        }
    }

    // XQUERY OPERATOR SUPPORT
    public Boolean getSupportXQueryOperator(int operatorId) throws XQueryException {
        // No XQuery operator is claimed; null defers the decision, and appendXQueryOperator writes
        // nothing.
        return null;
    }

    public void appendXQueryOperator(int operatorId, SQLFragment dest, List arguments) throws XQueryException {
    }

    // XQUERY FUNCTION SUPPORT
    public Boolean getSupportXQueryFunction(int builtInFunction, int argumentCount) throws XQueryException {
        // Id-only check: argument contents are never seen here, only the table in the private
        // overload.
        return isSupportedXQueryFunction(builtInFunction, argumentCount) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Replace, translate, starts-with, ends-with and contains need their arguments inspected; any
     * other function is decided by id through the private table, which is passed the argument
     * count but does not consult it.
     */
    public boolean isSupportedXQueryFunction(FunctionCall call) throws XQueryException {
        switch (call.getBuiltInFunction()) {
        case BuiltInFunctions.FN_REPLACE: // replace
            return functionReplaceSupported(call);
        case BuiltInFunctions.FN_TRANSLATE: // translate
            return functionTranslateSupported(call);
        case BuiltInFunctions.FN_STARTS_WITH: // starts-with
            return functionStartsWithIsSupported(call);
        case BuiltInFunctions.FN_ENDS_WITH: // ends-with
            return functionEndsWithIsSupported(call);
        case BuiltInFunctions.FN_CONTAINS: // contains
            return functionContainsIsSupported(call);
        default:
            return isSupportedXQueryFunction(call.getBuiltInFunction(), getListSize(call.getArguments()));
        }
    }

    /**
     * A null argument list counts as zero.
     */
    private int getListSize(ExpressionList arguments) {
        return (arguments == null) ? 0 : arguments.size();
    }

    private int getListSize(List arguments) {
        return (arguments == null) ? 0 : arguments.size();
    }

    /**
     * Supported when the session's profile offers LOCATE, or else when the second argument is a
     * literal and a two-argument LIKE is available; if LOCATE is offered, the argument is never
     * examined. The call needs at least two arguments, because index 1 is read directly.
     */
    private boolean functionEndsWithIsSupported(FunctionCall call) throws XQueryException {
        if (	_session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LOCATE, 0) == false &&
            (!isLiteral(call.getArguments().get(1)) || _session.sqlProfile.isSupportedSQLExpression(SqlProfile.SQLEXPRESSIONS.SQL_LIKE, 2) == false)) {
            return false;
        }
        return true;
    }

    private boolean functionStartsWithIsSupported(FunctionCall call) throws XQueryException {
        // Same rule as ends-with: LOCATE alone suffices; otherwise a literal second argument plus
        // LIKE is needed.
        if (	_session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LOCATE, 0) == false &&
            (!isLiteral(call.getArguments().get(1)) || _session.sqlProfile.isSupportedSQLExpression(SqlProfile.SQLEXPRESSIONS.SQL_LIKE, 2) == false)) {
            return false;
        }
        return true;
    }

    private boolean functionContainsIsSupported(FunctionCall call) throws XQueryException {
        // Same LOCATE-or-literal-with-LIKE rule as starts-with and ends-with.
        if (	_session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LOCATE, 0) == false &&
            (!isLiteral(call.getArguments().get(1)) || _session.sqlProfile.isSupportedSQLExpression(SqlProfile.SQLEXPRESSIONS.SQL_LIKE, 2) == false)) {
            return false;
        }
        return true;
    }

    // Maps built-in XQuery function ids to the JDBC escape functions they require
    private boolean isSupportedXQueryFunction(int builtInFunctionId, int argc) throws XQueryException {
        // Each listed id requires one or more JDBC functions from the session's profile, and argc
        // is never consulted; two ids are always true and any unlisted id is false.
        switch (builtInFunctionId) {
        case 50021: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LTRIM, 0);
        case 50024: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.RTRIM, 0);
        // Needs both LTRIM and RTRIM to be available.
        case 50031:
                return (_session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LTRIM, 0) &&
                    _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.RTRIM, 0));
        case 50080: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.ABS, 0);
        case 50087: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.CEILING, 0);
        // Ids 50091 and 50099 need no JDBC function and are always reported supported.
        case 50091: return true;
        case 50092: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.CONCAT, 0);
        case 50093: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LOCATE, 0);
        case 50095: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.CURRENT_DATE, 0);
        case 50096: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.NOW, 0);
        case 50097: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.CURRENT_TIME, 0);
        case 50099: return true;
        case 50100:
        case 50101: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.DAYOFMONTH, 0);
        case 50111:
                return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.RIGHT, 0) &&
                    _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LENGTH, 0);
        case 50117: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.FLOOR, 0);
        case 50118:
        case 50120: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.HOUR, 0);
        case 50132: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LCASE, 0);
        case 50136:
        case 50138: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.MINUTE, 0);
        case 50139:
        case 50140: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.MONTH, 0);
        case 50162: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.FLOOR, 0);
        case 50164:
        case 50166: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.SECOND, 0);
        case 50167: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LOCATE, 0);
        case 50171: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LENGTH, 0);
        case 50174: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.SUBSTRING, 0);
        case 50175:
                   // LOCATE, SUBSTRING and LENGTH must all be available; the && chain stops at the
                   // first one missing.
                   return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LOCATE, 0) &&
                       _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.SUBSTRING, 0) &&
                       _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LENGTH, 0);
        case 50176:
                return  _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LOCATE, 0) &&
                    _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.LEFT, 0);
        case 50186: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.UCASE, 0);
        case 50187:
        case 50188: return _session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.YEAR, 0);

        default:
            // Function is not known in all SQL dialects
            return false;
        } // end switch builtInFunctionId
    } // end isSupportedXQueryFunction

    /**
     * Writes nothing for any function in this profile.
     */
    public void appendXQueryFunction(int builtInFunction, SQLFragment dest, List arguments) {
    }

    /**
     * Translate qualifies only when REPLACE is available and both the search and the replacement
     * strings are literals.
     */
    private boolean functionTranslateSupported(FunctionCall call) throws XQueryException {
        if (_session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.REPLACE, 0) == false) {
            return false; // fast exit for unsupported replace
        }
        // 1. try to determine if argument #1 and #2 are literals:
        if (isLiteral(call.getArguments().get(1)) && isLiteral(call.getArguments().get(2))) {
            // 2. get the values of argument 1 and argument 2
            Literal charSearch = (Literal) call.getArguments().get(1);
            Literal charReplace = (Literal) call.getArguments().get(2);
            String charSearchValue = charSearch.getCharacters();
            // 3. check if an intersection of the search string and the replace string exists
            char[] replaceValue = charReplace.getCharacters().toCharArray();
            // Rejects any overlap between the two strings: search "ab" with replacement "bc" fails
            // because 'b' occurs in both, while "ab" with "xy" passes.
            for (int i = 0; i < replaceValue.length; i++) {
                if (charSearchValue.indexOf(replaceValue[i]) >= 0) {
                    return false; // !!
                }
            }
            return true; // ok, we can replace all the characters using the
            // replace function
        }
        // Non-literal arguments can't be checked for overlap, so the call is refused.
        return false;
    }

    /** Checks if the XQuery replace function can be substituted by the JDBC REPLACE function
     *
     */
    private boolean functionReplaceSupported(FunctionCall call) throws XQueryException {
        if (_session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.REPLACE, 0) == false) {
            return false; // fast exit for unsupported replace
        }
        // A fourth, flags argument makes the call unsupported; only input, pattern and replacement
        // are allowed.
        if (call.getArguments().size() != 3) {
            return false; // this case is not supported by the database
        }

        // 1. try to determine if argument #1 and #2 are literals:
        if (isLiteral(call.getArguments().get(1)) && isLiteral(call.getArguments().get(2))) {
            // The pattern must hold no unescaped regex metacharacter, so that a plain-text REPLACE
            // matches the same text the regex would.
            if (containsregexpchars(((Literal) call.getArguments().get(1)).getCharacters())) {
                return false; // nope, sorry
            }
            // The replacement may not use dollar group references; containsBackslashOrDollar shows
            // how backslashes are scanned.
            if (containsBackslashOrDollar(((Literal) call.getArguments().get(2))
                .getCharacters())) {
                return false; // nope, sorry
            }
            return true; // ok, we can just use the JDBC REPLACE function.
        }
        return false;
    }

    // Expression kind 79 denotes a literal
    private static boolean isLiteral(Expression expr) {
      return expr.getExpressionKind() == Expression.LITERAL;
    }

    /**
     * A backslash consumes the next character, so "a\.b" passes while "a.b" fails on the dot; a
     * trailing backslash just ends the loop.
     */
    private static boolean containsregexpchars(String regexp) {
        char[] chars = regexp.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\\') {
                i++; // skip the escaped character
            } else if ("(|)[].*?+^${}".indexOf(chars[i]) >= 0) {
                return true; // this particular character is a special regexp
                                // character, don't use this substitution.
            }
        }
        return false; // no special regexp chars in the string.
    }

    /**
     * Backslashes always take the first branch and skip the next character, so "a$b" returns true
     * but "a\$b" returns false.
     */
    private static boolean containsBackslashOrDollar(String regexp) {
        char[] chars = regexp.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\\') {
                i++; // skip the escaped character
            } else if (chars[i] == '\\' || chars[i] == '$') {
                return true; // this particular character is a special regexp
                                // character, don't use this substitution.
            }
        }
        return false; // no special regexp chars in the string.
    }

    /**
     * Treats null from the support methods as false.
     */
    private boolean isTrue(Boolean bool) {
        return (bool != null) && bool.booleanValue();
    }

    /**
     * No global temporary table support: the create, drop and name methods all return null.
     */
    public String[] getGlobalTemptableCreate(String tempName) {
        return null;
    }

    public String[] getGlobalTemptableDrop() {
        return null;
    }

    public String getGlobalTemptableName() {
        return null;
    }

}
