/*
 * Supplies the node vocabulary that rewriting visitors match and build with: tom_is_fun_sym_*
 * recognizers test an Expression's kind, tom_get_slot_* readers cast and fetch its children,
 * tom_make_* builders create fresh nodes, and list helpers treat ExpressionList as a head and a
 * tail. Builders for the sa calls named in SqlConstants look their declarations up in
 * staticContext, so that field must be set before they run. substituteAll repeats substitute until
 * a pass leaves exprChanged false, capped by maxNormLoop, and keeps changed true once any pass
 * changed something. The extractNullable* methods recognise single-iteration FLWOR shapes that
 * guard a column with FN_EXISTS, and static helpers walk parent links.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AnyItemType;
import com.ellefen.xquery.expr.AnyKindTest;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.AttrCharContent;
import com.ellefen.xquery.expr.Attribute;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AttributeValue;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CaseClause;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CastableExpr;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CommentTest;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.ElementCharContent;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.Prolog;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.RangeExpr;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SingleType;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.TextTest;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.expr.VersionDecl;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Subclasses share one set of mapping methods, so a rewrite rule reads a node through a recognizer
 * and its slot readers and writes through a builder, without touching the concrete expression
 * classes. Each instance holds per-run state (changed, exprChanged, staticContext and the cached
 * hookupVisitor), so two runs driven through one object at the same time would share those flags
 * and that visitor.
 */
public class TomBaseSubstitutionVisitor extends SubstituteVisitor {

	/** True when assertions are disabled for this package (the subclasses' assert checks read it). */
	protected static final boolean $assertionsOff = !TomBaseSubstitutionVisitor.class.desiredAssertionStatus();

	/**
	 * Null-safe equality: two nulls count as equal, exactly one null counts as unequal, and
	 * otherwise the answer is a.equals(b). For example, (null, null) gives true, while (null, x)
	 * and (x, null) give false.
	 */
	private static boolean cmpFunSym(final Object a, final Object b) {
		if ((null == a) && (null == b)) {
			return true;
		}
		if ((null == a) || (null == b)) {
			return false;
		}
		return a.equals(b);
	}

	/**
	 * Prepends into a new list. See tom_cons_list_ExpressionList for what this means to holders of
	 * the list.
	 */
	private static ExpressionList addList(ExpressionList list, Expression x) {
		// The new list is sized for the extra element, gets x first and then the elements of list
		// in order. For example, list [b, c] and x = a give [a, b, c] with capacity 3, and the
		// argument list itself is never modified here.
		ExpressionList result = new DefaultExpressionList(list.size() + 1);
		result.add(x);
		result.addAll(list);
		return result;
	}

	private static final Object TOM_EXPRESSION = new String("E").intern();
	private static final Object TOM_EXPRESSION_LIST = new String("L").intern();
	private String tomBuiltInFunctionCallNamePrefix = null;

	protected boolean tom_terms_equal_int(final int a, final int b) {
		return a == b;
	}

	/**
	 * Calls a.equals(b), so the first argument must be non-null. Each caller in this class passes
	 * a string literal such as "0" or "" first, which keeps a null slot value on the b side, where
	 * it simply compares unequal.
	 */
	protected boolean tom_terms_equal_String(final String a, final String b) {
		return a.equals(b);
	}

	/**
	 * Unlike cmpFunSym, two nulls are reported as different here: the method returns false
	 * whenever either side is null and only then defers to equals.
	 */
	protected boolean tom_terms_equal_jtExpression(final Object a, final Object b) {
		return ((null != a) && (null != b)) ? a.equals(b) : false;
	}

	/**
	 * No null guard, so a must be non-null. tom_get_slice uses this as its stop test, which means
	 * two distinct lists with equal contents also end a slice.
	 */
	protected boolean tom_terms_equal_jtExpressionList(final Object a, final Object b) {
		return a.equals(b);
	}

	protected boolean tom_terms_equal_jtMap(final Object a, final Object b) {
		return ((null != a) && (null != b)) ? a.equals(b) : false;
	}

	/**
	 * The instanceof test turns a null list into false, so each list match in the extract methods
	 * fails cleanly on a missing list instead of throwing when head or tail is read.
	 */
	protected boolean tom_is_fun_sym_ExpressionList(final ExpressionList t) {
		return t instanceof ExpressionList;
	}

	/**
	 * Precondition: the list is non-empty. Every pattern below checks
	 * tom_is_empty_ExpressionList_jtExpressionList first and only then reads the head.
	 */
	protected Expression tom_get_head_ExpressionList_jtExpressionList(final ExpressionList l) {
		return l.get(0);
	}

	/**
	 * Drops index 0. A one-element list yields an empty tail, which the extract methods test to
	 * insist on exactly one for clause or exactly one argument.
	 */
	protected ExpressionList tom_get_tail_ExpressionList_jtExpressionList(final ExpressionList l) {
		return l.subList(1, l.size());
	}

	protected boolean tom_is_empty_ExpressionList_jtExpressionList(final ExpressionList l) {
		return l.isEmpty();
	}

	/**
	 * Returns a fresh list on every call.
	 */
	protected ExpressionList tom_empty_list_ExpressionList() {
		// Serves as the terminal value of tom_get_slice, so each slice ends in a list that no
		// caller shares.
		return new DefaultExpressionList();
	}

	/**
	 * Returns a new list of e followed by the elements of l, so l, which may be a tail view of
	 * another list, is left unchanged.
	 */
	protected ExpressionList tom_cons_list_ExpressionList(final Expression e, final ExpressionList l) {
		return addList(l, e);
	}

	/**
	 * Builds the result by consing l1's elements onto l2 from the back into new lists. For
	 * example, l1=[a,b] and l2=[c] conses b and then a, giving [a,b,c] while l2 stays [c].
	 * If l1 is empty, l2 comes back untouched. If l2 is empty, l1 itself is returned. Recursion
	 * depth equals the size of l1.
	 */
	protected ExpressionList tom_append_list_ExpressionList(final ExpressionList l1, final ExpressionList l2) {
		if (tom_is_empty_ExpressionList_jtExpressionList(l1)) {
			return l2;
		} else if (tom_is_empty_ExpressionList_jtExpressionList(l2)) {
			return l1;
		} else if (tom_is_empty_ExpressionList_jtExpressionList(this.tom_get_tail_ExpressionList_jtExpressionList(l1))) {
			return tom_cons_list_ExpressionList(this.tom_get_head_ExpressionList_jtExpressionList(l1), l2);
		} else {
			return tom_cons_list_ExpressionList(this.tom_get_head_ExpressionList_jtExpressionList(l1),
					tom_append_list_ExpressionList(this.tom_get_tail_ExpressionList_jtExpressionList(l1), l2));
		}
	}

	/**
	 * Returns the elements of begin that come before end, rebuilt into new lists. end must be
	 * reachable from begin by taking tails repeatedly, because the recursion only stops when
	 * tom_terms_equal_jtExpressionList reports begin equal to end. For example, begin = [a, b, c]
	 * and end = its tail [c] cons a and then b onto an empty list, giving [a, b]. begin equal to
	 * end gives an empty list at once.
	 */
	protected ExpressionList tom_get_slice_ExpressionList(final ExpressionList begin, final ExpressionList end) {
		if (tom_terms_equal_jtExpressionList(begin, end)) {
			return tom_empty_list_ExpressionList();
		} else {
			return tom_cons_list_ExpressionList(this.tom_get_head_ExpressionList_jtExpressionList(begin),
					tom_get_slice_ExpressionList(this.tom_get_tail_ExpressionList_jtExpressionList(begin), end));
		}
	}

	/**
	 * The null recognizers match an absent slot. For example, a FLWOR without a where clause could
	 * match NullExpr in its where position, and an absent list would match NullExpressionList.
	 */
	protected boolean tom_is_fun_sym_NullExpr(final Expression t) {
		return t == null;
	}

	protected boolean tom_is_fun_sym_NullExpressionList(final ExpressionList t) {
		return t == null;
	}

