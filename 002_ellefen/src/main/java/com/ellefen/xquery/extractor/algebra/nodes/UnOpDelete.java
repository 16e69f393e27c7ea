/*
 * Represents a DELETE over a join, a renamed relation or a restriction. It holds an update
 * relation and a virtual temp table that are set after construction. The operand itself is stored
 * by UnaryAlgebra. Both accept methods dispatch this node to the visitor's UnOpDelete overload.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

/**
 * UnOpDelete: a DELETE applied to its operand.
 *
 */
public final
class
UnOpDelete
    extends UnaryAlgebra {

    /**
     * Null until setUpdateRelation is called.
     */
    private RenameRelation _updatingExpression;

    /** Virtual temp table supporting DELETEs */
    private Expression _uTempTable = null;

    /**
     * Only the operand is set here; both fields start null.
     */
    public UnOpDelete( Expression relation) {
        super( relation );
    }


    /**
     * No fields are copied here, so the copy holds only what UnaryAlgebra's clone provides.
     */
    protected synchronized Object clone( Map copyInfo )
        throws CloneNotSupportedException {

        UnOpDelete copy = null;

        copy = (UnOpDelete) super.clone( copyInfo );

        return(copy);
    }

    public void setUpdateRelation(RenameRelation updateRelation){
        _updatingExpression = updateRelation;
    }

    public RenameRelation getUpdateRelation(){
        return _updatingExpression;
    }

    public int getExpressionKind() {
        return Expression.UN_OP_DELETE;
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
     * Unlike UnOpChange, a restriction is accepted here unconditionally, since a delete has no
     * change type.
     */
    public boolean isValidOperand( Expression operand ) {

        if ( operand != null ) {
            switch ( operand.getExpressionKind() ) {

            case Expression.JOIN			:
            case Expression.RENAME_RELATION	:
            case Expression.UN_OP_RESTRICT	:
                return true;

            default              :
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Null until setUTempTable is called.
     */
    public Expression
    getUTempTable() {
        return _uTempTable;
    }

    public void
    setUTempTable( Expression uTempTable ) {
        _uTempTable = uTempTable;
    }
}
