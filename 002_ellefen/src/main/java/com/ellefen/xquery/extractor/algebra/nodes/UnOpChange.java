/*
 * Represents an INSERT or UPDATE over a relational operand. Target/value pairs are stored flat in
 * one list: targets at even positions and values at odd positions. addValuePair appends each pair
 * and makes this node the father of both expressions. clone and replaceChild handle this list
 * before deferring to UnaryAlgebra for the operand. The update relation and the virtual temp table
 * are set separately after construction and are only held here.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;

/**
 * UnOpChange: an INSERT or UPDATE applied to its operand.
 *
 */
public final
class
UnOpChange
    extends UnaryAlgebra {

    /** List of attribute target/value pairs. */
    private List _paramList = null;

    /**
     * NONE is the field's initial value; INSERT and UPDATE are the kinds accepted by isValidType.
     */
    public static final int NONE        = -1;
    public static final int INSERT      =  1;
    public static final int UPDATE      =  2;

    /**
     * Set once by the constructor and read by getType and isValidOperand.
     */
    private int _changeType = NONE;
    
    /**
     * Stays null until setUpdateRelation is called.
     */
    private RenameRelation _updatingExpression;

    /** Virtual temp table supporting INSERTs */
    private Expression _uTempTable = null;


    /**
     * The parameter list starts empty, so getParameterList never returns null for a constructed
     * node.
     */
    public UnOpChange( Expression relation, int changeType ) {
        super( relation );

        isValidType( changeType );

        _changeType = changeType;

        _paramList = AlgebraTools.CreateList();
    }


    public void setUpdateRelation(RenameRelation updateRelation){
        _updatingExpression = updateRelation;
    }

    public RenameRelation getUpdateRelation(){
        return _updatingExpression;
    }

    /**
     * The parameter list gets its own cloned entries; sharing it would let edits to the copy's
     * pairs change the original.
     */
    protected synchronized Object clone( Map copyInfo )
        throws CloneNotSupportedException {

        UnOpChange copy;

        copy = (UnOpChange) super.clone( copyInfo );
        copy._paramList = cloneExprList( _paramList, copyInfo );

        return copy;
    }



    /**
     * The pairs are searched before the operand, so an expression that is both a pair entry and
     * the operand is replaced only in the list.
     */
    public boolean replaceChild( Expression oldExpr, Expression newExpr ) {

        boolean replaced;

        replaced = replaceChildInList( _paramList, oldExpr, newExpr );

        if ( ! replaced ) {
            replaced = super.replaceChild( oldExpr, newExpr );
        }
        return replaced;
    }


    /** Adds a target/value pair to the parameter list.
     */
    public void addValuePair( Expression targetField, Expression value ) {
        // Nested targets are allowed when every element is an update-target attribute, but a value
        // may not be an expression list.
        assert isValidTarget( targetField );
        assert isValidValue( value );

        targetField.setFather( this );
        value.setFather( this );

        // Target then value; getParameterList and isValidParameterList rely on this alternation.
        // For example, two calls give [t1, v1, t2, v2].
        _paramList.add( targetField );
        _paramList.add( value );

        return;
    }


    public List getParameterList() {
        return _paramList;
    }


    public int getType() {
        return _changeType;
    }


    public  int getExpressionKind() {
        return Expression.UN_OP_CHANGE;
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
     * Only joins, renamed relations and, for changes that are not INSERT, restrictions can be
     * changed; any other kind or null is rejected.
     */
    public boolean isValidOperand( Expression operand ) {

        if ( operand != null ) {
            switch ( operand.getExpressionKind() ) {

            case Expression.JOIN			:
            case Expression.RENAME_RELATION	:
                return true;

            case Expression.UN_OP_RESTRICT 	:
                // A restricted operand is accepted for UPDATE; for INSERT (1) this returns false.
                return _changeType == 0 ||
                    _changeType == UPDATE;

            default              :
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * A list target is checked recursively and stops at the first invalid element. An empty list
     * passes, because the loop never runs.
     */
    public boolean isValidTarget( Expression target ) {
        if ( target != null ) {
            switch ( target.getExpressionKind() ) {
            case Expression.ATTRIBUTE_EXPRESSION:
                return ((AttributeExpression)target).isUpdateTarget();
            case Expression.EXPRESSION_LIST:
                boolean valid = true;
                List exprList = ((ExpressionList)target).getExprList();
                int ls = exprList.size();
                for(int l = 0; l < ls && valid; l++){
                    valid = isValidTarget( (Expression)exprList.get(l) );
                }
                return valid;
            default:
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Any non-null expression is a valid value unless it is an ExpressionList.
     */
    public boolean isValidValue( Expression value ) {

        if ( value != null ) {
            if ( value.getExpressionKind() != Expression.EXPRESSION_LIST ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Walks the list two entries at a time. For [t1, v1, t2, v2], step i=0 checks t1 and v1, and
     * i=2 checks t2 and v2. The list must have an even size; with an odd size, get(i+1) throws
     * IndexOutOfBoundsException on the last step. A null or empty list is rejected.
     */
    public boolean isValidParameterList( List paramList ) {

        int paramListSize = 0;

        if ( ( paramList == null ) || ( paramList.isEmpty() ) ) {
            return false;
        }

        paramListSize = paramList.size();

        for ( int i=0; i<paramListSize; i=i+2 ) {
            if ( ! isValidTarget( (Expression)paramList.get(i) )) {
                return false;
            }
            if ( ! isValidValue( (Expression)paramList.get(i+1) ) ) {
                return false;
            }
        }
        return true;
    }


    /**
     * Only INSERT and UPDATE are true; NONE and any other number give false.
     */
    public boolean isValidType( int changeType ) {
        switch ( changeType ) {
        case INSERT :
        case UPDATE :
            return true;

        default:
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
