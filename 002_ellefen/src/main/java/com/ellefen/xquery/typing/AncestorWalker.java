package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

/**
 * This tree walker implements support for the ancestor axis for preserve 
 * types.
 */
class AncestorWalker extends PreserveTreeWalker {

    public AncestorWalker(
        XTree tree,
        PathResolver pathResolver,
        AxisStep step)
    {
        super( tree, pathResolver, step );
    }


    public XQType resolve( XQNodeType nodeType )
    {
        // The ancestor axis is a major axis that traverses upward in the 
        // tree structure. If nothing is found in the tree, fall back on 
        // the abstract or untyped walkers.
        
        XQType resultType = resolveAncestors( nodeType );
        
        if ( resultType.isNone() )
        {
            // The abstract check comes first, so a type that is both abstract and untyped uses the
            // abstract walker.
            if ( nodeType.isAbstract() )
            {
                resultType = 
                    new AbstractTreeWalker( 
                        pathResolver_, step_ ).resolve( nodeType );
            }
            else if ( nodeType.isUntyped() )
            {
                resultType = 
                    new UntypedTreeWalker( 
                        pathResolver_, step_ ).resolve( nodeType );
            }
            else
            {
               // A type that is neither abstract nor untyped gives the empty type from noMatch
               // instead of falling back.
               resultType = pathResolver_.noMatch();
            }
        }
        
        return resultType;
    }
}
