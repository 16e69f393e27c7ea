package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

/**
 * Rewrites function calls into normalized expression trees. Each eval method returns the
 * replacement expression, or null when it has no rewrite and the call stays as it is.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

    StaticContext staticContext = null;

    protected NormalizeVisitorUtil nvu;

	// walks up the ancestors until an element/document constructor (not top level)
	// or an I2av/I2n call (top level) is found
	private boolean isTopLevelText(CompTextConstructor expression) {
		Expression parent = expression;

		// When a normalization context is set, the walk starts from the expression that context
		// refers to instead of the text constructor itself.
		if (expression.getNormalizationContext() != null)
			parent = ((ExprId) expression.getNormalizationContext()).getExpression();

		while (parent != null) {
			Expression tmp = parent;

			if (tom_is_fun_sym_CompElemConstructor(tmp)) { tom_get_slot_CompElemConstructor_name(tmp); tom_get_slot_CompElemConstructor_expression(tmp); if (1 == 1) {
				return false;
			}}
			if (tom_is_fun_sym_CompDocConstructor(tmp)) { tom_get_slot_CompDocConstructor_expression(tmp); if (1 == 1) {
				return false;
			}}
			if (tom_is_fun_sym_SaI2av(tmp)) { tom_get_slot_SaI2av_arg(tmp); if (1 == 1) {
				return true;
			}}
			if (tom_is_fun_sym_SaI2n(tmp)) { tom_get_slot_SaI2n_arg(tmp); if (1 == 1) {
				return true;
			}}

			parent = parent.getParent();
		}
		// Reaching the root without meeting any of these constructors or calls counts as top
		// level.
		return true;
	}

	private Expression evalMax(FunctionCall e) throws XQueryException {
		// the arguments are aggregated as xs:double
		return evalAgg(e, new AtomicType( new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")), true);
	}

	private Expression evalMin(FunctionCall e) throws XQueryException {
		// the arguments are aggregated as xs:double
		return evalAgg(e, new AtomicType( new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")), true);
	}

	// fn:namespace-uri($x)
	// If $x is an element node or an attribute node, then
	// fn:namespace-uri($x) is equivalent to
	// let $name := fn:node-name($x) return
	// if (empty($name)) then xs:anyURI("") else fn:namespace-uri-from-QName($name)
	private Expression evalNamespaceURI(FunctionCall fc) throws XQueryException
	{
		ExpressionList arguments = fc.getArguments();
		if ( arguments == null || arguments.size() == 0 ) return null;

		// A successful push into the SaXmlQuery wins over every rewrite below, and its result is
		// typed as xs:string.
		Expression httpEnvVar = this.nvu.pushInSaXmlQuery(fc, false);
		if (httpEnvVar != null)
			return tom_make_XsString(httpEnvVar);

		Expression expr = arguments.get(0);
		// Keep the argument's current parent. It is put back at the end when no rewrite applies,
		// so an unchanged call leaves its argument attached as before.
		Expression args = expr.getParent();
		FunctionCall newFc = (FunctionCall) tom_make_FnNodeName(expr);
		Expression newExpr = evalNodeName(newFc);
		if ( newExpr != null ) {
			Expression e = newExpr;

			// a literal or empty node name gives an empty text node
			if ( tom_is_fun_sym_Literal(e) || tom_is_fun_sym_EmptyExpr(e) ) {
				return tom_make_CompTextConstructor(tom_make_EmptyExpr());
			}

			// fn:QName($uri, $name) gives $uri
			if ( tom_is_fun_sym_FnQName(e) ) {

				// An empty URI argument becomes the empty string literal.
				if ( tom_is_fun_sym_EmptyExpr(tom_get_slot_FnQName_arg1(e)) && (1 == 1) ) {
					return tom_make_LiteralString("");
				}

				if ( !tom_is_fun_sym_EmptyExpr(tom_get_slot_FnQName_arg1(e)) && (1 == 1) ) {
					Expression arg1 = tom_get_slot_FnQName_arg1(e);
					return arg1;
				}
			}

			// push the namespace URI into the return expression of a FLWOR expr
			if ( tom_is_fun_sym_FLWORExpr(e) ) {
				Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(e);

				if ( // the return expression is fn:QName($uri, $name): return $uri instead
						tom_is_fun_sym_FnQName(returnExpr) && (1 == 1) ) {
					FLWORExpr root = ((FLWORExpr)e);
					root.setReturnExpression( tom_get_slot_FnQName_arg1(returnExpr) );
					return root;
				}

				if ( 1 == 1 ) {
					// An empty return expression replaces the whole FLWOR, so the result is that
					// empty expression and not the FLWOR.
					if ( isEmpty( returnExpr ) )
						return returnExpr;

					// change return expression to fn:namespace-uri(element {return} {}) and wrap the FLWOR in I2AV
					FLWORExpr root = ((FLWORExpr)e);
					root.setReturnExpression(tom_make_FnNamespaceURI(tom_make_CompElemConstructor(returnExpr,
									tom_make_EmptyExpr())));
					// The I2AV function is looked up in the static context, so staticContext must
					// be set before this path runs.
					return FunctionDecl.createFunctionCall( staticContext.getFunction( SqlConstants.QN_I2AV ), tom_cons_list_ExpressionList(root, tom_empty_list_ExpressionList()) );
				}
			}

			// if (A) then fn:QName($u1, $n1) else fn:QName($u2, $n2) -> if (A) then $u1 else $u2
			if ( tom_is_fun_sym_IfExpr(e) ) {
				Expression thenExpression = tom_get_slot_IfExpr_thenExpression(e);
				Expression elseExpression = tom_get_slot_IfExpr_elseExpression(e);

				if ( tom_is_fun_sym_FnQName(thenExpression)
					&& tom_is_fun_sym_FnQName(elseExpression)
					&& (1 == 1) ) {
					Expression thenArg = tom_get_slot_FnQName_arg1(thenExpression);
					Expression elseArg = tom_get_slot_FnQName_arg1(elseExpression);
					IfExpr root = ((IfExpr)e);
					root.setThenExpression( thenArg );
					root.setElseExpression( elseArg );
					return root;
				}
			}

			// This general IfExpr case matches any conditional. It must stay after the case where
			// both branches are fn:QName, or that shortcut would never be reached.
			if ( tom_is_fun_sym_IfExpr(e) ) {
				tom_get_slot_IfExpr_ifExpression(e);
				Expression thenExpression = tom_get_slot_IfExpr_thenExpression(e);
				Expression elseExpression = tom_get_slot_IfExpr_elseExpression(e);
				if ( 1 == 1 ) {
					IfExpr root = ((IfExpr)e);

					// if (A) then x else y -> if (A) then fn:namespace-uri(element {x} {}) else fn:namespace-uri(element {y} {})
					Expression thenPlainExpr = thenExpression;
					Expression elsePlainExpr = elseExpression;
					root.setThenExpression(tom_make_FnNamespaceURI(tom_make_CompElemConstructor( thenPlainExpr, tom_make_EmptyExpr())));
					root.setElseExpression(tom_make_FnNamespaceURI(tom_make_CompElemConstructor( elsePlainExpr, tom_make_EmptyExpr())));
					return root;
				}
			}

			// apply the same rewriting to each item of a sequence
			if ( tom_is_fun_sym_Expr(e) ) {
				ExpressionList sequence = tom_get_slot_Expr_sequence(e);
				if ( 1 == 1 ) {

					DefaultExpressionList l = new DefaultExpressionList();
					if ( sequence != null && tom_is_fun_sym_ExpressionList(sequence) ) {
						for (ExpressionList rest = sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
							Expression x = tom_get_head_ExpressionList_jtExpressionList(rest);
							// Null items are dropped from the rebuilt sequence.
							if ( x == null )
								continue;

							if ( tom_is_fun_sym_FnQName(x) ) {
								l.add( tom_get_slot_FnQName_arg1(x) );
								continue;
							}

							// Items that are not fn:QName get the general form
							// fn:namespace-uri(element {x} {}).
							l.add( tom_make_FnNamespaceURI( tom_make_CompElemConstructor( x, tom_make_EmptyExpr())));
						}
					}
					return tom_make_Expr(l);
				}
			}

			// push the node name call into the SaXmlQuery
			if ( tom_is_fun_sym_SaXmlQuery(e) ) {
				if ( 1 == 1 ) {

					FunctionCall fc2 = NormalizeVisitorUtil.newFc(50145, e);
					Expression httpEnvVar2 = this.nvu.pushInSaXmlQuery(fc2, false);
					if (httpEnvVar2 != null)
						return tom_make_XsString(httpEnvVar2);

					if ( !$assertionsOff ) // pushInSaXmlQuery is expected to succeed here
						throw new AssertionError("should be pushed??");

					return fc2;
				}
			}
		}

		// Reached only when no rewrite applied. This undoes any reparenting done while building
		// the fn:node-name call.
		expr.setParent( args );
		return null;
	}

	// fn:namespace-uri-from-QName($P)
	private Expression evalNamespaceURIFromQName(FunctionCall fc) throws XQueryException
	{
		// Only the first argument is read. Its parent is saved here and put back if the delegated
		// rewrite gives nothing.
		Expression args = fc.getArguments().get(0).getParent();

		// evaluate fn:namespace-uri(element {$P} {})
		FunctionCall newFc = (FunctionCall) tom_make_FnNamespaceURI( tom_make_CompElemConstructor( fc.getArguments().get(0), tom_make_EmptyExpr() ));
		// The QName becomes the name of an empty element, so the fn:namespace-uri rules decide the
		// result.
		Expression newExpr = evalNamespaceURI( newFc );
		if ( newExpr == null ) {
			fc.getArguments().get(0).setParent( args );
		}
		return newExpr;
	}

	private Expression evalName(FunctionCall e) throws XQueryException
	{
		ExpressionList arguments = e.getArguments();
		if ( arguments == null || arguments.size() == 0 ) return null;

		Expression expr = arguments.get(0);
		Expression httpEnvVar = nvu.pushInSaXmlQuery(e, false);
		if (httpEnvVar != null)
			return tom_make_XsString(httpEnvVar);

		if ( expr != null ) {
			Expression tmp = expr;

			// expression kind 55 is a QName, 77 a computed NCName
			if ( tom_is_fun_sym_CompElemConstructor(tmp) ) {
				Expression tmp2 = tom_get_slot_CompElemConstructor_name(tmp);
				tom_get_slot_CompElemConstructor_expression(tmp);
				if ( 1 == 1 ) {
					// The lexical name is built from the QName parts. For example, prefix "x" and
					// local part "a" give "x:a", while a null or empty prefix gives just "a".
					if ( tmp2.getExpressionKind() == 55 ) {
						QName name = (QName) tmp2;
						String localPart = name.getLocalPart();
						String prefix = name.getPrefix();
						if ( prefix != null && prefix.length() > 0 )
							return tom_make_LiteralString( prefix + ":" + localPart );
						return tom_make_LiteralString( localPart );
					}
					if ( tmp2.getExpressionKind() == 77 )
						return tom_make_LiteralString(((CompNCName)tmp2).getName() );
					// A name that is neither a QName nor a computed NCName is only known at run
					// time, so it is cast to xs:string.
					return tom_make_XsString( tmp2 );
				}
			}

			if ( tom_is_fun_sym_CompAttrConstructor(tmp) ) {
				Expression tmp2 = tom_get_slot_CompAttrConstructor_name(tmp);
				tom_get_slot_CompAttrConstructor_expression(tmp);
				if ( 1 == 1 ) {
					if ( tmp2.getExpressionKind() == 55 ) {
						QName name = (QName) tmp2;
						String localPart = name.getLocalPart();
						String prefix = name.getPrefix();
						if ( prefix != null && prefix.length() > 0 )
							return tom_make_LiteralString( prefix + ":" + localPart );
						return tom_make_LiteralString( localPart );
					}
					if ( tmp2.getExpressionKind() == 77 )
						return tom_make_LiteralString(((CompNCName)tmp2).getName() );
					return tom_make_XsString( tmp2 );
				}
			}

			if ( tom_is_fun_sym_CompPIConstructor(tmp) ) {
				Expression tmp2 = tom_get_slot_CompPIConstructor_target(tmp);
				tom_get_slot_CompPIConstructor_characters(tmp);
				if ( 1 == 1 ) {
					if ( tmp2.getExpressionKind() == 55 ) {
						QName name = (QName) tmp2;
						String localPart = name.getLocalPart();
						String prefix = name.getPrefix();
						if ( prefix != null && prefix.length() > 0 )
							return tom_make_LiteralString( prefix + ":" + localPart );
						return tom_make_LiteralString( localPart );
					}
					if ( tmp2.getExpressionKind() == 77 )
						return tom_make_LiteralString(((CompNCName)tmp2).getName() );
					return tom_make_XsString( tmp2 );
				}
			}

			// Document, text and comment constructors and the empty expression have no name, so
			// fn:name gives "".
			if ( tom_is_fun_sym_CompDocConstructor(tmp) ) {
				tom_get_slot_CompDocConstructor_expression(tmp);
				if ( 1 == 1 ) {
					return tom_make_LiteralString("");
				}
			}

			if ( tom_is_fun_sym_CompTextConstructor(tmp) ) {
				tom_get_slot_CompTextConstructor_expression(tmp);
				if ( 1 == 1 ) {
					return tom_make_LiteralString("");
				}
			}

			if ( tom_is_fun_sym_CompCommentConstructor(tmp) ) {
				tom_get_slot_CompCommentConstructor_expression(tmp);
				if ( 1 == 1 ) {
					return tom_make_LiteralString("");
				}
			}

			if (tom_is_fun_sym_EmptyExpr(tmp) && (1 == 1)) {
				return tom_make_LiteralString("");
			}

			if ( tom_is_fun_sym_FLWORExpr(tmp) ) {
				tom_get_slot_FLWORExpr_vars(tmp);
				tom_get_slot_FLWORExpr_whereExpr(tmp);
				tom_get_slot_FLWORExpr_orderby(tmp);
				Expression d = tom_get_slot_FLWORExpr_returnExpr(tmp);
				if (1 == 1) {
					// apply fn:name to the return expression
					FLWORExpr root = ((FLWORExpr)expr);
					// The result type is cleared because the return expression now yields a name
					// string instead of the original items.
					root.setReturnExpression( tom_make_FnName(d) );
					root.setXQType( null );
					return root;
				}
			}

			if ( tom_is_fun_sym_IfExpr(tmp) ) {
				tom_get_slot_IfExpr_ifExpression(tmp);
				Expression g = tom_get_slot_IfExpr_thenExpression(tmp);
				Expression h = tom_get_slot_IfExpr_elseExpression(tmp);
				if (1 == 1) {
					// apply fn:name to both branches
					IfExpr root = ((IfExpr)expr);
					root.setThenExpression( tom_make_FnName(g) );
					root.setElseExpression( tom_make_FnName(h) );
					return root;
				}
			}

			// fn:name is applied to every item. Unlike the namespace-uri rewrite, null items are
			// not skipped here.
			if ( tom_is_fun_sym_Expr(tmp) ) {
				ExpressionList sequence = tom_get_slot_Expr_sequence(tmp);
				if ( 1 == 1 ) {

					DefaultExpressionList l = new DefaultExpressionList();
					if ( sequence != null && tom_is_fun_sym_ExpressionList(sequence) ) {
						for (ExpressionList rest = sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
							l.add( tom_make_FnName( tom_get_head_ExpressionList_jtExpressionList(rest) ));
						}
					}
					return tom_make_Expr(l);
				}
			}
		}
		// Any other argument kind has no rewrite, and null tells the caller to keep the call
		// unchanged.
		return null;
	}
}
