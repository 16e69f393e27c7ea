package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

/**
 * This tree walker implements support for the ancestor-or-self axis for 
 * preserve types.
 */
class AncestorOrSelfWalker extends PreserveTreeWalker {

    public AncestorOrSelfWalker(
        XTree tree,
        PathResolver pathResolver,
        AxisStep step)
    {
        super( tree, pathResolver, step );
    }


    /**
     * The ancestor result is computed first. The node type itself is added only when it passes the
     * node test, so a failing test yields the ancestors alone.
     */
    public XQType resolve( XQNodeType nodeType )
    {
        // The result of resolving a step of the ancestor-or-self axis 
        // is the (non disjoint) union of the result of the corresponding 
        // ancestor and self axes.
        
        // Resolve the ancestor axis.
        XQType resolvedTypes = new AncestorWalker(
            tree_, pathResolver_, step_ ).resolve( nodeType );
        
        // Resolve the self axis.
        if ( matchNodeTest( nodeType ) )
        {
            // The non disjoint union step happens here.
            resolvedTypes = XQType.union( resolvedTypes, nodeType );
        }
        
        return resolvedTypes;
    }
}
