package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.extractor.algebra.nodes.Attribute;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.LitBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunctionAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpExists;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpMinus;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCompare;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfExtractPartFromDate;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class visits an XQuery expression tree and 
 * generates algebra nodes for Sql generation
 */
public class GenerateAlgebraVisitor extends NotSupportedExpressions
{

    // static constants
    private static XQType SQLROWTYPE =  XQType.createSQlRowType();
    /**
     * DateFormat is the shape checked before the xs:date cast. It allows an optional minus, a year
     * of four or more digits, then a two-digit month and day. The trailing + after each count
     * makes the quantifier possessive, which with fixed counts does not change what matches.
     */
    private static final Pattern DateFormat = Pattern.compile("-?[0-9]{4,}+-[0-9]{2}+-[0-9]{2}");
    /**
     * A date as in DateFormat, a 'T', a two-digit hour, minute and second, then an optional
     * fraction of any length. No time-zone part is allowed by the pattern.
     */
    private static final Pattern DateTimeFormat = Pattern.compile("-?[0-9]{4,}+-[0-9]{2}+-[0-9]{2}+T[0-9]{2}+:[0-9]{2}+:[0-9]{2}+(\\.[0-9]+)?"); //xs:dateTime
    /**
     * A two-digit hour, minute and second with an optional fraction of any length. No time-zone
     * part is allowed by the pattern.
     */
    private static final Pattern TimeFormat = Pattern.compile("[0-9]{2}+:[0-9]{2}+:[0-9]{2}+(\\.[0-9]+)?"); //xs:time

    // stack used to return algebra trees from visits
    private UnsynchronizedStack _returnStack= null;

