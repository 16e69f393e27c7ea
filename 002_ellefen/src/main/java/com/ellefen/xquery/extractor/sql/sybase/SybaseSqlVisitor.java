/*
 * Translates the extractor's algebra expressions into Sybase SQL by overriding the generic SQL
 * visitor's hooks for casts, bind markers, literals, null tests, arithmetic, concatenation,
 * substring, date and time functions, and temp table names. The constructor maps the session's
 * major and minor database version onto an ordered tier constant. For 12.5 servers it asks the
 * server itself through the session connection. Many later methods compare against that tier to
 * choose between older workaround SQL and native types such as date, time and bigint. Each method
 * appends to a SqlFragment passed in, while operand SQL comes from the inherited newSql and
 * appendSql, so the visits recurse down the expression tree.
 */
package com.ellefen.xquery.extractor.sql.sybase;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.XQueryException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

public class SybaseSqlVisitor extends GenericSqlVisitor {

    /**
     * Holds one of the tier constants below, set once by setVersion during construction; it also
     * indexes SYBASE_VERSION_STRING for the log line.
     */
    private int _dbVersion;

    /**
     * The tiers are ordered oldest to newest so that `<` and `>=` tests read as "older than" and
     * "at least". A new tier must keep this order and get a matching entry at the same index in
     * SYBASE_VERSION_STRING.
     */
    private final static int SYBASE_11_9  = 0;
    private final static int SYBASE_12    = 1;
    private final static int SYBASE_12_5  = 2;
    private final static int SYBASE_12_5_1  = 3;
    private final static int SYBASE_15_0    = 4;
    
    /**
     * Parallel to the tier constants: entry N names tier N, and it is read only for logging.
     */
    private final static String[] SYBASE_VERSION_STRING = {"SYBASE_11_9", "SYBASE_12", "SYBASE_12_5", "SYBASE_12_5_1","SYBASE_15_0" };

    public SybaseSqlVisitor(ExtractorSession session) throws XQueryException {
        super(session);
        // Runs after super(session) because getSybase125Version reads the inherited _session and
        // issues a query through its connection.
        setVersion(session.databaseMajor, session.databaseMinor);
    }

    private void setVersion(int majorVersion, int minorVersion) throws XQueryException {
        // Mapping: major 11 gives the 11.9 tier whatever the minor. 12.0 gives 12, and 12.5 is
        // resolved by querying the server. Any other 12.x minor counts as 12.5.1. Every other
        // major, including values below 11, falls to the 15.0 tier. For example, major 12 with
        // minor 7 yields tier 3.
        switch (majorVersion) {
            case 11:
                _dbVersion = SYBASE_11_9;
                break;
            case 12:
                switch(minorVersion) {
                    case 0 :
                        _dbVersion = SYBASE_12;
                        break;
                    case 5:
                        // A minor of 5 cannot tell 12.5 from 12.5.1, so the server's version
                        // string decides.
                        _dbVersion = getSybase125Version(_session);
                        break;
                    default:
                        _dbVersion = SYBASE_12_5_1;
                        break;
                }
                break;
            default:
                // Sybase 15
                _dbVersion = SYBASE_15_0;
                break;
        }
        
        // With tier 3 the message reads "DbVersion is 3: SYBASE_12_5_1".
        LogManager.getInstance().comEllefenXqueryExtractor.log("SybaseSqlVisitor", "SybaseSqlVisitor",  
                   new StringBuffer().append("DbVersion is ").append(_dbVersion).append(": ").append(SYBASE_VERSION_STRING[_dbVersion]).toString());
    }

