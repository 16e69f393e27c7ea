/*
 * Resolves an attribute axis step on a schema-typed node by collecting the tree node's attributes
 * through the inherited helpers and converting the collected list into one type.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

class TypedAttributeWalker extends TypedChildWalker {
    public TypedAttributeWalker (XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super (tree, pathResolver, step);
    }

    public XQType resolve (XQNodeType type)
    {
        addAttributes (type.getTreeNode());

        // addAttributes fills the walker's type list, which is then read back and turned into a
        // single type.
        return pathResolver_.xQNodes2XQType (getTypeList());
    }
}
