/*
 * Tests its operand for SQL NULL. The notNull flag switches the test to IS NOT NULL. The operand
 * must be a scalar expression or a query that yields a single column.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

/**
 * UnOpIsNull: an IS NULL or IS NOT NULL test on its operand.
 *
 */
public final
class
UnOpIsNull
    extends UnaryAtomicOp {

    /**
     * True means IS NOT NULL and false means IS NULL.
     */
    private boolean _notNull;

    /**
     * Defaults to IS NULL.
     */
    public UnOpIsNull( Expression operand ) {
        super( operand );
        setNot(false);
    }

    public UnOpIsNull( Expression operand, boolean notValue) {
        super( operand );
        setNot(notValue);
    }


    public void setNot(boolean notValue){
        _notNull = notValue;
    }

    public boolean getNot(){
        return _notNull;
    }

    public int getExpressionKind() {
        return Expression.UN_OP_IS_NULL;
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
     * Accepts a value expression or a one-column query; IsExpression and IsOneColumnQuery come
     * from the inherited code.
     */
    public boolean isValidOperand( Expression operand ) {

        if ( operand != null ) {
            return IsExpression( operand ) || IsOneColumnQuery( operand );
        } else {
            return false;
        }
    }
}
