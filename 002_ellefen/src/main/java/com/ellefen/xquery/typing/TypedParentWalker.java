/*
 * Resolves a parent axis step on a schema-typed node by adding the tree node's parent, if there is
 * one, to the walker's type list and converting that list into one type.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

class TypedParentWalker extends XTreeWalker {
    public TypedParentWalker (XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super (tree, pathResolver, step);
    }

    public XQType resolve (XQNodeType type) {
        XTreeNode parent = type.getTreeNode().getParent();

        // A root tree node has no parent, so nothing is added and the conversion sees only what
        // the list already holds.
        if (parent != null) {
            addNode (parent, Quantifier.ONE);
        }

        return pathResolver_.xQNodes2XQType (getTypeList());
    }
}
