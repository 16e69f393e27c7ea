package com.ellefen.xquery.extractor;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CaseClause;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CastableExpr;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DefaultCollationDecl;
import com.ellefen.xquery.expr.DeleteExpr;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.InsertExpr;
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.LibraryModule;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.RangeExpr;
import com.ellefen.xquery.expr.RenameExpr;
import com.ellefen.xquery.expr.ReplaceExpr;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.ValidateExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.WindowClause;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.XQElemuteType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * A visitor that looks for expressions the extractor does not support before normalization
 * and raises an exception.
 */
public class CheckSupportedBeforeNormalization extends AllExpressionVisitor {

    /** The extractor session. */
    protected final ExtractorSession _session;

    /**
     * Construct a new CheckSupportedBeforeNormalization.
     *
     * @param conn the Connection handle
     */
    public CheckSupportedBeforeNormalization(ExtractorConnection conn) {
        _session = conn.getSession();
        // Every visited expression gets its atomic type checked in the post hook. The pre hook
        // deliberately does nothing.
        setPrePostFunction(new Functor() {
            public void fPre(Expression expr) throws XQueryException {
            }
            public void fPost(Expression expr) throws XQueryException {
                checkExprType (expr);
            }
        }); // end of Functor       
    }

    /**
     * Check the built-in atomic type id of the expression against the supported list.
     * 
     * @param e expression to test
     * @return boolean true if supported 
     */
    private static boolean isTypeSupported (final Expression e) {
        final int type = e.getXQTypeOrNone().getBuiltInAtomicTypeId();

        // Any id not listed here makes isExpressionSupported return false before the expression
        // kind is even looked at.
        switch (type) {
        case -3:
        case -2:
        case -1:
        case 0:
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
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 31:
        case 32:
        case 33:
        case 39:
        case 41:
        case 42:
        case 43:
            return true;
        default:
            return false;
        }
    }

    /**
     * Check if an XQType is tolerated by the connector.
     * 
     * @param testType the XQType
     * @return boolean true if supported
     */
    public static boolean isXqTypeSupported (final XQType testType) {
        // The caller must pass a non-null type.
        assert null != testType;
        // Beyond the listed atomic types, only the empty type and an element named as the dummy
        // XML column are accepted. The column name is compared ignoring its prefix.
        if (testType.isXdtUntypedAtomic() ||
            testType.isXsString() ||
            testType.isXsBoolean() ||
            testType.isXsDecimal() ||
            testType.isXsFloat() ||
            testType.isXsDouble() ||
            testType.isXsDateTime() ||
            testType.isXsDate() ||
            testType.isXsTime() ||
            testType.isXsHexBinary() ||
            testType.isEmpty() ||
            (testType instanceof XQElemuteType && testType.isElement() && ((XQElemuteType) testType).getQName()
                                                                                                    .equalsIgnorePrefix(SqlConstants.QN_DUMMYXMLCOLELEMENT))) {
        
            return true;
        }

        return false;
    }

    /**
     * Check if an expression is supported.
     *
     * @param expression the Expression
     * @param session extractor session
     * @return boolean True if it is supported
     */

    public static boolean isExpressionSupported (Expression expression, ExtractorSession session) throws XQueryException {
        assert null != expression : "'expression' may not be null";
        // The type test runs first. An expression of an unsupported type is rejected whatever its
        // kind.
        if (!isTypeSupported (expression))
            return false;
        
        // This static check mirrors the visit methods but returns instead of throwing. Checks that
        // report an error code are counted as supported only when they return null.
        switch (expression.getExpressionKind ()) {
            case Expression.AXIS_STEP:                             return supportsAxisStep ((AxisStep)expression);
            case Expression.CASTABLE_EXPR:                            return supportsCastableExpr ((CastableExpr)expression);
            case Expression.CAST_EXPR:                             return null == supportsCastExpr ((CastExpr)expression);
            case Expression.DEFAULT_COLLATION_DECL:                            return supportsDefaultCollationDecl ((DefaultCollationDecl)expression);
            case Expression.FILTER_EXPR:                            return supportsFilterExpr ((FilterExpr)expression);
            case Expression.INSTANCEOF_EXPR:                            return supportsInstanceofExpr ((InstanceofExpr)expression);
            case Expression.LIBRARY_MODULE:                            return supportsLibraryModule ((LibraryModule)expression);
            case Expression.ORDER_BY_CLAUSE:                            return supportsOrderByClause ((OrderByClause)expression);
            case Expression.ORDER_SPEC:                            return supportsOrderSpec ((OrderSpec)expression);
            case Expression.FUNCTION_CALL:                            return null == supportsFunctionCall ( (FunctionCall)expression, session);
            case Expression.RANGE_EXPR:                            return supportsRangeExpr ((RangeExpr)expression);
            case Expression.TREAT_EXPR:                            return supportsTreatExpr ((TreatExpr)expression);
            case Expression.TYPESWITCH_EXPR:                            return supportsTypeswitchExpr ((TypeswitchExpr)expression);
            case Expression.VALIDATE_EXPR:                            return supportsValidateExpr ((ValidateExpr)expression);
            case Expression.VAR_DECL:                            return null == supportsVarDecl ((VarDecl)expression);
            // XQuery update expressions
            case Expression.INSERT_EXPR:
            case Expression.DELETE_EXPR:
            case Expression.RENAME_EXPR:
            // The four update kinds fall through to the same check and are always rejected.
            case Expression.REPLACE_EXPR:                            return supportsXUFExpr (expression);
            case Expression.COMPARISON_EXPR:                            return  supportsComparisonExpr((ComparisonExpr)expression, session);
            case Expression.WINDOW_CLAUSE:                            return false;
            
            // Any kind that is not listed is accepted.
            default:                            return true;
        }
    }

