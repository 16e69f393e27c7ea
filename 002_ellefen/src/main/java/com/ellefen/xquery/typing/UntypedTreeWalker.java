/*
 * Resolves an axis step against a node type that has no schema tree, so it passes null as the tree
 * to the base walker. If the node test does not match the input's node kind, the result is the
 * resolver's no-match type. Otherwise the result is an untyped type built from the input, with an
 * occurrence chosen by axis. The factory methods give the shared walker code untyped attribute,
 * element and document types.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.QName;

class UntypedTreeWalker extends XTreeWalker {
  public UntypedTreeWalker(PathResolver pathResolver, AxisStep step) {
    super(null, pathResolver, step);
  }

  public XQType resolve(XQNodeType k) {
    if (!matchNodeTestUntyped(step_, k.getNodeKind()))
      return pathResolver_.noMatch();

    XQType result = createUntypedResult(k);
    // Occurrence starts at 3. The parent axis, and the attribute axis with a non-wildcard name
    // test, replace it with the product of the input's occurrence and 1.
    int occurrence = 3;
    if (step_.getAxis() == AxisStep.PARENT) {
      occurrence = Quantifier.product(k.getOccurrence(), 1);
    } else if (step_.getAxis() == AxisStep.ATTRIBUTE) {
      if (step_.getNodeTest() instanceof NameTest) {
        // only derive the occurrence from the input if the name test is not a wildcard.
        QName qname = ((NameTest) step_.getNodeTest()).getName();
        // For example, a test like @id takes the product, while @* or a name whose namespace URI
        // is "*" keeps 3.
        if (!"*".equals(qname.getLocalPart()) && !"*".equals(qname.getNamespaceURI()))
          occurrence = Quantifier.product(k.getOccurrence(), 1);
      }
    }
    result.setOccurrence(occurrence);
    return result;
  }

  public XQElemuteType createAttribute(QName qname) {
    return XQType.createAttributeUntyped(qname);
  }

  public XQElemuteType createElement(QName qname) {
    return XQType.createElementUntyped(qname);
  }

  public XQDocumentType createDocument() {
    return XQType.createDocumentUntyped();
  }
}
