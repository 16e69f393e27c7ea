/*
 * Resolves a parent axis step for a preserve-mode node. It reads the parent tree node's type and
 * returns it only when it passes the step's node test. Otherwise, including when there is no
 * parent, it returns the no-match type.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

class PreserveParentWalker extends PreserveTreeWalker {
    public PreserveParentWalker (XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super (tree, pathResolver, step);
    }

    public XQType resolve (XQNodeType type) {
        XTreeNode parent = null;
        XQNodeType child = null;

        parent = type.getTreeNode().getParent();
        XQType result = pathResolver_.noMatch();

        if (parent != null) {
            child = parent.getXQType();
        }

        if (child != null) {
            if (matchNodeTest (child)) {
                // The parent keeps the child's occurrence. For example, a child typed ONE_OR_MORE
                // yields its parent type with ONE_OR_MORE.
                result = XQType.copyMultiplyOccurrence (child, type.getOccurrence());
            }
        }

        return result;
    }
}
