/*
 * Resolves a following axis step for a preserve-mode node. Candidates are the following siblings
 * of the node's tree node and everything beneath them. Each sibling is resolved with a copy of the
 * step on the descendant-or-self axis, and the per-sibling results are unioned.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;

class PreserveFollowingWalker extends PreserveTreeWalker {
    public PreserveFollowingWalker (XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super (tree, pathResolver, step);
    }

    public XQType resolve (XQNodeType type) {
        ArrayList nodes = type.getTreeNode().getFollowingSiblings();
        XQType resultType = pathResolver_.noMatch();

        for (int i = 0; i < nodes.size(); i++) {
            XTreeNode current = (XTreeNode) nodes.get (i);
            // A separate PathResolver that shares the current schema manager is created for each
            // sibling.
            PathResolver tmpResolver = new PathResolver (pathResolver_.getSchemaManager());

            try {
                // The step is cloned before its axis is changed, so step_ keeps its own axis for
                // later calls on this walker.
                AxisStep step = (AxisStep) step_.cloneExpression();
                // descendant axis
                step.setAxis (AxisStep.DESCENDANT_OR_SELF);
                resultType = XQType.union (resultType, tmpResolver.resolveStep (current.getXQType(), step));
            } catch (XQueryException xqe) {
                // can not happen
                assert false;
            }
        }

        if (disableXPST0005ForPreserve (type) && resultType.isEmpty()) {
            resultType = createResult (type.getNodeKind()).setOccurrence (Quantifier.ZERO_OR_MORE);
        }

        // The result is widened by ZERO_OR_MORE because the siblings may contribute no nodes or
        // many nodes.
        return XQType.copyMultiplyOccurrence (resultType, Quantifier.ZERO_OR_MORE);
    }
}
