package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Set;

/**
 * This class visit a node to find all predicates in Restrict nodes or where clauses of Joins that act as Restrict items
 *
 */

class FindRestrictItems extends BottomUpTractor {

    private Set /*<TableInstance>*/ _ti = null;

    private List /*<Expression>*/ _restrictItem = null;

    /**
     * @param ti will be the set of all TableInstances in the fragment
     * @param restrictItem result of all restrict items
     */
    public FindRestrictItems(Set ti, List /*<Expression>*/ restrictItem) {
        // The set of table instances and the result list belong to the caller. The result list is
        // appended to in place.
        super(null);
        _ti = ti;
        _restrictItem = restrictItem;
    }

    /**
     * Pick out the Where clause from a Join
     *
     * @param j the join
     * @throws XQueryException
     */
    public void visit(Join j) throws XQueryException {
        // Predicates are taken out of the join before its children are visited. Qualifying
        // predicates are removed from the join's own list.
        visitList(j.getPredicateList());

        // Don't forget to visit children !
        super.visit(j);
    }

    public void visit(UnOpRestrict ur) throws XQueryException {
        // Unlike visitList, this method requires a non-null parameter list, because isEmpty is
        // called on it directly.
        List /*<Expression>*/ predicateList = ur.getParameterList();

        // This must run before the emptiness check. A restrict whose predicates were all moved out
        // becomes empty and is then replaced.
        visitList(predicateList);

        // Replacing the restrict requires a non-null father. The restrict is still visited below,
        // through its own operand.
        if (predicateList.isEmpty()) {
            // the restrict is empty, the operand replaces it
            ur.getFather().replaceChild(ur, ur.getOperand());
        }

        // Don't forget to visit children !
        super.visit(ur);
    }

    /**
     * Predicates below a RenameRelation are never collected and stay where they are.
     */
    public void visit(RenameRelation rr) throws XQueryException {

        // Don't visit the children !
    }
    
    
    /**
     * Moves every expression that references only the given TableInstances from the list
     * into the restrict items.
     *
     * @param predicateList  list of expressions
     */
    public void visitList(List /*<Expression>*/ predicateList) throws XQueryException {

        FindTableInstances fti = new FindTableInstances();

        if (predicateList != null)
        {
                // Walk backwards so that removing an entry keeps the remaining indices valid
                for (int j = predicateList.size() - 1; j >= 0; j--) {
                    Expression e = (Expression) predicateList.get(j);

                    // Only predicates that reference nothing outside the given table instances are
                    // moved. Any other predicate stays in the list.
                    if (fti.exprReferencesOnlyTableInstances(_ti, e)) {
                        // Because of the backward walk, items are appended in reverse order. For
                        // example, qualifying p0, p1, p2 arrive as p2, p1, p0.
                        _restrictItem.add(e);
                        // j is an int, so this is index removal and not removal by equality.
                        predicateList.remove(j);
                    }
                }
        }
    }

}