    private int getSybase125Version(ExtractorSession session) throws XQueryException {
        Statement stmt            = null;
        ResultSet rs              = null;
        int       curDbVersion    = SYBASE_12_5_1; // used when the query returns no row
        
        try {
            // Create a JDBC statement object
            stmt = session.extrConn.createJDBCStatement();
        
            // Then execute the query
            rs = stmt.executeQuery("select @@version");
                        
            // Make sure there is a result
            if (rs.next()) {
                if (rs.getString(1).startsWith("Adaptive Server Enterprise/12.5.1")) {
                    curDbVersion = SYBASE_12_5_1;
                } else {
                    curDbVersion = SYBASE_12_5;
                }              
            }
        } catch (SQLException ex) {
            throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);  
        } finally {
            // Closes the result set before its statement. Close failures are swallowed so they
            // cannot replace the computed version or an EX6020 already in flight.
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
            }
        }
        
        return curDbVersion; 
    }

    /**
     * The target code only picks "char" for CHAR and "varchar" for every other target. The source
     * type then picks the conversion, and only the final fallback branch uses the optional length.
     */
    protected void convertToString(SqlFragment sql, JdbcType sourceJdbcType, JdbcType targetJdbcType, Expression argument) throws XQueryException {
        SqlFragment argSql = newSql(argument);
        String toType = null;
        switch ( targetJdbcType.getCode() )
        {
        case Types.CHAR:
            toType = "char";
            break;
        case Types.VARCHAR:
        default:
            toType = "varchar";
            break;
        }
        String maxLength = "";
        if (this._pragmas.isVarcharMaxLengthSet()) {
            maxLength = new StringBuffer().append("(").append(this._pragmas.getVarcharMaxLength()).append(")").toString();
        }
        
        

        int code = sourceJdbcType.getCode();

        // Before 12.5 a bit value is mapped to the target's true or false text through a CASE on
        // "1 = arg". Newer tiers delegate to the inherited convertBooleanToString.
        if (sourceJdbcType.isBoolean())
        {
            // Handle boolean value and convert it to string
           if (_dbVersion < SYBASE_12_5)
           {
                 // Before 12.5 the bit value is converted with a CASE statement
               
                sql.append("(CASE WHEN ( 1 = ");
                sql.append(argSql);
                sql.append(" ) THEN ");
                sql.append(getBooleanValue(targetJdbcType.getCode(),true));
                // A nullable operand gets an explicit NOT branch plus ELSE NULL, so a NULL input
                // stays NULL instead of falling into the false text.
                if (isNullableExpr(argument) ) {
                    sql.append(" WHEN NOT( 1 = ");
                    sql.append(argSql);
                    sql.append(") THEN ");
                    sql.append(getBooleanValue(targetJdbcType.getCode(),false));
                    sql.append(" ELSE NULL");
                } else {
                    sql.append(" ELSE ");
                    sql.append(getBooleanValue(targetJdbcType.getCode(),false));
                }

                sql.append(" END)");
            }
            else
                convertBooleanToString(sql,argument, argSql, targetJdbcType);
        
            return;
        }
        else if (Types.DATE == code)
        {
            // From 12.5.1 on, STR_REPLACE swaps every '.' for '-'. RTRIM drops padding that a char
            // target would otherwise leave.
            if (_dbVersion >= SYBASE_12_5_1) 
            {
                sql.append("STR_REPLACE(RTRIM(CONVERT(");
                sql.append(toType);
                sql.append(",");
                sql.append(argSql);
                sql.append(",102)),'.','-')");
           } else {
                // Style 102 gives "YYYY.MM.DD"; replace the dots with dashes
                // res = "YYYY-MM-DD"
                sql.append("STUFF(STUFF(RTRIM(CONVERT(");
                sql.append(toType);
                sql.append(",");
                sql.append(argSql);
                // Older tiers lack STR_REPLACE, so the two dots at fixed positions 5 and 8 of
                // "YYYY.MM.DD" are each overwritten with STUFF(..., n, 1, '-').
                sql.append(", 102)),5,1,'-'),8,1,'-')");
            }
        }
        else if (Types.TIME == code)
        {
            // Format a time string to follow the XQuery 1.0/SQL 99 ISO 8601 XML Schema formatted string format
            sql.append("SUBSTRING(CONVERT(");
            sql.append(toType);
            sql.append(",");
            sql.append(argSql);
            // Keeps only the first eight characters of the style-8 text, the "HH:MM:SS" part.
            sql.append(",8),1,8)");
        }
        else if (Types.TIMESTAMP == code)
        {
            // Format a timestamp string to follow the XQUery 1.0/SQL 99 ISO 8601 XML Schema formatted string format
            if (_dbVersion >= SYBASE_12_5_1) 
            {
                // The date half is built as in the DATE branch. The time half takes style 20 and
                // overwrites its ninth character with '.'. The outer STUFF with length 0 then
                // inserts 'T' at position 11, which is right after the ten-character date.
                sql.append("STUFF(STR_REPLACE(RTRIM(CONVERT(");
                sql.append(toType);
                sql.append(",");
                sql.append(argSql);
                sql.append(", 102)), '.', '-') + STUFF(RTRIM(CONVERT(char, ");
                sql.append(argSql);
                sql.append(",20)),9,1,'.'),11,0,'T')");
        
            } else {
                // Style 102 gives "YYYY.MM.DD"; replace the dots with dashes,
                // append the time part and insert the 'T' separator
                // res = "YYYY-MM-DDTHH:MM:SS"
                sql.append("STUFF(STUFF(STUFF(RTRIM(CONVERT(");
                sql.append(toType);
                sql.append(",");
                sql.append(argSql);
                // Here the date dots are replaced positionally, and the style-8 time, cut to eight
                // characters, is appended. The outer STUFF(..., 11, 0, 'T') inserts the separator
                // between the two halves.
                sql.append(", 102)),5,1,'-'),8,1,'-') + SUBSTRING(CONVERT(char, ");
                sql.append(argSql);
                sql.append(",8),1,8), 11, 0, 'T')");
        }
        }
        else if (sourceJdbcType.isNumeric())
        {
            // Convert a numeric (not boolean) into a character string
            sql.append("RTRIM(CONVERT(");
            sql.append(toType);
            sql.append(",");
            sql.append(argSql);
            sql.append("))");
        }
        else if (sourceJdbcType.isBinary())
        {
            // Binary values cannot be converted to string
            throwExceptionUnsupportedCast( sourceJdbcType,  targetJdbcType);
        }
        else
        {
            sql.append("CONVERT(");
            sql.append(toType);
            sql.append(maxLength);
            sql.append(",");
            sql.append(argSql);
            sql.append(")");
        }
    }
    /**
     * Each case opens "CONVERT(type, " and the shared tail appends the operand and ")". TINYINT
     * widens to smallint. BIGINT becomes bigint only on the 15.0 tier and integer below it. Any
     * other target code goes to throwExceptionUnsupportedCast.
     */
    protected void convertToNumber(SqlFragment sql, JdbcType sourceJdbcType, JdbcType targetJdbcType, Expression argument) throws XQueryException {
        SqlFragment argSql = newSql(argument);
        switch (targetJdbcType.getCode())
        {
            case Types.TINYINT:
            case Types.SMALLINT:
                sql.append("CONVERT(smallint, ");
                break;

            case Types.INTEGER:
                sql.append("CONVERT(integer, ");
                break;

            case Types.BIGINT:
                if (_dbVersion >= SYBASE_15_0) {
                 sql.append("CONVERT(bigint, ");
                } else {
                    sql.append("CONVERT(integer, ");
                }
                break;

            case Types.DECIMAL:
            case Types.NUMERIC:
                if (this._pragmas.isDecimalCastSet()) {
                    sql.append("CONVERT(decimal(");
                    sql.append(this._pragmas.getDecimalPrecision());
                    sql.append(",");
                    sql.append(this._pragmas.getDecimalScale());
                    sql.append("), ");
                } else {
                    sql.append("CONVERT(decimal, ");
                }
                break;

            case Types.FLOAT:
            case Types.DOUBLE:
                sql.append("CONVERT(float, ");
                break;

            case Types.REAL:
                sql.append("CONVERT(real, ");
                break;
                
            default:
                throwExceptionUnsupportedCast( sourceJdbcType,  targetJdbcType);
        }

        sql.append(argSql);
        sql.append(")");
    }

    /**
     * String sources convert to date from 12.5.1 on and to datetime on older tiers. Sources that
     * are already date or datetime pass through untouched, and anything else is an unsupported
     * cast.
     */
    protected void convertToDate(SqlFragment sql, JdbcType sourceJdbcType, JdbcType targetJdbcType, Expression argument) throws XQueryException {
        SqlFragment argSql = newSql(argument);

        if (sourceJdbcType.isString()) {
            sql.append("CONVERT(");
            sql.append(_dbVersion >= SYBASE_12_5_1 ? "date," : "datetime,");
            sql.append(argSql);
            sql.append(")");
        } else if (sourceJdbcType.isDateTime() || sourceJdbcType.getCode() == Types.DATE ) {
            sql.append(argSql);
        }else {
            throwExceptionUnsupportedCast(sourceJdbcType, targetJdbcType);
        }
    }

    /**
     * A string source first has its 11th character replaced by a space, turning
     * "YYYY-MM-DDThh:mm:ss" into "YYYY-MM-DD hh:mm:ss", and then converts through the JDBC escape.
     * A DATE source is widened with CONVERT, and datetime sources pass through.
     */
    protected void convertToDateTime(SqlFragment sql, JdbcType sourceJdbcType, JdbcType targetJdbcType, Expression argument) throws XQueryException {
        SqlFragment argSql = newSql(argument);

        if (sourceJdbcType.isString())
        {
            sql.append("{fn convert(stuff(");
            sql.append(argSql);
            sql.append(", 11, 1, ' '), datetime)}");
        }
        else if (Types.DATE == sourceJdbcType.getCode()) {
            sql.append("CONVERT(datetime,");
            sql.append(argSql);
            sql.append(")");
        } else if (sourceJdbcType.isDateTime()) {
            sql.append(argSql);
        }
        else {
            throwExceptionUnsupportedCast( sourceJdbcType,  targetJdbcType);
        }
    }

    /**
     * From 12.5.1 on a string converts to the native time type. Below that there is no time type,
     * so the string gets '1970-01-01 ' inserted at position 1 and becomes a datetime on that fixed
     * day.
     */
    protected void convertToTime(SqlFragment sql, JdbcType sourceJdbcType, JdbcType targetJdbcType, Expression argument) throws XQueryException {
        SqlFragment argSql = newSql(argument);

        if (sourceJdbcType.isString())
        {
            if (_dbVersion >= SYBASE_12_5_1) {
                sql.append("CONVERT(time,");
                sql.append(argSql);
                sql.append(")");
            } else { 
                // this code, if successful, returns a datetime value
                sql.append("CONVERT(datetime,STUFF(");
                sql.append(argSql);
                sql.append(",1,0,'1970-01-01 '))");
            } 
        }
        else if (sourceJdbcType.isDateTime() || Types.TIME  == sourceJdbcType.getCode() ) {
            sql.append(argSql);
        }
        else {
            throwExceptionUnsupportedCast(sourceJdbcType, targetJdbcType);
        }
    }

    /**
     * Decides whether a marker needs an explicit CONVERT. The answer is always no while building a
     * view, and always yes when the marker sits directly under a sort specification. Non-nullable
     * markers elsewhere are never wrapped.
     */
    private boolean needToAddCastToBindMarker(BindMarker bindMarker)
    {
        if (_inCreateView)
            return false;

        Expression parent = bindMarker.getFather();

		if (parent.getExpressionKind() == Expression.SORT_SPECIFICATION) {
		   return true;
        }

        // Nullable bind markers: look at the enclosing expressions
        if (bindMarker.getJdbcType().getNullable())
        {
            // A nullable marker's ancestors are walked upward. The first boolean, compare,
            // project, restrict or cast node ends the walk with false, an IS NULL node ends it
            // with true, and reaching the root without either gives false.
            while (parent != null)
            {
                switch (parent.getExpressionKind())
                {
                    case Expression.BIN_OP_BOOLEAN:
                    case Expression.BIN_OP_COMPARE:
                    case Expression.BIN_OP_COMPARE_ANY:
                    case Expression.UN_OP_PROJECT:
                    case Expression.UN_OP_RESTRICT:
                    case Expression.XF_CAST:
                        return false;
						
					case Expression.UN_OP_IS_NULL:
							return true;
                    default:
                        parent = parent.getFather();
                }
            }
        }

        return false;
    }

    /**
     * When a cast is needed, the switch emits only the opening "CONVERT(type,". The marker text
     * and the closing ")" are appended after the switch for every case.
     */
    public void visit(SqlFragment sql, BindMarker param) throws XQueryException {
        if (needToAddCastToBindMarker(param)) {
            // Wrap the untyped parameter marker in a CONVERT to the appropriate type
            switch (param.getJdbcType().getCode())
            {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case JdbcType.NCHAR:
                case JdbcType.NVARCHAR:
                case JdbcType.LONGNVARCHAR:
                    sql.append("CONVERT(varchar");

                    if (this._pragmas.isVarcharMaxLengthSet()) {
                        sql.append(new StringBuffer().append("(").append(this._pragmas.getVarcharMaxLength()).append(")").toString());
                    }

                    sql.append(",");
                    break;


                case Types.INTEGER:
                    sql.append("CONVERT(integer,");
                    break;

                case Types.BIGINT:
                    if (_dbVersion >= SYBASE_15_0)
                        sql.append("CONVERT(bigint,");
                    else {

                            sql.append("CONVERT(integer,");
                    }
                    break;

                case Types.NUMERIC:
                case Types.DECIMAL:
                    sql.append("CONVERT(decimal");

                    if (this._pragmas.isDecimalCastSet()) {
                        sql.append(new StringBuffer().append("(").append(this._pragmas.getDecimalPrecision()).append(",").append(this._pragmas.getDecimalScale()).append(")").toString());
                    }

                    sql.append(",");
                    break;

                case Types.DOUBLE:
                case Types.FLOAT:
                    sql.append("CONVERT(float, ");
                    break;

                case Types.REAL:
                    sql.append("CONVERT(real, ");
                    break;

                case Types.SMALLINT:
                case Types.TINYINT:

                // Small integers, booleans and bits all share smallint, so each one is cast to the
                // same SQL type.
                case Types.BOOLEAN:
                case Types.BIT:
                    sql.append("CONVERT(smallint,");
                    break;

                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    sql.append("CONVERT(varbinary");
                    if (this._pragmas.isVarcharMaxLengthSet()) {
                        sql.append(new StringBuffer ().append("(").append(this._pragmas.getVarcharMaxLength()).append(")").toString());
                    }
                    sql.append(",");
                    break;

                case Types.DATE:
                    sql.append("CONVERT(");
                    sql.append(_dbVersion >= SYBASE_12_5_1 ? "date," : "datetime,");
                    break;

                case Types.TIME:
                    sql.append("CONVERT(");
                    sql.append(_dbVersion >= SYBASE_12_5_1 ? "time," : "datetime,");
                    break;

                case Types.TIMESTAMP:
                    sql.append("CONVERT(datetime,");
                    break;


                // The assert fires only when assertions are enabled. Otherwise a bare "(" is
                // emitted so the shared closing ")" still balances.
                default:
                    // Unsupported types. Generate SQL anyway, but hopefully should not
                    // be used
                    assert (false);
                    sql.append("(");
                    break;
            }

            sql.append(param, _inCreateView);
            sql.append(")");
        }
        else
        {
            // needToAddCastToBindMarker returns false whenever _inCreateView is set, so every
            // marker inside a view definition reaches this check, and key bind markers there are
            // rejected with EX9003.
            if (_inCreateView && (param.isKeyBindMarker() == true))
            {
                throw new XQueryException("EX9003",ExtractorMessage.Messages);
            }

            sql.append(param, _inCreateView);
        }
    }

    public void visit(SqlFragment sql, LitGeneric param) throws XQueryException {
        switch (param.getLiteralType())
        {
            case LitGeneric.STRING:
                if (!(_pragmas.getUseUnicodeLiterals() || param.isUnicode()) ||
                        _dbVersion < SYBASE_12_5_1)
                {
                    // UCS2 string not enabled
                    super.visit(sql, param);
                    return;
                }

                // UCS2 string enabled
                sql.append("U&'");
                // The inherited StringEscapeUCS2Chars escapes the text first. Doubling each single
                // quote then keeps the literal from closing early, so "it's" becomes "it''s".
                sql.append(this.StringEscapeUCS2Chars(param.getValue()).replaceAll("'","''"));
                sql.append("'");
                break;

            case LitGeneric.TIME:
                // Only the 12.5.1 tier itself gets the native time type. Every other tier, the
                // 15.0 tier included, builds a datetime on 1970-01-01, so '12:30:00' becomes
                // '1970-01-01 12:30:00'.
                if ( _dbVersion == SYBASE_12_5_1) {
                    sql.append("convert(time,'");
                    sql.append( param.getValue().replaceAll("'","''"));
                    sql.append("')");
                } else {
                    sql.append("convert(datetime,STUFF('");
                    sql.append(param.getValue().replaceAll("'","''"));
                    sql.append("',1,0,'1970-01-01 '))");
                }
                break;

            case LitGeneric.TIMESTAMP:
                sql.append("convert(datetime,'");
                sql.append(param.getValue().replaceAll("'","''"));
                sql.append("')");
                break;

            case LitGeneric.DATE:
                // As with TIME, the native date type is chosen only for the exact 12.5.1 tier, and
                // all others convert to datetime.
                if ( _dbVersion == SYBASE_12_5_1) {
                    sql.append("convert(date,'");
                } else {
                    sql.append("convert(datetime,'");
                }
                sql.append(param.getValue().replaceAll("'","''"));
                sql.append("')");
                break;
            
           default:
                //  Handle all other literals the default way
                super.visit(sql, param);
                break;
        }
    }

    /**
     * Long binary and blob operands are tested after converting them to VARBINARY(1). Long text
     * operands are tested through LEN of the operand. getNot picks IS NOT NULL over IS NULL, and
     * every other type uses the generic null test.
     */
    public void visit(SqlFragment sql, UnOpIsNull param) throws XQueryException {
        JdbcType exprType = param.getOperand().getJdbcType();


        switch (exprType.getCode())
        {
            case Types.LONGVARBINARY:
            case Types.BLOB:
                // Convert the binary operand to varbinary before testing it
                sql.append("CONVERT(VARBINARY(1),");
                appendSql(sql, param.getOperand());
                sql.append(")");
                sql.append( (param.getNot()==true) ? " IS NOT NULL" : " IS NULL" );
                break;

            case Types.LONGVARCHAR:
            case Types.CLOB:
            case JdbcType.LONGNVARCHAR:
                // Test the length of the operand instead of the operand itself
                sql.append("LEN(");
                appendSql(sql, param.getOperand());
                sql.append(")");
                sql.append( (param.getNot()==true) ? " IS NOT NULL" : " IS NULL" );
                break;

            default:
                super.visit(sql, param);
        }
    }

    /**
     * The right operand is rendered first. The left operand is rendered through typeConvert when
     * the special case below applies, and through newSqlContainArithmetic otherwise.
     * constructArithmetic then joins both with the operator.
     */
    public void visit(SqlFragment sql, BinOpArithmetic arithmeticOp) throws XQueryException {
        Expression leftOperand  = arithmeticOp.getLeftOperand();
        Expression rightOperand = arithmeticOp.getRightOperand();
        int        op;
        SqlFragment sqlL = null;
        SqlFragment sqlR = null;

        op      = arithmeticOp.getOperator();

        // Deal with parentheses
        sqlR = newSqlContainArithmetic(rightOperand);
        // With operator code 3 and two integer operands, the left side is converted from INTEGER
        // to DECIMAL into a fresh fragment, per the Sybase note below.
        if((op == 3) && leftOperand.getJdbcType().isInteger() && rightOperand.getJdbcType().isInteger())
        {
            // Sybase does integer division if both operands are integer. Make left operand decimal type.
            sqlL = newSql();
            typeConvert(sqlL, leftOperand, new JdbcType(Types.INTEGER), new JdbcType(Types.DECIMAL));
        }
        else
        sqlL = newSqlContainArithmetic(leftOperand);

        constructArithmetic(sql,op, sqlL,leftOperand, sqlR,rightOperand);
    }

    /**
     * Recursively joins the expressions from idx to the end with Sybase's "+" string operator, one
     * level per element. Three expressions a, b, c starting at 0 give "a + b + c". idx must index
     * an element of a non-empty list.
     */
    protected void buildConcat(SqlFragment sql, List fragmentList, int idx) throws XQueryException {
        if (idx == fragmentList.size() - 1) {
            appendSql(sql, (Expression) fragmentList.get(idx));

        } else {
            appendSql(sql, (Expression) fragmentList.get(idx));
            sql.append(" + ");
            idx++;
            buildConcat(sql, fragmentList, idx);
        }
    }

    /**
     * Codes 13 and 14 emit fixed JDBC escapes. Code 8 is wrapped in a CASE, and every other code
     * uses the generic escape.
     */
    protected void appendJdbcEscape(SqlFragment sql, int fnCode, List exprsList) throws XQueryException {
        switch (fnCode)
        {
            case 13:
                sql.append("{fn CURRENT_DATE()}");
                break;
            case 14:
                sql.append("{fn CURRENT_TIME()}");
                break;
            case 8:
                // Return an empty string when the start position is beyond the string length
                if ((exprsList.size() == 2) ) {
                    // A two-argument call gets a third argument from getSubstring2ArgsLengthParam
                    // on the source. This mutates the caller's list, so the generic escape below
                    // sees three arguments.
                    exprsList.add(getSubstring2ArgsLengthParam((Expression) exprsList.get(0)));
                }
                {
                    sql.append("(CASE WHEN ");
                    sql.append((Expression) exprsList.get(1));
                    sql.append(" > ");
                    // The comparison value is rendered by re-entering this method with code 26,
                    // which falls to the default branch and the generic escape.
                    appendJdbcEscape(sql, 26, exprsList);
                    sql.append(" THEN '' ELSE ");
                    super.appendJdbcEscape(sql, fnCode, exprsList);

                    sql.append(" END)");
                }

                break;
            default:
                super.appendJdbcEscape(sql, fnCode, exprsList);
        }
    }

    protected Expression translateSubstringArg(Expression arg) throws XQueryException {
        if (_pragmas.simpleSqlStringFunctions())
            return arg;

        if (!arg.getJdbcType().isInteger()) {
            Expression e = JdbcEscape.ROUND(arg, new LitGeneric(0));
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(e);
            return e;
        }
        return arg;
    }

    public void visit(SqlFragment sql, XfSubString param) throws XQueryException {
       if (checkFunctionOverridden(sql, param, param.getXQueryFunctionId()))
            return;

        if (_pragmas.simpleSqlStringFunctions())
        {
            super.visit(sql, param);
            return;
        }


       int nargs = param.getArgumentNumber();
       Expression sourceExp = param.getArgument(0);
       SqlFragment sourceSql = newSql(sourceExp );
       Expression startArg =  translateSubstringArg(param.getArgument(1));


      Expression lengthArg  = nargs > 2 ? translateSubstringArg(param.getArgument(2)) : null;

      SqlFragment internalSql = newSql();
      internalSql.append("(CASE WHEN ");
      internalSql.append(startArg);
      internalSql.append(" <= 0 THEN ");

      // For a start of 0 or less, only the characters up to position start + length - 1 survive,
      // counted from position 1. Start -1 with length 3 gives a count of 1, so SUBSTRING(s, 1, 1).
      // A count of 0 or less gives ''.
      if (nargs > 2)  {
          SqlFragment condition = newSql();
          condition.append(lengthArg );
          condition.append(" + ");
          condition.append(startArg);
          condition.append(" - 1");

          internalSql.append("(CASE WHEN ");
          internalSql.append(condition);
          internalSql.append(" <= 0 THEN '' ELSE {fn SUBSTRING(");
          internalSql.append(sourceSql);
          internalSql.append(", 1, ");
          internalSql.append(condition);

          internalSql.append(")} END)" );
      } else {
          // With no length argument and a start of 0 or less, the whole source string is returned.
          internalSql.append(sourceSql);
      }

      if (nargs > 2)  {
          // Checked only after the start test fails, so a length of 0 or less with a positive
          // start yields ''.
          internalSql.append(" WHEN ");
          internalSql.append(lengthArg);
          internalSql.append(" <= 0 THEN ''");
      }

      internalSql.append(" ELSE {fn SUBSTRING(");
      internalSql.append(sourceSql);
      assert(nargs > 1);
      internalSql.append(", ");
      internalSql.append(startArg);

      if (nargs > 2) {
          internalSql.append(", ");
          internalSql.append(lengthArg);
      }
      else {
          // Apply the pragma maximum
          internalSql.append(", ");
          internalSql.append(_pragmas.getVarcharMaxLength());
      }
      internalSql.append(")} END)");

      appendEmptySequenceThenEmptyString(sql, internalSql, sourceExp );
    }

    /**
     * Translate to CURRENT_DATE if version is >= 12.5.1
     * Otherwise, translate to:
     *
     * CONVERT( DATETIME, (SUBSTRING(CONVERT(VARCHAR, {fn NOW()}, 109), 1, 11) + ' 00:00.00' ), 109 )
     */
    public void visit(SqlFragment sql, XfCurrentDate param) throws XQueryException
    {
        // The override check comes first so a user mapping wins on every tier. Only tiers below
        // 12.5.1 use the string-built midnight datetime.
        if (checkFunctionOverridden(sql, param, param.getXQueryFunctionId()))
            return;

        if (_dbVersion < SYBASE_12_5_1)
            sql.append("CONVERT(datetime, (SUBSTRING(CONVERT(VARCHAR, {fn NOW()}, 109), 1, 11) + ' 00:00.00' ), 109)");
        else
            super.visit(sql, param);
    }

    /**
     * Translate to CURRENT_TIME if version is >= 12.5.1
     * Otherwise, translate to:
     *
     * CONVERT( DATETIME, ('jan 01 1970 ' + SUBSTRING(CONVERT(VARCHAR, {fn NOW()}, 109), 12, 15)), 109 )
     */
    public void visit(SqlFragment sql, XfCurrentTime param) throws XQueryException
    {
        // The override check comes first. Below 12.5.1 the time part of NOW is attached to a fixed
        // date, so the result is a datetime rather than a time.
        if (checkFunctionOverridden(sql, param, param.getXQueryFunctionId()))
            return;

        if (_dbVersion < SYBASE_12_5_1)
            sql.append("CONVERT(DATETIME, ('jan 01 1970 ' + SUBSTRING(CONVERT(VARCHAR, {fn NOW()}, 109), 12, 15)), 109)");
        else
            super.visit(sql, param);
    }

    /**
     * If either argument is typed NULL, the result is a typed NULL datetime. Otherwise the
     * style-109 date text and the style-20 time text are joined and converted back to datetime.
     */
    public void visit(SqlFragment sql, XfDateTime param) throws XQueryException {
        Expression expDate = param.getArgument(0);
        Expression expTime = param.getArgument(1);

        SqlFragment dateSql = newSql(expDate);
        SqlFragment timeSql = newSql(expTime);
        JdbcType dateType = expDate.getJdbcType();
        JdbcType timeType = expTime.getJdbcType();
        if ( dateType.isNull() || timeType.isNull() ) {
            sql.append("CONVERT(datetime,NULL)");
            return;
        }

        sql.append("CONVERT(datetime,");

        // Handle conditional NULL results
        if ( dateType.getNullable()) {
            sql.append("CASE WHEN ");
            sql.append( dateSql );
            sql.append(" IS NULL THEN NULL ELSE ");
        }
        if ( timeType.getNullable()) {
            sql.append("CASE WHEN ");
            sql.append( timeSql );
            sql.append(" IS NULL THEN NULL ELSE ");
        }

        sql.append("CONVERT(varchar(11),");
        sql.append(dateSql);
        sql.append(",109) || ' ' || ");
        sql.append("CONVERT(varchar(12),");
        sql.append(timeSql);
        sql.append(",20)");

        if (param.getArgument(0).getJdbcType().getNullable()) {
            sql.append(" END ");
        }
        if (param.getArgument(1).getJdbcType().getNullable()) {
            sql.append(" END ");
        }
        sql.append(")");
    }

    /**
     * The SQL order differs from the argument order. Argument 1 goes first and argument 2 second
     * inside DECIMAL(...), and argument 0 is the value being converted.
     */
    public void visit(SqlFragment sql, DfDecimal param) throws XQueryException
    {
        if (checkFunctionOverridden(sql, param, param.getXQueryFunctionId()))
            return;

        sql.append("CONVERT(DECIMAL(");
        appendSql(sql, param.getArgument(1));
        sql.append(", ");
        appendSql(sql, param.getArgument(2));
        sql.append("),");
        appendSql(sql, param.getArgument(0));
        sql.append(")");
    }

    /**
     * CHAR_LENGTH counts characters rather than bytes, which matters for multibyte text.
     */
    protected void appendStringLength(SqlFragment sql, SqlFragment exprSql)
    {
        sql.append("CHAR_LENGTH(");
        sql.append(exprSql);
        sql.append(")");
    }

    /**
     * Answers false for every expression, whatever its type or nullability, and never reads the
     * argument.
     */
    protected boolean canBeEmptyString( Expression expr )
    {
        return false;
    }

    protected void appendTempTableName(SqlFragment sql, String tempTableName) throws XQueryException
    {
        // The name is qualified with the tempdb database and an empty owner part, so "#t1" becomes
        // "tempdb..#t1".
        sql.append("tempdb..");
        sql.append(tempTableName);
    }
}
