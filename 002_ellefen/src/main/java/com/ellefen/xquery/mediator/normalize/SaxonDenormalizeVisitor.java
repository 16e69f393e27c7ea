package com.ellefen.xquery.mediator.normalize;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.NamespaceContextImpl;
import com.ellefen.xquery.NamespaceScopeVisitor;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CastableExpr;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.StepExpr;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.algebra.ExprUtil;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.LogTimer;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * A "denormalizing" expression substitution visitor: it turns normalized
 * expressions back into a more compact form, for instance
 * <p>
 * { for $x in source return $x } --> source
 * <p>
 * { let $x := source return $x } --> source
 * <p>
 * { for $x in source where cond($x) return $x } --> source[cond(.)]
 * <p>
 * Where clauses are moved into predicates of for variables, let variables
 * are inlined and dependent path expressions are merged.
 */
public class SaxonDenormalizeVisitor extends TomBaseSubstitutionVisitor {

	private static final Object TOM_EXPRESSION = new String("E").intern();
	private static final Object TOM_EXPRESSION_LIST = new String("L").intern();
	private String tomBuiltInFunctionCallNamePrefix = null;

	/**
	 * Null-safe equality; two nulls compare equal.
	 */
	private static boolean cmpFunSym(final Object o1, final Object o2) {
		if (o1 == null && o2 == null) {
			return (true);
		}
		if (o1 == null || o2 == null) {
			return (false);
		}
		return (o1.equals(o2));

	}

	/**
	 * Inserts at the front of head, changing and returning that same list.
	 */
	private static ExpressionList addList(final ExpressionList head, final Expression tail) {
		head.add(0, tail);
		return (head);
	}

	protected void setBuiltInFunctionCallNamePrefix(final String prefix) {
		tomBuiltInFunctionCallNamePrefix = prefix;
	}

	protected FunctionCall tomCreateBuiltInFunctionCall(final int functionIndex, final ExpressionList args) {
		FunctionCall fc = StaticContext.createBuiltInFunctionCall(functionIndex, args);
		// A set prefix replaces the one the created name carries; null leaves it unchanged.
		if (tomBuiltInFunctionCallNamePrefix != null) {
			fc.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
		}
		return (fc);
	}

	/**
	 * @return true, iff the expression (or the last step of a path
	 *         expression) delivers its result in forward document order
	 */
	protected boolean isForwardDocumentOrder(Expression expr) {
		assert (expr != null);

		// For a path only the last step decides; an empty step list falls through and counts as
		// forward.
		if (tom_is_fun_sym_PathExpr(expr)) {
			ExpressionList steps = tom_get_slot_PathExpr_steps(expr);
			if (tom_is_fun_sym_ExpressionList(steps) && !tom_is_empty_ExpressionList_jtExpressionList(steps)) {
				return isForwardDocumentOrder(steps.get(steps.size() - 1));
			}
		}
		if (tom_is_fun_sym_AxisStep(expr)) {
			int axis = tom_get_slot_AxisStep_axis(expr);
			// Only these five axis codes count as forward; every other axis step does not.
			return axis == 1102 || axis == 1100 || axis == 1101 || axis == 1104 || axis == 1103;
		}
		// Any expression that is neither a path nor an axis step is treated as forward.
		return true;
	}

	static boolean isXQMInputFunction(Expression expr) {
		if (expr == null) {
			return false;
		}
		if (expr.getExpressionKind() == Expression.FUNCTION_CALL) {
			FunctionCall fc = (FunctionCall) expr;
			switch (fc.getBuiltInFunction()) {
				// A call that is not built in qualifies only when it is native and its static type
				// is a node type.
				case -1:
					return fc.isNative() && fc.getXQTypeOrNone().isNode();
				case BuiltInFunctions.ELLEFEN_HTTP_DELETE:
				case BuiltInFunctions.ELLEFEN_HTTP_GET:
				case BuiltInFunctions.ELLEFEN_HTTP_HEAD:
				case BuiltInFunctions.ELLEFEN_HTTP_OPTIONS:
				case BuiltInFunctions.ELLEFEN_HTTP_POST:
				case BuiltInFunctions.ELLEFEN_HTTP_PUT:
				case BuiltInFunctions.ELLEFEN_HTTP_TRACE:
				case BuiltInFunctions.FN_COLLECTION:
				case BuiltInFunctions.FN_DOC:
					return true;
				default:
					return false;
			}
		}
		// Otherwise only a kind-71 expression that is a node-typed external variable or the ellefen
		// context item qualifies.
		return expr.getExpressionKind() == Expression.VAR_NAME
			&& (ExprUtil.isExtVarNodeType((VarName) expr) || ExprUtil.isElleFenContextItem((VarName) expr));
	}

	static boolean isXQMSQLUpdateFunction(Expression expr) {
		if (expr == null) {
			return false;
		}
		if (expr.getExpressionKind() == Expression.FUNCTION_CALL) {
			return XQMSQLUpdateFunction((FunctionCall) expr);
		}
		return false;
	}

	static boolean XQMSQLUpdateFunction(FunctionCall fc) {
		if (fc == null) {
			return false;
		}
		return fc.isSQLUpdate();
	}

	static boolean isXQMInputFunctionArgument(int function, Expression expr) {
		if (expr == null) {
			return false;
		}
		switch (expr.getExpressionKind()) {
			// Any kind-71 argument is accepted; a string literal is accepted only for the listed
			// functions.
			case Expression.VAR_NAME:
				return true;
			case Expression.LITERAL:
				return (function == 50106 || function == 50090 || function == 50011 || function == 50012
					|| function == 50013 || function == 50014 || function == 50016 || function == 50015
					|| function == 50017) && ((Literal) expr).isString();
			default:
				return false;
		}
	}

	static boolean isXQMAlgebraExpression(Expression expr) {
		if (expr == null) {
			return false;
		}
		switch (expr.getExpressionKind()) {
			// Kind 29 counts unless it consists only of literals; isXQMSimpleExpression accepts
			// those instead.
			case Expression.EXPR:
				return !ExprUtil.isLiteralOrSequenceOfLiterals(expr);
			case Expression.FLWOR_EXPR:
			case Expression.IF_EXPR:
			case Expression.QUANTIFIED_EXPR:
			case Expression.TRANSFORM_EXPR:
			case Expression.WINDOW_CLAUSE:
				return true;
			case Expression.PATH_EXPR:
				// A path counts when its first step is an input function; the path must have at
				// least one step.
				return isXQMInputFunction(((PathExpr) expr).getSteps().get(0));
			default:
				return false;
		}
	}

	static boolean isXQMSimpleExpression(Expression expr) {
		if (expr == null) {
			return false;
		}
		switch (expr.getExpressionKind()) {
			case Expression.ADDITIVE_EXPR:
			case Expression.AND_EXPR:
			case Expression.ANY_KIND_TEST:
			case Expression.ATTRIBUTE_TEST:
			case Expression.AXIS_STEP:
			case Expression.CAST_EXPR:
			case Expression.CASTABLE_EXPR:
			case Expression.COMMENT_TEST:
			case Expression.COMPARISON_EXPR:
			case Expression.CONTEXT_ITEM_EXPR:
			case Expression.DOCUMENT_TEST:
			case Expression.ELEMENT_TEST:
			case Expression.INSTANCEOF_EXPR:
			case Expression.INTERSECT_EXCEPT_EXPR:
			case Expression.MULTIPLICATIVE_EXPR:
			case Expression.NAME_TEST:
			case Expression.OR_EXPR:
			case Expression.PI_TEST:
			case Expression.RANGE_EXPR:
			case Expression.TEXT_TEST:
			case Expression.TREAT_EXPR:
			case Expression.UNARY_EXPR:
			case Expression.UNION_EXPR:
			case Expression.LITERAL:
				return true;
			case Expression.EXPR:
				if (ExprUtil.isLiteralOrSequenceOfLiterals(expr)) {
					return true;
				}
				break;
			case Expression.FILTER_EXPR:
				// A filter is simple only when it filters a kind-71 expression.
				return ((FilterExpr) expr).getExpression().getExpressionKind() == Expression.VAR_NAME;
			case Expression.FUNCTION_CALL:
				return !isXQMInputFunction((FunctionCall) expr);
			case Expression.PATH_EXPR:
				// A path is simple only when its first step has kind 6 or 71 and ExprUtil reports
				// it as neither a node-typed external variable nor the context item.
				switch (((PathExpr) expr).getSteps().get(0).getExpressionKind()) {
					case Expression.AXIS_STEP:
					case Expression.VAR_NAME:
						return !ExprUtil.isExtVarNodeType(expr) && !ExprUtil.isElleFenContextItem(expr);
					default:
						return false;
				}
			case Expression.VAR_NAME:
				return !ExprUtil.isExtVarNodeType(expr) && !ExprUtil.isElleFenContextItem(expr);
			default:
				break;
		}
		return false;
	}

	static boolean isXQMConstructorItem(Expression expr) {
		if (expr == null) {
			return false;
		}
		return isXQMConstructorContent(expr) || isXQMCompConstructor(expr) || isXQMDirConstructor(expr)
			|| expr.getExpressionKind() == Expression.EXPR;
	}

	static boolean isXQMConstructorName(Expression expr) {
		if (expr == null) {
			return false;
		}
		switch (expr.getExpressionKind()) {
			case Expression.QNAME:
			case Expression.VAR_NAME:
			case Expression.LITERAL:
				return true;
			default:
				return false;
		}
	}

	static boolean isXQMConstructorContent(Expression expr) {
		if (expr == null) {
			return false;
		}
		switch (expr.getExpressionKind()) {
			case Expression.VAR_NAME:
			case Expression.LITERAL:
				return true;
			default:
				return false;
		}
	}

	static boolean isXQMCompConstructor(Expression expr) {
		if (expr == null) {
			return false;
		}
		switch (expr.getExpressionKind()) {
			case Expression.COMP_ATTR_CONSTRUCTOR:
			case Expression.COMP_COMMENT_CONSTRUCTOR:
			case Expression.COMP_DOC_CONSTRUCTOR:
			case Expression.COMP_ELEM_CONSTRUCTOR:
			case Expression.COMP_TEXT_CONSTRUCTOR:
			case Expression.COMP_PI_CONSTRUCTOR:
				return true;
			default:
				return false;
		}
	}

	static boolean isXQMDirConstructor(Expression expr) {
		if (expr == null) {
			return false;
		}
		switch (expr.getExpressionKind()) {
			case Expression.DIR_COMMENT_CONSTRUCTOR:
			case Expression.DIR_ELEM_CONSTRUCTOR:
			case Expression.DIR_PI_CONSTRUCTOR:
				return true;
			default:
				return false;
		}
	}

	static boolean isNestedInXQMConstructor(Expression expr) {
		assert (expr != null);
		// Kind-29 ancestors that are constructor items are passed through, and the first other
		// ancestor decides. A constructor item there gives true; a non-item ancestor or reaching
		// the root gives false.
		for (Expression parent = expr.getParent(); parent != null; parent = parent.getParent()) {
			if (!isXQMConstructorItem(parent)) {
				return false;
			}
			if (parent.getExpressionKind() != Expression.EXPR) {
				return true;
			}
		}
		return false;
	}

	static boolean isXQMInputPathExpr(PathExpr path) {
		if (path == null) {
			return false;
		}
		// A filter on the first step is looked through; the path must have at least one step.
		Expression firstStep = path.getSteps().get(0);
		return isXQMInputFunction(firstStep.getExpressionKind() == Expression.FILTER_EXPR ? ((FilterExpr) firstStep).getExpression()
			: firstStep);
	}

	static boolean isAtomicNumeric(XQType type) {
		assert (type != null);
		// Only occurrence codes 0 and 1 are accepted.
		int occurrence = type.getOccurrence();
		return type.isNumeric() && !type.isNode() && (occurrence == 0 || occurrence == 1);
	}

	/**
	 * Debug name of a CAN_..._FLWOR2PATH value; unknown values include the number.
	 */
	private static String canFlwor2PathExprEnum2String(int canDenorm) {
		switch (canDenorm) {
			case CAN_NOT_DENORM_FLWOR2PATH:
				return "CAN_NOT_DENORM_FLWOR2PATH";
			case CAN_DENORM_FLWOR2PATH:
				return "CAN_DENORM_FLWOR2PATH";
			case CAN_DENORM_FLWOR2PATH_COMPLETELY:
				return "CAN_DENORM_FLWOR2PATH_COMPLETELY";
			default:
				return "UNKNOWN (" + canDenorm + ")";
		}
	}

	// ========================
	// Constants
	// ========================

	private static final int CAN_NOT_DENORM_FLWOR2PATH = 0;
	private static final int CAN_DENORM_FLWOR2PATH = 1;
	private static final int CAN_DENORM_FLWOR2PATH_COMPLETELY = 2;

	private StaticContext staticContext;
	private ModuleStaticContext moduleStaticContext;
	private IsScopeSensitiveVisitor issv = new IsScopeSensitiveVisitor();
	private NeedScopeSensitivityVisitor nssv = new NeedScopeSensitivityVisitor();

	private boolean extractorDenormalizationBehaviour = false;
	private boolean preserveRootFLWOR = false;
	private boolean inlineReturnVariable = true;
	private boolean denormalizePathParts = true;
	private boolean where2Predicate = true;

