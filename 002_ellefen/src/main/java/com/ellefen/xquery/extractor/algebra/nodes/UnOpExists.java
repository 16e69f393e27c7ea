/*
 * Tests whether its operand returns any rows, with a flag that turns the test into NOT EXISTS. The
 * operand must be a merge or a projection. The flag defaults to false and can be changed later
 * through setNot.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

/**
 * UnOpExists: an EXISTS or NOT EXISTS test on its operand.
 *
 */
public final
class
UnOpExists
    extends UnaryAtomicOp {

    /**
     * True means NOT EXISTS and false means EXISTS.
     */
    private boolean _notExists;

    /**
     * Equivalent to the two-argument form with notExists false.
     */
    public UnOpExists( Expression relation ) {
        super( relation );

        setNot(false);
    }


    /**
     * Passing true builds a NOT EXISTS test directly.
     */
    public UnOpExists( Expression relation, boolean notExists) {
        super( relation );

        setNot(notExists);
    }


    public void setNot(boolean notExists){
        _notExists = notExists;
    }

    public boolean getNot(){
        return _notExists;
    }

    public int getExpressionKind() {
        return Expression.UN_OP_EXISTS;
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
     * Only a BIN_OP_MERGE or UN_OP_PROJECT operand is accepted; a bare relation or a null operand
     * is rejected.
     */
    public boolean isValidOperand( Expression operand ) {

        if ( operand != null ) {
            switch ( operand.getExpressionKind() ) {

            case Expression.BIN_OP_MERGE   		:
            case Expression.UN_OP_PROJECT		:
                return true;

            default              :
                return false;
            }
        } else {
            return false;
        }
    }
}