    /**
     * Only a single, non-union atomic type is checked against the supported base types;
     * any other type (or none) is allowed.
     * 
     * @param e expression
     * @return boolean true if allowed
     */
    private static boolean checkExprTypeOk (Expression e) {
        // Only a single, non-union atomic type is constrained. A null or none type passes here.
        final XQType xqT = e.getXQTypeOrNone();
        if (null == xqT || xqT.isNone()) return true;
        if (!xqT.isSingleAtomic () || xqT.isUnion () || !xqT.isAtomicType ()) return true;
        // This tests the base built-in id, so a derived type passes whenever its base is listed.
        // Unlike isTypeSupported, the negative ids are not listed, so they are rejected.
        switch (xqT.getBaseBuiltInTypeId ()) {
        case BuiltInType.XDT_ANYATOMICTYPE:
        case BuiltInType.XDT_UNTYPEDATOMIC:
        case BuiltInType.XS_STRING:
        case BuiltInType.XS_NORMALIZEDSTRING:
        case BuiltInType.XS_TOKEN:
        case BuiltInType.XS_LANGUAGE:
        case BuiltInType.XS_NMTOKEN:
        case BuiltInType.XS_NAME:
        case BuiltInType.XS_NCNAME:
        case BuiltInType.XS_ID:
        case BuiltInType.XS_IDREF:
        case BuiltInType.XS_ENTITY:
        case BuiltInType.XS_FLOAT:
        case BuiltInType.XS_DOUBLE:
        case BuiltInType.XS_DECIMAL:
        case BuiltInType.XS_INTEGER:
        case BuiltInType.XS_NONPOSITIVEINTEGER:
        case BuiltInType.XS_NEGATIVEINTEGER:
        case BuiltInType.XS_LONG:
        case BuiltInType.XS_INT:
        case BuiltInType.XS_SHORT:
        case BuiltInType.XS_BYTE:
        case BuiltInType.XS_NONNEGATIVEINTEGER:
        case BuiltInType.XS_UNSIGNEDLONG:
        case BuiltInType.XS_UNSIGNEDINT:
        case BuiltInType.XS_UNSIGNEDSHORT:
        case BuiltInType.XS_UNSIGNEDBYTE:
        case BuiltInType.XS_POSITIVEINTEGER:
        case BuiltInType.XS_DATETIME:
        case BuiltInType.XS_DATE:
        case BuiltInType.XS_TIME:
        case BuiltInType.XS_BOOLEAN:
        case BuiltInType.XS_HEXBINARY:
        case BuiltInType.XS_ANYURI:
        case BuiltInType.XS_QNAME:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * Raise an XQueryException if the expression has an atomic type that is illegal for SQL.
     * 
     * @param e expression
     * @throws XQueryException
     */
    protected static void checkExprType (Expression e) throws XQueryException {
        final XQType xqT = e.getXQTypeOrNone();
        if (!checkExprTypeOk (e)) {
            // xqT is read before the test only so it can be put in the message. EX0015 is also the
            // code used for a rejected cast.
            throw new XQueryException("EX0015",
                    ExtractorMessage.Messages,
                    new Object [] {
                        new Integer (e.getLineNumber ()), new Integer (e.getColumnNumber ()),
                        new String (xqT.toString ())
                    });
        }
    }

    /**
     * Look for a numeric (positional) predicate of a step or filter, which is not supported.
     * 
     * @param preds list of predicates
     * @return null or the last numeric predicate
     */
    private static Expression checkPredicatesOk (ExpressionList preds) {
        Expression ret = null;
        // A null list yields null, which callers treat as "no numeric predicate".
        if (null != preds)
            for (final ExpressionIterator xi = preds.iterator (); xi.hasNext ();) {
                // Every predicate is scanned, and the last numeric one wins. For [1][@a][2], the
                // error location points at [2].
                final Expression pred = xi.next ();
                final XQType t = pred.getXQTypeOrNone ();
                // Only single atomic, non-node, non-union numeric predicates are rejected
                if (null == t || t.isNone () ||
                     !t.isSingleAtomic () ||
                     t.isNode () ||
                     t.isUnion () ||
                     !t.isNumeric ())
                    continue;
                ret = pred;
            }
        return ret;
    }

    /**
     * Verify the predicates of a step or filter: numeric predicates are not supported.
     * 
     * @param preds list of predicates
     * @throws XQueryException on a numeric predicate
     */
    private static void checkPredicates (ExpressionList preds) throws XQueryException {
        final Expression failingExpr = checkPredicatesOk(preds);
        if (null != failingExpr) {
            // The location is that of the last numeric predicate found.
            throw new XQueryException("EX0019", ExtractorMessage.Messages,
                    new Object[] { 
                        new Integer (failingExpr.getLineNumber ()), 
                        new Integer (failingExpr.getColumnNumber ()) });
        }
    }
    
    /**
     * Is this axis supported?
     * 
     * @param s axis step
     */

    private static boolean supportsAxisStep (AxisStep s) {
        // A full axis is rejected whether or not the step has predicates.
        if (s.hasFullAxis ()) return false;
        if (s.hasPredicates())
            return null == checkPredicatesOk(s.getPredicates());
        
        return true;
    }

    /**
     * Visit an AxisStep Expression, which can have predicates (numeric predicates are not supported.)
     * 
     * @param s AxisStep
     * @throws XQueryException if this expression can't be translated
     */
    public void visit (AxisStep s) throws XQueryException {
        // Children are visited first, so errors inside them are raised before this step's own
        // errors.
        super.visit (s);
        // The predicates are checked before the axis, so a numeric predicate raises EX0019 rather
        // than EX0041.
        if (s.hasPredicates())
            checkPredicates (s.getPredicates ());
        if (!supportsAxisStep (s))
            throw new XQueryException("EX0041", ExtractorMessage.Messages,
                    new Object [] {
                        new Integer (s.getLineNumber ()), new Integer (s.getColumnNumber ()),
                        s.toString()
                    });
            
    }
    
    /**
     * A CaseClause is only expected to be reached through its TypeswitchExpr.
     * 
     */
    public void visit(CaseClause cc) throws XQueryException {
        // With assertions disabled this does nothing. visit(TypeswitchExpr) throws without
        // descending, so its case clauses are not reached from there.
        assert (false):"CaseClause should have been found on TypeSwitch";
    }

    /**
     * Unsupported.
     * 
     */

    private static boolean supportsCastableExpr(CastableExpr c) {
        return false; 
    }
    
    /**
     * Visit a CastableExpr and throw an exception, since it is not supported.
     * 
     * @param c CastableExpr
     * @throws XQueryException if this expression can't be translated
     */
    public void visit(CastableExpr c) throws XQueryException {
        // This always throws, and the operand is never visited.
        if (!supportsCastableExpr(c))
            throw new XQueryException("EX0021", ExtractorMessage.Messages,
                    new Object [] {
                        new Integer( c.getLineNumber() ), new Integer( c.getColumnNumber() )
                    });
    }

    /**
     * Is this cast supported?
     * 
     * @param e CastExpr
     * @throws XQueryException if it can't or shouldn't be done
     * @return String null if passed, or an error identifier 
     */
    private static String supportsCastExpr(CastExpr e) throws XQueryException {
        // A cast to a type is rejected exactly when the constructor function of that type is
        // rejected.
        return supportsBuiltInConstructor(FunctionCall.getBuiltInFunction( e.getSingleType().getAtomicType().getName() ));
    }

    /**
     * Visit a CastExpr and throw an exception if it can't be done.
     * 
     * @param e CastExpr
     * @throws XQueryException if it can't or shouldn't be done
     */
    public void visit(CastExpr e) throws XQueryException {
        // The error location is taken from the target single type, not from the cast. The operand
        // is visited only after the cast passes.
        if (null != supportsCastExpr(e))
            throw new XQueryException("EX0015", ExtractorMessage.Messages, 
                    new Object [] { 
                        new Integer(e.getSingleType().getLineNumber()), new Integer(e.getSingleType().getColumnNumber()), 
                        new String( (e.getSingleType().getAtomicType().getName()).toString() )
                    });
        super.visit(e);
    }

    /**
     * Unsupported.
     * 
     */

    private static boolean supportsDefaultCollationDecl(DefaultCollationDecl d) {
        return false;
    }
    
    /**
     * Visit a DefaultCollationDecl Expression, which is not supported.
     * 
     * @param d DefaultCollationDecl
     * @throws XQueryException if this expression can't be translated
     */
    public void visit(DefaultCollationDecl d) throws XQueryException {
        // This always throws, and there is nothing below it to visit.
        if (!supportsDefaultCollationDecl(d))
            throw new XQueryException("EX0023", ExtractorMessage.Messages,
                    new Object [] {
                        new Integer( d.getLineNumber() ), new Integer( d.getColumnNumber() )
                    });
    }

    
    /**
     * Is this filterexp supported?
     * 
     * @param f filterexpr
     * @return boolean true if it is
     */

    private static boolean supportsFilterExpr(FilterExpr f) {
        if (f.hasPredicates()) return null == checkPredicatesOk(f.getPredicates());
        return true;
    }

    /**
     * Visit a FilterExpr Expression, which can have predicates (numeric predicates are not supported.)
     * 
     * @param f FilterExpr
     * @throws XQueryException if this expression can't be translated
     */
    public void visit(FilterExpr f) throws XQueryException {
        // The predicate check is the only rejection here. Children are visited first.
        super.visit (f);
        if (f.hasPredicates()) {
            checkPredicates(f.getPredicates());
        }
    }
    
    /**
     * Are unsupported builtin constructor related functions present?
     * 
     * @param builtInFunction built-in function id
     * @throws XQueryException if an unsupported function
     * @return Null or an error token code
     */
    private static String supportsBuiltInConstructor (int builtInFunction) throws XQueryException {
        // These ids are rejected both as direct calls and as cast targets.
        switch (builtInFunction) {
        case 50036:
        case 50037:
        case 50038:
        case 50039:
        case 50040:
        case 50041:
        case 50043:
        case 50049:
        case 50052:
        case 50054:
        case 50055:
        case 50056:
        case 50057:
        case 50058:
        case 50062:
        case 50064:
        case 50065:
        case 50066:
        case 50067:
        case 50068:
        case 50072:
        case 50073:
        case 50074:
        case 50075:
        case 50076:
        case 50078:
            return "EX0016";
        default:
            return null;
        }
    }
    
    /**
     * Are unsupported functions present?
     * 
     * @param f FunctionCall
     * @param s extractor session
     * @throws XQueryException if an unsupported function
     * @return Null or an error token code
     */
    private static String supportsFunctionCall(FunctionCall f, ExtractorSession s) throws XQueryException {
        String err = null;
        final int bif = f.getBuiltInFunction();
        // Constructor functions are checked first, and a rejected one returns before the main
        // switch.
        err = supportsBuiltInConstructor(bif);
        if (err != null) return err;
        // This is an allow-list. Every id not named in a case falls to the default and gets
        // EX0062.
        switch (bif) {
        
        // user-defined function: only SQL related external functions are allowed, no recursion
        case -1: {
            final FunctionDecl[] decls = f.getFunctionDeclarations();
            // Only the first declaration is consulted. An external function is accepted only from
            // the three SQL-related namespaces, and a recursive one is rejected even when it comes
            // from there.
            if (decls[0].isExternal()
                    && !decls[0].getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function")
                    && !decls[0].getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-jdbc-escape-function")
                    && !decls[0].getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor"))
                return "EX0062";
            if (decls[0].isRecursive())
                return "EX0025";
            break;
        }

        case 50004:
        case 50028:
        case 50042:
        case 50044:
        case 50045:
        case 50046:
        case 50047:
        case 50048:
        case 50050:
        case 50051:
        case 50053:
        case 50059:
        case 50060:
        case 50061:
        case 50063:
        case 50069:
        case 50070:
        case 50071:
        case 50077:
        case 50079:
        case 50084:
        case 50086:
        case 50094:
        case 50098:
        case 50106:
        case 50109:
        case 50115:
        case 50116:
        case 50142:
        case 50143:
        case 50145:
        case 50147:
        case 50150:
        case 50151:
        case 50161:
        case 50169:
        case 50177:
        case 50184:
            // These ids are always accepted.
            break;

        case 50021:
        case 50024:
        case 50031:
        case 50080:
        case 50087:
        case 50092:
        case 50095:
        case 50096:
        case 50097:
        case 50099:
        case 50100:
        case 50101:
        case 50117:
        case 50118:
        case 50120:
        case 50132:
        case 50136:
        case 50138:
        case 50139:
        case 50140:
        case 50157:
        case 50162:
        case 50164:
        case 50166:
        case 50171:
        case 50174:
        case 50183:
        case 50186:
        case 50187:
        case 50188:
            // These calls are accepted only when the session's SQL profile supports them.
            err = s.sqlProfile.isSupportedXQueryFunction (f) ? null : "EX0024";
            break;

        case 50029:
        case 50030:
            // These ids are accepted only when their node-typed parameter receives the dummy
            // column element or an empty argument.
            if (!functionInsertUpdateSupported(f)) return "EX0024";
            break;

        case 50081:
        case 50082:
        case 50083:
        case 50085:
        case 50088:
        case 50089:
        case 50102:
        case 50103:
        case 50104:
        case 50107:
        case 50108:
        case 50110:
        case 50112:
        case 50113:
        case 50114:
        case 50119:
        case 50121:
        case 50122:
        case 50123:
        case 50124:
        case 50125:
        case 50126:
        case 50127:
        case 50128:
        case 50129:
        case 50133:
        case 50137:
        case 50141:
        case 50144:
        case 50146:
        case 50148:
        case 50149:
        case 50152:
        case 50153:
        case 50155:
        case 50156:
        case 50158:
        case 50159:
        case 50160:
        case 50163:
        case 50165:
        case 50168:
        case 50170:
        case 50172:
        case 50173:
        case 50178:
        case 50179:
        case 50180:
        case 50181:
        case 50182:
        case 50185:
        case 50189:
        case 50190:
            // These ids are always rejected, whatever the profile says.
            err = "EX0024";
            break;

        case 50090:
            // This id is accepted only for a database collection, and it has its own error code.
            if (!f.isDatabaseCollection()) return "EX0078";
            break;

        case 50091:
        case 50093:
        case 50111:
        case 50167:
        case 50175:
        case 50176:
            // The three-argument form is always rejected. The profile test runs as well, and both
            // tests set the same code.
            if (f.getArguments().size() == 3) err = "EX0024";
            if (!s.sqlProfile.isSupportedXQueryFunction (f)) err = "EX0024";
            break;

        case 50105:
        case 50134:
        case 50135:
            // Only the two-argument form is rejected; other arities pass.
            if (f.getArguments().size() == 2) err = "EX0024";
            break;

        case 50130: {
            // an element argument with a specific name is accepted
            if (f.hasArguments()) {
                final Expression arg = f.getArguments().get(0);
                // An argument that is an element with a specific, non-wildcard name is accepted
                // without consulting the profile.
                if (arg != null) {
                    final XQType argType = arg.getXQType();
                    if (argType != null && argType instanceof XQElemuteType
                            && !((XQElemuteType) argType).getQName().getLocalPart().equalsIgnoreCase("*"))
                        break;
                }
            }
            // Otherwise both profile entries must be true. They must not be null, because unboxing
            // a null Boolean throws NullPointerException.
            final Boolean isFirstOk = s.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_SUBSTRING_AFTER, 2);
            final Boolean isSecondOk = s.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_CONTAINS, 2);
            assert null != isFirstOk;
            assert null != isSecondOk;
            if (isFirstOk && isSecondOk) break;
            err = "EX0024";
            break;
        }

        case 50131: {
            final Boolean isFirstOk = s.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_SUBSTRING_AFTER, 2);
            final Boolean isSecondOk = s.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_CONTAINS, 2);
            assert null != isFirstOk;
            assert null != isSecondOk;
            if (isFirstOk && isSecondOk) break;
            err = "EX0024";
            break;
        }

        case 50154: {
            // an element argument with a specific name is accepted
            if (f.hasArguments()) {
                final Expression arg = f.getArguments().get(0);
                if (arg != null) {
                    final XQType argType = arg.getXQType();
                    if (argType != null && argType instanceof XQElemuteType
                            && !((XQElemuteType) argType).getQName().getLocalPart().equalsIgnoreCase("*"))
                        break;
                }
            }
            // This entry must be non-null for the same unboxing reason.
            final Boolean isOk = s.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_SUBSTRING_BEFORE, 2);
            assert null != isOk;
            if (!isOk) err = "EX0024";
            break;
        }

