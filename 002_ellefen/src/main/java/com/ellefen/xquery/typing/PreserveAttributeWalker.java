package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.util.XQueryException;

class PreserveAttributeWalker extends PreserveTreeWalker {

    public PreserveAttributeWalker(
        XTree tree,
        PathResolver pathResolver,
        AxisStep step)
    {
        super( tree, pathResolver, step );
    }


    public XQType resolve( XQNodeType nodeType )
    {
        // Create this concrete functor to resolve the attribute axis for 
        // each item in the current context.
        XQType.UnaryFunctor functor = new XQType.UnaryFunctor()
            {
                public XQType f( XQType type )
                {
                    // forEachR hands the functor single items, never unions or sequences.
                    // Non-attribute items and failed node tests contribute the empty type.
                    assert ! type.isUnion();
                    assert ! type.isSequence();
                    if ( type.isAttribute() )
                    {
                        // Match the node test for the step.
                        if ( matchNodeTest( (XQNodeType)type ))
                        {
                            return createResult( (XQNodeType)type );
                        }
                    }
			        return pathResolver_.noMatch();     
                }
            };

        // Figure out if the source type can have an attribute axis defined 
        // for it.
        XQType attributes = null;
        if ( nodeType instanceof XQPreserveType)
        {
            attributes = ((XQPreserveType)nodeType).getAttributes();
        }
        else if ( nodeType instanceof XQDocumentType )
        {
            // Document types have no attributes, and any other type also leaves attributes null,
            // so all of them yield the empty result.
            attributes = null;
        }

        XQType resolvedTypes = pathResolver_.noMatch();
        if ( attributes != null)
        {
            try
            {
                resolvedTypes = attributes.forEachR( functor );
            }
            catch ( XQueryException ex )
            {
                assert false;
            }
        }

        // An empty result would otherwise lead to static errors for 
        // paths like this:
        //
        // for $x as document-node() in ()
        // return $x/attribute(doc)
        //
        // Preserve types are inaccurate approximations of their 
        // corresponding schema definitions, and consequently can not 
        // be considered for purposes of raising static errors.
        if ( disableXPST0005ForPreserve( nodeType ) &&
             resolvedTypes.isEmpty())
        {
            resolvedTypes = 
                createResult( nodeType.getNodeKind()).setOccurrence( 
                    Quantifier.ZERO_OR_MORE );
        }

        // The attribute result repeats per source item, so the source occurrence is multiplied in
        // last, after the fallback.
        return XQType.copyMultiplyOccurrence( resolvedTypes, 
            nodeType.getOccurrence());
    }
}
