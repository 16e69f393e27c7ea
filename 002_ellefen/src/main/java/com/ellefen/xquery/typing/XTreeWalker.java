package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.KindTest;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SchemaAttributeTest;
import com.ellefen.xquery.expr.SchemaElementTest;

import java.util.ArrayList;
import java.util.Iterator;
import com.ellefen.xquery.expr.NodeKind;

/**
 * Base of the walkers that resolve one axis step on a node type. A walker collects the matching
 * node types in its type list; PathResolver.xQNodes2XQType folds that list into one type.
 * Node kinds: 1 document, 2 comment, 3 text, 4 processing instruction, 5 attribute, 6 element.
 */
abstract class XTreeWalker {
  protected XTree tree_;
  protected PathResolver pathResolver_;
  protected AxisStep step_;
  /** When set, a wildcard name on the type side does not match a named test. */
  protected boolean strictMatch_ = false;
  private ArrayList typeList_ = new ArrayList();

  public XTreeWalker(XTree tree, PathResolver pathResolver, AxisStep step) {
    tree_ = tree;
    pathResolver_ = pathResolver;
    step_ = step;
  }

  /** Resolves the step on the given context type. */
  public abstract XQType resolve(XQNodeType type);

  public ArrayList getTypeList() {
    return typeList_;
  }

  public void add(XQNodeType type) {
    typeList_.add(type);
  }

  // factory methods, replaced by the walkers for abstract, untyped and XML column types
  public XQElemuteType createAttribute(QName qname) {
    return XQType.createAttribute(qname);
  }

  public XQElemuteType createElement(QName qname) {
    return XQType.createElement(qname);
  }

  public XQDocumentType createDocument() {
    return XQType.createDocument();
  }

  /**
   * Adds the tree node's type when it passes the node test; the node takes the given multiplier.
   */
  public boolean addNode(XTreeNode node, int multiplier) {
    XQNodeType type = node.getXQType();
    if (type == null || !matchNodeTest(type))
      return false;
    node.setMultiplier(multiplier);
    add(type);
    return true;
  }

  /**
   * Adds the non-attribute children of root that pass the node test. Children of a choice group
   * are optional.
   */
  public boolean addChildren(XTreeNode root) {
    boolean found = false;
    int multiplier = Quantifier.product(root.getXQType().quantifier(), root.getMultiplier());
    if (root.getModelGroup() == 1)
      multiplier = Quantifier.product(multiplier, Quantifier.ZERO_OR_ONE);
    for (Iterator it = root.getChildren().iterator(); it.hasNext(); ) {
      XTreeNode child = (XTreeNode) it.next();
      if (!child.getXQType().isAttribute() && addNode(child, multiplier))
        found = true;
    }
    return found;
  }

  /**
   * Adds all descendants (attributes excluded) that pass the node test; occurrence is the
   * product of the occurrences above them.
   */
  public void addDescendants(XTreeNode root, int occurrence) {
    if (root.getModelGroup() == 1)
      occurrence = Quantifier.product(occurrence, Quantifier.ZERO_OR_ONE);
    for (Iterator it = root.getChildren().iterator(); it.hasNext(); ) {
      XTreeNode child = (XTreeNode) it.next();
      if (child.getXQType().isAttribute())
        continue;
      addNode(child, occurrence);
      addDescendants(child, Quantifier.product(occurrence, child.getXQType().getOccurrence()));
    }
  }

  public void addAttributes(XTreeNode root) {
    int multiplier = Quantifier.product(root.getXQType().quantifier(), root.getMultiplier());
    for (Iterator it = root.getChildren().iterator(); it.hasNext(); ) {
      XTreeNode child = (XTreeNode) it.next();
      if (child.getXQType().isAttribute())
        addNode(child, multiplier);
    }
  }

  public boolean isWildcardNameTest() {
    return step_.getNodeTest() instanceof NameTest && isWildcard(((NameTest) step_.getNodeTest()).getName());
  }

  public boolean nameTestIsWildCard() {
    return isWildcardNameTest();
  }

  private static boolean isWildcard(QName name) {
    return "*".equals(name.getLocalPart()) || "*".equals(name.getPrefix()) || "*".equals(name.getNamespaceURI());
  }

  /**
   * Whether the step's node test matches the given node type.
   */
  public boolean matchNodeTest(XQNodeType type) {
    int kind = type.getNodeKind();
    Expression test = step_.getNodeTest();
    if (!testMatchesKind(step_, kind))
      return false;
    QName name = testName(test);
    if (test instanceof PITest && type instanceof XQPIType)
      return matchName(((XQPIType) type).getTarget(), ((PITest) test).getPITarget(), strictMatch_);
    if (name == null)
      return true;
    if (type instanceof XQElemuteType)
      return matchName(((XQElemuteType) type).getQName(), name, strictMatch_);
    return true;
  }

