package com.ellefen.xquery.extractor.sql.jdbcSocket;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.LitNull;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfConcat;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Types;
import java.util.List;
import com.ellefen.xquery.extractor.algebra.nodes.Constants;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;

/**
 *
 * SQL generation for the JDBC Socket profile.
 */
public class JdbcSocketSqlVisitor extends GenericSqlVisitor {

    /**
     *
     * @param session a context of the extractor session
     * @throws XQueryException
     */
    public JdbcSocketSqlVisitor(ExtractorSession session) throws XQueryException {
        // Setup is left to the generic visitor; the session it keeps supplies the SQL profile,
        // factory and config file used by the conversion code below.
        super(session);
    }

    /**
     * Append specified JDBC escape function with list of args to the fragment
     */
    protected void appendJdbcEscape(SqlFragment frag, int fn, List args) throws XQueryException {
        // The SQL profile, not this class, decides how function code fn and its arguments are
        // written into frag.
        _session.sqlProfile.appendJdbcFunction(fn, frag, args);
    }

    /**
     * Add Expressions of IfThenElse to the list.
     */
    protected void addIfThenElse(List args, IfThenElse expr) {
        assert args != null;
        assert expr != null;

        args.add(expr.getIf());
        args.add(expr.getThen());
        args.add(expr.getElse());
    }

    public void visit(SqlFragment frag, BinOpArithmetic expr)
            throws XQueryException {
        Expression l = expr.getLeftOperand();
        Expression r = expr.getRightOperand();
        int op = expr.getOperator();

        SqlFragment fl = null;
        // Only the left operand can be rewritten; the right operand is always rendered through
        // newSqlContainArithmetic.
        SqlFragment fr = newSqlContainArithmetic(r);
        // operator 3 on two integers: convert the left operand to decimal first
        if (op == 3 && l.getJdbcType().isInteger() && r.getJdbcType().isInteger()) {
            fl = newSql();
            typeConvert(fl, l, new JdbcType(Types.INTEGER), new JdbcType(Types.DECIMAL));
        }else{
            fl = newSqlContainArithmetic(l);
        }

        // Receives both the rendered fragments and the original operands, so it can still inspect
        // operand types after conversion.
        constructArithmetic(frag, op, fl, l, fr, r);
    }

    /**
     * Adds the length test of the compared value as a JDBC escape function.
     */
    protected void strCmpAddLengthTest(SqlFragment sql,
            SqlFragment operand, Expression exp) throws XQueryException {
        assert exp != null;

        // Only sql receives the escape function, with exp as its single argument; operand is unused.
        appendJdbcEscape(sql, 26, AlgebraTools.CreateList(exp));
    }

    /**
     * Builds nested { fn concat } expressions from the arguments.
     */
    public final void visit(SqlFragment frag, XfConcat expr)
            throws XQueryException {
        // When the check reports an override, the method returns before any concat tree is built.
        if (checkFunctionOverridden(frag, expr, expr.getXQueryFunctionId())) {
            return;
        }

        List split = expr.getArguments();
        // With a single argument the recursion would return that element without any CONCAT, so at
        // least two are expected.
        assert 1 < split.size() : "List to concat is smaller then 2";

        //Pass one, Construct algebra
        Expression newExpr = buildConcatCreateExpression(frag, split, 0);

        //Pass two, type algebra
        _algebraTypeVisitor.typeTreeNewExpressionsOnly(newExpr);

        //Pass three, construct SQL
        frag.append(newExpr);
    }

    /**
     * Build expression tree for concat function.
     */
    protected Expression buildConcatCreateExpression(SqlFragment nullTest, List split, int index) throws XQueryException {
        // Builds a right-nested chain: for arguments a, b, c the result is CONCAT(a', CONCAT(b',
        // c')), where each x' is getEmptySequenceThenEmptyString applied to x. nullTest is passed
        // down unchanged.
        if (index == split.size() - 1) {
            Expression el = (Expression) split.get(index);
            return getEmptySequenceThenEmptyString(el, el);
        } else {
            Expression el = (Expression) split.get(index);
            el = getEmptySequenceThenEmptyString(el, el);
            Expression concatEl2 = buildConcatCreateExpression(nullTest, split, index + 1);
            return JdbcEscape.CONCAT(el, concatEl2);
        }
    }

