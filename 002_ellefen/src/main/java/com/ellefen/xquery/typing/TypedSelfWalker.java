package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

/**
 * 
 * Implements walker which calculates the type resulting from applying an axis
 * step whose axis is self to a typed node.
 * 
 */
class TypedSelfWalker extends XTreeWalker {

  public TypedSelfWalker(XTree tree, PathResolver pathResolver, AxisStep step) {
    super(tree, pathResolver, step);
  }
  
  /**
   * A self step yields the context node itself. The cast requires k to be a single typed node that
   * carries its tree node.
   */
  public XQType resolve(XQNodeType k) {
    XQSingleType ctx = (XQSingleType) k;
    addNode(ctx.getTreeNode(), 0);
    return pathResolver_.xQNodes2XQType(getTypeList());
  }
}
