/*
 * Groups its operand by a list of expressions. That list acts as the node's parameter list and is
 * kept in a single field. Each expression is parented to this node through setGroupExpressionList
 * or addItem. clone deep-copies the list, and replaceChild searches the list before the operand.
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
 * UnOpGroup: groups its operand by a list of group expressions.
 *
 */
public final
class
UnOpGroup
    extends UnaryAlgebra {

    /**
     * Null after the one-argument constructor until a list is set or an item is added.
     */
    private List _groupExpressionList;

    /**
     * getGroupExpressionList returns null for a node built this way until addItem or the setter
     * runs.
     */
    public UnOpGroup( Expression relation ) {
        super( relation );
    }


    public UnOpGroup( Expression relation, List groupExpressionList ) {
        super( relation );
        setGroupExpressionList(groupExpressionList);
    }


    /**
     * The cloned list goes through setGroupExpressionList, so the copied expressions take the copy
     * as their father.
     */
    protected synchronized Object clone( Map copyInfo )
        throws CloneNotSupportedException {

        UnOpGroup copy = null;

        copy = (UnOpGroup) super.clone( copyInfo );
        copy.setGroupExpressionList(
                                    cloneExprList( _groupExpressionList, copyInfo ));

        return(copy);
    }

    /**
     * Both names return the same list object, so changes through either one are seen by the other.
     */
    public List getGroupExpressionList(){
        return getParameterList();
    }

    public List getParameterList(){
        return _groupExpressionList;
    }

    /**
     * The list is kept as given, not copied, and every entry is reparented to this node.
     */
    public void setGroupExpressionList(List groupExpressionList){
        _groupExpressionList = groupExpressionList;
        setThisAsFather( _groupExpressionList );
    }


    /**
     * The group expressions are tried first; the operand is replaced only when no list entry
     * matched.
     */
    public boolean replaceChild( Expression oldExpr, Expression newExpr) {

        boolean result = false;

        // Replace within the list of parameters
        result = replaceChildInList( getParameterList(), oldExpr, newExpr );

        // Check operand last
        if (!result) {
            // equals is called on the current operand, so this step expects the operand to be
            // non-null.
            if (getOperand().equals(oldExpr)) {
                setOperand(newExpr);
                result = true;
            }
        }

        return result;
    }


    /**
     * Creates the list on first use, so addItem works after the one-argument constructor; the item
     * is returned for chaining.
     */
    public Expression addItem( Expression item) {

        if ( _groupExpressionList == null) {
            _groupExpressionList = AlgebraTools.CreateList();
        }
        _groupExpressionList.add( item);
        item.setFather( this);

        return(item);
    }


    public int getExpressionKind() {
        return Expression.UN_OP_GROUP;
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
     * Any non-null operand kind may be grouped.
     */
    public boolean isValidOperand( Expression operand ) {

        if ( operand != null ) {
            return true;
        } else {
            return false;
        }
    }
}
