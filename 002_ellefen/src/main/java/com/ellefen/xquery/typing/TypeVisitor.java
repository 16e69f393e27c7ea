/*
 * Statically types an XQuery expression tree by setting a type on each expression, mostly as the
 * walk leaves it. The visit overrides skip subtrees that already carry a type when stop-if-typed
 * is on, and fPost computes a node's type from its children's types through computeType. Path
 * steps are typed with the previous step's type pushed on contextStack as the context item, and
 * predicates are typed with the step's item type as context. Function calls are typed by built-in
 * rules, by the relational adaptor functions, or by typing a user-defined body with the argument
 * types, while inlineStack and declStack stop endless recursion. The flags, the context stack and
 * the parameter types are shared state that inlining and typeCollection save and restore around
 * each nested typing.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.SchemaElementDeclaration;
import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.*;
import com.ellefen.xquery.metadata.XQueryMetaData;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.StandardNames;
import com.ellefen.xquery.saxon.type.BuiltInType;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Static typing: walks an expression tree and sets the XQType of every expression whose kind
 * carries one (see exprHasXQType). Path steps are resolved through PathResolver, function calls
 * through their declarations; calls of user-defined functions are typed by typing the body with
 * the argument types ("inlining"). A type already present is kept under the no-retype flag, and a
 * typed subtree is not entered at all under the stop-if-typed flag.
 */
public class TypeVisitor extends AllExpressionVisitor implements AllExpressionVisitor.Functor {

  /** Emulates XML column typing for elements whose schema type is an XML column type. */
  public static boolean barbaraFlag = false;

  /**
   * typeBuiltInCall refines a call's type only for functions in this namespace; a built-in
   * function in any other namespace keeps its declared result type.
   */
  private static final String FN_NAMESPACE = "http://www.w3.org/2005/xpath-functions";

  /**
   * May be null; schemaType and sqlSchemaType then skip the relational row schemas and fall back
   * to their other lookups.
   */
  private final XQueryMetaData metadata;
  private final StaticContext staticContext;
  /**
   * Resolves axis steps against schema-bound type trees; it also supplies the schema manager that
   * itemType and schemaType search for element declarations and named types.
   */
  private final PathResolver pathResolver;
  /**
   * Read only in visit(AxisStep).
   */
  private boolean xp0005Flag = false;
  private boolean allowRowtypes = false;
  private boolean stopIfTyped = false;
  private boolean noRetype = false;
  private boolean extractorFlag = false;
  /**
   * True until skipXufAnalysis is called; while true, checkUpdateTarget raises a static error when
   * an update target cannot be a node.
   */
  private boolean xufAnalysis = true;
  /** Context item types; the top is the type of the current context (with its occurrence). */
  private ArrayList contextStack = new ArrayList();
  /** Declarations whose bodies are being typed for a call. */
  private final ArrayList inlineStack = new ArrayList();
  /** Declarations being typed; guards against recursion. */
  private final ArrayList declStack = new ArrayList();
  /**
   * Holds the calls being inlined; its text is appended to every static error message, so an error
   * inside an inlined body shows the chain of calls that led there.
   */
  private final CallStack callStack = new CallStack();

  public TypeVisitor(XQueryMetaData metadata, StaticContext staticContext) {
    assert staticContext != null;
    this.metadata = metadata;
    this.staticContext = staticContext;
    SchemaManager schemaManager = staticContext.getSchemaManager();
    // A static context without its own schema manager falls back to the predefined one, so
    // pathResolver always has a manager to search.
    this.pathResolver = new PathResolver(schemaManager != null ? schemaManager : SchemaManager.predefined);
    // Registers this object as the pre/post functor, so fPre and fPost run for the nodes that the
    // base visitor walks.
    setPrePostFunction(this);
  }

  // ------------------------------------------------------------------ settings

  /** When set, an axis step whose static type is empty raises XPST0005. */
  public void setXP0005Flag(boolean flag) { xp0005Flag = flag; }

  /** When set, sequence types may name the row types of the sources. */
  public void setAllowRowtypes(boolean flag) { allowRowtypes = flag; }

  /** When set, a subtree whose root already has a type is not entered. */
  public void setStopIfTypedFlag(boolean flag) { stopIfTyped = flag; }

  /** When set, a type already present on an expression is kept. */
  public void setNoRetypeFlag(boolean flag) { noRetype = flag; }

  public void setExtractorFlag(boolean flag) { extractorFlag = flag; }

  /** Ends the checks of the update expressions' targets done during the first typing. */
  public void skipXufAnalysis() { xufAnalysis = false; }

  public StaticContext getStaticContext() { return staticContext; }

  // ------------------------------------------------------------------ entry points

  public void typeExpression(Expression expression) throws XQueryException {
    // The root's type comes from its children, so it is set only after the whole subtree below it
    // has been typed.
    expression.accept(this);
  }

  /** Types the prolog variables and the user-defined functions. */
  public void typeStaticContext() throws XQueryException {
    // Prolog variables come first; a variable reached earlier through a reference is typed on
    // demand by varName, and skip() keeps it from being entered again when stop-if-typed is on.
    for (Iterator it = staticContext.getPrologVariables(); it.hasNext(); )
      ((VarDecl) it.next()).accept(this);
    // Each declaration goes through visit(FunctionDecl), which types its parameters, result type
    // and body and then stores the resulting type on the declaration.
    for (Iterator it = staticContext.getUserDefinedFunctions(true); it.hasNext(); )
      ((FunctionDecl) it.next()).accept(this);
  }

  /** Types an inlined collection completely, whatever types it already carries. */
  public void typeCollection(CompDocConstructor collection) throws XQueryException {
    // Both flags are cleared so that types already on the collection's nodes are recomputed and
    // every subtree is entered; the finally block restores the caller's settings even when typing
    // throws.
    boolean saveNoRetype = noRetype, saveStopIfTyped = stopIfTyped;
    noRetype = false;
    stopIfTyped = false;
    try {
      typeExpression(collection);
    } finally {
      noRetype = saveNoRetype;
      stopIfTyped = saveStopIfTyped;
    }
  }

  /** Whether expressions of the given kind carry a static type after typing. */
  public static boolean exprHasXQType(int kind) {
    // fPost computes a type only for the kinds listed here, so a kind missing from this list keeps
    // whatever type it already had.
    switch (kind) {
      case 0: case 1: case 6: case 8: case 9: case 10: case 12: case 13: case 14: case 15: case 16:
      case 17: case 18: case 20: case 24: case 25: case 26: case 29: case 30: case 31: case 32:
      case 33: case 34: case 36: case 37: case 42: case 45: case 51: case 53: case 56: case 57:
      case 61: case 64: case 65: case 66: case 67: case 69: case 70: case 71: case 76: case 79:
      case 81: case 82: case 83: case 84: case 85:
        return true;
      default:
        return false;
    }
  }

  // ------------------------------------------------------------------ visiting

  private boolean skip(Expression e) {
    // Applies only under stop-if-typed; a node that already has a type is then left unvisited, and
    // its children go unvisited too.
    return stopIfTyped && e.getXQType() != null;
  }

  /**
   * Under no-retype an existing type wins; otherwise the new type replaces it, and a null type is
   * stored as given.
   */
  private void setType(Expression e, XQType type) {
    if (!(noRetype && e.getXQType() != null))
      e.setXQType(type);
  }

