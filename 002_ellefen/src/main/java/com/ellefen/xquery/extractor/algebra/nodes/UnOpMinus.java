/*
 * Negates a numeric operand. The node holds only its operand and accepts either a scalar
 * expression or a one-column query.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

/**
 * UnOpMinus: unary minus applied to its operand.
 *
 */
public final
class
UnOpMinus
    extends UnaryAtomicOp {

    public UnOpMinus( Expression operand ) {
        super( operand );
    }


    public int getExpressionKind() {
        return Expression.UN_OP_MINUS;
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
     * Same rule as UnOpNot and UnOpIsNull: null is rejected, and an operand passes if it is an
     * expression or a one-column query.
     */
    public boolean isValidOperand( Expression operand ) {

        if ( operand != null ) {
            return IsExpression( operand ) || IsOneColumnQuery( operand );
        } else {
            return false;
        }
    }
}
