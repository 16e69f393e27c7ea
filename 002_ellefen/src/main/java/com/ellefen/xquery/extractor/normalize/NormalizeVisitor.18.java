package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AbortException;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;
import java.util.Map;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor 
{

    /**
     * Used to look up fn:concat by arity when string values are built.
     */
    StaticContext               staticContext         = null;

    /**
     * Keyed by collection name.
     */
    private Map                 inlinedCollectionMap;
    /**
     * Keyed by each collection's metadata type name, but also searched by plain name in
     * inLineCollections.
     */
    private Map                 inlinedCollectionMapBySchemaType;

    protected NormalizeVisitorUtil nvu;

    /*
     * Computes the string value of a node expression.
     * 
     * Attribute, comment and processing-instruction constructors are reduced directly to their content cast to
     * string; any other node is handled by a NodeStringValueVisitor. Returns null if the string value cannot be
     * computed.
     */
    private Expression nodeStringValue( Expression originalExpression ) throws XQueryException 
    {
        // A null input fails this test and reaches the assert at the end.
        if (originalExpression instanceof Expression)
        {
            Expression attribute = originalExpression;
            Expression content;
            if (tom_is_fun_sym_CompAttrConstructor(attribute)) {
                tom_get_slot_CompAttrConstructor_name(attribute);
                content = tom_get_slot_CompAttrConstructor_expression(attribute);
                if (1 == 1 && content instanceof Expression) {
                    Expression e = content;

                    if (tom_is_fun_sym_Expr(e)) {
                        ExpressionList list = tom_get_slot_Expr_sequence(e);

                        if (1 == 1) 
                        {
                            // With several content items, each is cast to string and they are
                            // joined by fn:concat. The concat declaration is looked up by the item
                            // count, so three items use the 3-argument fn:concat.
                            if (list.size() > 1) 
                            {
                                ExpressionList newSequence = new DefaultExpressionList();
                                Expression newStrExpr;
                                ExpressionIterator iterator = list.iterator();

                                while ( iterator.hasNext() ) 
                                {
                                    Expression expression = iterator.next();
                                    newStrExpr = castToString(expression);
                                    newSequence.add(newStrExpr);
                                }

                                if (newSequence.size() == 1) 
                                {
                                    newStrExpr = newSequence.get(0);
                                }
                                else 
                                {
                                    QName fnConcat = new QName("fn", "concat", "http://www.w3.org/2005/xpath-functions");
                                    FunctionDecl concat = staticContext.getFunction(fnConcat, newSequence.size());
                                    newStrExpr = FunctionDecl.createFunctionCall(concat, newSequence);
                                }

                                return newStrExpr;
                            }
                            else 
                            {
                                // A single content item is cast directly, without fn:concat.
                                return castToString(list.get(0));
                            }
                        }
                    }

                    if (1 == 1) 
                    {
                        // Content that is not an Expr sequence is cast to string as a whole.
                        return castToString(content);
                    }
                }
            }

            if (tom_is_fun_sym_CompCommentConstructor(attribute)) 
            {
                content = tom_get_slot_CompCommentConstructor_expression(attribute);
                
                if (1 == 1 && content instanceof Expression) 
                { 
                    Expression e = content;
                    if (tom_is_fun_sym_Expr(e)) 
                    {
                        ExpressionList list = tom_get_slot_Expr_sequence(e);

                        if (1 == 1) 
                        {
                            if (list.size() > 1) 
                            {
                                ExpressionList newSequence = new DefaultExpressionList();
                                Expression newStrExpr;
                                ExpressionIterator iterator = list.iterator();

                                while ( iterator.hasNext() ) 
                                {
                                    Expression expression = iterator.next();
                                    newStrExpr = castToString(expression);
                                    newSequence.add(newStrExpr);
                                }

                                if (newSequence.size() == 1) 
                                {
                                    return newSequence.get(0);
                                }
                                else 
                                {
                                    QName fnConcat = new QName("fn", "concat", "http://www.w3.org/2005/xpath-functions");
                                    FunctionDecl concat = staticContext.getFunction(fnConcat, newSequence.size());
                                    return FunctionDecl.createFunctionCall(concat, newSequence);
                                }
                            }
                            else 
                            {
                                return castToString(list.get(0));
                            }
                        }
                    }

                    if (1 == 1) 
                    {
                        return castToString(content);
                    }
                }
            }

            // A processing instruction's string value is built from its characters only; the
            // target does not take part.
            if (tom_is_fun_sym_CompPIConstructor(attribute)) 
            {
                tom_get_slot_CompPIConstructor_target(attribute);
                content = tom_get_slot_CompPIConstructor_characters(attribute);

                if (1 == 1 && content instanceof Expression) 
                { 
                    Expression e = content;
                    if (tom_is_fun_sym_Expr(e)) {
                        ExpressionList list = tom_get_slot_Expr_sequence(e);

                        if (1 == 1) {
                            if (list.size() > 1) {
                                ExpressionList newSequence = new DefaultExpressionList();
                                Expression newStrExpr;
                                ExpressionIterator iterator = list.iterator();

                                while ( iterator.hasNext() ) {
                                    Expression expression = iterator.next();
                                    newStrExpr = castToString(expression);
                                    newSequence.add(newStrExpr);
                                }

                                if (newSequence.size() == 1) {
                                    return newSequence.get(0);
                                }
                                else {
                                    QName fnConcat = new QName( "fn", "concat", "http://www.w3.org/2005/xpath-functions" );
                                    FunctionDecl concat = staticContext.getFunction(fnConcat, newSequence.size());
                                    return FunctionDecl.createFunctionCall(concat, newSequence);
                                }
                            }
                            else {
                                return castToString(list.get(0));
                            }
                        }
                    }

                    if (1 == 1) {
                        return castToString(content);
                    }
                }
            }

            if (1 == 1) 
            {

                NodeStringValueVisitor visitor = new NodeStringValueVisitor( this );

                try {
                    // The visitor runs on the result of cloneAndMakeUnique rather than on
                    // originalExpression. An AbortException from it means no string value can be
                    // built, which is reported as null.
                    cloneAndMakeUnique(originalExpression).accept(visitor);
                }
                catch ( AbortException ex ) 
                {
                    return null;
                }

                Expression stringValue = visitor.getStringValue();
                int quantifier = nvu.exprQuantifier(stringValue);

                // An unbounded result is joined with an empty separator so that it yields a single
                // string. For example, the values "a" and "b" become "ab". A bounded result that
                // is not already a string is wrapped in xs:string.
                if (Quantifier.unbounded(quantifier)) 
                {
                    stringValue = tom_make_FnStringJoin( stringValue, tom_make_LiteralString( "" ) ); // no separator
                }
                else if (!nvu.isString(stringValue)) 
                {
                    stringValue = tom_make_XsString(stringValue);
                }
                return stringValue;
            }
        }

        assert false;
        return null;
    }

    /*
     * Simple extraction for node typed values. I.e., a node having a single text value can be reduced to that text
     * value.
     */
    private Expression nodeTypedValue( Expression originalExpression ) throws XQueryException {

        /*
         * Handle an element constructor whose content is an attribute constructor followed by a single text
         * constructor over a SaCol expression.
         */
        if (originalExpression instanceof Expression) {
            Expression elementWithAttributeAndTextChild = originalExpression;
            Expression theExpression;

            // The match requires exactly two children in the element constructor: an attribute
            // constructor first, then a text constructor over SaCol. Any other shape returns null.
            if (tom_is_fun_sym_CompElemConstructor(elementWithAttributeAndTextChild)) {
                tom_get_slot_CompElemConstructor_name(elementWithAttributeAndTextChild);
                Expression varname = tom_get_slot_CompElemConstructor_expression(elementWithAttributeAndTextChild);
                Expression attrAndTextChild;

                theExpression = varname;

                if (tom_is_fun_sym_Expr(theExpression)) {
                    ExpressionList list = tom_get_slot_Expr_sequence(theExpression);

                    if (tom_is_fun_sym_ExpressionList(list)) {

                        if (!tom_is_empty_ExpressionList_jtExpressionList(list))
                        {
                            Expression attrChild = tom_get_head_ExpressionList_jtExpressionList(list);
                            ExpressionList textChild = tom_get_tail_ExpressionList_jtExpressionList(list);

                            if (tom_is_fun_sym_CompAttrConstructor(attrChild)) {
                                tom_get_slot_CompAttrConstructor_name(attrChild);
                                tom_get_slot_CompAttrConstructor_expression(attrChild);

                                if (!tom_is_empty_ExpressionList_jtExpressionList(textChild)) {
                                    Expression nextchild = tom_get_head_ExpressionList_jtExpressionList(textChild);
                                    ExpressionList nullchild = tom_get_tail_ExpressionList_jtExpressionList(textChild);

                                    if (tom_is_fun_sym_CompTextConstructor(nextchild)) {
                                        theExpression = tom_get_slot_CompTextConstructor_expression(nextchild);

                                        if (tom_is_fun_sym_SaCol(theExpression)) {
                                            tom_get_slot_SaCol_arg1(theExpression);
                                            tom_get_slot_SaCol_arg2(theExpression);
                                            tom_get_slot_SaCol_arg3(theExpression);
                                            tom_get_slot_SaCol_arg4(theExpression);

                                            attrAndTextChild = theExpression;

                                            // A third child would make nullchild non-empty, and
                                            // the match would fail.
                                            if (tom_is_empty_ExpressionList_jtExpressionList(nullchild)) {
                                                if (1 == 1) {
                                                    // Only the SaCol expression is returned; the
                                                    // attribute child does not take part in the result.
                                                    return attrAndTextChild;
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        return null;
    }


    /*
     * Reduce an expression to its effective boolean value. Returns null if the input is already a boolean that can
     * be used as it is, or if includeFnBoolean is set and the input would only be wrapped in fn:boolean.
     */
    Expression effectiveBoolean( Expression input, boolean includeFnBoolean, boolean forceActualBoolean) throws XQueryException 
    {
        final int     CMP_TRUE            = 200;
        final int     CMP_NUMERIC         = 201;

        final int     CMP_GENERAL_NODE    = 204;

        final int     CMP_GENERAL_STRING  = 2303;

        final int     LITERAL_AS_CHARARRAY_INT = 1600;

        final int     LITERAL_AS_CHARARRAY = 1703;

        boolean isBoolean = nvu.isBoolean( input );
        int quantifier = nvu.exprQuantifier( input );

        // A boolean input needs no rewrite when its quantifier is 0, or when it is 1 and
        // forceActualBoolean is not set. Null tells the caller to keep the input as it is.
        if (!includeFnBoolean && isBoolean) 
        {
            if (quantifier == 0 || (!forceActualBoolean && quantifier == 1)) 
            {
                return null;
            }
        }

        XQType inputType = nvu.getExprType( input );
        // Any occurrence of xdt:anyAtomicType gives no static category to test, so the input is
        // left to fn:boolean. When includeFnBoolean is set, the result is null.
        if (inputType != null && XQType.createXdtAnyAtomicType().equalsIgnoreOccurrence( inputType )) 
        {
            return includeFnBoolean ? null : tom_make_FnBoolean(input);
        }

        boolean isAtomicType, isNodeType, isNumeric, isStringOrUntypedAtomic;

        isAtomicType = (inputType != null) ? nvu.isAtomic( input ) : false;

        isNodeType = nvu.isNode(input);
        isNumeric = nvu.isNumeric(input);
        isStringOrUntypedAtomic = nvu.isStringOrUntypedAtomic(input);
        // This test runs after the anyAtomicType check, so an empty input of that type still takes
        // the fn:boolean path above.
        if (isEmpty(input)) 
        {
            return tom_make_FnFalse();
        }

        // This is true only when the type is a sequence or union and the flags are either all
        // unset or at least two of boolean, numeric and string are set. A node type alone, or a
        // node mixed with just one other category, fails it and is handled by the later branches.
        boolean controlFlow = inputType != null  && (inputType.isSequence() || inputType.isUnion()) &&
            (!isBoolean || isNumeric || isStringOrUntypedAtomic ) &&
            (!isNumeric || isBoolean || isStringOrUntypedAtomic) &&
            (!isStringOrUntypedAtomic || isBoolean || isNumeric ) &&
            (!isNodeType || isBoolean || isNumeric || isStringOrUntypedAtomic );

        if (controlFlow) 
        {
            // handle the case of control flow operators.
            if (input.getExpressionKind() == 29) // sequence
            {
                ExpressionList exprList = ( ( Expr ) input ).getSequence();
                Expression expr = null;

                for ( int i = 0; i < exprList.size(); ++i ) 
                {
                    Expression elem = tom_make_FnBoolean(exprList.get(i));

                    if (expr == null) 
                    {
                        expr = elem;
                    }
                    else 
                    {
                        expr = tom_make_OrExpr( expr, elem );
                    }
                }
                return expr;
            }
            else if (input.getExpressionKind() == 34) // if expression
            {
                IfExpr e = ( IfExpr ) input;
                // The then branch is always reduced with includeFnBoolean false, while the else
                // branch inherits the caller's flag. A null result from either branch means that
                // branch is wrapped in fn:boolean instead.
                Expression expr = effectiveBoolean( e.getThenExpression(), false, forceActualBoolean );
                if (expr != null) 
                {
                    // The rewritten branch has its cached type cleared and is marked with
                    // setTryNormalization(true), because its result type has changed.
                    expr.setXQType( null );
                    expr.setTryNormalization( true );
                    e.setThenExpression( expr );
                }
                else 
                    e.setThenExpression( tom_make_FnBoolean( e.getThenExpression() ) );

                expr = effectiveBoolean( e.getElseExpression(), includeFnBoolean, forceActualBoolean );
                if (expr != null) 
                {
                    expr.setXQType( null );
                    expr.setTryNormalization( true );
                    e.setElseExpression( expr );
                }
                else 
                    e.setElseExpression( tom_make_FnBoolean( e.getElseExpression() ) );
                // The if expression is changed in place and returned, so the caller's tree now
                // holds the rewritten branches.
                e.setXQType( null );
                e.setTryNormalization( true );
                return e;
            }
            else if (input.getExpressionKind() == 30) // FLWOR expression
            {
                FLWORExpr e = ( FLWORExpr ) input;
                // The FLWOR is modified in place: only its return expression is wrapped in
                // fn:boolean.
                e.setReturnExpression(tom_make_FnBoolean(e.getReturnExpression()));
                e.setXQType(null);
                e.setTryNormalization(true);
                return e;
            }
            else 
            {
                return includeFnBoolean ? null : tom_make_FnBoolean(input);
            }
        }
        else if (isNodeType) 
        {
            // A node that may be absent tests true only if it exists. Otherwise the node is
            // present and the result is the constant fn:true.
            if (Quantifier.nillable( quantifier )) 
            {
                return tom_make_FnExists(input);
            }
            else 
            {
                assert quantifier == 2 || quantifier == 0;
                return tom_make_FnTrue();
            }
        }
        else 
        {
            Expression expr = null;
            // Boolean, numeric and string tests are tried in that order, and only the first that
            // applies builds expr. An unbounded boolean is compared against fn:true instead of
            // being used directly.
            if (isBoolean) 
            {
                if (!Quantifier.unbounded( quantifier )) 
                {
                    expr = input;
                }
                else 
                {
                    expr = tom_make_ComparisonExpr(input,CMP_TRUE,tom_make_FnTrue());
                }
            }
            if (expr == null && isNumeric) 
            {
                expr = tom_make_ComparisonExpr(input,CMP_NUMERIC,tom_make_LiteralInteger("0"));
            }
            if (expr == null && isStringOrUntypedAtomic) 
            {
                // The value is cast to xs:string before it is compared with the empty string
                // literal, unless it is already a string.
                if(!nvu.isString( input )) 
                {
                    input = tom_make_XsString(input);
                }
                // compare against the empty string
                expr = tom_make_ComparisonExpr(input,CMP_NUMERIC,tom_make_Literal(LITERAL_AS_CHARARRAY,""));
            }
            if (expr != null) 
            {
                // When forceActualBoolean is set and the input may be absent, the test is guarded
                // by fn:exists. The guard gets a clone because input already sits inside expr, and
                // one node cannot be a child of both.
                if (forceActualBoolean && Quantifier.nillable( quantifier )) 
                {
                    return tom_make_AndExpr(tom_make_FnExists(cloneAndMakeUnique(input)),expr);
                }
                return expr;
            }
            else 
            {
                // This is reached only when none of the category flags are set. The input is then
                // left to fn:boolean, or null is returned when includeFnBoolean is set.
                assert inputType == null || (inputType != null && inputType.isEmpty());
                return includeFnBoolean ? null : tom_make_FnBoolean(input);
            }
        }
    }
    /*
     * get the quantifier representing the cardinality of the result of an expression.
     * 
     * @param expr the expression for which the quantifier is returned.
     * 
     * @return the quantifier as an integer.
     */
    int exprQuantifierFromExpr( Expression expr ) throws XQueryException {

        Expression subject;

        if (expr instanceof Expression) {
            Expression condition;
            Expression retexpr;
            subject = expr;

            // Literals, and/or expressions, quantified expressions and the node constructors below
            // all give 0.
            if (tom_is_fun_sym_Literal(subject)) { // LITERAL
                tom_get_slot_Literal_type(subject);
                tom_get_slot_Literal_characters(subject);

                if (1 == 1) {
                    return 0;
                }
            }

            if (tom_is_fun_sym_OrExpr(subject)) {
                tom_get_slot_OrExpr_leftHandSide(subject);
                tom_get_slot_OrExpr_rightHandSide(subject);

                if (1 == 1) {
                    return 0;
                }
            }

            if (tom_is_fun_sym_AndExpr(subject)) {
                tom_get_slot_AndExpr_lhs(subject);
                tom_get_slot_AndExpr_rhs(subject);

                if (1 == 1) {
                    return 0;
                }
            }

            // Arithmetic and comparison results are 0 only when both operands are 0; otherwise
            // they are 1.
            if (tom_is_fun_sym_AdditiveExpr(subject)) { // ARITHMETIC
                Expression e1 = tom_get_slot_AdditiveExpr_leftHandSide(subject);
                tom_get_slot_AdditiveExpr_operator(subject);
                Expression e2 = tom_get_slot_AdditiveExpr_rightHandSide(subject);

                Expression whatever1 = e1;
                Expression whatever2 = e2;

                if (1 == 1) {
                    if (nvu.exprQuantifier(whatever1) == 0 && nvu.exprQuantifier(whatever2) == 0) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
            }

            if (tom_is_fun_sym_MultiplicativeExpr(subject)) { // ARITHMETIC
                Expression e1 = tom_get_slot_MultiplicativeExpr_leftHandSide(subject);
                tom_get_slot_MultiplicativeExpr_operator(subject);
                Expression e2 = tom_get_slot_MultiplicativeExpr_rightHandSide(subject);

                Expression whatever1 = e1;
                Expression whatever2 = e2;

                if (1 == 1) {
                    if (nvu.exprQuantifier(whatever1) == 0 && nvu.exprQuantifier(whatever2) == 0) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
            }

            if (tom_is_fun_sym_ComparisonExpr(subject)) {
                Expression e1 = tom_get_slot_ComparisonExpr_leftHandSide(subject);
                tom_get_slot_ComparisonExpr_operator(subject);
                Expression e2 = tom_get_slot_ComparisonExpr_rightHandSide(subject);

                Expression whatever1 = e1;
                Expression whatever2 = e2;

                if (1 == 1) {
                    if (nvu.exprQuantifier(whatever1) == 0 && nvu.exprQuantifier(whatever2) == 0) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
            }

            // Unary minus, fn:data and text constructors take their operand's quantifier
            // unchanged.
            if (tom_is_fun_sym_UnaryExpr(subject)) { // UNARY MINUS
                tom_get_slot_UnaryExpr_operator(subject);
                Expression e1 = tom_get_slot_UnaryExpr_expression(subject);

                if (1 == 1) {
                    return nvu.exprQuantifier(e1);
                }
            }

            if (tom_is_fun_sym_QuantifiedExpr(subject)) { // QUANTIFIEDS
                tom_get_slot_QuantifiedExpr_type(subject);
                tom_get_slot_QuantifiedExpr_variables(subject);
                tom_get_slot_QuantifiedExpr_satisfiesExpression(subject);

                if (1 == 1) {
                    // type is boolean
                    return 0;
                }
            }

            if (tom_is_fun_sym_FnData(subject)) {
                Expression arg = tom_get_slot_FnData_arg(subject);

                if (1 == 1) {
                    return nvu.exprQuantifier(arg);
                }
            }

            // Only the first declaration's result type is used. With no declared result type, the
            // quantifier is 3.
            if (tom_is_fun_sym_FunctionCall(subject)) {
                tom_get_slot_FunctionCall_name(subject);
                tom_get_slot_FunctionCall_args(subject);

                if (1 == 1) {

                    FunctionCall tmp = (FunctionCall) expr;
                    FunctionDecl[] decls = tmp.getFunctionDeclarations();

                    assert (decls != null && decls.length > 0);
                    FunctionDecl fd = decls[0];
                    assert fd != null;
                    SequenceType rt = fd.getResultType();
                    if (rt != null) {
                        return occurenceToQuantifier( rt.getOccurrenceIndicator() );
                    }
                    else {
                        return 3;
                    }

                }
            }

            /*
             * a FLWOR with a single for clause over the literal 0:
             * for $v in 0 where ... return ...
             */
            if (tom_is_fun_sym_FLWORExpr(subject)) { // FLWOR
                {
                    ExpressionList vars1 = tom_get_slot_FLWORExpr_vars(subject);
                    Expression whe1 = tom_get_slot_FLWORExpr_whereExpr(subject);
                    tom_get_slot_FLWORExpr_orderby(subject);
                    Expression ret1 = tom_get_slot_FLWORExpr_returnExpr(subject);

                    if (tom_is_fun_sym_ExpressionList(vars1)) {
                        if (!tom_is_empty_ExpressionList_jtExpressionList(vars1)) {
                            Expression var1 = tom_get_head_ExpressionList_jtExpressionList(vars1);
                            ExpressionList leastvars = tom_get_tail_ExpressionList_jtExpressionList(vars1);

                            // This rule fires only for exactly one clause, a for over a literal
                            // integer whose text is "0". Other forms fall through to the default
                            // of 3.
                            if (tom_is_fun_sym_ForVar(var1)) { // only valid under for
                                tom_get_slot_ForVar_name(var1);
                                Expression zero = tom_get_slot_ForVar_expr(var1);

                                if (tom_is_fun_sym_LiteralInteger(zero)) {

                                    // This compares the literal's text rather than its numeric
                                    // value.
                                    if (tom_terms_equal_String("0", tom_get_slot_LiteralInteger_value(zero))) {

                                        if (tom_is_empty_ExpressionList_jtExpressionList(leastvars)) {
                                            condition = whe1;
                                            retexpr = ret1;

                                            if (1 == 1) {

                                                int quant_retexpr = exprQuantifierFromExpr(retexpr);

                                                if (condition == null) {
                                                    return quant_retexpr;
                                                }
                                                else {
                                                    // the where clause may filter out the returned items
                                                    if (quant_retexpr == 0) {
                                                        return 1;
                                                    }
                                                    else if (quant_retexpr == 2) {
                                                        return 3;
                                                    }
                                                    else {
                                                        return quant_retexpr;
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }

                        }
                    }
                }
            }

            // An external variable takes its quantifier from its declared occurrence. A
            // declaration of type 2301 gives 0. Any other declaration gives its bound expression's
            // quantifier, or 3 when the declaration has no bound expression.
            if (tom_is_fun_sym_VarName(subject)) { // VARIABLE NAME
                tom_get_slot_VarName_name(subject);

                if (1 == 1) {
                    VarDecl decl = ((VarName) expr).getVariableDeclaration();

                    if (decl != null && decl.isExternal()) {
                        return occurenceToQuantifier( decl.getTypeDeclaration().getOccurrenceIndicator() );
                    }

                    int declType = decl.getType();
                    if (declType == 2301) {
                        return 0;
                    }
                    else {
                        Expression vexpr = decl.getExpression();

                        if (vexpr != null) {
                            return nvu.exprQuantifier(vexpr);
                        }

                        return 3;
                    }
                }
            }

            /*
             * node constructors yield a single node
             */
            if (tom_is_fun_sym_CompElemConstructor(subject)) {
                tom_get_slot_CompElemConstructor_name(subject);
                tom_get_slot_CompElemConstructor_expression(subject);

                if (1 == 1) {
                    return 0;
                }
            }
            if (tom_is_fun_sym_CompTextConstructor(subject)) {
                {
                    Expression expression = tom_get_slot_CompTextConstructor_expression(subject);

                    if (1 == 1) {
                        return nvu.exprQuantifier(expression);
                    }
                }
            }
            if (tom_is_fun_sym_CompDocConstructor(subject)) {
                {
                    tom_get_slot_CompDocConstructor_expression(subject);

                    if (1 == 1) {
                        return 0;
                    }
                }
            }
            if (tom_is_fun_sym_CompAttrConstructor(subject)) {
                tom_get_slot_CompAttrConstructor_name(subject);
                tom_get_slot_CompAttrConstructor_expression(subject);

                if (1 == 1) {
                    return 0;
                }
            }
            if (tom_is_fun_sym_CompCommentConstructor(subject)) {
                {

                    tom_get_slot_CompCommentConstructor_expression(subject);

                    if (1 == 1) {
                        return 0;
                    }
                }
            }
            if (tom_is_fun_sym_CompPIConstructor(subject)) {
                {

                    tom_get_slot_CompPIConstructor_target(subject);
                    tom_get_slot_CompPIConstructor_characters(subject);

                    if (1 == 1) {
                        return 0;
                    }
                }
            }

            // Any expression kind not matched above gives 3.
            if (1 == 1) {
                return 3;
            }
        }

        assert false;
        return 3;
    }


    /**
     * Maps an occurrence code to a quantifier: 100 gives 1, 101 gives 3, 102 gives 2 and 103 gives
     * 0. Any other code falls back to 3.
     */
    private int occurenceToQuantifier( int occurence ) throws XQueryException {

        int quantifier = 3;

        switch ( occurence ) {
        case 100:
            quantifier = 1;
            break;
        case 101:
            quantifier = 3;
            break;
        case 102:
            quantifier = 2;
            break;
        case 103:
            quantifier = 0;
            break;
        default:
            quantifier = 3;
        }

        return quantifier;
    }

    /**
     * Joins predicates with AndExpr from the left, so [p1, p2, p3] becomes and(and(p1, p2), p3).
     * An empty list returns null. The predicates themselves become children of the new AndExpr
     * nodes.
     */
    private Expression MergePredicates( ExpressionList predicateList ) throws XQueryException {

        Expression result = null;

        if (predicateList instanceof ExpressionList) {
            if (tom_is_fun_sym_ExpressionList(predicateList)) {
                for ( ExpressionList l = predicateList; !tom_is_empty_ExpressionList_jtExpressionList(l); l = tom_get_tail_ExpressionList_jtExpressionList(l)) {
                    Expression predex = tom_get_head_ExpressionList_jtExpressionList(l);
                    tom_get_tail_ExpressionList_jtExpressionList(l);

                    if (1 == 1) {
                        if (result == null) {
                            result = predex; // no clone;
                        }
                        else {
                            result = tom_make_AndExpr( result, predex );
                        }
                    }
                }
            }
        }

        assert CheckParentsVisitor.checkExpression(result);
        return result;
    }

    /*
     * merges two ExpressionLists returning a new ExpressionList consisting of the members of both ExpressionLists.
     * 
     * @param l1 ExpressionList to precede l2
     * 
     * @param l2 ExpressionList to succeed l1
     * 
     * @return new ExpressionList consisting of the members of both ExpressionLists. Note: a null argument is
     * skipped; if both are null, null is returned.
     */
    ExpressionList MergeExpressionLists( ExpressionList l1, ExpressionList l2 ) {

        // Order is kept: l1's members come first, then l2's. A new list is built even when only
        // one argument is non-null.
        if (l1 == null && l2 == null) {
            return null;
        }

        DefaultExpressionList mergedExpressionList = new DefaultExpressionList();

        if (l1 != null) {
            mergedExpressionList.addAll(l1);
        }

        if (l2 != null) {
            mergedExpressionList.addAll(l2);
        }

        return mergedExpressionList;
    }

    /*
     * Returns true if the given QName is for a namespace declaration.
     */
    private boolean isNamespaceNode( QName qname )
    {
        // The comparison ignores case. "xmlns:a" and "XMLNS" both match, but "a:xmlns" does not,
        // because its prefix is present and is not xmlns.
        if ((qname.getPrefix() != null && qname.getPrefix().equalsIgnoreCase( "xmlns" )) ||
                (qname.getPrefix() == null && qname.getLocalPart().equalsIgnoreCase( "xmlns" )) ) 
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the cached collection for name, looking first by name and then in the map keyed by
     * schema type name. Repeated calls with the same name return the same instance.
     */
    private InlinedCollection inLineCollections( String name ) throws XQueryException 
    {

        InlinedCollection col = ( InlinedCollection ) inlinedCollectionMap.get( name );

        if (col == null) 
        {
            col = ( InlinedCollection ) inlinedCollectionMapBySchemaType.get( name );

            if (col == null) 
            {

                col = new InlinedCollection( name, this );

                // A new collection is registered under both its name and its metadata type name. A
                // later lookup by either key will then find it.
                inlinedCollectionMap.put( name, col );
                inlinedCollectionMapBySchemaType.put( col.getMetadataTypeName(), col );

                // Only newly created collections get this flag set to false; cached ones keep
                // whatever flag they already have.
                col.setMainFLWORVarCloneNecessary( false );
            }
        }

        return col;
    }
}