    /**
     * Convert op between String and number or date time, by default generates CAST.
     */
    protected final void typeConvert(SqlFragment frag, Expression expr, JdbcType srcType,
            JdbcType dstType) throws XQueryException {
        // Check order matters: boolean expressions are handled first whatever their types. A null
        // source type is next and goes straight to a cast of the raw codes, before any string or
        // boolean special case.
        if (Expression.IsBooleanExpression(expr)) {
            convertBooleanOperation(frag, dstType, expr);
        } else if (srcType.isNull()) {
            addCast(frag, expr, srcType.getCode(), dstType.getCode());
        } else if (dstType.isString()) {
            convertToString(frag, srcType, dstType, expr);
        } else if (dstType.isBoolean() && !srcType.isBoolean()) {
            convertToBoolean(frag, srcType, dstType, false, expr);
        } else {
            addCast(frag, expr, srcType, dstType);
        }
    }

    /**
     * Converts a boolean through a conditional expression, anything else through a cast.
     */
    protected void convertToString(SqlFragment frag, JdbcType fromType,
            JdbcType toType, Expression params) throws XQueryException {
        // For a boolean source, a conditional list is built and handed to appendSQLExpression.
        // Non-nullable: [params = TRUE, true value, false value]. Nullable: [params = TRUE, true
        // value, params = FALSE, false value, NULL].
        if (fromType.isBoolean()) {
            List c = AlgebraTools.CreateList(5);
            // Each comparison gets its own clone of params, since the nullable case uses the
            // operand twice.
            c.add(new BinOpCompare(Constants.EQ_COMPOP, params.cloneExpression(), getBooleanValue(Types.BOOLEAN, true)));

            int type = toType.getCode();
            // When the profile option is set, a CHAR target is replaced by VARCHAR, so the
            // true/false values are produced with the VARCHAR code.
            if (type == Types.CHAR && _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION)) {
                type = Types.VARCHAR;
            }

            c.add(getBooleanValue(type, true));

            if (isNullableExpr(params)) {
                c.add(new BinOpCompare(Constants.EQ_COMPOP, params.cloneExpression(), getBooleanValue(Types.BOOLEAN, false)));
                c.add(getBooleanValue(type, false));
                //Add null case here => if(first if) then (first then expression) else same condition with second if and second then else(null).
                c.add(new LitNull());
            } else {
                c.add(getBooleanValue(type, false));
            }
            // Only after typing the new comparison and literal nodes is the list rendered.
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(c);
            appendSQLExpression(1, frag, c);
        } else {
            addCast(frag, params, fromType.getCode(), toType.getCode());
        }

    }

    /**
     * A double literal such as 0.1e0 is NUMERIC in PostgreSQL, so salary * 0.1e0 would be exact
     * decimal arithmetic; it is cast to the DOUBLE type (the copy of literal type 2 is written as is).
     */
    public void visit(SqlFragment frag, LitGeneric lit) throws XQueryException {
        if (lit.getLiteralType() == LitGeneric.DOUBLE) {
            // Source and target are both DOUBLE, so none of addCast's string, timestamp or binary
            // adjustments apply. The output is the profile's cast if supported, otherwise CONVERT
            // or CAST per the CONVERTS option.
            addCast(frag, new LitGeneric(lit.getValue(), 2), Types.DOUBLE, Types.DOUBLE);
        } else {
            super.visit(frag, lit);
        }
    }

    protected void convertToNumber(SqlFragment frag, JdbcType fromType, JdbcType toType, Expression params) throws XQueryException {
        // The assertion only documents the accepted sources; every source goes to a cast of the
        // raw codes.
        assert fromType.isString() || fromType.isNumeric() || fromType.isBoolean();
        addCast(frag, params, fromType.getCode(), toType.getCode());
    }

    protected void convertToDate(SqlFragment frag, JdbcType fromType, JdbcType toType,
            Expression params) throws XQueryException {
        // Accepted sources are strings, TIMESTAMP and DATE; the conversion itself is a plain cast.
        assert fromType.isString() || fromType.getCode() == Types.TIMESTAMP || fromType.getCode() == Types.DATE;
        addCast(frag, params, fromType, toType);
    }

    protected void convertToTime(SqlFragment frag, JdbcType fromType, JdbcType toType,
            Expression params) throws XQueryException {
        // Accepted sources are strings, TIMESTAMP and TIME; the conversion itself is a plain cast.
        assert fromType.isString() || fromType.getCode() == Types.TIMESTAMP || fromType.getCode() == Types.TIME;
        addCast(frag, params, fromType, toType);
    }

    /**
     * Convert contents of Expression to Timestamp string value. Create
     * expression that can be converted by SQL CAST.
     */
    protected void convertToDateTime(SqlFragment frag, JdbcType fromType,
            JdbcType toType, Expression params) throws XQueryException {
        assert fromType.isString() || fromType.getCode() == Types.DATE || fromType.getCode() == Types.TIMESTAMP;
        // A string source has its 'T' separator replaced by a space before the cast, turning an
        // xs:dateTime lexical form into the space-separated form that SQL timestamp casts accept.
        if (fromType.isString()) {
            Expression expr = JdbcEscape.REPLACE(params, new LitGeneric("T"), new LitGeneric(" "));
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(expr);
            addCast(frag, expr, fromType, toType);
        } else {
            addCast(frag, params, fromType, toType);
        }
    }

    /**
     * Unwraps both JdbcType objects to their codes and delegates to the int overload.
     */
    private void addCast(SqlFragment frag, Expression params, JdbcType fromType, JdbcType toType) throws XQueryException {
        addCast(frag, params, fromType.getCode(), toType.getCode());
    }

    /**
     * This method returns type only if is it JDBC type. Otherwise returns
     * appropiate JDBC type back.
     * @param type
     * @return standard JDBC type code based on suplied code
     */
    public int getCodeStandardJdbcOnly(int type) {
        // Codes 3001 to 3004 map to CHAR, VARCHAR, LONGVARCHAR and CLOB, and 4000 maps to CLOB.
        // Any other code, including standard ones such as Types.INTEGER, is returned unchanged.
        // For example, 3002 gives VARCHAR.
        switch (type) {
            case 3001:
                return Types.CHAR;
            case 3002:
                return Types.VARCHAR;
            case 3003:
                return Types.LONGVARCHAR;
            case 3004:
                return Types.CLOB;
            case 4000:
                return Types.CLOB;
            default:
                return type;
        }
    }

    /**
     * Based on _session configuration - _session.sqlprofile generate appropriate
     * cast expresion
     */
    private void addCast(SqlFragment frag, Expression params, int rawCodeFrom, int rawCodeTo) throws XQueryException {

        // Normalization happens before every test below, so a cast to 3002 is looked up in the
        // profile and in both option switches as VARCHAR.
        int fromType = getCodeStandardJdbcOnly(rawCodeFrom);         //to double check if original code was some mimick type
        int toType = getCodeStandardJdbcOnly(rawCodeTo);           //to double check if original code was some mimick type

        if (toType == Types.DECIMAL || toType == Types.NUMERIC) {
            // with the decimal cast pragma set, precision and scale come from the pragma
            if (_pragmas.isDecimalCastSet()) {
                DfDecimal fnDecimal = new DfDecimal(params.cloneExpression(), new LitGeneric(_pragmas.getDecimalPrecision()), new LitGeneric(_pragmas.getDecimalScale()));
                _algebraTypeVisitor.typeTreeNewExpressionsOnly(fnDecimal);
                frag.append(fnDecimal);
                return;
            }
        }

        // Three-state answer from the profile: TRUE means the profile writes the cast itself,
        // FALSE means it explicitly refuses, and null means it has no entry, so the generic rules
        // below apply.
        Boolean optimized = _session.sqlProfile.getSupportCast(fromType, toType);

        if (optimized != null && optimized.booleanValue()) {
            _session.sqlProfile.appendSQLCast(frag, params, fromType, toType);
            return;
        } else if (optimized != null) {//explicite say
            // An explicit FALSE is an error (EX0084) naming both type codes and the SQL profile
            // URI, rather than a fallback.
            throw new XQueryException("EX0084", ExtractorMessage.Messages,
                    new String[]{
                        JdbcType.decodeTypeCode(fromType),
                        JdbcType.decodeTypeCode(toType),
                        _session.configFile.getSQLProfileUri()
                    });
        }

        //Adjust the expression for string/timestamp and binary literal conversions
        if (fromType == Types.VARCHAR && toType == Types.TIMESTAMP) {
            // Reached only when the profile has no entry: a string going to TIMESTAMP gets 'T'
            // replaced by a space, and a timestamp going to VARCHAR gets the reverse. The new
            // REPLACE node is typed before use.
            params = JdbcEscape.REPLACE(params, new LitGeneric("T"), new LitGeneric(" "));
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(params);
        } else if (fromType == Types.TIMESTAMP && toType == Types.VARCHAR) {
            params = JdbcEscape.REPLACE(params, new LitGeneric(" "), new LitGeneric("T"));
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(params);
        } else if (toType == Types.VARBINARY && params.getExpressionKind() == Expression.LIT_GENERIC) { // 18: literal
            // A string literal cast to VARBINARY is written as 0x followed by the literal's hex
            // form, with no cast or CONVERT around it.
            LitGeneric lit = (LitGeneric) params;
            if (lit.getLiteralType() == LitGeneric.STRING) {
                frag.append("0x");
                appendHexLiteral(frag, lit);
                return;
            }
        }

        //Rely on profile

        switch (_session.sqlProfile.getIntOption(SqlProfile.OPTIONS.CONVERTS)) {
            // CONVERTS option 8 maps the target type to an ODBC-style type name. For example, an
            // INTEGER target yields {fn CONVERT(<params>,SQL_INTEGER)}. All string types map to
            // SQL_VARCHAR and all binary types to SQL_VARBINARY.
            case 8: {
                String convertFn = null;
                switch (toType) {
                    case Types.BIGINT:
                        convertFn = "SQL_BIGINT";
                        break;
                    case Types.BIT:
                        convertFn = "SQL_BIT";
                        break;
                    case Types.TINYINT:
                        convertFn = "SQL_TINYINT";
                        break;
                    case Types.INTEGER:
                        convertFn = "SQL_INTEGER";
                        break;
                    case Types.SMALLINT:
                        convertFn = "SQL_SMALLINT";
                        break;
                    case Types.FLOAT:
                        convertFn = "SQL_FLOAT";
                        break;
                    case Types.DOUBLE:
                        convertFn = "SQL_DOUBLE";
                        break;
                    case Types.REAL:
                        convertFn = "SQL_REAL";
                        break;
                    case Types.NUMERIC:
                        convertFn = "SQL_NUMERIC";
                        break;
                    case Types.DECIMAL:
                        convertFn = "SQL_DECIMAL";
                        break;
                    case Types.BOOLEAN:
                        convertFn = "SQL_BOOLEAN";
                        break;
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                    case 3001:
                    case 3002:
                        convertFn = "SQL_VARCHAR";
                        break;
                    case Types.DATE:
                        convertFn = "SQL_DATE";
                        break;
                    case Types.TIME:
                        convertFn = "SQL_TIME";
                        break;
                    case Types.TIMESTAMP:
                        convertFn = "SQL_TIMESTAMP";
                        break;
                    case Types.VARBINARY:
                    case Types.LONGVARBINARY:
                    case Types.BINARY:
                        convertFn = "SQL_VARBINARY";
                        break;
                    default:
                        // Any other target fails the assertion when assertions are enabled;
                        // otherwise it raises EX0084 with the type names and profile URI.
                        assert false : "Unsupported jdbcType " + JdbcType.decodeTypeCode(toType);
                        throw new XQueryException("EX0084", ExtractorMessage.Messages,
                                new String[]{
                                    JdbcType.decodeTypeCode(fromType),
                                    JdbcType.decodeTypeCode(toType),
                                    _session.configFile.getSQLProfileUri()
                                });
                }
                frag.append("{fn CONVERT(");
                frag.append(params);
                frag.append(new StringBuffer().append(",").append(convertFn).append(")}").toString());
                break;
            }
            // CONVERTS option 9 writes CAST(<params> AS name). The name comes from the profile's
            // data type table first, then from the JdbcSocketFactory; if both return null, EX0085
            // is raised.
            case 9: {
                String dataTypeName = _session.sqlProfile.getSQLDataTypeName(toType);

                if (dataTypeName == null) {
                    dataTypeName = ((JdbcSocketFactory) _session.factory).getSupportedDataType(_session, toType);
                    if (dataTypeName == null) {
                        throw new XQueryException("EX0085", ExtractorMessage.Messages,
                                new Object[]{
                                    JdbcType.decodeTypeCode(toType),
                                    _session.configFile.getSQLProfileUri()
                                });
                    }
                }
                frag.append("CAST(");
                frag.append(params);
                frag.append(new StringBuffer().append(" AS ").append(dataTypeName).append(")").toString());
                break;
            }
            // Any other CONVERTS value gives no way to express the cast, so EX0084 is raised.
            default:
                throw new XQueryException("EX0084", ExtractorMessage.Messages,
                        new String[]{
                            JdbcType.decodeTypeCode(fromType),
                            JdbcType.decodeTypeCode(toType),
                            _session.configFile.getSQLProfileUri()
                        });
        }

    }

    /**
     * Builds date + 'T' + time as a string and casts it to a timestamp.
     */
    public void visit(SqlFragment frag, XfDateTime expr) throws XQueryException {
        // When the check reports an override, the method returns before the timestamp expression
        // is built.
        if (checkFunctionOverridden(frag, expr, expr.getXQueryFunctionId())) {
            return;
        }
        Expression datePart = expr.getArgument(0);
        Expression timePart = expr.getArgument(1);

        Expression dateString = null;
        Expression timeString = null;
        //a cast of a literal (kind 101 over kind 18) uses the literal directly
        if (datePart.getExpressionKind() == Expression.XF_CAST && ((XfCast) datePart).getExpression().getExpressionKind() == Expression.LIT_GENERIC) {
            // A cast wrapped around a literal is unwrapped, so the literal text itself is
            // concatenated.
            dateString = ((XfCast) datePart).getExpression();
        } else {
            // Otherwise the argument is expected to be DATE typed and is turned into a VARCHAR
            // cast node by the session's algebra tools; the time argument below is handled the
            // same way with TIME.
            assert datePart.getJdbcType().getCode() == Types.DATE;
            dateString = _session._algebraTools.createCast(datePart, Types.VARCHAR);
        }
        if (timePart.getExpressionKind() == Expression.XF_CAST && ((XfCast) timePart).getExpression().getExpressionKind() == Expression.LIT_GENERIC) {
            timeString = ((XfCast) timePart).getExpression();
        } else {
            assert timePart.getJdbcType().getCode() == Types.TIME;
            timeString = _session._algebraTools.createCast(timePart, Types.VARCHAR);
        }


        // Produces CONCAT(CONCAT(date, 'T'), time), which is then typed and cast from VARCHAR to
        // TIMESTAMP. If the profile has no entry for that cast, addCast replaces the 'T' with a
        // space before emitting CONVERT or CAST.
        Expression newExp = JdbcEscape.CONCAT(JdbcEscape.CONCAT(dateString, new LitGeneric("T")), timeString);
        _algebraTypeVisitor.typeTreeNewExpressionsOnly(newExp);
        addCast(frag, newExp, Types.VARCHAR, Types.TIMESTAMP);
    }
}
