/*
 * Resolves a child step for a column of XML type. It tries the typed child walker first; if that
 * adds nothing, it creates untyped children instead. Element results are XML column types and
 * attribute results are untyped. The fallback only runs when the root's type is XQXMLColType and
 * the step matches the root's kind.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.XQueryException;

/**
 * Implements ChildWalker for a value which is of type
 * <code>XMLColumnType</code>.
 * 
 */
class XMLColumnChildWalker extends TypedChildWalker {
  public XMLColumnChildWalker(XTree tree, PathResolver pathResolver, AxisStep step) {
    super(tree, pathResolver, step);
  }

  public XQElemuteType createAttribute(QName qname) {
    return XQType.createAttributeUntyped(qname);
  }

  public XQElemuteType createElement(QName qname) {
    return XQType.createXmlColumn(qname);
  }

  /**
   * {@inheritDoc}
   */
  public boolean addChildren(XTreeNode root) {
    boolean found = false;

    if (!isWildcardNameTest()) {
      // For a non-wildcard name test, strictMatch_ is forced on during the typed search, and the
      // finally block restores it even if the search throws.
      boolean oldStrictMatch = strictMatch_;
      // to avoid wildcard match when root is an xml type.
      strictMatch_ = true;
      try {
        found = super.addChildren(root);
      } finally {
        strictMatch_ = oldStrictMatch;
      }
    }

    // If nothing matched, create untyped results carrying the untyped root of this column.
    if (found == false && root.getXQType() instanceof XQXMLColType &&
        matchNodeTestUntyped(step_, root.getNodeKind())) {

      QName qname = new QName("*");
      // Each type visited by forEachR takes the column's untyped root type and becomes
      // zero-or-more. It is then attached to root as a tree node and added with root's multiplier.
      XQType result = createUntypedResult(root.getXQType());
      XQType.UnaryFunctor f = new XQType.UnaryFunctor() {
        public XQType f(XQType t) {
          if (t instanceof XQXMLColType) {
            ((XQXMLColType) t).setUntypedRootType(((XQXMLColType) root.getXQType()).getUntypedRootType());
          }

          t.setOccurrence(Quantifier.ZERO_OR_MORE);

          new XTreeNode(root.getTree(),
                        root, (XQNodeType)t);
          int multiplier = root.getMultiplier();
          addNode(((XQSingleType) t).getTreeNode(), multiplier);
          return null;
        }
      };

      try {
        result.forEachR(f);
      } catch (XQueryException xqe) {
        assert false;
      }
    }

    // The return value reflects only the typed search; children created by the fallback leave it
    // false.
    return found;
  }
}
