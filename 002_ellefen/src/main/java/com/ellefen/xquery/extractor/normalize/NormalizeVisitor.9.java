package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;
import java.util.LinkedList;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
	StaticContext staticContext = null;
	protected AllExpressionVisitor setTryNormalizationVisitor = null;
	private Expression.CloneContext cloneContext;
	protected boolean isUpdatingQuery;
	protected NormalizeVisitorUtil nvu;

	/**
	 * Rewrites a built-in function call by its built-in id. Returns the replacement expression, or
	 * null when the call stays as it is. The empty-argument rewrite runs first, so a call whose
	 * argument is typed empty is replaced before any per-function evaluation.
	 */
	private Expression normalizeBuiltInFunctionCall(FunctionCall fc)
			throws XQueryException {

		// Check if the function call contains any NULL parameters
		Expression result = normalizeNullParameteredFunctionCalls(fc);
		if (result != null) {
			return result;
		}

		switch (fc.getBuiltInFunction()) {
		case 50004:
		case 50050:
			return evalConstructorCall(fc, 14);

		case 50021:
		case 50024:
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
		case 50067:
		case 50072:
		case 50078:
		case 50080:
		case 50081:
		case 50082:
		case 50083:
		case 50085:
		case 50087:
		case 50089:
		case 50092:
		case 50093:
		case 50095:
		case 50096:
		case 50097:
		case 50099:
		case 50100:
		case 50101:
		case 50102:
		case 50103:
		case 50104:
		case 50108:
		case 50110:
		case 50111:
		case 50112:
		case 50113:
		case 50114:
		case 50116:
		case 50117:
		case 50118:
		case 50119:
		case 50120:
		case 50121:
		case 50122:
		case 50123:
		case 50124:
		case 50125:
		case 50126:
		case 50127:
		case 50128:
		case 50129:
		case 50132:
		case 50133:
		case 50136:
		case 50137:
		case 50138:
		case 50139:
		case 50140:
		case 50141:
		case 50144:
		case 50146:
		case 50148:
		case 50149:
		case 50152:
		case 50153:
		case 50156:
		case 50157:
		case 50158:
		case 50159:
		case 50160:
		case 50162:
		case 50163:
		case 50164:
		case 50165:
		case 50166:
		case 50167:
		case 50171:
		case 50172:
		case 50173:
		case 50174:
		case 50175:
		case 50176:
		case 50178:
		case 50179:
		case 50180:
		case 50181:
		case 50182:
		case 50183:
		case 50184:
		case 50185:
		case 50186:
		case 50187:
		case 50188:
		case 50189:
		case 50190:
			return evalFunctionCall(fc);

		case 50028:
		case 50029:
		case 50030:
			return normalizeSqlFunctionCall(fc);

		case 50031:
			return evalTrim(fc);

		case 50045:
			return evalConstructorCall(fc, 39);

		case 50046:
			return evalConstructorCall(fc, 21);

		case 50047:
			return evalConstructorCall(fc, 32);

		case 50048:
			return evalConstructorCall(fc, 31);

		case 50051:
			return evalConstructorCall(fc, 13);

		case 50053:
			return evalConstructorCall(fc, 12);

		case 50059:
			return evalConstructorCall(fc, 41);

		case 50060:
			return evalConstructorCall(fc, 19);

		case 50061:
			return evalConstructorCall(fc, 15);

		case 50063:
			return evalConstructorCall(fc, 18);

		case 50064:
			return evalConstructorCall(fc, 17);

		case 50065:
			return evalConstructorCall(fc, 22);

		case 50066:
			return evalConstructorCall(fc, 16);

		case 50068:
			return evalConstructorCall(fc, 27);

		case 50069:
			return evalConstructorCall(fc, 20);

		case 50070:
			return evalConstructorCall(fc, 2);

		case 50071:
			return evalConstructorCall(fc, 33);

		case 50073:
			return evalConstructorCall(fc, 26);

		case 50074:
			return evalConstructorCall(fc, 24);

		case 50075:
			return evalConstructorCall(fc, 23);

		case 50076:
			return evalConstructorCall(fc, 25);

		case 50077:
			return evalConstructorCall(fc, 1);

		case 50079:
			return evalQName(fc);

		case 50084:
			return evalAvg(fc);

		case 50086:
			return evalBoolean(fc);

		case 50090:
			return evalCollection(fc);

		case 50091:
			return evalCompare(fc);

		case 50094:
			return evalCount(fc);

		case 50098:
			return evalData(fc, true);

		case 50105: {
			Expression distinct = evalDistinctValues(fc);
			// When distinct-values cannot be rewritten and sits under a kind-70 parent whose own
			// parent is kind 30, that grandparent is marked for try/catch normalization. Each
			// getParent() is null-checked before it is dereferenced.
			if (distinct == null && fc.getTryNormalization()
					&& fc.getParent() != null
					&& fc.getParent().getExpressionKind() == 70
					&& fc.getParent().getParent() != null
					&& fc.getParent().getParent().getExpressionKind() == 30) {
				// mark the enclosing FLWOR expression for try/catch
				// normalization
				fc.getParent().getParent().accept(setTryNormalizationVisitor);
			}
			return distinct;
		}

		case 50106:
			return evalDoc(fc);

		case 50109:
			return evalEmpty(fc);

		case 50115:
			return evalExists(fc);

		case 50130:
			return evalLocalName(fc);

		case 50131:
			return evalLocalNameFromQName(fc);

		case 50134:
			return evalMax(fc);

		case 50135:
			return evalMin(fc);

		case 50142:
			return evalName(fc);

		case 50143:
			return evalNamespaceURI(fc);

		case 50145:
			return evalNamespaceURIFromQName(fc);

		case 50147:
			return evalNodeName(fc);

		case 50150:
			return evalNot(fc);

		case 50151:
			return evalNumber(fc);

		case 50154:
			return evalPrefixFromQName(fc);

		case 50161:
			return evalRoot(fc);

		case 50169:
			return evalString(fc);

		case 50170:
			return evalStringJoin(fc);

		case 50177:
			return evalSum(fc);

		default:
			// An id with no case here fails the assertion, but with assertions off the call is
			// simply left unchanged (null).
			assert false;
			return null;
		}
	}

	/**
	 * Tries to normalize a SA-function call
	 */
	private Expression normalizeSaFunctionCall(FunctionCall fc)
			throws XQueryException {
		QName fName = fc.getName();

		// These three calls are never rewritten here.
		if (fName.getLocalPart().equals("col")
				|| fName.getLocalPart().equals("table")
				|| fName.getLocalPart().equals("xmlcol")) {
			return null;
		}

		if (fName.getLocalPart().equals("i2n")) {
			return nvu.evali2n(fc, false);
		}

		if (fName.getLocalPart().equals("i2av")) {
			return nvu.evali2av(fc, false);
		}

		if (fName.getLocalPart().equals("sortGroup")) {
			return evalFunctionCall(fc);
		}

		if (fName.getLocalPart().equals("extVarInstance")
				|| fName.getLocalPart().equals("extVarInstances")) {
			return evalExtVarInstance(fc);
		}

		if (fName.getLocalPart().equals("ddo")) {
			return evalDistinctDocOrder(fc);
		}

		if (fName.getLocalPart().equals("pknode")) {
			return evalPknode(fc);
		}

		// If the call has an SQL row type, remove order-by clauses from its
		// arguments.
		XQType type = nvu.getExprType(fc);
		// Argument expressions are changed in place through the iterator, so fc itself is returned
		// when at least one order-by was removed. Otherwise the result is null.
		if (type != null && fc.hasArguments()
				&& XQType.createSQlRowType().equalsIgnoreOccurrence(type)) {
			// type is a rowtype
			ExpressionListIterator it = fc.getArguments().listIterator();
			boolean changed = false;

			while (it.hasNext()) {
				Expression arg = it.next();

				Expression newArg = nvu.removeOrderBy(arg);

				if (newArg != null) {
					it.set(newArg);
					changed = true;
				}
			}

			if (changed) {
				return fc;
			}
		}

		return null;
	}

	/**
	 * Normalizes a SQL INSERT function call. The function sets the necessary
	 * flags.
	 */
	private Expression normalizeSqlInsertFunctionCall(FunctionCall fc)
			throws XQueryException {
		// Only sets the updating flags and always returns null, so the caller always goes on to
		// the next SQL rewrite for this id.
		if (fc.getBuiltInFunction() != 50030) {
			return null;
		}

		fc.setUpdating(true);
		isUpdatingQuery = true;

		return null;
	}

	/**
	 * Normalizes a SQL UPDATE function call.
	 * <OL>
	 * <LI>The function sets the necessary flags and checks for validity of the
	 * call.
	 * <LI>Creates a new parametered function for each of the sequence items
	 * variable that is going to be updated.
	 * </OL>
	 */
	private Expression normalizeSqlUpdateFunctionCall(FunctionCall fc)
			throws XQueryException {
		Expression result = null;
		if (fc.getBuiltInFunction() != 50030) {
			return null;
		}

		fc.setUpdating(true);
		isUpdatingQuery = true;

		ExpressionList params = fc.getArguments();

		// Argument 0 is the target. Arguments 1..n are the values that get copied into every
		// pushed-down call.
		assert params.size() >= 3;

		Expression col = params.get(0);
		ExpressionList colVals = params.subList(1, params.size());

		switch (col.getExpressionKind()) {
		case 15: {
			// Clear the content of the constructor for this normalization
			// context
			CompElemConstructor elemConstructor = (CompElemConstructor) col;
			ExprId exprId = (ExprId) elemConstructor.getNormalizationContext();
			// The constructor's content is cleared only for a normalization context with a
			// negative tree id and fixed id 1.
			if (exprId != null && exprId.getTreeId() < 0
					&& exprId.getFixedId() == 1) {
				elemConstructor.setExpression(null);
			}

			break;
		}

		// The call is pushed into the FLWOR return clause. Only one new call is built, so colVals
		// is attached without cloning.
		case 30: {
			FLWORExpr flwor = (FLWORExpr) col;

			ExpressionList args = new DefaultExpressionList();

			args.add(flwor.getReturnExpression());
			args.addAll(colVals);

			Expression newFc = FunctionDecl.createFunctionCall(
					fc.getFunctionDeclarations(), args);
			newFc.copyLineColumnNumbering(fc);
			flwor.setReturnExpression(newFc);

			result = flwor;
			result.setUpdating(true);
			// The return clause changed shape, so any cached type on the FLWOR is dropped.
			nvu.clearXQType(result);

			break;
		}

		// One call is built per sequence item. colVals is cloned for each copy so that no
		// expression node ends up shared between calls. Example: target (a, b) with values v gives
		// (f(a, v'), f(b, v'')).
		case 29: {
			Expr seqExpr = (Expr) col;

			ExpressionList seqArgList = seqExpr.getSequence();
			ExpressionList newSeqArgList = new DefaultExpressionList();

			ExpressionIterator it = seqArgList.iterator();

			while (it.hasNext()) {
				Expression arg = it.next();

				ExpressionList args = new DefaultExpressionList();

				args.add(arg);
				// Clone argument list for new, simplified, function call
				args.addAll(colVals.cloneExpressionList(this.cloneContext));

				Expression newFc = FunctionDecl.createFunctionCall(
						fc.getFunctionDeclarations(), args);
				newFc.copyLineColumnNumbering(fc);
				newSeqArgList.add(newFc);
			}

			Expr newSeqExpr = new Expr(newSeqArgList);

			result = newSeqExpr;
			result.setUpdating(true);

			break;
		}

		// Both branches get their own call with separately cloned values, for the same sharing
		// reason.
		case 34: {
			IfExpr condExpr = (IfExpr) col;

			ExpressionList thenArgList = new DefaultExpressionList();

			thenArgList.add(condExpr.getThenExpression());
			thenArgList
					.addAll(colVals.cloneExpressionList(this.cloneContext));

			Expression newThenFc = FunctionDecl.createFunctionCall(
					fc.getFunctionDeclarations(), thenArgList);
			newThenFc.copyLineColumnNumbering(fc);
			condExpr.setThenExpression(newThenFc);

			ExpressionList elseArgList = new DefaultExpressionList();

			elseArgList.add(condExpr.getElseExpression());
			elseArgList
					.addAll(colVals.cloneExpressionList(this.cloneContext));

			Expression newElseFc = FunctionDecl.createFunctionCall(
					fc.getFunctionDeclarations(), elseArgList);
			newElseFc.copyLineColumnNumbering(fc);
			condExpr.setElseExpression(newElseFc);

			result = condExpr;
			result.setUpdating(true);
			nvu.clearXQType(result);

			break;
		}
		}

		return result;
	}

	/**
	 * Normalizes a SQL DELETE function call.
	 * <OL>
	 * <LI>The function sets the necessary flags and checks for validity of the
	 * call.
	 * <LI>Creates a new parametered function for each of the sequence items
	 * variable that is going to be updated.
	 * </OL>
	 */
	private Expression normalizeSqlDeleteFunctionCall(FunctionCall fc)
			throws XQueryException {
		Expression result = null;
		if (fc.getBuiltInFunction() != 50028) {
			return null;
		}

		fc.setUpdating(true);
		isUpdatingQuery = true;

		ExpressionList params = fc.getArguments();

		// Same push-down as the update rewrite, but the target is the only argument, so nothing
		// has to be cloned.
		assert params.size() == 1; // col is the only argument to the SQL DELETE
									// function

		Expression col = params.get(0);

		switch (col.getExpressionKind()) {
		case 15: {
			// Clear the content of the constructor for this normalization
			// context
			CompElemConstructor elemConstructor = (CompElemConstructor) col;
			ExprId exprId = (ExprId) elemConstructor.getNormalizationContext();
			if (exprId != null && exprId.getTreeId() < 0
					&& exprId.getFixedId() == 1) {
				elemConstructor.setExpression(null);
			}

			break;
		}

		case 30: {
			FLWORExpr flwor = (FLWORExpr) col;

			ExpressionList args = new DefaultExpressionList();

			args.add(flwor.getReturnExpression());

			Expression newFc = FunctionDecl.createFunctionCall(
					fc.getFunctionDeclarations(), args);
			newFc.copyLineColumnNumbering(fc);
			flwor.setReturnExpression(newFc);

			result = flwor;
			result.setUpdating(true);
			nvu.clearXQType(result);

			break;
		}

		case 29: {
			Expr seqExpr = (Expr) col;

			ExpressionList seqArgList = seqExpr.getSequence();
			ExpressionList newSeqArgList = new DefaultExpressionList();

			ExpressionIterator it = seqArgList.iterator();

			while (it.hasNext()) {
				Expression arg = it.next();

				ExpressionList args = new DefaultExpressionList();

				args.add(arg);

				Expression newFc = FunctionDecl.createFunctionCall(
						fc.getFunctionDeclarations(), args);
				newFc.copyLineColumnNumbering(fc);
				newSeqArgList.add(newFc);
			}

			Expr newSeqExpr = new Expr(newSeqArgList);

			result = newSeqExpr;
			result.setUpdating(true);

			break;
		}

		case 34: {
			IfExpr condExpr = (IfExpr) col;

			ExpressionList thenArgList = new DefaultExpressionList();

			thenArgList.add(condExpr.getThenExpression());

			Expression newThenFc = FunctionDecl.createFunctionCall(
					fc.getFunctionDeclarations(), thenArgList);
			newThenFc.copyLineColumnNumbering(fc);
			condExpr.setThenExpression(newThenFc);

			ExpressionList elseArgList = new DefaultExpressionList();

			elseArgList.add(condExpr.getElseExpression());

			Expression newElseFc = FunctionDecl.createFunctionCall(
					fc.getFunctionDeclarations(), elseArgList);
			newElseFc.copyLineColumnNumbering(fc);
			condExpr.setElseExpression(newElseFc);

			result = condExpr;
			result.setUpdating(true);
			nvu.clearXQType(result);

			break;
		}
		}

		return result;
	}

	/**
	 * Normalizes the SQL UPDATE function calls.
	 */
	private Expression normalizeSqlUpdateFunctionCalls(FunctionCall fc)
			throws XQueryException {
		// Insert, update and delete are tried in this order. The first non-null result wins.
		Expression result;

		result = normalizeSqlInsertFunctionCall(fc);

		if (result != null) {
			return result;
		}

		result = normalizeSqlUpdateFunctionCall(fc);

		if (result != null) {
			return result;
		}

		result = normalizeSqlDeleteFunctionCall(fc);

		return result;
	}

	/**
	 * Rewrites calls whose argument is statically typed empty. Returns null when there are no
	 * arguments or nothing applies.
	 */
	private Expression normalizeNullParameteredFunctionCalls(FunctionCall fc)
			throws XQueryException {

		ExpressionList args = fc.getArguments();
		if (args == null || args.size() < 1) {
			return null;
		}
		Expression result = null;

		switch (fc.getBuiltInFunction()) {
		case 50021:
		case 50024:
		case 50080:
		case 50087:
		case 50117:
		case 50162:
		case 50163:
			if (args.get(0).getXQType() != null
					&& args.get(0).getXQType().isEmpty()) {
				// An empty first argument makes the whole call an empty expression.
				result = tom_make_EmptyExpr();
			}
			break;

		case 50089:
		case 50132:
		case 50148:
		case 50149:
		case 50157:
		case 50170:
		case 50174:
		case 50175:
		case 50176:
		case 50181:
		case 50183:
		case 50186:
			if (args.get(0).getXQType() != null
					&& args.get(0).getXQType().isEmpty()) {
				// For this group, an empty first argument yields the empty string.
				result = tom_make_LiteralString("");
			}

			break;

		case 50092: {
			// Remove all empty parameters from the parameter list.
			int i = 0;
			// Every argument typed empty is removed. The index advances only when nothing was
			// removed, because remove shifts the next argument into slot i.
			while (i < args.size()) {
				if (args.get(i) != null && args.get(i).getXQType() != null
						&& args.get(i).getXQType().isEmpty()) {
					args.remove(i);
					result = fc;
				} else {
					i++;
				}
			}

			// If the parameter list now only contains one (non-empty)
			// parameter, then we will add the cast back in. However if all
			// parameters are empty, then we return a literal empty string
			// instead.
			if (args.size() == 0) {
				result = tom_make_LiteralString("");
			} else if (args.size() == 1) {
				Expression arg = args.get(0);
				int quantifier = nvu.exprQuantifier(arg);

				result = nvu.atomizeAllAndCastUntypedAtomic(args.get(0),
						new AtomicType(new QName("xs", "string",
								"http://www.w3.org/2001/XMLSchema")), false,
						true);

				if (result == null) {
					result = args.get(0);
				}

				// Adjust result if quantifier on original expression dictates
				// it
				if (quantifier == 1 || quantifier == 3) {
					result = tom_make_IfExpr(tom_make_FnEmpty(cloneAndMakeUnique(result)),
							tom_make_LiteralString(""), result);
				}
			} else {
				// refresh the declaration to match the reduced argument count
				if (result != null) {
					// The declaration is looked up again only if arguments were actually removed,
					// so that it matches the new arity.
					fc.setFunctionDeclarations(this.staticContext.getFunction(fc.getName(), args.size()));
				}
			}

			break;
		}

		case 50171:
			if (args.get(0).getXQType() != null
					&& args.get(0).getXQType().isEmpty()) {
				// An empty first argument yields the integer literal 0.
				result = tom_make_LiteralInteger("0");
			}
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * Normalizes a SQL function call whose single declaration describes every parameter. Returns a
	 * new call when any argument changed, an inlined form when inlineSqlTableFc yields one, and
	 * otherwise null.
	 */
	private Expression normalizeSqlFunctionCall(FunctionCall fc)
			throws XQueryException {
		FunctionDecl[] fcDecls = fc.getFunctionDeclarations();
		assert (fcDecls.length == 1);

		boolean changed = false;

		Expression result = normalizeSqlUpdateFunctionCalls(fc);

		if (result != null) {
			return result;
		}

		result = normalizeNullParameteredFunctionCalls(fc);

		if (result != null) {
			return result;
		}

		// check for parameters that need to be typed, and which need to be
		// repeating.
		LinkedList args = new LinkedList();

		if (fcDecls[0].hasParameters()) {
			ExpressionList params = fcDecls[0].getParameters();
			ExpressionList fcArgs = fc.getArguments();
			assert (params.size() == fcArgs.size());
			for (int j = 0; j < params.size(); j++) {
				Expression fcArg = fcArgs.get(j);
				Expression tmp = null;
				Param p = (Param) params.get(j);
				// Order-by is removed first, and the conversion is then applied to the unordered
				// form. That is why a converted result is preferred over the merely unordered one.
				Expression unordered = nvu.removeOrderBy(fcArg);
				SequenceType paramType = p.getTypeDeclaration();
				// Occurrence indicators 101 and 102 mark a parameter as repeating. This controls
				// both the conversion and the FLWOR expansion below.
				boolean repeating = paramType.getOccurrenceIndicator() == 101
						|| paramType.getOccurrenceIndicator() == 102;

				Expression converted = convertFunctionCallExpr(
						(unordered == null) ? fcArg : unordered,
						paramType.getItemType(), repeating);
				if (unordered != null || converted != null) {
					changed = true;

					tmp = (converted != null) ? converted : unordered;
				}

				if (paramType.getOccurrenceIndicator() == 101
						|| paramType.getOccurrenceIndicator() == 102) {
					// expand param to a list of exprs, if FLWOR
					DefaultExpressionList list = new DefaultExpressionList();
					// For a repeating parameter, a FLWOR argument is expanded into a list of
					// expressions wrapped in a sequence Expr.
					boolean changedFlwor = expandFLWORExpr((tmp == null) ? fcArg
							: tmp, list, false);
					if (changedFlwor) {
						changed = true;
						tmp = new Expr(list);
					}
				}

				args.add((tmp == null) ? fcArg : tmp);
			}
		}

		// Inlining is tried with the rebuilt argument list even when no argument changed.
		result = inlineSqlTableFc(fc, args);
		if (result != null) {
			return result;
		}

		if (changed) {
			// A fresh call is built rather than mutating fc. Every attribute of the original is
			// copied so that typing and context stay the same.
			FunctionCall fcRet = new FunctionCall(fc.getName());
			fcRet.copyLineColumnNumbering(fc);
			fcRet.setFunctionDeclarations(fc.getFunctionDeclarations());
			fcRet.setDependantOnInitialContext(fc.isDependantOnInitialContext());
			fcRet.setNormalizationContext(fc.getNormalizationContext());
			fcRet.setNsContext(fc.getNsContext());
			fcRet.setXQType(fc.getXQType());
			fcRet.setPragmas(fc.getPragmas());

			fcRet.setArguments(new DefaultExpressionList());
			fcRet.getArguments().addAll(args);

			assert (CheckParentsVisitor.checkExpression(fcRet));

			return fcRet;
		}

		assert (CheckParentsVisitor.checkExpression(fc));

		return null;
	}

}
