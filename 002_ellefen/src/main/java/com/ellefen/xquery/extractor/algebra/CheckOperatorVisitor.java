/*
 * Reports whether an expression tree contains any unary or binary algebra node: containsSubQry
 * clears a flag, lets the default traversal walk the tree, and the two overloads set the flag.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.BinaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.ellefen.xquery.util.XQueryException;

public class CheckOperatorVisitor extends DefaultCompleteVisitor {

    private boolean _bContainsSubQry = false;

    public boolean containsSubQry(Expression expr) throws XQueryException {
        assert(expr != null);
        _bContainsSubQry = false;
        expr.accept(this);

        return _bContainsSubQry;
    }

    /**
     * There is no super call, so the traversal does not descend below the first hit.
     */
    public void visit( UnaryAlgebra expr ) {
        _bContainsSubQry = true;
    }
    public void visit( BinaryAlgebra expr ) {
            _bContainsSubQry = true;
    }
}
