/*
 * Resolves a descendant axis step against a preserve or document type by delegating to the shared
 * recursive descendant walk in PreserveTreeWalker.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

class PreserveDescendantWalker extends PreserveTreeWalker {
    public PreserveDescendantWalker (XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super (tree, pathResolver, step);
    }

    public XQType resolve (XQNodeType type) {
        return resolveDescendants (type);
    }
}