	public SaxonDenormalizeVisitor() {
		super();
		// Built-in calls created through tomCreateBuiltInFunctionCall get the ellefen-fn prefix.
		setBuiltInFunctionCallNamePrefix("ellefen-fn");
	}

	public SaxonDenormalizeVisitor(boolean extractorDenormalizationBehaviour) {
		this();
		// Extractor mode keeps the three-argument call, lets SQL adaptor and update calls through
		// and skips the where-to-predicate moves.
		this.extractorDenormalizationBehaviour = extractorDenormalizationBehaviour;
	}

	public SaxonDenormalizeVisitor(boolean preserveRootFLWOR, boolean inlineReturnVariable, boolean denormalizePathParts,
			boolean where2Predicate) {
		this();
		// The four flags switch individual rewrites in visit(FLWORExpr), inlineLetVariables and
		// denormalizePathPartsInFLWOR.
		this.preserveRootFLWOR = preserveRootFLWOR;
		this.inlineReturnVariable = inlineReturnVariable;
		this.denormalizePathParts = denormalizePathParts;
		this.where2Predicate = where2Predicate;
	}

	// ========================
	// Public
	// ========================

	/**
	 * Run the denormalization visitor on the given expression
	 * 
	 * @param moduleStaticContext
	 *            the module static context
	 * @param expr
	 *            the expression to denormalize
	 */
	public Expression denormalize(ModuleStaticContext moduleStaticContext, Expression expr) throws XQueryException {
		LogTimer.start("Saxon denormalize");

		assert (moduleStaticContext != null);
		assert (expr != null);

		// The contexts are kept for the visits that follow.
		this.moduleStaticContext = moduleStaticContext;
		this.staticContext = moduleStaticContext.getStaticContext();

		// Substitution starts from the no-op namespace context.
		expr = substituteAll(NamespaceContext.NoopNamespaceContext, expr);

		LogTimer.stop();

		return (expr);
	}

	// ========================
	// Visitor
	// ========================

