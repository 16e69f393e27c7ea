/*
 * Applies logical NOT to its operand. The operand must be a scalar expression or a query returning
 * one column, the same rule used by UnOpMinus.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

/**
 * UnOpNot: logical NOT applied to its operand.
 *
 */
public final
class
UnOpNot
    extends UnaryAtomicOp {

    public UnOpNot( Expression operand ) {
        super( operand );
    }


    public int getExpressionKind() {
        return Expression.UN_OP_NOT;
    }


    public void accept( SqlFragment fragment, GenerateSqlVisitor visitor)
            throws XQueryException {
        visitor.visit( fragment, this );
    }


    public void accept( AlgebraVisitor visitor)
            throws XQueryException {
        visitor.visit( this );
    }


    /**
     * A null operand is rejected; otherwise it must pass IsExpression or IsOneColumnQuery.
     */
    public boolean isValidOperand( Expression operand ) {

        if ( operand != null ) {
            return IsExpression( operand ) || IsOneColumnQuery( operand );
        } else {
            return false;
        }
    }
}