    //-----------------------------------------------------------------------------------------------------
    /**
     * Utility function that returns the predicate for controling if a field is not null 
     * @param e the expression to check
     * @param isNullCheck selects the predicate (true) or its negation (false)
     * @param mergeFun true to add the not-null predicate directly to the projections of a merge
     * @return The predicate expression
     * @throws XQueryException
     */
    public static Expression getNotNullPred(Expression e, boolean isNullCheck, boolean mergeFun)
                                    throws XQueryException
    {
            // Optimization when expression can be locally detected as nullable or not
            switch (e.getExpressionKind()) {
                    // An attribute whose definition is null or declared nullable falls out of this
                    // switch to the general test further down. Only a source proven non-nullable
                    // yields a constant.
                    case 3: { // attribute expression
                            Expression eAttrDef = ((AttributeExpression) e).getUnderlyingExpr();
                           
                            if (eAttrDef != null) {
                                    switch (eAttrDef.getExpressionKind()) {
                                            case 1: { // column attribute
                                                    boolean nullable = ((Attribute) eAttrDef).getAttributeMetaData().getType().getNullable();
                                                    if (!nullable) {
                                                            if (isNullCheck)
                                                                    return new LitBoolean(true);
                                                            else
                                                                    return new LitBoolean(false);
                                                    }
                                                    break;
                                            }
                                            case 32: { // temporary table attribute
                                                    boolean nillable = 
                                                            Quantifier.nillable(
                                                                ((TempTableAttribute) eAttrDef).getTempTable().getExternalVariable().getXQuantifier());

                                                    if (!nillable) {
                                                            if (isNullCheck)
                                                                    return new LitBoolean(true);
                                                            else
                                                                    return new LitBoolean(false);
                                                    }
                                                    break;
                                            }
                                            case 47: { // table function attribute
                                                    boolean nillable = 
                                                    	((TableFunctionAttribute) eAttrDef).getAttributeMetaData().getType().getNullable();

                                                    if (!nillable) {
                                                            if (isNullCheck)
                                                                    return new LitBoolean(true);
                                                            else
                                                                    return new LitBoolean(false);
                                                    }
                                                    break;
                                            }
                                    }
                            }
                    }
                    break;

                    case 45: { // bind marker
                            boolean nillable = 
                            	Quantifier.nillable(
                            			((BindMarker) e).getExternalVariable().getXQuantifier());

                            if (!nillable) {
                                    if (isNullCheck)
                                            return new LitBoolean(true);
                                    else
                                            return new LitBoolean(false);
                            }
                            break;
                    }
                    // Only the JDBC escape value 1 is treated as never null. Other escapes take
                    // the general path.
                    case 123: { // JDBC escape
                            if (((JdbcEscape) e).getJdbcEscape() == 1) {
                                    if (isNullCheck)
                                            return new LitBoolean(true);
                                    else
                                            return new LitBoolean(false);
                            }
                            break;
                    }
                    case 101: // cast: check the cast operand
                    		return (getNotNullPred(((XfCast) e).getExpression(), isNullCheck, mergeFun));

                    // For binary operators the combining operator is switched together with
                    // isNullCheck. The negated form is then the De Morgan dual of the positive
                    // one, not a negation wrapped around it.
                    case 9:
                    case 10:
                    case 11:
                    	// binary operators: combine the predicates of both operands
                    	return (createBinOpBoolean(isNullCheck ? 0 : 1,
                    			getNotNullPred(((BinaryOperator) e).getLeftOperand(), isNullCheck, mergeFun),
                    			getNotNullPred(((BinaryOperator) e).getRightOperand(), isNullCheck, mergeFun))
                    			);

                    case 15: {
                    	// CASE WHEN c1 THEN x ELSE y
                       	Expression ifThenPred = getNotNullPred(((IfThenElse) e).getThen(), isNullCheck, mergeFun);
                        // The condition is cloned for each of its two uses, so the built predicate
                        // shares no node with e or between its branches. The condition guards the
                        // then-predicate and its negation guards the else-predicate, so only the
                        // branch taken decides the result.
                        ifThenPred = createBinOpBoolean(0,
                        		((IfThenElse) e).getIf().cloneExpression(),
                        		ifThenPred);
                            		
                        Expression ifElsePred = getNotNullPred(((IfThenElse) e).getElse(), isNullCheck, mergeFun);

                        return (createBinOpBoolean(1,
                        		ifThenPred,
                        		createBinOpBoolean(0,
                        				createUnOpNot(((IfThenElse) e).getIf().cloneExpression()),
                        				ifElsePred))
                        		);
                    }
                         
                    case 17:
                    case 18:
                    case 41:
                    case 42:
                    case 44:
                            // never null
                            if (isNullCheck)
                                    return new LitBoolean(true);
                            else
                                    return new LitBoolean(false);
                    case 23: {
                    	// always null
                    	if (isNullCheck)
                            return new LitBoolean(false);
                    	else
                            return new LitBoolean(true);
                	}
                    // These kinds are null exactly when their operand is null, so the check moves
                    // to the operand.
                    case 31:
                    case 40:
                    case 43:
                            // unary operators: check the operand
                            return getNotNullPred(((UnaryOperator) e).getOperand(), isNullCheck, mergeFun);

                    // These function kinds return here, before the XFunction block below, so they
                    // never get the default non-nullable treatment.
                    case 109:
                    case 110:
                    case 111:
                    case 116:
                    case 136:
                    case 137:
                            // functions that are null only when their first argument is null
                            return getNotNullPred(((XFunction) e).getArgument(0), isNullCheck, mergeFun);
            }        

            // Only kinds not resolved by the switch above reach this point. Any XFunction other
            // than kinds 132 and 140 is then treated as never null.
            if (e instanceof XFunction) {
                    // Optimization: most function calls cannot produce null values.
                    // Mark a function as non-nullable so we don't null check it
                    boolean nonNullable = true;
                    
                    switch (e.getExpressionKind()) {
                            // A generic SQL function is nullable unless it wraps a function call
                            // (kind 32) whose result occurrence indicator is 102 or 103. Only the
                            // first function declaration is consulted.
                            case 132: {
                                    nonNullable = false;
                                    com.ellefen.xquery.expr.Expression funCall =
                                            ((DfSqlGenericFunction) e).getXExpression();

                                    if (funCall.getExpressionKind() == 32) {
                                            int occurrenceIndicator =
                                            		((com.ellefen.xquery.expr.FunctionCall) funCall).getFunctionDeclarations()[0]
                                                                      .getResultType().getOccurrenceIndicator();
                                            nonNullable = (occurrenceIndicator == 102 || occurrenceIndicator == 103);
                                    }
                                    break;
                            }

                            case 140:
                                    nonNullable = false;
                                    break;
                    }

                    // A non-nullable function turns into a constant, so no null test is generated
                    // for it.
                    if (nonNullable) {
                            if (isNullCheck)
                                    return new LitBoolean(true);
                            else
                                    return new LitBoolean(false);
                    }
            }

            UnaryAtomicOp returnedAlg = null;
            // Scalar expressions are tested with UnOpIsNull on a clone. Anything else goes through
            // the kind switch below and is wrapped in UnOpExists.
            if (Expression.IsExpression(e)) {
                    returnedAlg = new UnOpIsNull(e.cloneExpression(), isNullCheck);
            } 
            else 
            {
                    Expression eNotNullPredOp = null;
                    switch (e.getExpressionKind()) {
                            case 7: {
                                   // null check function: need to clone and convert
                                    if (mergeFun) {
                                            // With mergeFun the original merge is changed in
                                            // place. Each of its projections gets a not-null
                                            // predicate added, and the check itself becomes a
                                            // constant. Callers passing mergeFun as true must
                                            // expect e to be altered.
                                            List mergedExprs = ((BinOpMerge) e).getAllUnOpProjects();

                                            for (int i = 0, ub = mergedExprs.size(); i < ub; i++) {
                                                    addNotNullPredicate((UnOpProject) mergedExprs.get(i));
                                            }

                                            return (
                                            		isNullCheck ? 
                                            				new LitBoolean(true) : 
    														new LitBoolean(false)
    												);
                                    }

                                    // Without mergeFun the merge is cloned first, so overwriting
                                    // the projections below leaves the caller's tree untouched.
                                    eNotNullPredOp = e.cloneExpression();
                               
                                    // Every projection of the cloned merge has item 0 replaced
                                    // with LitGeneric(2), not just the first one.
                                    List obsoleteExprs = ((BinOpMerge) eNotNullPredOp).getAllUnOpProjects();

                                    for (int i = 0, ub = obsoleteExprs.size(); i < ub; i++) {
                                            ((UnOpProject) obsoleteExprs.get(i)).setItemForceRename(0, new LitGeneric(2));
                                    }
                                    break;
                            }
                            case 35: {
                            	UnOpProject eUnOpProject = ((UnOpProject) e);
                              
	                            // For a projection from the dummy table the test is made on item 0
	                            // itself, not through an existence check. It is combined with any
	                            // restrict conditions found directly beneath the projection.
	                            if (eUnOpProject.isUnOpProjectFromDummyTable()) {
	                                                                
		                            Expression eRestrictPred = null;
		                            	Expression eUnOpProjectOp = eUnOpProject.getOperand();
		                                // Only a restrict directly under the projection
		                                // contributes. A null or empty parameter list leaves
		                                // eRestrictPred null, and the item's predicate is returned
		                                // unchanged.
		                                if (eUnOpProjectOp.getExpressionKind() == 37) {
		                                	// restrict parameter list may be null
		                                	List restrictParameterList = ((UnOpRestrict) eUnOpProjectOp).getParameterList();
		                                	
		                                	if ( (restrictParameterList != null) &&
		                                		(restrictParameterList.size() != 0) ) {
		                                		// The restrict parameters are cloned before being
		                                		// combined, so the new predicate shares no nodes
		                                		// with e.
		                                		eRestrictPred = AlgebraTools.createAndOfList(
		                                				AlgebraTools.cloneExprList(restrictParameterList)
		                                				);
		                                	}
		                                }
	                                
	                                // The recursion keeps the same isNullCheck and mergeFun, so a
	                                // merge nested in item 0 may still be altered in place.
	                                Expression result = getNotNullPred((Expression) (eUnOpProject.getItemList()).get(0), isNullCheck, mergeFun);
	                                
	                                if (eRestrictPred == null) {
	                                        return (result);
	                                }

	                                // For the negated form the restrict predicate is negated and
	                                // the combining operator switched, mirroring how the positive
	                                // form combines them.
	                                if (!isNullCheck) {
		                                eRestrictPred = createUnOpNot(eRestrictPred);
		                            }

		                            return (createBinOpBoolean(isNullCheck ? 0 : 1, eRestrictPred, result));
	                            }

	                            // Any other projection is cloned and item 0 replaced with
	                            // LitGeneric(2), as for merges, before being wrapped in UnOpExists
	                            // below.
	                            UnOpProject eProjectCopy = (UnOpProject) eUnOpProject.cloneExpression();
	                            eProjectCopy.setItemForceRename(0, new LitGeneric(2)); // renaming to null value
	                            eNotNullPredOp = eProjectCopy;
	                            break;
                        	}

                            case 36: {
                            	// A new projection is built over a clone of the operand only. The
                            	// renaming vector of e is not carried over.
                            	eNotNullPredOp = new UnOpProject(((UnOpProject) e).getOperand().cloneExpression(), // do not clone renaming vector
                                        new LitGeneric(2), ((UnOpProject) e).getGenerationContext()); // renaming to null value                        
	                            break;
                        	}
                            
                            // Reaching here is unexpected. With assertions enabled this fails.
                            // Without them, e itself, not a clone, ends up inside the UnOpExists.
                            default: {
                            		assert (false);
                            		eNotNullPredOp = e;
                            }
                    }
                    
                    // UnOpExists receives !isNullCheck, while UnOpIsNull above receives
                    // isNullCheck unchanged. The two constructors take the flag in opposite
                    // senses.
                    returnedAlg = new UnOpExists(eNotNullPredOp, !isNullCheck );
            }
            
            return (returnedAlg);
    }

