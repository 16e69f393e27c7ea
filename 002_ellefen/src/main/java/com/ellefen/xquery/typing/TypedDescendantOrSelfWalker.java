/*
 * Resolves a descendant-or-self axis step on a schema-typed node. It first adds the node itself
 * with occurrence ONE, then lets the descendant walker add everything below it into the same type
 * list, and converts the full list.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

class TypedDescendantOrSelfWalker extends TypedDescendantWalker {
    public TypedDescendantOrSelfWalker (XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super (tree, pathResolver, step);
    }

    public XQType resolve (XQNodeType type)
    {
        addNode (type.getTreeNode(), Quantifier.ONE);
        // The superclass result is discarded. Calling it only fills the shared type list, and the
        // type is rebuilt below so that it includes the node added first.
        super.resolve (type);

        return pathResolver_.xQNodes2XQType (getTypeList());
    }

}
