package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AnyKindTest;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

/**
 * Each eval method rewrites one built-in call: it returns the replacement expression, or null when
 * the call is left as is. Some rewrites modify the argument in place and return it.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

	protected NormalizeVisitorUtil nvu;

	/**
	 * Rewrite and return NEW expression or null
	 * 
	 * @throws XQueryException
	 */
	private Expression evalLocalName(FunctionCall expr) throws XQueryException {
		ExpressionList args = expr.getArguments();
		if (args == null || args.size() == 0) return null;
		Expression e;
		// The XMLQUERY push-in is tried before the single-argument assertion; its result is
		// wrapped in xs:string.
		e = nvu.pushInSaXmlQuery(expr, false);
		if (e != null) return tom_make_XsString(e);
		assert args.size() == 1;
		Expression arg1 = args.get(0);
		boolean matched;
		if (arg1 instanceof Expression && tom_is_fun_sym_CompElemConstructor((Expression) arg1)) {
			Expression arg1Name = tom_get_slot_CompElemConstructor_name((Expression) arg1);
			tom_get_slot_CompElemConstructor_expression((Expression) arg1);
			matched = true;
			if (matched) {
				// expression kind 55: QName
				if (arg1Name.getExpressionKind() == 55) {
					String localName = ((QName) arg1Name).getLocalPart();
					// A null local part becomes the empty string, never a null literal.
					if (localName == null) localName = "";
					return tom_make_LiteralString(localName);
				}
				// expression kind 77: CompNCName
				if (arg1Name.getExpressionKind() == 77) {
					String tn = ((CompNCName) arg1Name).getName();
					return tom_make_LiteralString(tn);
				}
				// computed name; we are looking at the constructor name, not at fn:local-name()
				if (arg1Name.getExpressionKind() == 32 && arg1Name instanceof Expression) {
					Expression arg1NameExpr = arg1Name;
					if (tom_is_fun_sym_XsQName(arg1NameExpr)) {
						Expression arg1Expression2 = tom_get_slot_XsQName_arg(arg1NameExpr);
						if (tom_is_fun_sym_LiteralString(arg1Expression2)) {
							String tstr = tom_get_slot_LiteralString_value(arg1Expression2);
							matched = true;
							if (matched) {
								// A literal "p:item" becomes "item". A colon at position 0, or no
								// colon, keeps the original literal node unchanged.
								int i = tstr.indexOf(':');
								if (i > 0) { return tom_make_LiteralString(tstr.substring(i + 1)); }
								return arg1Expression2;
							}
						}
					}
					if (tom_is_fun_sym_FnNodeName(arg1NameExpr)) {
						tom_get_slot_FnNodeName_arg(arg1NameExpr);
						matched = true;
						// Names from fn:node-name or a variable are left unrewritten (null).
						if (matched) return null;
					}
					if (tom_is_fun_sym_VarName(arg1NameExpr)) {
						tom_get_slot_VarName_name(arg1NameExpr);
						matched = true;
						if (matched) return null;
					}
					if (tom_is_fun_sym_FunctionCall(arg1NameExpr)) {
						tom_get_slot_FunctionCall_name(arg1NameExpr);
						tom_get_slot_FunctionCall_args(arg1NameExpr);
						matched = true;
						// user-defined function outside the sa namespace
						if (matched && ((FunctionCall) arg1NameExpr).getBuiltInFunction() == -1
								&& !((FunctionCall) arg1NameExpr).getName().getNamespaceURI().equals(sa_uri)) {
							return null;
						}
					}
					if (tom_is_fun_sym_FnQName(arg1NameExpr)) {
						tom_get_slot_FnQName_arg1(arg1NameExpr);
						Expression arg1NameExpr2Arg2 = tom_get_slot_FnQName_arg2(arg1NameExpr);
						matched = true;
						if (matched) {
							// The lexical name from fn:QName's second argument appears three
							// times. The condition and then-branch get clones and the else-branch
							// keeps the original, so no node is shared. At run time "p:x" gives
							// "x" and "x" stays "x".
							return tom_make_IfExpr(tom_make_FnContains(cloneAndMakeUnique(arg1NameExpr2Arg2), tom_make_LiteralString(":")), tom_make_FnSubStringAfter(cloneAndMakeUnique(arg1NameExpr2Arg2), tom_make_LiteralString(":")), arg1NameExpr2Arg2);
						}
					}
					// any other name expression: strip a prefix at run time
					if (matched) {
						return tom_make_IfExpr(tom_make_FnContains(cloneAndMakeUnique(arg1Name), tom_make_LiteralString(":")), tom_make_FnSubStringAfter(cloneAndMakeUnique(arg1Name), tom_make_LiteralString(":")), arg1Name);
					}
				}
				// Constructor names of any other expression kind are not rewritten.
				return null;
			}
		}
		Expression arg2;
		if (arg1 instanceof Expression && tom_is_fun_sym_CompAttrConstructor((Expression) arg1)) {
			arg2 = tom_get_slot_CompAttrConstructor_name((Expression) arg1);
			tom_get_slot_CompAttrConstructor_expression((Expression) arg1);
			matched = true;
			if (matched) {
				// expression kind 55: QName
				if (arg2.getExpressionKind() == 55) {
					String localName = ((QName) arg2).getLocalPart();
					if (localName == null) localName = "";
					return tom_make_LiteralString(localName);
				}
				// expression kind 77: CompNCName
				if (arg2.getExpressionKind() == 77) {
					String tn = ((CompNCName) arg2).getName();
					return tom_make_LiteralString(tn);
				}
				// computed name; we are looking at the constructor name, not at fn:local-name()
				if (arg2.getExpressionKind() == 32 && arg2 instanceof Expression) {
					Expression arg1NameExpr = arg2;
					if (tom_is_fun_sym_XsQName(arg1NameExpr)) {
						Expression arg1Expression2 = tom_get_slot_XsQName_arg(arg1NameExpr);
						if (tom_is_fun_sym_LiteralString(arg1Expression2)) {
							String tstr = tom_get_slot_LiteralString_value(arg1Expression2);
							matched = true;
							if (matched) {
								int i = tstr.indexOf(':');
								if (i > 0) { return tom_make_LiteralString(tstr.substring(i + 1)); }
								return arg1Expression2;
							}
						}
					}
					if (tom_is_fun_sym_FnNodeName(arg1NameExpr)) {
						tom_get_slot_FnNodeName_arg(arg1NameExpr);
						matched = true;
						if (matched) return null;
					}
					if (tom_is_fun_sym_VarName(arg1NameExpr)) {
						tom_get_slot_VarName_name(arg1NameExpr);
						matched = true;
						if (matched) return null;
					}
					if (tom_is_fun_sym_FunctionCall(arg1NameExpr)) {
						tom_get_slot_FunctionCall_name(arg1NameExpr);
						tom_get_slot_FunctionCall_args(arg1NameExpr);
						matched = true;
						// user-defined function outside the sa namespace
						if (matched && ((FunctionCall) arg1NameExpr).getBuiltInFunction() == -1
								&& !((FunctionCall) arg1NameExpr).getName().getNamespaceURI().equals(sa_uri)) {
							return null;
						}
					}
					if (tom_is_fun_sym_FnQName(arg1NameExpr)) {
						tom_get_slot_FnQName_arg1(arg1NameExpr);
						Expression arg1NameExpr2Arg2 = tom_get_slot_FnQName_arg2(arg1NameExpr);
						matched = true;
						if (matched) {
							return tom_make_IfExpr(tom_make_FnContains(cloneAndMakeUnique(arg1NameExpr2Arg2), tom_make_LiteralString(":")), tom_make_FnSubStringAfter(cloneAndMakeUnique(arg1NameExpr2Arg2), tom_make_LiteralString(":")), arg1NameExpr2Arg2);
						}
					}
					// any other name expression: strip a prefix at run time
					if (matched) {
						return tom_make_IfExpr(tom_make_FnContains(cloneAndMakeUnique(arg2), tom_make_LiteralString(":")), tom_make_FnSubStringAfter(cloneAndMakeUnique(arg2), tom_make_LiteralString(":")), arg2);
					}
				}
				return null;
			}
		}
		// Processing-instruction targets follow the same rules as element and attribute names.
		if (arg1 instanceof Expression && tom_is_fun_sym_CompPIConstructor((Expression) arg1)) {
			arg2 = tom_get_slot_CompPIConstructor_target((Expression) arg1);
			tom_get_slot_CompPIConstructor_characters((Expression) arg1);
			matched = true;
			if (matched) {
				// expression kind 55: QName
				if (arg2.getExpressionKind() == 55) {
					String localName = ((QName) arg2).getLocalPart();
					if (localName == null) localName = "";
					return tom_make_LiteralString(localName);
				}
				// expression kind 77: CompNCName
				if (arg2.getExpressionKind() == 77) {
					String tn = ((CompNCName) arg2).getName();
					return tom_make_LiteralString(tn);
				}
				// computed name; we are looking at the constructor name, not at fn:local-name()
				if (arg2.getExpressionKind() == 32 && arg2 instanceof Expression) {
					Expression arg1NameExpr = arg2;
					if (tom_is_fun_sym_XsQName(arg1NameExpr)) {
						Expression arg1Expression2 = tom_get_slot_XsQName_arg(arg1NameExpr);
						if (tom_is_fun_sym_LiteralString(arg1Expression2)) {
							String tstr = tom_get_slot_LiteralString_value(arg1Expression2);
							matched = true;
							if (matched) {
								int i = tstr.indexOf(':');
								if (i > 0) { return tom_make_LiteralString(tstr.substring(i + 1)); }
								return arg1Expression2;
							}
						}
					}
					if (tom_is_fun_sym_FnNodeName(arg1NameExpr)) {
						tom_get_slot_FnNodeName_arg(arg1NameExpr);
						matched = true;
						if (matched) return null;
					}
					if (tom_is_fun_sym_VarName(arg1NameExpr)) {
						tom_get_slot_VarName_name(arg1NameExpr);
						matched = true;
						if (matched) return null;
					}
					if (tom_is_fun_sym_FunctionCall(arg1NameExpr)) {
						tom_get_slot_FunctionCall_name(arg1NameExpr);
						tom_get_slot_FunctionCall_args(arg1NameExpr);
						matched = true;
						// user-defined function outside the sa namespace
						if (matched && ((FunctionCall) arg1NameExpr).getBuiltInFunction() == -1
								&& !((FunctionCall) arg1NameExpr).getName().getNamespaceURI().equals(sa_uri)) {
							return null;
						}
					}
					if (tom_is_fun_sym_FnQName(arg1NameExpr)) {
						tom_get_slot_FnQName_arg1(arg1NameExpr);
						Expression arg1NameExpr2Arg2 = tom_get_slot_FnQName_arg2(arg1NameExpr);
						matched = true;
						if (matched) {
							return tom_make_IfExpr(tom_make_FnContains(cloneAndMakeUnique(arg1NameExpr2Arg2), tom_make_LiteralString(":")), tom_make_FnSubStringAfter(cloneAndMakeUnique(arg1NameExpr2Arg2), tom_make_LiteralString(":")), arg1NameExpr2Arg2);
						}
					}
					// any other name expression: strip a prefix at run time
					if (matched) {
						return tom_make_IfExpr(tom_make_FnContains(cloneAndMakeUnique(arg2), tom_make_LiteralString(":")), tom_make_FnSubStringAfter(cloneAndMakeUnique(arg2), tom_make_LiteralString(":")), arg2);
					}
				}
				return null;
			}
		}
		// nodes without a name and the empty sequence give the empty string
		if (arg1 instanceof Expression && tom_is_fun_sym_CompDocConstructor((Expression) arg1)) {
			tom_get_slot_CompDocConstructor_expression((Expression) arg1);
			return tom_make_LiteralString("");
		}
		if (arg1 instanceof Expression && tom_is_fun_sym_CompTextConstructor((Expression) arg1)) {
			tom_get_slot_CompTextConstructor_expression((Expression) arg1);
			return tom_make_LiteralString("");
		}
		if (arg1 instanceof Expression && tom_is_fun_sym_CompCommentConstructor((Expression) arg1)) {
			tom_get_slot_CompCommentConstructor_expression((Expression) arg1);
			return tom_make_LiteralString("");
		}
		if (arg1 instanceof Expression && tom_is_fun_sym_EmptyExpr((Expression) arg1)) {
			return tom_make_LiteralString("");
		}
		// handle FLWORExpr, where arg1 is FLWORExpr, wrap fn:local-name around the return expression
		if (arg1 instanceof Expression && tom_is_fun_sym_FLWORExpr((Expression) arg1)) {
			tom_get_slot_FLWORExpr_vars((Expression) arg1);
			tom_get_slot_FLWORExpr_whereExpr((Expression) arg1);
			tom_get_slot_FLWORExpr_orderby((Expression) arg1);
			Expression arg1ReturnExpr = tom_get_slot_FLWORExpr_returnExpr((Expression) arg1);
			// The FLWOR is changed in place and returned, not copied. Its cached type must be
			// cleared because the return type changes.
			FLWORExpr f = (FLWORExpr)arg1;
			f.setReturnExpression(tom_make_FnLocalName(arg1ReturnExpr));

			// when changing an expression make sure to clear the
			// saved type
			f.setXQType(null);
			f.setTryNormalization(true);
			return f;
		}

		// handle IfExpr, where arg1 is conditional, wrap fn:local-name around both branches
		if (arg1 instanceof Expression && tom_is_fun_sym_IfExpr((Expression) arg1)) {
			tom_get_slot_IfExpr_ifExpression((Expression) arg1);
			Expression arg1ThenExpr = tom_get_slot_IfExpr_thenExpression((Expression) arg1);
			Expression arg1ElseExpr = tom_get_slot_IfExpr_elseExpression((Expression) arg1);
			((IfExpr)arg1).setThenExpression(tom_make_FnLocalName(arg1ThenExpr));
			((IfExpr)arg1).setElseExpression(tom_make_FnLocalName(arg1ElseExpr));
			// Only the branches are wrapped; the condition is kept as is, and the node is mutated
			// in place.
			arg1.setXQType(null);
			arg1.setTryNormalization(true);
			return arg1;
		}

		// within a sequence build fn:local-name expressions around each element
		if (arg1 instanceof Expression && tom_is_fun_sym_Expr((Expression) arg1)) {
			ExpressionList arg1Seq = tom_get_slot_Expr_sequence((Expression) arg1);
			// copy exp sequence
			DefaultExpressionList expList = new DefaultExpressionList();
			if (arg1Seq instanceof ExpressionList && tom_is_fun_sym_ExpressionList(arg1Seq)) {
				ExpressionList arg1SeqTmp = arg1Seq;
				while (!tom_is_empty_ExpressionList_jtExpressionList(arg1SeqTmp)) {
					ExpressionList arg1SeqExpressionList = arg1SeqTmp;
					Expression arg1SeqExpr = tom_get_head_ExpressionList_jtExpressionList(arg1SeqExpressionList);
					arg1SeqTmp = tom_get_tail_ExpressionList_jtExpressionList(arg1SeqExpressionList);
					// call fn:local-name on each expression
					expList.add(tom_make_FnLocalName(arg1SeqExpr));
				}
			}

			//return the new expression
			return tom_make_Expr(expList);
		}
		return null;
	}

	/**
	 * normalize fn:not(fn:false) -> fn:true
	 * normalize fn:not(fn:true) -> fn:false
	 * normalize fn:not(()) -> fn:true
	 * Rewrite and return NEW expression or null
	 * 
	 * @throws XQueryException
	 */
	private Expression evalNot(FunctionCall expr) throws XQueryException {
		// fn:not() always has exactly one argument
		assert expr.hasArguments() && expr.getArguments().size() == 1;
		Expression param = expr.getArguments().get(0);
		// An XMLQUERY argument first tries to absorb the whole fn:not call; only if that fails are
		// the rules below applied.
		if (nvu.isXMLQuery(param)) {
			Expression rewrittenExpr = nvu.pushInSaXmlQuery(expr, true);
			if (rewrittenExpr != null) return rewrittenExpr;
		}
		if (param instanceof Expression) {
			Expression paramExpr = param;
			// fn:not(fn:false)
			if (tom_is_fun_sym_FnFalse(paramExpr)) {
				return tom_make_FnTrue();
			}
			// fn:not(fn:true)
			if (tom_is_fun_sym_FnTrue(paramExpr)) {
				return tom_make_FnFalse();
			}
			// fn:not(())
			if (tom_is_fun_sym_EmptyExpr(paramExpr)) {
				return tom_make_FnTrue();
			}
			// single-argument call of built-in function 50150
			if (tom_is_fun_sym_FunctionCall(paramExpr)) {
				tom_get_slot_FunctionCall_name(paramExpr);
				ExpressionList paramArgs = tom_get_slot_FunctionCall_args(paramExpr);
				if (tom_is_fun_sym_ExpressionList(paramArgs)) {
					ExpressionList paramExpressionList = paramArgs;
					// Exactly one argument: the list is non-empty and its tail is empty.
					if (!tom_is_empty_ExpressionList_jtExpressionList(paramExpressionList)
							&& tom_is_empty_ExpressionList_jtExpressionList(tom_get_tail_ExpressionList_jtExpressionList(paramExpressionList))) {
						ExpressionList paramArgs1 = paramExpressionList;
						if (((FunctionCall) paramExpr).getBuiltInFunction() == 50150) {
							Expression innerExpr;
							// we should only have one argument
							assert paramArgs1 != null && paramArgs1.size() == 1;
							innerExpr = paramArgs1.get(0);

							// For built-in 50150 the whole fn:not call is replaced, either by the
							// effective-boolean form of the inner argument or by that argument
							// itself.
							Expression xquery = effectiveBoolean(innerExpr, false, true);
							if (xquery != null) return xquery;
							return innerExpr;
						}
					}
				}
			}
			// fn:not(exp)
			Expression xquery = effectiveBoolean(param, false, false);
			if (xquery != null) {
				expr.getArguments().set(0, xquery);
				return expr;
			}

			return null;
		}
		// Reached only when the argument is null, since a non-null param is always an Expression.
		assert false;
		return null;
	}

	/**
	 * Rewrite and return NEW expression or null
	 * 
	 * @throws XQueryException
	 */
	private Expression evalNumber(FunctionCall expr) throws XQueryException {
		ExpressionList args = expr.getArguments();
		if (args == null || args.size() == 0) return null;
		assert args.size() == 1;
		Expression arg1 = args.get(0);
		Expression returnExpr;
		if (arg1 instanceof Expression && tom_is_fun_sym_FLWORExpr((Expression) arg1)) {
			tom_get_slot_FLWORExpr_vars((Expression) arg1);
			tom_get_slot_FLWORExpr_whereExpr((Expression) arg1);
			tom_get_slot_FLWORExpr_orderby((Expression) arg1);
			returnExpr = tom_get_slot_FLWORExpr_returnExpr((Expression) arg1);
			// The FLWOR is returned as is when its return type is already xs:double; otherwise its
			// return expression is wrapped in place. The result is never an fn:number call.
			XQType pt = nvu.getExprType(returnExpr);
			if (pt != null && pt.isXsDouble()) {
				return arg1;
			}
			// wrap the return expression in xs:double
			((FLWORExpr) arg1).setReturnExpression(tom_make_XsDouble(returnExpr));
			return arg1;
		}
		boolean changed;
		ExpressionList arg2;
		if (arg1 instanceof Expression && tom_is_fun_sym_Expr((Expression) arg1)) {
			arg2 = tom_get_slot_Expr_sequence((Expression) arg1);
			// changed records whether any element was wrapped. If none was, the original
			// expression is returned and expList is dropped.
			changed = false;
			DefaultExpressionList expList = new DefaultExpressionList();
			if (arg2 instanceof ExpressionList && tom_is_fun_sym_ExpressionList(arg2)) {
				ExpressionList arg2Tmp = arg2;
				while (!tom_is_empty_ExpressionList_jtExpressionList(arg2Tmp)) {
					ExpressionList arg2ExpressionList = arg2Tmp;
					Expression argSeqExpr = tom_get_head_ExpressionList_jtExpressionList(arg2ExpressionList);
					arg2Tmp = tom_get_tail_ExpressionList_jtExpressionList(arg2ExpressionList);
					// if it is already xs:double it is added unchanged
					XQType pt = nvu.getExprType(argSeqExpr);
					if (pt != null && pt.isXsDouble()) {
						expList.add(argSeqExpr);
					} else {
						// wrap xs:double around the expression
						expList.add(tom_make_XsDouble(argSeqExpr));
						changed = true;
					}
				}
			}
			// check if we changed it
			if (!changed) {
				return arg1;
			}

			//return the new expression
			return tom_make_Expr(expList);
		}
		// any other argument: cast to xs:double unless it already is one
		XQType pt1;
		if (arg1 instanceof Expression) {
			pt1 = nvu.getExprType(arg1);
			if (pt1 != null && pt1.isXsDouble()) {
				return arg1;
			}
			// Numeric and string values are cast directly. Any other type, including an unknown
			// (null) type, goes through xs:string first; a node n becomes xs:double(xs:string(n)).
			if (pt1 != null && (pt1.isNumeric() || pt1.isXsString())) {
				return tom_make_XsDouble(args.get(0));
			}
			return tom_make_XsDouble(tom_make_XsString(args.get(0)));
		}
		assert false;
		return null;
	}

	/**
	 * Returns true if no xmlquery call is found in the given expression.
	 * 
	 * @throws XQueryException
	 */
	private boolean doesNotContainXmlQuery(Expression e) throws XQueryException {
		// The flag is set for any call whose name matches QN_XMLQUERY ignoring the prefix, and it
		// is never reset once set.
		class FindXmlQueryVisitor extends AllExpressionVisitor {
			public boolean xmlqueryfound = false;

			public void visit(FunctionCall expr) throws XQueryException {
				if (expr.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY)) xmlqueryfound = true;
			}
		}
		FindXmlQueryVisitor visitor = new FindXmlQueryVisitor();
		e.accept(visitor);
		return !visitor.xmlqueryfound;
	}

	/**
	 * Rewrite and return NEW expression or null
	 * 
	 * @throws XQueryException
	 */
	private Expression evalRoot(FunctionCall expr) throws XQueryException {
		ExpressionList args = expr.getArguments();
		if (expr.getArguments() == null || expr.getArguments().size() == 0) return null;
		Expression curArg;
		Expression arg1 = args.get(0);
		ExpressionList arg2;
		// fn:root(()) is the empty sequence itself.
		if (arg1 instanceof Expression && tom_is_fun_sym_EmptyExpr((Expression) arg1)) {
			return arg1;
		}
		if (arg1 instanceof Expression && tom_is_fun_sym_IfExpr((Expression) arg1)) {
			tom_get_slot_IfExpr_ifExpression((Expression) arg1);
			tom_get_slot_IfExpr_thenExpression((Expression) arg1);
			tom_get_slot_IfExpr_elseExpression((Expression) arg1);
			//wrap the then and else expressions
			((IfExpr)arg1).setThenExpression(tom_make_FnRoot(((IfExpr) arg1).getThenExpression()));
			((IfExpr)arg1).setElseExpression(tom_make_FnRoot(((IfExpr) arg1).getElseExpression()));
			return arg1;
		}
		if (arg1 instanceof Expression && tom_is_fun_sym_Expr((Expression) arg1)) {
			arg2 = tom_get_slot_Expr_sequence((Expression) arg1);
			//wrap all expressions that are part of the expression sequence
			nvu.typeVisitor.typeExpression(expr);
			for(ExpressionListIterator iter = arg2.listIterator(); iter.hasNext();) {
				// wrap fn:root to each expression
				iter.set(tom_make_FnRoot(iter.next()));
			}
			return arg1;
		}

		// Walk up one step at a time: append an axis-1200 any-kind step to the current expression
		// and normalize the path, until it normalizes to an empty result. The last non-empty
		// expression is returned. lastArg starts as arg1, so if the first step is already empty,
		// arg1 itself is returned.
		curArg = arg1;
		Expression lastArg = curArg;

		while (true) {
			// This is checked on every iteration, so an XMLQUERY-derived node raises EX0101
			// whether it is the argument or one of the steps found while walking up.
			if (returnsDbXMLTypeNode(curArg))
				throw new XQueryException("EX0101", ExtractorMessage.Messages);
			PathExpr returnExpr = new PathExpr();
			// step 1: current expression as preceding step
			returnExpr.getSteps().add(cloneExpression(curArg));
			// step 2: axis step 1200 with an any-kind test
			returnExpr.getSteps().add(new AxisStep(1200, new AnyKindTest()));
			// normalize pathexpr steps
			Expression pathExpr = normalizePathExprSteps(returnExpr);
			curArg = pathExpr;
			// If normalizePathExprSteps gives null, the whole fn:root rewrite is abandoned, even
			// after earlier steps succeeded.
			if (curArg == null) { return null; }
			// check for terminating conditions: return the last non-empty expression
			if (curArg instanceof Expression && tom_is_fun_sym_EmptyExpr((Expression) curArg)) {
				curArg = lastArg;
				break;
			}

			if (isEmptyFromExpr(curArg)) {
				curArg = lastArg;
				break;
			}

			lastArg = curArg;
		}
		return curArg;
	}

	/**
	 * Returns true if the given expression is an XMLQUERY, a variable reference whose binding is an XMLQUERY,
	 * or a FLWOR expression whose return expression is one of these.
	 *
	 * @throws XQueryException
	 */
	private boolean returnsDbXMLTypeNode(Expression expr) throws XQueryException {
		if (nvu.isXMLQuery(expr) || nvu.isVarBoundToXMLQuery(expr)) return true;
		// expression kind 30: FLWORExpr
		if (expr.getExpressionKind() == 30) return returnsDbXMLTypeNode(((FLWORExpr) expr).getReturnExpression());
		return false;
	}

}
