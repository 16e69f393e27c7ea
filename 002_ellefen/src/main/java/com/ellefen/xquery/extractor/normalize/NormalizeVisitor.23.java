package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

	private int fixedId;
	private AssignExprId assignExprId = null;
	private Expression.CloneContext cloneContext;
	protected NormalizeVisitorUtil nvu;

	// -----------------
	// NV predicates
	// -----------------
	boolean predIncludesFnExistsOnCol(Expression pred, FunctionCall fe) throws XQueryException {
		if (pred == null) return false;
		if (fe != null) {
			if (tom_is_fun_sym_AndExpr(pred)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(pred);
				Expression rhs = tom_get_slot_AndExpr_rhs(pred);
				// For an and, the check passes if either side includes the fn:exists.
				return (predIncludesFnExistsOnCol(lhs,fe) || predIncludesFnExistsOnCol(rhs,fe));
			}
			if (tom_is_fun_sym_OrExpr(pred)) {
				Expression lhs = tom_get_slot_OrExpr_leftHandSide(pred);
				Expression rhs = tom_get_slot_OrExpr_rightHandSide(pred);
				// For an or, every branch must include it, so both sides are required.
				return (predIncludesFnExistsOnCol(lhs,fe) && predIncludesFnExistsOnCol(rhs,fe));
			}
			if (tom_is_fun_sym_FnExists(pred)) {
				Expression col = tom_get_slot_FnExists_arg(pred);
				if (tom_is_fun_sym_SaCol(col)) {
					Expression g1 = tom_get_slot_SaCol_arg1(col);
					Expression g2 = tom_get_slot_SaCol_arg2(col);
					Expression g4 = tom_get_slot_SaCol_arg4(col);
					if (tom_is_fun_sym_FnExists(fe)) {
						Expression feCol = tom_get_slot_FnExists_arg(fe);
						if (tom_is_fun_sym_SaCol(feCol)) {
							Expression _g1 = tom_get_slot_SaCol_arg1(feCol);
							Expression _g2 = tom_get_slot_SaCol_arg2(feCol);
							Expression _g4 = tom_get_slot_SaCol_arg4(feCol);
							// Columns match on arg1, arg2 and arg4 by their string forms. arg3 is
							// ignored.
							if (g1.toString().equals(_g1.toString())
									&& g2.toString().equals(_g2.toString())
									&& g4.toString().equals(_g4.toString())) return true;
							return false;
						}
					}
				}
			}
			// Reached when the SaCol shape above did not apply. The fn:exists arguments are then
			// compared structurally.
			if (tom_is_fun_sym_FnExists(pred) && tom_is_fun_sym_FnExists(fe)) {
				Expression g1 = tom_get_slot_FnExists_arg(pred);
				Expression g2 = tom_get_slot_FnExists_arg(fe);
				if (g1.equalsExpression(g2, true)) return true;
				return false;
			}
			if (tom_is_fun_sym_ComparisonExpr(pred) && tom_is_fun_sym_FnExists(fe)) {
				Expression g1 = tom_get_slot_ComparisonExpr_leftHandSide(pred);
				Expression g2 = tom_get_slot_ComparisonExpr_rightHandSide(pred);
				Expression g3 = tom_get_slot_FnExists_arg(fe);

				// walk up through and/or/not until the comparison is found in a condition slot
				boolean found = false;
				Expression n = pred;
				Expression p = pred.getParent();
				// Parents are matched by identity. The comparison counts only if a chain of and,
				// or and not nodes leads into a where, if or satisfies slot.
				while (p != null && !found) {
					if (tom_is_fun_sym_FLWORExpr(p) && tom_get_slot_FLWORExpr_whereExpr(p) == n) {
						found = true;
						break;
					}
					if (tom_is_fun_sym_IfExpr(p) && tom_get_slot_IfExpr_ifExpression(p) == n) {
						found = true;
						break;
					}
					if (tom_is_fun_sym_QuantifiedExpr(p) && tom_get_slot_QuantifiedExpr_satisfiesExpression(p) == n) {
						found = true;
						break;
					}
					if (tom_is_fun_sym_OrExpr(p) || tom_is_fun_sym_AndExpr(p) || tom_is_fun_sym_FnNot(p)) {
						n = p;
						p = n.getParent();
						continue;
					}
					break;
				}
				if (!found) return false;

				if (g1.equalsExpression(g3, true) || g2.equalsExpression(g3, true)) return true;

				// look through aggregates and xs: constructor functions on either side
				Expression left = g1;
				if (tom_is_fun_sym_FnMin(g1)) {
					left = tom_get_slot_FnMin_arg(g1);
				} else if (tom_is_fun_sym_FnMax(g1)) {
					left = tom_get_slot_FnMax_arg(g1);
				} else if (tom_is_fun_sym_FnAvg(g1)) {
					left = tom_get_slot_FnAvg_arg(g1);
				} else if (tom_is_fun_sym_FunctionCall(g1)
						&& ((QName) tom_get_slot_FunctionCall_name(g1)).getNamespaceURI()
								.equals("http://www.w3.org/2001/XMLSchema")) {
					// Only the first argument of an xs: constructor is examined. An
					// xs:untypedAtomic wrapper around it is also stripped.
					Expression castArg = ((FunctionCall) g1).getArguments().get(0);
					if (castArg != null) {
						if (tom_is_fun_sym_XsUntypedAtomic(castArg)) {
							left = tom_get_slot_XsUntypedAtomic_arg(castArg);
						} else {
							left = castArg;
						}
					}
				}
				Expression right = g2;
				if (tom_is_fun_sym_FnMin(g2)) {
					right = tom_get_slot_FnMin_arg(g2);
				} else if (tom_is_fun_sym_FnMax(g2)) {
					right = tom_get_slot_FnMax_arg(g2);
				} else if (tom_is_fun_sym_FnAvg(g2)) {
					right = tom_get_slot_FnAvg_arg(g2);
				} else if (tom_is_fun_sym_FunctionCall(g2)
						&& ((QName) tom_get_slot_FunctionCall_name(g2)).getNamespaceURI()
								.equals("http://www.w3.org/2001/XMLSchema")) {
					Expression castArg = ((FunctionCall) g2).getArguments().get(0);
					if (castArg != null) {
						if (tom_is_fun_sym_XsUntypedAtomic(castArg)) {
							right = tom_get_slot_XsUntypedAtomic_arg(castArg);
						} else {
							right = castArg;
						}
					}
				}

				if (left.equalsExpression(g3, true) || right.equalsExpression(g3, true)) return true;

				// compare FLWORs ignoring the return clause when the argument of fn:exists returns 0
				if (g3 != null && tom_is_fun_sym_FLWORExpr(left)) {
					Expression re = tom_get_slot_FLWORExpr_returnExpr(left);
					if (tom_is_fun_sym_FLWORExpr(g3)) {
						Expression feRe = tom_get_slot_FLWORExpr_returnExpr(g3);
						// Applies only when the fn:exists FLWOR returns the literal 0 and nvu
						// reports quantifier 0 for this return. The return is then swapped for 0
						// so the clauses can be compared, and the original is put back before the
						// result is returned.
						if (tom_is_fun_sym_LiteralInteger(feRe)
								&& tom_terms_equal_String("0", tom_get_slot_LiteralInteger_value(feRe))
								&& nvu.exprQuantifier(re) == 0) {
							((FLWORExpr) left).setReturnExpression(tom_make_LiteralInteger("0"));
							boolean v = left.equalsExpression(g3, true);
							((FLWORExpr) left).setReturnExpression(re);
							return v;
						}
					}
				}
				if (g3 != null && tom_is_fun_sym_FLWORExpr(right)) {
					Expression re = tom_get_slot_FLWORExpr_returnExpr(right);
					if (tom_is_fun_sym_FLWORExpr(g3)) {
						Expression feRe = tom_get_slot_FLWORExpr_returnExpr(g3);
						if (tom_is_fun_sym_LiteralInteger(feRe)
								&& tom_terms_equal_String("0", tom_get_slot_LiteralInteger_value(feRe))
								&& nvu.exprQuantifier(re) == 0) {
							((FLWORExpr) right).setReturnExpression(tom_make_LiteralInteger("0"));
							boolean v = right.equalsExpression(g3, true);
							((FLWORExpr) right).setReturnExpression(re);
							return v;
						}
					}
				}
				return false;
			}
			return false;
		}
		// A null fe is not expected here. With assertions disabled the method answers false.
		assert false;
		return false;
	}

	///////////////////////
	//GENERAL  FUNCTIONS
	///////////////////////

	//assigns node and sub-node numbers to the prog
	int assignExprId(Expression prog, int currentID) throws XQueryException {
		// Atomic expressions receive no ids, and currentID is returned unchanged.
		if (nvu.isAtomic(prog)) return currentID;

		int t1 = assignExprId.assignExprIds(prog, fixedId, currentID);
		// -1 reports that ids could not be assigned, and fixedId is left unchanged.
		if (t1 == -1) {
			assert assignExprId.getAssignedMode() == -1;
			return -1;
		}

		// fixedId advances by the count just used, so the next call continues the numbering.
		fixedId = fixedId + t1;

		assert !nvu.dependsOnContext(prog, true);

		return assignExprId.getAssignedMode();
	}

	//returns counterpart
	Expression cloneExpression(Expression prog) throws XQueryException {
		if (prog==null) return null;
		Expression copy = prog.cloneExpression(true);
		return copy;
	}

	ExpressionList cloneExpressionList(ExpressionList list) throws XQueryException {
		if (list==null) return null;

		ExpressionList copy = new DefaultExpressionList(list.size());
		for (int i=0; i<list.size(); i++) {
			copy.add(cloneExpression(list.get(i)));
		}
		return copy;
	}

	//make unique
	Expression cloneAndMakeUnique(Expression prog) throws XQueryException {
		if (prog==null) return null;

		// The shared cloneContext is used, unlike cloneExpression, which calls
		// cloneExpression(true).
		Expression copy = prog.cloneExpression(cloneContext);
		return copy;
	}

	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// The lookup failure is rethrown as NoClassDefFoundError, with the original exception
			// kept as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	//****************************************************
	class F2 extends XQType.UnaryFunctor {
		private XQType[] previous;
		private boolean[] result;
		public F2(XQType[] p, boolean[] r) {
			previous = p;
			result = r;
		}

		public XQType f(XQType xt) throws XQueryException {

			//xt is currently processed
			if (xt.isSequence())
				return xt.forEachInSequence(new F1(previous, result));
			assert !xt.isUnion();
			assert !xt.isSequence();
			if (xt.isText()) {
				return xt.forEachInSequence(new F1(previous, result));
			}
			return null;
		}
	}
	/**
	 * previous and result are one-element arrays shared with F2, so state carries across nested
	 * union and sequence walks.
	 */
	class F1 extends XQType.UnaryFunctor {
		private XQType[] previous;
		private boolean[] result;
		public F1(XQType[] p, boolean[] r) {
			previous = p;
			result = r;
		}

		public XQType f(XQType xt) throws XQueryException {

			//xt is currently processed
			//stops the traversal once a repeated or adjacent text node is found
			if (xt.isUnion())
				return xt.forEachInUnion(new F2(previous, result));
			assert !xt.isUnion();
			assert !xt.isSequence();
			if (xt.isText()) {
				// Occurrences 2 or 3, or a text node right after another text node, set result[0].
				// The "break" exception then aborts the traversal, so callers must catch it.
				if (xt.getOccurrence() == 3 ||
						xt.getOccurrence() == 2 ||
						(previous[0] != null && previous[0].isText())) {
					result[0] = true;
					throw new XQueryException("break");
				}
				previous[0] = xt;
				previous[0] = xt;
			}
			// Any non-nillable type becomes the new previous, so only text nodes that directly
			// follow one another are caught.
			if (!xt.isNillable())
				previous[0] = xt;
			return null;
		}
	}


}