        default:
            return "EX0062";
        }
        return err;
    }
    
    /** 
     * Verify that the first node-typed parameter of the function receives either
     * the dummy XML column element or an empty argument.
     * 
     * @param f functioncall to test
     * @return true if the function is OK
     */
    
    private static boolean functionInsertUpdateSupported( FunctionCall f ) {
        assert ( f.getFunctionDeclarations().length == 1 );
        final ExpressionList exprList = f.getFunctionDeclarations()[0].getParameters();
        // This relies on a single declaration, asserted above.
        assert (exprList.size() >= 3) : "Wrong number of parameters";
        assert ((exprList.size() % 2) == 1) : "Must be an odd number of parameters";
        // 2 + 2*n, for n = 0 -> (parameters/2 - 1)
        final int loopLimit = (exprList.size() - 1)/2;
        for (int i = 0; i < loopLimit; ++i) {
            final XQType argType;
            // A parameter without a static type is skipped rather than rejected.
            if (( argType = exprList.get( 2 + 2*i ).getXQType() ) == null) continue;
            
            if (argType.isNode()) {
                // Arguments are indexed by the same position as the declared parameters, so the
                // call must have at least as many arguments as that position requires.
                final XQType param = f.getArguments().get( 2 + 2*i ).getXQType();
                
                // An element argument must be the dummy column
                if ((param instanceof XQElemuteType) && param.isElement()) {
                    // The dummy column name is compared ignoring its prefix.
                    if (!(((XQElemuteType) param).getQName()).equalsIgnorePrefix(SqlConstants.QN_DUMMYXMLCOLELEMENT)) {
                        return false;
                    }
                }
                else {        
                    // Otherwise only an empty argument is accepted
                    if(!param.isEmpty())
                        return false;
                }
                // Only the first node-typed parameter is checked. Any later ones are never
                // inspected.
                break;
            }
        }
        return true;
    }
    
    /**
     * A comparison of QNames is only supported if the SQL profile supports
     * the functions needed to translate it.
     * 
     * @param c comparison expression
     * @param s extractor session
     * @return true if supported
     */
    
    private static boolean supportsComparisonExpr(ComparisonExpr c, ExtractorSession s) throws XQueryException {
        final XQType t = c.getLeftHandSide().getXQType();
       // Only the left-hand side's type is examined. A QName comparison needs both profile
       // entries, and any other comparison is accepted.
       if ( null != t && t.isXsQName()) {
            final Boolean isEqOk = s.sqlProfile.getSupportXQueryFunction (BuiltInFunctions.FN_SUBSTRING_AFTER, 2);
            final Boolean isFnCp2StringListed = s.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_CONTAINS, 2);
            assert null != isEqOk;
            assert null != isFnCp2StringListed;
            return (isEqOk && isFnCp2StringListed);
        }
        return true;
    }

    /**
     * Checks for an invalid comparison
     * 
     * @param e comparison expression
     */
    public void visit(ComparisonExpr e) throws XQueryException {
        // The comparison is rejected before its operands are visited, so its own error takes
        // precedence over errors inside them.
        if (!supportsComparisonExpr(e, _session))
            throw new XQueryException("EX0042", 
                    ExtractorMessage.Messages, 
                    e.getLineNumber(), e.getColumnNumber(), null);
        super.visit( e );
    }
    
    /**
     * Visit a FunctionCall.
     * 
     * @param f call
     * @throws XQueryException if it fails
     */
    public void visit(FunctionCall f) throws XQueryException {
        // The call is checked before its arguments are visited. The error code returned by
        // supportsFunctionCall becomes the message key, and the function name is included in the
        // message.
        final String unsupported = supportsFunctionCall(f, _session);
        if (null != unsupported) 
            throw new XQueryException (unsupported,
                    ExtractorMessage.Messages, new Object [] {
                        new Integer (f.getLineNumber ()), new Integer (f.getColumnNumber ()),
                        new String (f.getName ().toString ())
                    });
        // Arguments are visited only after the call itself passes.
        super.visit(f);
    }
    
    /**
     * Unsupported.
     * 
     */

    private static boolean supportsInstanceofExpr(InstanceofExpr i) {
        return false;
    }

    /**
     * Visit an instanceof and throw an exception, since it is not supported.
     * 
     * @param i instanceof expression
     * @throws XQueryException 
     */
    public void visit(InstanceofExpr i) throws XQueryException {
        // This always throws, and the operand is never visited.
        if (!supportsInstanceofExpr(i))
            throw new XQueryException("EX0026", ExtractorMessage.Messages,
                    new Object [] { new Integer (i.getLineNumber ()), new Integer (i.getColumnNumber ()) });
    }

    /**
     * Is the library module supported?
     * 
     * @param lib LibraryModule
     * @return boolean True if it is
     */

    private static boolean supportsLibraryModule(LibraryModule lib) {
        return false;
    }

    /**
     * Visit a LibraryModule Expression, which is not supported.
     * 
     * @param lib LibraryModule
     * @throws XQueryException if this expression can't be translated
     */
    public void visit(LibraryModule lib) throws XQueryException {
        // The message carries no line or column.
        if (!supportsLibraryModule(lib))
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                    "Library visit is not supported.");
    }
    
    /**
     * Is the OrderByClause supported?
     * 
     * @param o OrderByClause
     * @return true if it is
     */

    private static boolean supportsOrderByClause(OrderByClause o) {
        // Only a stable order by is rejected. The specs are visited after this check.
        return (o.isStable () ? false : true);
    }

    /**
     * Visit an OrderByClause Expression, which is only supported if it isn't stable.
     * 
     * @param o OrderByClause
     * @throws XQueryException if this expression can't be translated
     */
    public void visit(OrderByClause o) throws XQueryException {
        // The stable check comes before the specs are visited, so it is reported first.
        if (!supportsOrderByClause(o))
            throw new XQueryException("EX0029", ExtractorMessage.Messages,
                    new Object [] {
                        new Integer( o.getLineNumber() ), new Integer( o.getColumnNumber() )
                    });
        // The specs are visited only after the clause passes.
        super.visit(o);
    }

    /**
     * Is the OrderSpec supported? Only if it has no collation.
     * 
     * @param o OrderSpec
     * @return true if it is
     */

    private static boolean supportsOrderSpec(OrderSpec o) {
        // Any explicit collation on an order spec is rejected.
        return o.hasCollation() ? false:true;
    }
    
    /**
     * Visit an OrderSpec.
     * 
     * @param o OrderSpec
     * @throws XQueryException if this expression can't be translated
     */
    public void visit(OrderSpec o) throws XQueryException {
        // The spec is checked before its children, so its error comes first.
        if (!supportsOrderSpec(o)) 
            throw new XQueryException("EX0030", ExtractorMessage.Messages,
                    new Object [] { 
                        new Integer( o.getLineNumber() ), new Integer( o.getColumnNumber() ) 
                    });
        // Children are visited only after the spec passes.
        super.visit(o);        
    }
    
    /**
     * RangeExpr are unsupported
     * 
     */
    private static boolean supportsRangeExpr(RangeExpr re) {
        return false; 
    }

    /**
     * Visit a RangeExpr, which is not supported.
     * 
     * @param re RangeExpr
     * @throws XQueryException if this expression can't be translated
     */
    public void visit(RangeExpr re) throws XQueryException {
        // This always throws, so neither bound is visited.
        if (!supportsRangeExpr(re))
            throw new XQueryException("EX0031", ExtractorMessage.Messages,
                    new Object [] { 
                           new Integer( re.getLineNumber() ), new Integer( re.getColumnNumber() ) 
                    });
    }

    /**
     * Visit a SequenceType.
     * 
     */
    public void visit(SequenceType type) throws XQueryException {
        // This only delegates, so sequence types get nothing beyond the post-visit type check.
        super.visit( type );
    }

    /**
     * Unsupported.
     * 
     */

    private static boolean supportsTreatExpr(TreatExpr t) {
        return false; 
    }
    
    /**
     * Visit a TreatExpr; only its children are checked here.
     * 
     */
    public void visit(TreatExpr t) throws XQueryException {
        // This only descends. A treat expression is rejected only through isExpressionSupported.
        super.visit( t );
    }

    /**
     * Unsupported.
     * 
     */

    private static boolean supportsTypeswitchExpr(TypeswitchExpr t) {
        return false; 
    }
    
    /**
     * Check to support the TypeswitchExpr, which is not supported.
     * 
     * @param t TypeswitchExpr
     * @throws XQueryException 
     */
    public void visit(TypeswitchExpr t) throws XQueryException {
        // This throws without visiting the operand or the case clauses.
        if (!supportsTypeswitchExpr(t))
            throw new XQueryException("EX0032", ExtractorMessage.Messages,
                    new Object [] {
                        new Integer (t.getLineNumber ()), new Integer (t.getColumnNumber ())
                    });
    }

    /**
     * Unsupported.
     * 
     */

    private static boolean supportsValidateExpr(ValidateExpr t) {
        return false; 
    }
    
    /**
     * Visit a validate expression, which is not supported.
     * 
     * @param v ValidateExpr
     * @throws XQueryException if the expression was not supported
     */public void visit(ValidateExpr v) throws XQueryException {
        // This always throws, and the operand is never visited.
        if (!supportsValidateExpr(v))
            throw new XQueryException("EX0034", ExtractorMessage.Messages,
                    new Object [] { 
                        new Integer (v.getLineNumber ()), new Integer (v.getColumnNumber ())
                    });
    }

    /**
     * Unsupported patterns in VarDecls: positional variables, update bindings,
     * and external variables without a supported element or XML Schema atomic type.
     * 
     * @param v VarDecl
     * @return null or an error token code
     */

    private static String supportsVarDecl(VarDecl v) {
        // Each later check overwrites err, so the last failing rule decides the code. For example,
        // an external variable with a positional variable and no type declaration yields EX0036,
        // not EX0035.
        String err = null;
        if (v.hasPositionalVar()) 
            err = "EX0035";

        // This produces the same code that the update expressions raise.
        if (v.getType() == VarDecl.TRANSFORM) 
            err = "EX0057";
        
        if (v.isExternal ()) {
            if (!v.hasTypeDeclaration())
                err = "EX0036"; 
            else {
                final SequenceType st = v.getTypeDeclaration();
                // An empty sequence type returns null right away, which also discards any EX0035
                // or EX0057 already set above.
                if (st.isEmpty()) return null;
                final Expression type = st.getItemType();
                // element test
                if (type.getExpressionKind() == Expression.ELEMENT_TEST) {
                    if (((ElementTest)type).getTypeName() == null)
                        err = "EX0036";
                // atomic type
                } else if (type.getExpressionKind() == Expression.ATOMIC_TYPE) {
                    final QName tname = ((AtomicType)type).getName();
                    final String tlocal = tname.getLocalPart();
                    final String tns = tname.getNamespaceURI();
                    // A missing namespace is rejected as well as a non-XML Schema one.
                    if(tns == null || !tns.equals("http://www.w3.org/2001/XMLSchema"))
                        err = "EX0036";

                    // check for valid data type
                    final int btype = BuiltInType.fromString(tlocal, tns);
                    // Only these two results of BuiltInType.fromString are rejected.
                    if (btype == -1 || btype == -3)
                        err = "EX0036";
                } else 
                    err = "EX0036";
            }
        }
        
        return err;
    }
    
    /**
     * All XUF expressions fall back to this method for being unsupported.
     * 
     */

    private static boolean supportsXUFExpr(Expression e) {
        return false; 
    }
    
    /**
     * Visit XUF Insert Expression, which is not supported by the current connector.
     * 
     * @param e InsertExpr
     * @throws XQueryException if expression wasn't supported
     */
    public void visit(InsertExpr e) throws XQueryException {
        // Insert, delete, replace and rename all share EX0057 and throw without visiting their
        // operands.
        if (!supportsXUFExpr(e))
            throw new XQueryException("EX0057", ExtractorMessage.Messages,
                    new Object [] {
                        new Integer (e.getLineNumber ()), new Integer (e.getColumnNumber ())
                    });
    }
    
    /**
     * Visit XUF Delete Expression, which is not supported by the current connector.
     * 
     * @param e DeleteExpr
     * @throws XQueryException if expression wasn't supported
     */
    public void visit(DeleteExpr e) throws XQueryException {
        if (!supportsXUFExpr(e))
            throw new XQueryException("EX0057", ExtractorMessage.Messages,
                    new Object [] {
                        new Integer (e.getLineNumber ()), new Integer (e.getColumnNumber ())
                    });
    }
    
    /**
     * Visit XUF Replace Expression, which is not supported by the current connector.
     * 
     * @param e ReplaceExpr
     * @throws XQueryException if expression wasn't supported
     */
    public void visit(ReplaceExpr e) throws XQueryException {
        if (!supportsXUFExpr(e))
            throw new XQueryException("EX0057", ExtractorMessage.Messages,
                    new Object [] {
                        new Integer (e.getLineNumber ()), new Integer (e.getColumnNumber ())
                    });
    }
    
    /**
     * Visit XUF Rename Expression, which is not supported by the current connector.
     * 
     * @param e RenameExpr
     * @throws XQueryException if expression wasn't supported
     */
    public void visit(RenameExpr e) throws XQueryException {
        if (!supportsXUFExpr(e))
            throw new XQueryException("EX0057", ExtractorMessage.Messages,
                    new Object [] {
                        new Integer (e.getLineNumber ()), new Integer (e.getColumnNumber ())
                    });
    }
    
    /**
     * Visit a VarDecl and throw an exception if it is not supported.
     * 
     * @param v VarDecl
     * @throws XQueryException if it can't be translated
     */
    public void visit(VarDecl v) throws XQueryException {
        // Only EX0036 takes the variable's original name as a third message argument; every other
        // code is raised with line and column alone. The declaration's children are visited only
        // after it passes.
        final String err = supportsVarDecl(v);
        if (null != err) {
            if (err.equals("EX0036")) {
                throw new XQueryException(err, ExtractorMessage.Messages,
                        new Object [] {
                              new Integer( v.getLineNumber() ), new Integer( v.getColumnNumber() ),
                              v.getOriginalName()
                        });
            }
            throw new XQueryException(err, ExtractorMessage.Messages,
                    new Object [] {
                          new Integer( v.getLineNumber() ), new Integer( v.getColumnNumber() )
                    });
        }
        // Child expressions are visited only after the declaration itself passes.
        super.visit( v );
    }
    
    /** 
     * Raise exception for unsupported WindowClause. 
     */
    public void visit(WindowClause wc) throws XQueryException {
        // A window clause always throws before any of its parts are visited.
        throw new XQueryException("EX0098", ExtractorMessage.Messages,
                new Object [] { 
                    new Integer( wc.getLineNumber() ), new Integer( wc.getColumnNumber() )
                });
    }
    
}
