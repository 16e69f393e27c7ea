/*
 * Adds the context node's own tree node with multiplier 0, then runs the descendant walker's
 * resolve and merges the collected type list through the path resolver.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

class XMLColumnDescendantOrSelfWalker extends XMLColumnDescendantWalker {
  public XMLColumnDescendantOrSelfWalker(XTree tree, PathResolver pathResolver, AxisStep step) {
    super(tree, pathResolver, step);
  }

  public XQType resolve(XQNodeType k) {
    XQSingleType ctx = (XQSingleType) k;
    addNode(ctx.getTreeNode(), 0);
    super.resolve(k);
    return pathResolver_.xQNodes2XQType(getTypeList());
  }
}
