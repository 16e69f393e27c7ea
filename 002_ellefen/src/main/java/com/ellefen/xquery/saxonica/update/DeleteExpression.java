/*
 * Implements the delete update expression. Type checking requires the target to be a node sequence
 * and raises XUTY0007 otherwise. evaluatePendingUpdates then evaluates the target, rejects any
 * node that is not mutable or has no parent, and queues a single DeleteAction covering all
 * remaining nodes on the pending update list. The deletion itself happens only when that list is
 * applied.
 */
package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.MonoIterator;
import com.ellefen.xquery.saxon.expr.PendingUpdateList;
import com.ellefen.xquery.saxon.expr.PromotionOffer;
import com.ellefen.xquery.saxon.expr.RoleLocator;
import com.ellefen.xquery.saxon.expr.TypeChecker;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.SequenceType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeleteExpression extends BasicUpdatingExpression {

    private Expression targetExpression;

    public DeleteExpression(Expression target) {
        this.targetExpression = target;
    }

    /**
     * The target is the only subexpression.
     */
    public Iterator iterateSubExpressions() {
        return new MonoIterator(targetExpression);
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType)
            throws XPathException {
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        // XUTY0007 is set on the role so that a static type failure on the target reports that
        // code.
        RoleLocator role = new RoleLocator(10, "delete", 0);
        role.setErrorCode("XUTY0007");
        // The result of staticTypeCheck replaces the target, since the checker returns the
        // expression to use from then on.
        targetExpression =
                TypeChecker.staticTypeCheck(
                        targetExpression, SequenceType.NODE_SEQUENCE, false, role, visitor);
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType)
            throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        return this;
    }

    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        } else {
            // If the offer declines this expression, it is passed down into the target.
            targetExpression = doPromotion(targetExpression, offer);
            return this;
        }
    }

    public Expression copy() {
        return new DeleteExpression(targetExpression.copy());
    }

    public void explain(ExpressionPresenter presenter) {
        presenter.startElement("delete");
        targetExpression.explain(presenter);
        presenter.endElement();
    }

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // All nodes are validated before anything is added to the list, so one bad node means this
        // expression queues nothing.
        List deletedNodes = new ArrayList();
        SequenceIterator iter = targetExpression.iterate(context);
        while (true) {
            NodeInfo node = (NodeInfo)iter.next();
            if (node == null) {
                break;
            }
            if (!(node instanceof MutableNodeInfo)) {
                XPathException err =
                        new XPathException("Node to be deleted is not an updateable node", "SXUP0081");
                err.setLocator(this);
                throw err;
            }
            // A parentless node, for example a tree root, is rejected with XUDY0020.
            if (node.getParent() == null) {
                XPathException err = new XPathException("Node to be deleted has no parent node", "XUDY0020");
                err.setLocator(this);
                throw err;
            }
            deletedNodes.add(node);
        }
        // An empty target still yields a DeleteAction, holding an empty sequence.
        SequenceExtent deleted = new SequenceExtent(deletedNodes);

        try {
            ((PendingUpdateListImpl)pul).add(new DeleteAction(deleted));
        } catch (XPathException e) {
            // Errors from adding the action get this expression's location and the evaluation
            // context attached before being rethrown.
            e.maybeSetLocation(this);
            e.maybeSetContext(context);
            throw e;
        }
    }
}
