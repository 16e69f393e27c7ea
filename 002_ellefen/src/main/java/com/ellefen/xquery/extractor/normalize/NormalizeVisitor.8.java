package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionClonable;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.LeftRightHandSideExpression;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

	StaticContext staticContext     = null;

	
	protected NormalizeVisitorUtil nvu;

	// Sets result_[0] and aborts the walk when adjacent text nodes may occur.
	class F1 extends XQType.UnaryFunctor {
		private XQType[] prev_;
		private boolean[] result_;

		public F1(XQType[] prev_, boolean[] result_) {
			this.prev_ = prev_;
			this.result_ = result_;
		}

		public XQType f(XQType xqt) throws XQueryException {
			if (xqt.isUnion()) {
				return xqt.forEachInUnion(new F2(prev_, result_));
			} else {
				assert !xqt.isUnion();
				assert !xqt.isSequence();

				if (xqt.isText()) {
					// occurrences 3 and 2 allow more than one item
					if (xqt.getOccurrence() == 3
							|| xqt.getOccurrence() == 2
							|| (prev_[0] != null && prev_[0].isText())) {
						result_[0] = true;
						// Throwing ends the walk early; the caller catches it and reads
						// result_[0], which is already true.
						throw new XQueryException("break");
					}

					prev_[0] = xqt;
				}
				if (!xqt.isNillable())
					prev_[0] = xqt;
			}
			return null;
		}
	}
	
	/**
	 * Returns the call wrapping expr, or null when expr needs no i2av, including when it already
	 * is an i2av call.
	 */
	private Expression addI2av(Expression expr) throws XQueryException {
		if (expr == null)
			return null;
		if (expr.getExpressionKind() == 32 // function call
				&& ((FunctionCall) expr).getName().equalsIgnorePrefix(
						SqlConstants.QN_I2AV)) {
			return null;
		}
		int quantifier = nvu.exprQuantifier(expr);
		boolean isAtomic = nvu.isAtomic(expr);
		// An atomic with at most one item needs no wrapping, except an xs:QName, which is cast to
		// xs:string.
		if (isAtomic && (quantifier == 0 || quantifier == 1)) {
			if (nvu.isQName(expr)) {// xs:QName
				return tom_make_XsString(expr);
			}
			return null;
		}
		FunctionDecl[] fi2av = staticContext
				.getFunction(SqlConstants.QN_I2AV);

		if (isAtomic) {
			// A sequence expression is passed as the argument itself rather than nested in another
			// sequence.
			if (expr.getExpressionKind() == 29) {// already a sequence expression
				return FunctionDecl.createFunctionCall(
						fi2av,
								tom_cons_list_ExpressionList(
										expr, 
										tom_empty_list_ExpressionList()));
			}
			ExpressionList el = new DefaultExpressionList();
			el.add(expr);
			return FunctionDecl.createFunctionCall(
					fi2av,
					tom_cons_list_ExpressionList(
							tom_make_Expr(el),
									tom_empty_list_ExpressionList()));
		}
		
		// not atomic, atomize it.
		ExpressionList el = new DefaultExpressionList();
		el.add(tom_make_FnData(expr));
		// retv function call
		return FunctionDecl.createFunctionCall(fi2av,
				tom_cons_list_ExpressionList(tom_make_Expr(el),
						tom_empty_list_ExpressionList()));		
	}

	/**
	 * Returns the expression to replace expr, or null to keep it: for null input, an empty
	 * sequence, an existing i2n call, a node, or when evaluation gives expr back.
	 */
	private Expression addI2n(Expression expr) throws XQueryException {
		if (expr == null) 
			return null;
		if (expr.getExpressionKind() == 29 && ((Expr)expr).getSequence().size() == 0) // empty sequence
			return null;
		if (expr.getExpressionKind() == 32
				&& ((FunctionCall) expr).getName().equalsIgnorePrefix(
					SqlConstants.QN_I2N)) {	// do not double add a addI2n.
			return null;
		}
		if (canContainTextSequence(expr) ) {
			// Creating the call makes expr its argument and changes its parent, so the old parent
			// is saved and restored if the call is dropped.
			Expression pExpr = expr.getParent(); // in case expr is moved to functioncall, its parent changed.
			FunctionCall fc = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_I2N),
							tom_cons_list_ExpressionList(
									expr, 
									tom_empty_list_ExpressionList()));	
			Expression e = nvu.evali2n(fc, false);
			if (e == null) { // evaluation fails, call i2n
				fc.setTryNormalization(expr.getTryNormalization());
				return fc;
			} else {// succeed in evaluating.
				// An unchanged result means no i2n is needed, so expr goes back under its original
				// parent.
				if (e == expr) {	// nothing wrong, return null.
					expr.setParent(pExpr);
					return null;
				} else {	// return a Expresion to replace 'expr'
					return e;
				}
			}			
		} else if (nvu.isNode(expr)) {
			return null;
		} else {
			if (tom_is_fun_sym_Expr(expr)) {
				ExpressionList arglist = tom_get_slot_Expr_sequence(expr);
				// since there may be attributes in the sequence.
				ExpressionList attrs = new DefaultExpressionList();
				ExpressionList vals = new DefaultExpressionList();
				ExpressionIterator it = arglist.iterator();
				while (it.hasNext()) {
					Expression e = it.next();
					if (nvu.isAttribute(e)) {
						attrs.add(e);
					} else {
						vals.add(e);
					}
				}
				assert(vals.size() != 0);
				if (vals.size() == 1) {
					attrs.add(FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_I2N),
							vals));
				} else if (vals.size() > 1){
					attrs.add(FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_I2N),
							tom_cons_list_ExpressionList(
									tom_make_Expr(vals), 
									tom_empty_list_ExpressionList())));
				}
				if (attrs.size() == 1) {
					return attrs.get(0);
				} else if (attrs.size() > 1) {
					return tom_make_Expr(attrs);
				} else {
					assert(false);
					return null;
				}
			}
			return FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_I2N),// for all other cases.
					tom_cons_list_ExpressionList(
							expr, 
							tom_empty_list_ExpressionList()));
		}
	}

	private boolean canContainTextSequence(Expression expr)
			throws XQueryException {
		// retv false or true, according to whether there are multiple text nodes
		// following each other.
		boolean[] result = new boolean[1];
		result[0] = false;
		XQType[] previous = new XQType[1];
		previous[0] = null;
		F1 checker = new F1(previous, result);
		// Any XQueryException from the walk is swallowed here, so the result reflects only the
		// items checked before it was thrown; a null type gives false.
		try {
			if (expr.getXQType() != null)
				expr.getXQType().forEachInSequence(checker);
		} catch (XQueryException e) {
			// the checker aborts the walk by throwing; the result is already set.
		}

		return result[0];
	}

	private ExpressionList mergeAdjTextNodes(ExpressionList origList) throws XQueryException {
		if (origList == null || origList.size() == 0)
			return null;
		// Once any node changes, every pending run is rebuilt from previous, not reused from
		// previous0.
		boolean changeds = false;

		ExpressionList newList = new DefaultExpressionList();
		// previous holds the merged content of the current run of text constructors; previous0 is
		// the run's first constructor, kept in case nothing changes.
		Expression previous = null, previous0 = null;	// previous0 is used for comptextnode.
		ExpressionClonable pParent = null;
		ExpressionIterator it = origList.iterator();
		// The do-while calls next() before hasNext(), so the list must not be empty; the guard
		// above returns null for that.
		do {
			// for each node in list 
			Expression currentExpr = it.next();
			if (currentExpr.getExpressionKind() != 16) { // not a text constructor
				if (previous != null) {
					if (changeds) {
						Expression tmp = tom_make_CompTextConstructor(previous);
						tmp.setNormalizationContext(pParent);
						newList.add(tmp);
					} else {
						newList.add(previous0);
					}
				}
				pParent = null;
				previous = null;	// flush previous
				newList.add(currentExpr);
			} else {// text node.
				Expression text = ((CompTextConstructor)currentExpr).getExpression();
				// A text constructor of an empty literal adds nothing and is dropped.
				if (text.getExpressionKind() == 79 && ((Literal)text).getCharacters().length() == 0) {// remove this node.
					changeds = true;
					continue;
				}
				if (previous == null) {
					previous = text;
					previous0 = currentExpr;
					assert(pParent == null);
					pParent = currentExpr.getNormalizationContext();					
					continue;
				}
				// Two i2av contents merge into one argument list, split by an empty text
				// constructor so the values keep their own text nodes.
				if (tom_is_fun_sym_SaI2av(previous) && tom_is_fun_sym_SaI2av(text)) {
					changeds = true;
					ExpressionList prenode = getI2avArgList(previous);
					prenode.add(
							tom_make_CompTextConstructor(tom_make_LiteralString("")));
					prenode.addAll(getI2avArgList(text));
					continue;
				}
				if (tom_is_fun_sym_SaI2av(previous)) {
					changeds = true;
					ExpressionList prenode = getI2avArgList(previous);
					prenode.add(
							tom_make_CompTextConstructor(tom_make_LiteralString(""))); // add text node
					prenode.add(text);// and add new text node.
					continue;
				}
				if (tom_is_fun_sym_SaI2av(text)) {
					changeds = true;
					ExpressionList textnode = getI2avArgList(text);
					// The pending content goes in front of text's arguments, and text's call
					// becomes the pending content.
					textnode.add(0, previous);
					textnode.add(1, tom_make_CompTextConstructor(tom_make_LiteralString("")));
					previous = text;
					continue;
				}
				// Two literals join directly, e.g. "ab" and "cd" become "abcd".
				if (tom_is_fun_sym_Literal(previous) && tom_is_fun_sym_Literal(text)) {
					String tomMatch3_5str = tom_get_slot_Literal_characters(previous); 
					String tomMatch3_6str = tom_get_slot_Literal_characters(text); 
					changeds = true;
					previous = tom_make_LiteralString(tomMatch3_5str + tomMatch3_6str);
	            	continue;
				}
				// Any other pair is joined with fn:concat over both cast to xs:string.
				changeds = true;
				previous = FunctionDecl.createFunctionCall(staticContext.getFunction(	// <fn:concat>
						new QName("fn", "concat", "http://www.w3.org/2005/xpath-functions"), 2),
						tom_cons_list_ExpressionList(
								tom_make_XsString(previous),
								tom_cons_list_ExpressionList(
										tom_make_XsString(text),
										tom_empty_list_ExpressionList())
										));
			}
		} while (it.hasNext());
		{
			if (previous != null) {
				if (changeds) {
					Expression tmp = tom_make_CompTextConstructor(previous);
					tmp.setNormalizationContext(pParent);
					newList.add(tmp);
					previous = null;
				} else {
					newList.add(previous0);
				}
			}			
		}		
		// null tells the caller the list is unchanged.
		return changeds ? newList : null;
	}
	/**
	 * Returns the live argument list, so callers extend the call in place; a single non-sequence
	 * argument is first wrapped in a one-item sequence so there is a list to extend.
	 */
	private ExpressionList getI2avArgList(Expression e) {
		FunctionCall arg = (FunctionCall)e;
		Expression subarg = arg.getArguments().get(0);
			if (subarg.getExpressionKind() == 29 ) {				
				return ((Expr)subarg).getSequence();
			} else {
				ExpressionList el = new DefaultExpressionList();
				el.add(subarg);
				Expr n = new Expr(el);
				arg.getArguments().set(0, n);				
				return el;		
			}
	}
	private Expression normalizeExpr(Expr n)	throws XQueryException {
		ExpressionList seq = n.getSequence();
		ExpressionList seqNormalized = new DefaultExpressionList();
		boolean changed = false;
		if (tom_is_fun_sym_ExpressionList(seq)) {
			// a sequence of a single item is replaced by that item
			if (!tom_is_empty_ExpressionList_jtExpressionList(seq)) {
				Expression head = tom_get_head_ExpressionList_jtExpressionList(seq);
				if (tom_is_empty_ExpressionList_jtExpressionList(tom_get_tail_ExpressionList_jtExpressionList(seq))) {
					// This check runs before flattening, so a single nested sequence is returned
					// whole, not flattened.
					return head;
				}
			}
			// nested sequences are flattened
			for (ExpressionList rest = seq; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
				Expression head = tom_get_head_ExpressionList_jtExpressionList(rest);
				if (tom_is_fun_sym_Expr(head)) {
					ExpressionList  expressionList = tom_get_slot_Expr_sequence(head);
					seqNormalized.addAll(expressionList);
					changed = true;
					continue;
				}
				seqNormalized.add(head);
			}
		}
		
		// No nested sequence was found, so n is left as is and null signals no change.
		if (!changed) {
			assert(CheckParentsVisitor.checkExpression(n));
			return null;
		}
		if (seqNormalized.size() > 1) {
			n.setSequence(seqNormalized);
			assert(CheckParentsVisitor.checkExpression(n));
			return n;
		} else if (seqNormalized.size() == 1) {

			return seqNormalized.get(0);
		}
		// Flattening gave no items, e.g. ((), ()), so the result is the empty expression.
		return tom_make_EmptyExpr();
	}
	private Expression normalizeLRExpr(LeftRightHandSideExpression tLRExpr, boolean isComparison) throws XQueryException {
		// returns 'null' if either left or right hand side cannot be further
		// normalized
		Expression retv = null;
		LeftRightHandSideExpression lrExpr = null;
		Expression left = tLRExpr.getLeftHandSide();
		Expression right = tLRExpr.getRightHandSide();

		Expression newLeft  = atomizeExpression(left, isComparison);
		// Nodes that atomizeExpression leaves alone are still atomized with fn:data, so both sides
		// of the operator get atomic values.
		if (newLeft == null && nvu.isNode(left)) {
			newLeft = tom_make_FnData(left);
		}
		Expression newRight = atomizeExpression(right, isComparison);
		if (newRight == null && nvu.isNode(right)) {
			newRight = tom_make_FnData(right);
		}
		// The operator is updated in place; null means neither side changed.
		if (newLeft != null || newRight != null) {// newLeft or newRight != null.
			lrExpr = tLRExpr;			
			lrExpr.setLeftHandSide(newLeft == null ? tLRExpr.getLeftHandSide() : newLeft);
			lrExpr.setRightHandSide(newRight == null ? tLRExpr.getRightHandSide() : newRight);
			retv = lrExpr;
		}
		return retv;
	}

	
	private Expression normalizeAdditiveExpr(AdditiveExpr tExpr) throws XQueryException {
		// returns 'null' if either left or right hand side cannot be further
		// normalized
		Expression retv = null;

		Expression e1 = tExpr.getLeftHandSide();
		Expression e2 = tExpr.getRightHandSide();

		if (tom_is_fun_sym_EmptyExpr(e1)) {
			// an empty operand yields the empty sequence
			return tom_make_EmptyExpr();
		}
		if (tom_is_fun_sym_EmptyExpr(e2)) {
			return tom_make_EmptyExpr();
		}
				
		// Untyped atomic operands are cast to xs:double before the arithmetic.
		e1 = nvu.atomizeAllAndCastUntypedAtomic(e1, new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")), false, false);
		e2 = nvu.atomizeAllAndCastUntypedAtomic(e2, new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")), false, false);
		if (e1 != null) {
			tExpr.setLeftHandSide(e1);
		}
		if (e2 != null) {
			tExpr.setRightHandSide(e2);
		}
		if (e1 != null || e2 != null) {// e1 or e2 != null.
			retv = tExpr;
		}
		return retv;
	}
	
	private Expression normalizeMultiplicativeExpr(	MultiplicativeExpr tExpr) throws XQueryException 	{
		// returns 'null' if either left or right hand side cannot be further
		// normalized
		boolean newExprGenerated = false;
		Expression retv = null;
		Expression e1 = tExpr.getLeftHandSide();
		Expression e2 = tExpr.getRightHandSide();
		if (tom_is_fun_sym_EmptyExpr(e1)) {
			// an empty operand yields the empty sequence
			return tom_make_EmptyExpr();
		}
		if (tom_is_fun_sym_EmptyExpr(e2)) {
			return tom_make_EmptyExpr();
		}
		{
			e1 = nvu.atomizeAllAndCastUntypedAtomic(e1, new AtomicType(new QName(
					"xs", "double", "http://www.w3.org/2001/XMLSchema")), false, false);
			if (e1 != null) {
				newExprGenerated = true;
				tExpr.setLeftHandSide(e1);
			}
			e2 = nvu.atomizeAllAndCastUntypedAtomic(e2, new AtomicType(new QName(
					"xs", "double", "http://www.w3.org/2001/XMLSchema")), false, false);
			if (e2 != null) {
				newExprGenerated = true;
				tExpr.setRightHandSide(e2);
			}
			if (newExprGenerated)
				retv = tExpr;
		}
		return retv;
	}

	private Expression normalizeUnaryExpr(UnaryExpr tExpr) throws XQueryException {
		Expression retv = null;

		Expression e1 = tExpr.getExpression();
		if (tom_is_fun_sym_EmptyExpr(e1)) {
			// an empty operand yields the empty sequence
			return tom_make_EmptyExpr();
		}
		// Atomizing comes first so the xs:double cast is applied to the atomized operand.
		Expression atomized = atomizeExpression(e1, false);
		if (atomized != null) {
			e1 = atomized;
		}
		Expression e = nvu.atomizeAllAndCastUntypedAtomic(e1, new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")), false, false);
		if (e != null) {
			e1 = e;
		}
		// The operand is replaced only if either step produced a new expression; otherwise null
		// signals no change.
		if (atomized != null || e != null) {
			tExpr.setExpression(e1);
			retv = tExpr;
		}
		return retv;
	}

	private Expression normalizeFunctionCall(FunctionCall fc) throws XQueryException {
		// Built-in functions are checked before any namespace test.
		if (fc.getBuiltInFunction() != -1) { // -1 marks a function that is not built in
			return normalizeBuiltInFunctionCall(fc);
		}
		QName qn = fc.getName();
		if (qn.getNamespaceURI().equals(sa_uri)) {
			return normalizeSaFunctionCall(fc);
		} else if (qn.getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function") || qn.getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-jdbc-escape-function")) {
			return normalizeSqlFunctionCall(fc);
		} else {
			return normalizeUserDefFunctionCall(fc);
		}
	}
}