  /**
   * Whether the step, applied to a node of the given kind, can select any node its test matches.
   */
  public static boolean matchNodeTestUntyped(AxisStep step, int nodeKind) {
    boolean container = nodeKind == 1 || nodeKind == 6;
    switch (step.getAxis()) {
      case AxisStep.CHILD:
      case AxisStep.DESCENDANT:
        return container && (testMatchesKind(step, 6) || testMatchesKind(step, 3)
            || testMatchesKind(step, 2) || testMatchesKind(step, 4));
      case AxisStep.DESCENDANT_OR_SELF:
        return testMatchesKind(step, nodeKind) || container && (testMatchesKind(step, 6)
            || testMatchesKind(step, 3) || testMatchesKind(step, 2) || testMatchesKind(step, 4));
      case AxisStep.ATTRIBUTE:
        return nodeKind == 6 && testMatchesKind(step, 5);
      case AxisStep.SELF:
        return testMatchesKind(step, nodeKind);
      case AxisStep.ANCESTOR_OR_SELF:
        if (testMatchesKind(step, nodeKind))
          return true;
        // fall through
      case AxisStep.PARENT:
      case AxisStep.ANCESTOR:
        return nodeKind != 1 && (testMatchesKind(step, 6) || testMatchesKind(step, 1));
      default:
        // sibling and following/preceding axes
        return nodeKind != 1 && (nodeKind != 5 || step.getAxis() == AxisStep.FOLLOWING
            || step.getAxis() == AxisStep.PRECEDING) && (testMatchesKind(step, 6)
            || testMatchesKind(step, 3) || testMatchesKind(step, 2) || testMatchesKind(step, 4));
    }
  }

  /** A name test selects the principal node kind of the axis; a kind test its own kind. */
  private static boolean testMatchesKind(AxisStep step, int kind) {
    Expression test = step.getNodeTest();
    if (test instanceof NameTest)
      return kind == (step.getAxis() == AxisStep.ATTRIBUTE ? 5 : 6);
    if (test instanceof KindTest) {
      int testKind = ((KindTest) test).getNodeKind();
      return testKind == 0 || testKind == kind;
    }
    return false;
  }

  /** The name a node test requires, or null when it requires none. */
  private static QName testName(Expression test) {
    QName name = null;
    if (test instanceof NameTest)
      name = ((NameTest) test).getName();
    else if (test instanceof ElementTest && ((ElementTest) test).hasElementName())
      name = ((ElementTest) test).getElementName();
    else if (test instanceof AttributeTest && ((AttributeTest) test).hasAttributeName())
      name = ((AttributeTest) test).getAttributeName();
    else if (test instanceof SchemaElementTest)
      name = ((SchemaElementTest) test).getElementName();
    else if (test instanceof SchemaAttributeTest)
      name = ((SchemaAttributeTest) test).getAttributeName();
    return name;
  }

  /**
   * Matches a name against a pattern. A null or "*" part of the pattern matches anything; a null
   * or "*" part of the name matches anything unless strict.
   */
  public static boolean matchName(QName name, QName pattern, boolean strict) {
    if (pattern == null)
      return true;
    if (name == null)
      return !strict;
    return matchPart(name.getLocalPart(), pattern.getLocalPart(), strict)
        && matchPart(namespaceOf(name), namespaceOf(pattern), strict);
  }

  public static boolean matchName(String name, String pattern, boolean strict) {
    // A PI target "" (XQType.createItem/createNode build createPI("")) matches any target.
    return matchPart(name, "".equals(pattern) ? null : pattern, strict);
  }

  private static String namespaceOf(QName name) {
    if ("*".equals(name.getPrefix()) || "*".equals(name.getNamespaceURI())
        || name.getPrefix() == null && "*".equals(name.getLocalPart()))
      return "*";
    return name.getNamespaceURI() == null ? "" : name.getNamespaceURI();
  }

  private static boolean matchPart(String name, String pattern, boolean strict) {
    if (pattern == null || "*".equals(pattern))
      return true;
    if (name == null || "*".equals(name))
      return !strict;
    return name.equals(pattern);
  }

  /** The result for a matched type is the type itself, optional when only its wildcard name matched the test's name. */
  public XQType createResult(XQNodeType type) {
    QName name = testName(step_.getNodeTest());
    if (name != null && type instanceof XQElemuteType && !matchName(((XQElemuteType) type).getQName(), name, true))
      return XQType.copyMultiplyOccurrence(type, Quantifier.ZERO_OR_ONE);
    return type;
  }

  /**
   * A result of the given kind; a test that names a kind or a name decides the result instead.
   */
  public XQType createResult(int nodeKind) {
    Expression test = step_.getNodeTest();
    if (test instanceof NameTest || test instanceof KindTest && ((KindTest) test).getNodeKind() != NodeKind.NODE)
      return createUntypedResult((XQNodeType) null);
    switch (nodeKind) {
      case 1:
        return createDocument();
      case 5:
        return createAttribute(new QName("*"));
      case 6:
        return createElement(new QName("*"));
      default:
        return XQType.createUntyped(nodeKind);
    }
  }

  /**
   * Builds the result from the step's node test alone, through the factory methods.
   */
  public XQType createUntypedResult(XQNodeType type) {
    Expression test = step_.getNodeTest();
    QName name = testName(test);
    if (name == null)
      name = new QName("*");
    boolean attributeAxis = step_.getAxis() == AxisStep.ATTRIBUTE;
    if (test instanceof NameTest)
      return attributeAxis ? createAttribute(name) : createElement(name);
    int kind = test instanceof KindTest ? ((KindTest) test).getNodeKind() : 0;
    switch (kind) {
      case 0:
        return attributeAxis ? createAttribute(name) : createElement(name);
      case 1:
        return createDocument();
      case 4:
        String target = ((PITest) test).getPITarget();
        return target == null ? XQType.createPI() : XQType.createPI(target);
      case 5:
        return createAttribute(name);
      case 6:
        return createElement(name);
      default:
        return XQType.createUntyped(kind);
    }
  }
}
