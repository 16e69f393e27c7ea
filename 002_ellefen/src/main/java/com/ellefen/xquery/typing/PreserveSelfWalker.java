/*
 * Resolves a self axis step for a preserve-mode node. It returns the input type unchanged when it
 * passes the node test, and otherwise the no-match type.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

class PreserveSelfWalker extends PreserveTreeWalker {
    public PreserveSelfWalker (XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super (tree, pathResolver, step);
    }

    public XQType resolve (XQNodeType type) {
        XQType xqType = null;

        if (matchNodeTest (type)) {
            // The same type object is returned, so its occurrence and root type carry through
            // unchanged.
            xqType = type;
        } else {
            xqType = pathResolver_.noMatch();
        }

        return xqType;
    }
}
