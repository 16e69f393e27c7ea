package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.QName;

/**
 * This tree walker understands how to navigate trees of abstract node types and
 * how to resolve parent path steps.
 */
class AbstractParentWalker extends UntypedParentWalker {

    /**
     * Parent steps reuse the untyped parent logic; only the element factory below differs.
     */
    public AbstractParentWalker( PathResolver pathResolver, AxisStep step )
    {
        super( pathResolver, step );
    }


    /**
     * Overrides the element factory so that parent steps produce abstract element types built by
     * XQType.
     */
    public XQElemuteType createElement( QName qname ) {
        return XQType.createElement( qname );
    }

}
