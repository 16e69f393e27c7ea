/*
 * Renders an XQuery expression tree as a serialized tree of named nodes with attributes, one node
 * per visited expression. logToString opens a tree and sends the root expression through accept.
 * Each visit method first stages attributes in the shared map, then opens a node, which takes the
 * staged attributes and clears the map. It then walks the children and closes the node. Children
 * are walked either by the base visitor through super.visit or explicitly, inside label nodes such
 * as "Name" or "Body". Attributes must be staged before the node opens, or they end up on the next
 * node instead.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.ExceptionUtility;
import com.ellefen.xquery.util.TreeSerializer;
import com.ellefen.xquery.util.XQueryException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each override either lets AllExpressionVisitor walk the children through super.visit, or walks
 * them itself so it can group them under named label nodes and skip absent parts.
 */
class ExpressionLoggerVisitor extends AllExpressionVisitor {
  /**
   * Collects begin/end node calls between beginTree and endTree; its text is read with getString
   * only after endTree.
   */
  private TreeSerializer treeSerializer;
  /**
   * Staging area for the attributes of the next node to open. LinkedHashMap keeps the order in
   * which attributes were put, so node-specific attributes come before the common ones added in
   * addCommonExpressionAttributes. Values may be strings, other objects, or null.
   */
  private Map attributes;

  public ExpressionLoggerVisitor() {
    treeSerializer = new TreeSerializer();
    attributes = new LinkedHashMap();
  }

  /**
   * Returns the whole rendering for one root under a tree named rootName; the assert only checks
   * the argument when assertions are enabled.
   */
  public String logToString(Expression expression, String rootName) {
    assert expression != null;
    // Drops attributes left staged by an earlier call that stopped partway, so they cannot attach
    // to this tree's first node.
    attributes.clear();
    treeSerializer.beginTree(rootName);
    try {
      expression.accept(this);
    } catch(XQueryException e) {
      // The failure is rendered in place: its stack trace becomes the name of an attribute-less
      // node added wherever traversal stopped. Nodes opened before the exception are not ended by
      // the visit methods.
      String stackTrace = ExceptionUtility.getStackTrace(e);
      treeSerializer.beginNode(stackTrace, null);
      treeSerializer.endNode();
    } finally {
      // Runs on success, on XQueryException and on any other exception, so the tree is closed
      // before getString or before the exception propagates.
      treeSerializer.endTree();
    }
    return treeSerializer.getString();
  }

