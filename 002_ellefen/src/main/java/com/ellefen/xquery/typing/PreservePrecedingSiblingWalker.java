/*
 * Resolves a preceding-sibling axis step for a preserve-mode node. It scans the sibling list that
 * the node's tree node reports before it, keeps each sibling type that passes the node test, and
 * unions the converted results.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

import java.util.ArrayList;

class PreservePrecedingSiblingWalker extends PreserveTreeWalker {
    public PreservePrecedingSiblingWalker (XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super (tree, pathResolver, step);
    }

    public XQType resolve (XQNodeType type) {
        ArrayList nodes = type.getTreeNode().getPrecedingSiblings();
        XQType resultType = pathResolver_.noMatch();

        for (int i = 0; i < nodes.size(); i++) {
            XTreeNode current = (XTreeNode) nodes.get (i);

            if (matchNodeTest (current.getXQType())) {
                resultType = XQType.union (resultType, createResult (current.getXQType()));
            }
        }

        // The fallback runs only on an empty result, and only if disableXPST0005ForPreserve
        // returns true. The inherited version returns false.
        if (disableXPST0005ForPreserve (type) && resultType.isEmpty()) {
            resultType = createResult (type.getNodeKind()).setOccurrence (Quantifier.ZERO_OR_MORE);
        }

        // The result is widened by ZERO_OR_MORE because any number of preceding siblings,
        // including none, may exist.
        return XQType.copyMultiplyOccurrence (resultType, Quantifier.ZERO_OR_MORE);
    }
}
