/*
 * Gives a term-rewriting layer a uniform view of the XQuery expression tree, and drives repeated
 * rewriting passes over that tree. For each node kind, a tom_is_fun_sym_ method tests the node's
 * getExpressionKind code, sometimes together with a built-in function id, a declaration type or
 * literal text. The tom_get_slot_ methods cast the node and read one child, and the tom_make_
 * methods build a fresh node, casting their arguments to the concrete child types the constructors
 * take. ExpressionList is handled as a cons list through head, tail, cons, append and slice
 * helpers, which build new lists rather than editing old ones. The static isXQM predicates sort
 * expressions into input functions, simple expressions, algebra expressions and constructor parts.
 * substituteAll reruns a namespace-scoped traversal from rootExpr until a pass ends with the
 * exprChanged flag clear; subclasses set that flag through exprChanged() when they rewrite
 * something.
 */
package com.ellefen.xquery.mediator.normalize;

import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.NamespaceScopeVisitor;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AdditiveExpr;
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
import com.ellefen.xquery.expr.TextTest;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.expr.VersionDecl;
import com.ellefen.xquery.mediator.algebra.ExprUtil;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Base substitution visitor providing the Tom term mapping
 * (is_fun_sym / make / get_slot) for XQuery expressions.
 */

class TomBaseSubstitutionVisitor
    extends NamespaceScopeVisitor
{
 private static final Object TOM_EXPRESSION =
 (new String ("E")).intern();
 private static final Object TOM_EXPRESSION_LIST =
 (new String ("L")).intern();
 /**
  * Prefix written into the name of each call that tomCreateBuiltInFunctionCall builds. While it is
  * null, those names keep the prefix StaticContext.createBuiltInFunctionCall gave them. It is set
  * through setBuiltInFunctionCallNamePrefix and stays in force for every later build.
  */
 private String tomBuiltInFunctionCallNamePrefix =  null;
 /**
  * Tree being rewritten. substituteAll seeds it with its input, replaces it when a pass returns a
  * different root, and returns it at the end. Subclasses read it with getRootExpr and may replace
  * it with overrideRootExpr during a pass.
  */
 protected Expression rootExpr = null;

  /**
   * Compares two function symbols, two nulls being equal.
   */

 private static boolean cmpFunSym(Object t1,Object t2) {
  // A null and a non-null symbol compare unequal without equals being called, so a null t1 never
  // throws here. For two non-null symbols the result is t1.equals(t2); for example, two strings
  // "E" are equal, while "E" and "L" are not.
  return (t1 == null && t2 == null)||(t1 != null && t2 != null && t1.equals(t2));
 }



  /**
   * Prepends an element to the list.
   */
 private static ExpressionList addList(ExpressionList l, Expression elt) {
  // Builds a new list, so a cons onto a tail, which is a view of the list it was taken from,
  // leaves that list unchanged.
  ExpressionList list = new DefaultExpressionList(l.size() + 1);
  // The new element goes in first and the old contents follow it, so for elt x and l [a,b] the
  // result is [x,a,b]. The list is sized to l.size()+1 to hold exactly that many entries.
  list.add(elt);
  list.addAll(l);
  return list;
 }


 protected boolean tom_terms_equal_int(int term1, int term2) {
  return term1 == term2;
 }

 /**
  * Calls equals on term1, so term1 must not be null. A null term2 simply compares unequal, as
  * String.equals returns false for null.
  */
 protected boolean tom_terms_equal_String(String term1, String term2) {
  return term1.equals(term2);
 }

 /**
  * A null on either side gives false, so two nulls are unequal here, unlike in cmpFunSym.
  * Otherwise the result is term1.equals(term2).
  */
 protected boolean tom_terms_equal_jtExpression(Object term1, Object term2) {
  return term1!=null && term2!=null && term1.equals(term2);
 }

 /**
  * Unlike the Expression and Map comparisons, this one has no null check, so term1 must be a
  * non-null list. tom_get_slice_ExpressionList relies on this comparison to stop once the
  * remaining list equals its end marker.
  */
 protected boolean tom_terms_equal_jtExpressionList(Object term1, Object term2) {
  return term1.equals(term2);
 }

 /**
  * Same rule as for expressions: a null on either side gives false.
  */
 protected boolean tom_terms_equal_jtMap(Object term1, Object term2) {
  return term1!=null && term2!=null && term1.equals(term2);
 }

 /**
  * Only tells null from non-null, because instanceof is false for null. Every non-null list
  * matches, whether empty or not.
  */
 protected boolean tom_is_fun_sym_ExpressionList(ExpressionList t) {
  return t instanceof ExpressionList;
 }

 /**
  * Reads index 0, so the list must be non-empty. tom_append_list_ExpressionList and
  * isForwardDocumentOrder test for emptiness before calling it.
  */
 protected  Expression tom_get_head_ExpressionList_jtExpressionList(ExpressionList l) {
  return l.get(0);
 }

 /**
  * Drops the first element: [a,b,c] gives [b,c], and [a] gives an empty list. As with the head,
  * the list must be non-empty. The result comes from subList rather than from a copy, which is why
  * addList builds a new list when something is consed onto it.
  */
 protected  ExpressionList tom_get_tail_ExpressionList_jtExpressionList(ExpressionList l) {
  return l.subList(1,l.size());
 }

 protected boolean tom_is_empty_ExpressionList_jtExpressionList(ExpressionList l) {
  return l.isEmpty();
 }

 /**
  * Each call returns a new list, so callers that add to the result never share storage with
  * another empty list.
  */
 protected  ExpressionList tom_empty_list_ExpressionList() { return  new DefaultExpressionList() ; }
 /**
  * The arguments are swapped when forwarded, because addList takes the list first and the element
  * second.
  */
 protected  ExpressionList tom_cons_list_ExpressionList( Expression e,  ExpressionList l) {
  return  addList( l, e) ;
 }

 /**
  * Builds l1 followed by l2 by consing l1's elements onto l2, starting from the last one, into a
  * new list. If either side is empty, the other list is returned untouched.
  * Example: with l1 [a,b] and l2 [c], append([b],[c]) conses b to give [b,c], then a is consed to
  * give [a,b,c]. Recursion depth equals the length of l1.
  */
 protected  ExpressionList tom_append_list_ExpressionList( ExpressionList l1,  ExpressionList l2) { 
  // When either side is empty, the other list object itself is returned rather than a copy, so the
  // result may be identical to an argument.
  if(tom_is_empty_ExpressionList_jtExpressionList(l1)) {
    return l2;
  } else if(tom_is_empty_ExpressionList_jtExpressionList(l2)) {
    return l1;
  } else if(tom_is_empty_ExpressionList_jtExpressionList(tom_get_tail_ExpressionList_jtExpressionList(l1))) {
     // Shortcut for a one-element l1: consing its only element onto l2 gives the same result the
     // general branch below would reach after one more call.
     return tom_cons_list_ExpressionList( tom_get_head_ExpressionList_jtExpressionList(l1),l2);
  } else {
     return tom_cons_list_ExpressionList( tom_get_head_ExpressionList_jtExpressionList(l1),tom_append_list_ExpressionList( tom_get_tail_ExpressionList_jtExpressionList(l1),l2));
  }
}

 /**
  * Collects the elements of begin up to, but not including, the point where the remaining list
  * equals end. Example: with begin [a,b,c] and end [c], [a,b,c] does not equal [c], so a is consed
  * onto slice([b,c],[c]). That call conses b onto slice([c],[c]), which is empty, giving [a,b].
  * end must equal some tail of begin; otherwise the head of an empty list is eventually requested.
  */
 protected  ExpressionList tom_get_slice_ExpressionList( ExpressionList begin, ExpressionList end) { 
  if(tom_terms_equal_jtExpressionList(begin,end)) {
    return tom_empty_list_ExpressionList();
  } else {
     return tom_cons_list_ExpressionList( tom_get_head_ExpressionList_jtExpressionList(begin),tom_get_slice_ExpressionList( tom_get_tail_ExpressionList_jtExpressionList(begin),end));
  }
}

 /**
  * Matches only a null term, so a pattern can test for an absent optional slot. The
  * NullExpressionList matcher below does the same for lists.
  */
 protected boolean tom_is_fun_sym_NullExpr(Expression t) {
  return t== null ;
 }

 protected boolean tom_is_fun_sym_NullExpressionList(ExpressionList t) {
  return t== null ;
 }

 protected  Expression tom_make_QName( String prefix,  String uri,  String localName) { return  new QName( prefix, uri, localName) ; }
 protected  Expression tom_make_AnyItemType() { return  new AnyItemType() ; }
 /**
  * Pattern shared by the kind matchers: instanceof is false for null, so a null term never matches
  * and getExpressionKind is not called on it. Otherwise only the node's kind code decides the
  * match, not its Java class.
  */
 protected boolean tom_is_fun_sym_AtomicType(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.ATOMIC_TYPE ;
 }

 /**
  * Wraps the three strings in a new QName, so the AtomicType slot readers below return the same
  * prefix, URI and local part.
  */
 protected  Expression tom_make_AtomicType( String prefix,  String uri,  String localName) { return  new AtomicType( new QName( prefix, uri, localName)) ; }
 /**
  * Slot readers cast without checking the kind, so they may only be called on a term that the
  * matching tom_is_fun_sym_ method accepted. Any other node type fails with a ClassCastException.
  */
 protected  String tom_get_slot_AtomicType_prefix(Expression t) {
  return ( (AtomicType)t ) .getName().getPrefix();
 }

 protected  String tom_get_slot_AtomicType_localPart(Expression t) {
  return ( (AtomicType)t ) .getName().getLocalPart();
 }

 protected  String tom_get_slot_AtomicType_uri(Expression t) {
  return ( (AtomicType)t ) .getName().getNamespaceURI();
 }

 protected boolean tom_is_fun_sym_Attribute(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.ATTRIBUTE ;
 }

 /**
  * Builders cast their Expression arguments to the concrete types the constructors need. Here name
  * must be a QName and value an AttributeValue, or a ClassCastException is thrown. A null argument
  * passes the cast unchanged.
  */
 protected  Expression tom_make_Attribute( Expression name,  Expression value) { return  new Attribute( (QName)name,  (AttributeValue)value) ; }
 protected  Expression tom_get_slot_Attribute_name(Expression t) {
  return ( (Attribute)t ) .getName();
 }

 protected  Expression tom_get_slot_Attribute_value(Expression t) {
  return ( (Attribute)t ) .getValue();
 }

 protected boolean tom_is_fun_sym_CaseClause(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.CASE_CLAUSE ;
 }

 /**
  * varName must be a VarName and type a SequenceType; the return expression is passed through
  * without a cast.
  */
 protected  Expression tom_make_CaseClause( Expression varName,  Expression type,  Expression returnExpr) { return  new CaseClause( (VarName)varName,  (SequenceType)type, returnExpr) ; }
 protected  Expression tom_get_slot_CaseClause_varName(Expression t) {
  return ( (CaseClause)t ) .getVarName();
 }

 protected  Expression tom_get_slot_CaseClause_sequenceType(Expression t) {
  return ( (CaseClause)t ) .getSequenceType();
 }

 protected  Expression tom_get_slot_CaseClause_returnExpression(Expression t) {
  return ( (CaseClause)t ) .getReturnExpression();
 }

 protected boolean tom_is_fun_sym_CastableExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.CASTABLE_EXPR ;
 }

 protected  Expression tom_make_CastableExpr( Expression expr,  Expression st) { return  new CastableExpr( expr,  (SingleType)st) ; }
 protected  Expression tom_get_slot_CastableExpr_expression(Expression t) {
  return ( (CastableExpr)t ) .getExpression();
 }

 protected  Expression tom_get_slot_CastableExpr_singleType(Expression t) {
  return ( (CastableExpr)t ) .getSingleType();
 }

 protected boolean tom_is_fun_sym_CastExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.CAST_EXPR ;
 }

 protected  Expression tom_make_CastExpr( Expression expr,  Expression st) { return  new CastExpr( expr,  (SingleType)st) ; }
 protected  Expression tom_get_slot_CastExpr_expression(Expression t) {
  return ( (CastExpr)t ) .getExpression();
 }

 protected  Expression tom_get_slot_CastExpr_singleType(Expression t) {
  return ( (CastExpr)t ) .getSingleType();
 }

 /**
  * The attribute name must be a QName. The element builder below passes any Expression through as
  * the name, so only element constructors built here can receive a computed name.
  */
 protected  Expression tom_make_CompAttrConstructor( Expression name,  Expression expr) { return  new CompAttrConstructor( (QName)name, expr) ; }
 /**
  * Variant that also passes a Map to the constructor; the plain builder above does not.
  */
 protected  Expression tom_make_CompAttrConstructor2( Expression name,  Expression expr,  Map uriResolver) { return  new CompAttrConstructor( (QName)name, expr, uriResolver) ; }
 protected boolean tom_is_fun_sym_CompCommentConstructor(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.COMP_COMMENT_CONSTRUCTOR ;
 }

 protected  Expression tom_make_CompCommentConstructor( Expression expr) { return  new CompCommentConstructor( expr) ; }
 protected  Expression tom_get_slot_CompCommentConstructor_expression(Expression t) {
  return ( (CompCommentConstructor)t ) .getExpression();
 }

 protected boolean tom_is_fun_sym_CompDocConstructor(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR ;
 }

 protected  Expression tom_make_CompDocConstructor( Expression expr) { return  new CompDocConstructor( expr) ; }
 protected  Expression tom_get_slot_CompDocConstructor_expression(Expression t) {
  return ( (CompDocConstructor)t ) .getExpression();
 }

 protected  Expression tom_make_CompElemConstructor( Expression name,  Expression expr) { return  new CompElemConstructor( name, expr) ; }
 protected  Expression tom_make_CompElemConstructor2( Expression name,  Expression expr,  Map uriResolver) { return  new CompElemConstructor( name, expr, uriResolver) ; }
 protected  Expression tom_make_CompNCName( String name) { return  new CompNCName( name) ; }
 protected boolean tom_is_fun_sym_CompPIConstructor(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.COMP_PI_CONSTRUCTOR ;
 }

 protected  Expression tom_make_CompPIConstructor( Expression name,  Expression value) { return  new CompPIConstructor( name, value) ; }
 protected  Expression tom_get_slot_CompPIConstructor_target(Expression t) {
  return ( (CompPIConstructor)t ) .getPITarget();
 }

 protected  Expression tom_get_slot_CompPIConstructor_characters(Expression t) {
  return ( (CompPIConstructor)t ) .getCharacters();
 }

 protected  Expression tom_make_CompTextConstructor( Expression expr) { return  new CompTextConstructor( expr) ; }
 protected boolean tom_is_fun_sym_ContextItemExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.CONTEXT_ITEM_EXPR ;
 }

 protected  Expression tom_make_ContextItemExpr() { return  new ContextItemExpr() ; }
 protected  Expression tom_make_DirCommentConstructor( String content) { return  new DirCommentConstructor( content) ; }
 /**
  * This builder takes no map. DirElemConstructor2 matches the same node kind, and its builder adds
  * the map. A rewrite that matches DirElemConstructor2 can therefore rebuild the node with the
  * namespace context it read from the nscontext slot.
  */
 protected  Expression tom_make_DirElemConstructor( Expression generalName,  ExpressionList attrs,  ExpressionList content) { return  new DirElemConstructor( (QName)generalName, attrs, content) ; }
 protected boolean tom_is_fun_sym_DirElemConstructor2(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR ;
 }

 protected  Expression tom_make_DirElemConstructor2( Expression generalName,  ExpressionList attrs,  ExpressionList content,  Map uriResolver) { return  new DirElemConstructor( (QName)generalName, attrs, content, uriResolver) ; }
 protected  Expression tom_get_slot_DirElemConstructor2_name(Expression t) {
  return ( (DirElemConstructor)t ) .getName();
 }

 protected  ExpressionList tom_get_slot_DirElemConstructor2_attributes(Expression t) {
  return ( (DirElemConstructor)t ) .getAttributes();
 }

 protected  ExpressionList tom_get_slot_DirElemConstructor2_content(Expression t) {
  return ( (DirElemConstructor)t ) .getContent();
 }

 /**
  * Returns the namespace map held by the node, which is the one value a rebuild needs besides the
  * name, attributes and content.
  */
 protected  Map tom_get_slot_DirElemConstructor2_nscontext(Expression t) {
  return ( (DirElemConstructor)t ) .getNsContext();
 }

 protected  Expression tom_make_DirPIConstructor( String string,  String string1) { return  new DirPIConstructor( string, string1) ; }
 protected boolean tom_is_fun_sym_IfExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.IF_EXPR ;
 }

 protected  Expression tom_make_IfExpr( Expression ifExpr,  Expression thenExpr,  Expression elseExpr) { return  new IfExpr( ifExpr, thenExpr, elseExpr) ; }
 protected  Expression tom_get_slot_IfExpr_ifExpression(Expression t) {
  return ( (IfExpr)t ) .getIfExpression();
 }

 protected  Expression tom_get_slot_IfExpr_thenExpression(Expression t) {
  return ( (IfExpr)t ) .getThenExpression();
 }

 protected  Expression tom_get_slot_IfExpr_elseExpression(Expression t) {
  return ( (IfExpr)t ) .getElseExpression();
 }

 protected boolean tom_is_fun_sym_InstanceofExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.INSTANCEOF_EXPR ;
 }

 protected  Expression tom_make_InstanceofExpr( Expression expr,  Expression type) { return  new InstanceofExpr( expr,  (SequenceType)type) ; }
 protected  Expression tom_get_slot_InstanceofExpr_expression(Expression t) {
  return ( (InstanceofExpr)t ) .getExpression();
 }

 protected  Expression tom_get_slot_InstanceofExpr_sequenceType(Expression t) {
  return ( (InstanceofExpr)t ) .getSequenceType();
 }

 protected  Expression tom_make_AnyKindTest() { return  new AnyKindTest() ; }
 /**
  * Both the name and the type must be QName instances.
  */
 protected  Expression tom_make_AttributeTest( Expression name,  Expression type) { return  new AttributeTest( (QName)name, (QName)type) ; }
 protected  Expression tom_make_CommentTest() { return  new CommentTest() ; }
 /**
  * The argument must be an ElementTest, such as one returned by tom_make_ElementTest.
  */
 protected  Expression tom_make_DocumentTest( Expression elmntTest) { return  new DocumentTest( (ElementTest)elmntTest) ; }
 /**
  * The int flag becomes a boolean by comparison with 1: nillable 1 gives true, while 0, 2 or -1
  * all give false.
  */
 protected  Expression tom_make_ElementTest( Expression name,  Expression type,  int nillable) { return  new ElementTest( (QName)name, (QName)type, (nillable==1)) ; }
 protected  Expression tom_make_PITest( String target) { return  new PITest( target) ; }
 protected  Expression tom_make_TextTest() { return  new TextTest() ; }
 protected boolean tom_is_fun_sym_AdditiveExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.ADDITIVE_EXPR ;
 }

 /**
  * The operator is an int code taken as is. The comparison, intersect/except and multiplicative
  * builders have the same shape; the or, range, union and and builders take no operator.
  */
 protected  Expression tom_make_AdditiveExpr( Expression leftHandSide,  int operator,  Expression rightHandSide) { return  new AdditiveExpr( leftHandSide, operator, rightHandSide) ; }
 protected  Expression tom_get_slot_AdditiveExpr_leftHandSide(Expression t) {
  return ( (AdditiveExpr)t ) .getLeftHandSide();
 }

 /**
  * Returns the raw int operator code stored in the node; a rebuild passes it back unchanged to
  * tom_make_AdditiveExpr.
  */
 protected  int tom_get_slot_AdditiveExpr_operator(Expression t) {
  return ( (AdditiveExpr)t ) .getOperator();
 }

 protected  Expression tom_get_slot_AdditiveExpr_rightHandSide(Expression t) {
  return ( (AdditiveExpr)t ) .getRightHandSide();
 }

 protected boolean tom_is_fun_sym_ComparisonExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.COMPARISON_EXPR ;
 }

 protected  Expression tom_make_ComparisonExpr( Expression leftHandSide,  int operator,  Expression rightHandSide) { return  new ComparisonExpr( leftHandSide, operator, rightHandSide) ; }
 protected  Expression tom_get_slot_ComparisonExpr_leftHandSide(Expression t) {
  return ( (ComparisonExpr)t ) .getLeftHandSide();
 }

 protected  int tom_get_slot_ComparisonExpr_operator(Expression t) {
  return ( (ComparisonExpr)t ) .getOperator();
 }

 protected  Expression tom_get_slot_ComparisonExpr_rightHandSide(Expression t) {
  return ( (ComparisonExpr)t ) .getRightHandSide();
 }

 protected boolean tom_is_fun_sym_IntersectExceptExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.INTERSECT_EXCEPT_EXPR ;
 }

 protected  Expression tom_make_IntersectExceptExpr( Expression leftHandSide,  int operator,  Expression rightHandSide) { return  new IntersectExceptExpr( leftHandSide, operator, rightHandSide) ; }
 protected  Expression tom_get_slot_IntersectExceptExpr_leftHandSide(Expression t) {
  return ( (IntersectExceptExpr)t ) .getLeftHandSide();
 }

 protected  int tom_get_slot_IntersectExceptExpr_operator(Expression t) {
  return ( (IntersectExceptExpr)t ) .getOperator();
 }

 protected  Expression tom_get_slot_IntersectExceptExpr_rightHandSide(Expression t) {
  return ( (IntersectExceptExpr)t ) .getRightHandSide();
 }

 protected boolean tom_is_fun_sym_MultiplicativeExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.MULTIPLICATIVE_EXPR ;
 }

 protected  Expression tom_make_MultiplicativeExpr( Expression leftHandSide,  int operator,  Expression rightHandSide) { return  new MultiplicativeExpr( leftHandSide, operator, rightHandSide) ; }
 protected  Expression tom_get_slot_MultiplicativeExpr_leftHandSide(Expression t) {
  return ( (MultiplicativeExpr)t ) .getLeftHandSide();
 }

 protected  int tom_get_slot_MultiplicativeExpr_operator(Expression t) {
  return ( (MultiplicativeExpr)t ) .getOperator();
 }

 protected  Expression tom_get_slot_MultiplicativeExpr_rightHandSide(Expression t) {
  return ( (MultiplicativeExpr)t ) .getRightHandSide();
 }

 protected boolean tom_is_fun_sym_OrExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.OR_EXPR ;
 }

 protected  Expression tom_make_OrExpr( Expression leftHandSide,  Expression rightHandSide) { return  new OrExpr( leftHandSide, rightHandSide) ; }
 protected  Expression tom_get_slot_OrExpr_leftHandSide(Expression t) {
  return ( (OrExpr)t ) .getLeftHandSide();
 }

 protected  Expression tom_get_slot_OrExpr_rightHandSide(Expression t) {
  return ( (OrExpr)t ) .getRightHandSide();
 }

 protected boolean tom_is_fun_sym_RangeExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.RANGE_EXPR ;
 }

 protected  Expression tom_make_RangeExpr( Expression leftHandSide,  Expression rightHandSide) { return  new RangeExpr( leftHandSide, rightHandSide) ; }
 protected  Expression tom_get_slot_RangeExpr_leftHandSide(Expression t) {
  return ( (RangeExpr)t ) .getLeftHandSide();
 }

 protected  Expression tom_get_slot_RangeExpr_rightHandSide(Expression t) {
  return ( (RangeExpr)t ) .getRightHandSide();
 }

 protected boolean tom_is_fun_sym_UnionExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.UNION_EXPR ;
 }

 protected  Expression tom_make_UnionExpr( Expression leftHandSide,  Expression rightHandSide) { return  new UnionExpr( leftHandSide, rightHandSide) ; }
 protected  Expression tom_get_slot_UnionExpr_leftHandSide(Expression t) {
  return ( (UnionExpr)t ) .getLeftHandSide();
 }

 protected  Expression tom_get_slot_UnionExpr_rightHandSide(Expression t) {
  return ( (UnionExpr)t ) .getRightHandSide();
 }

 /**
  * version must be a VersionDecl and prolog a Prolog; the body may be any expression.
  */
 protected  Expression tom_make_MainModule( Expression version,  Expression prolog,  Expression bodyExpr) { return  new MainModule( (VersionDecl)version, (Prolog)prolog, bodyExpr) ; }
 protected  Expression tom_make_NameTest( Expression name) { return  new NameTest( (QName)name) ; }
 protected boolean tom_is_fun_sym_AttributeValue(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.ATTRIBUTE_VALUE ;
 }

 /**
  * The type code and the content list are passed through unchanged. The AttrCharContent builder
  * further down takes the same kind of int type code for its characters.
  */
 protected  Expression tom_make_AttributeValue( int type,  ExpressionList content) { return  new AttributeValue( type, content) ; }
 protected  int tom_get_slot_AttributeValue_type(Expression t) {
  return ( (AttributeValue)t ) .getType();
 }

 protected  ExpressionList tom_get_slot_AttributeValue_content(Expression t) {
  return ( (AttributeValue)t ) .getContent();
 }

 /**
  * name must be a QName and returnType a SequenceType; the parameter list is passed as given.
  */
 protected  Expression tom_make_FunctionDecl( Expression name,  ExpressionList paramList,  Expression returnType, Expression bodyExpr) { return  new FunctionDecl( (QName)name, paramList, (SequenceType)returnType, bodyExpr) ; }
 protected boolean tom_is_fun_sym_FilterExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FILTER_EXPR ;
 }

 protected  Expression tom_make_FilterExpr( Expression expr,  ExpressionList predicates) { return  new FilterExpr( expr,  predicates) ; }
 protected  Expression tom_get_slot_FilterExpr_expression(Expression t) {
  return ( (FilterExpr)t ) .getExpression();
 }

 protected  ExpressionList tom_get_slot_FilterExpr_predicates(Expression t) {
  return ( (FilterExpr)t ) .getPredicates();
 }

 protected boolean tom_is_fun_sym_OrderSpec(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.ORDER_SPEC ;
 }

 /**
  * The collation must be a Literal. order and empty are int codes passed straight to OrderSpec,
  * and the matching slot readers return them unchanged.
  */
 protected  Expression tom_make_OrderSpec( Expression expression,  int order,  int empty,  Expression collation) { return  new OrderSpec( expression, order, empty,  (Literal)collation) ; }
 protected  Expression tom_get_slot_OrderSpec_expression(Expression t) {
  return ( (OrderSpec)t ) .getExpression();
 }

 protected  int tom_get_slot_OrderSpec_order(Expression t) {
  return ( (OrderSpec)t ) .getOrder();
 }

 protected  int tom_get_slot_OrderSpec_emptyOrder(Expression t) {
  return ( (OrderSpec)t ) .getEmptyOrder();
 }

 protected  Expression tom_get_slot_OrderSpec_collation(Expression t) {
  return ( (OrderSpec)t ) .getCollation();
 }

 protected  Expression tom_make_Param( Expression varName,  Expression type) { return  new Param( (VarName)varName, (SequenceType)type) ; }
 protected boolean tom_is_fun_sym_AttrCharContent(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.ATTR_CHAR_CONTENT ;
 }

 protected  Expression tom_make_AttrCharContent( int type,  String characters) { return  new AttrCharContent( type, characters) ; }
 protected  int tom_get_slot_AttrCharContent_type(Expression t) {
  return ( (AttrCharContent)t ) .getType();
 }

 protected  String tom_get_slot_AttrCharContent_characters(Expression t) {
  return ( (AttrCharContent)t ) .getCharacters();
 }

 protected boolean tom_is_fun_sym_ElementCharContent(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.ELEMENT_CHAR_CONTENT ;
 }

 protected  Expression tom_make_ElementCharContent( String characters) { return  new ElementCharContent( characters) ; }
 protected  String tom_get_slot_ElementCharContent_characters(Expression t) {
  return ( (ElementCharContent)t ) .getCharacters();
 }

 /**
  * Wraps a list in an Expr node; the EmptyExpr matcher below recognises the case where that list
  * has no elements.
  */
 protected  Expression tom_make_Expr( ExpressionList list) { return  new Expr( list) ; }
 protected boolean tom_is_fun_sym_EmptyExpr(Expression t) {
  // Both the kind and the size are checked, so an Expr with one or more items does not match. The
  // cast runs only after the kind test has passed, because && stops at the first false operand.
  return t instanceof Expression &&(t).getExpressionKind() == Expression.EXPR && ( (Expr)t ) .getSequence().size() == 0;
 }

 /**
  * Builds a new Expr over a new empty list, so the result is accepted by tom_is_fun_sym_EmptyExpr.
  */
 protected  Expression tom_make_EmptyExpr() { return  new Expr( (ExpressionList) new DefaultExpressionList()) ; }
 /**
  * order 1 becomes true and any other value false, as with the ElementTest and SingleType flags.
  */
 protected  Expression tom_make_OrderByClause( int order,  ExpressionList specs) { return  new OrderByClause((order==1), specs) ; }
 protected boolean tom_is_fun_sym_QuantifiedExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.QUANTIFIED_EXPR ;
 }

 protected  Expression tom_make_QuantifiedExpr( int type,  ExpressionList list,  Expression expr) { return  new QuantifiedExpr( type, list, expr) ; }
 protected  int tom_get_slot_QuantifiedExpr_type(Expression t) {
  return ( (QuantifiedExpr)t ) .getType();
 }

 /**
  * Returns the binding list held by the quantified node itself; no copy is made here.
  */
 protected  ExpressionList tom_get_slot_QuantifiedExpr_variables(Expression t) {
  return ( (QuantifiedExpr)t ) .getVariables();
 }

 protected  Expression tom_get_slot_QuantifiedExpr_satisfiesExpression(Expression t) {
  return ( (QuantifiedExpr)t ) .getSatisfiesExpression();
 }

 protected boolean tom_is_fun_sym_TypeswitchExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.TYPESWITCH_EXPR ;
 }

 /**
  * typeVarName must be a VarName; the default variable slot reader returns the same field.
  */
 protected  Expression tom_make_TypeswitchExpr( Expression typeSwitchExpr,  ExpressionList cases,  Expression typeVarName,  Expression defaultReturnExpr) { return  new TypeswitchExpr( typeSwitchExpr, cases, (VarName)typeVarName, defaultReturnExpr) ; }
 protected  Expression tom_get_slot_TypeswitchExpr_typeswitchExpression(Expression t) {
  return ( (TypeswitchExpr)t ) .getTypeswitchExpression();
 }

 protected  ExpressionList tom_get_slot_TypeswitchExpr_caseClauses(Expression t) {
  return ( (TypeswitchExpr)t ) .getCaseClauses();
 }

 protected  Expression tom_get_slot_TypeswitchExpr_defaultVarName(Expression t) {
  return ( (TypeswitchExpr)t ) .getDefaultVarName();
 }

 protected  Expression tom_get_slot_TypeswitchExpr_defaultReturnExpression(Expression t) {
  return ( (TypeswitchExpr)t ) .getDefaultReturnExpression();
 }

 protected boolean tom_is_fun_sym_SequenceType(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.SEQUENCE_TYPE ;
 }

 protected  Expression tom_make_SequenceType( int occurrenceIndicator,  Expression itemType) { return  new SequenceType( occurrenceIndicator, itemType) ; }
 protected  int tom_get_slot_SequenceType_occurrenceIndicator(Expression t) {
  return ( (SequenceType)t ) .getOccurrenceIndicator();
 }

 protected  Expression tom_get_slot_SequenceType_itemType(Expression t) {
  return ( (SequenceType)t ) .getItemType();
 }

 /**
  * canBeEmpty 1 gives true and any other value false; typeName must be an AtomicType.
  */
 protected  Expression tom_make_SingleType( Expression typeName,  int canBeEmpty) { return  new SingleType( (AtomicType)typeName, (canBeEmpty==1)) ; }
 protected boolean tom_is_fun_sym_TreatExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.TREAT_EXPR ;
 }

 protected  Expression tom_make_TreatExpr( Expression expr,  Expression type) { return  new TreatExpr( expr,  (SequenceType)type) ; }
 protected  Expression tom_get_slot_TreatExpr_expression(Expression t) {
  return ( (TreatExpr)t ) .getExpression();
 }

 protected  Expression tom_get_slot_TreatExpr_sequenceType(Expression t) {
  return ( (TreatExpr)t ) .getSequenceType();
 }

 protected boolean tom_is_fun_sym_UnaryExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.UNARY_EXPR ;
 }

 protected  Expression tom_make_UnaryExpr( int operator,  Expression expression) { return  new UnaryExpr( operator, expression) ; }
 protected  int tom_get_slot_UnaryExpr_operator(Expression t) {
  return ( (UnaryExpr)t ) .getOperator();
 }

 protected  Expression tom_get_slot_UnaryExpr_expression(Expression t) {
  return ( (UnaryExpr)t ) .getExpression();
 }

 protected boolean tom_is_fun_sym_VarDecl(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.VAR_DECL ;
 }

 /**
  * name must be a QName and decl a SequenceType. type is the declaration kind that the ForVar and
  * LetVar matchers below compare with VarDecl.FOR and VarDecl.LET.
  */
 protected  Expression tom_make_VarDecl( int type,  Expression name,  Expression decl,  Expression value) { return  new VarDecl( type, (QName)name, (SequenceType)decl, value) ; }
 protected  int tom_get_slot_VarDecl_type(Expression t) {
  return ( (VarDecl)t ) .getType();
 }

 protected  Expression tom_get_slot_VarDecl_name(Expression t) {
  return ( (VarDecl)t ) .getName();
 }

 protected  Expression tom_get_slot_VarDecl_typeDeclaration(Expression t) {
  return ( (VarDecl)t ) .getTypeDeclaration();
 }

 protected  Expression tom_get_slot_VarDecl_expression(Expression t) {
  return ( (VarDecl)t ) .getExpression();
 }

 protected boolean tom_is_fun_sym_AxisStep(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.AXIS_STEP ;
 }

 /**
  * The axis is an int code; isForwardDocumentOrder reads it back through
  * tom_get_slot_AxisStep_axis.
  */
 protected  Expression tom_make_AxisStep( int axis,  Expression test,  ExpressionList predicates) { return  new AxisStep( axis, test, predicates) ; }
 protected  int tom_get_slot_AxisStep_axis(Expression t) {
  return ( (AxisStep)t ) .getAxis();
 }

 protected  Expression tom_get_slot_AxisStep_nodeTest(Expression t) {
  return ( (AxisStep)t ) .getNodeTest();
 }

 protected  ExpressionList tom_get_slot_AxisStep_predicates(Expression t) {
  return ( (AxisStep)t ) .getPredicates();
 }

 protected boolean tom_is_fun_sym_PathExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.PATH_EXPR ;
 }

 protected  Expression tom_make_PathExpr( ExpressionList steps) { return  new PathExpr( steps) ; }
 protected  ExpressionList tom_get_slot_PathExpr_steps(Expression t) {
  return ( (PathExpr)t ) .getSteps();
 }

 protected boolean tom_is_fun_sym_FLWORExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FLWOR_EXPR ;
 }

 /**
  * orderBy must be an OrderByClause; a null orderBy passes the cast unchanged.
  */
 protected  Expression tom_make_FLWORExpr( ExpressionList forAndLet,  Expression where,  Expression orderBy,  Expression returnExpr) { return  new FLWORExpr( forAndLet, where, (OrderByClause)orderBy, returnExpr) ; }
 /**
  * The for and let bindings come back as one list, the same shape tom_make_FLWORExpr takes as its
  * first argument.
  */
 protected  ExpressionList tom_get_slot_FLWORExpr_vars(Expression t) {
  return ( (FLWORExpr)t ) .getVariables();
 }

 protected  Expression tom_get_slot_FLWORExpr_whereExpr(Expression t) {
  return ( (FLWORExpr)t ) .getWhereClause();
 }

 protected  Expression tom_get_slot_FLWORExpr_orderby(Expression t) {
  return ( (FLWORExpr)t ) .getOrderByClause();
 }

 protected  Expression tom_get_slot_FLWORExpr_returnExpr(Expression t) {
  return ( (FLWORExpr)t ) .getReturnExpression();
 }

 protected boolean tom_is_fun_sym_VarName(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.VAR_NAME ;
 }

 protected  Expression tom_make_VarName( Expression name) { return  new VarName( (QName)name) ; }
 protected  Expression tom_get_slot_VarName_name(Expression t) {
  return ( (VarName)t ) .getName();
 }

 /**
  * Accepts exactly the same nodes as tom_is_fun_sym_VarName. The two differ only in the slot they
  * expose: the name for VarName, the declaration for DeclVarName.
  */
 protected boolean tom_is_fun_sym_DeclVarName(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.VAR_NAME ;
 }

 /**
  * Builds the variable reference from the declaration itself through createVarName, so decl must
  * be a VarDecl.
  */
 protected  Expression tom_make_DeclVarName( Expression decl) { return  ( (VarDecl)decl ) .createVarName() ; }
 protected  Expression tom_get_slot_DeclVarName_decl(Expression t) {
  // Reads the declaration that the variable reference points to; tom_make_DeclVarName goes the
  // other way.
  return ( (VarName)t ) .getVariableDeclaration();
 }

 protected boolean tom_is_fun_sym_ForVar(Expression t) {
  // Matches every FOR declaration, typed or not. ForVarUntyped also requires a null type
  // declaration, so an untyped FOR declaration matches both matchers.
  return t instanceof Expression &&(t).getExpressionKind() == Expression.VAR_DECL && ( (VarDecl)t ) .getType()==VarDecl.FOR;
 }

 /**
  * Uses the three-argument VarDecl constructor, which is given no type declaration; the
  * ForVarUntyped builder below builds the node the same way.
  */
 protected  Expression tom_make_ForVar( Expression varName,  Expression expr) { return  new VarDecl( VarDecl.FOR, (QName)varName, expr) ; }
 protected  Expression tom_get_slot_ForVar_name(Expression t) {
  return ( (VarDecl)t ) .getName();
 }

 protected  Expression tom_get_slot_ForVar_expr(Expression t) {
  return ( (VarDecl)t ) .getExpression();
 }

 protected boolean tom_is_fun_sym_ForVarUntyped(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.VAR_DECL && ( (VarDecl)t ) .getType()==VarDecl.FOR && ( (VarDecl)t ) .getTypeDeclaration() == null;
 }

 protected  Expression tom_make_ForVarUntyped( Expression varName,  Expression expr) { return  new VarDecl( VarDecl.FOR, (QName)varName, expr) ; }
 protected  Expression tom_get_slot_ForVarUntyped_name(Expression t) {
  return ( (VarDecl)t ) .getName();
 }

 protected  Expression tom_get_slot_ForVarUntyped_expr(Expression t) {
  return ( (VarDecl)t ) .getExpression();
 }

 protected boolean tom_is_fun_sym_LetVar(Expression t) {
  // Same split as for FOR: LetVar accepts any LET declaration, while LetVarUntyped accepts only
  // those whose type declaration is null.
  return t instanceof Expression &&(t).getExpressionKind() == Expression.VAR_DECL && ( (VarDecl)t ) .getType()==VarDecl.LET;
 }

 protected  Expression tom_make_LetVar( Expression varName,  Expression expr) { return  new VarDecl( VarDecl.LET, (QName)varName, expr) ; }
 protected  Expression tom_get_slot_LetVar_name(Expression t) {
  return ( (VarDecl)t ) .getName();
 }

 protected  Expression tom_get_slot_LetVar_expr(Expression t) {
  return ( (VarDecl)t ) .getExpression();
 }

 protected boolean tom_is_fun_sym_LetVarUntyped(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.VAR_DECL && ( (VarDecl)t ) .getType()==VarDecl.LET && ( (VarDecl)t ) .getTypeDeclaration() == null;
 }

 protected  Expression tom_make_LetVarUntyped( Expression varName,  Expression expr) { return  new VarDecl( VarDecl.LET, (QName)varName, expr) ; }
 protected  Expression tom_get_slot_LetVarUntyped_name(Expression t) {
  return ( (VarDecl)t ) .getName();
 }

 protected  Expression tom_get_slot_LetVarUntyped_expr(Expression t) {
  return ( (VarDecl)t ) .getExpression();
 }

 protected boolean tom_is_fun_sym_AndExpr(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.AND_EXPR ;
 }

 protected  Expression tom_make_AndExpr( Expression leftHandSide,  Expression rightHandSide) { return  new AndExpr( leftHandSide, rightHandSide) ; }
 protected  Expression tom_get_slot_AndExpr_lhs(Expression t) {
  return ( (AndExpr)t ) .getLeftHandSide();
 }

 protected  Expression tom_get_slot_AndExpr_rhs(Expression t) {
  return ( (AndExpr)t ) .getRightHandSide();
 }

 protected boolean tom_is_fun_sym_Literal(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.LITERAL ;
 }

 protected  Expression tom_make_Literal( int type,  String characters) { return  new Literal( type, characters) ; }
 protected  int tom_get_slot_Literal_type(Expression t) {
  return ( (Literal)t ) .getType();
 }

 protected  String tom_get_slot_Literal_characters(Expression t) {
  return ( (Literal)t ) .getCharacters();
 }

 /**
  * Always tags the literal as Literal.INTEGER; the characters are stored as given, without being
  * parsed.
  */
 protected  Expression tom_make_LiteralInteger( String value) { return  new Literal( Literal.INTEGER, value) ; }
 protected boolean tom_is_fun_sym_LiteralString(Expression t) {
  // Checks the literal's type code, not its text. A string literal "1" matches here, while an
  // integer literal 1 does not.
  return t instanceof Expression &&(t).getExpressionKind() == Expression.LITERAL && ( (Literal)t ) .getType()==Literal.STRING;
 }

 protected  Expression tom_make_LiteralString( String value) { return  new Literal( Literal.STRING, value) ; }
 /**
  * Returns the same value as tom_get_slot_Literal_characters; only the matcher adds the string
  * type test.
  */
 protected  String tom_get_slot_LiteralString_value(Expression t) {
  return ( (Literal)t ) .getCharacters();
 }

 protected boolean tom_is_fun_sym_FunctionCall(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL ;
 }

 protected  Expression tom_make_FunctionCall( Expression name,  ExpressionList args) { return  new FunctionCall( (QName)name, args) ; }
 protected  Expression tom_get_slot_FunctionCall_name(Expression t) {
  return ( (FunctionCall)t ) .getName();
 }

 protected  ExpressionList tom_get_slot_FunctionCall_args(Expression t) {
  return ( (FunctionCall)t ) .getArguments();
 }

 /**
  * Narrows the FunctionCall matcher to calls whose isContextItemFunction returns true; its only
  * slot is the argument list.
  */
 protected boolean tom_is_fun_sym_ContextItemFunctionCall(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL &&  ( (FunctionCall)t ) .isContextItemFunction();
 }

 protected  ExpressionList tom_get_slot_ContextItemFunctionCall_args(Expression t) {
  return ( (FunctionCall)t ) .getArguments();
 }

 /**
   * Set built-in function call name prefix.
   */
 protected  void setBuiltInFunctionCallNamePrefix( String namePrefix) { tomBuiltInFunctionCallNamePrefix = namePrefix; }
 /**
   * Create built-in function call with changed function name prefix.
   */
 protected  FunctionCall tomCreateBuiltInFunctionCall( int functionId,
 		ExpressionList args) { 
  // StaticContext builds the call. If a prefix has been set, it is then written into that call's
  // own name object, so every call built through this method carries the configured prefix.
  FunctionCall f
   = StaticContext.createBuiltInFunctionCall(functionId, args);
  if(tomBuiltInFunctionCallNamePrefix != null)
   f.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
  return f; }
 protected boolean tom_is_fun_sym_FnAvg(Expression t) {
  // Built-in matchers require both the FUNCTION_CALL kind and the exact id from
  // getBuiltInFunction. The plain FunctionCall matcher therefore accepts every term this one
  // accepts, and more.
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_AVG;
 }

 /**
  * Wraps the single argument in a one-element list and builds through
  * tomCreateBuiltInFunctionCall, so the configured name prefix applies.
  */
 protected  Expression tom_make_FnAvg( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_AVG, DefaultExpressionList.create(arg)) ; }
 protected  Expression tom_get_slot_FnAvg_arg(Expression t) {
  // Reads argument 0 without a size check; the same holds for each single-argument built-in slot
  // reader below.
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected boolean tom_is_fun_sym_FnMin(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_MIN;
 }

 protected  Expression tom_make_FnMin( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_MIN, DefaultExpressionList.create(arg)) ; }
 protected  Expression tom_get_slot_FnMin_arg(Expression t) {
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected boolean tom_is_fun_sym_FnMax(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_MAX;
 }

 protected  Expression tom_make_FnMax( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_MAX, DefaultExpressionList.create(arg)) ; }
 protected  Expression tom_get_slot_FnMax_arg(Expression t) {
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected boolean tom_is_fun_sym_FnTrue(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_TRUE;
 }

 /**
  * Zero-argument built-ins pass an empty list here, while FnLast and FnPosition below pass null as
  * the argument list instead.
  */
 protected  Expression tom_make_FnTrue() { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_TRUE,  (ExpressionList) new DefaultExpressionList()) ; }
 protected boolean tom_is_fun_sym_FnFalse(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_FALSE;
 }

 protected  Expression tom_make_FnFalse() { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_FALSE,  (ExpressionList) new DefaultExpressionList()) ; }
 protected boolean tom_is_fun_sym_FnBoolean(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_BOOLEAN;
 }

 protected  Expression tom_make_FnBoolean( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_BOOLEAN, DefaultExpressionList.create(arg)) ; }
 protected  Expression tom_get_slot_FnBoolean_arg(Expression t) {
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected boolean tom_is_fun_sym_FnCount(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_COUNT;
 }

 protected  Expression tom_make_FnCount( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_COUNT, DefaultExpressionList.create(arg)) ; }
 protected  Expression tom_get_slot_FnCount_arg(Expression t) {
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected  Expression tom_make_FnConcat( Expression string0,  Expression string1) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_CONCAT, DefaultExpressionList.create(string0, string1)) ; }
 protected  Expression tom_make_FnContains( Expression string0,  Expression string1) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_CONTAINS, DefaultExpressionList.create(string0, string1)) ; }
 protected boolean tom_is_fun_sym_FnDistinctValues(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_DISTINCT_VALUES;
 }

 protected  Expression tom_make_FnDistinctValues( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_DISTINCT_VALUES, DefaultExpressionList.create(arg)) ; }
 protected  Expression tom_get_slot_FnDistinctValues_arg(Expression t) {
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected boolean tom_is_fun_sym_FnData(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_DATA;
 }

 protected  Expression tom_make_FnData( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_DATA, DefaultExpressionList.create(arg)) ; }
 protected  Expression tom_get_slot_FnData_arg(Expression t) {
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected  Expression tom_make_FnEmpty( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_EMPTY, DefaultExpressionList.create(arg)) ; }
 protected  Expression tom_make_FnExists( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_EXISTS, DefaultExpressionList.create(arg)) ; }
 /**
  * Passes null rather than an empty list as the argument list.
  */
 protected  Expression tom_make_FnLast() { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_LAST, null) ; }
 protected  Expression tom_make_FnLocalName( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_LOCAL_NAME, DefaultExpressionList.create(arg)) ; }
 protected  Expression tom_make_FnName( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_NAME, DefaultExpressionList.create(arg)) ; }
 protected  Expression tom_make_FnNamespaceURI( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_NAMESPACE_URI, DefaultExpressionList.create(arg)) ; }
 protected boolean tom_is_fun_sym_FnNodeName(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_NODE_NAME;
 }

 protected  Expression tom_make_FnNodeName( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_NODE_NAME, DefaultExpressionList.create(arg)) ; }
 protected  Expression tom_get_slot_FnNodeName_arg(Expression t) {
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected boolean tom_is_fun_sym_FnPosition(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_POSITION;
 }

 /**
  * Same null argument list as FnLast.
  */
 protected  Expression tom_make_FnPosition() { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_POSITION, null) ; }
 protected  Expression tom_make_FnRoot( Expression node) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_ROOT, DefaultExpressionList.create(node)) ; }
 protected  Expression tom_make_FnStringJoin( Expression nodes,  Expression sep) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_STRING_JOIN, DefaultExpressionList.create(nodes, sep)) ; }
 protected boolean tom_is_fun_sym_FnStringLength(Expression t) {
  return t instanceof Expression &&t != null &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_STRING_LENGTH;
 }

 protected  Expression tom_make_FnStringLength( Expression arg1) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_STRING_LENGTH, DefaultExpressionList.create(arg1)) ; }
 protected  Expression tom_get_slot_FnStringLength_arg1(Expression t) {
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected  Expression tom_make_FnSubStringAfter( Expression source,  Expression search) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_SUBSTRING_AFTER, DefaultExpressionList.create(source,search)) ; }
 protected  Expression tom_make_FnSubStringBefore( Expression source,  Expression search) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_SUBSTRING_BEFORE, DefaultExpressionList.create(source,search)) ; }
 protected  Expression tom_make_XsDouble( Expression string) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.XS_DOUBLE, DefaultExpressionList.create(string)) ; }
 protected boolean tom_is_fun_sym_XsString(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.XS_STRING;
 }

 protected  Expression tom_make_XsString( Expression string) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.XS_STRING, DefaultExpressionList.create(string)) ; }
 protected  Expression tom_get_slot_XsString_arg(Expression t) {
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected boolean tom_is_fun_sym_XsQName(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.XS_QNAME;
 }

 /**
  * XsQName has a matcher and a slot reader but no builder.
  */
 protected  Expression tom_get_slot_XsQName_arg(Expression t) {
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected  Expression tom_make_XsUntypedAtomic( Expression string) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.XS_UNTYPEDATOMIC, DefaultExpressionList.create(string)) ; }
 protected boolean tom_is_fun_sym_FnNot(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_NOT;
 }

 protected  Expression tom_make_FnNot( Expression arg) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_NOT, DefaultExpressionList.create(arg)) ; }
 protected  Expression tom_get_slot_FnNot_arg(Expression t) {
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected boolean tom_is_fun_sym_FnQName(Expression t) {
  return t instanceof Expression &&(t).getExpressionKind() == Expression.FUNCTION_CALL && ( (FunctionCall)t ) .getBuiltInFunction() == BuiltInFunctions.FN_QNAME;
 }

 protected  Expression tom_make_FnQName( Expression arg1,  Expression arg2) { return  tomCreateBuiltInFunctionCall( BuiltInFunctions.FN_QNAME, DefaultExpressionList.create(arg1,arg2)) ; }
 protected  Expression tom_get_slot_FnQName_arg1(Expression t) {
  return ( (FunctionCall)t ) .getArguments().get(0);
 }

 protected  Expression tom_get_slot_FnQName_arg2(Expression t) {
  // Reads the second argument at index 1, so the call must have at least two arguments.
  return ( (FunctionCall)t ) .getArguments().get(1);
 }

 /**
  * Opens with assert false, so with assertions enabled any call stops there with an
  * AssertionError.
  */
 private final void dummyTomMakeFunctionLoader() {
     assert false;

  // In Java, null instanceof Expression is always false, so the body of this block is never
  // entered.
  if(null instanceof Expression) {
    Expression term=(Expression)null;
    if( tom_is_fun_sym_LiteralString(term) ) {
      if( tom_terms_equal_String( "",tom_get_slot_LiteralString_value(term)) ) {
      }
    }

    if( tom_is_fun_sym_EmptyExpr(term) ) {
    }

    if( tom_is_fun_sym_FnFalse(term) ) {
    }

    if( tom_is_fun_sym_FnTrue(term) ) {
    }

    if( tom_is_fun_sym_LetVar(term) ) {
      Expression name=tom_get_slot_LetVar_name(term);
      Expression expr=tom_get_slot_LetVar_expr(term);
    }

    if( tom_is_fun_sym_VarName(term) ) {
      Expression name=tom_get_slot_VarName_name(term);
    }

    if( tom_is_fun_sym_DeclVarName(term) ) {
      Expression decl=tom_get_slot_DeclVarName_decl(term);
    }

    if( tom_is_fun_sym_Literal(term) ) {
      int type=tom_get_slot_Literal_type(term);
      String characters=tom_get_slot_Literal_characters(term);

      if( tom_terms_equal_int(0,type) ) {
        if( tom_terms_equal_String( "",characters) ) {
        }
      }

    }

    if( tom_is_fun_sym_FnDistinctValues(term) ) {
      Expression arg=tom_get_slot_FnDistinctValues_arg(term);
    }

    if( tom_is_fun_sym_OrderSpec(term) ) {
      Expression expr=tom_get_slot_OrderSpec_expression(term);
      int order=tom_get_slot_OrderSpec_order(term);
      int empty=tom_get_slot_OrderSpec_emptyOrder(term);
      Expression collation=tom_get_slot_OrderSpec_collation(term);

      if( tom_terms_equal_int(0,order) ) {
        if( tom_terms_equal_int(0,empty) ) {
        }
      }

    }

    if( tom_is_fun_sym_PathExpr(term) ) {
      ExpressionList stepList=tom_get_slot_PathExpr_steps(term);
    }

    if( tom_is_fun_sym_PathExpr(term) ) {
      ExpressionList stepList=tom_get_slot_PathExpr_steps(term);
    }

    if( tom_is_fun_sym_QuantifiedExpr(term) ) {
      int type=tom_get_slot_QuantifiedExpr_type(term);
      ExpressionList variables=tom_get_slot_QuantifiedExpr_variables(term);
      Expression satisfiesExpression=tom_get_slot_QuantifiedExpr_satisfiesExpression(term);

      if( tom_terms_equal_int(0,type) ) {
      }

    }

    if( tom_is_fun_sym_FilterExpr(term) ) {
      Expression expr=tom_get_slot_FilterExpr_expression(term);
      ExpressionList predList=tom_get_slot_FilterExpr_predicates(term);
    }

    if( tom_is_fun_sym_ComparisonExpr(term) ) {
      Expression lhs=tom_get_slot_ComparisonExpr_leftHandSide(term);
      int operator=tom_get_slot_ComparisonExpr_operator(term);
      Expression rhs=tom_get_slot_ComparisonExpr_rightHandSide(term);

      if( tom_terms_equal_int(0,operator) ) {
      }

    }

    if( tom_is_fun_sym_FnStringLength(term) ) {
      Expression arg1=tom_get_slot_FnStringLength_arg1(term);
    }

    if( tom_is_fun_sym_AxisStep(term) ) {
      int axis=tom_get_slot_AxisStep_axis(term);
      Expression nodeTest=tom_get_slot_AxisStep_nodeTest(term);
      ExpressionList predicates=tom_get_slot_AxisStep_predicates(term);

      if( tom_terms_equal_int(0,axis) ) {
      }

    }

    if( tom_is_fun_sym_IfExpr(term) ) {
      Expression ifExpression=tom_get_slot_IfExpr_ifExpression(term);
      Expression thenExpression=tom_get_slot_IfExpr_thenExpression(term);
      Expression elseExpression=tom_get_slot_IfExpr_elseExpression(term);
    }

    if( tom_is_fun_sym_AndExpr(term) ) {
      Expression lhs=tom_get_slot_AndExpr_lhs(term);
      Expression rhs=tom_get_slot_AndExpr_rhs(term);
    }

    if( tom_is_fun_sym_OrExpr(term) ) {
      Expression lhs=tom_get_slot_OrExpr_leftHandSide(term);
      Expression rhs=tom_get_slot_OrExpr_rightHandSide(term);
    }

    if( tom_is_fun_sym_CompCommentConstructor(term) ) {
      Expression expr=tom_get_slot_CompCommentConstructor_expression(term);
    }

    if( tom_is_fun_sym_ContextItemExpr(term) ) {
    }

    if( tom_is_fun_sym_XsQName(term) ) {
      Expression arg=tom_get_slot_XsQName_arg(term);
    }

    if( tom_is_fun_sym_FnQName(term) ) {
      Expression arg1=tom_get_slot_FnQName_arg1(term);
      Expression arg2=tom_get_slot_FnQName_arg2(term);
    }

    if( tom_is_fun_sym_FnBoolean(term) ) {
      Expression arg=tom_get_slot_FnBoolean_arg(term);
    }

    if( tom_is_fun_sym_CompDocConstructor(term) ) {
      Expression expr=tom_get_slot_CompDocConstructor_expression(term);
    }

    if( tom_is_fun_sym_CompPIConstructor(term) ) {
      Expression target=tom_get_slot_CompPIConstructor_target(term);
      Expression characters=tom_get_slot_CompPIConstructor_characters(term);
    }

    if( tom_is_fun_sym_FnNot(term) ) {
      Expression arg=tom_get_slot_FnNot_arg(term);
    }

    if( tom_is_fun_sym_DirElemConstructor2(term) ) {
      Expression name=tom_get_slot_DirElemConstructor2_name(term);
      ExpressionList attrs=tom_get_slot_DirElemConstructor2_attributes(term);
      ExpressionList content=tom_get_slot_DirElemConstructor2_content(term);
      Map nscontext=tom_get_slot_DirElemConstructor2_nscontext(term);

      if( tom_terms_equal_jtExpressionList(attrs,content) ) {
      }

    }

    if( tom_is_fun_sym_Attribute(term) ) {
      Expression name=tom_get_slot_Attribute_name(term);
      Expression value=tom_get_slot_Attribute_value(term);
    }

    if( tom_is_fun_sym_AdditiveExpr(term) ) {
      Expression lhs=tom_get_slot_AdditiveExpr_leftHandSide(term);
      int operator=tom_get_slot_AdditiveExpr_operator(term);
      Expression rhs=tom_get_slot_AdditiveExpr_rightHandSide(term);

      if( tom_terms_equal_int(0,operator) ) {
      }

    }

    if( tom_is_fun_sym_AttributeValue(term) ) {
      int type=tom_get_slot_AttributeValue_type(term);
      ExpressionList content=tom_get_slot_AttributeValue_content(term);

      if( tom_terms_equal_int(0,type) ) {
      }

    }

    if( tom_is_fun_sym_AttrCharContent(term) ) {
      int type=tom_get_slot_AttrCharContent_type(term);
      String characters=tom_get_slot_AttrCharContent_characters(term);

      if( tom_terms_equal_int(0,type) ) {
      }

    }

    if( tom_is_fun_sym_ElementCharContent(term) ) {
      if( tom_terms_equal_String( "",tom_get_slot_ElementCharContent_characters(term)) ) {
      }

    }

    if( tom_is_fun_sym_MultiplicativeExpr(term) ) {
      Expression lhs=tom_get_slot_MultiplicativeExpr_leftHandSide(term);
      int operator=tom_get_slot_MultiplicativeExpr_operator(term);
      Expression rhs=tom_get_slot_MultiplicativeExpr_rightHandSide(term);

      if( tom_terms_equal_int(0,operator) ) {
      }

    }

    if( tom_is_fun_sym_FnNodeName(term) ) {
      Expression arg=tom_get_slot_FnNodeName_arg(term);
    }

    if( tom_is_fun_sym_XsString(term) ) {
      Expression arg=tom_get_slot_XsString_arg(term);
    }

    if( tom_is_fun_sym_FnData(term) ) {
      Expression arg=tom_get_slot_FnData_arg(term);
    }

    if( tom_is_fun_sym_UnaryExpr(term) ) {
      int operator=tom_get_slot_UnaryExpr_operator(term);
      Expression expression=tom_get_slot_UnaryExpr_expression(term);

      if( tom_terms_equal_int(0,operator) ) {
      }

    }

    if( tom_is_fun_sym_CastExpr(term) ) {
      Expression expression=tom_get_slot_CastExpr_expression(term);
      Expression singleType=tom_get_slot_CastExpr_singleType(term);
    }

    if( tom_is_fun_sym_RangeExpr(term) ) {
      Expression lhs=tom_get_slot_RangeExpr_leftHandSide(term);
      Expression rhs=tom_get_slot_RangeExpr_rightHandSide(term);
    }

    if( tom_is_fun_sym_CastableExpr(term) ) {
      Expression expression=tom_get_slot_CastableExpr_expression(term);
      Expression singleType=tom_get_slot_CastableExpr_singleType(term);
    }

    if( tom_is_fun_sym_UnionExpr(term) ) {
      Expression lhs=tom_get_slot_UnionExpr_leftHandSide(term);
      Expression rhs=tom_get_slot_UnionExpr_rightHandSide(term);
    }

    if( tom_is_fun_sym_FnMax(term) ) {
      Expression argument=tom_get_slot_FnMax_arg(term);
    }

    if( tom_is_fun_sym_InstanceofExpr(term) ) {
      Expression expr=tom_get_slot_InstanceofExpr_expression(term);
      Expression type=tom_get_slot_InstanceofExpr_sequenceType(term);
    }

    if( tom_is_fun_sym_FnAvg(term) ) {
      Expression argument=tom_get_slot_FnAvg_arg(term);
    }

    if( tom_is_fun_sym_FnMin(term) ) {
      Expression argument=tom_get_slot_FnMin_arg(term);
    }

    if( tom_is_fun_sym_FLWORExpr(term) ) {
      ExpressionList variables=tom_get_slot_FLWORExpr_vars(term);
      Expression whereClause=tom_get_slot_FLWORExpr_whereExpr(term);
      Expression orderByClause=tom_get_slot_FLWORExpr_orderby(term);
      Expression returnExpression=tom_get_slot_FLWORExpr_returnExpr(term);
    }

    if( tom_is_fun_sym_NullExpr(term) ) {
    }

    if( tom_is_fun_sym_VarDecl(term) ) {
      int type=tom_get_slot_VarDecl_type(term);
      Expression name=tom_get_slot_VarDecl_name(term);
      Expression typeDecl=tom_get_slot_VarDecl_typeDeclaration(term);
      Expression expr=tom_get_slot_VarDecl_expression(term);

      if( tom_terms_equal_int(0,type) ) {
      }

    }

    if( tom_is_fun_sym_ForVar(term) ) {
      Expression varName=tom_get_slot_ForVar_name(term);
      Expression expr=tom_get_slot_ForVar_expr(term);
    }

    if( tom_is_fun_sym_ForVarUntyped(term) ) {
      Expression varName=tom_get_slot_ForVarUntyped_name(term);
      Expression expr=tom_get_slot_ForVarUntyped_expr(term);
    }

    if( tom_is_fun_sym_LetVarUntyped(term) ) {
      Expression varName=tom_get_slot_LetVarUntyped_name(term);
      Expression expr=tom_get_slot_LetVarUntyped_expr(term);
    }

    if( tom_is_fun_sym_FnCount(term) ) {
      Expression argument=tom_get_slot_FnCount_arg(term);
    }

    if( tom_is_fun_sym_SequenceType(term) ) {
      int occurenceIndicator=tom_get_slot_SequenceType_occurrenceIndicator(term);
      Expression itemType=tom_get_slot_SequenceType_itemType(term);

      if( tom_terms_equal_int(0,occurenceIndicator) ) {
      }

    }

    if( tom_is_fun_sym_AtomicType(term) ) {
      String prefix=tom_get_slot_AtomicType_prefix(term);
      String localName=tom_get_slot_AtomicType_localPart(term);
      String uri=tom_get_slot_AtomicType_uri(term);

      if( tom_terms_equal_String( "",prefix) ) {
        if( tom_terms_equal_String( "",localName) ) {
          if( tom_terms_equal_String( "",uri) ) {
          }

        }

      }

    }

    if( tom_is_fun_sym_FunctionCall(term) ) {
      Expression name=tom_get_slot_FunctionCall_name(term);
      ExpressionList args=tom_get_slot_FunctionCall_args(term);
    }

    if( tom_is_fun_sym_FnPosition(term) ) {
    }

    if( tom_is_fun_sym_IntersectExceptExpr(term) ) {
      Expression lhs=tom_get_slot_IntersectExceptExpr_leftHandSide(term);
      int operator=tom_get_slot_IntersectExceptExpr_operator(term);
      Expression rhs=tom_get_slot_IntersectExceptExpr_rightHandSide(term);

      if( tom_terms_equal_int(0,operator) ) {
      }

    }

    if( tom_is_fun_sym_TreatExpr(term) ) {
      Expression expr=tom_get_slot_TreatExpr_expression(term);
      Expression type=tom_get_slot_TreatExpr_sequenceType(term);
    }

    if( tom_is_fun_sym_TypeswitchExpr(term) ) {
      Expression typeSwitchExpr=tom_get_slot_TypeswitchExpr_typeswitchExpression(term);
      ExpressionList cases=tom_get_slot_TypeswitchExpr_caseClauses(term);
      Expression typeVarName=tom_get_slot_TypeswitchExpr_defaultVarName(term);
      Expression defaultReturnExpr=tom_get_slot_TypeswitchExpr_defaultReturnExpression(term);
    }

    if( tom_is_fun_sym_ContextItemFunctionCall(term) ) {
      ExpressionList args=tom_get_slot_ContextItemFunctionCall_args(term);
    }

    if( tom_is_fun_sym_CaseClause(term) ) {
      Expression varName=tom_get_slot_CaseClause_varName(term);
      Expression type=tom_get_slot_CaseClause_sequenceType(term);
      Expression expr=tom_get_slot_CaseClause_returnExpression(term);
    }

  }

  // Same construct for lists: the condition is always false.
  if( null instanceof ExpressionList ) {   if( tom_is_fun_sym_NullExpressionList(null)) {
  }
}

 // Reached only when assertions are disabled; each builder then runs once with null or zero
 // arguments.
 tom_make_QName( null,  null, null);
 tom_make_AnyItemType();
 tom_make_Attribute( null,  null);
 tom_make_CaseClause( null,  null,  null);
 tom_make_CastableExpr( null,  null);
 tom_make_CastExpr( null,  null);
 tom_make_CompAttrConstructor( null,  null);
 tom_make_CompAttrConstructor2( null,  null,  null);
 tom_make_CompCommentConstructor( null);
 tom_make_CompDocConstructor( null);
 tom_make_CompElemConstructor( null,  null);
 tom_make_CompElemConstructor2( null,  null,  null);
 tom_make_CompNCName( null);
 tom_make_CompPIConstructor( null,  null);
 tom_make_CompTextConstructor( null);
 tom_make_ContextItemExpr();
 tom_make_DirCommentConstructor( null);
 tom_make_DirElemConstructor( null,  null,  null);
 tom_make_DirElemConstructor2( null,  null,  null,  null);
 tom_make_DirPIConstructor( null,  null);
 tom_make_IfExpr( null,  null,  null);
 tom_make_InstanceofExpr( null,  null);
 tom_make_AnyKindTest();
 tom_make_AttributeTest( null,  null);
 tom_make_CommentTest();
 tom_make_DocumentTest( null);
 tom_make_ElementTest( null,  null, 0);
 tom_make_PITest( null);
 tom_make_TextTest();
 tom_make_AdditiveExpr( null, 0,  null);
 tom_make_ComparisonExpr( null, 0,  null);
 tom_make_IntersectExceptExpr( null, 0,  null);
 tom_make_MultiplicativeExpr( null, 0,  null);
 tom_make_OrExpr( null,  null);
 tom_make_RangeExpr( null,  null);
 tom_make_UnionExpr( null,  null);
 tom_make_MainModule( null,  null,  null);
 tom_make_NameTest( null);
 tom_make_AttributeValue( 0,  null);
 tom_make_FunctionDecl( null,  null,  null,  null);
 tom_make_FilterExpr( null,  null);
 tom_make_OrderSpec( null, 0, 0,  null);
 tom_make_Param( null,  null);
 tom_make_AttrCharContent( 0,  null);
 tom_make_ElementCharContent( null);
 tom_make_Expr( null);
 tom_make_EmptyExpr();
 tom_make_OrderByClause( 0,  null);
 tom_make_QuantifiedExpr( 0,  null,  null);
 tom_make_TypeswitchExpr( null,  null,  null,  null);
 tom_make_SequenceType( 0,  null);
 tom_make_SingleType( null, 0);
 tom_make_TreatExpr( null,  null);
 tom_make_UnaryExpr( 0,  null);
 tom_make_VarDecl( 0,  null,  null,  null);
 tom_make_AxisStep( 0,  null,  null);
 tom_make_PathExpr( null);
 tom_make_FLWORExpr( null,  null,  null,  null);
 tom_make_VarName( null);
 tom_make_DeclVarName( null);
 tom_make_ForVar( null,  null);
 tom_make_ForVarUntyped( null,  null);
 tom_make_LetVar( null,  null);
 tom_make_LetVarUntyped( null,  null);
 tom_make_AndExpr( null,  null);
 tom_make_Literal( 0,  null);
 tom_make_LiteralInteger( null);
 tom_make_LiteralString( null);
 tom_make_FunctionCall( null,  null);
 tom_make_FnAvg( null);
 tom_make_FnMin( null);
 tom_make_FnMax( null);
 tom_make_FnTrue();
 tom_make_FnFalse();
 tom_make_FnNot( null);
 tom_make_FnBoolean( null);
 tom_make_FnCount( null);
 tom_make_FnConcat( null,  null);
 tom_make_FnContains( null,  null);
 tom_make_FnDistinctValues( null);
 tom_make_FnData( null);
 tom_make_FnEmpty( null);
 tom_make_FnExists( null);
 tom_make_FnLast();
 tom_make_XsString( null);
 tom_make_XsDouble( null);
 tom_make_PathExpr( null);
 tom_make_FnSubStringAfter( null,  null);
 tom_make_FnSubStringBefore( null,  null);
 tom_make_FnStringLength( null);
 tom_make_FnNamespaceURI( null);
 tom_make_FnName( null);
 tom_make_FnNodeName( null);
 tom_make_FnQName( null,  null);
 tom_make_FnLocalName( null);
 tom_make_FnRoot( null);
 tom_make_XsUntypedAtomic( null);
 tom_make_FnStringJoin( null,  null);
 tom_make_FnPosition();
 tom_make_AtomicType( null,  null,  null);
}


 protected boolean tom_is_fun_sym_One(Expression t) {
  // Compares the literal's text, not its type. An integer 1 and a string "1" both match, while
  // "01" and "1.0" do not.
  return t instanceof Expression &&(t).getExpressionKind() == Expression.LITERAL && "1".equals(( (Literal)t ) .getCharacters());
 }

 /**
  * Delegates to the static isXQMInputFunction, so a null term gives false here rather than an
  * exception.
  */
 protected boolean tom_is_fun_sym_XQMInputFunction(Expression t) {return  isXQMInputFunction(t) ;}
 /**
  * Calls getExpressionKind directly, so t must not be null; any node other than a variable
  * reference matches.
  */
 protected boolean tom_is_fun_sym_NoVarName(Expression t) {return  t.getExpressionKind() != Expression.VAR_NAME ;}
 /**
  * Null never matches; any non-null expression that isXQMSimpleExpression rejects does match.
  */
 protected boolean tom_is_fun_sym_NoXQMSimpleExpression(Expression t) {return  t != null && !isXQMSimpleExpression(t) ;}
  /**
   * Decides whether an expression yields nodes in forward document order. A path is judged by its
   * last step alone, an axis step by its axis code, and any other expression counts as ordered.
   * Example: for a path with steps [$x, s], where s is an AxisStep, the result is that of
   * isForwardDocumentOrder(s).
   */
  protected boolean isForwardDocumentOrder(Expression expression){
    assert expression != null;

    if(expression instanceof Expression) { Expression term=expression;
    if( tom_is_fun_sym_PathExpr(term) ) {
      ExpressionList stepList=tom_get_slot_PathExpr_steps(term);

      if( tom_is_fun_sym_ExpressionList(stepList) ) {
        // the order is decided by the last step
        ExpressionList rest=stepList;
        // Walks until the tail is empty, that is, until rest is the one-element list holding the
        // last step. For [a,b,c] the loop passes over a and b and recurses on c.
        while( !( tom_is_empty_ExpressionList_jtExpressionList(rest) ) ) {
          Expression step= tom_get_head_ExpressionList_jtExpressionList(rest) ;
          if( tom_is_empty_ExpressionList_jtExpressionList(tom_get_tail_ExpressionList_jtExpressionList(rest)) ) {
            // The last step may itself be a path or an axis step, and this recursion handles that
            // nesting. For an empty step list the loop never runs, control falls through to the
            // axis-step test, which fails, and the method returns true.
            return  isForwardDocumentOrder(step);
          }
          rest=tom_get_tail_ExpressionList_jtExpressionList(rest);
        }

      }

    }

    if( tom_is_fun_sym_AxisStep(term) ) {
      int axis=tom_get_slot_AxisStep_axis(term);
      Expression nodeTest=tom_get_slot_AxisStep_nodeTest(term);
      ExpressionList predicates=tom_get_slot_AxisStep_predicates(term);
      // True only for these five axis codes; every other axis gives false. The node test and
      // predicates are read but do not affect the result.
      return axis == 1102 || axis == 1100 || axis == 1101 || axis == 1104 || axis == 1103;
    }

    // Any expression that is neither a path nor an axis step, such as a filter or a variable,
    // counts as forward ordered.
    return  true;
  }

  // Reached only for a null expression, because the instanceof test holds for every non-null
  // Expression. With assertions disabled, the method then returns true.
  assert  false ;
return true; }
 /**
  * Classifies expressions that read external input: certain built-in calls, native calls that
  * return nodes, and variable references that ExprUtil identifies as external node variables or
  * context items. Null and every other kind give false.
  */
 static boolean isXQMInputFunction(Expression expression) {
  if(expression == null) return false;

  if(expression.getExpressionKind() == Expression.FUNCTION_CALL) {
    FunctionCall fc= (FunctionCall)expression ;
    switch( fc.getBuiltInFunction()) {
     // native functions returning nodes
     case -1:
      // An id of -1 is treated separately: such a call counts only if it is native and its static
      // type from getXQTypeOrNone is a node type.
      return fc.isNative() && fc.getXQTypeOrNone().isNode();
     // These HTTP, collection and document built-ins count as input whatever their arguments are.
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

  // For any kind other than a function call, only a variable reference can qualify, and only when
  // one of the two ExprUtil checks holds.
  return expression.getExpressionKind() == Expression.VAR_NAME &&
  (ExprUtil.isExtVarNodeType((VarName)expression) ||
  ExprUtil.isElleFenContextItem((VarName)expression));
 }

 /**
  * Null and non-call expressions give false; calls defer to FunctionCall.isSQLUpdate through
  * XQMSQLUpdateFunction.
  */
 static boolean isXQMSQLUpdateFunction(Expression expression) {
  if(expression == null) return false;

  if(expression.getExpressionKind() == Expression.FUNCTION_CALL) {
    FunctionCall fc=(FunctionCall)expression;
    return XQMSQLUpdateFunction(fc);
  }
  return false;
 }

 static boolean XQMSQLUpdateFunction(FunctionCall fc) {
  if(fc == null) return false;
  return fc.isSQLUpdate();

 }

 /**
  * Checks whether an expression may serve as an argument, given the function code. A variable
  * reference is accepted for any code. A literal is accepted only for the nine listed codes, and
  * only when it is a string literal. Example: code 50106 with a string literal gives true, the
  * same code with an integer literal gives false, and any unlisted code with a literal gives
  * false.
  */
 static boolean isXQMInputFunctionArgument(int functionCode, Expression e) {
  if(e == null) return false;
    
  switch(e.getExpressionKind()) {
   case Expression.VAR_NAME:
    return true;
   case Expression.LITERAL:
    return (functionCode == 50106 ||
              functionCode == 50090 ||
              functionCode == 50011 ||
              functionCode == 50012 ||
              functionCode == 50013 ||
              functionCode == 50014 ||
              functionCode == 50016 ||
              functionCode == 50015 ||
              functionCode == 50017) &&
              ( (Literal)e ) .isString();
   default:
    return false;
 }

 }

 /**
  * Classifies expressions the algebra handles as a whole: non-literal Expr sequences, FLWOR, if,
  * quantified, transform and window nodes, and paths whose first step is an input function. Null
  * and any other kind give false.
  */
 static boolean isXQMAlgebraExpression(Expression expression) {
  if(expression == null) return false;

  switch(expression.getExpressionKind()) {
   case Expression.EXPR:
    // An Expr made only of literals, such as a sequence of two numbers, is excluded; any other
    // Expr counts.
    return !ExprUtil.isLiteralOrSequenceOfLiterals(expression);
   case Expression.FLWOR_EXPR:
   case Expression.IF_EXPR:
   case Expression.QUANTIFIED_EXPR:
   case Expression.TRANSFORM_EXPR:
   case Expression.WINDOW_CLAUSE:
    return true;
   case Expression.PATH_EXPR:
    // Reads step 0 without a size check, so the path must have at least one step.
    return isXQMInputFunction( ( (PathExpr)expression ) .getSteps().get(0));
   default:
    return false;
  }
 }

 /**
  * Classifies expressions the algebra can evaluate in place: operators, type and node tests,
  * literals, and the guarded cases below. Null and unlisted kinds give false.
  */
 static boolean isXQMSimpleExpression(Expression expression) {
  if(expression == null) return false;

  switch(expression.getExpressionKind()) {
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
    // A non-literal Expr breaks out of the switch and reaches the final return false; an Expr made
    // only of literals returns true.
    if(!ExprUtil.isLiteralOrSequenceOfLiterals(expression)) break;
    return true;
   case Expression.FILTER_EXPR:
    // A filter counts only when the expression being filtered is a variable reference; its
    // predicates are not inspected.
    return ( (FilterExpr)expression ) .getExpression().getExpressionKind() == Expression.VAR_NAME;
   case Expression.FUNCTION_CALL:
    // A call with one of the input ids listed in isXQMInputFunction is not simple, and neither is
    // a native node-returning call with id -1; a call with any other id is simple.
    return !isXQMInputFunction( ( (FunctionCall)expression ) );
   case Expression.PATH_EXPR:
    {
      // Only the first step is examined, and it is read without a size check. It must be an axis
      // step or a variable reference; the two ExprUtil checks are then applied to the whole path
      // rather than to that step.
      Expression first= ( (PathExpr)expression ) .getSteps().get(0);

      switch(first.getExpressionKind()) {
       case Expression.AXIS_STEP:        case Expression.VAR_NAME:
        return !(ExprUtil.isExtVarNodeType(expression) || ExprUtil.isElleFenContextItem(expression));
       default:
        return false;
     }
    }
   case Expression.VAR_NAME:
    // A variable reference counts unless ExprUtil identifies it as an external node variable or a
    // context item.
    return !(ExprUtil.isExtVarNodeType(expression) || (ExprUtil.isElleFenContextItem(expression)));
   default:
    break;
  }
 return false; }

 /**
  * Accepts variable references and literals, computed and direct constructors, and any Expr
  * sequence; null gives false.
  */
 static boolean isXQMConstructorItem(Expression expression) {
  if(expression == null) return false;

  return isXQMConstructorContent(expression)
  || isXQMCompConstructor(expression)
  || isXQMDirConstructor(expression)
  || expression.getExpressionKind() == Expression.EXPR
  ;

 }

 /**
  * Accepts the name forms listed below: a QName, a variable reference or a literal.
  */
 static boolean isXQMConstructorName(Expression expression) {
  if(expression == null) return false;

  switch(expression.getExpressionKind()) {
   case Expression.QNAME:
   case Expression.VAR_NAME:
   case Expression.LITERAL:
    return true;
   default:
    return false;   }
 }

 static boolean isXQMConstructorContent(Expression expression) {
  if(expression == null) return false;

  switch(expression.getExpressionKind()) {
   case Expression.VAR_NAME:        case Expression.LITERAL:
    return true;
    default:
    return false;   }
 }

 /**
  * Accepts the six computed constructor kinds, text and processing-instruction constructors
  * included.
  */
 static boolean isXQMCompConstructor(Expression expression) {
  if(expression == null) return false;

  switch(expression.getExpressionKind()) {
   case Expression.COMP_ATTR_CONSTRUCTOR:
   case Expression.COMP_COMMENT_CONSTRUCTOR:
   case Expression.COMP_DOC_CONSTRUCTOR:
   case Expression.COMP_ELEM_CONSTRUCTOR:
   case Expression.COMP_TEXT_CONSTRUCTOR:
   case Expression.COMP_PI_CONSTRUCTOR:
    return true;
   default:
    return false;   }
 }

 static boolean isXQMDirConstructor(Expression expression) {
  if(expression == null) return false;

  switch(expression.getExpressionKind()) {
   case Expression.DIR_COMMENT_CONSTRUCTOR:
   case Expression.DIR_ELEM_CONSTRUCTOR:
   case Expression.DIR_PI_CONSTRUCTOR:
    return true;
    default:
    return false;   }
 }

 /**
  * Walks up the ancestors, skipping Expr nodes; the first ancestor of another kind decides the
  * result. If it is a constructor item, which here means a constructor, a variable reference or a
  * literal, the result is true, otherwise false. Running out of parents also gives false. Example:
  * a literal whose parent is an Expr inside a CompElemConstructor gives true; one whose parent is
  * an IfExpr gives false.
  */
 static boolean isNestedInXQMConstructor(Expression expression) {
  assert expression != null;
  // Starts at the parent, so the expression's own kind does not count.
  expression = expression.getParent();
  for(;expression != null; expression = expression.getParent()) {
    if(!isXQMConstructorItem(expression)) {
      return false;
    } else {
      // An Expr ancestor is a constructor item but decides nothing; the walk goes on past it to
      // the next parent.
      if(expression.getExpressionKind() != Expression.EXPR) {
        return true;
      }
    }
  }
 return false; }

 /**
  * The first step, unwrapped once if it is a filter, must be an input function. Example: a path
  * whose first step is a filter over a doc call counts. The path must have at least one step,
  * because step 0 is read unchecked.
  */
 static boolean isXQMInputPathExpr(PathExpr pathExpr) {
  if(pathExpr == null) return false;

  Expression first =   pathExpr.getSteps().get (0);
  if(first.getExpressionKind() == Expression.FILTER_EXPR) {
    first = ( (FilterExpr)first ) .getExpression();
  }
  return isXQMInputFunction(first);

 }

 /**
  * True when the type is numeric, is not a node, and has occurrence code 0 or 1; xqType must be
  * non-null.
  */
 static boolean isAtomicNumeric(XQType xqType) {
    assert xqType != null;

  int occurrence = xqType.getOccurrence();
    return xqType.isNumeric() && !xqType.isNode() && (occurrence == 0 || occurrence == 1);

 }

 /**
  * Same arrangement as dummyTomMakeFunctionLoader: with assertions enabled the assert fails first,
  * and the null instanceof guard is always false.
  */
 private final void dummyTomMakeFunctionLoader3() {
     assert false;

  if(null instanceof Expression) {
    Expression term=(Expression)null;
    if( tom_is_fun_sym_XQMInputFunction(term) ) {
    }

    if( tom_is_fun_sym_NoXQMSimpleExpression(term) ) {
    }

    if( tom_is_fun_sym_One(term) ) {
    }

    if( tom_is_fun_sym_NoVarName(term) ) {
    }

  }

}


 protected TomBaseSubstitutionVisitor() {
  super( false);
   
 }

 /**
  * Subclasses call this after rewriting a node, so that substituteAll runs another pass.
  */
 protected void exprChanged() {

  exprChanged = true;
 }
 /**
  * Cleared on each entry to substitute and read by the loop in substituteAll after each pass.
  */
 private boolean exprChanged = false;

 protected boolean hasExprChanged() {

  return exprChanged;
 }

 protected Expression getRootExpr() {

  return rootExpr;
 }

 /**
  * Lets a subclass replace the whole tree during a pass; a null root trips the assertion.
  */
 protected void overrideRootExpr(Expression newRoot) {

  assert newRoot != null;
  
  rootExpr = newRoot;
 }

  /**
   * Rewrites node to a fixpoint under ctxt and returns the final root. Each pass resets the
   * namespace context to its defaults, runs scopeNamespaces from the current root, and adopts the
   * root it returns. The loop ends after a pass in which exprChanged was not called since the last
   * entry to substitute, so rewrites that keep reporting a change keep the loop running.
   */
  public Expression substituteAll(
  		NamespaceContext ctxt,
  		Expression node)
  	throws
   XQueryException 
  {
  this.rootExpr = node;
  // Stored before the first pass, because restoreDefaults works on it.
  this.namespaceContext = ctxt;

  do {
   // Resetting first gives each pass the same starting namespace bindings, whatever the previous
   // pass declared.
   restoreDefaults();
   // Read afresh on each iteration, so a root set by overrideRootExpr during the previous pass is
   // where the next pass starts.
   Expression rootExpression = this.rootExpr;
   Expression newRoot = scopeNamespaces(ctxt, rootExpression);
   // Only a different object replaces rootExpr. A root set by overrideRootExpr during this pass is
   // therefore kept when scopeNamespaces returns the root it started from.
   if(newRoot != rootExpression) {
    this.rootExpr = newRoot;
   }
 } while(exprChanged);
 return rootExpr; }
  /**
   * Clears the change flag on entry, then delegates to the superclass traversal. The assertions
   * run CheckParentsVisitor on the tree before and after, so under assertions a tree with parent
   * links it rejects fails at either point.
   */
  @Override 
  public Expression substitute(
  		Expression e)
  	throws
   XQueryException 
  {exprChanged = false;
  assert CheckParentsVisitor.checkExpression(e, true);
  e = super.substitute(e);
  assert CheckParentsVisitor.checkExpression(e, true);
  return e; }
 /**
  * Called at the start of each pass in substituteAll to reset the shared namespace context; a
  * subclass that overrides it can reset its own state at the same point.
  */
 protected void restoreDefaults()
                         throws XQueryException {

  namespaceContext.restoreDefaults();
 }
}