   //-----------------------------------------------------------------------------------------------------
    public void visit(AdditiveExpr e)
                    throws XQueryException
    {
            // Both operands are translated before the arithmetic node is built, left first and
            // then right.
            Expression left = null;
            left = translate(e.getLeftHandSide());
            Expression right = null;
            right = translate(e.getRightHandSide());
            int op = HelperConstants.TranslateAdditiveOperator(e.getOperator());
            BinOpArithmetic retAlgebra = new BinOpArithmetic(op, left, right);
            // _returnStack starts out null and must be set before any visit pushes to it. The
            // pushed node is left for the caller to take.
            _returnStack.push(retAlgebra);
    }
    
    
	// ------------------------------------------------------------------------------
	/**
     * Processes the expressions
     * 
     * @param e the multiplicative expression
     * @throws XQueryException
     */
    public void visit(MultiplicativeExpr e)
                    throws XQueryException
    {
            Expression left = null;
            left = translate(e.getLeftHandSide());
            Expression right = null;
            right = translate(e.getRightHandSide());
            // Multiplicative operators go through their own mapping in HelperConstants, separate
            // from the additive one.
            int op = HelperConstants.TranslateMultiplicativeOperator(e.getOperator());
            BinOpArithmetic retAlgebra = new BinOpArithmetic(op, left, right);
            _returnStack.push(retAlgebra);
    }

    
	// ------------------------------------------------------------------------------
	public void visit(UnaryExpr e)
	                throws XQueryException
	{
	        // Any operator other than 801 leaves the operand's translation unchanged and pushes it
	        // as is.
	        Expression result = translate(e.getExpression());
	        if (e.getOperator() == 801) // unary minus
	                result = new UnOpMinus(result);
	        _returnStack.push(result);
	}

    
   // ------------------------------------------------------------------------------------------------------
   public void visit(FunctionCall e)
                    throws XQueryException
    {
            // arg is shared by the built-in cases that build their node inline.
            List arg = null;

            // Built-in branches end by tagging the top of _returnStack with e. So every built-in
            // case must push exactly its own result, or the tag lands on the wrong node. The
            // non-built-in branches do no such tagging.
            if (!e.isBuiltInFunction()) {
                    String namespaceURI = e.getName().getNamespaceURI();

                    if (namespaceURI.equals("http://www.datadirect.com/xquery/sql-adaptor")) {
                    	    String localName = e.getName().getLocalPart();
    	
	                        // Local names in this namespace are matched exactly and
	                        // case-sensitively. An unknown name is still accepted as a table
	                        // function when its type matches SQLROWTYPE.
	                        if (localName.equals("table"))
	                                visitFcTable(e);
	                        else if (localName.equals("col"))
	                                visitFcCol(e);
	                        else if (localName.equals("extvar"))
	                                visitFcExtVar(e, null);
	                        else if (localName.equals("sortGroup"))
	                                visitFcSortGroup(e);
	                        else if (localName.equals("keyVal"))
	                                visitFcKeyVal(e);
	                        else if (localName.equals("extKeyVal"))
	                                visitFcExtKeyVal(e, null);
	                        else if (localName.equals("extVarInstance"))
	                                visitFcExtVarInstance(e);
	                        else if (localName.equals("extVarInstances"))
	                                visitFcExtVarInstances();
	                        else if (localName.equals("xmlcol"))
	                                visitFcXMLCol(e);
	                        else if (localName.equals("ifNull"))
	                                visitFcIfNull(e);
	                        else if (localName.equals("xmlquery"))
	                                visitFcXmlQuery(e);
	                        else if (localName.equals("xmlagg"))
	                                visitFcXMLAgg(e);
	                        else if (XQType.typeMatch(e.getXQType(), SQLROWTYPE))
	                        	visitFcTableFunction(e);
	                        else notSupported(e);
                    } else if (namespaceURI.equals("http://www.datadirect.com/xquery/sql-function"))
                            visitFcEllefenGenericFunction(e, false);
                    else if (namespaceURI.equals("http://www.datadirect.com/xquery/sql-jdbc-escape-function"))
                            visitFcEllefenGenericFunction(e, true);
                    else
                            notSupported(e);
            } else {
                    // Handling of builtin functions
                    switch (e.getBuiltInFunction()) {
            		case 50004:
                        visitFcEllefenDecimal(translateAndAtomize(e.getArguments()));
                        break;

                    case 50021:
                        visitFcEllefenLTrim(translateAndAtomize(e.getArguments()));
                        break;

                    case 50024:
                        visitFcEllefenRTrim(translateAndAtomize(e.getArguments()));
                        break;

                    case 50036:
                    case 50037:
                    case 50038:
                    case 50039:
                    case 50040:
                    case 50041:
                    case 50042:
                    case 50043:
                    case 50044:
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
                    case 50077:
                    case 50078:
                        notSupported(e);
                        break;

                    case 50045:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(39));
                        break;
                        
                    case 50046:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(21));
                        break;

                    case 50047:
                    	checkArgumentCast(e, DateFormat);
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(32));
                        break;