	/**
	 * Recognizers of this shape return false for null instead of throwing, then compare
	 * getExpressionKind() with one Expression constant. Their tom_get_slot_ readers cast without
	 * checking, so a slot reader may only be applied after the matching recognizer has returned
	 * true, or a ClassCastException follows.
	 */
	protected boolean tom_is_fun_sym_QName(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.QNAME);
	}

	protected Expression tom_make_QName(final String prefix, final String localPart, final String uri) {
		return new QName(prefix, localPart, uri);
	}

	protected String tom_get_slot_QName_prefix(final Expression t) {
		return ((QName) t).getPrefix();
	}

	protected String tom_get_slot_QName_localPart(final Expression t) {
		return ((QName) t).getLocalPart();
	}

	protected String tom_get_slot_QName_uri(final Expression t) {
		return ((QName) t).getNamespaceURI();
	}

	protected Expression tom_make_AnyItemType() {
		return new AnyItemType();
	}

	protected boolean tom_is_fun_sym_AtomicType(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.ATOMIC_TYPE);
	}

	/**
	 * AtomicType keeps its name as a QName, so the builder wraps the three strings in a fresh
	 * QName and the three slot readers below go through getName() to reach them.
	 */
	protected Expression tom_make_AtomicType(final String prefix, final String localPart, final String uri) {
		return new AtomicType(new QName(prefix, localPart, uri));
	}

	protected String tom_get_slot_AtomicType_prefix(final Expression t) {
		return ((AtomicType) t).getName().getPrefix();
	}

	protected String tom_get_slot_AtomicType_localPart(final Expression t) {
		return ((AtomicType) t).getName().getLocalPart();
	}

	protected String tom_get_slot_AtomicType_uri(final Expression t) {
		return ((AtomicType) t).getName().getNamespaceURI();
	}

	protected boolean tom_is_fun_sym_Attribute(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.ATTRIBUTE);
	}

	/**
	 * Each builder casts its arguments to the concrete child types the constructor needs. A
	 * wrongly typed argument fails with ClassCastException, while a null passes the cast
	 * unchanged, as the placeholder calls in dummyTomMakeFunctionLoader rely on.
	 */
	protected Expression tom_make_Attribute(final Expression name, final Expression value) {
		return new Attribute((QName) name, (AttributeValue) value);
	}

	protected Expression tom_get_slot_Attribute_name(final Expression t) {
		return ((Attribute) t).getName();
	}

	protected Expression tom_get_slot_Attribute_value(final Expression t) {
		return ((Attribute) t).getValue();
	}

	protected boolean tom_is_fun_sym_CaseClause(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.CASE_CLAUSE);
	}

	protected Expression tom_make_CaseClause(final Expression varName, final Expression sequenceType,
			final Expression returnExpression) {
		return new CaseClause((VarName) varName, (SequenceType) sequenceType, returnExpression);
	}

	protected Expression tom_get_slot_CaseClause_varName(final Expression t) {
		return ((CaseClause) t).getVarName();
	}

	protected Expression tom_get_slot_CaseClause_sequenceType(final Expression t) {
		return ((CaseClause) t).getSequenceType();
	}

	protected Expression tom_get_slot_CaseClause_returnExpression(final Expression t) {
		return ((CaseClause) t).getReturnExpression();
	}

	protected boolean tom_is_fun_sym_CastableExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.CASTABLE_EXPR);
	}

	protected Expression tom_make_CastableExpr(final Expression expr, final Expression singleType) {
		return new CastableExpr(expr, (SingleType) singleType);
	}

	protected Expression tom_get_slot_CastableExpr_expression(final Expression t) {
		return ((CastableExpr) t).getExpression();
	}

	protected Expression tom_get_slot_CastableExpr_singleType(final Expression t) {
		return ((CastableExpr) t).getSingleType();
	}

	protected boolean tom_is_fun_sym_CastExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.CAST_EXPR);
	}

	protected Expression tom_make_CastExpr(final Expression expr, final Expression singleType) {
		return new CastExpr(expr, (SingleType) singleType);
	}

	protected Expression tom_get_slot_CastExpr_expression(final Expression t) {
		return ((CastExpr) t).getExpression();
	}

	protected Expression tom_get_slot_CastExpr_singleType(final Expression t) {
		return ((CastExpr) t).getSingleType();
	}

	// CompAttrConstructor(name,expression)
	protected boolean tom_is_fun_sym_CompAttrConstructor(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR);
	}

	protected Expression tom_make_CompAttrConstructor(final Expression name, final Expression expression) {
		return new CompAttrConstructor((QName) name, expression);
	}

	protected Expression tom_get_slot_CompAttrConstructor_name(final Expression t) {
		return ((CompAttrConstructor) t).getName();
	}

	protected Expression tom_get_slot_CompAttrConstructor_expression(final Expression t) {
		return ((CompAttrConstructor) t).getExpression();
	}

	/**
	 * Differs from tom_make_CompAttrConstructor only by passing an nsContext map through to the
	 * three-argument constructor. The same split exists for CompElemConstructor and
	 * DirElemConstructor.
	 */
	protected Expression tom_make_CompAttrConstructor2(final Expression name, final Expression expression,
			final Map nsContext) {
		return new CompAttrConstructor((QName) name, expression, nsContext);
	}

	protected boolean tom_is_fun_sym_CompCommentConstructor(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.COMP_COMMENT_CONSTRUCTOR);
	}

	protected Expression tom_make_CompCommentConstructor(final Expression expression) {
		return new CompCommentConstructor(expression);
	}

	protected Expression tom_get_slot_CompCommentConstructor_expression(final Expression t) {
		return ((CompCommentConstructor) t).getExpression();
	}

	protected boolean tom_is_fun_sym_CompDocConstructor(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR);
	}

	protected Expression tom_make_CompDocConstructor(final Expression expression) {
		return new CompDocConstructor(expression);
	}

	protected Expression tom_get_slot_CompDocConstructor_expression(final Expression t) {
		return ((CompDocConstructor) t).getExpression();
	}

	// CompElemConstructor(name,expression)
	protected boolean tom_is_fun_sym_CompElemConstructor(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR);
	}

	/**
	 * Unlike the attribute builder, the name is not cast to QName, so an element constructor may
	 * carry any expression as its name, for example a computed one.
	 */
	protected Expression tom_make_CompElemConstructor(final Expression name, final Expression expression) {
		return new CompElemConstructor(name, expression);
	}

	protected Expression tom_get_slot_CompElemConstructor_name(final Expression t) {
		return ((CompElemConstructor) t).getName();
	}

	protected Expression tom_get_slot_CompElemConstructor_expression(final Expression t) {
		return ((CompElemConstructor) t).getExpression();
	}

	protected Expression tom_make_CompElemConstructor2(final Expression name, final Expression expression,
			final Map nsContext) {
		return new CompElemConstructor(name, expression, nsContext);
	}

	protected Expression tom_make_CompNCName(final String value) {
		return new CompNCName(value);
	}

	protected boolean tom_is_fun_sym_CompPIConstructor(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.COMP_PI_CONSTRUCTOR);
	}

	protected Expression tom_make_CompPIConstructor(final Expression target, final Expression characters) {
		return new CompPIConstructor(target, characters);
	}

	protected Expression tom_get_slot_CompPIConstructor_target(final Expression t) {
		return ((CompPIConstructor) t).getPITarget();
	}

	protected Expression tom_get_slot_CompPIConstructor_characters(final Expression t) {
		return ((CompPIConstructor) t).getCharacters();
	}

	protected boolean tom_is_fun_sym_CompTextConstructor(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR);
	}

	protected Expression tom_make_CompTextConstructor(final Expression expression) {
		return new CompTextConstructor(expression);
	}

	protected Expression tom_get_slot_CompTextConstructor_expression(final Expression t) {
		return ((CompTextConstructor) t).getExpression();
	}

	protected boolean tom_is_fun_sym_ContextItemExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.CONTEXT_ITEM_EXPR);
	}

	protected Expression tom_make_ContextItemExpr() {
		return new ContextItemExpr();
	}

	protected Expression tom_make_DirCommentConstructor(final String characters) {
		return new DirCommentConstructor(characters);
	}

	protected Expression tom_make_DirElemConstructor(final Expression name, final ExpressionList attributes,
			final ExpressionList content) {
		return new DirElemConstructor((QName) name, attributes, content);
	}

	/**
	 * Matches any DIR_ELEM_CONSTRUCTOR node. The four slot readers below expose name, attributes,
	 * content and the nsContext map, and tom_make_DirElemConstructor2 rebuilds a node from all
	 * four, while tom_make_DirElemConstructor leaves the map out.
	 */
	protected boolean tom_is_fun_sym_DirElemConstructor2(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR);
	}

	protected Expression tom_make_DirElemConstructor2(final Expression name, final ExpressionList attributes,
			final ExpressionList content, final Map nsContext) {
		return new DirElemConstructor((QName) name, attributes, content, nsContext);
	}

	protected Expression tom_get_slot_DirElemConstructor2_name(final Expression t) {
		return ((DirElemConstructor) t).getName();
	}

	protected ExpressionList tom_get_slot_DirElemConstructor2_attributes(final Expression t) {
		return ((DirElemConstructor) t).getAttributes();
	}

	protected ExpressionList tom_get_slot_DirElemConstructor2_content(final Expression t) {
		return ((DirElemConstructor) t).getContent();
	}

	protected Map tom_get_slot_DirElemConstructor2_nscontext(final Expression t) {
		return ((DirElemConstructor) t).getNsContext();
	}

	protected Expression tom_make_DirPIConstructor(final String target, final String characters) {
		return new DirPIConstructor(target, characters);
	}

	protected boolean tom_is_fun_sym_IfExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.IF_EXPR);
	}

	protected Expression tom_make_IfExpr(final Expression ifExpression, final Expression thenExpression,
			final Expression elseExpression) {
		return new IfExpr(ifExpression, thenExpression, elseExpression);
	}

	protected Expression tom_get_slot_IfExpr_ifExpression(final Expression t) {
		return ((IfExpr) t).getIfExpression();
	}

	protected Expression tom_get_slot_IfExpr_thenExpression(final Expression t) {
		return ((IfExpr) t).getThenExpression();
	}

	protected Expression tom_get_slot_IfExpr_elseExpression(final Expression t) {
		return ((IfExpr) t).getElseExpression();
	}

	protected boolean tom_is_fun_sym_InstanceofExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.INSTANCEOF_EXPR);
	}

	protected Expression tom_make_InstanceofExpr(final Expression expr, final Expression sequenceType) {
		return new InstanceofExpr(expr, (SequenceType) sequenceType);
	}

	protected Expression tom_get_slot_InstanceofExpr_expression(final Expression t) {
		return ((InstanceofExpr) t).getExpression();
	}

	protected Expression tom_get_slot_InstanceofExpr_sequenceType(final Expression t) {
		return ((InstanceofExpr) t).getSequenceType();
	}

	protected Expression tom_make_AnyKindTest() {
		return new AnyKindTest();
	}

	protected Expression tom_make_AttributeTest(final Expression name, final Expression typeName) {
		return new AttributeTest((QName) name, (QName) typeName);
	}

	protected Expression tom_make_CommentTest() {
		return new CommentTest();
	}

	protected Expression tom_make_DocumentTest(final Expression elementTest) {
		return new DocumentTest((ElementTest) elementTest);
	}

	/**
	 * The int flag becomes a boolean by comparing it with 1. For example, 1 gives true, while 0
	 * and 2 both give false. tom_make_OrderByClause and tom_make_SingleType convert their int
	 * flags the same way.
	 */
	protected Expression tom_make_ElementTest(final Expression name, final Expression typeName, final int nillable) {
		return new ElementTest((QName) name, (QName) typeName, nillable == 1);
	}

	protected Expression tom_make_PITest(final String value) {
		return new PITest(value);
	}

	protected Expression tom_make_TextTest() {
		return new TextTest();
	}

	protected boolean tom_is_fun_sym_AdditiveExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.ADDITIVE_EXPR);
	}

	protected Expression tom_make_AdditiveExpr(final Expression lhs, final int operator, final Expression rhs) {
		return new AdditiveExpr(lhs, operator, rhs);
	}

	protected Expression tom_get_slot_AdditiveExpr_leftHandSide(final Expression t) {
		return ((AdditiveExpr) t).getLeftHandSide();
	}

	/**
	 * Operators are plain int codes, returned exactly as getOperator() reports them. A match on a
	 * particular operator compares these codes with tom_terms_equal_int.
	 */
	protected int tom_get_slot_AdditiveExpr_operator(final Expression t) {
		return ((AdditiveExpr) t).getOperator();
	}

	protected Expression tom_get_slot_AdditiveExpr_rightHandSide(final Expression t) {
		return ((AdditiveExpr) t).getRightHandSide();
	}

	protected boolean tom_is_fun_sym_ComparisonExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.COMPARISON_EXPR);
	}

	protected Expression tom_make_ComparisonExpr(final Expression lhs, final int operator, final Expression rhs) {
		return new ComparisonExpr(lhs, operator, rhs);
	}

	protected Expression tom_get_slot_ComparisonExpr_leftHandSide(final Expression t) {
		return ((ComparisonExpr) t).getLeftHandSide();
	}

	protected int tom_get_slot_ComparisonExpr_operator(final Expression t) {
		return ((ComparisonExpr) t).getOperator();
	}

	protected Expression tom_get_slot_ComparisonExpr_rightHandSide(final Expression t) {
		return ((ComparisonExpr) t).getRightHandSide();
	}

	protected boolean tom_is_fun_sym_IntersectExceptExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.INTERSECT_EXCEPT_EXPR);
	}

	protected Expression tom_make_IntersectExceptExpr(final Expression lhs, final int operator, final Expression rhs) {
		return new IntersectExceptExpr(lhs, operator, rhs);
	}

	protected Expression tom_get_slot_IntersectExceptExpr_leftHandSide(final Expression t) {
		return ((IntersectExceptExpr) t).getLeftHandSide();
	}

	protected int tom_get_slot_IntersectExceptExpr_operator(final Expression t) {
		return ((IntersectExceptExpr) t).getOperator();
	}

	protected Expression tom_get_slot_IntersectExceptExpr_rightHandSide(final Expression t) {
		return ((IntersectExceptExpr) t).getRightHandSide();
	}

	protected boolean tom_is_fun_sym_MultiplicativeExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.MULTIPLICATIVE_EXPR);
	}

	protected Expression tom_make_MultiplicativeExpr(final Expression lhs, final int operator, final Expression rhs) {
		return new MultiplicativeExpr(lhs, operator, rhs);
	}

	protected Expression tom_get_slot_MultiplicativeExpr_leftHandSide(final Expression t) {
		return ((MultiplicativeExpr) t).getLeftHandSide();
	}

	protected int tom_get_slot_MultiplicativeExpr_operator(final Expression t) {
		return ((MultiplicativeExpr) t).getOperator();
	}

	protected Expression tom_get_slot_MultiplicativeExpr_rightHandSide(final Expression t) {
		return ((MultiplicativeExpr) t).getRightHandSide();
	}

	protected boolean tom_is_fun_sym_OrExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.OR_EXPR);
	}

	protected Expression tom_make_OrExpr(final Expression lhs, final Expression rhs) {
		return new OrExpr(lhs, rhs);
	}

	protected Expression tom_get_slot_OrExpr_leftHandSide(final Expression t) {
		return ((OrExpr) t).getLeftHandSide();
	}

	protected Expression tom_get_slot_OrExpr_rightHandSide(final Expression t) {
		return ((OrExpr) t).getRightHandSide();
	}

	protected boolean tom_is_fun_sym_RangeExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.RANGE_EXPR);
	}

	protected Expression tom_make_RangeExpr(final Expression lhs, final Expression rhs) {
		return new RangeExpr(lhs, rhs);
	}

	protected Expression tom_get_slot_RangeExpr_leftHandSide(final Expression t) {
		return ((RangeExpr) t).getLeftHandSide();
	}

	protected Expression tom_get_slot_RangeExpr_rightHandSide(final Expression t) {
		return ((RangeExpr) t).getRightHandSide();
	}

	protected boolean tom_is_fun_sym_UnionExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.UNION_EXPR);
	}

	protected Expression tom_make_UnionExpr(final Expression lhs, final Expression rhs) {
		return new UnionExpr(lhs, rhs);
	}

	protected Expression tom_get_slot_UnionExpr_leftHandSide(final Expression t) {
		return ((UnionExpr) t).getLeftHandSide();
	}

	protected Expression tom_get_slot_UnionExpr_rightHandSide(final Expression t) {
		return ((UnionExpr) t).getRightHandSide();
	}

	protected Expression tom_make_MainModule(final Expression versionDecl, final Expression prolog, final Expression body) {
		return new MainModule((VersionDecl) versionDecl, (Prolog) prolog, body);
	}

	protected Expression tom_make_NameTest(final Expression name) {
		return new NameTest((QName) name);
	}

	protected boolean tom_is_fun_sym_AttributeValue(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.ATTRIBUTE_VALUE);
	}

	/**
	 * type is an int code that is stored and later returned by tom_get_slot_AttributeValue_type.
	 * The content list is passed straight to the constructor.
	 */
	protected Expression tom_make_AttributeValue(final int type, final ExpressionList content) {
		return new AttributeValue(type, content);
	}

	protected int tom_get_slot_AttributeValue_type(final Expression t) {
		return ((AttributeValue) t).getType();
	}

	protected ExpressionList tom_get_slot_AttributeValue_content(final Expression t) {
		return ((AttributeValue) t).getContent();
	}

	protected Expression tom_make_FunctionDecl(final Expression name, final ExpressionList params,
			final Expression returnType, final Expression body) {
		return new FunctionDecl((QName) name, params, (SequenceType) returnType, body);
	}

	protected boolean tom_is_fun_sym_FilterExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FILTER_EXPR);
	}

	protected Expression tom_make_FilterExpr(final Expression expression, final ExpressionList predicates) {
		return new FilterExpr(expression, predicates);
	}

	protected Expression tom_get_slot_FilterExpr_expression(final Expression t) {
		return ((FilterExpr) t).getExpression();
	}

	protected ExpressionList tom_get_slot_FilterExpr_predicates(final Expression t) {
		return ((FilterExpr) t).getPredicates();
	}

	protected boolean tom_is_fun_sym_OrderSpec(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.ORDER_SPEC);
	}

	/**
	 * The collation is cast to Literal. A null collation passes the cast, as the placeholder call
	 * with null shows.
	 */
	protected Expression tom_make_OrderSpec(final Expression expr, final int order, final int emptyOrder,
			final Expression collation) {
		return new OrderSpec(expr, order, emptyOrder, (Literal) collation);
	}

	protected Expression tom_get_slot_OrderSpec_expression(final Expression t) {
		return ((OrderSpec) t).getExpression();
	}

	protected int tom_get_slot_OrderSpec_order(final Expression t) {
		return ((OrderSpec) t).getOrder();
	}

	protected int tom_get_slot_OrderSpec_emptyOrder(final Expression t) {
		return ((OrderSpec) t).getEmptyOrder();
	}

	protected Expression tom_get_slot_OrderSpec_collation(final Expression t) {
		return ((OrderSpec) t).getCollation();
	}

	protected Expression tom_make_Param(final Expression varName, final Expression sequenceType) {
		return new Param((VarName) varName, (SequenceType) sequenceType);
	}

	protected boolean tom_is_fun_sym_AttrCharContent(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.ATTR_CHAR_CONTENT);
	}

	protected Expression tom_make_AttrCharContent(final int type, final String characters) {
		return new AttrCharContent(type, characters);
	}

	protected int tom_get_slot_AttrCharContent_type(final Expression t) {
		return ((AttrCharContent) t).getType();
	}

	protected String tom_get_slot_AttrCharContent_characters(final Expression t) {
		return ((AttrCharContent) t).getCharacters();
	}

	protected boolean tom_is_fun_sym_ElementCharContent(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.ELEMENT_CHAR_CONTENT);
	}

	protected Expression tom_make_ElementCharContent(final String characters) {
		return new ElementCharContent(characters);
	}

	protected String tom_get_slot_ElementCharContent_characters(final Expression t) {
		return ((ElementCharContent) t).getCharacters();
	}

	protected boolean tom_is_fun_sym_Expr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.EXPR);
	}

	protected Expression tom_make_Expr(final ExpressionList sequence) {
		return new Expr(sequence);
	}

	protected ExpressionList tom_get_slot_Expr_sequence(final Expression t) {
		return ((Expr) t).getSequence();
	}

	// EmptyExpr
	// Expr( l ) where l.size() == 0
	protected boolean tom_is_fun_sym_EmptyExpr(final Expression t) {
		// An empty Expr is still an EXPR node, so anything EmptyExpr matches also matches
		// tom_is_fun_sym_Expr. A rule that treats the two differently has to test EmptyExpr first.
		return (t != null) && (t.getExpressionKind() == Expression.EXPR) && (((Expr) t).getSequence().size() == 0);
	}

	/**
	 * Each call builds a new Expr around a new empty list, so two results never share a sequence.
	 */
	protected Expression tom_make_EmptyExpr() {
		return new Expr(new DefaultExpressionList());
	}

	/**
	 * stable is an int flag, and only the value 1 selects a stable order by.
	 */
	protected Expression tom_make_OrderByClause(final int stable, final ExpressionList specs) {
		return new OrderByClause(stable == 1, specs);
	}

	protected boolean tom_is_fun_sym_QuantifiedExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.QUANTIFIED_EXPR);
	}

	protected Expression tom_make_QuantifiedExpr(final int type, final ExpressionList variables,
			final Expression satisfiesExpression) {
		return new QuantifiedExpr(type, variables, satisfiesExpression);
	}

	protected int tom_get_slot_QuantifiedExpr_type(final Expression t) {
		return ((QuantifiedExpr) t).getType();
	}

	protected ExpressionList tom_get_slot_QuantifiedExpr_variables(final Expression t) {
		return ((QuantifiedExpr) t).getVariables();
	}

	protected Expression tom_get_slot_QuantifiedExpr_satisfiesExpression(final Expression t) {
		return ((QuantifiedExpr) t).getSatisfiesExpression();
	}

	protected boolean tom_is_fun_sym_TypeswitchExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.TYPESWITCH_EXPR);
	}

	protected Expression tom_make_TypeswitchExpr(final Expression switchExpr, final ExpressionList caseClauses,
			final Expression defaultVar, final Expression defaultReturnExpr) {
		// The default variable is cast to VarName. A typeswitch without a default variable name
		// can pass null here.
		return new TypeswitchExpr(switchExpr, caseClauses, (VarName) defaultVar, defaultReturnExpr);
	}

	protected Expression tom_get_slot_TypeswitchExpr_typeswitchExpression(final Expression t) {
		return ((TypeswitchExpr) t).getTypeswitchExpression();
	}

	protected ExpressionList tom_get_slot_TypeswitchExpr_caseClauses(final Expression t) {
		return ((TypeswitchExpr) t).getCaseClauses();
	}

	protected Expression tom_get_slot_TypeswitchExpr_defaultVarName(final Expression t) {
		return ((TypeswitchExpr) t).getDefaultVarName();
	}

	protected Expression tom_get_slot_TypeswitchExpr_defaultReturnExpression(final Expression t) {
		return ((TypeswitchExpr) t).getDefaultReturnExpression();
	}

	protected boolean tom_is_fun_sym_SequenceType(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.SEQUENCE_TYPE);
	}

	protected Expression tom_make_SequenceType(final int occurrenceIndicator, final Expression itemType) {
		return new SequenceType(occurrenceIndicator, itemType);
	}

	protected int tom_get_slot_SequenceType_occurrenceIndicator(final Expression t) {
		return ((SequenceType) t).getOccurrenceIndicator();
	}

	protected Expression tom_get_slot_SequenceType_itemType(final Expression t) {
		return ((SequenceType) t).getItemType();
	}

	/**
	 * optional follows the same rule as the other int flags: 1 gives true and any other value
	 * gives false.
	 */
	protected Expression tom_make_SingleType(final Expression atomicType, final int optional) {
		return new SingleType((AtomicType) atomicType, optional == 1);
	}

	protected boolean tom_is_fun_sym_TreatExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.TREAT_EXPR);
	}

	protected Expression tom_make_TreatExpr(final Expression expr, final Expression sequenceType) {
		return new TreatExpr(expr, (SequenceType) sequenceType);
	}

	protected Expression tom_get_slot_TreatExpr_expression(final Expression t) {
		return ((TreatExpr) t).getExpression();
	}

	protected Expression tom_get_slot_TreatExpr_sequenceType(final Expression t) {
		return ((TreatExpr) t).getSequenceType();
	}

	protected boolean tom_is_fun_sym_UnaryExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.UNARY_EXPR);
	}

	protected Expression tom_make_UnaryExpr(final int operator, final Expression expression) {
		return new UnaryExpr(operator, expression);
	}

	protected int tom_get_slot_UnaryExpr_operator(final Expression t) {
		return ((UnaryExpr) t).getOperator();
	}

	protected Expression tom_get_slot_UnaryExpr_expression(final Expression t) {
		return ((UnaryExpr) t).getExpression();
	}

	protected boolean tom_is_fun_sym_VarDecl(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.VAR_DECL);
	}

	protected Expression tom_make_VarDecl(final int type, final Expression name, final Expression typeDeclaration,
			final Expression expression) {
		// Unlike the ForVar and LetVar builders, this one passes an explicit type code and type
		// declaration.
		return new VarDecl(type, (QName) name, (SequenceType) typeDeclaration, expression);
	}

	protected int tom_get_slot_VarDecl_type(final Expression t) {
		return ((VarDecl) t).getType();
	}

	protected Expression tom_get_slot_VarDecl_name(final Expression t) {
		return ((VarDecl) t).getName();
	}

	protected Expression tom_get_slot_VarDecl_typeDeclaration(final Expression t) {
		return ((VarDecl) t).getTypeDeclaration();
	}

	protected Expression tom_get_slot_VarDecl_expression(final Expression t) {
		return ((VarDecl) t).getExpression();
	}

	protected boolean tom_is_fun_sym_AxisStep(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.AXIS_STEP);
	}

	protected Expression tom_make_AxisStep(final int axis, final Expression nodeTest, final ExpressionList predicates) {
		return new AxisStep(axis, nodeTest, predicates);
	}

	protected int tom_get_slot_AxisStep_axis(final Expression t) {
		return ((AxisStep) t).getAxis();
	}

	protected Expression tom_get_slot_AxisStep_nodeTest(final Expression t) {
		return ((AxisStep) t).getNodeTest();
	}

	protected ExpressionList tom_get_slot_AxisStep_predicates(final Expression t) {
		return ((AxisStep) t).getPredicates();
	}

	protected boolean tom_is_fun_sym_PathExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.PATH_EXPR);
	}

	protected Expression tom_make_PathExpr(final ExpressionList steps) {
		return new PathExpr(steps);
	}

	protected ExpressionList tom_get_slot_PathExpr_steps(final Expression t) {
		return ((PathExpr) t).getSteps();
	}

	protected boolean tom_is_fun_sym_FLWORExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FLWOR_EXPR);
	}

	protected Expression tom_make_FLWORExpr(final ExpressionList vars, final Expression whereExpr, final Expression orderby,
			final Expression returnExpr) {
		// The order-by slot is cast to OrderByClause. A FLWOR without ordering passes null, which
		// survives the cast.
		return new FLWORExpr(vars, whereExpr, (OrderByClause) orderby, returnExpr);
	}

	protected ExpressionList tom_get_slot_FLWORExpr_vars(final Expression t) {
		return ((FLWORExpr) t).getVariables();
	}

	protected Expression tom_get_slot_FLWORExpr_whereExpr(final Expression t) {
		return ((FLWORExpr) t).getWhereClause();
	}

	protected Expression tom_get_slot_FLWORExpr_orderby(final Expression t) {
		return ((FLWORExpr) t).getOrderByClause();
	}

	protected Expression tom_get_slot_FLWORExpr_returnExpr(final Expression t) {
		return ((FLWORExpr) t).getReturnExpression();
	}

	protected boolean tom_is_fun_sym_VarName(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.VAR_NAME);
	}

	protected Expression tom_make_VarName(final Expression name) {
		return new VarName((QName) name);
	}

	protected Expression tom_get_slot_VarName_name(final Expression t) {
		return ((VarName) t).getName();
	}

	/**
	 * Performs the same VAR_NAME test as tom_is_fun_sym_VarName. The two views differ only in the
	 * slot they expose: VarName yields the QName, while DeclVarName yields the declaration that
	 * getVariableDeclaration() links to.
	 */
	protected boolean tom_is_fun_sym_DeclVarName(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.VAR_NAME);
	}

	/**
	 * A DeclVarName is built by asking the VarDecl for a name reference through createVarName,
	 * rather than by wrapping a QName as tom_make_VarName does.
	 */
	protected Expression tom_make_DeclVarName(final Expression decl) {
		return ((VarDecl) decl).createVarName();
	}

	protected Expression tom_get_slot_DeclVarName_decl(final Expression t) {
		return ((VarName) t).getVariableDeclaration();
	}

	// ForVar (name, expr)
	protected boolean tom_is_fun_sym_ForVar(final Expression t) {
		// Matches every for clause whether or not it has a type declaration. Because the extract
		// methods use this view, for $x as xs:integer in 0 passes their for-clause test just as
		// for $x in 0 does.
		return (t != null) && (t.getExpressionKind() == Expression.VAR_DECL)
				&& (((VarDecl) t).getType() == VarDecl.FOR);
	}

	/**
	 * Uses the three-argument VarDecl constructor, the same one as tom_make_ForVarUntyped, so both
	 * builders produce the same kind of node.
	 */
	protected Expression tom_make_ForVar(final Expression name, final Expression expr) {
		return new VarDecl(VarDecl.FOR, (QName) name, expr);
	}

	protected Expression tom_get_slot_ForVar_name(final Expression t) {
		return ((VarDecl) t).getName();
	}

	protected Expression tom_get_slot_ForVar_expr(final Expression t) {
		return ((VarDecl) t).getExpression();
	}

	/**
	 * Adds a null type-declaration check to the ForVar test. Every node this recognizer accepts is
	 * also accepted by tom_is_fun_sym_ForVar, but not the other way round.
	 */
	protected boolean tom_is_fun_sym_ForVarUntyped(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.VAR_DECL)
				&& (((VarDecl) t).getType() == VarDecl.FOR)
				&& (((VarDecl) t).getTypeDeclaration() == null);
	}

	protected Expression tom_make_ForVarUntyped(final Expression name, final Expression expr) {
		return new VarDecl(VarDecl.FOR, (QName) name, expr);
	}

	protected Expression tom_get_slot_ForVarUntyped_name(final Expression t) {
		return ((VarDecl) t).getName();
	}

	protected Expression tom_get_slot_ForVarUntyped_expr(final Expression t) {
		return ((VarDecl) t).getExpression();
	}

	// LetVar (name, expr)
	protected boolean tom_is_fun_sym_LetVar(final Expression t) {
		// Like ForVar, this view ignores the type declaration, and LetVarUntyped narrows it to
		// nodes with no declared type.
		return (t != null) && (t.getExpressionKind() == Expression.VAR_DECL)
				&& (((VarDecl) t).getType() == VarDecl.LET);
	}

	protected Expression tom_make_LetVar(final Expression name, final Expression expr) {
		return new VarDecl(VarDecl.LET, (QName) name, expr);
	}

	protected Expression tom_get_slot_LetVar_name(final Expression t) {
		return ((VarDecl) t).getName();
	}

	protected Expression tom_get_slot_LetVar_expr(final Expression t) {
		return ((VarDecl) t).getExpression();
	}

	protected boolean tom_is_fun_sym_LetVarUntyped(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.VAR_DECL)
				&& (((VarDecl) t).getType() == VarDecl.LET)
				&& (((VarDecl) t).getTypeDeclaration() == null);
	}

	protected Expression tom_make_LetVarUntyped(final Expression name, final Expression expr) {
		return new VarDecl(VarDecl.LET, (QName) name, expr);
	}

	protected Expression tom_get_slot_LetVarUntyped_name(final Expression t) {
		return ((VarDecl) t).getName();
	}

	protected Expression tom_get_slot_LetVarUntyped_expr(final Expression t) {
		return ((VarDecl) t).getExpression();
	}

	protected boolean tom_is_fun_sym_AndExpr(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.AND_EXPR);
	}

	protected Expression tom_make_AndExpr(final Expression lhs, final Expression rhs) {
		return new AndExpr(lhs, rhs);
	}

	protected Expression tom_get_slot_AndExpr_lhs(final Expression t) {
		return ((AndExpr) t).getLeftHandSide();
	}

	protected Expression tom_get_slot_AndExpr_rhs(final Expression t) {
		return ((AndExpr) t).getRightHandSide();
	}

	protected boolean tom_is_fun_sym_Literal(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.LITERAL);
	}

	protected Expression tom_make_Literal(final int type, final String characters) {
		return new Literal(type, characters);
	}

	protected int tom_get_slot_Literal_type(final Expression t) {
		return ((Literal) t).getType();
	}

	protected String tom_get_slot_Literal_characters(final Expression t) {
		return ((Literal) t).getCharacters();
	}

	// LiteralInteger (value)
	// integer Literal with the given value
	protected boolean tom_is_fun_sym_LiteralInteger(final Expression t) {
		// An integer literal keeps its source text, and matching compares that text. For example,
		// the extract methods test the value against "0", so a literal written 00 is an integer
		// literal but does not match.
		return (t != null) && (t.getExpressionKind() == Expression.LITERAL)
				&& (((Literal) t).getType() == Literal.INTEGER);
	}

	protected Expression tom_make_LiteralInteger(final String value) {
		return new Literal(Literal.INTEGER, value);
	}

	protected String tom_get_slot_LiteralInteger_value(final Expression t) {
		return ((Literal) t).getCharacters();
	}

	// LiteralString (value)
	// string Literal with the given value
	protected boolean tom_is_fun_sym_LiteralString(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.LITERAL)
				&& (((Literal) t).getType() == Literal.STRING);
	}

	protected Expression tom_make_LiteralString(final String value) {
		return new Literal(Literal.STRING, value);
	}

	protected String tom_get_slot_LiteralString_value(final Expression t) {
		return ((Literal) t).getCharacters();
	}

	protected boolean tom_is_fun_sym_FunctionCall(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL);
	}

	protected Expression tom_make_FunctionCall(final Expression name, final ExpressionList arguments) {
		return new FunctionCall((QName) name, arguments);
	}

	protected Expression tom_get_slot_FunctionCall_name(final Expression t) {
		return ((FunctionCall) t).getName();
	}

	protected ExpressionList tom_get_slot_FunctionCall_args(final Expression t) {
		return ((FunctionCall) t).getArguments();
	}

	// ContextItemFunctionCall(args)
	// FunctionCall(name,args)
	protected boolean tom_is_fun_sym_ContextItemFunctionCall(final Expression t) {
		// Narrows FunctionCall to calls for which isContextItemFunction() holds. The only slot it
		// exposes is the argument list.
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).isContextItemFunction());
	}

	protected ExpressionList tom_get_slot_ContextItemFunctionCall_args(final Expression t) {
		return ((FunctionCall) t).getArguments();
	}

	/**
	 * A null prefix leaves names as StaticContext builds them, and any other value is written into
	 * every built-in call made afterwards by tomCreateBuiltInFunctionCall.
	 */
	protected void setBuiltInFunctionCallNamePrefix(final String string) {
		tomBuiltInFunctionCallNamePrefix = string;
	}

	/**
	 * Every built-in builder below goes through here. The call comes from
	 * StaticContext.createBuiltInFunctionCall, and when a prefix has been set it is written onto
	 * the call's name in place before the call is returned.
	 */
	protected FunctionCall tomCreateBuiltInFunctionCall(final int builtInId, final ExpressionList arguments) {
		final FunctionCall fc = StaticContext.createBuiltInFunctionCall(builtInId, arguments);
		if (tomBuiltInFunctionCallNamePrefix != null) {
			fc.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
		}
		return fc;
	}

	/**
	 * Built-in recognizers compare the id from getBuiltInFunction() with a BuiltInFunctions
	 * constant instead of comparing the QName. The paired _arg readers take argument 0 without
	 * checking the count, so a call matched here is expected to have at least one argument.
	 */
	protected boolean tom_is_fun_sym_FnAvg(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_AVG);
	}

	protected Expression tom_make_FnAvg(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_AVG, DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_FnAvg_arg(final Expression t) {
		// Precondition: the call has at least one argument. The recognizer above checks only the
		// function id.
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_FnMin(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_MIN);
	}

	protected Expression tom_make_FnMin(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_MIN, DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_FnMin_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_FnMax(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_MAX);
	}

	protected Expression tom_make_FnMax(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_MAX, DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_FnMax_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_FnTrue(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_TRUE);
	}

	protected Expression tom_make_FnTrue() {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_TRUE, new DefaultExpressionList());
	}

	protected boolean tom_is_fun_sym_FnFalse(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_FALSE);
	}

	protected Expression tom_make_FnFalse() {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_FALSE, new DefaultExpressionList());
	}

	protected boolean tom_is_fun_sym_FnBoolean(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_BOOLEAN);
	}

	protected Expression tom_make_FnBoolean(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_BOOLEAN, DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_FnBoolean_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_FnCount(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_COUNT);
	}

	protected Expression tom_make_FnCount(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_COUNT, DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_FnCount_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected Expression tom_make_FnConcat(final Expression arg1, final Expression arg2) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_CONCAT, DefaultExpressionList.create(arg1, arg2));
	}

	protected Expression tom_make_FnContains(final Expression arg1, final Expression arg2) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_CONTAINS, DefaultExpressionList.create(arg1, arg2));
	}

	protected boolean tom_is_fun_sym_FnDistinctValues(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_DISTINCT_VALUES);
	}

	protected Expression tom_make_FnDistinctValues(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_DISTINCT_VALUES, DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_FnDistinctValues_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_FnData(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_DATA);
	}

	protected Expression tom_make_FnData(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_DATA, DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_FnData_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected Expression tom_make_FnEmpty(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_EMPTY, DefaultExpressionList.create(arg));
	}

	protected boolean tom_is_fun_sym_FnExists(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_EXISTS);
	}

	protected Expression tom_make_FnExists(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_EXISTS, DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_FnExists_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected Expression tom_make_FnLast() {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_LAST, null);
	}

	protected Expression tom_make_FnLocalName(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_LOCAL_NAME, DefaultExpressionList.create(arg));
	}

	protected Expression tom_make_FnName(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NAME, DefaultExpressionList.create(arg));
	}

	protected Expression tom_make_FnNamespaceURI(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NAMESPACE_URI, DefaultExpressionList.create(arg));
	}

	protected boolean tom_is_fun_sym_FnNodeName(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_NODE_NAME);
	}

	protected Expression tom_make_FnNodeName(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NODE_NAME, DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_FnNodeName_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_FnPosition(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_POSITION);
	}

	protected Expression tom_make_FnPosition() {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_POSITION, null);
	}

	protected Expression tom_make_FnRoot(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_ROOT, DefaultExpressionList.create(arg));
	}

	protected Expression tom_make_FnStringJoin(final Expression arg1, final Expression arg2) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_STRING_JOIN, DefaultExpressionList.create(arg1, arg2));
	}

	protected boolean tom_is_fun_sym_FnStringLength(final Expression t) {
		return (t != null) && (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_STRING_LENGTH);
	}

	protected Expression tom_make_FnStringLength(final Expression arg1) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_STRING_LENGTH, DefaultExpressionList.create(arg1));
	}

	protected Expression tom_get_slot_FnStringLength_arg1(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected Expression tom_make_FnSubStringAfter(final Expression arg1, final Expression arg2) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_SUBSTRING_AFTER, DefaultExpressionList.create(arg1, arg2));
	}

	protected Expression tom_make_FnSubStringBefore(final Expression arg1, final Expression arg2) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_SUBSTRING_BEFORE, DefaultExpressionList.create(arg1, arg2));
	}

	protected Expression tom_make_XsDouble(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.XS_DOUBLE, DefaultExpressionList.create(arg));
	}

	protected boolean tom_is_fun_sym_XsString(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.XS_STRING);
	}

	protected Expression tom_make_XsString(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.XS_STRING, DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_XsString_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_XsQName(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.XS_QNAME);
	}

	protected Expression tom_get_slot_XsQName_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_XsUntypedAtomic(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.XS_UNTYPEDATOMIC);
	}

	protected Expression tom_make_XsUntypedAtomic(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.XS_UNTYPEDATOMIC, DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_XsUntypedAtomic_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_FnNot(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_NOT);
	}

	protected Expression tom_make_FnNot(final Expression arg) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NOT, DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_FnNot_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_FnQName(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& (((FunctionCall) t).getBuiltInFunction() == BuiltInFunctions.FN_QNAME);
	}

	protected Expression tom_make_FnQName(final Expression arg1, final Expression arg2) {
		return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_QNAME, DefaultExpressionList.create(arg1, arg2));
	}

	protected Expression tom_get_slot_FnQName_arg1(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected Expression tom_get_slot_FnQName_arg2(final Expression t) {
		// Reads the second argument, so a matched FN_QNAME call must carry two.
		return ((FunctionCall) t).getArguments().get(1);
	}

	// References every mapping method; never meant to run.
	private final void dummyTomMakeFunctionLoader() {
		assert false;
		// In Java, null instanceof Expression is false, so this block is skipped even when
		// assertions are off. Only the builder calls after it would run, and those all receive
		// null or 0 placeholders.
		if (null instanceof Expression) {
			final Expression tmpArg1 = (Expression) null;
			if (this.tom_is_fun_sym_LiteralString(tmpArg1)) {
				final String tmpArg2 = this.tom_get_slot_LiteralString_value(tmpArg1);
				if (this.tom_terms_equal_String("", tmpArg2)) {
					if (1 == 1) {
					}
				}
			}
			if (this.tom_is_fun_sym_EmptyExpr(tmpArg1)) {
				if (1 == 1) {
				}
			}
			if (this.tom_is_fun_sym_FnFalse(tmpArg1)) {
				if (1 == 1) {
				}
			}
			if (this.tom_is_fun_sym_FnTrue(tmpArg1)) {
				if (1 == 1) {
				}
			}
			if (this.tom_is_fun_sym_LetVar(tmpArg1)) {
				final Expression tmpArg4 = this.tom_get_slot_LetVar_name(tmpArg1);
				final Expression tmpArg5 = this.tom_get_slot_LetVar_expr(tmpArg1);
			}
			if (this.tom_is_fun_sym_VarName(tmpArg1)) {
				final Expression tmpArg7 = this.tom_get_slot_VarName_name(tmpArg1);
			}
			if (this.tom_is_fun_sym_DeclVarName(tmpArg1)) {
				final Expression tmpArg9 = this.tom_get_slot_DeclVarName_decl(tmpArg1);
			}
			if (this.tom_is_fun_sym_Literal(tmpArg1)) {
				final int tmpArg11 = this.tom_get_slot_Literal_type(tmpArg1);
				final String tmpArg12 = this.tom_get_slot_Literal_characters(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg11)) {
					if (this.tom_terms_equal_String("", tmpArg12)) {
						if (1 == 1) {
						}
					}
				}
			}
			if (this.tom_is_fun_sym_FnDistinctValues(tmpArg1)) {
				final Expression tmpArg14 = this.tom_get_slot_FnDistinctValues_arg(tmpArg1);
			}
			if (this.tom_is_fun_sym_OrderSpec(tmpArg1)) {
				final Expression tmpArg17 = this.tom_get_slot_OrderSpec_expression(tmpArg1);
				final int tmpArg18 = this.tom_get_slot_OrderSpec_order(tmpArg1);
				final int tmpArg19 = this.tom_get_slot_OrderSpec_emptyOrder(tmpArg1);
				final Expression tmpArg20 = this.tom_get_slot_OrderSpec_collation(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg18)) {
					if (this.tom_terms_equal_int(0, tmpArg19)) {
					}
				}
			}
			if (this.tom_is_fun_sym_PathExpr(tmpArg1)) {
				final ExpressionList tmpArg23 = this.tom_get_slot_PathExpr_steps(tmpArg1);
			}
			if (this.tom_is_fun_sym_PathExpr(tmpArg1)) {
				final ExpressionList tmpArg26 = this.tom_get_slot_PathExpr_steps(tmpArg1);
			}
			if (this.tom_is_fun_sym_QuantifiedExpr(tmpArg1)) {
				final int tmpArg28 = this.tom_get_slot_QuantifiedExpr_type(tmpArg1);
				final ExpressionList tmpArg29 = this.tom_get_slot_QuantifiedExpr_variables(tmpArg1);
				final Expression tmpArg30 = this.tom_get_slot_QuantifiedExpr_satisfiesExpression(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg28)) {
				}
			}
			if (this.tom_is_fun_sym_FilterExpr(tmpArg1)) {
				final Expression tmpArg33 = this.tom_get_slot_FilterExpr_expression(tmpArg1);
				final ExpressionList tmpArg34 = this.tom_get_slot_FilterExpr_predicates(tmpArg1);
			}
			if (this.tom_is_fun_sym_ComparisonExpr(tmpArg1)) {
				final Expression tmpArg35 = this.tom_get_slot_ComparisonExpr_leftHandSide(tmpArg1);
				final int tmpArg36 = this.tom_get_slot_ComparisonExpr_operator(tmpArg1);
				final Expression tmpArg37 = this.tom_get_slot_ComparisonExpr_rightHandSide(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg36)) {
				}
			}
			if (this.tom_is_fun_sym_FnStringLength(tmpArg1)) {
				final Expression tmpArg42 = this.tom_get_slot_FnStringLength_arg1(tmpArg1);
			}
			if (this.tom_is_fun_sym_AxisStep(tmpArg1)) {
				final int tmpArg44 = this.tom_get_slot_AxisStep_axis(tmpArg1);
				final Expression tmpArg45 = this.tom_get_slot_AxisStep_nodeTest(tmpArg1);
				final ExpressionList tmpArg46 = this.tom_get_slot_AxisStep_predicates(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg44)) {
				}
			}
			if (this.tom_is_fun_sym_IfExpr(tmpArg1)) {
				final Expression tmpArg49 = this.tom_get_slot_IfExpr_ifExpression(tmpArg1);
				final Expression tmpArg50 = this.tom_get_slot_IfExpr_thenExpression(tmpArg1);
				final Expression tmpArg51 = this.tom_get_slot_IfExpr_elseExpression(tmpArg1);
			}
			if (this.tom_is_fun_sym_AndExpr(tmpArg1)) {
				final Expression tmpArg52 = this.tom_get_slot_AndExpr_lhs(tmpArg1);
				final Expression tmpArg53 = this.tom_get_slot_AndExpr_rhs(tmpArg1);
			}
			if (this.tom_is_fun_sym_OrExpr(tmpArg1)) {
				final Expression tmpArg54 = this.tom_get_slot_OrExpr_leftHandSide(tmpArg1);
				final Expression tmpArg55 = this.tom_get_slot_OrExpr_rightHandSide(tmpArg1);
			}
			if (this.tom_is_fun_sym_CompCommentConstructor(tmpArg1)) {
				final Expression tmpArg56 = this.tom_get_slot_CompCommentConstructor_expression(tmpArg1);
			}
			if (this.tom_is_fun_sym_ContextItemExpr(tmpArg1)) {
				if (1 == 1) {
				}
			}
			if (this.tom_is_fun_sym_XsQName(tmpArg1)) {
				final Expression tmpArg59 = this.tom_get_slot_XsQName_arg(tmpArg1);
			}
			if (this.tom_is_fun_sym_FnQName(tmpArg1)) {
				final Expression tmpArg62 = this.tom_get_slot_FnQName_arg1(tmpArg1);
				final Expression tmpArg63 = this.tom_get_slot_FnQName_arg2(tmpArg1);
			}
			if (this.tom_is_fun_sym_FnBoolean(tmpArg1)) {
				final Expression tmpArg66 = this.tom_get_slot_FnBoolean_arg(tmpArg1);
			}
			if (this.tom_is_fun_sym_CompDocConstructor(tmpArg1)) {
				final Expression tmpArg69 = this.tom_get_slot_CompDocConstructor_expression(tmpArg1);
			}
			if (this.tom_is_fun_sym_CompPIConstructor(tmpArg1)) {
				final Expression tmpArg71 = this.tom_get_slot_CompPIConstructor_target(tmpArg1);
				final Expression tmpArg72 = this.tom_get_slot_CompPIConstructor_characters(tmpArg1);
			}
			if (this.tom_is_fun_sym_FnNot(tmpArg1)) {
				final Expression tmpArg74 = this.tom_get_slot_FnNot_arg(tmpArg1);
			}
			if (this.tom_is_fun_sym_DirElemConstructor2(tmpArg1)) {
				final Expression tmpArg77 = this.tom_get_slot_DirElemConstructor2_name(tmpArg1);
				final ExpressionList tmpArg78 = this.tom_get_slot_DirElemConstructor2_attributes(tmpArg1);
				final ExpressionList tmpArg79 = this.tom_get_slot_DirElemConstructor2_content(tmpArg1);
				final Map tmpArg80 = this.tom_get_slot_DirElemConstructor2_nscontext(tmpArg1);
				if (this.tom_terms_equal_jtExpressionList(tmpArg78, tmpArg79)) {
					if (1 == 1) {
					}
				}
			}
			if (this.tom_is_fun_sym_Attribute(tmpArg1)) {
				final Expression tmpArg85 = this.tom_get_slot_Attribute_name(tmpArg1);
				final Expression tmpArg86 = this.tom_get_slot_Attribute_value(tmpArg1);
			}
			if (this.tom_is_fun_sym_AdditiveExpr(tmpArg1)) {
				final Expression tmpArg87 = this.tom_get_slot_AdditiveExpr_leftHandSide(tmpArg1);
				final int tmpArg88 = this.tom_get_slot_AdditiveExpr_operator(tmpArg1);
				final Expression tmpArg89 = this.tom_get_slot_AdditiveExpr_rightHandSide(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg88)) {
				}
			}
			if (this.tom_is_fun_sym_AttributeValue(tmpArg1)) {
				final int tmpArg92 = this.tom_get_slot_AttributeValue_type(tmpArg1);
				final ExpressionList tmpArg93 = this.tom_get_slot_AttributeValue_content(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg92)) {
				}
			}
			if (this.tom_is_fun_sym_AttrCharContent(tmpArg1)) {
				final int tmpArg95 = this.tom_get_slot_AttrCharContent_type(tmpArg1);
				final String tmpArg96 = this.tom_get_slot_AttrCharContent_characters(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg95)) {
				}
			}
			if (this.tom_is_fun_sym_ElementCharContent(tmpArg1)) {
				final String tmpArg98 = this.tom_get_slot_ElementCharContent_characters(tmpArg1);
				if (this.tom_terms_equal_String("", tmpArg98)) {
					if (1 == 1) {
					}
				}
			}
			if (this.tom_is_fun_sym_MultiplicativeExpr(tmpArg1)) {
				final Expression tmpArg100 = this.tom_get_slot_MultiplicativeExpr_leftHandSide(tmpArg1);
				final int tmpArg101 = this.tom_get_slot_MultiplicativeExpr_operator(tmpArg1);
				final Expression tmpArg102 = this.tom_get_slot_MultiplicativeExpr_rightHandSide(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg101)) {
				}
			}
			if (this.tom_is_fun_sym_FnNodeName(tmpArg1)) {
				final Expression tmpArg105 = this.tom_get_slot_FnNodeName_arg(tmpArg1);
			}
			if (this.tom_is_fun_sym_XsString(tmpArg1)) {
				final Expression tmpArg108 = this.tom_get_slot_XsString_arg(tmpArg1);
			}
			if (this.tom_is_fun_sym_FnData(tmpArg1)) {
				final Expression tmpArg111 = this.tom_get_slot_FnData_arg(tmpArg1);
			}
			if (this.tom_is_fun_sym_UnaryExpr(tmpArg1)) {
				final int tmpArg113 = this.tom_get_slot_UnaryExpr_operator(tmpArg1);
				final Expression tmpArg114 = this.tom_get_slot_UnaryExpr_expression(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg113)) {
				}
			}
			if (this.tom_is_fun_sym_CastExpr(tmpArg1)) {
				final Expression tmpArg115 = this.tom_get_slot_CastExpr_expression(tmpArg1);
				final Expression tmpArg116 = this.tom_get_slot_CastExpr_singleType(tmpArg1);
			}
			if (this.tom_is_fun_sym_RangeExpr(tmpArg1)) {
				final Expression tmpArg117 = this.tom_get_slot_RangeExpr_leftHandSide(tmpArg1);
				final Expression tmpArg118 = this.tom_get_slot_RangeExpr_rightHandSide(tmpArg1);
			}
			if (this.tom_is_fun_sym_CastableExpr(tmpArg1)) {
				final Expression tmpArg119 = this.tom_get_slot_CastableExpr_expression(tmpArg1);
				final Expression tmpArg120 = this.tom_get_slot_CastableExpr_singleType(tmpArg1);
			}
			if (this.tom_is_fun_sym_UnionExpr(tmpArg1)) {
				final Expression tmpArg121 = this.tom_get_slot_UnionExpr_leftHandSide(tmpArg1);
				final Expression tmpArg122 = this.tom_get_slot_UnionExpr_rightHandSide(tmpArg1);
			}
			if (this.tom_is_fun_sym_FnMax(tmpArg1)) {
				final Expression tmpArg123 = this.tom_get_slot_FnMax_arg(tmpArg1);
			}
			if (this.tom_is_fun_sym_InstanceofExpr(tmpArg1)) {
				final Expression tmpArg126 = this.tom_get_slot_InstanceofExpr_expression(tmpArg1);
				final Expression tmpArg127 = this.tom_get_slot_InstanceofExpr_sequenceType(tmpArg1);
			}
			if (this.tom_is_fun_sym_FnAvg(tmpArg1)) {
				final Expression tmpArg128 = this.tom_get_slot_FnAvg_arg(tmpArg1);
			}
			if (this.tom_is_fun_sym_FnMin(tmpArg1)) {
				final Expression tmpArg131 = this.tom_get_slot_FnMin_arg(tmpArg1);
			}
			if (this.tom_is_fun_sym_FLWORExpr(tmpArg1)) {
				final ExpressionList tmpArg134 = this.tom_get_slot_FLWORExpr_vars(tmpArg1);
				final Expression tmpArg135 = this.tom_get_slot_FLWORExpr_whereExpr(tmpArg1);
				final Expression tmpArg136 = this.tom_get_slot_FLWORExpr_orderby(tmpArg1);
				final Expression tmpArg137 = this.tom_get_slot_FLWORExpr_returnExpr(tmpArg1);
			}
			if (this.tom_is_fun_sym_NullExpr(tmpArg1)) {
				if (1 == 1) {
				}
			}
			if (this.tom_is_fun_sym_VarDecl(tmpArg1)) {
				final int tmpArg140 = this.tom_get_slot_VarDecl_type(tmpArg1);
				final Expression tmpArg141 = this.tom_get_slot_VarDecl_name(tmpArg1);
				final Expression tmpArg142 = this.tom_get_slot_VarDecl_typeDeclaration(tmpArg1);
				final Expression tmpArg143 = this.tom_get_slot_VarDecl_expression(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg140)) {
				}
			}
			if (this.tom_is_fun_sym_ForVar(tmpArg1)) {
				final Expression tmpArg146 = this.tom_get_slot_ForVar_name(tmpArg1);
				final Expression tmpArg147 = this.tom_get_slot_ForVar_expr(tmpArg1);
			}
			if (this.tom_is_fun_sym_ForVarUntyped(tmpArg1)) {
				final Expression tmpArg150 = this.tom_get_slot_ForVarUntyped_name(tmpArg1);
				final Expression tmpArg151 = this.tom_get_slot_ForVarUntyped_expr(tmpArg1);
			}
			if (this.tom_is_fun_sym_LetVarUntyped(tmpArg1)) {
				final Expression tmpArg154 = this.tom_get_slot_LetVarUntyped_name(tmpArg1);
				final Expression tmpArg155 = this.tom_get_slot_LetVarUntyped_expr(tmpArg1);
			}
			if (this.tom_is_fun_sym_FnCount(tmpArg1)) {
				final Expression tmpArg156 = this.tom_get_slot_FnCount_arg(tmpArg1);
			}
			if (this.tom_is_fun_sym_SequenceType(tmpArg1)) {
				final int tmpArg159 = this.tom_get_slot_SequenceType_occurrenceIndicator(tmpArg1);
				final Expression tmpArg160 = this.tom_get_slot_SequenceType_itemType(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg159)) {
				}
			}
			if (this.tom_is_fun_sym_AtomicType(tmpArg1)) {
				final String tmpArg162 = this.tom_get_slot_AtomicType_prefix(tmpArg1);
				final String tmpArg163 = this.tom_get_slot_AtomicType_localPart(tmpArg1);
				final String tmpArg164 = this.tom_get_slot_AtomicType_uri(tmpArg1);
				if (this.tom_terms_equal_String("", tmpArg162)) {
					if (this.tom_terms_equal_String("", tmpArg163)) {
						if (this.tom_terms_equal_String("", tmpArg164)) {
							if (1 == 1) {
							}
						}
					}
				}
			}
			if (this.tom_is_fun_sym_FunctionCall(tmpArg1)) {
				final Expression tmpArg168 = this.tom_get_slot_FunctionCall_name(tmpArg1);
				final ExpressionList tmpArg169 = this.tom_get_slot_FunctionCall_args(tmpArg1);
			}
			if (this.tom_is_fun_sym_FnPosition(tmpArg1)) {
				if (1 == 1) {
				}
			}
			if (this.tom_is_fun_sym_IntersectExceptExpr(tmpArg1)) {
				final Expression tmpArg172 = this.tom_get_slot_IntersectExceptExpr_leftHandSide(tmpArg1);
				final int tmpArg173 = this.tom_get_slot_IntersectExceptExpr_operator(tmpArg1);
				final Expression tmpArg174 = this.tom_get_slot_IntersectExceptExpr_rightHandSide(tmpArg1);
				if (this.tom_terms_equal_int(0, tmpArg173)) {
				}
			}
			if (this.tom_is_fun_sym_TreatExpr(tmpArg1)) {
				final Expression tmpArg176 = this.tom_get_slot_TreatExpr_expression(tmpArg1);
				final Expression tmpArg177 = this.tom_get_slot_TreatExpr_sequenceType(tmpArg1);
			}
			if (this.tom_is_fun_sym_TypeswitchExpr(tmpArg1)) {
				final Expression tmpArg178 = this.tom_get_slot_TypeswitchExpr_typeswitchExpression(tmpArg1);
				final ExpressionList tmpArg179 = this.tom_get_slot_TypeswitchExpr_caseClauses(tmpArg1);
				final Expression tmpArg180 = this.tom_get_slot_TypeswitchExpr_defaultVarName(tmpArg1);
				final Expression tmpArg181 = this.tom_get_slot_TypeswitchExpr_defaultReturnExpression(tmpArg1);
			}
			if (this.tom_is_fun_sym_ContextItemFunctionCall(tmpArg1)) {
				final ExpressionList tmpArg185 = this.tom_get_slot_ContextItemFunctionCall_args(tmpArg1);
			}
			if (this.tom_is_fun_sym_CaseClause(tmpArg1)) {
				final Expression tmpArg188 = this.tom_get_slot_CaseClause_varName(tmpArg1);
				final Expression tmpArg189 = this.tom_get_slot_CaseClause_sequenceType(tmpArg1);
				final Expression tmpArg190 = this.tom_get_slot_CaseClause_returnExpression(tmpArg1);
			}
		}
		if (null instanceof ExpressionList) {
			final ExpressionList tmpArg1 = (ExpressionList) null;
			if (this.tom_is_fun_sym_NullExpressionList(tmpArg1)) {
				if (1 == 1) {
				}
			}
		}
		this.tom_make_QName(null, null, null);
		this.tom_make_AnyItemType();
		this.tom_make_Attribute(null, null);
		this.tom_make_CaseClause(null, null, null);
		this.tom_make_CastableExpr(null, null);
		this.tom_make_CastExpr(null, null);
		this.tom_make_CompAttrConstructor(null, null);
		this.tom_make_CompAttrConstructor2(null, null, null);
		this.tom_make_CompCommentConstructor(null);
		this.tom_make_CompDocConstructor(null);
		this.tom_make_CompElemConstructor(null, null);
		this.tom_make_CompElemConstructor2(null, null, null);
		this.tom_make_CompNCName(null);
		this.tom_make_CompPIConstructor(null, null);
		this.tom_make_CompTextConstructor(null);
		this.tom_make_ContextItemExpr();
		this.tom_make_DirCommentConstructor(null);
		this.tom_make_DirElemConstructor(null, null, null);
		this.tom_make_DirElemConstructor2(null, null, null, null);
		this.tom_make_DirPIConstructor(null, null);
		this.tom_make_IfExpr(null, null, null);
		this.tom_make_InstanceofExpr(null, null);
		this.tom_make_AnyKindTest();
		this.tom_make_AttributeTest(null, null);
		this.tom_make_CommentTest();
		this.tom_make_DocumentTest(null);
		this.tom_make_ElementTest(null, null, 0);
		this.tom_make_PITest(null);
		this.tom_make_TextTest();
		this.tom_make_AdditiveExpr(null, 0, null);
		this.tom_make_ComparisonExpr(null, 0, null);
		this.tom_make_IntersectExceptExpr(null, 0, null);
		this.tom_make_MultiplicativeExpr(null, 0, null);
		this.tom_make_OrExpr(null, null);
		this.tom_make_RangeExpr(null, null);
		this.tom_make_UnionExpr(null, null);
		this.tom_make_MainModule(null, null, null);
		this.tom_make_NameTest(null);
		this.tom_make_AttributeValue(0, null);
		this.tom_make_FunctionDecl(null, null, null, null);
		this.tom_make_FilterExpr(null, null);
		this.tom_make_OrderSpec(null, 0, 0, null);
		this.tom_make_Param(null, null);
		this.tom_make_AttrCharContent(0, null);
		this.tom_make_ElementCharContent(null);
		this.tom_make_Expr(null);
		this.tom_make_EmptyExpr();
		this.tom_make_OrderByClause(0, null);
		this.tom_make_QuantifiedExpr(0, null, null);
		this.tom_make_TypeswitchExpr(null, null, null, null);
		this.tom_make_SequenceType(0, null);
		this.tom_make_SingleType(null, 0);
		this.tom_make_TreatExpr(null, null);
		this.tom_make_UnaryExpr(0, null);
		this.tom_make_VarDecl(0, null, null, null);
		this.tom_make_AxisStep(0, null, null);
		this.tom_make_PathExpr(null);
		this.tom_make_FLWORExpr(null, null, null, null);
		this.tom_make_VarName(null);
		this.tom_make_DeclVarName(null);
		this.tom_make_ForVar(null, null);
		this.tom_make_ForVarUntyped(null, null);
		this.tom_make_LetVar(null, null);
		this.tom_make_LetVarUntyped(null, null);
		this.tom_make_AndExpr(null, null);
		this.tom_make_Literal(0, null);
		this.tom_make_LiteralInteger(null);
		this.tom_make_LiteralString(null);
		this.tom_make_FunctionCall(null, null);
		this.tom_make_FnAvg(null);
		this.tom_make_FnMin(null);
		this.tom_make_FnMax(null);
		this.tom_make_FnTrue();
		this.tom_make_FnFalse();
		this.tom_make_FnNot(null);
		this.tom_make_FnBoolean(null);
		this.tom_make_FnCount(null);
		this.tom_make_FnConcat(null, null);
		this.tom_make_FnContains(null, null);
		this.tom_make_FnDistinctValues(null);
		this.tom_make_FnData(null);
		this.tom_make_FnEmpty(null);
		this.tom_make_FnExists(null);
		this.tom_make_FnLast();
		this.tom_make_XsString(null);
		this.tom_make_XsDouble(null);
		this.tom_make_PathExpr(null);
		this.tom_make_FnSubStringAfter(null, null);
		this.tom_make_FnSubStringBefore(null, null);
		this.tom_make_FnStringLength(null);
		this.tom_make_FnNamespaceURI(null);
		this.tom_make_FnName(null);
		this.tom_make_FnNodeName(null);
		this.tom_make_FnQName(null, null);
		this.tom_make_FnLocalName(null);
		this.tom_make_FnRoot(null);
		this.tom_make_XsUntypedAtomic(null);
		this.tom_make_FnStringJoin(null, null);
		this.tom_make_FnPosition();
		this.tom_make_AtomicType(null, null, null);
	}

	/**
	 * Unlike the built-in recognizers, the sa recognizers compare the call's QName with a
	 * SqlConstants name through equalsIgnorePrefix. The argument count is not checked.
	 */
	protected boolean tom_is_fun_sym_SaCol(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) t).getName().equalsIgnorePrefix(SqlConstants.QN_COL);
	}

	/**
	 * The four SaCol slot readers take arguments 0 to 3 by position. The extract methods read all
	 * four as soon as the recognizer succeeds, so a matched column call is expected to have four
	 * arguments.
	 */
	protected Expression tom_get_slot_SaCol_arg1(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected Expression tom_get_slot_SaCol_arg2(final Expression t) {
		return ((FunctionCall) t).getArguments().get(1);
	}

	protected Expression tom_get_slot_SaCol_arg3(final Expression t) {
		return ((FunctionCall) t).getArguments().get(2);
	}

	protected Expression tom_get_slot_SaCol_arg4(final Expression t) {
		return ((FunctionCall) t).getArguments().get(3);
	}

	protected boolean tom_is_fun_sym_SaXmlCol(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) t).getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL);
	}

	protected Expression tom_get_slot_SaXmlCol_arg1(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected Expression tom_get_slot_SaXmlCol_arg2(final Expression t) {
		return ((FunctionCall) t).getArguments().get(1);
	}

	/**
	 * The table form exposes three positional arguments, read by index 0, 1 and 2 without a count
	 * check.
	 */
	protected boolean tom_is_fun_sym_SaTable(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) t).getName().equalsIgnorePrefix(SqlConstants.QN_TABLE);
	}

	protected Expression tom_get_slot_SaTable_arg1(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected Expression tom_get_slot_SaTable_arg2(final Expression t) {
		return ((FunctionCall) t).getArguments().get(1);
	}

	protected Expression tom_get_slot_SaTable_arg3(final Expression t) {
		return ((FunctionCall) t).getArguments().get(2);
	}

	protected boolean tom_is_fun_sym_SaI2n(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) t).getName().equalsIgnorePrefix(SqlConstants.QN_I2N);
	}

	/**
	 * The sa builders fetch the function declaration from staticContext and build the call from
	 * it. staticContext must therefore be non-null, which means the instance was created with the
	 * StaticContext constructor or the field was set afterwards; the no-argument constructor
	 * leaves it null.
	 */
	protected Expression tom_make_SaI2n(final Expression arg) {
		return FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_I2N),
				DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_SaI2n_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_SaI2av(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) t).getName().equalsIgnorePrefix(SqlConstants.QN_I2AV);
	}

	protected Expression tom_make_SaI2av(final Expression arg) {
		return FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_I2AV),
				DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_SaI2av_arg(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_SaKeyVal(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) t).getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL);
	}

	protected Expression tom_make_SaKeyVal(final Expression arg) {
		return FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_KEYVAL),
				DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_SaKeyVal_arg1(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected boolean tom_is_fun_sym_SaSortGroup(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) t).getName().equalsIgnorePrefix(SqlConstants.QN_SORTGROUP);
	}

	/**
	 * The sort-group call takes its two arguments in the given order, and the two slot readers
	 * below return them by index 0 and 1.
	 */
	protected Expression tom_make_SaSortGroup(final Expression arg1, final Expression arg2) {
		return FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_SORTGROUP),
				DefaultExpressionList.create(arg1, arg2));
	}

	protected Expression tom_get_slot_SaSortGroup_arg1(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected Expression tom_get_slot_SaSortGroup_arg2(final Expression t) {
		return ((FunctionCall) t).getArguments().get(1);
	}

	protected boolean tom_is_fun_sym_SaExtVar(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) t).getName().equalsIgnorePrefix(SqlConstants.QN_EXTVAR);
	}

	protected Expression tom_get_slot_SaExtVar_arg1(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected Expression tom_get_slot_SaExtVar_arg2(final Expression t) {
		return ((FunctionCall) t).getArguments().get(1);
	}

	protected Expression tom_get_slot_SaExtVar_arg3(final Expression t) {
		return ((FunctionCall) t).getArguments().get(2);
	}

	/**
	 * The instances form has no slot readers and is matched by its name alone.
	 */
	protected boolean tom_is_fun_sym_SaExtVarInstances(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) t).getName().equalsIgnorePrefix(SqlConstants.QN_EXTVARINSTANCES);
	}

	protected boolean tom_is_fun_sym_SaExtVarInstance(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) t).getName().equalsIgnorePrefix(SqlConstants.QN_EXTVARINSTANCE);
	}

	protected Expression tom_get_slot_SaExtVarInstance_arg1(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected Expression tom_get_slot_SaExtVarInstance_arg2(final Expression t) {
		return ((FunctionCall) t).getArguments().get(1);
	}

	protected boolean tom_is_fun_sym_SaIfNull(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) t).getName().equalsIgnorePrefix(SqlConstants.QN_IFNULL);
	}

	/**
	 * Built like the other sa calls from the staticContext declaration. Its two arguments come
	 * back through the arg1 and arg2 readers.
	 */
	protected Expression tom_make_SaIfNull(final Expression arg1, final Expression arg2) {
		return FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_IFNULL),
				DefaultExpressionList.create(arg1, arg2));
	}

	protected Expression tom_get_slot_SaIfNull_arg1(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	protected Expression tom_get_slot_SaIfNull_arg2(final Expression t) {
		return ((FunctionCall) t).getArguments().get(1);
	}

	protected boolean tom_is_fun_sym_SaXmlQuery(final Expression t) {
		return (t != null) && (t.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) t).getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY);
	}

	protected Expression tom_make_SaXmlQuery(final Expression arg) {
		return FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_XMLQUERY),
				DefaultExpressionList.create(arg));
	}

	protected Expression tom_get_slot_SaXmlQuery_arg1(final Expression t) {
		return ((FunctionCall) t).getArguments().get(0);
	}

	// References every SQL adaptor mapping method; never meant to run.
	private final void dummyTomMakeFunctionLoader2() {
		assert false;
		// The same language rule holds: null instanceof Expression is false, so only the six sa
		// builder calls after this block are reachable, and each of them needs staticContext.
		if (null instanceof Expression) {
			final Expression tmpArg1 = (Expression) null;
			if (this.tom_is_fun_sym_SaCol(tmpArg1)) {
				final Expression tmpArg3 = this.tom_get_slot_SaCol_arg1(tmpArg1);
				final Expression tmpArg4 = this.tom_get_slot_SaCol_arg2(tmpArg1);
				final Expression tmpArg5 = this.tom_get_slot_SaCol_arg3(tmpArg1);
				final Expression tmpArg6 = this.tom_get_slot_SaCol_arg4(tmpArg1);

			}
			if (this.tom_is_fun_sym_SaXmlCol(tmpArg1)) {
				final Expression tmpArg10 = this.tom_get_slot_SaXmlCol_arg1(tmpArg1);
				final Expression tmpArg11 = this.tom_get_slot_SaXmlCol_arg2(tmpArg1);

			}
			if (this.tom_is_fun_sym_SaTable(tmpArg1)) {
				final Expression tmpArg14 = this.tom_get_slot_SaTable_arg1(tmpArg1);
				final Expression tmpArg15 = this.tom_get_slot_SaTable_arg2(tmpArg1);
				final Expression tmpArg16 = this.tom_get_slot_SaTable_arg3(tmpArg1);

			}
			if (this.tom_is_fun_sym_SaI2n(tmpArg1)) {
				final Expression tmpArg20 = this.tom_get_slot_SaI2n_arg(tmpArg1);

			}
			if (this.tom_is_fun_sym_SaI2av(tmpArg1)) {
				final Expression tmpArg23 = this.tom_get_slot_SaI2av_arg(tmpArg1);

			}
			if (this.tom_is_fun_sym_SaKeyVal(tmpArg1)) {
				final Expression tmpArg26 = this.tom_get_slot_SaKeyVal_arg1(tmpArg1);

			}
			if (this.tom_is_fun_sym_SaSortGroup(tmpArg1)) {
				final Expression tmpArg29 = this.tom_get_slot_SaSortGroup_arg1(tmpArg1);
				final Expression tmpArg30 = this.tom_get_slot_SaSortGroup_arg2(tmpArg1);

			}
			if (this.tom_is_fun_sym_SaExtVar(tmpArg1)) {
				final Expression tmpArg33 = this.tom_get_slot_SaExtVar_arg1(tmpArg1);
				final Expression tmpArg34 = this.tom_get_slot_SaExtVar_arg2(tmpArg1);
				final Expression tmpArg35 = this.tom_get_slot_SaExtVar_arg3(tmpArg1);

			}
			if (this.tom_is_fun_sym_SaExtVarInstances(tmpArg1)) {
				if (1 == 1) {

				}
			}
			if (this.tom_is_fun_sym_SaExtVarInstance(tmpArg1)) {
				final Expression tmpArg38 = this.tom_get_slot_SaExtVarInstance_arg1(tmpArg1);
				final Expression tmpArg39 = this.tom_get_slot_SaExtVarInstance_arg2(tmpArg1);

			}
			if (this.tom_is_fun_sym_SaIfNull(tmpArg1)) {
				final Expression tmpArg42 = this.tom_get_slot_SaIfNull_arg1(tmpArg1);
				final Expression tmpArg43 = this.tom_get_slot_SaIfNull_arg2(tmpArg1);

			}
			if (this.tom_is_fun_sym_SaXmlQuery(tmpArg1)) {
				final Expression tmpArg46 = this.tom_get_slot_SaXmlQuery_arg1(tmpArg1);

			}
		}
		this.tom_make_SaSortGroup(null, null);
		this.tom_make_SaIfNull(null, null);
		this.tom_make_SaI2n(null);
		this.tom_make_SaI2av(null);
		this.tom_make_SaKeyVal(null);
		this.tom_make_SaXmlQuery(null);
	}

	/**
	 * Leaves staticContext null, so the tom_make_Sa* builders cannot be used until the field is
	 * assigned.
	 */
	public TomBaseSubstitutionVisitor() {
	}

	public TomBaseSubstitutionVisitor(final StaticContext staticContext) {
		this.staticContext = staticContext;
	}

	/**
	 * Stays true once any pass of substituteAll has changed the tree. substituteAll clears it only
	 * when it starts.
	 */
	protected boolean changed = false;
	/**
	 * Set per pass: substitute clears it before delegating, so only code that runs during that
	 * pass can raise it. substituteAll keeps looping while it is true after a pass.
	 */
	protected boolean exprChanged = false;
	/**
	 * Source of the sa function declarations used by the tom_make_Sa* builders.
	 */
	protected StaticContext staticContext;
	/**
	 * substituteAll asserts this is non-null before normalizing, so it must be assigned before the
	 * first run when assertions are enabled.
	 */
	protected ExtractorPragma extractorPragma;
	/**
	 * Starts as null and is returned as is by getVarNameGenerator.
	 */
	protected VarNameGenerator vng = null;
	protected static String sa_prefix = "sa"; 
	/**
	 * getParentNodeConstructor compares function namespaces with this value to recognise i2n
	 * calls, and extractNullableCol matches attribute namespaces against the same text written out
	 * literally.
	 */
	protected static String sa_uri = "http://www.datadirect.com/xquery/sql-adaptor";
	private Logger logger = LogManager.getInstance().comEllefenXqueryExtractorNormalize;
	/**
	 * Read from the maxNormLoop system property when each instance is created, with 250 as the
	 * default. A non-numeric value makes the Integer constructor throw NumberFormatException
	 * during construction.
	 */
	private int maxNormLoop = new Integer(System.getProperty("maxNormLoop", "250")).intValue();

	/**
	 * Runs substitute repeatedly on the result of the previous pass until a pass reports
	 * exprChanged false, and returns the last tree produced.
	 */
	public Expression substituteAll(final Expression expr) throws XQueryException {
		assert extractorPragma != null;

		Expression e = expr;
		
		// Only changed is cleared here, because substitute clears exprChanged at the start of
		// every pass.
		changed = false;
		int count = 0;

		do {
			e = substitute(e);
			// Works as a sticky OR: once a pass has set exprChanged, changed stays true for the
			// rest of the run.
			changed = changed ? changed : exprChanged;
			// The counter is compared before it is incremented, so with the default 250 passes 1
			// to 251 continue and pass 252 hits the limit. With maxNormLoop set to 0, two passes
			// run. At the limit the assertion fails when assertions are enabled; otherwise the
			// partly normalized tree is returned.
			if (count++ > maxNormLoop) {
				assert false : "Normalization failed - maxNormLoop exceeded";
				return e;
			}
		} while (exprChanged == true);

		return e;
	}

	/**
	 * Runs one pass of SubstituteVisitor over the tree. exprChanged is cleared first so that the
	 * flag describes this pass alone.
	 */
	public Expression substitute(final Expression expr) throws XQueryException {
		Expression e = expr;
		
		exprChanged = false;
		// The parent-link checks run only when assertions are enabled. They are made both on the
		// input and on the result, so a rewrite that leaves a stale parent pointer is caught in
		// the pass that made it.
		assert CheckParentsVisitor.checkExpression(e);
		e = super.substitute(e);
		assert CheckParentsVisitor.checkExpression(e);
		return e;
	}

	/**
	 * Reports whether any pass of the latest substituteAll run changed the tree.
	 */
	public boolean getChanged() {
		return changed;
	}

	/**
	 * Reports whether the most recent single pass changed the tree.
	 */
	public boolean getExprChanged() {
		return exprChanged;
	}

	// Find clauses of form
	// FLWOR without order by
	// ForVar(name, 0)
	// where FnExists(SaCol(dbName,schemaName,tableName,colName))
	// return
	// SaCol(dbName,schemaName,tableName,colName)
	// (or the same with SaXmlCol)
	// and return the nullable column
	public Expression extractNullableColFromData(final Expression expr)
	throws XQueryException {
		// A null expr fails the instanceof test, and any non-FLWOR expr fails the recognizer, so
		// both return null.
		if (expr instanceof Expression) {
			final Expression tmpArg1 = expr;
			if (this.tom_is_fun_sym_FLWORExpr(tmpArg1)) {
				final ExpressionList vars = this.tom_get_slot_FLWORExpr_vars(tmpArg1);
				final Expression whereExpr = this.tom_get_slot_FLWORExpr_whereExpr(tmpArg1);
				final Expression orderby = this.tom_get_slot_FLWORExpr_orderby(tmpArg1);
				final Expression returnExpr = this.tom_get_slot_FLWORExpr_returnExpr(tmpArg1);

				{
					// The order-by slot read above is not used for this decision; the clause is
					// tested through hasOrderByClause() instead, and any ordering rules the shape
					// out.
					if (((FLWORExpr) expr).hasOrderByClause()) {
						return null;
					}
					return extractNullableColFromData(vars , whereExpr, returnExpr);
				}
			}
		}
		return null;
	}

	/**
	 * Tries two alternatives in order, the first built on SaCol and the second on SaXmlCol. Both
	 * require exactly one clause, a for over the integer literal 0, a where clause of FN_EXISTS on
	 * a column, and a return of that same column. For example, for $v in 0 where
	 * exists(col(d,s,t,c)) return col(d,s,t,c) gives the returned column; if the where names
	 * column c1 and the return names c2, both alternatives fail and the result is null.
	 */
	public Expression extractNullableColFromData(
			ExpressionList vars, Expression whereExpr, Expression returnExpr)
	throws XQueryException {
		
		if (vars instanceof ExpressionList) { 
			final ExpressionList tmpArg1 = vars ;
			if (whereExpr instanceof Expression) { 
				final Expression tmpArg2 = whereExpr ;
				if (returnExpr instanceof Expression) { 
					final Expression tmpArg3 = returnExpr ;

					{
						// A null vars, whereExpr or returnExpr already failed one of the
						// instanceof tests above, so this code only sees non-null values.
						if (this.tom_is_fun_sym_ExpressionList(tmpArg1)) {
							final ExpressionList tmpArg4 = tmpArg1;
							if (!this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg4)) {
								final Expression tmpArg5 = this
								.tom_get_head_ExpressionList_jtExpressionList(tmpArg4);
								final ExpressionList tmpArg6 = this
								.tom_get_tail_ExpressionList_jtExpressionList(tmpArg4);
								// Only the for clause's input is checked, not its variable name,
								// so any variable bound to 0 qualifies.
								if (this.tom_is_fun_sym_ForVar(tmpArg5)) {
									final Expression tmpArg7 = this.tom_get_slot_ForVar_name(tmpArg5);
									final Expression tmpArg8 = this.tom_get_slot_ForVar_expr(tmpArg5);
									if (this.tom_is_fun_sym_LiteralInteger(tmpArg8)) {
										final String tmpArg9 = this.tom_get_slot_LiteralInteger_value(tmpArg8);
										if (this.tom_terms_equal_String("0", tmpArg9)) {
											// An empty tail means the FLWOR has exactly one
											// clause. A second for or let clause makes both
											// alternatives fail.
											if (this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg6)) {
												if (this.tom_is_fun_sym_FnExists(tmpArg2)) {
													final Expression tmpArg10 = this
													.tom_get_slot_FnExists_arg(tmpArg2);
													if (this.tom_is_fun_sym_SaCol(tmpArg10)) {
														final Expression tmpArg11 = this
														.tom_get_slot_SaCol_arg1(tmpArg10);
														final Expression tmpArg12 = this
														.tom_get_slot_SaCol_arg2(tmpArg10);
														final Expression tmpArg13 = this
														.tom_get_slot_SaCol_arg3(tmpArg10);
														final Expression tmpArg14 = this
														.tom_get_slot_SaCol_arg4(tmpArg10);
														final Expression expr = tmpArg10;
														if (this.tom_is_fun_sym_SaCol(tmpArg3)) {
															final Expression tmpArg15 = this
															.tom_get_slot_SaCol_arg1(tmpArg3);
															final Expression tmpArg16 = this
															.tom_get_slot_SaCol_arg2(tmpArg3);
															final Expression tmpArg17 = this
															.tom_get_slot_SaCol_arg3(tmpArg3);
															final Expression tmpArg18 = this
															.tom_get_slot_SaCol_arg4(tmpArg3);
															final Expression expr2 = tmpArg3;
															if (1 == 1) {
																// Equality uses equalsExpression on the two calls.
																// When it holds, the node from the return clause is
																// handed back, not the one from the where clause.
																if (expr
																		.equalsExpression(expr2)) {
																	return expr2;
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
					}

					{
						// This repeats the same pattern with the two-argument SaXmlCol form. It is
						// reached only when the SaCol pattern above did not return.
						if (this.tom_is_fun_sym_ExpressionList(tmpArg1)) {
							final ExpressionList tmpArg4 = tmpArg1;
							if (!this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg4)) {
								final Expression tmpArg5 = this
								.tom_get_head_ExpressionList_jtExpressionList(tmpArg4);
								final ExpressionList tmpArg6 = this
								.tom_get_tail_ExpressionList_jtExpressionList(tmpArg4);
								if (this.tom_is_fun_sym_ForVar(tmpArg5)) {
									final Expression tmpArg7 = this.tom_get_slot_ForVar_name(tmpArg5);
									final Expression tmpArg8 = this.tom_get_slot_ForVar_expr(tmpArg5);
									if (this.tom_is_fun_sym_LiteralInteger(tmpArg8)) {
										final String tmpArg9 = this.tom_get_slot_LiteralInteger_value(tmpArg8);
										if (this.tom_terms_equal_String("0", tmpArg9)) {
											if (this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg6)) {
												if (this.tom_is_fun_sym_FnExists(tmpArg2)) {
													final Expression tmpArg10 = this
													.tom_get_slot_FnExists_arg(tmpArg2);
													if (this.tom_is_fun_sym_SaXmlCol(tmpArg10)) {
														final Expression tmpArg11 = this
														.tom_get_slot_SaXmlCol_arg1(tmpArg10);
														final Expression tmpArg12 = this
														.tom_get_slot_SaXmlCol_arg2(tmpArg10);
														final Expression expr = tmpArg10;
														if (this.tom_is_fun_sym_SaXmlCol(tmpArg3)) {
															final Expression tmpArg13 = this
															.tom_get_slot_SaXmlCol_arg1(tmpArg3);
															final Expression tmpArg14 = this
															.tom_get_slot_SaXmlCol_arg2(tmpArg3);
															final Expression expr2 = tmpArg3;
															if (1 == 1) {
																if (expr
																		.equalsExpression(expr2)) {
																	return expr2;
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
					}
				}
			}
		}
		return null;
	}
	
	// Find clauses of form
	// FLWOR without order by
	// ForVar(name, 0)
	// where FnExists(SaCol(dbName,schemaName,tableName,colName))
	// return
	// FunctionCall(SaCol(dbName,schemaName,tableName,colName))
	// or
	// XsUntypedAtomic(FunctionCall(SaCol(dbName,schemaName,tableName,colName)))
	// or
	// XsUntypedAtomic(SaCol(dbName,schemaName,tableName,colName))
	// and return the whole return expression
	public Expression extractNullableColCastFromData(final Expression expr)
	throws XQueryException {
		// Same entry rules as extractNullableColFromData: a non-FLWOR or null expr and any FLWOR
		// with an order by clause give null.
		if (expr instanceof Expression) {
			final Expression tmpArg1 = expr;
			if (this.tom_is_fun_sym_FLWORExpr(tmpArg1)) {
				final ExpressionList vars = this.tom_get_slot_FLWORExpr_vars(tmpArg1);
				final Expression whereExpr = this.tom_get_slot_FLWORExpr_whereExpr(tmpArg1);
				final Expression orderby = this.tom_get_slot_FLWORExpr_orderby(tmpArg1);
				final Expression returnExpr = this.tom_get_slot_FLWORExpr_returnExpr(tmpArg1);

				{
					if (((FLWORExpr) expr).hasOrderByClause()) {
						return null;
					}
					return extractNullableColCastFromData(vars , whereExpr, returnExpr);
				}
			}
		}
		return null;
	}

	/**
	 * The clause and where tests match those of extractNullableColFromData, with SaCol only. Three
	 * return shapes are then tried in order, and on success the whole return expression is
	 * returned, not the column inside it.
	 */
	public Expression extractNullableColCastFromData(
			ExpressionList vars, Expression whereExpr, Expression returnExpr)
	throws XQueryException {
		if (vars instanceof ExpressionList) { 
			final ExpressionList tmpArg1 = vars ;
			if (whereExpr instanceof Expression) { 
				final Expression tmpArg2 = whereExpr ;

				{
					if (this.tom_is_fun_sym_ExpressionList(tmpArg1)) {
						final ExpressionList tmpArg4 = tmpArg1;
						if (!this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg4)) {
							final Expression tmpArg5 = this
							.tom_get_head_ExpressionList_jtExpressionList(tmpArg4);
							final ExpressionList tmpArg6 = this
							.tom_get_tail_ExpressionList_jtExpressionList(tmpArg4);
							if (this.tom_is_fun_sym_ForVar(tmpArg5)) {
								final Expression tmpArg7 = this.tom_get_slot_ForVar_name(tmpArg5);
								final Expression tmpArg8 = this.tom_get_slot_ForVar_expr(tmpArg5);
								if (this.tom_is_fun_sym_LiteralInteger(tmpArg8)) {
									final String tmpArg9 = this.tom_get_slot_LiteralInteger_value(tmpArg8);
									if (this.tom_terms_equal_String("0", tmpArg9)) {
										if (this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg6)) {
											if (this.tom_is_fun_sym_FnExists(tmpArg2)) {
												final Expression tmpArg10 = this
												.tom_get_slot_FnExists_arg(tmpArg2);
												if (this.tom_is_fun_sym_SaCol(tmpArg10)) {
													final Expression tmpArg11 = this
													.tom_get_slot_SaCol_arg1(tmpArg10);
													final Expression tmpArg12 = this
													.tom_get_slot_SaCol_arg2(tmpArg10);
													final Expression tmpArg13 = this
													.tom_get_slot_SaCol_arg3(tmpArg10);
													final Expression tmpArg14 = this
													.tom_get_slot_SaCol_arg4(tmpArg10);
													final Expression expr = tmpArg10;
													if (1 == 1) {
														if (returnExpr instanceof Expression) { 
															final Expression tmpArg16 = returnExpr ;
															// Shape one is any function call with exactly one
															// argument, where that argument is an SaCol equal to
															// the where clause's column. The outer call's name
															// is not checked. Because an XS_UNTYPEDATOMIC call
															// is itself a function call,
															// xs:untypedAtomic(col(d,s,t,c)) is already accepted
															// here.
															if (this.tom_is_fun_sym_FunctionCall(tmpArg16)) {
																final Expression tmpArg17 = this
																.tom_get_slot_FunctionCall_name(tmpArg16);
																final ExpressionList tmpArg18 = this
																.tom_get_slot_FunctionCall_args(tmpArg16);
																if (this.tom_is_fun_sym_ExpressionList(tmpArg18)) {
																	final ExpressionList tmpArg19 = tmpArg18;
																	if (!this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg19)) {
																		final Expression tmpArg20 = this
																		.tom_get_head_ExpressionList_jtExpressionList(tmpArg19);
																		final ExpressionList tmpArg21 = this
																		.tom_get_tail_ExpressionList_jtExpressionList(tmpArg19);
																		if (this.tom_is_fun_sym_SaCol(tmpArg20)) {
																			final Expression tmpArg22 = this
																			.tom_get_slot_SaCol_arg1(tmpArg20);
																			final Expression tmpArg23 = this
																			.tom_get_slot_SaCol_arg2(tmpArg20);
																			final Expression tmpArg24 = this
																			.tom_get_slot_SaCol_arg3(tmpArg20);
																			final Expression tmpArg25 = this
																			.tom_get_slot_SaCol_arg4(tmpArg20);
																			final Expression expr2 = tmpArg20;
																			// The empty tail means the outer call has exactly
																			// one argument. For example, a wrapper called with a
																			// column and a second value is rejected.
																			if (this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg21)) {
																				final Expression expr3 = tmpArg16;
																				if (1 == 1) {
																					if (expr
																							.equalsExpression(expr2)) {
																						return expr3;
																					}
																				}
																			}
																		}
																	}
																}
															}
															// Shape two is an XS_UNTYPEDATOMIC call whose only
															// argument is a one-argument function call wrapping
															// the column, for example
															// xs:untypedAtomic(f(col(d,s,t,c))).
															if (this.tom_is_fun_sym_XsUntypedAtomic(tmpArg16)) {
																final Expression tmpArg17 = this
																.tom_get_slot_XsUntypedAtomic_arg(tmpArg16);
																if (this.tom_is_fun_sym_FunctionCall(tmpArg17)) {
																	final Expression tmpArg18 = this
																	.tom_get_slot_FunctionCall_name(tmpArg17);
																	final ExpressionList tmpArg19 = this
																	.tom_get_slot_FunctionCall_args(tmpArg17);
																	if (this.tom_is_fun_sym_ExpressionList(tmpArg19)) {
																		final ExpressionList tmpArg20 = tmpArg19;
																		if (!this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg20)) {
																			final Expression tmpArg21 = this
																			.tom_get_head_ExpressionList_jtExpressionList(tmpArg20);
																			final ExpressionList tmpArg22 = this
																			.tom_get_tail_ExpressionList_jtExpressionList(tmpArg20);
																			if (this.tom_is_fun_sym_SaCol(tmpArg21)) {
																				final Expression tmpArg23 = this
																				.tom_get_slot_SaCol_arg1(tmpArg21);
																				final Expression tmpArg24 = this
																				.tom_get_slot_SaCol_arg2(tmpArg21);
																				final Expression tmpArg25 = this
																				.tom_get_slot_SaCol_arg3(tmpArg21);
																				final Expression tmpArg26 = this
																				.tom_get_slot_SaCol_arg4(tmpArg21);
																				final Expression expr2 = tmpArg21;
																				if (this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg22)) {
																					final Expression expr3 = tmpArg16;
																					if (1 == 1) {
																						if (expr
																								.equalsExpression(expr2)) {
																							return expr3;
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
															// Shape three is an XS_UNTYPEDATOMIC call directly
															// around the column. Shape one already accepts this
															// form, so this test only adds cover if that earlier
															// test did not match.
															if (this.tom_is_fun_sym_XsUntypedAtomic(tmpArg16)) {
																final Expression tmpArg17 = this
																.tom_get_slot_XsUntypedAtomic_arg(tmpArg16);
																if (this.tom_is_fun_sym_SaCol(tmpArg17)) {
																	final Expression tmpArg18 = this
																	.tom_get_slot_SaCol_arg1(tmpArg17);
																	final Expression tmpArg19 = this
																	.tom_get_slot_SaCol_arg2(tmpArg17);
																	final Expression tmpArg20 = this
																	.tom_get_slot_SaCol_arg3(tmpArg17);
																	final Expression tmpArg21 = this
																	.tom_get_slot_SaCol_arg4(tmpArg17);
																	final Expression expr2 = tmpArg17;
																	final Expression expr3 = tmpArg16;
																	if (1 == 1) {
																		if (expr
																				.equalsExpression(expr2)) {
																			return expr3;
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
							}
						}
					}
				}
			}
		}
					
		return null;
	}

	// Find clauses of form
	// FLWOR without order by
	// ForVar(name, 0)
	// where FnExists(SaCol(dbName,schemaName,tableName,colName))
	// return
	// CompTextConstructor(SaCol(dbName,schemaName,tableName,colName))
	// and return the nullable column
	public Expression extractNullableColFromText(final Expression expr) {
		// Returns the column inside the return clause's CompTextConstructor when the single for
		// clause ranges over 0, the where clause is FN_EXISTS of an SaCol, and the two columns
		// print the same text. The ForVar, LiteralInteger and FnExists tests match those of the
		// FromData variants.
		if (expr instanceof Expression) {
			{
				{
					final Expression tmpArg1 = expr;
					if (this.tom_is_fun_sym_FLWORExpr(tmpArg1)) {
						final ExpressionList vars = this.tom_get_slot_FLWORExpr_vars(tmpArg1);
						final Expression whereExpr = this.tom_get_slot_FLWORExpr_whereExpr(tmpArg1);
						final Expression orderByClause = this.tom_get_slot_FLWORExpr_orderby(tmpArg1);
						final Expression returnExpr = this.tom_get_slot_FLWORExpr_returnExpr(tmpArg1);
						if (this.tom_is_fun_sym_ExpressionList(vars)) {
							final ExpressionList tmpArg2 = vars;
							if (!this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg2)) {
								final Expression tmpArg3 = this
								.tom_get_head_ExpressionList_jtExpressionList(tmpArg2);
								final ExpressionList tmpArg4 = this
								.tom_get_tail_ExpressionList_jtExpressionList(tmpArg2);
								if (this.tom_is_fun_sym_ForVar(tmpArg3)) {
									final Expression tmpArg5 = this.tom_get_slot_ForVar_name(tmpArg3);
									final Expression tmpArg6 = this.tom_get_slot_ForVar_expr(tmpArg3);
									if (this.tom_is_fun_sym_LiteralInteger(tmpArg6)) {
										final String tmpArg7 = this
										.tom_get_slot_LiteralInteger_value(tmpArg6);
										if (this.tom_terms_equal_String("0", tmpArg7)) {
											if (this
													.tom_is_empty_ExpressionList_jtExpressionList(tmpArg4)) {
												if (this.tom_is_fun_sym_FnExists(whereExpr)) {
													final Expression tmpArg8 = this
													.tom_get_slot_FnExists_arg(whereExpr);
													if (this.tom_is_fun_sym_SaCol(tmpArg8)) {
														final Expression tmpArg9 = this
														.tom_get_slot_SaCol_arg1(tmpArg8);
														final Expression tmpArg10 = this
														.tom_get_slot_SaCol_arg2(tmpArg8);
														final Expression tmpArg11 = this
														.tom_get_slot_SaCol_arg3(tmpArg8);
														final Expression tmpArg12 = this
														.tom_get_slot_SaCol_arg4(tmpArg8);
														final Expression expr2 = tmpArg8;
														if (this
																.tom_is_fun_sym_CompTextConstructor(returnExpr)) {
															final Expression tmpArg13 = this
															.tom_get_slot_CompTextConstructor_expression(returnExpr);
															if (this
																	.tom_is_fun_sym_SaCol(tmpArg13)) {
																final Expression tmpArg14 = this
																.tom_get_slot_SaCol_arg1(tmpArg13);
																final Expression tmpArg15 = this
																.tom_get_slot_SaCol_arg2(tmpArg13);
																final Expression tmpArg16 = this
																.tom_get_slot_SaCol_arg3(tmpArg13);
																final Expression tmpArg17 = this
																.tom_get_slot_SaCol_arg4(tmpArg13);
																final Expression expr3 = tmpArg13;
																if (1 == 1) {
																	{
																		// The order-by test comes only after the whole shape
																		// has matched, so a FLWOR with ordering is rejected
																		// at this point and null is returned.
																		if (((FLWORExpr) expr)
																				.hasOrderByClause()) {
																			return null;
																		}
																	}
																	{
																		// The columns are compared by their toString() text
																		// rather than by equalsExpression, so two calls that
																		// print identically count as the same column.
																		if (expr2.toString().equals(
																				expr3.toString())) {
																			return expr3;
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
							}
						}
					}
				}
			}
			// Any non-null expr that gets past the pattern ends here with null.
			if (true) {
				return null;
			}
		}
		// Reached only when expr is null. With assertions enabled this throws AssertionError;
		// otherwise null is returned.
		assert false;
		return null;
	}

	// Find clauses of form
	// FLWOR without order by
	// ForVar(name, 0)
	// where FnExists(SaCol(dbName,schemaName,tableName,colName))
	// return
	// CompElemConstructor(name, Expr(
	//   CompAttrConstructor(<attribute in the sql-adaptor namespace>, ...),
	//   CompTextConstructor(SaCol(dbName,schemaName,tableName,colName))))
	// (or the same with SaXmlCol)
	// and return the nullable column
	public Expression extractNullableCol(final Expression expr) {
		// Tries the SaCol shape first and then the SaXmlCol shape. The return clause must be a
		// computed element whose content is a sequence of exactly two items: a computed attribute
		// whose QName is in the sa namespace, then a text constructor around the column that the
		// where clause tests. The element name and the attribute value are not checked. On a match
		// the inner column is returned, otherwise null.
		if (expr instanceof Expression) {
			{
				{
					final Expression tmpArg1 = expr;
					if (this.tom_is_fun_sym_FLWORExpr(tmpArg1)) {
						final ExpressionList vars = this.tom_get_slot_FLWORExpr_vars(tmpArg1);
						final Expression whereExpr = this.tom_get_slot_FLWORExpr_whereExpr(tmpArg1);
						final Expression orderByClause = this.tom_get_slot_FLWORExpr_orderby(tmpArg1);
						final Expression returnExpr = this.tom_get_slot_FLWORExpr_returnExpr(tmpArg1);
						if (this.tom_is_fun_sym_ExpressionList(vars)) {
							final ExpressionList tmpArg2 = vars;
							if (!this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg2)) {
								final Expression tmpArg3 = this
								.tom_get_head_ExpressionList_jtExpressionList(tmpArg2);
								final ExpressionList tmpArg4 = this
								.tom_get_tail_ExpressionList_jtExpressionList(tmpArg2);
								if (this.tom_is_fun_sym_ForVar(tmpArg3)) {
									final Expression tmpArg5 = this.tom_get_slot_ForVar_name(tmpArg3);
									final Expression tmpArg6 = this.tom_get_slot_ForVar_expr(tmpArg3);
									if (this.tom_is_fun_sym_LiteralInteger(tmpArg6)) {
										final String tmpArg7 = this
										.tom_get_slot_LiteralInteger_value(tmpArg6);
										if (this.tom_terms_equal_String("0", tmpArg7)) {
											if (this
													.tom_is_empty_ExpressionList_jtExpressionList(tmpArg4)) {
												if (this.tom_is_fun_sym_FnExists(whereExpr)) {
													final Expression tmpArg8 = this
													.tom_get_slot_FnExists_arg(whereExpr);
													if (this.tom_is_fun_sym_SaCol(tmpArg8)) {
														final Expression tmpArg9 = this
														.tom_get_slot_SaCol_arg1(tmpArg8);
														final Expression tmpArg10 = this
														.tom_get_slot_SaCol_arg2(tmpArg8);
														final Expression tmpArg11 = this
														.tom_get_slot_SaCol_arg3(tmpArg8);
														final Expression tmpArg12 = this
														.tom_get_slot_SaCol_arg4(tmpArg8);
														final Expression expr2 = tmpArg8;
														if (this
																.tom_is_fun_sym_CompElemConstructor(returnExpr)) {
															final Expression tmpArg13 = this
															.tom_get_slot_CompElemConstructor_name(returnExpr);
															final Expression tmpArg14 = this
															.tom_get_slot_CompElemConstructor_expression(returnExpr);
															if (this.tom_is_fun_sym_Expr(tmpArg14)) {
																final ExpressionList tmpArg15 = this
																.tom_get_slot_Expr_sequence(tmpArg14);
																if (this
																		.tom_is_fun_sym_ExpressionList(tmpArg15)) {
																	final ExpressionList tmpArg16 = tmpArg15;
																	if (!this
																			.tom_is_empty_ExpressionList_jtExpressionList(tmpArg16)) {
																		final Expression tmpArg17 = this
																		.tom_get_head_ExpressionList_jtExpressionList(tmpArg16);
																		final ExpressionList tmpArg18 = this
																		.tom_get_tail_ExpressionList_jtExpressionList(tmpArg16);
																		// The first item must be an attribute constructor
																		// whose name slot is a QName node. Its namespace is
																		// checked further down, together with the order-by
																		// test.
																		if (this
																				.tom_is_fun_sym_CompAttrConstructor(tmpArg17)) {
																			final Expression tmpArg19 = this
																			.tom_get_slot_CompAttrConstructor_name(tmpArg17);
																			final Expression tmpArg20 = this
																			.tom_get_slot_CompAttrConstructor_expression(tmpArg17);
																			if (this
																					.tom_is_fun_sym_QName(tmpArg19)) {
																				final String tmpArg21 = this
																				.tom_get_slot_QName_prefix(tmpArg19);
																				final String tmpArg22 = this
																				.tom_get_slot_QName_localPart(tmpArg19);
																				final String tmpArg23 = this
																				.tom_get_slot_QName_uri(tmpArg19);
																				if (!this
																						.tom_is_empty_ExpressionList_jtExpressionList(tmpArg18)) {
																					final Expression tmpArg24 = this
																					.tom_get_head_ExpressionList_jtExpressionList(tmpArg18);
																					final ExpressionList tmpArg25 = this
																					.tom_get_tail_ExpressionList_jtExpressionList(tmpArg18);
																					if (this
																							.tom_is_fun_sym_CompTextConstructor(tmpArg24)) {
																						final Expression tmpArg26 = this
																						.tom_get_slot_CompTextConstructor_expression(tmpArg24);
																						if (this
																								.tom_is_fun_sym_SaCol(tmpArg26)) {
																							final Expression tmpArg27 = this
																							.tom_get_slot_SaCol_arg1(tmpArg26);
																							final Expression tmpArg28 = this
																							.tom_get_slot_SaCol_arg2(tmpArg26);
																							final Expression tmpArg29 = this
																							.tom_get_slot_SaCol_arg3(tmpArg26);
																							final Expression tmpArg30 = this
																							.tom_get_slot_SaCol_arg4(tmpArg26);
																							final Expression expr3 = tmpArg26;
																							// An empty tail here means nothing follows the text
																							// constructor, which limits the sequence to exactly
																							// the two items.
																							if (this
																									.tom_is_empty_ExpressionList_jtExpressionList(tmpArg25)) {
																								if (1 == 1) {
																									{
																										if (((FLWORExpr) expr)
																												.hasOrderByClause()) {
																											return null;
																										}
																									}
																									{
																										// The namespace is compared as written out, and a
																										// null URI rejects the match before equals is
																										// called.
																										if (tmpArg23 != null
																												&& tmpArg23
																												.equals("http://www.datadirect.com/xquery/sql-adaptor")) {
																											// As in extractNullableColFromText, the columns are
																											// compared by their printed text.
																											if (expr2
																													.toString()
																													.equals(
																															expr3
																															.toString())) {
																												return expr3;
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
					}
				}
			}
			// Reached when the SaCol shape fails, including when it fails on the namespace or the
			// column text. This second pass repeats the shape with the two-argument SaXmlCol call.
			if (this.tom_is_fun_sym_FLWORExpr(expr)) {
				final Expression tmpArg1 = expr;
				if (this.tom_is_fun_sym_FLWORExpr(tmpArg1)) {
					final ExpressionList vars = this.tom_get_slot_FLWORExpr_vars(tmpArg1);
					final Expression whereExpr = this.tom_get_slot_FLWORExpr_whereExpr(tmpArg1);
					final Expression orderByClause = this.tom_get_slot_FLWORExpr_orderby(tmpArg1);
					final Expression returnExpr = this.tom_get_slot_FLWORExpr_returnExpr(tmpArg1);
					if (this.tom_is_fun_sym_ExpressionList(vars)) {
						final ExpressionList tmpArg2 = vars;
						if (!this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg2)) {
							final Expression tmpArg3 = this
							.tom_get_head_ExpressionList_jtExpressionList(tmpArg2);
							final ExpressionList tmpArg4 = this
							.tom_get_tail_ExpressionList_jtExpressionList(tmpArg2);
							if (this.tom_is_fun_sym_ForVar(tmpArg3)) {
								final Expression tmpArg5 = this.tom_get_slot_ForVar_name(tmpArg3);
								final Expression tmpArg6 = this.tom_get_slot_ForVar_expr(tmpArg3);
								if (this.tom_is_fun_sym_LiteralInteger(tmpArg6)) {
									final String tmpArg7 = this
									.tom_get_slot_LiteralInteger_value(tmpArg6);
									if (this.tom_terms_equal_String("0", tmpArg7)) {
										if (this.tom_is_empty_ExpressionList_jtExpressionList(tmpArg4)) {
											if (this.tom_is_fun_sym_FnExists(whereExpr)) {
												final Expression tmpArg8 = this
												.tom_get_slot_FnExists_arg(whereExpr);
												if (this.tom_is_fun_sym_SaXmlCol(tmpArg8)) {
													final Expression tmpArg9 = this
													.tom_get_slot_SaXmlCol_arg1(tmpArg8);
													final Expression tmpArg10 = this
													.tom_get_slot_SaXmlCol_arg2(tmpArg8);
													final Expression expr2 = tmpArg8;
													if (this
															.tom_is_fun_sym_CompElemConstructor(returnExpr)) {
														final Expression tmpArg11 = this
														.tom_get_slot_CompElemConstructor_name(returnExpr);
														final Expression tmpArg12 = this
														.tom_get_slot_CompElemConstructor_expression(returnExpr);
														if (this.tom_is_fun_sym_Expr(tmpArg12)) {
															final ExpressionList tmpArg13 = this
															.tom_get_slot_Expr_sequence(tmpArg12);
															if (this
																	.tom_is_fun_sym_ExpressionList(tmpArg13)) {
																final ExpressionList tmpArg14 = tmpArg13;
																if (!this
																		.tom_is_empty_ExpressionList_jtExpressionList(tmpArg14)) {
																	final Expression tmpArg15 = this
																	.tom_get_head_ExpressionList_jtExpressionList(tmpArg14);
																	final ExpressionList tmpArg16 = this
																	.tom_get_tail_ExpressionList_jtExpressionList(tmpArg14);
																	if (this
																			.tom_is_fun_sym_CompAttrConstructor(tmpArg15)) {
																		final Expression tmpArg17 = this
																		.tom_get_slot_CompAttrConstructor_name(tmpArg15);
																		final Expression tmpArg18 = this
																		.tom_get_slot_CompAttrConstructor_expression(tmpArg15);
																		if (this
																				.tom_is_fun_sym_QName(tmpArg17)) {
																			final String tmpArg19 = this
																			.tom_get_slot_QName_prefix(tmpArg17);
																			final String tmpArg20 = this
																			.tom_get_slot_QName_localPart(tmpArg17);
																			final String tmpArg21 = this
																			.tom_get_slot_QName_uri(tmpArg17);
																			if (!this
																					.tom_is_empty_ExpressionList_jtExpressionList(tmpArg16)) {
																				final Expression tmpArg22 = this
																				.tom_get_head_ExpressionList_jtExpressionList(tmpArg16);
																				final ExpressionList tmpArg23 = this
																				.tom_get_tail_ExpressionList_jtExpressionList(tmpArg16);
																				if (this
																						.tom_is_fun_sym_CompTextConstructor(tmpArg22)) {
																					final Expression tmpArg24 = this
																					.tom_get_slot_CompTextConstructor_expression(tmpArg22);
																					if (this
																							.tom_is_fun_sym_SaXmlCol(tmpArg24)) {
																						final Expression tmpArg25 = this
																						.tom_get_slot_SaXmlCol_arg1(tmpArg24);
																						final Expression tmpArg26 = this
																						.tom_get_slot_SaXmlCol_arg2(tmpArg24);
																						final Expression expr3 = tmpArg24;
																						if (this
																								.tom_is_empty_ExpressionList_jtExpressionList(tmpArg23)) {
																							if (1 == 1) {
																								{
																									if (((FLWORExpr) expr)
																											.hasOrderByClause()) {
																										return null;
																									}
																								}
																								{
																									if (tmpArg21 != null
																											&& tmpArg21
																											.equals("http://www.datadirect.com/xquery/sql-adaptor")) {
																										if (expr2
																												.toString()
																												.equals(
																														expr3
																														.toString())) {
																											return expr3;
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
				}
			}
			if (true) {
				return null;
			}
		}
		// As in extractNullableColFromText, only a null expr gets here: AssertionError when
		// assertions are enabled, otherwise null.
		assert false;
		return null;
	}

	/**
	 * Each log overload checks isLoggable() first, so no strings are built when logging is off.
	 */
	protected void log(final String msg) {
		if (this.logger.isLoggable()) {
			this.logger.log(msg);
		}
	}

	/**
	 * The message is followed directly by the expression's toString() text, with no separator
	 * added.
	 */
	protected void log(final String msg, final Expression expr) {
		if (this.logger.isLoggable()) {
			final StringBuffer sb = new StringBuffer();
			sb.append(msg);
			sb.append(expr.toString());
			this.logger.log(sb.toString());
		}
	}

	/**
	 * Indents the message by ind spaces. For example, ind = 3 and msg "x" log "   x", and ind = 0
	 * logs msg unchanged.
	 */
	protected void log(final int ind, final String msg) {
		if (this.logger.isLoggable()) {
			assert (ind >= 0);
			final StringBuffer sb = new StringBuffer(ind);
			assert (ind >= 0);
			for (int i = 0; i < ind; i++) {
				sb.append(' ');
			}
			sb.append(msg);
			this.logger.log(sb.toString());
		}
	}

	/**
	 * Joins the message and the expression's text, and the indented overload then adds the leading
	 * spaces.
	 */
	protected void log(final int ind, final String msg, final Expression expr) {
		if (this.logger.isLoggable()) {
			final StringBuffer sb = new StringBuffer();
			sb.append(msg).append(expr);
			this.log(ind, sb.toString());
		}
	}

	public VarNameGenerator getVarNameGenerator() {
		return vng;
	}

	// Nearest enclosing document or element constructor whose content holds expr,
	// looking through FLWOR return clauses, sequences and sa i2n calls.
	public static Expression getParentNodeConstructor(final Expression expr) {
		// Walks parent links upward. The return clause of a FLWOR, an Expr sequence and an i2n
		// call in the sa namespace are passed through, while a document constructor, computed
		// element constructor or direct element constructor ends the walk as the result. For
		// example, E inside <a>{ for $x in y return i2n(E) }</a> climbs through the i2n call and
		// the FLWOR to reach the element constructor. A null expr, a root, or a parent of any
		// other kind gives null.
		if ((expr == null) || (expr.getParent() == null)) {
			return null;
		}
		final Expression parent = expr.getParent();
		if (parent.getExpressionKind() == Expression.FLWOR_EXPR) {
			// The test uses identity, so only the return clause passes through. An expression in
			// the for or where part of the FLWOR gives null.
			if (((FLWORExpr) parent).getReturnExpression() == expr) {
				return getParentNodeConstructor(parent);
			} else {
				return null;
			}
		} else if (parent.getExpressionKind() == Expression.EXPR) {
			// sequences
			return getParentNodeConstructor(parent);
		} else if ((parent.getExpressionKind() == Expression.FUNCTION_CALL)
				&& ((FunctionCall) parent).getName().getNamespaceURI().equals(sa_uri)
				&& ((FunctionCall) parent).getName().getLocalPart().equals("i2n")) {
			// Besides FLWOR and Expr, the i2n call is the only node this walk climbs through. Any
			// other function call between expr and a constructor ends it with null.
			return getParentNodeConstructor(parent);
		} else if ((parent.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR)
				|| (parent.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR)
				|| (parent.getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR)) {
			// Any child of these three constructor kinds yields the constructor; the walk does not
			// check which slot of the constructor holds the child.
			return parent;
		}
		return null;
	}

	/**
	 * True exactly when getParentNodeConstructor finds an enclosing document or element
	 * constructor, so it inherits that walk's pass-through rules.
	 */
	public static boolean inNodeContent(final Expression expr) {
		return getParentNodeConstructor(expr) != null;
	}

	/**
	 * Visits the whole tree with AllExpressionVisitor and clears each node's normalization
	 * context. The pre-visit hook does nothing.
	 */
	public static void resetExprId(final Expression expr) throws XQueryException {
		final AllExpressionVisitor.Functor resetter = new AllExpressionVisitor.Functor() {
			public void fPre(final Expression expr) {
			}

			// The clearing happens in the post-visit hook, so it reaches every node the visitor
			// visits.
			public void fPost(final Expression expr) {
				expr.setNormalizationContext(null);
			}
		};

		final AllExpressionVisitor visitor = new AllExpressionVisitor(resetter);
		expr.accept(visitor);
	}

	/**
	 * Created on the first call to hookUpInParent and reused on later calls. Its per-call fields
	 * are set before each use and reset afterwards.
	 */
	SubstituteVisitor hookupVisitor = null;

	/**
	 * Runs a substitution pass over thisExpr in which origExpr is replaced by newExpr, so newExpr
	 * becomes linked under thisExpr. The assertion afterwards requires that thisExpr comes back as
	 * the same object and is recorded as newExpr's parent.
	 */
	void hookUpInParent(
		final Expression thisExpr, 
		final Expression origExpr, 
		final Expression newExpr)	
	throws XQueryException {
		// This class registers itself as its own pre and post function, so fPre decides what
		// stands in place of each node the substitution visits.
		class HookupVisitor extends SubstituteVisitor 
		implements AllExpressionVisitor.Functor {
			private Expression startExpr = null;
			private Expression origExpr = null;
			private Expression newExpr = null;
			private int level = 0;

			public HookupVisitor() {
				this.setPrePostFunction(this);
			}		 
			/**
			 * Records the root of the pass so that fPre can leave it alone. That is what lets
			 * hookUpInParent expect thisExpr back unchanged.
			 */
			public Expression substitute(final Expression expr) throws XQueryException {
				startExpr = expr;
				return super.substitute(expr);
			}
			public void reset() {
				startExpr = null;
				origExpr = null;
				newExpr = null;
			}
			public void setOrigExpr(final Expression expr) {
				origExpr = expr;
			}
			public void setNewExpr(final Expression expr) {
				newExpr = expr;
			}
			public void fPre(final Expression expr) throws XQueryException {
				if (expr == startExpr) {
					return;
				}
				// The match uses identity, so only the exact origExpr object is swapped. An equal
				// but distinct node keeps its place.
				if (expr == origExpr) {
					setSubstituteExpression(newExpr);
				} else {
					setSubstituteExpression(expr);
				}
			}
			public void fPost(final Expression expr) throws XQueryException {
			}
		}
		// The local class is instantiated once per outer object and then cast back on each call,
		// so any earlier origExpr and newExpr values are overwritten before the next pass runs.
		if (hookupVisitor == null) {
			hookupVisitor = new HookupVisitor();
		}
		((HookupVisitor)hookupVisitor).setOrigExpr(origExpr);
		((HookupVisitor)hookupVisitor).setNewExpr(newExpr);
		// Assertions check the outcome when enabled: the root is the same object, and newExpr's
		// parent now points to it. Reset afterwards drops the references so the cached visitor
		// does not keep either subtree alive.
		final Expression expr = hookupVisitor.substitute(thisExpr);
			assert (expr == thisExpr)
			&& (newExpr.getParent() == thisExpr);
		((HookupVisitor)hookupVisitor).reset();
	}

}
