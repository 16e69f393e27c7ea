package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

/**
 * Implements ParentWalker for <code>XMLType</code>. A step whose node test
 * matches the node kind is resolved to an element result; any other step
 * has no match.
 * 
 */
class UntypedParentWalker extends UntypedTreeWalker {
  public UntypedParentWalker(PathResolver pathResolver, AxisStep step) {
    super(pathResolver, step);
  }

  /**
   * A node test that fails on the input's node kind yields no match rather than an empty result
   * type.
   */
  public XQType resolve(XQNodeType k) {
    if (!matchNodeTestUntyped(step_, k.getNodeKind()))
      return pathResolver_.noMatch();

    // The parent of any node but a document is an element (taken for a document's child too).
    XQType result = createResult(6);
    // The result's occurrence combines the input's occurrence with a fixed per-node quantifier.
    result.setOccurrence(Quantifier.product(k.getOccurrence(), 1));
    return result;
  }
}