                    case 50048:
                    	checkArgumentCast(e, DateTimeFormat);
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(31));
                        break;

                    case 50050:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(14));
                        break;

                    case 50051:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(13));
                        break;

                    case 50053:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(12));
                        break;

                    case 50059:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(41));
                        break;

                    case 50060:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(19));
                        break;

                    case 50061:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(15));
                        break;

                    case 50063:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(18));
                        break;

                    case 50069:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(20));
                        break;

                    case 50070:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(2));
                        break;

                    case 50071:
                    	checkArgumentCast(e, TimeFormat);
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(33));
                        break;

                    case 50080:
                        visitFcAbs(translateAndAtomize(e.getArguments()));
                        break;

                    case 50081:
                    case 50082:
                    case 50083:
                    case 50102:
                    case 50119:
                    case 50137:
                    case 50141:
                    case 50165:
                    case 50178:
                    case 50179:
                    case 50180:
                    case 50189:
                        notSupported(e);
                        break;

                    case 50084:
                        // The integer passed to visitFcAggregate selects the aggregate. Aggregate
                        // arguments are translated but not atomized.
                        visitFcAggregate(e, 0, translate(e.getArguments()));
                        break;

                    case 50085:
                    case 50108:
                    case 50147:
                    case 50169:
                        notSupported(e);
                        break;

                    case 50086:
                        illegalExpression(e);
                        break;

                    case 50087:
                        visitFcCeiling(translateAndAtomize(e.getArguments()));
                        break;

                    case 50089:
                    case 50172:
                        notSupported(e);
                        break;

                    case 50090:
                        illegalExpression(e);
                        break;

                    case 50091:
                    {
                        // The atomized argument list goes to XfCompare whole, with no dedicated
                        // visit method.
                        arg = translateAndAtomize(e.getArguments());
                        _returnStack.push(new XfCompare(arg));
                        break;
                    }

                    case 50092:
                        visitFcConcat(e);
                        break;

                    case 50093:
                        visitFcContains(translateAndAtomize(e.getArguments()));
                        break;

                    case 50094:
                        visitFcAggregate(e, 1, translate(e.getArguments()));
                        break;

                    case 50095:
                        visitFcCurrentDate(translate(e.getArguments()));
                        break;

                    case 50096:
                        visitFcCurrentDateTime(translate(e.getArguments()));
                        break;

                    case 50097:
                        visitFcCurrentTime(translate(e.getArguments()));
                        break;

                    case 50098:
                        illegalExpression(e);
                        break;

                    case 50099:
                        visitFcDateTime(translateAndAtomize(e.getArguments()));
                        break;

                    // All these built-ins map to XfExtractPartFromDate keyed by the built-in code.
                    // Only the first argument is used, and it is translated but not atomized.
                    case 50100:
                    case 50101:
                    case 50118:
                    case 50120:
                    case 50136:
                    case 50138:
                    case 50139:
                    case 50140:
                    case 50164:
                    case 50166:
                    case 50187:
                    case 50188:
                    {
                        arg = translate(e.getArguments());
                        _returnStack.push(new XfExtractPartFromDate(
                            e.getBuiltInFunction(),
                            (Expression) arg.get(0)));
                        break;
                    }

                    case 50103:
                        notSupported(e);
                        break;

                    case 50104:
                    case 50123:
                    case 50129:
                    case 50153:
                        notSupported(e);
                        break;

                    case 50105:
                        visitFcDistinctValues(e, translateAndAtomize(e.getArguments()));
                        break;

                    case 50106:
                    case 50121:
                    case 50122:
                        notSupported(e);
                        break;

                    case 50109:
                        visitFcEmpty(translate(e.getArguments()));
                        break;

                    case 50110:
                    case 50113:
                    case 50127:
                    case 50170:
                        notSupported(e);
                        break;

                    case 50111:
                        visitFcEndsWith(translateAndAtomize(e.getArguments()));
                        break;

                    case 50112:
                        notSupported(e);
                        break;

                    case 50114:
                    case 50125:
                    case 50152:
                    case 50190:
                        notSupported(e);
                        break;

                    case 50115: 
                        visitFcExists(translate(e.getArguments()));
                        break;

                    case 50116:
                        visitFcFalse(translate(e.getArguments()));
                        break;

                    case 50117:
                        visitFcFloor(translateAndAtomize(e.getArguments()));
                        break;

                    case 50124:
                    case 50131:
                    case 50144:
                    case 50145:
                        notSupported(e);
                        break;

                    case 50126:
                    case 50156:
                    case 50160:
                    case 50173:
                    case 50185:
                        notSupported(e);
                        break;

                    case 50128:
                    case 50130:
                    case 50142:
                    case 50143:
                    case 50151:
                    case 50159:
                    case 50161:
                        notSupported(e);
                        break;

                    case 50132:
                        visitFcLowerCase(translateAndAtomize(e.getArguments()));
                        break;

                    case 50133:
                    case 50181:
                        notSupported(e);
                        break;

                    case 50134:
                        visitFcAggregate(e, 2, translate(e.getArguments()));
                        break;

                    case 50135:
                        visitFcAggregate(e, 3, translate(e.getArguments()));
                        break;

                    case 50148:
                        notSupported(e);
                        break;

                    case 50149:
                        notSupported(e);
                        break;

                    case 50150:
                        visitFcNot(e, translate(e.getArguments()));
                        break;

                    case 50157:
                        visitFcReplace(translateAndAtomize(e.getArguments()));
                        break;

                    case 50158:
                        notSupported(e);
                        break;

                    case 50162:
                        visitFcRound(translateAndAtomize(e.getArguments()));
                        break;

                    case 50163:
                        notSupported(e);
                        break;

                    case 50167:
                        visitFcStartsWith(translateAndAtomize(e.getArguments()));
                        break;

                    case 50171:
                    	visitFcStringLength(translateAndAtomize(e.getArguments()));
                        break;
                        
                    case 50174:
                        visitFcSubstring(translateAndAtomize(e.getArguments()));
                        break;

                    case 50175:
                        visitFcSubstringAfter(translateAndAtomize(e.getArguments()));
                        break;	                        

                    case 50176:
                        visitFcSubstringBefore(translateAndAtomize(e.getArguments()));
                        break;	                        

                    case 50177:
                        visitFcAggregate(e, 4, translate(e.getArguments()));
                        break;

                    case 50182:
                        notSupported(e);
                        break;

                    case 50183:
                        visitFcTranslate(translateAndAtomize(e.getArguments()));
                        break;

                    case 50184:
                        visitFcTrue(translate(e.getArguments()));
                        break;

                    case 50186:
                        visitFcUpperCase(translateAndAtomize(e.getArguments()));
                        break;

                    default:
                        notSupported(e);
                        break;
                    }
                    ((Expression) _returnStack.peek()).setXExpression(e);
            }
    }

    
}
