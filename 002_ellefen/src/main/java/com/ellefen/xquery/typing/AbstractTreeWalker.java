/*
 * Walks trees of abstract node types with the behaviour of UntypedTreeWalker, passing its
 * constructor arguments straight up; its three factory methods build attribute, element and
 * document types by delegating to XQType's static creators.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.QName;

/**
 * This tree walker understands how to navigate trees of abstract node types.
 */
class AbstractTreeWalker extends UntypedTreeWalker {

    public AbstractTreeWalker(
        PathResolver pathResolver,
        AxisStep step)
    {
        super( pathResolver, step );
    }


    public XQElemuteType createAttribute( QName qname ) {
        return XQType.createAttribute( qname );
    }


    public XQElemuteType createElement( QName qname ) {
        return XQType.createElement( qname );
    }


    public XQDocumentType createDocument() {
        return XQType.createDocument();
    }

}
