package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

class PreserveChildWalker extends PreserveTreeWalker {

    public PreserveChildWalker(
        XTree tree,
        PathResolver pathResolver,
        AxisStep step)
    {
        super( tree, pathResolver, step );
    }


    /**
     * Only this axis is handled here; all the work is done by resolveChildren.
     */
    public XQType resolve( XQNodeType nodeType )
    {
        // The child axis is a major axis that traverses downward in the 
        // tree structure.
        
        return resolveChildren( nodeType );
    }
}