	/** Expression visitor implementation */
	protected void subVisit(FunctionCall fc) throws XQueryException {

		switch (fc.getBuiltInFunction()) {

		// Replace the three argument call by a ellefen-xs call on the first argument
		case BuiltInFunctions.ELLEFEN_DECIMAL:
			// In extractor mode the call is left as is.
			if (extractorDenormalizationBehaviour)
				break;
			assert (fc.nrOfArguments() == 3);
			// Only the first argument is kept; the other two are dropped, and the new call gets
			// the ellefen-xs prefix.
			FunctionCall convertedWithCollationFC = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.XS_DECIMAL,
					addList(tom_empty_list_ExpressionList(), fc.getArguments().get(0)));

			convertedWithCollationFC.getName().setPrefix("ellefen-xs");
			setSubstituteExpression(convertedWithCollationFC);
			break;

		// Remove redundant fn:data(...)
		case BuiltInFunctions.FN_DATA:

			// Early test
			if (isSubstitutionRegistered()) {
				// A substitute already registered for this call is not overwritten.
				return;
			}

			// An fn:data call whose parent qualifies below is replaced by its argument.
			if (isRedundantFnData(fc)) {
				assert (fc.nrOfArguments() == 1);
				setSubstituteExpression(fc.getArguments().get(0));

				exprChanged();
			}
			break;

		default:
			// SQLAdaptor and SQL update functions are not allowed here
			if ((fc.isSQLAdaptorExtension() || fc.isSQLUpdate()) && !extractorDenormalizationBehaviour) {
				throw new XQueryException("ME1301", MediatorMessage.Messages, fc.getName().toString());
			}
			super.subVisit(fc);
		}
	}

	/**
	 * @return true, iff the expression is a redundant fn:data(...) call with
	 *         respect to its parent
	 */
	private boolean isRedundantFnData(Expression fnDataExpr) throws XQueryException {
		assert (fnDataExpr != null);

		Expression parentExpr = fnDataExpr.getParent();
		if (parentExpr == null) {
			return (false);
		}

		boolean redundant = false;

		// The listed parent kinds always count as redundant; a missing parent or any unlisted kind
		// never does.
		switch (parentExpr.getExpressionKind()) {
		case Expression.ADDITIVE_EXPR:
		case Expression.CAST_EXPR:
		case Expression.MULTIPLICATIVE_EXPR:
		case Expression.ORDER_SPEC:
		case Expression.UNARY_EXPR:
		case Expression.COMP_ATTR_CONSTRUCTOR:
		case Expression.COMP_COMMENT_CONSTRUCTOR:
		case Expression.COMP_TEXT_CONSTRUCTOR:
		case Expression.COMP_PI_CONSTRUCTOR:
			redundant = true;
			break;

		case Expression.COMP_ELEM_CONSTRUCTOR:
			// Only the name operand qualifies, compared by identity, not the content.
			redundant = ((CompElemConstructor) parentExpr).getName() == fnDataExpr;
			break;

		case Expression.COMPARISON_EXPR:
			ComparisonExpr ce = (ComparisonExpr) parentExpr;

			// Node comparisons work on node identity, so their operand must stay a node.
			redundant = !ce.isNodeComparison();
			break;

		case Expression.FUNCTION_CALL: {

			FunctionCall fc = (FunctionCall) parentExpr;

			// Determine the argument index

			final ExpressionList args = fc.getArguments();
			final int index = args.indexOf(fnDataExpr);
			assert (index != -1);

			// Check the argument type of called functions

			FunctionDecl[] funs = fc.getFunctionDeclarations();
			// Without function declarations the call keeps fn:data.
			if (funs == null) {
				redundant = false;
				break;
			}

			// Only the first declaration's parameter at the argument's index is consulted.
			XQType paramType = ((Param) funs[0].getParameters().get(index)).getXQType();

			if (paramType == null) {
				SequenceType ret = funs[0].getResultType();
				redundant = ret != null && !ret.isEmpty() && ret.getItemType().getExpressionKind() == Expression.ATOMIC_TYPE;
			} else {
				redundant = paramType.isAtomicType();
			}
		}
			break;

		default:
			redundant = false;
			break;
		}

		return (redundant);
	}

	/** Expression visitor implementation */
	public void visit(FLWORExpr flwor) throws XQueryException {
		// First visit subexpressions
		super.visit(flwor);

		// Build name to variable map
		Map name2varDecl = createName2VarDeclMapping(flwor.getVariables());

		// Inline simple variable references
		inlineLetVariables(flwor, name2varDecl, false);

		// Early test
		if (isSubstitutionRegistered()) {
			// Inlining already replaced the whole FLWOR.
			return;
		}

		// Denormalize where clause
		if ((!extractorDenormalizationBehaviour) && where2Predicate) {
			// Extractor mode never moves where parts into predicates.
			denormalizeWhereClause2Predicates(flwor, name2varDecl);
		}

		if (tom_is_fun_sym_FLWORExpr(flwor)) {
			Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(flwor);

			// Merge path parts for all variables of this FLWOR that are
			// referenced in the return expression
			ExpressionIterator it = collectVariableReferences(returnExpr).iterator();
			while (it.hasNext()) {
				VarName varName = (VarName) it.next();
				// Only variables of this FLWOR are merged; references to outer variables are
				// skipped.
				if (!name2varDecl.containsKey(varName.getName().getValueKey())) {
					continue;
				}
				denormalizePathPartsInFLWOR(flwor, name2varDecl, varName);

				// Early test
				if (isSubstitutionRegistered()) {
					return;
				}
			}
		}

		// Skip, if we have to preserve the root FLWOR
		if ((!preserveRootFLWOR || rootExpr != flwor) && inlineReturnVariable && tom_is_fun_sym_FLWORExpr(flwor)) {
			ExpressionList variables = tom_get_slot_FLWORExpr_vars(flwor);
			Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(flwor);
			Expression orderby = tom_get_slot_FLWORExpr_orderby(flwor);
			Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(flwor);

			if (tom_is_fun_sym_ExpressionList(variables) && !tom_is_empty_ExpressionList_jtExpressionList(variables)) {
				Expression firstVar = tom_get_head_ExpressionList_jtExpressionList(variables);
				ExpressionList subVars = tom_get_tail_ExpressionList_jtExpressionList(variables);

				// for $x in <source> where <cond> return $x
				// --> <source>[<cond>]
				if (tom_is_fun_sym_ForVarUntyped(firstVar) && tom_is_empty_ExpressionList_jtExpressionList(subVars)
						&& tom_is_fun_sym_NullExpr(orderby) && tom_is_fun_sym_VarName(returnExpr)) {
					Expression forName = tom_get_slot_ForVarUntyped_name(firstVar);
					Expression source = tom_get_slot_ForVarUntyped_expr(firstVar);
					Expression returnName = tom_get_slot_VarName_name(returnExpr);
					// Collapsing to source[cond] requires the returned variable to be the for
					// variable itself and the whole where clause to pass
					// mayDenormalizeWhereClause.
					if (where2Predicate && forName.getValueKey().equals(returnName.getValueKey())) {
						VarDecl forDecl = (VarDecl) firstVar;
						if ((null != whereExpr)
								&& mayDenormalizeWhereClause(forDecl, whereExpr, collectVariableReferences(whereExpr))) {
							setSubstituteExpression(
								addPredicate(source, contextualizeExpression(forDecl, whereExpr, whereExpr)));
							exprChanged();

							return;
						}
					}
				}

				// for/let $x := <source> return $x
				// --> <source>
				if (tom_is_fun_sym_VarDecl(firstVar)
						&& tom_is_fun_sym_NullExpr(tom_get_slot_VarDecl_typeDeclaration(firstVar))
						&& tom_is_empty_ExpressionList_jtExpressionList(subVars) && tom_is_fun_sym_NullExpr(whereExpr)
						&& tom_is_fun_sym_NullExpr(orderby) && tom_is_fun_sym_VarName(returnExpr)) {
					Expression declName = tom_get_slot_VarDecl_name(firstVar);
					Expression source = tom_get_slot_VarDecl_expression(firstVar);
					Expression returnName = tom_get_slot_VarName_name(returnExpr);
					if (declName.getValueKey().equals(returnName.getValueKey())) {
						setSubstituteExpression(source);
						exprChanged();

						return;
					}
				}
			}
		}

		if (!hasExprChanged() && inlineReturnVariable) {
			// We did not change the whole expression; give the let variables
			// a second chance, now including the return expression.
			if (flwor.getVariables().size() > 1) {
				inlineLetVariables(flwor, name2varDecl, true);
			}
		}
	}

	/** Expression visitor implementation */
	public void visit(PathExpr path) throws XQueryException {
		// First visit subexpressions
		super.visit(path);

		// Early test
		if (isSubstitutionRegistered()) {
			return;
		}

		Expression lastStep = null;
		int stepNo = 0;

		ExpressionListIterator it = path.getSteps().listIterator();
		while (it.hasNext()) {
			Expression step = it.next();

			stepNo++;

			// Simplify context item steps after the first step; the second
			// step is kept if it is also the last one
			if ((stepNo > 2) || (stepNo == 2 && it.hasNext())) {
				if (tom_is_fun_sym_ContextItemExpr(step)) {
					// Remove context item steps "."
					it.remove();
					// Removed steps are not counted, so stepNo stays the position within the path
					// that will remain, and lastStep keeps pointing at the previous surviving
					// step.
					stepNo--;
					step = lastStep;
				} else if (tom_is_fun_sym_FilterExpr(step)) {
					Expression source = tom_get_slot_FilterExpr_expression(step);
					ExpressionList predicates = tom_get_slot_FilterExpr_predicates(step);
					if (tom_is_fun_sym_ContextItemExpr(source)) {
						if (tom_is_fun_sym_NullExpressionList(predicates)) {
							it.remove();
							stepNo--;
							step = lastStep;
						} else if ((null != lastStep) && isForwardDocumentOrder(lastStep)) {
							// The previous step is in forward document order;
							// so we may attach the predicates to it.
							if (tom_is_fun_sym_ExpressionList(predicates)) {
								ExpressionList clist0 = predicates;
								while (!tom_is_empty_ExpressionList_jtExpressionList(clist0)) {
									Expression term0 = tom_get_head_ExpressionList_jtExpressionList(clist0);
									lastStep = addPredicate(lastStep, term0);
									clist0 = tom_get_tail_ExpressionList_jtExpressionList(clist0);
								}
							}

							// Replace the previous step and remove the filter
							// expression
							it.previous();
							it.previous();
							it.set(lastStep);

							it.next();
							it.next();
							it.remove();

							stepNo--;
							step = lastStep;
						}
					}
				}
			}
			lastStep = step;
		}

		assert (CheckParentsVisitor.checkExpression(path, true));

		// A one-step path is replaced by its only step.
		if (path.getSteps().size() == 1) {
			setSubstituteExpression(path.getSteps().get(0));
			exprChanged();
		}
	}

	/**
	 * Merges path expressions of dependent variables, e.g. [ for $v in
	 * source/B, $w in $v/D return $w ] --> [ for $v in source/B/D return $v ]
	 */
	private void denormalizePathPartsInFLWOR(FLWORExpr flwor, Map name2varDecl, VarName varName) throws XQueryException {
		assert (flwor != null);
		assert (name2varDecl != null);
		assert (varName != null);

		if (!denormalizePathParts) {
			return;
		}

		int denormKind = canDenormalizeFLWOR2PathExpr(flwor, name2varDecl);
		if (denormKind == CAN_NOT_DENORM_FLWOR2PATH) {
			return;
		}

		ExpressionList variables = flwor.getVariables();

		VarDecl currentVarDecl = (VarDecl) name2varDecl.get(varName.getName().getValueKey());
		if (currentVarDecl == null) {
			return;
		}
		if (currentVarDecl.isPositional()) {
			return;
		}

		// The current variable must be referenced at most once
		if (collectVariableReferences(flwor, currentVarDecl, true).size() > 1) {
			return;
		}

		// Each round merges the current variable's source into the variable it depends on and
		// removes the current variable, then continues with that variable. A chain $a, $b in $a/x,
		// $c in $b/y thus collapses toward $a. A round that fails a check returns and leaves
		// earlier merges in place.
		while (currentVarDecl != null) {
			Object fromKey = currentVarDecl.getName().getValueKey();
			ExpressionList fromVarRefs = collectVariableReferences(currentVarDecl.getExpression());
			if (fromVarRefs.size() == 0) {
				break;
			}

			// The source expression of the current variable may only
			// reference a single variable of this FLWOR (or its positional
			// variable)

			QName fromName = null;
			int fromVarRefsCount = 0;
			ExpressionIterator it = fromVarRefs.iterator();
			while (it.hasNext()) {
				Object key = ((VarName) it.next()).getName().getValueKey();
				VarDecl varDecl = (VarDecl) name2varDecl.get(key);
				if (varDecl == null) {
					// unknown variable
					continue;
				}

				// A reference to a positional variable counts as a reference to the for variable
				// that owns it.
				if (varDecl.isPositional()) {
					varDecl = (VarDecl) varDecl.getParent();
					key = varDecl.getName().getValueKey();
				}

				if (fromName == null) {
					fromName = varDecl.getName();
					fromVarRefsCount++;
					continue;
				}
				// A second, different variable of this FLWOR sets fromName to null, which ends the
				// merge below. Variables declared outside the FLWOR were skipped above.
				if (!key.equals(fromName.getValueKey())) {
					fromName = null;
					break;
				}
				fromVarRefsCount++;
			}

			if (fromName == null) {
				return;
			}
			VarDecl fromVarDecl = (VarDecl) name2varDecl.get(fromName.getValueKey());

			Expression fromVarExpr = fromVarDecl.getExpression();
			Expression currentVarExpr = currentVarDecl.getExpression();

			// Restriction: only untyped variables and node sources

			XQType fromTypes = fromVarExpr.getXQTypeOrNone();
			if (fromVarDecl.hasTypeDeclaration() || currentVarDecl.hasTypeDeclaration() || !fromTypes.isNode()) {
				return;
			}

			// All references of the from variable must be in the source
			// expression of the current variable
			ExpressionList fromVarDeclRefs = collectVariableReferences(flwor, fromVarDecl, true);
			// The count covers only references inside the current source, so it can never exceed
			// the references found in the whole FLWOR.
			assert (fromVarDeclRefs != null) && (fromVarRefsCount <= fromVarDeclRefs.size());
			// fromVarDecl's expression is extended in place below, so a reference outside the
			// current source would observe the appended steps.
			if (fromVarRefsCount != fromVarDeclRefs.size()) {
				return;
			}

			// Each reference must lead its enclosing filter and path
			// expressions up to the current variable declaration
			boolean canChangeFromVarDecl2TargetFlwor = true;
			ExpressionIterator it2 = fromVarDeclRefs.iterator();
			while (it2.hasNext() && canChangeFromVarDecl2TargetFlwor) {
				Expression refVar = it2.next();
				Expression usedExprTarget = refVar;
				Expression usedExprSource = refVar;
				// Walks from each reference up to the current declaration. A filter must hold the
				// chain as its filtered expression, not inside a predicate, and a path must hold
				// it as first step. Any kind-6 ancestor stops the merge.
				while (usedExprTarget != currentVarDecl) {
					int kind = usedExprTarget.getExpressionKind();

					if (kind == 6) {
						canChangeFromVarDecl2TargetFlwor = false;
						break;
					}
					if (kind == 31) {
						if (((FilterExpr) usedExprTarget).getExpression() != usedExprSource) {
							canChangeFromVarDecl2TargetFlwor = false;
							break;
						}
					} else if (kind == 53 && ((PathExpr) usedExprTarget).getSteps().get(0) != usedExprSource) {
						canChangeFromVarDecl2TargetFlwor = false;
						break;
					}
					usedExprSource = usedExprTarget;
					usedExprTarget = usedExprTarget.getParent();
					assert (usedExprTarget != null);
				}
			}
			if (!canChangeFromVarDecl2TargetFlwor) {
				return;
			}

			// The current source must not start with an input function
			if (tom_is_fun_sym_PathExpr(currentVarExpr)) {
				ExpressionList steps = tom_get_slot_PathExpr_steps(currentVarExpr);
				if (tom_is_fun_sym_ExpressionList(steps) && !tom_is_empty_ExpressionList_jtExpressionList(steps)
						&& tom_is_fun_sym_XQMInputFunction(tom_get_head_ExpressionList_jtExpressionList(steps))) {
					return;
				}
			}

			// Check, whether the from source may be extended
			boolean canMerge = false;
			switch (denormKind) {
				case CAN_DENORM_FLWOR2PATH: {
					int fromType = fromVarDecl.getType();
					// Type code 2301 accepts an input function. It also accepts a path, optionally
					// wrapped in a filter, whose first step is a variable, an input function, a
					// context item or one of four axis codes. At least one further step must
					// follow, and every further step must be a context item, a ".[...]" filter or
					// one of those axis steps. Type code 2302 accepts only an input function.
					if (fromType == 2301) {
						if (tom_is_fun_sym_XQMInputFunction(fromVarExpr)) {
							canMerge = true;
							break;
						}
						ExpressionList steps = null;
						if (tom_is_fun_sym_FilterExpr(fromVarExpr)) {
							Expression filtered = tom_get_slot_FilterExpr_expression(fromVarExpr);
							if (tom_is_fun_sym_PathExpr(filtered)) {
								steps = tom_get_slot_PathExpr_steps(filtered);
							}
						} else if (tom_is_fun_sym_PathExpr(fromVarExpr)) {
							steps = tom_get_slot_PathExpr_steps(fromVarExpr);
						}
						if (steps == null || !tom_is_fun_sym_ExpressionList(steps)
								|| tom_is_empty_ExpressionList_jtExpressionList(steps)) {
							canMerge = false;
							break;
						}

						// The first step must be a variable, an input
						// function, a context item or a suitable axis step
						Expression firstStep = tom_get_head_ExpressionList_jtExpressionList(steps);
						ExpressionList nextSteps = tom_get_tail_ExpressionList_jtExpressionList(steps);
						if (tom_is_fun_sym_VarName(firstStep) || tom_is_fun_sym_XQMInputFunction(firstStep)
								|| tom_is_fun_sym_ContextItemExpr(firstStep)) {
							canMerge = true;
						} else if (tom_is_fun_sym_AxisStep(firstStep)) {
							int axis = ((AxisStep) firstStep).getAxis();
							canMerge = axis == 1100 || axis == 1102 || axis == 1103 || axis == 1105;
						} else {
							canMerge = false;
						}
						// A path of only one step is rejected here.
						canMerge = canMerge && nextSteps != null && nextSteps.size() > 0;
						if (!canMerge) {
							break;
						}

						// The following steps must be context items or
						// suitable axis steps
						for (int stepIx = 0; stepIx < nextSteps.size() && canMerge; stepIx++) {
							Expression step = nextSteps.get(stepIx);
							if (tom_is_fun_sym_ContextItemExpr(step)) {
								canMerge = true;
							} else if (tom_is_fun_sym_FilterExpr(step)
									&& tom_is_fun_sym_ContextItemExpr(tom_get_slot_FilterExpr_expression(step))) {
								canMerge = true;
							} else if (tom_is_fun_sym_AxisStep(step)) {
								int axis = ((AxisStep) step).getAxis();
								canMerge = axis == 1100 || axis == 1102 || axis == 1103 || axis == 1105;
							} else {
								canMerge = false;
							}
						}
					} else if (fromType == 2302) {
						canMerge = tom_is_fun_sym_XQMInputFunction(fromVarExpr);
					}
					break;
				}
				// The completely-denormalizable case skips all shape checks on the from source.
				case CAN_DENORM_FLWOR2PATH_COMPLETELY:
					canMerge = true;
					break;
				default:
					assert (false);
					canMerge = false;
					break;
			}
			if (!canMerge) {
				return;
			}

			// Replace the from variable in the current source by the context
			Expression currentVarContextReplacedByStartExpr = contextualizeExpression(fromVarDecl, currentVarExpr,
					currentVarExpr);

			// Move the predicates of a filter expression into the final step
			if (fromVarDecl.isFor() && tom_is_fun_sym_FilterExpr(currentVarContextReplacedByStartExpr)) {
				Expression pathExpression = tom_get_slot_FilterExpr_expression(currentVarContextReplacedByStartExpr);
				ExpressionList predicates = tom_get_slot_FilterExpr_predicates(currentVarContextReplacedByStartExpr);

				Expression finalStep = null;
				if (tom_is_fun_sym_PathExpr(pathExpression)) {
					// (./step)[predicates]
					ExpressionList path = tom_get_slot_PathExpr_steps(pathExpression);
					if (tom_is_fun_sym_ExpressionList(path) && !tom_is_empty_ExpressionList_jtExpressionList(path)) {
						Expression path0 = tom_get_head_ExpressionList_jtExpressionList(path);
						ExpressionList pathtail = tom_get_tail_ExpressionList_jtExpressionList(path);
						if (tom_is_fun_sym_ContextItemExpr(path0) && !tom_is_empty_ExpressionList_jtExpressionList(pathtail)
								&& tom_is_empty_ExpressionList_jtExpressionList(
									tom_get_tail_ExpressionList_jtExpressionList(pathtail))) {
							finalStep = tom_get_head_ExpressionList_jtExpressionList(pathtail);
						}
					}
				} else if (tom_is_fun_sym_FilterExpr(pathExpression) || tom_is_fun_sym_AxisStep(pathExpression)) {
					finalStep = pathExpression;
				}

				if (finalStep != null) {
					// The step receives the filter's own predicate list object.
					if (tom_is_fun_sym_AxisStep(finalStep)
							&& tom_is_fun_sym_NullExpressionList(tom_get_slot_AxisStep_predicates(finalStep))) {
						((StepExpr) finalStep).setPredicates(predicates);
						currentVarContextReplacedByStartExpr = finalStep;
					} else if (tom_is_fun_sym_FilterExpr(finalStep)
							&& tom_is_fun_sym_NullExpressionList(tom_get_slot_FilterExpr_predicates(finalStep))) {
						((StepExpr) finalStep).setPredicates(predicates);
						currentVarContextReplacedByStartExpr = finalStep;
					} else if (tom_is_fun_sym_ContextItemExpr(finalStep)) {
						currentVarContextReplacedByStartExpr = tom_make_FilterExpr(finalStep, predicates);
					} else if (tom_is_fun_sym_AxisStep(finalStep)) {
						tom_get_slot_AxisStep_predicates(finalStep).addAll(predicates);
						currentVarContextReplacedByStartExpr = finalStep;
					} else if (tom_is_fun_sym_FilterExpr(finalStep)) {
						tom_get_slot_FilterExpr_predicates(finalStep).addAll(predicates);
						currentVarContextReplacedByStartExpr = finalStep;
					}
				}
			}

			// Append the steps to the source of the from variable
			PathExpr targetPe;
			// A non-path source is wrapped into a one-step path and installed as the from
			// variable's expression, so the steps below can be appended to it in place.
			if (fromVarExpr.getExpressionKind() != Expression.PATH_EXPR) {
				targetPe = (PathExpr) tom_make_PathExpr(tom_cons_list_ExpressionList(fromVarExpr, tom_empty_list_ExpressionList()));
				fromVarDecl.setExpression(targetPe);
			} else {
				targetPe = (PathExpr) fromVarExpr;
			}

			// A path result is spliced step by step, keeping the target path flat.
			if (currentVarContextReplacedByStartExpr.getExpressionKind() != Expression.PATH_EXPR) {
				targetPe.getSteps().add(currentVarContextReplacedByStartExpr);
			} else {
				targetPe.getSteps().addAll(((PathExpr) currentVarContextReplacedByStartExpr).getSteps());
			}

			// Remove the current variable from the flwor
			boolean ok = variables.remove(currentVarDecl);
			assert (ok);
			// fromKey holds the key of the variable just removed (the current one), not that of
			// fromVarDecl.
			name2varDecl.remove(fromKey);

			// If we merged the variable used in the return expression, then
			// we rebind its references to the from variable.
			if (varName.getName().getValueKey().equals(fromKey)) {
				ExpressionList returnVarRefs = collectVariableReferences(flwor.getReturnExpression());
				assert (returnVarRefs != null);
				ExpressionIterator it3 = returnVarRefs.iterator();
				while (it3.hasNext()) {
					VarName returnRef = (VarName) it3.next();
					if (returnRef.getName().getValueKey().equals(fromKey)) {
						// Rebind the variable reference
						returnRef.setVariableDeclaration(fromVarDecl);
					}
				}

				assert (varName.getName().getValueKey().equals(fromVarDecl.getName().getValueKey()));
			}
			currentVarDecl = fromVarDecl;

			exprChanged();
		}
	}

	/**
	 * Checks, whether the path parts of the FLWOR may be merged.
	 * 
	 * @return one of the CAN_..._FLWOR2PATH constants
	 */
	private int canDenormalizeFLWOR2PathExpr(FLWORExpr flwor, Map name2varDecl) throws XQueryException {
		assert (flwor != null);
		assert (name2varDecl != null);

		// A single variable has nothing to merge with.
		if (flwor.getVariables().size() == 1) {
			return CAN_NOT_DENORM_FLWOR2PATH;
		}

		int result = CAN_NOT_DENORM_FLWOR2PATH;

		// Restriction: We need a "return $name" clause, where $name is bound
		// to a positional variable or a path, axis step or filter expression.
		Expression returnExpr = flwor.getReturnExpression();
		if (tom_is_fun_sym_VarName(returnExpr)) {
			VarName varName = (VarName) returnExpr;

			VarDecl currentVarDecl = (VarDecl) name2varDecl.get(varName.getName().getValueKey());
			if (currentVarDecl == null) {
				// Unknown variable
				result = CAN_NOT_DENORM_FLWOR2PATH;
			} else if (currentVarDecl.isPositional()) {
				// A positional return variable qualifies without any check on its source.
				result = CAN_DENORM_FLWOR2PATH;
			} else {
				Expression currentVarExpr = currentVarDecl.getExpression();
				if (tom_is_fun_sym_PathExpr(currentVarExpr) || tom_is_fun_sym_AxisStep(currentVarExpr)
						|| tom_is_fun_sym_FilterExpr(currentVarExpr)) {
					result = CAN_DENORM_FLWOR2PATH;
				} else {
					result = CAN_NOT_DENORM_FLWOR2PATH;
				}
			}
		}

		// The FLWOR is bound to an untyped let variable of an outer FLWOR,
		// which is referenced exactly once as leading step of a path
		Expression parent = flwor.getParent();
		// This test runs after the return-clause test and, when it succeeds, overrides that
		// result, even CAN_NOT_DENORM_FLWOR2PATH.
		if (parent != null && tom_is_fun_sym_LetVarUntyped(parent)) {
			Expression outerParent = parent.getParent();
			if (outerParent != null && tom_is_fun_sym_FLWORExpr(outerParent)) {
				FLWORExpr outerFlwor = (FLWORExpr) outerParent;

				ExpressionList varRefs = collectLetVarReferences(outerFlwor, (VarDecl) parent);
				// Exactly one reference is required. Its parent must be a path, or a filter that
				// itself sits in a kind-53 expression.
				if (varRefs != null && varRefs.size() == 1) {
					Expression expr = varRefs.get(0);
					assert (expr.getExpressionKind() == Expression.VAR_NAME);

					Expression exprParent = expr.getParent();
					if (tom_is_fun_sym_PathExpr(exprParent)) {
						result = CAN_DENORM_FLWOR2PATH_COMPLETELY;
					}
					if (tom_is_fun_sym_FilterExpr(exprParent)) {
						Expression exprParentParent = exprParent.getParent();
						if (exprParentParent != null && exprParentParent.getExpressionKind() == Expression.PATH_EXPR) {
							result = CAN_DENORM_FLWOR2PATH_COMPLETELY;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Denormalize where clause into predicates of the variable declarations
	 */
	private void denormalizeWhereClause2Predicates(FLWORExpr flwor, Map name2varDecl) throws XQueryException {
		assert (flwor != null);
		assert (name2varDecl != null);

		ExpressionList varDecls = flwor.getVariables();
		Expression where = flwor.getWhereClause();

		if (where == null) {
			return;
		}

		// Decompose conjunctions into parts

		ExpressionList whereExprs = tom_empty_list_ExpressionList();
		// For example, (a and b) and c yields [a, b, c]; each part is handled on its own.
		collectAndParts(where, whereExprs);

		// Move where expressions, that can be bound to a single for
		// variable, into predicates of that variable.

		Map newVarDecl2PredicatesMap = null;

		ExpressionIterator it = whereExprs.iterator();
		while (it.hasNext()) {
			Expression expr = it.next();

			// Find variables
			ExpressionList refs = collectVariableReferences(expr);
			int refsSize = refs.size();

			VarDecl ownerFor = null;
			boolean refFound = false;

			// Search a for variable used by the expression; no later
			// declared variable may be used
			varDeclLoop: for (int declIx = 0; declIx < varDecls.size(); declIx++) {
				Expression head = varDecls.get(declIx);
				if (!tom_is_fun_sym_ForVarUntyped(head)) {
					continue;
				}
				Expression forName = tom_get_slot_ForVarUntyped_name(head);
				VarDecl forDecl = (VarDecl) head;
				assert (forDecl.isFor());

				boolean usesForVar = false;
				boolean mayDenormalize = true;
				boolean usesLaterVar = false;

				Object positionalVarName = forDecl.hasPositionalVar()
					? forDecl.getPositionalVar().getName().getValueKey() : null;

				refLoop: for (int j = 0; j < refsSize; j++) {
					Object name = ((VarName) refs.get(j)).getName().getValueKey();

					if (name.equals(forName.getValueKey())
							|| (positionalVarName != null && name.equals(positionalVarName))) {
						usesForVar = true;
						if (!mayDenormalizeWhereClause(forDecl, expr, refs)) {
							mayDenormalize = false;
							break;
						}
					} else {
						// A later declaration or its positional variable only rules out this
						// candidate; the search goes on with the next for variable.
						for (int laterIx = declIx + 1; laterIx < varDecls.size(); laterIx++) {
							Expression laterDecl = varDecls.get(laterIx);
							if (!tom_is_fun_sym_VarDecl(laterDecl)) {
								continue;
							}
							if (name.equals(tom_get_slot_VarDecl_name(laterDecl).getValueKey())) {
								usesLaterVar = true;
								break refLoop;
							}
							VarDecl laterVarDecl = (VarDecl) laterDecl;
							if (laterVarDecl.hasPositionalVar()
									&& name.equals(laterVarDecl.getPositionalVar().getName().getValueKey())) {
								usesLaterVar = true;
								break refLoop;
							}
						}
					}
				}

				if (usesForVar && mayDenormalize && !usesLaterVar) {
					refFound = true;
					ownerFor = forDecl;
					break varDeclLoop;
				}
			}

			// The positional variable must not be used outside of the where
			// clause
			if (refFound && ownerFor.hasPositionalVar()) {
				Object positionalVarName = ownerFor.getPositionalVar().getName().getValueKey();
				Map positionalMap = new HashMap();
				positionalMap.put(positionalVarName, null);
				ExpressionList positionalRefs = (ExpressionList) collectVariableReferences(flwor, positionalMap)
					.get(positionalVarName);
				if (positionalRefs != null) {
					ExpressionIterator posIt = positionalRefs.iterator();
					posRefLoop: while (posIt.hasNext()) {
						// Walks from each reference up to the FLWOR. Reaching the where clause
						// accepts the reference; otherwise the part stays in the where clause.
						for (Expression ref = posIt.next(); ref != flwor; ref = ref.getParent()) {
							if (ref == where) {
								continue posRefLoop;
							}
						}
						refFound = false;
						break;
					}
				}
			}

			// Requires exactly one untyped let variable and one positional variable among the
			// references. Any other variable, a second let or a second positional variable ends
			// the scan.
			if (!refFound && (expr.getExpressionKind() == Expression.IF_EXPR)) {

				// Sequence test using one let variable and one positional
				// variable

				boolean canAnalyzeSequenceTest = true;
				VarDecl letDecl = null;
				VarDecl positionalDecl = null;
				VarDecl forDecl = null;
				ExpressionIterator exprIt = refs.iterator();
				while (exprIt.hasNext()) {
					VarDecl varDecl = ((VarName) exprIt.next()).getVariableDeclaration();
					if (varDecl.isLet() && !varDecl.hasTypeDeclaration()) {
						if (letDecl == null) {
							letDecl = varDecl;
							continue;
						}
						if (letDecl == varDecl) {
							continue;
						}
						// Found second let decl
						canAnalyzeSequenceTest = false;
					} else if (varDecl.isPositional()) {
						if (positionalDecl == null) {
							positionalDecl = varDecl;
							forDecl = (VarDecl) positionalDecl.getParent();
							assert (forDecl != null && forDecl.isFor());
							continue;
						}
						if (positionalDecl == varDecl) {
							continue;
						}
						// Found second positional decl
						canAnalyzeSequenceTest = false;
					} else {
						// Found non-let variable or one with type declaration
						canAnalyzeSequenceTest = false;
					}
					break;
				}

				boolean where2FilterExpr = canAnalyzeSequenceTest;
				if (where2FilterExpr) {
					where2FilterExpr = (letDecl != null && positionalDecl != null);
				}

				// Check order
				if (where2FilterExpr) {
					// The let must be declared after the for that owns the positional variable.
					where2FilterExpr = varDecls.indexOf(letDecl) > varDecls.indexOf(forDecl);
				}

				if (where2FilterExpr) {
					where2FilterExpr = isPredicateTruthIf(expr, letDecl, positionalDecl);
				}

				// Replace the expr and remove the let variable
				if (where2FilterExpr) {
					// The part is replaced by the let's bound expression, which becomes the
					// predicate of the for variable, and the let is removed from the declarations.
					refFound = true;
					ownerFor = forDecl;
					expr = letDecl.getExpression();
					varDecls.remove(letDecl);
				}
			}

			// Fallback for parts using fn:count($x). The owner is the for variable whose source is
			// a reference bound to the same declaration as the first counted reference.
			if (!refFound) {
				// Check for a where clause using fn:count($x)

				// Get the first count reference
				VarName firstCountVarRef = null;
				ExpressionIterator varNameIt = refs.iterator();
				while (varNameIt.hasNext()) {
					VarName tmpVarRef = (VarName) varNameIt.next();
					Expression tmpVarRefParent = tmpVarRef.getParent();
					if (!(tmpVarRefParent instanceof Expression) || !tom_is_fun_sym_FnCount(tmpVarRefParent)) {
						continue;
					}
					Expression varRef = tom_get_slot_FnCount_arg(tmpVarRefParent);
					assert (varRef == tmpVarRef);
					firstCountVarRef = tmpVarRef;
					break;
				}

				if (firstCountVarRef != null) {
					// Search the for variable bound to the counted variable
					VarDecl fromDecl = null;
					for (int declIx = 0; declIx < varDecls.size(); declIx++) {
						Expression head = varDecls.get(declIx);
						if (tom_is_fun_sym_ForVarUntyped(head)) {
							Expression forSource = tom_get_slot_ForVarUntyped_expr(head);
							if (tom_is_fun_sym_VarName(forSource) && firstCountVarRef
									.getVariableDeclaration() == ((VarName) forSource).getVariableDeclaration()) {
								fromDecl = (VarDecl) head;
								break;
							}
						}
					}

					if (fromDecl != null) {
						// All variables used in the expression must be
						// declared up to the found for variable
						boolean where2FilterExpr = true;
						int fromIx = varDecls.indexOf(fromDecl);
						assert (fromIx >= 0);
						ExpressionIterator varRefIt = refs.iterator();
						while (varRefIt.hasNext()) {
							VarDecl varDecl = ((VarName) varRefIt.next()).getVariableDeclaration();
							assert (varDecl != null);
							// Variables not declared in this FLWOR give index -1 and always pass
							// this test.
							if (varDecls.indexOf(varDecl) > fromIx) {
								where2FilterExpr = false;
							}
						}

						if (where2FilterExpr) {
							refFound = true;
							ownerFor = fromDecl;
						}
					}
				}
			}

			if (refFound) {
				assert (ownerFor != null);
				// The whole where clause is passed as the context path, so the
				// positional-comparison reduction in ContextualizeExpressionVisitor applies only
				// when this part is the entire where clause.
				Expression predicate = contextualizeExpression(ownerFor, where, expr);
				if (newVarDecl2PredicatesMap == null) {
					newVarDecl2PredicatesMap = new HashMap();
				}
				// Several parts owned by the same for variable are joined with "and" in the order
				// they were met.
				if (newVarDecl2PredicatesMap.containsKey(ownerFor)) {
					Expression oldPredicate = (Expression) newVarDecl2PredicatesMap.get(ownerFor);
					predicate = mergePredicates(oldPredicate, predicate);
				}
				newVarDecl2PredicatesMap.put(ownerFor, predicate);

				// Remove the expr from the list of where expressions
				it.remove();
			}
		}

		if (null != newVarDecl2PredicatesMap) {
			// Predicates are attached only after all parts were examined, so the checks above see
			// the original for sources. Each entry changes a different variable, so map order does
			// not matter.
			for (Object entryObject : newVarDecl2PredicatesMap.entrySet()) {
				Map.Entry entry = (Map.Entry) entryObject;
				VarDecl ownerFor = (VarDecl) entry.getKey();
				Expression predicate = (Expression) entry.getValue();

				ownerFor.setExpression(addPredicate(ownerFor.getExpression(), predicate));
			}

			exprChanged();
		}

		// Rebuild the where clause from the remaining parts
		if (whereExprs.size() == 0) {
			flwor.setWhereClause(null);
		} else {
			flwor.setWhereClause(mergePredicates(whereExprs));
		}

	}

	/**
	 * @return true, iff a variable declaration can be merged with a predicate
	 *         expression based on the where clause of a flwor expression
	 */
	private boolean mayDenormalizeWhereClause(VarDecl varDecl, Expression whereExpr, ExpressionList refs)
			throws XQueryException {
		assert (varDecl != null);
		assert (whereExpr != null);
		assert (refs != null);

		// Numeric predicates would be interpreted as positional predicates
		if (isAtomicNumeric(whereExpr.getXQTypeOrNone())) {
			return false;
		}

		// Inside a predicate the context item is the filtered item, so an expression reading the
		// initial context would see a different item.
		if (dependsOnInitialContext(whereExpr)) {
			return false;
		}

		Object varName = varDecl.getName().getValueKey();

		Object positionalVarName = null;
		if (varDecl.hasPositionalVar()) {
			positionalVarName = varDecl.getPositionalVar().getName().getValueKey();

		}
		ExpressionIterator exprIt = refs.iterator();
		while (exprIt.hasNext()) {
			VarName exprRef = (VarName) exprIt.next();
			Object name = exprRef.getName().getValueKey();
			// Only references to the variable or its positional variable must be contextualizable;
			// other variables are ignored.
			if (!name.equals(varName) && (positionalVarName == null || !name.equals(positionalVarName))) {
				continue;
			}
			if (!isContextualizable(exprRef, whereExpr)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true, iff exprRef can be replaced by a context expression
	 * 
	 * @param exprRef
	 *            the expression reference that could be replaced
	 * @param target
	 *            the target ancestor up to where the check has to succeed
	 * @return true on success
	 */
	private boolean isContextualizable(Expression exprRef, Expression target) {
		assert (exprRef != null);
		assert (target != null);

		Expression ref = exprRef;
		// Walks upward from the reference until target. Inside an axis step, a filter predicate or
		// a path step other than the first, the context item is no longer the variable's item.
		// Replacing the reference by "." there would change its meaning. If target is never met,
		// the walk continues to the root.
		for (Expression refParent = exprRef.getParent(); refParent != null; refParent = refParent.getParent()) {
			boolean contextualizable = true;
			if (tom_is_fun_sym_AxisStep(refParent)) {
				contextualizable = false;
			} else if (tom_is_fun_sym_FilterExpr(refParent)) {
				contextualizable = (ref == tom_get_slot_FilterExpr_expression(refParent));
			} else if (tom_is_fun_sym_PathExpr(refParent)) {
				ExpressionList steps = tom_get_slot_PathExpr_steps(refParent);
				if (tom_is_fun_sym_ExpressionList(steps) && !tom_is_empty_ExpressionList_jtExpressionList(steps)) {
					contextualizable = (ref == tom_get_head_ExpressionList_jtExpressionList(steps));
				}
			}
			if (!contextualizable) {
				// Replacing the reference would change its context
				return false;
			}

			ref = refParent;
			if (refParent == target) {
				break;
			}
		}
		return true;
	}

	/**
	 * Checks, whether an expression is a chain of if expressions testing the
	 * value variable against the predicate truth atomic types.
	 * 
	 * @return true, iff the expression matches
	 */
	private boolean isPredicateTruthIf(Expression ifExpression, VarDecl valueVarDecl, VarDecl resultVarDecl)
			throws XQueryException {
		assert (ifExpression != null);
		assert (valueVarDecl != null);
		assert (resultVarDecl != null);

		return matchPredicateTruthIf(ifExpression, valueVarDecl, resultVarDecl, 0);
	}

	/**
	 * Matches: if ($value instance of ellefen-xs:T) then $result =
	 * ellefen-xs:T($value) else ..., where T is the atomic type at position pos
	 * 
	 * @see #isPredicateTruthIf
	 */
	private boolean matchPredicateTruthIf(Expression ifExpression, VarDecl valueVarDecl, VarDecl resultVarDecl,
			int pos) throws XQueryException {
		assert (ifExpression != null);

		if (!tom_is_fun_sym_IfExpr(ifExpression)) {
			return false;
		}
		Expression ifCondn = tom_get_slot_IfExpr_ifExpression(ifExpression);
		Expression thnExp = tom_get_slot_IfExpr_thenExpression(ifExpression);
		Expression elsExp = tom_get_slot_IfExpr_elseExpression(ifExpression);

		if (!tom_is_fun_sym_InstanceofExpr(ifCondn)) {
			return false;
		}
		Expression instanceOfVarName = tom_get_slot_InstanceofExpr_expression(ifCondn);
		Expression sequenceType = tom_get_slot_InstanceofExpr_sequenceType(ifCondn);
		if (!tom_is_fun_sym_VarName(instanceOfVarName) || !tom_is_fun_sym_SequenceType(sequenceType)) {
			return false;
		}
		Expression ifCast = tom_get_slot_SequenceType_itemType(sequenceType);
		if (!tom_is_fun_sym_AtomicType(ifCast) || !tom_is_fun_sym_ComparisonExpr(thnExp)) {
			return false;
		}
		Expression comparedVarName = tom_get_slot_ComparisonExpr_leftHandSide(thnExp);
		Expression funExp = tom_get_slot_ComparisonExpr_rightHandSide(thnExp);
		if (!tom_is_fun_sym_VarName(comparedVarName) || !tom_is_fun_sym_FunctionCall(funExp)) {
			return false;
		}
		Expression functionName = tom_get_slot_FunctionCall_name(funExp);
		ExpressionList args = tom_get_slot_FunctionCall_args(funExp);
		if (!tom_is_fun_sym_ExpressionList(args) || tom_is_empty_ExpressionList_jtExpressionList(args)) {
			return false;
		}
		Expression argVarName = tom_get_head_ExpressionList_jtExpressionList(args);
		if (!tom_is_fun_sym_VarName(argVarName)
				|| !tom_is_empty_ExpressionList_jtExpressionList(tom_get_tail_ExpressionList_jtExpressionList(args))) {
			return false;
		}

		VarDecl instanceOfDecl = ((VarName) instanceOfVarName).getVariableDeclaration();
		VarDecl comparedDecl = ((VarName) comparedVarName).getVariableDeclaration();
		VarDecl argumentDecl = ((VarName) argVarName).getVariableDeclaration();

		String castPrefix = ((AtomicType) ifCast).getName().getPrefix();
		Object castKey = ((AtomicType) ifCast).getName().getValueKey();

		String functionNamePrefix = ((QName) functionName).getPrefix();
		Object typeKey = new QName(null, NormalizeVisitor.predicateTruthAtomicTypes[pos],
				"http://www.w3.org/2001/XMLSchema").getValueKey();

		// Each level must name the type at pos with the ellefen-xs prefix, both in the instance-of
		// test and in the constructor call. The instance-of variable and the call argument must
		// bind to valueVarDecl, and the compared variable to resultVarDecl.
		if (instanceOfDecl == valueVarDecl && castKey.equals(typeKey) && "ellefen-xs".equals(castPrefix)
				&& comparedDecl == resultVarDecl && functionName.getValueKey().equals(typeKey)
				&& "ellefen-xs".equals(functionNamePrefix) && argumentDecl == valueVarDecl) {
			pos++;
			// The chain needs one level per listed type, in order; the final else branch is not
			// inspected.
			if (pos < NormalizeVisitor.predicateTruthAtomicTypes.length) {
				return matchPredicateTruthIf(elsExp, valueVarDecl, resultVarDecl, pos);
			}
			// All types iterated
			return true;
		}
		return false;
	}

	/**
	 * Collects the parts of a conjunction into a list. This list is used to
	 * denormalize the where clause into predicates of the variable
	 * declarations
	 */
	private void collectAndParts(Expression andExpr, ExpressionList list) {
		assert (andExpr != null);
		assert (list != null);

		if (andExpr.getExpressionKind() == Expression.AND_EXPR) {
			AndExpr ae = (AndExpr) andExpr;

			collectAndParts(ae.getLeftHandSide(), list);
			collectAndParts(ae.getRightHandSide(), list);
		} else {
			list.add(andExpr);
		}
	}

	/**
	 * Merges all predicates into one conjunction predicate
	 * 
	 * @return the merged predicate or null, if there is no predicate
	 */
	private Expression mergePredicates(ExpressionList predicates) throws XQueryException {
		// Builds a left-nested conjunction: [a, b, c] gives (a and b) and c. An empty list gives
		// null.
		Expression result = null;

		if (tom_is_fun_sym_ExpressionList(predicates)) {
			ExpressionList rest = predicates;
			while (!tom_is_empty_ExpressionList_jtExpressionList(rest)) {
				Expression predicate = tom_get_head_ExpressionList_jtExpressionList(rest);
				if (result == null) {
					result = predicate;
				} else {
					result = mergePredicates(result, predicate);
				}
				rest = tom_get_tail_ExpressionList_jtExpressionList(rest);
			}
		}

		return (result);
	}

	/**
	 * Adds two predicates into one conjunction
	 * 
	 * @return merged predicate
	 */
	private Expression mergePredicates(Expression pred1, Expression pred2) throws XQueryException {
		return tom_make_AndExpr(pred1, pred2);
	}

	/**
	 * Adds a predicate to an expression
	 * 
	 * @return the expression containing the predicate
	 */
	private Expression addPredicate(Expression expr, Expression predicate) {
		// A step without predicates gets a new one-element list, and a step with predicates gets
		// the predicate appended; both are changed in place and returned. Any other expression is
		// wrapped in a new filter expression.
		assert ((expr != null) && (predicate != null));

		ExpressionList pl;
		if (expr instanceof Expression) {
			Expression tmpVar81 = expr;
			if (tom_is_fun_sym_AxisStep(tmpVar81)) {
				tom_get_slot_AxisStep_axis(tmpVar81);
				tom_get_slot_AxisStep_nodeTest(tmpVar81);
				if (tom_is_fun_sym_NullExpressionList(tom_get_slot_AxisStep_predicates(tmpVar81)) && 1 == 1) {
					((StepExpr) expr).setPredicates(tom_cons_list_ExpressionList(predicate,
						tom_empty_list_ExpressionList()));
					return (expr);
				}
			}
			if (tom_is_fun_sym_FilterExpr(tmpVar81)) {
				tom_get_slot_FilterExpr_expression(tmpVar81);
				if (tom_is_fun_sym_NullExpressionList(tom_get_slot_FilterExpr_predicates(tmpVar81)) && 1 == 1) {
					((StepExpr) expr).setPredicates(tom_cons_list_ExpressionList(predicate,
						tom_empty_list_ExpressionList()));
					return (expr);
				}
			}
			if (tom_is_fun_sym_AxisStep(tmpVar81)) {
				tom_get_slot_AxisStep_axis(tmpVar81);
				tom_get_slot_AxisStep_nodeTest(tmpVar81);
				pl = tom_get_slot_AxisStep_predicates(tmpVar81);
				if (1 == 1) {
					pl.add(predicate);
					return (expr);
				}
			}
			if (tom_is_fun_sym_FilterExpr(tmpVar81)) {
				tom_get_slot_FilterExpr_expression(tmpVar81);
				pl = tom_get_slot_FilterExpr_predicates(tmpVar81);
				if (1 == 1) {
					pl.add(predicate);
					return (expr);
				}
			}
			if (1 == 1) {
				// The wrapper takes over the static type of the wrapped expression.
				XQType oldTypes = expr.getXQType();
				expr = tom_make_FilterExpr(expr, tom_cons_list_ExpressionList(predicate,
					tom_empty_list_ExpressionList()));
				expr.setXQType(oldTypes);
				return expr;
			}
		}

		assert (false);
		return (null);
	}

	/**
	 * Substitutes references to a variable declaration by the context item
	 * (and its positional variable by fn:position())
	 * 
	 * @param varDecl
	 *            variable to substitute
	 * @param contextPath
	 *            the expression, whose top level comparison may be reduced to
	 *            a positional predicate
	 * @param target
	 *            target expression to contextualize
	 * @return contextualized target expression
	 */
	private Expression contextualizeExpression(VarDecl varDecl, Expression contextPath, Expression target)
			throws XQueryException {
		assert (varDecl != null);
		assert (contextPath != null);
		assert (target != null);

		ContextualizeExpressionVisitor substiter = new ContextualizeExpressionVisitor();

		substiter.varDecl = varDecl;
		substiter.nameKey = varDecl.getName().getValueKey();
		substiter.positionalKey = varDecl.hasPositionalVar() ? varDecl.getPositionalVar().getName()
			.getValueKey() : null;
		substiter.contextualizingExpression = contextPath;
		// The document order of the variable's source decides which positional pattern is reduced.
		// In forward order it is a direct comparison with the positional variable; otherwise it is
		// the count/position form.
		substiter.forwardDocumentOrder = isForwardDocumentOrder(varDecl.getExpression());

		return substiter.substitute(target);
	}

	/**
	 * Inline simple (let) variable declarations into the flwor
	 * 
	 * @param includeReturnExpression
	 *            true, to also inline variables referenced by the return
	 *            expression
	 */
	private void inlineLetVariables(FLWORExpr flwor, Map name2varDecl, boolean includeReturnExpression)
			throws XQueryException {
		assert (flwor != null);
		assert (name2varDecl != null);

		int changes = 0;

		// Assemble all variable references at once
		Map name2ExprRef = collectLetVarReferences(flwor);

		QName returnF = null;

		varRefLoop: for (Object name : name2ExprRef.keySet()) {
			ExpressionList varRefs = (ExpressionList) name2ExprRef.get(name);
			int varRefsSize = (varRefs == null ? 0 : varRefs.size());
			if (varRefsSize == 0) {
				// unused variable
				continue;
			}
			if (varRefsSize == 1) {
				// Only one variable reference

				VarName varRef = (VarName) varRefs.get(0);

				// A sole reference that is the return expression is left unless
				// includeReturnExpression is set.
				boolean isReturnExpression = (varRef == flwor.getReturnExpression());
				if (!includeReturnExpression && isReturnExpression) {
					continue;
				}

				// Do not inline into castable expressions to xs:QName

				Expression varParent = varRef.getParent();
				if ((varParent != null) && (varParent.getExpressionKind() == Expression.CASTABLE_EXPR)
					&& ((CastableExpr) varParent).getSingleType().getXQTypeOrNone().isXsQName()) {
					continue;
				}

				VarDecl varDecl = (VarDecl) name2varDecl.get(name);

				// Remove a redundant fn:data(...) around the bound expression
				if (varDecl != null && tom_is_fun_sym_LetVarUntyped(varDecl)) {
					Expression source = tom_get_slot_LetVarUntyped_expr(varDecl);
					if (tom_is_fun_sym_FnData(source) && isRedundantFnData(varRef)) {
						assert (((FunctionCall) source).nrOfArguments() == 1);
						varDecl.setExpression(((FunctionCall) source).getArguments().get(0));
						exprChanged();
					}
				}

				Expression varRefParent = getAncestor(30, varRef);

				// References in nested FLWORs are not inlined
				if (varRefParent != null && varRefParent != flwor) {
					continue;
				}

				if (varRefParent != null && varRefParent == flwor) {
					// Since the usage of the variable happens in the same
					// flwor, inlining must not move the expression across a
					// for variable.

					boolean inWhereClause = false;
					for (Expression whereExpr = varRef.getParent(); whereExpr != varRefParent; whereExpr = whereExpr
						.getParent()) {
						if (whereExpr == flwor.getWhereClause()) {
							inWhereClause = true;
							break;
						}
					}

					Expression varDeclExpr = varDecl.getExpression();
					// Uses in the where clause, and bound expressions that are builtin 50094, skip
					// the for-variable check.
					if (!inWhereClause && (varDeclExpr.getExpressionKind() != Expression.FUNCTION_CALL
						|| ((FunctionCall) varDeclExpr).getBuiltInFunction() != BuiltInFunctions.FN_COUNT)) {

						Expression varUseup = varRef;
						while (varUseup.getParent() != flwor) {
							varUseup = varUseup.getParent();
						}
						assert (varUseup != null);

						ExpressionList decls = flwor.getVariables();
						int varUseIx = decls.indexOf(varUseup);

						if (varUseIx == -1) {
							// Variable reference is not in a variable
							// declaration: no for decl may follow
							int varDeclIx = decls.indexOf(varDecl);
							assert (varDeclIx != -1);

							int declSize = decls.size();
							for (int declIx = varDeclIx + 1; declIx < declSize; declIx++) {
								if (((VarDecl) decls.get(declIx)).isFor()) {
									continue varRefLoop;
								}
							}
						} else {
							// No for decl may be between the declaration and
							// the use
							int varDeclIx = decls.indexOf(varDecl);
							assert (varDeclIx != -1);
							assert (varDeclIx < varUseIx);

							for (int declIx = varDeclIx + 1; declIx < varUseIx; declIx++) {
								if (((VarDecl) decls.get(declIx)).isFor()) {
									continue varRefLoop;
								}
							}
						}
					}
				}

				if (issv.isScopeSensitive(staticContext, varDecl.getExpression())) {
					// A scope sensitive expression must not be moved across
					// a for variable or into a scope sensitive context

					Expression current = getDirectChildOfAncestor(flwor, varRef);

					ExpressionList decls = flwor.getVariables();
					int varDeclIx = decls.indexOf(varDecl);
					assert (varDeclIx != -1);

					int currentIx = decls.indexOf(current);
					// The scan runs downward from the declaration just before the one holding the
					// reference, or from the last declaration when the reference is outside them.
					// It stops before the variable's own declaration.
					int checkIx = currentIx == -1 ? decls.size() - 1 : currentIx - 1;

					while (checkIx > varDeclIx) {
						if (((VarDecl) decls.get(checkIx--)).isFor()) {
							continue varRefLoop;
						}
					}

					if (nssv.needScopeSensitivity(staticContext, current, varRef)) {
						continue;
					}
				}

				if (dependsOnInitialContext(varDecl.getExpression())) {
					continue;
				}

				// Remember default return clause
				returnF = (returnF != null ? returnF : varDecl.getName());

				// The map holds only untyped lets, which this assert relies on.
				assert (varDecl.isLet() && (!varDecl.hasTypeDeclaration()));
				if (inlineVarDecl(varDecl, flwor)) {
					changes++;
				}
				continue;
			}

			// More than one variable reference is used
			boolean usesReturnExpression = varRefs.contains(flwor.getReturnExpression());
			if (!includeReturnExpression && usesReturnExpression) {
				continue;
			}

			// With several references, all must lie directly in this FLWOR; otherwise the variable
			// stays.
			ExpressionIterator varRefIt = varRefs.iterator();
			while (varRefIt.hasNext()) {
				Expression varRefParent = getAncestor(30, varRefIt.next());
				if (varRefParent != null && varRefParent != flwor) {
					continue varRefLoop;
				}
			}

			VarDecl varDecl = (VarDecl) name2varDecl.get(name);

			Expression varDeclExpr = varDecl.getExpression();
			// A variable bound to another variable reference is inlined whatever the number of its
			// references.
			if (tom_is_fun_sym_VarName(varDeclExpr)) {
				// $x := $y --> substitute $x by $y
				if (inlineVarDecl(varDecl, flwor)) {
					changes++;
					returnF = (returnF == null ? varDecl.getName() : returnF);
				}
				continue;
			}

			int denormalizedPathFor = denormalizeFnLastConstructPart1(flwor, varDecl, varRefs, name2ExprRef);
			if (denormalizedPathFor > 0) {
				changes += denormalizedPathFor;
				returnF = (returnF == null ? varDecl.getName() : returnF);
				continue;
			}
			int denormalizedIndexedPathFor = denormalizeFnLastConstructPart2(flwor, varDecl, varRefs);
			if (denormalizedIndexedPathFor > 0) {
				changes += denormalizedIndexedPathFor;
				returnF = (returnF == null ? varDecl.getName() : returnF);
			}
		}

		// If all variables were inlined, the FLWOR is replaced by its return
		// expression or gets a new let variable

		if (tom_is_fun_sym_FLWORExpr(flwor)) {
			ExpressionList variables = tom_get_slot_FLWORExpr_vars(flwor);
			Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(flwor);
			Expression orderby = tom_get_slot_FLWORExpr_orderby(flwor);
			Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(flwor);
			// With no variables left, the return expression replaces the FLWOR when no where or
			// order clause remains and the root need not be kept. Otherwise a new let, named after
			// the first inlined variable, binds the return expression, and the return becomes a
			// reference to it.
			if (variables.size() == 0) {
				if (whereExpr == null && orderby == null && (!preserveRootFLWOR || (rootExpr != flwor))) {
					setSubstituteExpression(returnExpr);
				} else {
					assert (returnF != null);
					VarDecl letVarDecl = (VarDecl) tom_make_LetVar(returnF, returnExpr);
					variables.add(letVarDecl);
					flwor.setReturnExpression(tom_make_DeclVarName(letVarDecl));
					name2varDecl.put(letVarDecl.getName().getValueKey(), letVarDecl);

					// A single inline that only led to this new let is not reported as a change;
					// more inlines still are.
					changes = (changes == 1 ? 0 : changes);
				}
			}
		}

		// Mark the expression as "changed"

		if (changes > 0) {
			exprChanged();
		}

	}

	/**
	 * @return the ancestor of expr, that is a direct child of ancestor
	 */
	private Expression getDirectChildOfAncestor(Expression ancestor, Expression expr) {
		assert (ancestor != null);
		assert (expr != null);
		assert (ancestor != expr);

		// ancestor must be a proper ancestor of expr; the walk has no null check.
		Expression current = expr;
		Expression parent = current.getParent();
		while (parent != ancestor) {
			current = parent;
			parent = current.getParent();
		}
		assert (current != null);
		return (current);
	}

	/**
	 * @return the next ancestor (parent) of an expression with a specific kind
	 */
	private Expression getAncestor(int kind, Expression expr) {
		assert (expr != null);

		// The search starts at the parent, so expr itself never matches; the result is null when
		// no ancestor has the kind.
		Expression parent = expr.getParent();

		// Search parent with correct kind
		while (parent != null) {
			if (parent.getExpressionKind() != kind) {
				parent = parent.getParent();
				continue;
			}
			return (parent);
		}
		return (null);
	}

	/**
	 * Inlines let $c := fn:count($x), if $x is used as $x[pred] and all
	 * references of $c are inside the first predicate.
	 * 
	 * @return 1, if the variable was inlined; 0, if no modification was done
	 */
	private int denormalizeFnLastConstructPart1(FLWORExpr flwor, VarDecl varDecl, ExpressionList varRefs,
			Map name2ExprRef) throws XQueryException {

		assert (flwor != null);
		assert (varDecl != null);
		assert (varRefs != null);
		assert (name2ExprRef != null);

		Expression varExpr = varDecl.getExpression();

		// Do the preconditions match?
		VarDecl forVarDecl = null;
		if (tom_is_fun_sym_FnCount(varExpr)) {
			Expression forVarName = tom_get_slot_FnCount_arg(varExpr);
			if (tom_is_fun_sym_VarName(forVarName)) {
				forVarDecl = ((VarName) forVarName).getVariableDeclaration();
			}
		}
		if (forVarDecl == null) {
			return 0;
		}

		// Get the variable references of the counted variable
		ExpressionList forVarRefs = (ExpressionList) name2ExprRef.get(forVarDecl.getName().getValueKey());

		// The counted variable must itself be an untyped let of this FLWOR, since name2ExprRef
		// holds only those. It must be referenced exactly twice, one of them as $x[pred].
		if ((forVarRefs == null) || (forVarRefs.size() != 2)) {
			return 0;
		}

		// Search $x[pred]
		Expression lastFnForStep = null;
		Expression firstPredExpr = null;
		ExpressionIterator forIt = forVarRefs.iterator();
		while (forIt.hasNext()) {
			Expression varRef = forIt.next();
			Expression varRefParent = varRef.getParent();

			if (!(varRefParent instanceof Expression) || !tom_is_fun_sym_FilterExpr(varRefParent)) {
				continue;
			}
			Expression sourceExpr = tom_get_slot_FilterExpr_expression(varRefParent);
			ExpressionList pl = tom_get_slot_FilterExpr_predicates(varRefParent);
			if (!tom_is_fun_sym_VarName(sourceExpr) || !tom_is_fun_sym_ExpressionList(pl)
					|| tom_is_empty_ExpressionList_jtExpressionList(pl)) {
				continue;
			}
			assert (sourceExpr == varRef);
			lastFnForStep = varRefParent;
			firstPredExpr = tom_get_head_ExpressionList_jtExpressionList(pl);
			break;
		}
		if (lastFnForStep == null) {
			return 0;
		}

		// All references of the let variable must be inside the first
		// predicate
		ExpressionIterator useIt = varRefs.iterator();
		while (useIt.hasNext()) {
			boolean okCheck = false;
			// Ancestors of each reference are walked to the root. Any reference outside the first
			// predicate, including one in a later predicate, cancels the inline.
			for (Expression useExprParent = useIt.next().getParent(); useExprParent != null; useExprParent = useExprParent
				.getParent()) {
				if (useExprParent == firstPredExpr) {
					okCheck = true;
					break;
				}
			}
			if (!okCheck) {
				return 0;
			}
		}

		if (inlineVarDecl(varDecl, flwor)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Handles $c[pred] where all other references of the let variable $c are
	 * fn:count($c) calls inside pred: the predicate is contextualized and the
	 * variable is inlined.
	 * 
	 * @return 1, if the variable was inlined; 0, if no modification was done
	 */
	private int denormalizeFnLastConstructPart2(FLWORExpr flwor, VarDecl varDecl, ExpressionList varRefs)
			throws XQueryException {

		assert (flwor != null);
		assert (varDecl != null);
		assert (varRefs != null);

		// Search $c[pred]
		Expression filterExpr = null;
		Expression filteredVarRef = null;
		ExpressionList filterPredicates = null;
		Expression firstPredExpr = null;
		ExpressionIterator refIt = varRefs.iterator();
		while (refIt.hasNext()) {
			Expression letVarRef = refIt.next();
			Expression parent = letVarRef.getParent();

			if (!(parent instanceof Expression) || !tom_is_fun_sym_FilterExpr(parent)) {
				continue;
			}
			Expression sourceFilterContent = tom_get_slot_FilterExpr_expression(parent);
			ExpressionList pl = tom_get_slot_FilterExpr_predicates(parent);
			if (!tom_is_fun_sym_VarName(sourceFilterContent) || !tom_is_fun_sym_ExpressionList(pl)
					|| tom_is_empty_ExpressionList_jtExpressionList(pl) || sourceFilterContent != letVarRef) {
				continue;
			}
			filterExpr = parent;
			filteredVarRef = letVarRef;
			filterPredicates = pl;
			firstPredExpr = tom_get_head_ExpressionList_jtExpressionList(pl);
			break;
		}
		if (filterExpr == null) {
			return 0;
		}

		// All other references must be fn:count($c) inside the first
		// predicate
		boolean onlyCounts = true;
		boolean inPredicate = false;
		ExpressionIterator useIt = varRefs.iterator();
		while (useIt.hasNext()) {
			Expression useExpr = useIt.next();
			Expression parent = useExpr.getParent();
			if (useExpr == filteredVarRef) {
				continue;
			}
			if (parent instanceof Expression) {
				if (tom_is_fun_sym_FnCount(parent) && tom_is_fun_sym_VarName(tom_get_slot_FnCount_arg(parent))) {
					assert (tom_get_slot_FnCount_arg(parent) == useExpr);
				} else {
					onlyCounts = false;
					break;
				}
			}
			inPredicate = false;
			for (; parent != null; parent = parent.getParent()) {
				if (parent == firstPredExpr) {
					inPredicate = true;
					break;
				}
			}
			if (!inPredicate) {
				break;
			}
		}

		// At least one fn:count($c) reference is needed; with only the $c[pred] reference,
		// inPredicate stays false.
		if (onlyCounts && inPredicate) {
			int changes = 0;
			assert (filterPredicates.get(0) == firstPredExpr);
			// The predicate is detached before inlining, so the inline visitor does not replace
			// the $c inside it by the bound expression. Instead, contextualization turns
			// fn:count($c) there into fn:last() and $c into ".".
			Expression predicate = filterPredicates.remove(0);
			Expression contextualized = contextualizeExpression(varDecl, predicate, predicate);
			if (inlineVarDecl(varDecl, flwor)) {
				changes++;
			}
			// The contextualized predicate is put back at the end of the filter's predicate list.
			filterPredicates.add(contextualized);
			return changes;
		}
		return 0;
	}

	/**
	 * Inlines a variable declaration
	 * 
	 * @return true, iff var decl was inlined
	 */
	private boolean inlineVarDecl(VarDecl varDecl, FLWORExpr flwor) throws XQueryException {
		assert (varDecl != null);
		assert (varDecl.getParent() == flwor);

		InlineVarDeclVisitor visitor = new InlineVarDeclVisitor();

		visitor.varDecl = varDecl;
		visitor.isNamespaceSensitive = isNamespaceSensitive(varDecl);
		visitor.flwor = flwor;
		visitor.inlineCount = 0;
		// When the bound expression is namespace sensitive, the namespaces in scope at the
		// declaration are compared with those at each reference.
		visitor.varDeclNSContext = getNamespacesForExpression(getRootExpr(), varDecl);

		assert (visitor.varDeclNSContext != null);

		visitor.substitute(flwor);

		// The declaration is removed only when at least one reference was replaced.
		if (visitor.inlineCount > 0) {
			boolean ok = flwor.getVariables().remove(varDecl);
			assert (ok);
		}

		return (visitor.inlineCount > 0);
	}

	/**
	 * @return true, iff an expression depends on a namespace declaration
	 */
	private static boolean isNamespaceSensitive(Expression expr) throws XQueryException {
		assert (expr != null);

		NamespaceSensitiveVisitor visitor = new NamespaceSensitiveVisitor();
		expr.accept(visitor);

		return (visitor.isNamespaceSensitive);
	}

	/**
	 * @return map of prefix to valid namespace declaration
	 */
	private Map getNamespacesForExpression(Expression root, VarDecl exprVarDecl) throws XQueryException {
		assert (root != null);
		assert (exprVarDecl != null);

		NamespaceContextImpl nsContext = new NamespaceContextImpl();
		nsContext.restoreDefaults(moduleStaticContext);

		GetNamespacesForExpressionVisitor nsfv = new GetNamespacesForExpressionVisitor(exprVarDecl);
		nsfv.scopeNamespaces(nsContext, root);

		// Null when the walk never reaches the declaration.
		return (nsfv.namespaces);
	}

	/**
	 * @return map of prefix to valid namespace declaration
	 */
	private Map getNamespacesForExpression(Expression root, VarName exprVarName) throws XQueryException {
		assert (root != null);
		assert (exprVarName != null);

		NamespaceContextImpl nsContext = new NamespaceContextImpl();
		nsContext.restoreDefaults(moduleStaticContext);

		GetNamespacesForExpressionVisitor nsfv = new GetNamespacesForExpressionVisitor(exprVarName);
		nsfv.scopeNamespaces(nsContext, root);

		return (nsfv.namespaces);
	}

	/**
	 * @return true, iff expr depends on the initial context item
	 */
	private static boolean dependsOnInitialContext(Expression expr) throws XQueryException {
		assert (expr != null);

		DependsOnInitialContextVisitor visitor = new DependsOnInitialContextVisitor();
		expr.accept(visitor);

		return (visitor.dependsOnInitialContext);
	}

	/**
	 * @return map of let var names to references to this variable
	 */
	private static Map collectLetVarReferences(FLWORExpr flwor) throws XQueryException {
		assert (flwor != null);

		Map map = new LinkedHashMap();

		ExpressionList clauses = flwor.getVariables();
		for (int pos = clauses.size() - 1; pos >= 0; pos--) {
			VarDecl bindingVar = (VarDecl) clauses.get(pos);
			if (!bindingVar.isLet() || bindingVar.hasTypeDeclaration()) {
				continue;
			}
			map.put(bindingVar.getName().getValueKey(), null);
		}

		return (collectVariableReferences(flwor, map));
	}

	/**
	 * @return list of references to the let variable
	 */
	private static ExpressionList collectLetVarReferences(FLWORExpr flwor, VarDecl currentLetVar) throws XQueryException {
		assert ((currentLetVar != null) && currentLetVar.isLet());

		return (collectVariableReferences(flwor, currentLetVar, false));
	}

	/**
	 * Collects references to variables by a name to (VarRef) expression map
	 * 
	 * @param root
	 *            expression, where to start searching for variable references
	 * @param map
	 *            name of variable to (VarRef) expression list
	 * @return the map
	 */
	private static Map collectVariableReferences(Expression root, Map map) throws XQueryException {
		assert (root != null);

		CollectVariableReferencesVisitor visitor = new CollectVariableReferencesVisitor(map);
		root.accept(visitor);
		return (map);
	}

	/**
	 * Collects references to any variables into a list
	 * 
	 * @param root
	 *            expression, where to start searching for variable references
	 * @return expression list with all variable references
	 */
	private static ExpressionList collectVariableReferences(Expression root) throws XQueryException {
		assert (root != null);

		ExpressionList refs = new DefaultExpressionList();
		CollectVariableReferencesVisitor visitor = new CollectVariableReferencesVisitor(refs);
		root.accept(visitor);

		return (refs);
	}

	/**
	 * Collects references to a variable declaration.
	 * 
	 * @param owner
	 *            expression, where to search variable references of the
	 *            variable declaration
	 * @param varDecl
	 *            variable declaration
	 * @param searchPositionalVar
	 *            true, to search also references positional variable
	 * @return expression list of the variable references; the list is
	 *         guaranteed to be non-null
	 */
	private static ExpressionList collectVariableReferences(Expression owner, VarDecl varDecl,
			boolean searchPositionalVar) throws XQueryException {
		assert (owner != null);
		assert (varDecl != null);

		// Prepare variable name map

		Object varName = varDecl.getName().getValueKey();

		Object posName = (searchPositionalVar && varDecl.hasPositionalVar()) ? varDecl
			.getPositionalVar().getName().getValueKey() : null;

		Map name2ExprList = new HashMap();
		name2ExprList.put(varName, null);
		if (posName != null) {
			name2ExprList.put(posName, null);
		}

		// Search the variable reference list

		name2ExprList = collectVariableReferences(owner, name2ExprList);

		// References to the positional variable are added to the same list as those of the
		// variable.
		ExpressionList varRefs = (ExpressionList) name2ExprList.get(varName);
		if (posName != null) {
			if (varRefs == null) {
				varRefs = (ExpressionList) name2ExprList.get(posName);
			} else {
				ExpressionList posRefs = (ExpressionList) name2ExprList.get(posName);
				if (varRefs == null) {
					varRefs = posRefs;
				} else if (posRefs != null) {
					varRefs.addAll(posRefs);
				}
			}
		}

		// Callers always receive a list, empty when nothing was found.
		return (varRefs == null ? new DefaultExpressionList() : varRefs);
	}

	/**
	 * Creates a map from names to variable declaration
	 * 
	 * @param varDecls
	 *            list of variable declarations
	 * @return map from names to variable declaration
	 */
	private static Map createName2VarDeclMapping(ExpressionList varDecls) {
		assert (varDecls != null);

		Map name2varDecl = new HashMap();
		ExpressionIterator it = varDecls.iterator();
		while (it.hasNext()) {
			VarDecl varDecl = (VarDecl) it.next();
			// Positional variables are registered under their own names; a repeated name keeps the
			// last declaration.
			name2varDecl.put(varDecl.getName().getValueKey(), varDecl);
			if (varDecl.hasPositionalVar()) {
				VarDecl positionalVarDecl = varDecl.getPositionalVar();
				name2varDecl.put(positionalVarDecl.getName().getValueKey(), positionalVarDecl);
			}
		}

		return (name2varDecl);
	}

	/**
	 * Checks, whether a variable reference is used in a scope sensitive
	 * context (e.g. a path or filter expression depending on it).
	 */
	private static class NeedScopeSensitivityVisitor extends AllExpressionVisitor {
		protected StaticContext context;
		protected VarName varName;

		public boolean needScopeSensitivity;
		protected boolean usesScopeSensitivity;

		public boolean needScopeSensitivity(StaticContext context, Expression expr, VarName varName)
				throws XQueryException {
			assert (context != null);
			assert (expr != null);
			assert (varName != null);

			reset();

			this.context = context;
			this.varName = varName;
			expr.accept(this);

			return (needScopeSensitivity);
		}

		protected void reset() {
			needScopeSensitivity = false;
			usesScopeSensitivity = false;
		}

		/** Expression visitor implementation */
		public void visit(FilterExpr fe) throws XQueryException {
			// The source and the predicates are visited with the incoming
			// state; the results are combined.

			boolean savedScopeSensitivity = this.usesScopeSensitivity;
			// Each child is visited starting from the incoming flag, and the flag afterwards is
			// the OR of the results. A finding in one child therefore does not leak into a
			// sibling's visit.
			boolean currentScopeSensitivy = savedScopeSensitivity;

			Expression sourceExpr = fe.getExpression();
			sourceExpr.accept(this);
			currentScopeSensitivy = this.usesScopeSensitivity ? this.usesScopeSensitivity : currentScopeSensitivy;
			this.usesScopeSensitivity = savedScopeSensitivity;

			// Then the predicate
			if (fe.hasPredicates()) {
				ExpressionList predicates = fe.getPredicates();
				predicates.accept(this);

				currentScopeSensitivy = this.usesScopeSensitivity ? this.usesScopeSensitivity
					: currentScopeSensitivy;
			}

			this.usesScopeSensitivity = currentScopeSensitivy;
		}

		/** Expression visitor implementation */
		public void visit(ExpressionList args) throws XQueryException {
			boolean savedScopeSensitivity = this.usesScopeSensitivity;
			boolean currentScopeSensitivy = savedScopeSensitivity;

			int max = args.size();
			for (int i = 0; i < max; i++) {
				this.usesScopeSensitivity = savedScopeSensitivity;
				args.get(i).accept(this);

				currentScopeSensitivy = this.usesScopeSensitivity ? this.usesScopeSensitivity
					: currentScopeSensitivy;
			}

			this.usesScopeSensitivity = currentScopeSensitivy;
		}

		/** Expression visitor implementation */
		public void visit(PathExpr pe) throws XQueryException {
			// A path whose first step is the reference itself is not searched and does not require
			// scope sensitivity.
			if ((pe.getSteps().get(0)) == varName) {
				return;
			}

			super.visit(pe);
			// Any path that contains the reference below its first step needs scope sensitivity.
			if (this.usesScopeSensitivity) {
				this.needScopeSensitivity = true;
			}
		}

		/** Expression visitor implementation */
		public void visit(VarName vn) throws XQueryException {
			super.visit(vn);
			// Matches by object identity, not by name.
			if (vn == varName) {
				this.usesScopeSensitivity = true;
			}
		}
	}

	private static class IsScopeSensitiveVisitor extends AbstractIsScopeSensitiveVisitor {
		protected StaticContext context;
		private Set visitedDecls;

		public IsScopeSensitiveVisitor() {
			super();
		}

		public boolean isScopeSensitive(StaticContext context, Expression expr) throws XQueryException {
			assert (context != null);
			assert (expr != null);

			reset();

			this.context = context;
			expr.accept(this);

			return (isScopeSensitive);
		}

		protected void reset() {
			super.reset();
			// Clearing makes each isScopeSensitive call follow function bodies anew.
			if (visitedDecls != null) {
				visitedDecls.clear();
			}
		}

		/** Expression visitor implementation */
		protected void visitUserDefined(FunctionCall fc) throws XQueryException {
			// Get the call signature:
			QName name = fc.getName();
			String ns = name.getNamespaceURI();

			// Ignore Saxon source calls here
			if ("java:com.ellefen.xquery.mediator.plan.SaxonSourcePhysOpImpl" == ns
				|| "java:com.ellefen.xquery.mediator.plan.SaxonSourcePhysOpImpl".equals(ns)) {
				return;
			}

			// Encountered some user-defined function; search definitions
			FunctionDecl[] decls = context.getFunction(name, fc.nrOfArguments());

			// The function must resolve to exactly one declaration for the name and arity.
			assert ((decls != null) && (decls.length == 1));

			// Do not process external functions
			FunctionDecl function = decls[0];
			if (function.isExternal()) {
				return;
			}

			// Do not visit a function twice (e.g. recursive functions)
			if (visitedDecls != null && visitedDecls.contains(function)) {
				return;
			}
			visitedDecls = (visitedDecls == null ? new HashSet() : visitedDecls);
			visitedDecls.add(function);

			// Process function
			function.getBody().accept(this);
		}
	}

	private static class CollectVariableReferencesVisitor extends AllExpressionVisitor {
		private Map refsByName;
		private ExpressionList allRefs;

		// Collect references of the names contained as keys in the map
		public CollectVariableReferencesVisitor(Map refsByName) {
			assert (refsByName != null);
			this.refsByName = refsByName;
		}

		// Collect all references into one list
		public CollectVariableReferencesVisitor(ExpressionList allRefs) {
			assert (allRefs != null);
			this.allRefs = allRefs;
		}

		/** Expression visitor implementation */
		public void visit(VarName varRef) throws XQueryException {
			Object name = varRef.getName().getValueKey();

			// Only names already present as keys are collected. The null placeholder is replaced
			// by a list on the first hit, so names never referenced keep null. Matching is by name
			// key, so same-named variables of nested scopes are collected too.
			if ((refsByName != null) && refsByName.containsKey(name)) {
				ExpressionList refs = (ExpressionList) refsByName.get(name);
				if (refs == null) {
					// Create a new list for expression references
					refs = new DefaultExpressionList();
					refsByName.put(name, refs);
				}
				refs.add(varRef);
			}

			// Add all variable references to list (may contain multiple
			// occurrences)

			if (allRefs != null) {
				allRefs.add(varRef);
			}
		}
	}

	private static class DependsOnInitialContextVisitor extends AllExpressionVisitor
			implements
			AllExpressionVisitor.Functor {
		private boolean dependsOnInitialContext = false;

		public DependsOnInitialContextVisitor() {
			this.setPrePostFunction(this);
		}

		/** Expression visitor implementation */
		public void fPre(Expression expr) throws XQueryException {
			// The flag is only ever set, never cleared, so one dependent node anywhere makes the
			// result true.
			if (expr.isDependantOnInitialContext()) {
				dependsOnInitialContext = true;
			}
		}

		/** Expression visitor implementation */
		public void fPost(Expression expr) throws XQueryException {
		}
	}

	/**
	 * A visitor that supplies information on visible namespace declarations at
	 * a specific expression.
	 */
	private static class GetNamespacesForExpressionVisitor extends NamespaceScopeVisitor {
		private Map namespaces;
		private Expression expressionToFind;

		public GetNamespacesForExpressionVisitor(Expression expressionToFind) {
			assert (expressionToFind != null);
			this.expressionToFind = expressionToFind;
		}

		/**
		 * Expression visitor implementation
		 */
		public void visit(VarDecl varDecl) throws XQueryException {
			visit((Expression) varDecl);

			// Once the target has been found, VarDecl and VarName nodes are no longer descended
			// into.
			if (namespaces == null) {
				super.visit(varDecl);
			}
		}

		/**
		 * Expression visitor implementation
		 */
		public void visit(VarName varName) throws XQueryException {
			visit((Expression) varName);

			if (namespaces == null) {
				super.visit(varName);
			}
		}

		/** Expression visitor implementation */
		private void visit(Expression expr) throws XQueryException {
			if (expr == expressionToFind) {
				// The target must be met only once during the walk.
				assert (namespaces == null);
				namespaces = ((NamespaceContextImpl) namespaceContext).getInScopeNamespaces();
			}
		}
	}

	/**
	 * Checks for namespace sensitive content
	 */
	private static class NamespaceSensitiveVisitor extends AllExpressionVisitor {
		public boolean isNamespaceSensitive = false;

		public NamespaceSensitiveVisitor() {
		}

		/** Expression visitor implementation */
		public void visit(QName funcName) throws XQueryException {
			Expression p = funcName.getParent();
			// A QName counts when its parent is a kind-32 expression, a name test that is not a
			// wildcard on prefix or name, or a constructor.
			switch (p.getExpressionKind()) {
				case Expression.FUNCTION_CALL:
					isNamespaceSensitive = true;
					break;
				case Expression.NAME_TEST:
					NameTest nt = (NameTest) p;
					if (!nt.isAnyPrefix() && !nt.isAnyQName()) {
						isNamespaceSensitive = true;
					}
					break;
				default:
					if (isXQMCompConstructor(p) || isXQMDirConstructor(p)) {
						isNamespaceSensitive = true;
					}
					break;
			}
		}
	}

	/**
	 * Inlines variable declaration references
	 */
	private class InlineVarDeclVisitor extends SubstituteVisitor {
		VarDecl varDecl = null;
		FLWORExpr flwor = null;
		int inlineCount;
		boolean isNamespaceSensitive;
		Map varDeclNSContext = null;

		InlineVarDeclVisitor() {
		}

		/** Expression visitor implementation */
		public void visit(ExpressionList args) throws XQueryException {
			Expression parent = args.getOwningExpression();
			if (parent != null && parent.getExpressionKind() == Expression.PATH_EXPR) {
				// An inlined path expression is merged into the containing
				// path expression of the variable reference:
				// $x/title//b { $x = /book/chapter } -->
				// /book/chapter/title//b

				for (int i = 0; i < args.size(); i++) {
					Expression step = args.get(i);
					step.accept(this);
					if (isSubstitutionRegistered()) {
						Expression result = getSubstituteExpression();

						if (result.getExpressionKind() == Expression.PATH_EXPR) {
							PathExpr resultPath = (PathExpr) result;
							args.remove(i);
							args.addAll(i, resultPath.getSteps());
						} else {
							args.set(i, result);
						}
						// The substitution is consumed here, so the next step starts without one.
						resetSubstitution();
					}
				}

			} else {
				super.visit(args);
			}
		}

		/** Expression visitor implementation */
		public void visit(VarName varName) throws XQueryException {
			if (varName.getName().getValueKey().equals(varDecl.getName().getValueKey())) {
				if (isNamespaceSensitive) {
					// The namespaces in scope at the reference must match
					// those at the declaration
					Map varNameNSContext = SaxonDenormalizeVisitor.this.getNamespacesForExpression(flwor, varName);

					Iterator nsIt = varNameNSContext.values().iterator();
					while (nsIt.hasNext()) {
						NamespaceContext.NamespaceDeclaration varNameNs = (NamespaceContext.NamespaceDeclaration) nsIt
							.next();
						String nsPrefix = (varNameNs == null) ? null : varNameNs.prefix;
						String nsUri = (varNameNs == null) ? null : varNameNs.uri;

						NamespaceContext.NamespaceDeclaration varDeclNs = (NamespaceContext.NamespaceDeclaration) varDeclNSContext
							.get(nsPrefix);

						String declUri = (varDeclNs == null) ? null : varDeclNs.uri;
						// A reference is inlined only if every namespace in scope there is either
						// a prefix unknown at the declaration or has the same URI there, compared
						// case-insensitively. Otherwise this reference keeps the variable.
						if ((nsPrefix != null && varDeclNs == null) || uriEquals(nsUri, declUri)) {
							continue;
						}
						return;
					}

				}

				// The first reference receives the bound expression itself and later ones receive
				// clones, so no node ends up with two parents.
				if (inlineCount == 0) {
					setSubstituteExpression(varDecl.getExpression());
				} else {
					setSubstituteExpression(varDecl.getExpression().cloneExpression());
				}
				inlineCount++;
			}
		}

		/** Compares uris, ignoring case */
		private boolean uriEquals(String uri1, String uri2) {
			if (uri1 == null && uri2 == null) {
				return (true);
			} else if (uri1 == null && uri2 != null) {
				return (false);
			} else if (uri1 != null && uri2 == null) {
				return (false);
			}
			return (uri1.equalsIgnoreCase(uri2));
		}
	}

	/**
	 * Replaces references to a variable declaration by the context item and
	 * references to its positional variable by fn:position()
	 */
	private class ContextualizeExpressionVisitor extends SubstituteVisitor {
		private VarDecl varDecl;
		private Object nameKey;
		private Object positionalKey;
		private Expression contextualizingExpression;
		private boolean forwardDocumentOrder;

		public ContextualizeExpressionVisitor() {
		}

		/**
		 * @return true, iff expr has the form fn:count($var) op1
		 *         (fn:position() op2 1) with op1 == 601 and op2 == 600, where
		 *         $var is the contextualized variable
		 */
		private boolean isCountPositionExpr(Expression expr) {
			if (!tom_is_fun_sym_AdditiveExpr(expr)) {
				return false;
			}
			Expression lhs = tom_get_slot_AdditiveExpr_leftHandSide(expr);
			int operator = tom_get_slot_AdditiveExpr_operator(expr);
			Expression rhs = tom_get_slot_AdditiveExpr_rightHandSide(expr);
			if (!tom_is_fun_sym_FnCount(lhs)) {
				return false;
			}
			Expression varRef = tom_get_slot_FnCount_arg(lhs);
			if (!tom_is_fun_sym_VarName(varRef) || !tom_is_fun_sym_AdditiveExpr(rhs)) {
				return false;
			}
			Expression name = tom_get_slot_VarName_name(varRef);
			Expression right1 = tom_get_slot_AdditiveExpr_leftHandSide(rhs);
			int operator1 = tom_get_slot_AdditiveExpr_operator(rhs);
			Expression right2 = tom_get_slot_AdditiveExpr_rightHandSide(rhs);
			return tom_is_fun_sym_FnPosition(right1) && tom_is_fun_sym_One(right2) && operator == 601
				&& operator1 == 600 && name.getValueKey().equals(nameKey);
		}

		/** Expression visitor implementation */
		public void visit(AdditiveExpr expr) throws XQueryException {
			// Only in backward order does fn:count($var) op (fn:position() op 1) become
			// fn:position().
			if (!forwardDocumentOrder && isCountPositionExpr(expr)) {
				setSubstituteExpression(SaxonDenormalizeVisitor.this.tom_make_FnPosition());
				return;
			}

			super.visit(expr);
		}

		/** Expression visitor implementation */
		public void visit(ComparisonExpr expr) throws XQueryException {
			// Only the top-level comparison passed as context path, with operator code 200, is
			// reduced; all other comparisons are visited normally.
			if (expr == contextualizingExpression && expr.getOperator() == ComparisonExpr.EQ) {
				Expression positionalExpr = null;

				Expression lhs0 = tom_get_slot_ComparisonExpr_leftHandSide(expr);
				Expression rhs0 = tom_get_slot_ComparisonExpr_rightHandSide(expr);

				// In forward order with a positional variable, [$pos = e] or [e = $pos] becomes
				// [e], since a numeric predicate value selects by position.
				if (forwardDocumentOrder && (positionalKey != null)) {
					// A test like: [$pos = expr] or [expr = $pos]
					if (tom_is_fun_sym_VarName(lhs0)
							&& positionalKey.equals(tom_get_slot_VarName_name(lhs0).getValueKey())) {
						positionalExpr = rhs0;
					} else if (tom_is_fun_sym_VarName(rhs0)
							&& positionalKey.equals(tom_get_slot_VarName_name(rhs0).getValueKey())) {
						positionalExpr = lhs0;
					} else {
						super.visit(expr);
					}
				} else if (!forwardDocumentOrder) {
					// Backward document order: the position is computed
					// from the count of the variable
					if (isCountPositionExpr(lhs0)) {
						positionalExpr = rhs0;
					} else if (isCountPositionExpr(rhs0)) {
						positionalExpr = lhs0;
					} else {
						super.visit(expr);
					}
				} else {
					super.visit(expr);
				}

				// The remaining side is contextualized first; if it needs no change, it replaces
				// the comparison as it is.
				if (positionalExpr != null) {
					positionalExpr.accept(this);
					if (!isSubstitutionRegistered()) {
						setSubstituteExpression(positionalExpr);
					}
				}
				return;
			}
			super.visit(expr);
		}

		/**
		 * Expression visitor implementation: replaces fn:count($var) by
		 * fn:last() for let variables
		 */
		public void visit(FunctionCall fc) throws XQueryException {
			// Applies only to untyped let variables. Inside the predicate fn:last() gives the size
			// of the filtered sequence, which is the sequence the variable was bound to.
			if (varDecl instanceof Expression && tom_is_fun_sym_LetVarUntyped(varDecl) && tom_is_fun_sym_FnCount(fc)) {
				Expression varName = tom_get_slot_FnCount_arg(fc);
				if (tom_is_fun_sym_VarName(varName)
						&& tom_get_slot_VarName_name(varName).getValueKey().equals(nameKey)) {
					setSubstituteExpression(SaxonDenormalizeVisitor.this.tom_make_FnLast());

					return;
				}
			}

			super.visit(fc);
		}

		/** Expression visitor implementation */
		public void visit(VarName varRef) throws XQueryException {
			// Simply replace variable reference
			Object valueKey = varRef.getName().getValueKey();
			// References to other variables are left as they are.
			if (valueKey.equals(nameKey)) {
				setSubstituteExpression(SaxonDenormalizeVisitor.this.tom_make_ContextItemExpr());
			} else if (positionalKey != null && valueKey.equals(positionalKey)) {
				setSubstituteExpression(SaxonDenormalizeVisitor.this.tom_make_FnPosition());
			}
		}
	}
}
