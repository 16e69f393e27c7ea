/*
 * Resolves a descendant axis step on a schema-typed node by collecting the tree node's
 * descendants, scaled by the input's occurrence, into the walker's type list and converting that
 * list into one type.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

class TypedDescendantWalker extends XTreeWalker {
    public TypedDescendantWalker (XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super (tree, pathResolver, step);
    }

    public XQType resolve (XQNodeType type)
    {
        addDescendants (type.getTreeNode(), type.getOccurrence());

        return pathResolver_.xQNodes2XQType (getTypeList());
    }
}
