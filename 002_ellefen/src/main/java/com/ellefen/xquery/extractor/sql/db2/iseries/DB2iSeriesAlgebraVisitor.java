package com.ellefen.xquery.extractor.sql.db2.iseries;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.sql.db2.DB2AlgebraVisitor;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

/**
 * Algebra visitor for DB2 on iSeries. It adds an insert rewrite and its own null-sort item to the
 * DB2 behaviour.
 */
public class DB2iSeriesAlgebraVisitor extends DB2AlgebraVisitor {

    public DB2iSeriesAlgebraVisitor(ExtractorSession session) {
        super(session);
    }

    public void visit(UnOpChange node) throws XQueryException {
        // For an insert, the values clause may not contain subselects
        if (node.getType() == UnOpChange.INSERT)
            upOpChangeNoSubselectInValues (node);
        
        super.visit(node);
    }

    // Adds to the project an item telling whether the given sort column is
    // null, and returns the alias of that item.
    protected Expression addSortColumnToProject (UnOpProject proj, Expression nullSortColumn, Expression nullSortAlias)
            throws XQueryException {
        // Only the first item whose name matches is used; the loop stops once one is found.
        boolean found = false;
        Expression ret;

        List sels = proj.getItemList();
        int size = sels.size();
        for( int i = 0; i < size && !found; i++) {
            Expression sel = (Expression)sels.get(i);
            if (sel.getName().equals(nullSortColumn.getName())) {
                found = true;

                // get selected col's expression type
                Expression arg;
                Expression child = ((RenameItem)sel).getOperand();
        
                // Kinds 18 and 23 become the constants 1 and 0. Kind 35 uses a clone, so the
                // original project is not changed. Every other kind gets a CASE on IS NULL.
                if (child.getExpressionKind() == Expression.LIT_GENERIC) {
                    arg = new LitGeneric(1);
                }
                else if (child.getExpressionKind() == Expression.LIT_NULL)
                    arg = new LitGeneric (0);
                else if (child.getExpressionKind() == Expression.UN_OP_PROJECT) {
                    UnOpProject getKeyClone = (UnOpProject)(child.cloneExpression());
                    getKeyClone.setItemWithoutRename(0, new FunAggregate(
                            1, new LitGeneric(1), false));
                    arg = getKeyClone;
                } 
                else {
                    // create the new case expression: CASE WHEN [id] is null then 0 else 1
                    arg = new IfThenElse(new UnOpIsNull (child.cloneExpression()),
                                         new LitGeneric (0),
                                     new LitGeneric(1));
                }

                // add the new project element -- either with no rename or renamed to
                // the previously created alias
                if (nullSortAlias == null) {
                    ret = proj.addItem(arg);                                 
                    nullSortAlias = ret;
                }
                else {
                    ret = proj.addItemWithoutRename(
                        new RenameItem(arg, nullSortAlias.getName()));
                }
                // Only the newly added item is typed; the rest of the tree keeps its existing
                // types.
                _algebraTypeVisitor.typeTreeNewExpressionsOnly (ret);
            }
        }
        // If no name matches and assertions are off, nothing is added and the alias passed in is
        // returned unchanged.
        assert(found);
        return nullSortAlias;
    }

}
