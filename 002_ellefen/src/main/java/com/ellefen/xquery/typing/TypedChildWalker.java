/*
 * Resolves a child axis step on a schema-typed node. It collects the tree node's children into the
 * walker's type list and converts that list into one type. It may widen the tree node's child
 * multiplier for the duration of the call and always restores it afterwards.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

class TypedChildWalker extends XTreeWalker {
    public TypedChildWalker (XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super (tree, pathResolver, step);
    }

    public XQType resolve (XQNodeType type)
    {
        XQType result = null;
        int quantifier = type.getTreeNode().getChildMultiplier();

        try {
            if (type.getTreeNode().getModelGroup() == 0 && nameTestIsWildCard()) {
                // When getModelGroup() returns 0 and the name test is a wildcard, the multiplier
                // is widened. product(q, ZERO_OR_MORE) reads column 3 of op_bar, which is
                // ZERO_OR_MORE for every q.
                int product = Quantifier.product (quantifier, Quantifier.ZERO_OR_MORE);
                type.getTreeNode().setChildMultiplier (product);
            }

            // addChildren runs after the multiplier change so the widened value is seen. The
            // finally block puts the original back, even if collection throws.
            addChildren (type.getTreeNode());
            result = pathResolver_.xQNodes2XQType (getTypeList());
            return result;
        } finally {
            // restore child multiplier
            type.getTreeNode().setChildMultiplier (quantifier);
        }
    }
}
