package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;

class PreserveDescendantOrSelfWalker extends PreserveTreeWalker {

    public PreserveDescendantOrSelfWalker(
        XTree tree,
        PathResolver pathResolver,
        AxisStep step)
    {
        super( tree, pathResolver, step );
    }


    public XQType resolve( XQNodeType nodeType )
    {
        // We process the self axis first, then process the descendant 
        // axis and combine the result.
        
        // Resolve the self axis.
        XQNodeType preserveNode = (XQNodeType) nodeType.clone();
        // Both parts are resolved on a copy with occurrence 0. The source occurrence is multiplied
        // back in once at the end.
        preserveNode.setOccurrence( Quantifier.ONE );
        XQType resultType = 
            new PreserveSelfWalker( tree_, pathResolver_, step_ ).resolve( 
                preserveNode );
        
        // Temporarily switch the step to the descendant axis.
        int axis = step_.getAxis();
        // step_ is shared with the walkers, so it is switched only after the self step ran. The
        // finally block restores it even if resolution throws.
        step_.setAxis( AxisStep.DESCENDANT );

        try
        {
            // Resolve the descendant axis.
            XQType resolvedDescendants = resolveDescendants( preserveNode );
            
            // Combine the self and descendant axes.
            resultType = XQType.conjunction( resultType, resolvedDescendants );
        }
        finally
        {
            // Put the step axis back where we found it.
            step_.setAxis( axis );
        }

        // Now that we have completed processing the self and descendant 
        // axes, create the resulting type.
        resultType.setOccurrence( 
            Quantifier.product( resultType.getOccurrence(), 
                                nodeType.getOccurrence()));

        return resultType;
    }
}
