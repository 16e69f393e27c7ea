/*
 * Collects attribute types below a typed tree node for an attribute step, and falls back to an
 * untyped attribute when the tree holds none. Each pass of addAttributes adds every attribute
 * child, weighted by the product of the root's quantifier and multiplier. If nothing was added and
 * the step matches the root's kind, it attaches one untyped zero-or-more attribute to the root and
 * makes another pass.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.QName;

import java.util.Collection;
import java.util.Iterator;

/**
 * Attribute walker which resolves typed attributes and generates an untyped
 * attribute if no typed attribute matches.
 */
class XMLColumnAttributeWalker extends TypedAttributeWalker {
  public XMLColumnAttributeWalker(XTree tree, PathResolver pathResolver, AxisStep step) {
    super(tree, pathResolver, step);
  }

  public XQElemuteType createAttribute(QName qname) {
    return XQType.createAttributeUntyped(qname);
  }

  public void addAttributes(XTreeNode root) {
    boolean found = false;
    boolean wildcardFound = false;
    // The loop makes at most two passes. The second pass either adds the attached attribute or,
    // with wildcardFound set, falls into the else branch, which ends the loop.
    while (!found) {
      Collection children = root.getChildren();
      if (children != null) {
        Iterator itr = children.iterator();
        while (itr.hasNext()) {
          XTreeNode child = (XTreeNode) itr.next();
          if (child.getXQType().isAttribute()) {
            found |= addNode(child, Quantifier.product(root.getXQType().quantifier(),
                                                       root.getMultiplier()));
          }
        }
      }

      if (found == false && wildcardFound == false &&
          matchNodeTestUntyped(step_, root.getNodeKind())) {
        QName qname = new QName("*");
        // A name test supplies the attribute's name; any other node test leaves the name "*".
        if (step_.getNodeTest() instanceof NameTest)
          qname = ((NameTest) step_.getNodeTest()).getName();

        XQNodeType node = XQType.createAttributeUntyped(qname);
        node.setOccurrence(Quantifier.ZERO_OR_MORE);
        // The new node attaches itself to root; the next pass picks it up.
        new XTreeNode(root.getTree(), root, node);
        wildcardFound = true;
      } else
        found = true;
    }
  }
}
