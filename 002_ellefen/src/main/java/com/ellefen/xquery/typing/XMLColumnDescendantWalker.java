package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.XQueryException;

class XMLColumnDescendantWalker extends TypedDescendantWalker {
  public XMLColumnDescendantWalker(XTree tree, PathResolver pathResolver, AxisStep step) {
    super(tree, pathResolver, step);
  }

  public XQElemuteType createAttribute(QName qname) {
    return XQType.createAttributeUntyped(qname);
  }

  public XQElemuteType createElement(QName qname) {
    return XQType.createXmlColumn(qname);
  }

  /**
   * Builds one untyped result from the input. Each member gets a tree node with no parent and is
   * collected for the final result.
   */
  public XQType resolve(XQNodeType t) {
    if (!matchNodeTestUntyped(step_, t.getNodeKind())) {
      return pathResolver_.noMatch();
    }

    XQNodeType ctx = t;
    /* If the context item type is of kind xs_any, then the expected node kind is 
     * elemute of qname (*, untyped)
     */
    XQType result = createUntypedResult(ctx);
    // Each column member records the original input as its untyped root and is marked as a
    // descendant; the parent walker checks both.
    final XQNodeType untypedType = ctx;

    XQType.UnaryFunctor f = new XQType.UnaryFunctor() {
      public XQType f(XQType t) {
        // Collect each type; the final result is calculated after all types are collected.
        new XTreeNode(tree_, null, (XQNodeType) t);
        add((XQNodeType) t);
        if (t instanceof XQXMLColType) {
          ((XQXMLColType) t).setUntypedRootType(untypedType);
          ((XQXMLColType) t).setDescendant(true);
        }
        return null;
      }
    };

    try {
      result.forEachR(f);
    } catch (XQueryException xqe) {
      assert false;
    }

    // The returned type always carries this fixed occurrence, whatever the input's occurrence was.
    result.setOccurrence(Quantifier.ZERO_OR_MORE);
    return result;
  }
}
