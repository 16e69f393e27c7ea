package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;

/**
 * Normalization rewrites for built-in calls. Each eval method returns a replacement expression,
 * returns f after changing it in place, or returns null.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor
{
	protected NormalizeVisitorUtil nvu;

	// Splits a mixed sequence into one distinct-values call per group of
	// numeric values and per base built-in type of the other values.
	private Expression evalDistinctValues( FunctionCall f)
		throws XQueryException
	{
		ExpressionList args = f.getArguments();
		assert (args.size () == 1);

		// distinct-values(()) -> ()
		if (isEmpty (args.get (0))) {
			return tom_make_EmptyExpr ();
		}

		// if in the result of agg(f) we find a `distinct-values`,
		// recurse on that.
		AtomicType defaultResultType = null;
		// When the call may yield untyped atomic values, evalAgg gets xs:string as its default
		// result type.
		if( nvu.canBeXdtUntypedAtomic(f)) {
			defaultResultType =
				new AtomicType( new QName( "xs", "string",
							  "http://www.w3.org/2001/XMLSchema"));
		}
		boolean wrapped = false;
		boolean ignoreXdtUntypedAtomic = true;
		Expression fn = evalAgg (f, defaultResultType, ignoreXdtUntypedAtomic);
		if (fn != null) {
			if (NormalizeVisitorUtil.isBuiltinFunctionCall (fn, 50105)) {
				wrapped = true;
				// From here on the call evalAgg returned is the one processed. It is flagged with
				// setTryNormalization.
				f = (FunctionCall) fn;
				f.setTryNormalization(true);
			}
			else
				return fn;
		}

		// Re-read the arguments because f may have just been replaced.
		args = f.getArguments (); assert (args.size () == 1);
		Expression e = args.get (0);

		int z = nvu.exprQuantifier (e);
		boolean isAtomic = nvu.isAtomic (e);

		// distinct-values(E) -> E
		//    ok if E is atomic and its quantifier is 0 or 1
		if (z == 0 || z == 1) {
			if (isAtomic) {
				return e;
			}

			// A non-atomic argument with quantifier 0 or 1 gets no rewrite here and no FLWOR
			// wrapping.
			return null;
		}

		// eliminate duplicates in subsets of numeric, string, etc values
		boolean typesKnown = true;
		ExpressionList numerics = new DefaultExpressionList();
		HashMap nonNumerics = new HashMap();

		if (tom_is_fun_sym_Expr (e)) {
			ExpressionList sequence = tom_get_slot_Expr_sequence (e);
			if (sequence != null && tom_is_fun_sym_ExpressionList (sequence)) {
				for (ExpressionList rest = sequence;
				     !tom_is_empty_ExpressionList_jtExpressionList (rest);
				     rest = tom_get_tail_ExpressionList_jtExpressionList (rest)) {
					Expression arg = tom_get_head_ExpressionList_jtExpressionList (rest);
					if (nvu.isNumeric (arg)) {
						numerics.add (arg);
					} else {
						XQType t = nvu.getExprType (arg);
						int baseType = nvu.getBaseBuiltInTypeId (t);
						// One non-numeric item with an unknown, non-atomic, sequence or union type
						// cancels the whole split. Groups already built are discarded.
						if (t == null || !t.isAtomic () || t.isSequence () || t.isUnion ()) {
							typesKnown = false;
							break;
						}
						assert (nvu.isSimpleAtomic (baseType));
						// Base type 1 is folded into 2, so values of both share one
						// distinct-values group.
						if (baseType == 1) {
							baseType = 2;
						}
						Integer key = new Integer (baseType);
						ExpressionList instances = (ExpressionList) nonNumerics.get (key);
						if (instances == null) {
							instances = new DefaultExpressionList ();
							nonNumerics.put (key, instances);
						}
						instances.add (arg);
					}
				}
			}

			// Split only when there are at least two groups. For example, (1, 2.0, "a", "b")
			// becomes (distinct-values((1, 2.0)), distinct-values(("a", "b"))). The order of the
			// non-numeric groups follows HashMap iteration, which is unspecified.
			if (typesKnown && (numerics.size () > 0 && nonNumerics.size () > 0 || nonNumerics.size () > 1)) {
				ExpressionList parts = new DefaultExpressionList ();
				Expr result = (Expr) tom_make_Expr (parts);
				if (numerics.size () == 1) {
					parts.add (tom_make_FnDistinctValues (numerics.get (0)));
				} else if (numerics.size () > 1) {
					parts.add (tom_make_FnDistinctValues (tom_make_Expr (numerics)));
				}
				for (ExpressionList instances : (Collection<ExpressionList>) nonNumerics.values ()) {
					if (instances.size () == 1) {
						parts.add (tom_make_FnDistinctValues (instances.get (0)));
						continue;
					}
					if (instances.size () > 1) {
						parts.add (tom_make_FnDistinctValues (tom_make_Expr (instances)));
					}
				}
				return result;
			}
		}

		Expression p = f.getParent();
		Expression pp = p != null ? p.getParent() : null;

		// If the parent and grandparent already have these kinds, the call is not wrapped again.
		// It returns f only when evalAgg replaced it, otherwise null.
		if (p != null && pp != null &&
		    p.getExpressionKind() == 70 &&
		    (pp.getExpressionKind() == 30 && ((VarDecl) p).isFor() ||
		     pp.getExpressionKind() == 56)) {
			return wrapped ? f : null;
		}

		// wrap the call into a for clause of a new FLWOR expression
		VarDecl v = (VarDecl) tom_make_VarDecl (2301,
							tom_make_QName (null, vng.newVarName (), null),
							null, f);

		// The reference is linked to its declaration. Returning it yields the bound sequence
		// unchanged.
		VarName varname = v.createVarName ();
		varname.setVariableDeclaration (v);

		return tom_make_FLWORExpr (tom_cons_list_ExpressionList (v,
								tom_empty_list_ExpressionList ()),
					   null, null, varname);
	}

	private Expression evalEmpty( FunctionCall f)
		throws XQueryException
	{

		// fn:empty(e) --> fn:not(fn:exists(e))
		assert (f.hasArguments () && f.getArguments ().size () == 1);
		return tom_make_FnNot (tom_make_FnExists (f.getArguments ().get (0)));
	}

	private Expression evalExists( FunctionCall f)
		throws XQueryException
	{
		Expression e = f.getArguments().get(0);

		assert (f.hasArguments() && f.getArguments().size() == 1);
		int ee = nvu.exprQuantifier(e);

		// Quantifier 0 or 2 makes exists true without inspecting the argument any further.
		if (ee == 0 || ee == 2) {
			return tom_make_FnTrue();
		}

		if (e.getExpressionKind() == 30) {
			FLWORExpr forLetWhere = (FLWORExpr) e;

			// When unnesting succeeds, the same call object is returned.
			if (nvu.unnestExistCalls(forLetWhere, forLetWhere.getWhereClause()))
			{
				return f;
			}
		}

		// exists((a, b, ...)) -> exists(a) or exists(b) or ...
		if (tom_is_fun_sym_Expr (e)) {
			ExpressionList sequence = tom_get_slot_Expr_sequence (e);
			// An empty sequence yields false. Any item with quantifier 0 or 2 short-circuits the
			// whole disjunction to true.
			if (sequence != null && sequence.size () != 0) {
				Expression disjunction = null;
				if (tom_is_fun_sym_ExpressionList (sequence)) {
					for (ExpressionList rest = sequence;
					     !tom_is_empty_ExpressionList_jtExpressionList (rest);
					     rest = tom_get_tail_ExpressionList_jtExpressionList (rest)) {
						Expression item = tom_get_head_ExpressionList_jtExpressionList (rest);
						int itemQuantifier = nvu.exprQuantifier (item);
						if (itemQuantifier == 0 || itemQuantifier == 2) {
							return tom_make_FnTrue ();
						}
						Expression itemExists = tom_make_FnExists (item);
						if (disjunction == null) {
							disjunction = itemExists;
						} else {
							disjunction = tom_make_OrExpr (disjunction, itemExists);
						}
					}
				}
				return disjunction;
			}
			return tom_make_FnFalse ();
		}

		// drop empty text constructors from the argument
		if (tom_is_fun_sym_SaI2av (e)) {
			Expression arg = tom_get_slot_SaI2av_arg (e);
			// Skipped when the argument already carries the tryNormalization flag.
			if (!e.getTryNormalization ()) {
				if (arg != null && tom_is_fun_sym_Expr (arg)) {
					ExpressionList sequence = tom_get_slot_Expr_sequence (arg);
					// Empty-string text constructors are removed in place, so the argument's own
					// sequence is changed.
					ExpressionListIterator i = sequence.listIterator ();
					while (i.hasNext ()) {
						Expression item = i.next ();
						if (item != null && tom_is_fun_sym_CompTextConstructor (item)) {
							Expression text = tom_get_slot_CompTextConstructor_expression (item);
							if (tom_is_fun_sym_LiteralString (text)
							    && tom_terms_equal_String ("", tom_get_slot_LiteralString_value (text))) {
								i.remove ();
							}
						}
					}
				}
				// After the removal, quantifier 0 or 2 gives the constant comparison below instead
				// of exists.
				int argQuantifier = nvu.exprQuantifier (arg);
				if (argQuantifier != 0 && argQuantifier != 2) {
					return tom_make_FnExists (arg);
				}
				return tom_make_ComparisonExpr (tom_make_LiteralInteger ("1"), 300, tom_make_LiteralInteger ("1"));
			}
		}

		// exists(g(args)) -> exists(args) for these built-in functions
		if (tom_is_fun_sym_FunctionCall (e)) {
			ExpressionList fnArgs = tom_get_slot_FunctionCall_args (e);
			switch (((FunctionCall) e).getBuiltInFunction ()) {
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
			case 50084:
			case 50134:
			case 50135:
				// f is reused with g's whole argument list as its arguments.
				f.setArguments (fnArgs);
				return f;
			default:
				// Other functions are left alone unless the argument is an XML query call.
				if (nvu.isXMLQuery (e)) {
					return nvu.pushInSaXmlQuery (f, true);
				}
				return null;
			}
		}

		// exists(a op b) -> exists(a) and exists(b)
		if (tom_is_fun_sym_AdditiveExpr (e)) {
			Expression lhs = tom_get_slot_AdditiveExpr_leftHandSide (e);
			Expression rhs = tom_get_slot_AdditiveExpr_rightHandSide (e);
			if (e.getExpressionKind () != 18 || ((ComparisonExpr) e).isValueComparison ()) {
				return tom_make_AndExpr (tom_make_FnExists (lhs), tom_make_FnExists (rhs));
			}
		}

		if (tom_is_fun_sym_AndExpr (e)) {
			Expression lhs = tom_get_slot_AndExpr_lhs (e);
			Expression rhs = tom_get_slot_AndExpr_rhs (e);
			if (e.getExpressionKind () != 18 || ((ComparisonExpr) e).isValueComparison ()) {
				return tom_make_AndExpr (tom_make_FnExists (lhs), tom_make_FnExists (rhs));
			}
		}

		if (tom_is_fun_sym_ComparisonExpr (e)) {
			Expression lhs = tom_get_slot_ComparisonExpr_leftHandSide (e);
			Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide (e);
			if (e.getExpressionKind () != 18 || ((ComparisonExpr) e).isValueComparison ()) {
				return tom_make_AndExpr (tom_make_FnExists (lhs), tom_make_FnExists (rhs));
			}
		}

		if (tom_is_fun_sym_MultiplicativeExpr (e)) {
			Expression lhs = tom_get_slot_MultiplicativeExpr_leftHandSide (e);
			Expression rhs = tom_get_slot_MultiplicativeExpr_rightHandSide (e);
			if (e.getExpressionKind () != 18 || ((ComparisonExpr) e).isValueComparison ()) {
				return tom_make_AndExpr (tom_make_FnExists (lhs), tom_make_FnExists (rhs));
			}
		}

		if (tom_is_fun_sym_OrExpr (e)) {
			Expression lhs = tom_get_slot_OrExpr_leftHandSide (e);
			Expression rhs = tom_get_slot_OrExpr_rightHandSide (e);
			if (e.getExpressionKind () != 18 || ((ComparisonExpr) e).isValueComparison ()) {
				return tom_make_AndExpr (tom_make_FnExists (lhs), tom_make_FnExists (rhs));
			}
		}

		if (tom_is_fun_sym_FLWORExpr (e)) {
			ExpressionList vars = tom_get_slot_FLWORExpr_vars (e);
			Expression where = tom_get_slot_FLWORExpr_whereExpr (e);
			Expression orderBy = tom_get_slot_FLWORExpr_orderby (e);
			Expression ret = tom_get_slot_FLWORExpr_returnExpr (e);
			if (tom_is_fun_sym_ExpressionList (vars)) {
				// exists(for $v in 0 where W return R)
				if (!tom_is_empty_ExpressionList_jtExpressionList (vars)) {
					Expression first = tom_get_head_ExpressionList_jtExpressionList (vars);
					ExpressionList rest = tom_get_tail_ExpressionList_jtExpressionList (vars);
					if (tom_is_fun_sym_ForVar (first)) {
						Expression in = tom_get_slot_ForVar_expr (first);
						// This applies only to a single for variable bound to the literal 0. If
						// the return quantifier is neither 1 nor 3, only the where clause decides.
						if (tom_is_fun_sym_LiteralInteger (in)
						    && tom_terms_equal_String ("0", tom_get_slot_LiteralInteger_value (in))
						    && tom_is_empty_ExpressionList_jtExpressionList (rest)) {
							int retQuantifier = nvu.exprQuantifier (ret);
							if (retQuantifier != 1 && retQuantifier != 3) {
								return tom_make_FnBoolean (where);
							}
							return tom_make_AndExpr (where, tom_make_FnExists (ret));
						}
					}
				}

				// move the return expression into the where clause
				if (ret.getExpressionKind () != 79) {
					Expression retExists = tom_make_FnExists (ret);
					Expression newWhere;
					if (where != null) {
						newWhere = tom_make_AndExpr (where, retExists);
					} else {
						newWhere = retExists;
					}
					((FLWORExpr) e).setOrderByClause (null);
					((FLWORExpr) e).setWhereClause (newWhere);
					((FLWORExpr) e).setReturnExpression (tom_make_LiteralInteger ("0"));
					// The cached type no longer matches the new return expression, so it is
					// cleared.
					e.setXQType (null);
					// The flag marks the rewritten FLWOR. The call is then returned for another
					// pass.
					e.setTryNormalization (true);
					f.getArguments ().set (0, e);
					return f;
				}
				// ordering does not change existence
				if (orderBy != null) {
					((FLWORExpr) e).setOrderByClause (null);
					f.getArguments ().set (0, e);
					return f;
				}
				Expression rewritten = nvu.evalExistsOnXmlqueryFlwor (f);
				if (rewritten != null) {
					return rewritten;
				}
			}
		}

		if (tom_is_fun_sym_CompTextConstructor (e)) {
			Expression content = tom_get_slot_CompTextConstructor_expression (e);
			if (content == null) {
				return tom_make_FnFalse ();
			}
			int contentQuantifier = nvu.exprQuantifier (content);
			// true if the content may produce an empty string
			boolean needsLengthCheck = false;
			if (nvu.isString (content)) {
				needsLengthCheck = true;
				// A non-empty literal can never produce "", so no length check is needed.
				if (content.getExpressionKind () == 79
				    && ((Literal) content).getCharacters ().length () != 0) {
					needsLengthCheck = false;
				}
			}
			// Quantifier 0 or 2 without a length check makes the result true, as the final return
			// shows.
			if (contentQuantifier != 0 && contentQuantifier != 2 || needsLengthCheck) {
				untypedCheck:
				{
					if (!needsLengthCheck && nvu.isXdtUntypedAtomic (content)) {
						if (tom_is_fun_sym_SaI2av (content)) {
							Expression arg = tom_get_slot_SaI2av_arg (content);
							if (arg != null) {
								if (tom_is_fun_sym_Expr (arg)) {
									ExpressionList sequence = tom_get_slot_Expr_sequence (arg);
									if (sequence != null && tom_is_fun_sym_ExpressionList (sequence)) {
										for (ExpressionList rest = sequence;
										     !tom_is_empty_ExpressionList_jtExpressionList (rest);
										     rest = tom_get_tail_ExpressionList_jtExpressionList (rest)) {
											Expression item = tom_get_head_ExpressionList_jtExpressionList (rest);
											if (item != null) {
												if (tom_is_fun_sym_CompTextConstructor (item)) {
													Expression text = tom_get_slot_CompTextConstructor_expression (item);
													if (tom_is_fun_sym_LiteralString (text)
													    && tom_terms_equal_String ("", tom_get_slot_LiteralString_value (text))) {
														continue;
													}
												}
												if (!nvu.isString (item)) {
													break untypedCheck;
												}
											}
										}
									}
									needsLengthCheck = true;
								}
								needsLengthCheck = nvu.isString (arg);
							}
						}
						needsLengthCheck = true;
					}
				}
				if (!needsLengthCheck) {
					return tom_make_FnExists (content);
				}
				// A top-level text constructor needs only exists, without the length test.
				if (isTopLevelText ((CompTextConstructor) e)) {
					return tom_make_FnExists (content);
				}
				// The content appears twice here, so the length test works on a clone.
				return tom_make_AndExpr (tom_make_FnExists (content),
							 tom_make_ComparisonExpr (tom_make_FnStringLength (cloneAndMakeUnique (content)),
										  301, tom_make_LiteralInteger ("0")));
			}
			return tom_make_FnTrue ();
		}

		// exists(if (C) then T else E) -> (C and exists(T)) or (not(C) and exists(E))
		if (tom_is_fun_sym_IfExpr (e)) {
			Expression condition = tom_get_slot_IfExpr_ifExpression (e);
			Expression thenExpr = tom_get_slot_IfExpr_thenExpression (e);
			Expression elseExpr = tom_get_slot_IfExpr_elseExpression (e);
			// The condition appears in both branches, so the negated copy is a clone.
			return tom_make_OrExpr (tom_make_AndExpr (condition, tom_make_FnExists (thenExpr)),
						tom_make_AndExpr (tom_make_FnNot (cloneAndMakeUnique (condition)),
								  tom_make_FnExists (elseExpr)));
		}

		return null;
	}
}