  /**
   * Each override up to TransformExpr adds only the stop-if-typed check before the base visitor's
   * normal walk; the node's type is set afterwards by fPost.
   */
  public void visit(Expr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(OrExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(AndExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(InstanceofExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(SequenceType v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(TreatExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(CastableExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(CastExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(ComparisonExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(RangeExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(AdditiveExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(MultiplicativeExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(UnaryExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(UnionExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(IntersectExceptExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(ValidateExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(Literal v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(ContextItemExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(VarName v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(IfExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(CaseClause v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(TypeswitchExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(FLWORExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(QuantifiedExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(Attribute v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(DirCommentConstructor v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(DirPIConstructor v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(CompDocConstructor v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(CompElemConstructor v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(CompAttrConstructor v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(CompTextConstructor v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(CompPIConstructor v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(CompCommentConstructor v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(DirElemConstructor v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(VarDecl v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(Param v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(InsertExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(DeleteExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(RenameExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(ReplaceExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }
  public void visit(TransformExpr v) throws XQueryException { if (!skip(v)) super.visit(v); }

  public void visit(FunctionDecl decl) throws XQueryException {
    // declStack stops recursion: a body that calls its own function reaches typeFunctionCall,
    // whose decl.accept returns here at once, so the call falls back to resultType while the
    // declaration is still untyped.
    if (skip(decl) || declStack.contains(decl))
      return;
    // The push before typing and the pop in the finally block keep declStack balanced even when
    // typing the body throws.
    declStack.add(decl);
    try {
      if (decl.hasParameters())
        decl.getParameters().accept(this);
      if (decl.hasResultType())
        decl.getResultType().accept(this);
      if (hasBody(decl))
        decl.getBody().accept(this);
      // Runs after the body, because resultType reads the type the body has just received.
      setType(decl, resultType(decl));
    } finally {
      declStack.remove(declStack.size() - 1);
    }
  }

  public void visit(FunctionCall call) throws XQueryException {
    if (skip(call))
      return;
    // Arguments are typed first, because typeFunctionCall and the inlining read their types.
    if (call.hasArguments())
      call.getArguments().accept(this);
    // Calls are typed here rather than in fPost, and under no-retype an existing type is kept.
    if (!(noRetype && call.getXQType() != null))
      call.setXQType(typeFunctionCall(call));
    // A hook for subclasses that runs after every call this method reaches, including calls whose
    // existing type was kept.
    postVisitFunctionCall(call);
  }

  /** Called after each function call is typed; does nothing here. */
  public void postVisitFunctionCall(FunctionCall call) throws XQueryException {
  }

  public void visit(PathExpr path) throws XQueryException {
    if (skip(path))
      return;
    // Each step is visited with the running type of the path so far pushed as its context, so an
    // axis step resolves against the items the earlier steps produced.
    ExpressionList steps = path.getSteps();
    // An absolute path starts from a document node; a relative path starts with null, so its first
    // step sees whatever context is already on the stack.
    XQType current = path.isAbsolute() ? XQType.createDocument() : null;
    for (int i = 0; i < steps.size(); i++) {
      Expression step = steps.get(i);
      // The push and the pop happen only when a running type exists, so the first step of a
      // relative path uses the outer context unchanged.
      if (current != null)
        pushContext(current);
      try {
        step.accept(this);
      } finally {
        if (current != null)
          popContext();
      }
      XQType stepType = step.getXQTypeOrNone();
      // After the first step, after an axis step (resolveStep already multiplied the occurrence by
      // the context's), or when either type is empty, the running type becomes the step's type; an
      // empty running type stays empty for the rest of the path.
      if (current == null || step instanceof AxisStep || stepType.isEmpty() || current.isEmpty())
        current = current != null && current.isEmpty() ? current : copy(stepType);
      else
        current = XQType.copyMultiplyOccurrence(copy(stepType), current.quantifier());
    }
    // A path with no steps keeps the null start or the plain document type, so it is typed as a
    // document node.
    setType(path, current != null ? current : XQType.createDocument());
  }

  public void visit(AxisStep step) throws XQueryException {
    if (skip(step))
      return;
    // With nothing on the context stack this is item(), which resolveStep treats as a non-node and
    // therefore types as empty.
    XQType context = contextItem();
    XQType type = resolveStep(context, step);
    // The error is raised only when the context is not empty itself, so one empty step does not
    // raise XPST0005 again at every later step.
    if (xp0005Flag && type.isEmpty() && !context.isEmpty())
      throw staticError("XPST0005", "The static type of the path step " + step.getAxisAsString()
          + "::" + step.getNodeTest() + " is the empty sequence", step);
    // Predicates are typed with the resolved item type as context and may narrow the step's
    // occurrence.
    setType(step, predicates(step, type));
  }

  public void visit(FilterExpr filter) throws XQueryException {
    if (skip(filter))
      return;
    // The primary expression is typed first; its type, copied, is what the predicates filter.
    filter.getExpression().accept(this);
    setType(filter, predicates(filter, copy(filter.getExpression().getXQTypeOrNone())));
  }

  public void fPre(Expression e) throws XQueryException {
    // a parameter's variable is typed before its name is visited
    if (e instanceof Param && !(noRetype && e.getXQType() != null)) {
      Param p = (Param) e;
      VarDecl var = p.getName().getVariableDeclaration();
      if (var != null)
        var.setXQType(p.hasTypeDeclaration() ? sequenceType(p.getTypeDeclaration()) : itemStar());
    }
  }

  public void fPost(Expression e) throws XQueryException {
    // A null result from computeType leaves the node's type unchanged.
    if (exprHasXQType(e.getExpressionKind()) && !(noRetype && e.getXQType() != null)) {
      XQType type = computeType(e);
      if (type != null)
        e.setXQType(type);
    }
  }

  private XQType computeType(Expression e) throws XQueryException {
    // Each case reads its children's types through typeOf, which gives a none type for a child
    // that has no type yet.
    switch (e.getExpressionKind()) {
      case Expression.ADDITIVE_EXPR:
        // Addition and subtraction use neither the div nor the idiv rule.
        return arithmetic((LeftRightHandSideExpression) e, false, false);
      case Expression.MULTIPLICATIVE_EXPR: {
        int op = ((MultiplicativeExpr) e).getOperator();
        // div of two integers gives xs:decimal and idiv always gives xs:integer; other
        // multiplicative operators take the wider operand type.
        return arithmetic((LeftRightHandSideExpression) e, op == MultiplicativeExpr.DIV, op == MultiplicativeExpr.IDIV);
      }
      case Expression.UNARY_EXPR: {
        // The operand is atomized; a non-numeric operand gives xdt:anyAtomicType, and an operand
        // that may be empty makes the result optional, so a negated xs:integer? stays xs:integer?.
        XQType t = fn_data(typeOf(((UnaryExpr) e).getExpression()));
        if (t.isEmpty())
          return XQType.createEmpty();
        int rank = numericRank(t);
        return (rank < 0 ? XQType.createXdtAnyAtomicType() : rankType(rank)).setOccurrence(optional(t));
      }
      case Expression.AND_EXPR: case Expression.CASTABLE_EXPR: case Expression.INSTANCEOF_EXPR: case Expression.OR_EXPR: case Expression.QUANTIFIED_EXPR:
        return XQType.createXsBoolean();
      case Expression.COMPARISON_EXPR:
        return comparison((ComparisonExpr) e);
      case Expression.CAST_EXPR: {
        CastExpr cast = (CastExpr) e;
        // The target type comes from the single type; a target with "?" takes zero-or-one
        // occurrence only when the operand may be empty, and exactly one otherwise.
        XQType t = schemaType(cast.getSingleType().getAtomicType().getName());
        XQType operand = typeOf(cast.getExpression());
        return t.setOccurrence(cast.getSingleType().isZeroOrOne() ? optional(operand) : Quantifier.ONE);
      }
      case Expression.CASE_CLAUSE:
        // Copied, so the clause does not share its type object with its return expression.
        return copy(typeOf(((CaseClause) e).getReturnExpression()));
      case Expression.COMP_ATTR_CONSTRUCTOR:
        // A computed name that is not a QName gives a wildcard name through constructorName.
        return XQType.createAttributeUntyped(constructorName(((CompAttrConstructor) e).getName()));
      case Expression.ATTRIBUTE:
        return XQType.createAttributeUntyped(((Attribute) e).getName());
      case Expression.COMP_COMMENT_CONSTRUCTOR: case Expression.DIR_COMMENT_CONSTRUCTOR:
        return XQType.createComment();
      case Expression.COMP_DOC_CONSTRUCTOR: {
        CompDocConstructor doc = (CompDocConstructor) e;
        // Atomic content becomes text and nested documents their children; a null document type
        // falls back to a plain document node, and bind attaches a tree so paths into the
        // constructed document can be resolved.
        XQDocumentType t = XQType.createDocument(nodeContent(typeOf(doc.getExpression())));
        return bind(t != null ? t : XQType.createDocument());
      }
      case Expression.COMP_ELEM_CONSTRUCTOR: {
        CompElemConstructor elem = (CompElemConstructor) e;
        // An element carrying the adaptor's schemaType attribute takes that schema type instead of
        // a type built from its content.
        SchemaType annotated = sqlSchemaType(elem);
        if (annotated != null)
          return bind(XQType.createElement(constructorName(elem.getName()), annotated));
        ArrayList content = new ArrayList();
        if (elem.hasExpression())
          content.add(elem.getExpression());
        return element(constructorName(elem.getName()), content);
      }
      case Expression.DIR_ELEM_CONSTRUCTOR: {
        DirElemConstructor elem = (DirElemConstructor) e;
        ArrayList content = new ArrayList();
        // Attributes are listed before the content, and element() keeps attribute types apart from
        // child types.
        if (elem.hasAttributes())
          for (int i = 0; i < elem.getAttributes().size(); i++)
            content.add(elem.getAttributes().get(i));
        if (elem.hasContent())
          for (int i = 0; i < elem.getContent().size(); i++)
            content.add(elem.getContent().get(i));
        return element(elem.getName(), content);
      }
      case Expression.COMP_TEXT_CONSTRUCTOR:
        // A text node is optional only when its content expression may be empty.
        return XQType.createText().setOccurrence(optional(typeOf(((CompTextConstructor) e).getExpression())));
      case Expression.COMP_PI_CONSTRUCTOR: {
        Expression target = ((CompPIConstructor) e).getPITarget();
        // Only a literal NCName target gives a named processing-instruction type; a computed
        // target gives an unnamed one.
        return target instanceof CompNCName ? XQType.createPI(((CompNCName) target).getName()) : XQType.createPI();
      }
      case Expression.DIR_PI_CONSTRUCTOR:
        return XQType.createPI(((DirPIConstructor) e).getTarget());
      case Expression.CONTEXT_ITEM_EXPR:
        // Uses the top of contextStack, which is item() when nothing has been pushed.
        return contextItem().prime2();
      case Expression.EXPR: {
        // A comma sequence concatenates its item types in order, so (1, "a") gives xs:integer
        // followed by xs:string, and () stays empty.
        ExpressionList items = ((Expr) e).getSequence();
        XQType t = XQType.createEmpty();
        for (int i = 0; i < items.size(); i++)
          t = i == 0 ? copy(typeOf(items.get(i))) : XQType.sequence(t, copy(typeOf(items.get(i))));
        return t;
      }
      case Expression.FLWOR_EXPR:
        return flwor((FLWORExpr) e);
      case Expression.IF_EXPR: {
        IfExpr ifExpr = (IfExpr) e;
        // Either branch may run, so the result is the union of both branch types.
        return XQType.union(copy(typeOf(ifExpr.getThenExpression())), copy(typeOf(ifExpr.getElseExpression())));
      }
      case Expression.INTERSECT_EXCEPT_EXPR: {
        IntersectExceptExpr ie = (IntersectExceptExpr) e;
        XQType l = typeOf(ie.getLeftHandSide()), r = typeOf(ie.getRightHandSide());
        boolean intersect = "intersect".equals(ie.getOperatorAsString());
        // An empty left side, or intersect with an empty right side, gives empty; otherwise the
        // result has the left item types with any occurrence, because either operator can drop any
        // left item.
        return l.isEmpty() || intersect && r.isEmpty() ? XQType.createEmpty() : repeat(l, Quantifier.ZERO_OR_MORE);
      }
      case Expression.UNION_EXPR: {
        UnionExpr u = (UnionExpr) e;
        XQType l = typeOf(u.getLeftHandSide()), r = typeOf(u.getRightHandSide());
        // When one side is empty, the union is the other side's items with any occurrence;
        // otherwise the item types of both sides are merged and may occur any number of times.
        if (l.isEmpty())
          return repeat(r, Quantifier.ZERO_OR_MORE);
        if (r.isEmpty())
          return repeat(l, Quantifier.ZERO_OR_MORE);
        return XQType.union(l.prime(), r.prime()).setOccurrence(Quantifier.ZERO_OR_MORE);
      }
      case Expression.PARAM: {
        Param p = (Param) e;
        return p.hasTypeDeclaration() ? sequenceType(p.getTypeDeclaration()) : itemStar();
      }
      case Expression.RANGE_EXPR:
        // A range such as 1 to 0 is empty, so the result is always xs:integer*.
        return XQType.createXsInteger().setOccurrence(Quantifier.ZERO_OR_MORE);
      case Expression.SEQUENCE_TYPE:
        return sequenceType((SequenceType) e);
      case Expression.TREAT_EXPR:
        return sequenceType(((TreatExpr) e).getSequenceType());
      case Expression.TYPESWITCH_EXPR: {
        // The default branch and every case branch may run, so the result is the union of all
        // their return types.
        TypeswitchExpr ts = (TypeswitchExpr) e;
        XQType t = copy(typeOf(ts.getDefaultReturnExpression()));
        for (int i = 0; i < ts.getCaseClauses().size(); i++)
          t = XQType.union(t, copy(typeOf(((CaseClause) ts.getCaseClauses().get(i)).getReturnExpression())));
        return t;
      }
      case Expression.VALIDATE_EXPR:
        return copy(typeOf(((ValidateExpr) e).getExpression()));
      case Expression.VAR_DECL:
        return varDecl((VarDecl) e);
      case Expression.VAR_NAME:
        return varName((VarName) e);
      case Expression.LITERAL: {
        Literal l = (Literal) e;
        // Literal forms are tested in order, integer before decimal before double, and anything
        // else is typed as xs:string.
        return l.isInteger() ? XQType.createXsInteger() : l.isDecimal() ? XQType.createXsDecimal()
            : l.isDouble() ? XQType.createXsDouble() : XQType.createXsString();
      }
      // Each update expression checks that its target can be a node, using the update error code
      // for its kind, and itself has the empty type.
      case Expression.INSERT_EXPR:
        checkUpdateTarget(((InsertExpr) e).getTargetExpression(), "XUTY0005");
        return XQType.createEmpty();
      case Expression.DELETE_EXPR:
        checkUpdateTarget(((DeleteExpr) e).getTargetExpression(), "XUTY0007");
        return XQType.createEmpty();
      case Expression.RENAME_EXPR:
        checkUpdateTarget(((RenameExpr) e).getTargetExpression(), "XUTY0012");
        return XQType.createEmpty();
      case Expression.REPLACE_EXPR:
        checkUpdateTarget(((ReplaceExpr) e).getTargetExpression(), "XUTY0008");
        return XQType.createEmpty();
      case Expression.TRANSFORM_EXPR:
        // A transform expression takes the type of its return clause.
        return copy(typeOf(((TransformExpr) e).getReturnExpression()));
      default:
        return null;
    }
  }

  // ------------------------------------------------------------------ expressions

  private XQType flwor(FLWORExpr flwor) throws XQueryException {
    // The tuple count starts at exactly one; each for or window binding multiplies it, while a let
    // clause leaves it unchanged.
    int occurrence = Quantifier.ONE;
    ExpressionList variables = flwor.getVariables();
    for (int i = 0; i < variables.size(); i++) {
      Expression v = variables.get(i);
      if (v instanceof VarDecl && (((VarDecl) v).isFor() || ((VarDecl) v).isWindow())) {
        XQType t = typeOf(((VarDecl) v).getExpression());
        // A for binding over an empty sequence yields no tuples, so the whole FLWOR expression is
        // empty.
        if (t.isEmpty())
          return XQType.createEmpty();
        // A for clause binds each item of its sequence and so contributes that sequence's
        // quantifier; a window clause can produce any number of windows.
        occurrence = Quantifier.product(occurrence, ((VarDecl) v).isFor() ? t.quantifier() : Quantifier.ZERO_OR_MORE);
      } else if (v instanceof WindowClause) {
        occurrence = Quantifier.product(occurrence, Quantifier.ZERO_OR_MORE);
      }
    }
    // A comparison of a positional variable with a number lets at most one tuple through and
    // replaces the count with zero-or-one; any other where clause multiplies it by zero-or-one, so
    // for over element()+ with a where clause gives zero-or-more tuples.
    if (flwor.hasWhereClause())
      occurrence = isPositionalFilterInWhere(flwor.getWhereClause())
          ? Quantifier.ZERO_OR_ONE : Quantifier.product(occurrence, Quantifier.ZERO_OR_ONE);
    // Each tuple evaluates the return clause once, so its type is repeated by the tuple count.
    return repeat(typeOf(flwor.getReturnExpression()), occurrence);
  }

  private XQType varDecl(VarDecl var) throws XQueryException {
    // A declared type always overrides the inferred one, except for the positional, transform and
    // typeswitch cases, which ignore it.
    XQType declared = var.hasTypeDeclaration() ? sequenceType(var.getTypeDeclaration()) : null;
    switch (var.getType()) {
      case VarDecl.PROLOG:
        // An external prolog variable without a declared type has no expression to infer from, so
        // it is item()*.
        return declared != null ? declared : var.isExternal() ? itemStar() : copy(typeOf(var.getExpression()));
      case VarDecl.FOR:
      case VarDecl.QUANTIFIED:
        // for and quantified variables bind one item at a time, so they take the item type of the
        // binding sequence through prime2.
        return declared != null ? declared : typeOf(var.getExpression()).prime2();
      case VarDecl.LET:
        return declared != null ? declared : copy(typeOf(var.getExpression()));
      case VarDecl.POSITIONAL:
        return XQType.createXsInteger();
      case VarDecl.TRANSFORM:
        // A copy variable binds nodes, so atomic item types in the source become text nodes.
        return fs_item_sequence_to_node_sequence_for_transform(typeOf(var.getExpression()));
      case VarDecl.WINDOW:
        // A window variable binds a subsequence of the binding sequence, so its items may occur
        // any number of times.
        return declared != null ? declared : repeat(typeOf(var.getExpression()), Quantifier.ZERO_OR_MORE);
      case VarDecl.TYPESWITCH:
        // A typeswitch variable keeps a type already set by varName; otherwise it takes its
        // expression's type, or item()* when it has no expression.
        return var.getXQType() != null ? var.getXQType()
            : var.getExpression() != null ? copy(typeOf(var.getExpression())) : itemStar();
      default:
        return declared != null ? declared : itemStar();
    }
  }

  private XQType varName(VarName name) throws XQueryException {
    VarDecl var = name.getVariableDeclaration();
    // A reference that resolved to no declaration is typed item()*.
    if (var == null)
      return itemStar();
    Expression parent = name.getParent();
    // For typeswitch variables the type is set on the declaration when the name is found as the
    // variable of a case clause or of the default clause.
    if (var.getType() == VarDecl.TYPESWITCH) {
      // the variable of a case clause has the case's type, the default variable the operand's
      if (parent instanceof CaseClause && ((CaseClause) parent).getVarName() == name)
        var.setXQType(sequenceType(((CaseClause) parent).getSequenceType()));
      else if (parent instanceof TypeswitchExpr && ((TypeswitchExpr) parent).getDefaultVarName() == name)
        var.setXQType(copy(typeOf(((TypeswitchExpr) parent).getTypeswitchExpression())));
    } else if (var.getXQType() == null && var.isProlog()) {
      // A prolog variable used before it is typed is typed now, through accept and fPost, so the
      // reference does not fall back to item()*.
      var.accept(this);
    }
    // Copied, so the declaration and each reference do not share one type object.
    return var.getXQType() != null ? copy(var.getXQType()) : itemStar();
  }

  private XQType comparison(ComparisonExpr c) {
    // A general comparison is existential and yields a single boolean even for empty or repeated
    // operands.
    if (c.isGeneralComparison())
      return XQType.createXsBoolean();
    // A value comparison with an empty operand is empty, and one that may be empty is optional, so
    // $a eq 1 with $a as xs:integer? gives xs:boolean?.
    XQType l = typeOf(c.getLeftHandSide()), r = typeOf(c.getRightHandSide());
    if (l.isEmpty() || r.isEmpty())
      return XQType.createEmpty();
    return XQType.createXsBoolean().setOccurrence(
        Quantifier.nillable(l.quantifier()) || Quantifier.nillable(r.quantifier()) ? Quantifier.ZERO_OR_ONE : Quantifier.ONE);
  }

  private XQType arithmetic(LeftRightHandSideExpression e, boolean div, boolean idiv) throws XQueryException {
    // Both operands are atomized first, so an untyped element operand counts as xdt:untypedAtomic,
    // which has the double rank.
    XQType l = fn_data(typeOf(e.getLeftHandSide())), r = fn_data(typeOf(e.getRightHandSide()));
    if (l.isEmpty() || r.isEmpty())
      return XQType.createEmpty();
    int rankL = numericRank(l), rankR = numericRank(r);
    XQType result;
    if (rankL < 0 || rankR < 0) {
      // the difference of two dates, dateTimes or times is a xs:dayTimeDuration
      result = isTemporal(l) && isTemporal(r) ? XQType.createXdtDayTimeDuration() : XQType.createXdtAnyAtomicType();
    } else {
      // The wider rank wins: xs:integer plus xs:double gives rank 3, xs:double; xs:integer div
      // xs:integer is raised from rank 0 to 1, xs:decimal; idiv always gives rank 0.
      int rank = Math.max(rankL, rankR);
      if (idiv)
        rank = 0;
      else if (div && rank == 0)
        rank = 1;
      result = rankType(rank);
    }
    // The result is optional when either operand may be empty, and exactly one otherwise.
    return result.setOccurrence(
        Quantifier.nillable(l.quantifier()) || Quantifier.nillable(r.quantifier()) ? Quantifier.ZERO_OR_ONE : Quantifier.ONE);
  }

  /** 0 integer, 1 decimal, 2 float, 3 double (also untyped atomic), -1 not numeric. */
  private static boolean isTemporal(XQType t) {
    // Only xs:date, xs:dateTime and xs:time count; the result decides whether two non-numeric
    // operands give xs:dayTimeDuration.
    return t.isXsDate() || t.isXsDateTime() || t.isXsTime();
  }

  private static int numericRank(XQType t) {
    // rank[0] keeps the highest rank seen among the item types; it starts at 0, so the -1 of a
    // non-numeric item never lowers it.
    final int[] rank = { 0 };
    boolean numeric = t.forEachR(new XQType.BooleanFunction() {
      public boolean f(XQType item) {
        int r = item.isXdtUntypedAtomic() || item.isXsDouble() ? 3 : item.isXsFloat() ? 2
            : item.isXsInteger() ? 0 : item.isXsDecimal() ? 1 : -1;
        rank[0] = Math.max(rank[0], r);
        return r >= 0;
      }
    });
    // The callback reports false for a non-numeric item type, and -1 is returned when forEachR
    // reports false: xs:integer with xs:float gives 2, while xs:integer with xs:string gives -1.
    return numeric ? rank[0] : -1;
  }

  private static XQType rankType(int rank) {
    switch (rank) {
      case 0: return XQType.createXsInteger();
      case 1: return XQType.createXsDecimal();
      case 2: return XQType.createXsFloat();
      // Rank 3, and any rank above it, maps to xs:double.
      default: return XQType.createXsDouble();
    }
  }

  private static int optional(XQType t) {
    // Zero-or-one when the type may be empty, exactly one otherwise; arithmetic and comparison
    // results use the same rule inline.
    return Quantifier.nillable(t.quantifier()) ? Quantifier.ZERO_OR_ONE : Quantifier.ONE;
  }

  /** The type of an element constructor; its content holds attributes and content expressions. */
  private XQType element(QName name, ArrayList content) throws XQueryException {
    // Attribute types are collected separately from child types, and stay null when the element
    // has no attributes.
    XQType attributes = null;
    XQType children = XQType.createEmpty();
    for (int i = 0; i < content.size(); i++) {
      Expression c = (Expression) content.get(i);
      // Literal character content of a direct constructor is always text; other content is
      // converted through nodeContent, and empty content adds nothing.
      XQType t = c instanceof ElementCharContent ? XQType.createText() : nodeContent(typeOf(c));
      if (t.isEmpty())
        continue;
      if (t.isAttribute())
        attributes = attributes == null ? t : XQType.sequence(attributes, t);
      else
        children = children.isEmpty() ? t : XQType.sequence(children, t);
    }
    // bind attaches a tree to the element type so that paths into the constructed element can be
    // resolved.
    return bind(XQType.createElement(name, children, attributes));
  }

  /** Content of a constructed node: atomic values become text, documents their children. */
  private static XQType nodeContent(XQType t) throws XQueryException {
    // Empty and none types give the empty type, so they add no content.
    if (t.isEmpty() || t.isNone())
      return XQType.createEmpty();
    return t.forEachR(new XQType.UnaryFunctor() {
      public XQType f(XQType item) {
        if (item instanceof XQDocumentType) {
          XQType content = ((XQDocumentType) item).getContentSequence();
          // A document type without a content sequence takes the content sequence of an untyped
          // document.
          if (content == null)
            content = XQType.createDocumentUntyped().getContentSequence();
          // A document contributes its children, repeated by the document's own occurrence.
          return XQType.copyMultiplyOccurrence(copy(content), item.getOccurrence());
        }
        if (item.isNode())
          return copy(item);
        // An atomic item type becomes text with the same occurrence.
        return XQType.createText().setOccurrence(item.getOccurrence());
      }
    });
  }

  private static QName constructorName(Expression name) {
    // A name that is computed at run time is not known statically, so it is typed as the wildcard
    // name *.
    return name instanceof QName ? (QName) name : new QName("*");
  }

  private void checkUpdateTarget(Expression target, String errorCode) throws XQueryException {
    // After skipXufAnalysis, targets are no longer checked.
    if (!xufAnalysis)
      return;
    XQType t = typeOf(target);
    // Empty and none target types pass; the error is raised only when none of the target's item
    // types is a node.
    if (!t.isEmpty() && !t.isNone() && !t.forSomeR(new XQType.BooleanFunction() {
          public boolean f(XQType item) { return item.isNode(); }
        }))
      throw staticError(errorCode, "The target of the update expression is not a node", target);
  }

  // ------------------------------------------------------------------ paths

  private void pushContext(XQType type) {
    // Callers pair each push with a pop in a finally block, so the stack stays balanced when
    // typing throws.
    contextStack.add(type);
  }

  private void popContext() {
    contextStack.remove(contextStack.size() - 1);
  }

  /** The type of the context (with its occurrence); item() when unknown. */
  private XQType contextItem() {
    // The top entry is the type of the innermost context, occurrence included.
    return contextStack.isEmpty() ? XQType.createItem() : (XQType) contextStack.get(contextStack.size() - 1);
  }

  private XQType resolveStep(XQType context, final AxisStep step) throws XQueryException {
    // An empty or none context selects nothing.
    if (context.isEmpty() || context.isNone())
      return XQType.createEmpty();
    XQType type = context.forEachR(new XQType.UnaryFunctor() {
      public XQType f(XQType item) {
        // A non-node item type such as an atomic type has no children or attributes, so it
        // contributes the empty type.
        if (!(item instanceof XQNodeType))
          return XQType.createEmpty();
        XQNodeType node = (XQNodeType) item;
        // A node type without a schema tree is bound to one before resolution, because
        // pathResolver walks trees.
        if (node.getTreeNode() == null)
          PathResolver.xQType2XTree(node);
        XQType result = pathResolver.resolveStep(node, step);
        // A step that matches nothing in the tree gives null from pathResolver, which becomes
        // empty here.
        return result == null ? XQType.createEmpty() : copy(result);
      }
    });
    if (type == null || type.isEmpty())
      return XQType.createEmpty();
    // The step is applied to each context item, so the result's occurrence is multiplied by the
    // context's: child::b on element(a)* gives element(b) with any occurrence.
    return XQType.copyMultiplyOccurrence(type, context.quantifier());
  }

  /** Types the predicates of a step with its items as context and narrows its occurrence. */
  private XQType predicates(StepExpr step, XQType type) throws XQueryException {
    if (!step.hasPredicates())
      return type;
    ExpressionList predicates = step.getPredicates();
    // Predicates are evaluated once per item, so they are typed with the item type as context
    // rather than with the whole sequence.
    pushContext(type.prime2());
    try {
      predicates.accept(this);
    } finally {
      popContext();
    }
    // The predicates are typed even when the step is empty, so their subexpressions still receive
    // types.
    if (type.isEmpty())
      return type;
    int occurrence = type.quantifier();
    for (int i = 0; i < predicates.size(); i++) {
      XQType p = typeOf(predicates.get(i));
      // a numeric predicate selects by position
      occurrence = !p.isEmpty() && p.isNumeric() && !Quantifier.unbounded(p.quantifier())
          ? Quantifier.ZERO_OR_ONE : Quantifier.product(occurrence, Quantifier.ZERO_OR_ONE);
    }
    return type.prime().setOccurrence(occurrence);
  }

  // ------------------------------------------------------------------ functions

  private static boolean hasBody(FunctionDecl decl) {
    // Built-in and external functions have no body to type.
    return !decl.isBuiltIn() && !decl.isExternal() && decl.getBody() != null;
  }

  /** The type of the body when it matches the declared result type, else the declared type. */
  private XQType resultType(FunctionDecl decl) throws XQueryException {
    XQType declared = decl.hasResultType() ? sequenceType(decl.getResultType()) : null;
    XQType body = hasBody(decl) ? decl.getBody().getXQType() : null;
    // The body's type is used only when it exists, is not none and matches the declared type under
    // typeMatch; otherwise the declared type is used, and item()* when there is no declaration.
    if (body != null && !body.isNone() && (declared == null || XQType.typeMatch(body, declared)))
      return copy(body);
    return declared != null ? declared : itemStar();
  }

  private XQType typeFunctionCall(FunctionCall call) throws XQueryException {
    FunctionDecl[] decls = call.getFunctionDeclarations();
    // A call that resolved to no declaration is typed item()*.
    if (decls == null || decls.length == 0)
      return itemStar();
    // Only the first declaration is used, except in typeBuiltInCall, which chooses among
    // overloads.
    FunctionDecl decl = decls[0];
    // a table of a relational source: the type its metadata put in the static context
    XQType collection = call.isDatabaseCollection() ? staticContext.getCollection(((Literal) call.getArguments().get(0)).getCharacters()) : null;
    if (collection != null)
      return bind(copy(collection));
    // a column of a relational source: sa:col(row, name, nullable, built-in type id)
    if (Constants.ELLEFEN_SA_COL.equals(call.getName().getLocalPart()) && call.nrOfArguments() == 4
        && "http://www.datadirect.com/xquery/sql-adaptor".equals(call.getName().getNamespaceURI())
        && call.getArguments().get(2) instanceof Literal && call.getArguments().get(3) instanceof Literal) {
      // parseInt throws NumberFormatException when the literal is not a decimal integer; ids
      // outside 0 to 44 fall through to the later rules.
      int id = Integer.parseInt(((Literal) call.getArguments().get(3)).getCharacters());
      if (id >= 0 && id <= 44)
        return XQType.createBuiltInAtomic(id).setOccurrence(
            "0".equals(((Literal) call.getArguments().get(2)).getCharacters()) ? Quantifier.ONE : Quantifier.ZERO_OR_ONE);
    }
    // sa:sortGroup(spec, items) only tags its items (an order by key of a union)
    if (Constants.ELLEFEN_SA_SORTGROUP.equals(call.getName().getLocalPart()) && call.nrOfArguments() == 2
        && "http://www.datadirect.com/xquery/sql-adaptor".equals(call.getName().getNamespaceURI()))
      return copy(typeOf(call.getArguments().get(1)));
    // sa:extVarInstance(var, instances) gives a batch query's instance of the variable: typed as the variable
    if (Constants.ELLEFEN_SA_EXTVARINSTANCE.equals(call.getName().getLocalPart()) && call.nrOfArguments() == 2
        && "http://www.datadirect.com/xquery/sql-adaptor".equals(call.getName().getNamespaceURI()))
      return copy(typeOf(call.getArguments().get(0)));
    // an external variable of a relational source: sa:extvar(name, built-in type id, occurrence)
    if (Constants.ELLEFEN_SA_EXTVAR.equals(call.getName().getLocalPart()) && call.nrOfArguments() == 3
        && "http://www.datadirect.com/xquery/sql-adaptor".equals(call.getName().getNamespaceURI())
        && call.getArguments().get(1) instanceof Literal && call.getArguments().get(2) instanceof Literal) {
      // Same id range as sa:col; the third literal is used directly as the occurrence value.
      int id = Integer.parseInt(((Literal) call.getArguments().get(1)).getCharacters());
      if (id >= 0 && id <= 44)
        return XQType.createBuiltInAtomic(id).setOccurrence(Integer.parseInt(((Literal) call.getArguments().get(2)).getCharacters()));
    }
    // the primary-key node of a row (sa:pknode) stands for the row: typed as its argument
    if (call.isPkNode() && call.nrOfArguments() == 1)
      return copy(typeOf(call.getArguments().get(0)));
    // The checks above run before the built-in, inlining and declaration rules, so these adaptor
    // functions never reach them.
    if (decl.isBuiltIn())
      return typeBuiltInCall(call, decl);
    // A function already being inlined is not inlined again, so a nested call to it takes its
    // declaration's type instead.
    if (isFunctionInlined(decl) && !inlineStack.contains(decl))
      return typeFunctionCallInlined(call, decl, inlineStack);
    // A declaration not yet typed is typed now; inside its own body, declStack makes this accept
    // return at once and resultType supplies a fallback.
    if (decl.getXQType() == null)
      decl.accept(this);
    return decl.getXQType() != null ? copy(decl.getXQType()) : resultType(decl);
  }

  private XQType typeBuiltInCall(FunctionCall call, FunctionDecl decl) throws XQueryException {
    // abs, ceiling, floor, round, round-half-to-even: one declaration per numeric type, xs:integer
    // first; the one the atomized first argument matches gives the result type.
    FunctionDecl[] decls = call.getFunctionDeclarations();
    // Overloads are searched only when there are several declarations and the call has arguments;
    // the first whose parameter count matches and whose first parameter type accepts the atomized
    // first argument is used, and otherwise the first declaration stays.
    for (int i = 0; decls.length > 1 && call.hasArguments() && i < decls.length; i++) {
      Param p = decls[i].hasParameters() ? (Param) decls[i].getParameters().get(0) : null;
      if (p != null && p.hasTypeDeclaration() && decls[i].nrOfParameters() == call.nrOfArguments()
          && XQType.typeMatch(fn_data(typeOf(call.getArguments().get(0))), sequenceType(p.getTypeDeclaration()))) {
        decl = decls[i];
        break;
      }
    }
    // The chosen declaration is typed on demand so its signature type is available.
    if (decl.getXQType() == null)
      decl.accept(this);
    XQType signature = decl.getXQType() != null ? copy(decl.getXQType()) : itemStar();
    QName name = call.getName();
    // Refinement applies only to fn-namespace functions called with at least one argument, and
    // only the first argument is inspected.
    if (!FN_NAMESPACE.equals(name.getNamespaceURI()) || !call.hasArguments())
      return signature;
    String local = name.getLocalPart();
    XQType arg = typeOf(call.getArguments().get(0));
    // data and boolean are handled before the empty check, so fn:data of an empty argument stays
    // empty.
    if ("data".equals(local))
      return fn_data(arg);
    if ("boolean".equals(local))
      return fn_boolean(arg);
    // For the remaining functions an empty or none argument keeps the signature type.
    if (arg.isEmpty() || arg.isNone())
      return signature;
    // reverse and unordered keep the argument type, so fn:reverse over element(a)+ stays
    // element(a)+.
    if ("reverse".equals(local) || "unordered".equals(local))
      return copy(arg);
    // subsequence and remove may drop any item, so the argument's items may then occur any number
    // of times.
    if ("subsequence".equals(local) || "remove".equals(local))
      return repeat(arg, Quantifier.ZERO_OR_MORE);
    // zero-or-one, one-or-more and exactly-one keep the argument's item type with the occurrence
    // they assert.
    if ("zero-or-one".equals(local))
      return arg.prime().setOccurrence(Quantifier.ZERO_OR_ONE);
    if ("one-or-more".equals(local))
      return arg.prime().setOccurrence(Quantifier.ONE_OR_MORE);
    if ("exactly-one".equals(local))
      return arg.prime();
    // distinct-values atomizes its argument and keeps the atomized item types with their
    // occurrences.
    if ("distinct-values".equals(local))
      return fn_data(arg);
    return signature;
  }

  /** Whether calls of the function are typed by typing its body with the argument types. */
  protected boolean isFunctionInlined(FunctionDecl decl) {
    // Recursive functions are not inlined, so typing their bodies never loops; subclasses may
    // override this choice.
    return decl.isUserDefined() && hasBody(decl) && !decl.isRecursive();
  }

  /** Whether a parameter (or argument) takes its type from the argument of the call. */
  protected boolean isParameterInlined(Expression parameter) {
    // A parameter is inlined when it has no type yet, or when its type is not none.
    return parameter.getXQType() == null || !parameter.getXQType().isNone();
  }

  /** Whether the function of the call is being typed for a call right now. */
  protected boolean isBusyInliningFunction(FunctionCall call) {
    FunctionDecl[] decls = call.getFunctionDeclarations();
    // Only the first declaration is checked, matching typeFunctionCall.
    return decls != null && decls.length > 0 && inlineStack.contains(decls[0]);
  }

  /**
   * Types the body of decl with the parameters typed from the call's arguments and returns the
   * call's type; the parameters get their former types back afterwards.
   */
  protected XQType typeFunctionCallInlined(FunctionCall call, FunctionDecl decl, ArrayList stack)
      throws XQueryException {
    ExpressionList params = decl.hasParameters() ? decl.getParameters() : null;
    // count is zero for a function without parameters, so the loops below do nothing.
    int count = params != null ? params.size() : 0;
    VarDecl[] vars = new VarDecl[count];
    XQType[] saved = new XQType[count];
    boolean saveNoRetype = noRetype, saveStopIfTyped = stopIfTyped;
    // The caller's context stack is saved by reference and replaced with a new empty list, so the
    // body sees item() as its context rather than the caller's context item.
    ArrayList saveContext = contextStack;
    // The declaration goes on the given stack before typing, so a nested call to the same function
    // is not inlined again.
    stack.add(decl);
    callStack.push(call);
    try {
      for (int i = 0; i < count; i++) {
        Param p = (Param) params.get(i);
        vars[i] = p.getName().getVariableDeclaration();
        // A parameter without a variable declaration is skipped, and the finally block also skips
        // it when restoring.
        if (vars[i] == null)
          continue;
        saved[i] = vars[i].getXQType();
        XQType declared = p.hasTypeDeclaration() ? sequenceType(p.getTypeDeclaration()) : null;
        // A missing argument gives a none type, which effectiveParameterType replaces with the
        // declared type.
        XQType argument = i < call.nrOfArguments() ? typeOf(call.getArguments().get(i)) : XQType.createNone();
        vars[i].setXQType(isParameterInlined(p) ? effectiveParameterType(declared, argument) : declared);
      }
      // The body is retyped completely for this call, whatever types it carries from earlier
      // calls.
      noRetype = false;
      stopIfTyped = false;
      contextStack = new ArrayList();
      decl.getBody().accept(this);
      // resultType reads the body type computed for this call before the finally block restores
      // the parameters; the body's nodes keep the types of this call afterwards.
      return resultType(decl);
    } finally {
      // Parameter types, flags, context stack and both stacks are restored even when typing
      // throws.
      for (int i = 0; i < count; i++)
        if (vars[i] != null)
          vars[i].setXQType(saved[i]);
      noRetype = saveNoRetype;
      stopIfTyped = saveStopIfTyped;
      contextStack = saveContext;
      callStack.pop();
      stack.remove(stack.size() - 1);
    }
  }

  /** The argument type when it matches the declared type (atomized for atomic parameters). */
  private XQType effectiveParameterType(XQType declared, XQType argument) throws XQueryException {
    // A none argument gives the declared type, or item()* when there is none.
    if (argument.isNone())
      return declared != null ? declared : itemStar();
    if (declared == null)
      return copy(argument);
    // An atomic parameter receives the argument's atomized value, so its type is matched after
    // fn_data.
    if (declared.isAtomicType())
      argument = fn_data(argument);
    // The argument type is kept when it is non-empty and typeMatch accepts it against the declared
    // type; otherwise the declared type is used.
    return !argument.isEmpty() && XQType.typeMatch(argument, declared) ? copy(argument) : declared;
  }

  // ------------------------------------------------------------------ type functions

  /** The static type of fn:data applied to an expression of the given type. */
  public XQType fn_data(XQType type) throws XQueryException {
    // Empty and none types are returned unchanged.
    if (type.isEmpty() || type.isNone())
      return type;
    return type.forEachR(new XQType.UnaryFunctor() {
      public XQType f(XQType item) {
        // Each item type is atomized and keeps its own occurrence.
        return atomize(item).setOccurrence(item.getOccurrence());
      }
    });
  }

  private static XQType atomize(XQType item) {
    // Atomic schema types and Java object types are already atomic and are copied.
    if (item instanceof XQSchemaType || item.isJavaObject())
      return copy(item);
    if (item instanceof XQElemuteType) {
      // An untyped element or attribute atomizes to xdt:untypedAtomic.
      if (item.isUntyped())
        return XQType.createXdtUntypedAtomic();
      XQSchemaType schemaType = item.getSchemaType();
      if (schemaType.isAtomicType())
        return schemaType;
      // Simple types and complex types with simple content give xdt:anyAtomicType; other complex
      // types give xdt:untypedAtomic.
      if (schemaType.isSimpleType() || schemaType.isComplexOfSimpleContent())
        return XQType.createXdtAnyAtomicType();
      return XQType.createXdtUntypedAtomic();
    }
    // Comments and processing instructions atomize to xs:string; text, document and other nodes
    // give xdt:untypedAtomic.
    if (item.isComment() || item.isPI())
      return XQType.createXsString();
    return XQType.createXdtUntypedAtomic();
  }

  /** The static type of fn:boolean (the effective boolean value). */
  public XQType fn_boolean(XQType type) {
    // The effective boolean value is always xs:boolean, whatever the argument type, empty
    // included.
    return XQType.createXsBoolean();
  }

  /**
   * The type bound by a copy clause: atomic values become text nodes, nodes stay.
   */
  public static XQType fs_item_sequence_to_node_sequence_for_transform(XQType type) throws XQueryException {
    // Empty and none types are returned unchanged.
    if (type.isEmpty() || type.isNone())
      return type;
    return type.forEachR(new XQType.UnaryFunctor() {
      public XQType f(XQType item) {
        return item.isNode() ? copy(item) : XQType.createText().setOccurrence(item.getOccurrence());
      }
    });
  }

  /** The first element item type of the type, or null. */
  public static XQElemuteType getFirstElementType(XQType type) {
    final XQElemuteType[] found = new XQElemuteType[1];
    type.forSomeR(new XQType.BooleanFunction() {
      public boolean f(XQType item) {
        // Only element item types that are XQElemuteType instances are taken; the callback returns
        // true once one is found and stores it.
        if (item.isElement() && item instanceof XQElemuteType) {
          found[0] = (XQElemuteType) item;
          return true;
        }
        return false;
      }
    });
    // Null when no element item type was found.
    return found[0];
  }

  /**
   * Whether a where clause compares a positional variable with a number, so that it lets at most
   * one tuple pass.
   */
  public static boolean isPositionalFilterInWhere(Expression where) {
    // Only a where clause that is itself a single comparison is recognised; where $i = 1 and $x >
    // 0 is an and-expression and is not.
    if (where == null || where.getExpressionKind() != Expression.COMPARISON_EXPR)
      return false;
    ComparisonExpr c = (ComparisonExpr) where;
    // Only the value operator eq and the general operator = count; other operators can let several
    // tuples through.
    if (c.getOperator() != ComparisonExpr.EQ && c.getOperator() != ComparisonExpr.EQUAL)
      return false;
    // The positional variable may appear on either side, with a numeric literal on the other.
    return isPositionalVar(c.getLeftHandSide()) && isNumber(c.getRightHandSide())
        || isPositionalVar(c.getRightHandSide()) && isNumber(c.getLeftHandSide());
  }

  private static boolean isPositionalVar(Expression e) {
    // A positional variable is one declared by an at clause, as reported by isPositional.
    return e instanceof VarName && ((VarName) e).getVariableDeclaration() != null
        && ((VarName) e).getVariableDeclaration().isPositional();
  }

  private static boolean isNumber(Expression e) {
    return e instanceof Literal && ((Literal) e).isNumeric();
  }

  // ------------------------------------------------------------------ sequence types

  private XQType sequenceType(SequenceType st) throws XQueryException {
    // empty-sequence() gives the empty type without looking at an item type.
    if (st.getOccurrenceIndicator() == SequenceType.ZERO)
      return XQType.createEmpty();
    XQType item = itemType(st.getItemType());
    // The item type is bound to a tree so paths can be resolved through it, then given the
    // occurrence of the indicator.
    return bind(item).setOccurrence(Quantifier.fromSequenceTypeConstants(st.getOccurrenceIndicator()));
  }

  private XQType itemType(Expression type) throws XQueryException {
    // The two names sqlrow and javaObject in their own namespace are matched before ordinary
    // atomic names, so they never reach schemaType.
    if (type instanceof AtomicType && "sqlrow".equals(((AtomicType) type).getName().getLocalPart())
        && "http://www.datadirect.com/xquery".equals(((AtomicType) type).getName().getNamespaceURI()))
      return XQType.createSQlRowType();
    if (type instanceof AtomicType && "javaObject".equals(((AtomicType) type).getName().getLocalPart())
        && "http://www.datadirect.com/xquery".equals(((AtomicType) type).getName().getNamespaceURI()))
      return XQType.createJavaObjectType();
    if (type instanceof AtomicType)
      return schemaType(((AtomicType) type).getName());
    if (type instanceof AnyKindTest)
      return XQType.createNode();
    if (type instanceof TextTest)
      return XQType.createText();
    if (type instanceof CommentTest)
      return XQType.createComment();
    if (type instanceof PITest)
      return ((PITest) type).getPITarget() == null ? XQType.createPI() : XQType.createPI(((PITest) type).getPITarget());
    if (type instanceof ElementTest) {
      ElementTest test = (ElementTest) type;
      // An element test without a name uses the wildcard *, and a type name gives a schema-typed
      // element.
      QName name = test.hasElementName() ? test.getElementName() : new QName("*");
      return test.hasTypeName() ? XQType.createElement(name, schemaType(test.getTypeName())) : XQType.createElement(name);
    }
    if (type instanceof AttributeTest) {
      AttributeTest test = (AttributeTest) type;
      QName name = test.hasAttributeName() ? test.getAttributeName() : new QName("*");
      return test.hasTypeName() ? XQType.createAttribute(name, schemaType(test.getTypeName())) : XQType.createAttribute(name);
    }
    if (type instanceof SchemaElementTest) {
      QName name = ((SchemaElementTest) type).getElementName();
      ElementDecl decl = pathResolver.getSchemaManager().getElementDecl(name.getNamespaceURI(), name.getLocalPart());
      // A schema-element name with no declaration in the schema manager falls back to a plain
      // element of that name.
      return decl != null ? XQType.createElement(new SchemaElementDeclaration(decl)) : XQType.createElement(name);
    }
    if (type instanceof SchemaAttributeTest)
      return XQType.createAttribute(((SchemaAttributeTest) type).getAttributeName());
    if (type instanceof DocumentTest) {
      DocumentTest test = (DocumentTest) type;
      // A document test with an element test carries that element as its content, bound to a tree;
      // otherwise it is a plain document node.
      XQDocumentType doc = test.hasElementTest() ? XQType.createDocument(bind(itemType(test.getElementTest()))) : null;
      return doc != null ? doc : XQType.createDocument();
    }
    // Any other test, item() included, gives item().
    return XQType.createItem();
  }

  /** The schema type of the given name; unknown names give xdt:anyAtomicType. */
  private XQSchemaType schemaType(QName name) throws XQueryException {
    String uri = name.getNamespaceURI();
    // A name without a namespace skips the schema manager and the built-in lookup.
    XQSchemaType type = uri == null ? null : XQType.create(pathResolver.getSchemaManager(), name);
    if (type == null && uri != null) {
      // built-in types known to Saxon
      int fingerprint = StandardNames.getFingerprint(uri, name.getLocalPart());
      SchemaType builtIn = fingerprint == -1 ? null : BuiltInType.getSchemaType(fingerprint);
      if (builtIn != null)
        type = XQType.create(builtIn);
    }
    // a row type of a relational source, from the schema its metadata made for the table
    PreparedSchema rowSchema = type == null && metadata != null ? metadata.getSchemaByRowTypeName(name.getLocalPart()) : null;
    if (rowSchema != null) {
      int fingerprint = NamePool.getDefaultNamePool().getFingerprint(uri == null ? "" : uri, name.getLocalPart());
      if (fingerprint != -1 && rowSchema.getType(fingerprint) != null)
        type = XQType.create(rowSchema.getType(fingerprint));
    }
    // A name found nowhere is typed xdt:anyAtomicType rather than raising an error.
    if (type == null)
      return XQType.createXdtAnyAtomicType();
    // the row types of the sources are internal; a query may not name them
    if (!allowRowtypes && type.isRowType())
      throw staticError("XPST0051", "The type " + name + " is not defined", name);
    // Reached only when the type was found and is allowed.
    return type;
  }

  /**
   * The schema type that the sa:schemaType attribute ("namespace,type") of an element built for a
   * table of a relational source names in the source's schema, or null.
   */
  private SchemaType sqlSchemaType(CompElemConstructor elem) throws XQueryException {
    Expression attr = elem.hasExpression() ? elem.getExpression() : null;
    // Only the first item of a comma sequence is examined for the attribute.
    if (attr instanceof Expr && ((Expr) attr).getSequence().size() > 0)
      attr = ((Expr) attr).getSequence().get(0);
    // The attribute must be computed with a QName name and a literal value; anything else means no
    // schema type.
    if (metadata == null || !(attr instanceof CompAttrConstructor) || !(((CompAttrConstructor) attr).getName() instanceof QName)
        || !(((CompAttrConstructor) attr).getExpression() instanceof Literal))
      return null;
    QName name = (QName) ((CompAttrConstructor) attr).getName();
    if (!"schemaType".equals(name.getLocalPart()) || !"http://www.datadirect.com/xquery/sql-adaptor".equals(name.getNamespaceURI()))
      return null;
    String value = ((Literal) ((CompAttrConstructor) attr).getExpression()).getCharacters();
    // The value is split at the first comma: "urn:x,T" gives namespace "urn:x" and type T; without
    // a comma the namespace is "" and the whole value is the type name.
    String ns = value.substring(0, Math.max(value.indexOf(','), 0));
    PreparedSchema schema = metadata.getSchema(ns);
    int fingerprint = NamePool.getDefaultNamePool().getFingerprint(ns, value.substring(value.indexOf(',') + 1));
    // null when the namespace has no schema in the metadata or the name is unknown to the name
    // pool.
    return schema == null || fingerprint == -1 ? null : schema.getType(fingerprint);
  }

  // ------------------------------------------------------------------ helpers

  private static XQType typeOf(Expression e) {
    // Returns the none type rather than null when an expression has no type yet.
    return e.getXQTypeOrNone();
  }

  private static XQType copy(XQType type) {
    // Cloned, so later changes to the result do not reach the expression it came from.
    return (XQType) type.clone();
  }

  private static XQType itemStar() {
    // The most general type, used wherever nothing better is known.
    return XQType.createItem().setOccurrence(Quantifier.ZERO_OR_MORE);
  }

  /** The items of type, occurring (occurrence times the type's own quantifier). */
  private static XQType repeat(XQType type, int occurrence) {
    // Empty and none types are returned unchanged.
    if (type.isEmpty() || type.isNone())
      return type;
    // The occurrences multiply: element()+ repeated with zero-or-one gives the product of + and ?.
    return type.prime().setOccurrence(Quantifier.product(occurrence, type.quantifier()));
  }

  /** Binds schema-typed, preserve and document types to a tree, so paths can walk them. */
  private static XQType bind(XQType type) {
    // Only node types without a tree are bound, and only preserve types, document types, and
    // element or attribute types that are neither abstract nor untyped.
    if (type instanceof XQNodeType && ((XQNodeType) type).getTreeNode() == null
        && (type.isPreserve() || type.isDocument() || type instanceof XQElemuteType && !type.isAbstract() && !type.isUntyped()))
      PathResolver.xQType2XTree((XQNodeType) type);
    return type;
  }

  private XQueryException staticError(String code, String message, Expression e) {
    // The message takes the form "[err:CODE]message." followed by the text of the current call
    // stack, with the expression's line and column.
    return new XQueryException("[err:" + code + "]" + message + "." + callStack, e.getLineNumber(), e.getColumnNumber(), null);
  }
}
