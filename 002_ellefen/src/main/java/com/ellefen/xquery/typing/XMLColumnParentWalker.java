/*
 * Resolves a parent step for an XML column type. The step goes to a TypedParentWalker over the
 * input's tree in three cases: the input has a tree node and is not marked descendant, it has no
 * untyped root, or it is its own untyped root. Otherwise the result is the union of an XML column
 * element with the stored untyped root, occurring one or more times. The element is named by the
 * step's name test, or "*" for other tests.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.QName;

/**
 * Implements parent axis step for <code>XMLColumnType</code>.
 * 
 */
class XMLColumnParentWalker extends TypedDescendantWalker {
  public XMLColumnParentWalker(XTree tree, PathResolver pathResolver, AxisStep step) {
    super(tree, pathResolver, step);
  }

  public XQElemuteType createAttribute(QName qname) {
    return XQType.createAttributeUntyped(qname);
  }

  public XQElemuteType createElement(QName qname) {
    return XQType.createXmlColumn(qname);
  }

  public XQType resolve(XQNodeType t) {
    XQType result = null;

    // Inputs must be XQXMLColType; the casts here and below depend on it.
    if (t.getTreeNode() != null && ((XQXMLColType) t).isDescendant() == false) {
      TypedParentWalker parentDelegate = 
        new TypedParentWalker(t.getTreeNode().getTree(),pathResolver_, step_);
      return parentDelegate.resolve(t);
    }

    XQNodeType untypedRoot = ((XQXMLColType) t).getUntypedRootType();
    if (untypedRoot == null || ((XQXMLColType) t).isUntypedRootType()) {
      TypedParentWalker parentDelegate = 
        new TypedParentWalker(t.getTreeNode().getTree(),pathResolver_, step_);
      return parentDelegate.resolve(t);
    } else {
      // The node test is checked against the input's own node kind, not the untyped root's.
      if (!matchNodeTestUntyped(step_, t.getNodeKind())) {
        return pathResolver_.noMatch();
      }
      QName qname = new QName("*");
      if (step_.getNodeTest() instanceof NameTest) {
        qname = ((NameTest) step_.getNodeTest()).getName();      
      }
      result = createElement(qname);
      result = XQType.union(result, untypedRoot);
      result.setOccurrence(Quantifier.ONE_OR_MORE);
      return result;      
    }
  }
}