  public void visit(AdditiveExpr expr) throws XQueryException {
    // Staged before beginExpression so the operator lands on this node rather than on the first
    // child.
    attributes.put("operator", expr.getOperatorAsString());
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  public void visit(AndExpr expr) throws XQueryException {
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  public void visit(Attribute attribute) throws XQueryException {
    // Name and Value go under label nodes made by beginExpression(String), which adds no common
    // attributes, so labels normally carry none.
    beginExpression(attribute);
    beginExpression("Name");
    attribute.getName().accept(this);
    endExpression();
    beginExpression("Value");
    attribute.getValue().accept(this);
    endExpression();
    endExpression();
  }

  public void visit(AttributeTest test) throws XQueryException {
    beginExpression(test);
    // TypeName is only checked inside the attribute-name branch, so a type name without an
    // attribute name is not rendered.
    if (test.hasAttributeName()) {
      beginExpression("AttribName");
      test.getAttributeName().accept(this);
      endExpression();
      if (test.hasTypeName()) {
        beginExpression("TypeName");
        test.getTypeName().accept(this);
        endExpression();
      }
    }
    endExpression();
  }

  public void visit(AttributeValue value) throws XQueryException {
    beginExpression(value);
    super.visit(value);
    endExpression();
  }

  public void visit(AxisStep step) throws XQueryException {
    // Rendered as a node test followed, when present, by a Predicates label.
    attributes.put("axis", step.getAxisAsString());
    beginExpression(step);
    step.getNodeTest().accept(this);
    logPredicates(step);
    endExpression();
  }

  public void visit(BaseURIDecl decl) throws XQueryException {
    beginExpression(decl);
    super.visit(decl);
    endExpression();
  }

  public void visit(CaseClause clause) throws XQueryException {
    beginExpression(clause);
    super.visit(clause);
    endExpression();
  }

  public void visit(CastableExpr expr) throws XQueryException {
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  public void visit(CastExpr expr) throws XQueryException {
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  public void visit(ComparisonExpr expr) throws XQueryException {
    attributes.put("operator", expr.getOperatorAsString());
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  /**
   * The Content label is written even when getExpression returns null, which gives an empty node.
   * The namespace context is the last child and appears only for a non-null map.
   */
  public void visit(CompAttrConstructor constructor) throws XQueryException {
    beginExpression(constructor);
    beginExpression("Name");
    constructor.getName().accept(this);
    endExpression();
    beginExpression("Content");
    Expression expression = constructor.getExpression();
    if (expression != null) {
      expression.accept(this);
    }
    endExpression();
    logNsContext(constructor.getNsContext());
    endExpression();
  }

  public void visit(CompDocConstructor constructor) throws XQueryException {
    beginExpression(constructor);
    super.visit(constructor);
    endExpression();
  }

  public void visit(CompElemConstructor constructor) throws XQueryException {
    beginExpression(constructor);
    beginExpression("Name");
    constructor.getName().accept(this);
    endExpression();
    beginExpression("Content");
    Expression expression = constructor.getExpression();
    if (expression != null) {
      expression.accept(this);
    }
    endExpression();
    logNsContext(constructor.getNsContext());
    endExpression();
  }

  public void visit(CompTextConstructor constructor) throws XQueryException {
    beginExpression(constructor);
    super.visit(constructor);
    endExpression();
  }

  public void visit(CompCommentConstructor constructor) throws XQueryException {
    beginExpression(constructor);
    super.visit(constructor);
    endExpression();
  }

  public void visit(CompPIConstructor constructor) throws XQueryException {
    beginExpression(constructor);
    // PITarget is always visited; the Characters label is always present but empty when
    // hasCharacters is false.
    beginExpression("PITarget");
    constructor.getPITarget().accept(this);
    endExpression();
    beginExpression("Characters");
    if (constructor.hasCharacters()) {
      constructor.getCharacters().accept(this);
    }
    endExpression();
    endExpression();
  }

  public void visit(DefaultCollationDecl decl) throws XQueryException {
    beginExpression(decl);
    super.visit(decl);
    endExpression();
  }

  public void visit(DefaultNamespaceDecl decl) throws XQueryException {
    attributes.put("type", decl.getTypeAsString());
    beginExpression(decl);
    super.visit(decl);
    endExpression();
  }

  public void visit(DocumentTest test) throws XQueryException {
    beginExpression(test);
    super.visit(test);
    endExpression();
  }

  /**
   * Name is required; Attributes and Content labels are always written and stay empty when the
   * constructor has none.
   */
  public void visit(DirElemConstructor constructor) throws XQueryException {
    beginExpression(constructor);
    beginExpression("Name");
    constructor.getName().accept(this);
    endExpression();
    beginExpression("Attributes");
    if (constructor.hasAttributes()) {
      constructor.getAttributes().accept(this);
    }
    endExpression();
    beginExpression("Content");
    if (constructor.hasContent()) {
      constructor.getContent().accept(this);
    }
    endExpression();
    logNsContext(constructor.getNsContext());
    endExpression();
  }

  public void visit(DirCommentConstructor constructor) throws XQueryException {
    // Leaf node: the comment text travels only as an attribute, with no children.
    attributes.put("characters", constructor.getCharacters());
    beginExpression(constructor);
    endExpression();
  }

  public void visit(DirPIConstructor constructor) throws XQueryException {
    attributes.put("target", constructor.getTarget());
    attributes.put("characters", constructor.getCharacters());
    beginExpression(constructor);
    endExpression();
  }

  public void visit(ElementTest test) throws XQueryException {
    // nilled is recorded even when no element name is present and the node has no children.
    attributes.put("nilled", Boolean.toString(test.isNilled()));
    beginExpression(test);
    if (test.hasElementName()) {
      beginExpression("ElementName");
      test.getElementName().accept(this);
      endExpression();
      if (test.hasTypeName()) {
        beginExpression("TypeName");
        test.getTypeName().accept(this);
        endExpression();
      }
    }
    endExpression();
  }

  public void visit(Expr expr) throws XQueryException {
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  /**
   * The primary expression comes first, then its predicates, matching AxisStep's layout through
   * the shared logPredicates.
   */
  public void visit(FilterExpr expr) throws XQueryException {
    beginExpression(expr);
    expr.getExpression().accept(this);
    logPredicates(expr);
    endExpression();
  }

  /**
   * Variables and Return are visited without null checks. WhereClause and OrderByClause labels
   * always appear and are empty when the clause is null.
   */
  public void visit(FLWORExpr expr) throws XQueryException {
    beginExpression(expr);
    beginExpression("Variables");
    expr.getVariables().accept(this);
    endExpression();
    beginExpression("WhereClause");
    Expression expression = expr.getWhereClause();
    if (expression != null) {
      expression.accept(this);
    }
    endExpression();
    beginExpression("OrderByClause");
    expression = expr.getOrderByClause();
    if (expression != null) {
      expression.accept(this);
    }
    endExpression();
    beginExpression("Return");
    expr.getReturnExpression().accept(this);
    endExpression();
    endExpression();
  }

  public void visit(FunctionCall call) throws XQueryException {
    beginExpression(call);
    beginExpression("Name");
    call.getName().accept(this);
    endExpression();
    beginExpression("Arguments");
    if (call.hasArguments()) {
      call.getArguments().accept(this);
    }
    endExpression();
    logNsContext(call.getNsContext());
    endExpression();
  }

  public void visit(FunctionDecl decl) throws XQueryException {
    // type and external are always staged; updatingFunction appears only when true, never as
    // "false".
    attributes.put("type", decl.getTypeAsString());
    attributes.put("external", Boolean.toString(decl.isExternal()));
    if (decl.isUpdatingFunction()) {
      attributes.put("updatingFunction", Boolean.toString(true));
    }
    beginExpression(decl);
    beginExpression("Name");
    decl.getName().accept(this);
    endExpression();
    beginExpression("Parameters");
    if (decl.hasParameters()) {
      decl.getParameters().accept(this);
    }
    endExpression();
    // A null result type leaves the ResultType label empty.
    beginExpression("ResultType");
    SequenceType type = decl.getResultType();
    if (type != null) {
      type.accept(this);
    }
    endExpression();
    // External declarations get no Body node, and getBody is never called for them.
    if (!decl.isExternal()) {
      beginExpression("Body");
      decl.getBody().accept(this);
      endExpression();
    }
    endExpression();
  }

  /**
   * All three branches are visited without null checks, each under its own label.
   */
  public void visit(IfExpr expr) throws XQueryException {
    beginExpression(expr);
    beginExpression("IfExpression");
    expr.getIfExpression().accept(this);
    endExpression();
    beginExpression("ThenExpression");
    expr.getThenExpression().accept(this);
    endExpression();
    beginExpression("ElseExpression");
    expr.getElseExpression().accept(this);
    endExpression();
    endExpression();
  }

  public void visit(InstanceofExpr expr) throws XQueryException {
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  public void visit(IntersectExceptExpr expr) throws XQueryException {
    attributes.put("operator", expr.getOperatorAsString());
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  /**
   * Layout order is AllPragmas, VersionDecl, ModuleDecl, Prolog. Only ModuleDecl is unconditional,
   * and there is no query body.
   */
  public void visit(LibraryModule module) throws XQueryException {
    beginExpression(module);
    if (module.hasAllPragmas()) {
      beginExpression("AllPragmas");
      module.getAllPragmas().accept(this);
      endExpression();
    }
    if (module.hasVersionDecl()) {
      beginExpression("VersionDecl");
      module.getVersionDecl().accept(this);
      endExpression();
    }
    beginExpression("ModuleDecl");
    module.getModuleDecl().accept(this);
    endExpression();
    if (module.hasProlog()) {
      beginExpression("Prolog");
      module.getProlog().accept(this);
      endExpression();
    }
    endExpression();
  }

  /**
   * Same order as LibraryModule but without a ModuleDecl, ending with a required Body holding the
   * query body.
   */
  public void visit(MainModule module) throws XQueryException {
    beginExpression(module);
    if (module.hasAllPragmas()) {
      beginExpression("AllPragmas");
      module.getAllPragmas().accept(this);
      endExpression();
    }
    if (module.hasVersionDecl()) {
      beginExpression("VersionDecl");
      module.getVersionDecl().accept(this);
      endExpression();
    }
    if (module.hasProlog()) {
      beginExpression("Prolog");
      module.getProlog().accept(this);
      endExpression();
    }
    beginExpression("Body");
    module.getQueryBody().accept(this);
    endExpression();
    endExpression();
  }

  public void visit(ModuleDecl decl) throws XQueryException {
    beginExpression(decl);
    super.visit(decl);
    endExpression();
  }

  public void visit(ModuleImport mi) throws XQueryException {
    beginExpression(mi);
    super.visit(mi);
    endExpression();
  }

  public void visit(MultiplicativeExpr expr) throws XQueryException {
    attributes.put("operator", expr.getOperatorAsString());
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  public void visit(NamespaceDecl decl) throws XQueryException {
    attributes.put("prefix", decl.getPrefix());
    beginExpression(decl);
    super.visit(decl);
    endExpression();
  }

  public void visit(OptionDecl decl) throws XQueryException {
    beginExpression(decl);
    super.visit(decl);
    endExpression();
  }

  public void visit(OrderByClause clause) throws XQueryException {
    // Passed to the map as returned, without the Boolean.toString conversion other flags get.
    attributes.put("stable", clause.isStable());
    beginExpression(clause);
    super.visit(clause);
    endExpression();
  }

  public void visit(OrderingModeDecl decl) throws XQueryException {
    attributes.put("mode", decl.getModeAsString());
    beginExpression(decl);
    endExpression();
  }

  public void visit(OrderSpec spec) throws XQueryException {
    attributes.put("order", spec.getOrderAsString());
    attributes.put("emptyOrder", spec.getEmptyOrderAsString());
    beginExpression(spec);
    super.visit(spec);
    endExpression();
  }

  public void visit(OrExpr expr) throws XQueryException {
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  public void visit(Param param) throws XQueryException {
    beginExpression(param);
    super.visit(param);
    endExpression();
  }

  public void visit(PathExpr expr) throws XQueryException {
    // absolute is only staged when true; relative paths carry no such attribute.
    if (expr.isAbsolute()) {
      attributes.put("absolute", Boolean.toString(true));
    }
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }
  
  public void visit(Pragma pragma) throws XQueryException {
    attributes.put("content", pragma.getContent());
    beginExpression(pragma);
    beginExpression("Name");
    pragma.getName().accept(this);
    endExpression();
    endExpression();
  }

  public void visit(Prolog prolog) throws XQueryException {
    beginExpression(prolog);
    super.visit(prolog);
    endExpression();
  }

  /**
   * Variables and Satisfies are both visited without null checks.
   */
  public void visit(QuantifiedExpr expr) throws XQueryException {
    attributes.put("type", expr.getTypeAsString());
    beginExpression(expr);
    beginExpression("Variables");
    expr.getVariables().accept(this);
    endExpression();
    beginExpression("Satisfies");
    expr.getSatisfiesExpression().accept(this);
    endExpression();
    endExpression();
  }

  public void visit(RangeExpr expr) throws XQueryException {
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  public void visit(SchemaAttributeTest test) throws XQueryException {
    beginExpression(test);
    beginExpression("AttributeName");
    test.getAttributeName().accept(this);
    endExpression();
    endExpression();
  }

  public void visit(SchemaElementTest test) throws XQueryException {
    beginExpression(test);
    beginExpression("ElementName");
    test.getElementName().accept(this);
    endExpression();
    endExpression();
  }

  public void visit(SchemaImport si) throws XQueryException {
    beginExpression(si);
    super.visit(si);
    endExpression();
  }

  public void visit(SequenceType type) throws XQueryException {
    attributes.put("occurrenceIndicator", type.getOccurrenceIndicatorAsString());
    attributes.put("isEmpty", Boolean.toString(type.isEmpty()));
    beginExpression(type);
    super.visit(type);
    endExpression();
  }

  public void visit(SingleType type) throws XQueryException {
    attributes.put("isZeroOrOne", Boolean.toString(type.isZeroOrOne()));
    beginExpression(type);
    super.visit(type);
    endExpression();
  }

  public void visit(TreatExpr expr) throws XQueryException {
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  /**
   * Operand and CaseClauses are required. The Default label holds the optional default variable
   * name, when non-null, followed by the required default return expression as siblings.
   */
  public void visit(TypeswitchExpr expr) throws XQueryException {
    beginExpression(expr);
    beginExpression("Operand");
    expr.getTypeswitchExpression().accept(this);
    endExpression();
    beginExpression("CaseClauses");
    expr.getCaseClauses().accept(this);
    endExpression();
    beginExpression("Default");
    VarName name = expr.getDefaultVarName();
    if (name != null) {
      name.accept(this);
    }
    expr.getDefaultReturnExpression().accept(this);
    endExpression();
    endExpression();
  }

  public void visit(UnaryExpr expr) throws XQueryException {
    attributes.put("operator", expr.getOperatorAsString());
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  public void visit(UnionExpr expr) throws XQueryException {
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  public void visit(ValidateExpr expr) throws XQueryException {
    attributes.put("validationMode", expr.getValidationModeAsString());
    beginExpression(expr);
    super.visit(expr);
    endExpression();
  }

  /**
   * Renders variable-like declarations of every kind; the flags checked below decide which
   * children appear.
   */
  public void visit(VarDecl decl) throws XQueryException {
    attributes.put("type", decl.getTypeAsString());
    attributes.put("isExternal", Boolean.toString(decl.isExternal()));
    // refCount is the declaration's reference count as a decimal string, e.g. "3".
    attributes.put("refCount", Integer.toString(decl.getReferenceCount()));
    // For a getType() of 88 the declaration is cast to WindowClause to stage onlyEnd before the
    // node opens.
    if (decl.getType() == 88) {
      attributes.put("onlyEnd", Boolean.toString(((WindowClause)decl).isOnlyEnd()));
    }
    beginExpression(decl);
    beginExpression("Name");
    decl.getName().accept(this);
    endExpression();
    // OriginalName is only written when getOriginalName is non-null.
    if (decl.getOriginalName() != null) {
      beginExpression("OriginalName");
      decl.getOriginalName().accept(this);
      endExpression();
    }
    // PositionalVar requires both a for-declaration and a positional variable.
    if (decl.isFor() && decl.hasPositionalVar()) {
      beginExpression("PositionalVar");
      decl.getPositionalVar().accept(this);
      endExpression();
    }
    if (decl.hasTypeDeclaration()) {
      beginExpression("TypeDeclaration");
      decl.getTypeDeclaration().accept(this);
      endExpression();
    }
    // The bound Expression is skipped for external, positional, parameter and window-condition
    // declarations. Any one of these flags suppresses it.
    if (!decl.isExternal() && !decl.isPositional() && !decl.isParam() && !decl.isWindowCondition()) {
      beginExpression("Expression");
      decl.getExpression().accept(this);
      endExpression();
    }
    // Window start/end details are appended last, after Expression, inside this declaration's
    // node.
    if (decl.getType() == VarDecl.WINDOW) {
      log((WindowClause)decl);
    }
    endExpression();
  }

  /**
   * Writes window details as children of the current node. The four start parts are optional and
   * the start condition is always visited. All five end parts are optional, including the end
   * condition. The fixed order is item, position, previous item, next item, condition.
   */
  private void log(WindowClause decl) throws XQueryException {
    if (decl.hasStartItem()) {
      beginExpression("Start-item");
      decl.getStartItem().accept(this);
      endExpression();
    }
    if (decl.hasStartItemPosition()) {
      beginExpression("Start-item-position");
      decl.getStartItemPosition().accept(this);
      endExpression();
    }
    if (decl.hasStartPreviousItem()) {
      beginExpression("Start-previous-item");
      decl.getStartPreviousItem().accept(this);
      endExpression();
    }
    if (decl.hasStartNextItem()) {
      beginExpression("Start-next-item");
      decl.getStartNextItem().accept(this);
      endExpression();
    }
    beginExpression("Start-condition");
    decl.getStartCondition().accept(this);
    endExpression();

    if (decl.hasEndItem()) {
      beginExpression("End-item");
      decl.getEndItem().accept(this);
      endExpression();
    }
    if (decl.hasEndItemPosition()) {
      beginExpression("End-item-position");
      decl.getEndItemPosition().accept(this);
      endExpression();
    }
    if (decl.hasEndPreviousItem()) {
      beginExpression("End-previous-item");
      decl.getEndPreviousItem().accept(this);
      endExpression();
    }
    if (decl.hasEndNextItem()) {
      beginExpression("End-next-item");
      decl.getEndNextItem().accept(this);
      endExpression();
    }
    if (decl.hasEndCondition()) {
      beginExpression("End-condition");
      decl.getEndCondition().accept(this);
      endExpression();
    }
  }
  
  public void visit(VersionDecl decl) throws XQueryException {
    beginExpression(decl);
    super.visit(decl);
    endExpression();
  }

  public void visit(AnyItemType type) throws XQueryException {
    beginExpression(type);
    super.visit(type);
    endExpression();
  }

  public void visit(AnyKindTest test) throws XQueryException {
    beginExpression(test);
    endExpression();
  }

  public void visit(AtomicType type) throws XQueryException {
    beginExpression(type);
    type.getName().accept(this);
    endExpression();
  }

  /**
   * Leaf node whose content lives only in attributes.
   */
  public void visit(AttrCharContent content) throws XQueryException {
    String characters = content.getCharacters();
    String unparsedCharacters = content.getUnparsedCharacters();
    attributes.put("characters", characters);
    // Compares references, not contents: unparsedCharacters is staged only when it is non-null and
    // not the very same String object as characters.
    if (characters != unparsedCharacters && unparsedCharacters != null) {
      attributes.put("unparsedCharacters", content.getUnparsedCharacters());
    }
    beginExpression(content);
    endExpression();
  }

  public void visit(CommentTest test) throws XQueryException {
    beginExpression(test);
    endExpression();
  }

  public void visit(CompNCName name) throws XQueryException {
    // Leaf node carrying only the name string.
    attributes.put("name", name.getName());
    beginExpression(name);
    endExpression();
  }

  public void visit(QName name) throws XQueryException {
    // Prefix and namespace URI are staged as returned, including null values.
    attributes.put("localPart", name.getLocalPart());
    attributes.put("prefix", name.getPrefix());
    attributes.put("namespaceURI", name.getNamespaceURI());
    beginExpression(name);
    endExpression();
  }

  public void visit(ConstructionDecl decl) throws XQueryException {
    attributes.put("mode", decl.getModeAsString());
    beginExpression(decl);
    endExpression();
  }

  public void visit(ContextItemExpr expr) throws XQueryException {
    beginExpression(expr);
    endExpression();
  }

  /**
   * Same attribute rule as AttrCharContent: unparsed text is added only for a non-null, distinct
   * String object.
   */
  public void visit(ElementCharContent content) throws XQueryException {
    String characters = content.getCharacters();
    String unparsedCharacters = content.getUnparsedCharacters();
    attributes.put("characters", characters);
    if (characters != unparsedCharacters && unparsedCharacters != null) {
      attributes.put("unparsedCharacters", content.getUnparsedCharacters());
    }
    beginExpression(content);
    endExpression();
  }

  public void visit(EmptyOrderDecl decl) throws XQueryException {
    attributes.put("emptyOrder", decl.getEmptyOrderAsString());
    beginExpression(decl);
    endExpression();
  }

  public void visit(CopyNamespacesDecl decl) throws XQueryException {
    attributes.put("preserveMode", decl.isPreserveModeEnabledAsString());
    attributes.put("inheritMode", decl.isInheritModeEnabledAsString());
    beginExpression(decl);
    endExpression();
  }

  /**
   * Same characters/unparsedCharacters rule as the char-content visits.
   */
  public void visit(Literal literal) throws XQueryException {
    String characters = literal.getCharacters();
    String unparsedCharacters = literal.getUnparsedCharacters();
    attributes.put("characters", characters);
    if (characters != unparsedCharacters && unparsedCharacters != null) {
      attributes.put("unparsedCharacters", literal.getUnparsedCharacters());
    }
    // Named by the literal's type string instead of getExpressionName, so literal nodes are
    // labelled by literal type.
    beginExpression(literal, literal.getTypeAsString());
    endExpression();
  }

  public void visit(NameTest test) throws XQueryException {
    beginExpression(test);
    test.getName().accept(this);
    endExpression();
  }

  public void visit(PITest test) throws XQueryException {
    attributes.put("PITarget", test.getPITarget());
    beginExpression(test);
    endExpression();
  }

  public void visit(TextTest test) throws XQueryException {
    beginExpression(test);
    endExpression();
  }

  /**
   * Besides the name child, records which declaration the variable resolves to.
   */
  public void visit(VarName name) throws XQueryException {
    VarDecl decl = name.getVariableDeclaration();
    // Formats as "(" + type + ")" + name. A declaration whose getTypeAsString is "let" and whose
    // name prints as "x" gives "(let)x". An unresolved name stages a null value.
    attributes.put("varDecl", decl != null
                   ? new StringBuffer().append('(').append(decl.getTypeAsString()).append(')').append(decl.getName()).toString()
                   : null );
    beginExpression(name);
    name.getName().accept(this);
    endExpression();
  }

  public void visit(BoundarySpaceDecl decl) throws XQueryException {
    attributes.put("policy", decl.getPolicyAsString());
    beginExpression(decl);
    endExpression();
  }

  /**
   * Adds a Predicates label only when predicates exist, so steps without them have no empty label.
   */
  private void logPredicates(StepExpr expr) throws XQueryException {
    if (expr.hasPredicates()) {
      beginExpression("Predicates");
      expr.getPredicates().accept(this);
      endExpression();
    }
  }

  /**
   * Node name comes from getExpressionName, and the node gets the common attributes.
   */
  private void beginExpression(Expression expression) {
    beginExpression(expression, getName(expression));
  }

  private void beginExpression(Expression expression, String name) {
    // Common attributes are added after any node-specific ones already staged, so both sets go on
    // the same node.
    addCommonExpressionAttributes(expression);
    beginExpression(name);
  }

  /**
   * Base of the three overloads: the staged attributes go to this node and the map is cleared
   * right after, so nothing spills onto children or siblings.
   */
  private void beginExpression(String name) {
    assert name != null;
    treeSerializer.beginNode(name, attributes);
    attributes.clear();
  }

  /**
   * Every beginExpression needs exactly one matching endExpression; an unmatched call shifts all
   * later nodes to the wrong depth.
   */
  private void endExpression() {
    treeSerializer.endNode();
  }

  private String getName(Expression expression) {
    assert expression != null;
    return expression.getExpressionName();
  }

  /**
   * A null map adds no node. An empty map still adds a "Namespace context" leaf with no
   * attributes. Otherwise each map entry becomes an attribute of that leaf.
   */
  private void logNsContext(Map nsContext) {
    if (nsContext == null) {
      return;
    }
    attributes.putAll(nsContext);
    beginExpression("Namespace context");
    endExpression();
  }

  private void addCommonExpressionAttributes(Expression expression) {
    assert expression != null;
    attributes.put("xqType", expression.getXQType());
    attributes.put("tryNorm", expression.getTryNormalization());
    attributes.put("depInitCntxt", expression.isDependantOnInitialContext());
    if (expression.hasPragmas()) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("[");
      for (ExpressionIterator operands = expression.getPragmas().iterator(); operands.hasNext(); ) {
        buffer.append(operands.next().toString());
        if (operands.hasNext()) {
          buffer.append(",");
        }
      }
      buffer.append("]");
      attributes.put("pragmas", buffer.toString());
    }
    // ordering appears only for unordered expressions; ordered ones carry no such attribute.
    if (expression.isUnordered()) {
      attributes.put("ordering", "unordered");
    }
    attributes.put("lineNumber", Integer.toString(expression.getLineNumber()));
    attributes.put("columnNumber", Integer.toString(expression.getColumnNumber()));
  }


  public void visit(InsertExpr expr) throws XQueryException{
    assert expr != null;

    // The target choice is staged before the node opens so it belongs to the insert node, not to
    // SourceExpression.
    attributes.put("targetChoice", expr.getInsertExprTargetChoiceAsString());

    beginExpression(expr);

    beginExpression("SourceExpression");
    expr.getSourceExpression().accept(this);
    endExpression();

    beginExpression("TargetExpression");
    expr.getTargetExpression().accept(this);
    endExpression();
    
    endExpression();
  }
  
  /**
   * The single target is wrapped in a TargetExpression label for a layout consistent with the
   * other update expressions.
   */
  public void visit(DeleteExpr expr) throws XQueryException{
    assert expr != null;

    beginExpression(expr);

    beginExpression("TargetExpression");
    expr.getTargetExpression().accept(this);
    endExpression();

    endExpression();
  }
  
  /**
   * Target first, then the new name expression, each visited without null checks.
   */
  public void visit(RenameExpr expr) throws XQueryException{
    assert expr != null;

    beginExpression(expr);

    beginExpression("TargetExpression");
    expr.getTargetExpression().accept(this);
    endExpression();

    beginExpression("NewNameExpression");
    expr.getNewNameExpression().accept(this);
    endExpression();
    
    endExpression();
  }
  
  public void visit(ReplaceExpr expr) throws XQueryException{
    assert expr != null;

    // Passed to the map as returned, like stable in OrderByClause.
    attributes.put("isValueOf", expr.isValueOf());
    beginExpression(expr);

    beginExpression("TargetExpression");
    expr.getTargetExpression().accept(this);
    endExpression();

    beginExpression("NewValueExpression");
    expr.getNewValueExpression().accept(this);
    endExpression();
    
    endExpression();
  }
  
  /**
   * Rendered in the order Variables, ModifyExpression, ReturnExpression, each required.
   */
  public void visit(TransformExpr expr) throws XQueryException{
    assert expr != null;
    
    beginExpression(expr);
    
    beginExpression("Variables");
    expr.getVariables().accept(this);
    endExpression();

    beginExpression("ModifyExpression");
    expr.getModifyExpression().accept(this);
    endExpression();

    beginExpression("ReturnExpression");
    expr.getReturnExpression().accept(this);
    endExpression();
    
    endExpression();
  }
  
  /**
   * Leaf node whose only content is the mode attribute.
   */
  public void visit(RevalidationDecl decl) throws XQueryException{
    assert decl != null;

    attributes.put("mode", decl.getModeAsString());
    beginExpression(decl);
    endExpression();
  }
  
  public void visit(WindowClause expr) throws XQueryException {
    assert expr !=null;
    // The cast makes overload resolution choose visit(VarDecl), so a window clause gets the full
    // declaration layout plus its window details. Without it the call would pick this same method
    // again.
    visit((VarDecl)expr);
  };

}
