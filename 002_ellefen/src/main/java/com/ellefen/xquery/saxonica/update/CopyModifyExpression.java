/*
 * Implements a copy-modify expression: the copy bindings yield the copied nodes, the modify
 * expression collects changes into a pending update list, and the return expression produces the
 * result. Every evaluation entry point first runs doUpdates, which gathers the pending updates,
 * checks that they touch only trees rooted at copied nodes, and applies them with the stored
 * validation mode. Only then is the return expression evaluated, so it sees the modified copies.
 * Static passes simplify, type-check, optimize and promote the three children in place.
 */
package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.evpull.EventIterator;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionTool;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.PendingUpdateList;
import com.ellefen.xquery.saxon.expr.PromotionOffer;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CopyModifyExpression extends Expression {

    private Expression updateExp;
    private Expression returnExp;
    /**
     * Set separately through setCopyBindings. Copy, explain, iterateSubExpressions and doUpdates
     * all use it, so it must be set before any of them runs.
     */
    private Expression copyBindings;
    /**
     * Passed unchanged to PendingUpdateList.apply when the updates are applied, and carried over
     * to the clone by copy.
     */
    private int validationMode;

    public CopyModifyExpression(Expression updateExp, Expression returnExp, int validation) {
        this.updateExp = updateExp;
        this.returnExp = returnExp;
        this.validationMode = validation;
    }

    public void setCopyBindings(Expression copyBindings) {
        this.copyBindings = copyBindings;
    }

    /**
     * Cardinality and item type come from the return expression alone, since the modify clause
     * contributes no result items.
     */
    public int computeCardinality() {
        return returnExp.getCardinality();
    }

    public ItemType getItemType(TypeHierarchy th) {
        return returnExp.getItemType(th);
    }

    /**
     * Reports false even though the modify clause holds updating expressions, because the updates
     * are applied internally to copies during evaluation.
     */
    public boolean isUpdatingExpression() {
        return false;
    }

    public Iterator iterateSubExpressions() {
        return Arrays.asList(new Expression[]{updateExp, returnExp, copyBindings}).iterator();
    }

    /**
     * Verify that the modify and return expressions do not violate the rules for updating expressions.
     * @throws XPathException if the rules are violated.
     */

    public void checkForUpdatingSubexpressions() throws XPathException {
        // Uses isAllowedInUpdatingContext rather than isUpdatingExpression, which, per the error
        // message, also lets () and error() through.
        if (!ExpressionTool.isAllowedInUpdatingContext(updateExp)) {
            throw new XPathException("Expression in modify clause must be an updating expression (or () or error())", "XUST0002");
        }
        if (returnExp.isUpdatingExpression()) {
            throw new XPathException("Expression in return clause must not be an updating expression", "XUST0001");
        }
    }

    /**
     * The update, return and copy-binding expressions can be replaced.
     */
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        // Matching is by identity on the exact child object, and the first matching slot wins.
        if (original == updateExp) {
            updateExp = replacement;
            return true;
        }
        if (original == returnExp) {
            returnExp = replacement;
            return true;
        }
        if (original == copyBindings) {
            copyBindings = replacement;
            return true;
        }
        return false;
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        copyBindings = visitor.simplify(copyBindings);
        updateExp = visitor.simplify(updateExp);
        returnExp = visitor.simplify(returnExp);
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType)
            throws XPathException {
        copyBindings = visitor.typeCheck(copyBindings, contextItemType);
        updateExp = visitor.typeCheck(updateExp, contextItemType);
        returnExp = visitor.typeCheck(returnExp, contextItemType);
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType)
            throws XPathException {
        copyBindings = visitor.optimize(copyBindings, contextItemType);
        updateExp = visitor.optimize(updateExp, contextItemType);
        returnExp = visitor.optimize(returnExp, contextItemType);
        return this;
    }

    public Expression promote(PromotionOffer offer) throws XPathException {
        // If the offer accepts this whole expression, its replacement is returned and the children
        // are left untouched. Otherwise the offer is pushed into each child.
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        } else {
            updateExp = doPromotion(updateExp, offer);
            returnExp = doPromotion(returnExp, offer);
            copyBindings = doPromotion(copyBindings, offer);
            return this;
        }
    }

    public Expression copy() {
        // Makes a deep copy: each child is copied, and the copy bindings are set after
        // construction because the constructor does not take them.
        CopyModifyExpression expression = new CopyModifyExpression(updateExp.copy(), returnExp.copy(), validationMode);
        expression.setCopyBindings(copyBindings.copy());
        return expression;
    }

    public void explain(ExpressionPresenter presenter) {
        presenter.startElement("copyModify");
        presenter.startElement("copyBindings");
        copyBindings.explain(presenter);
        presenter.endElement();
        presenter.startElement("modify");
        updateExp.explain(presenter);
        presenter.endElement();
        presenter.startElement("return");
        returnExp.explain(presenter);
        presenter.endElement();
        presenter.endElement();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Each of the four evaluation methods applies the updates before evaluating the return
        // expression, so the returned value reflects the modified copies. Every call re-runs the
        // whole modify phase.
        doUpdates(context);
        return returnExp.iterate(context);
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        doUpdates(context);
        return returnExp.evaluateItem(context);
    }

    public EventIterator iterateEvents(XPathContext context) throws XPathException {
        doUpdates(context);
        return returnExp.iterateEvents(context);
    }

    public void process(XPathContext context) throws XPathException {
        doUpdates(context);
        returnExp.process(context);
    }

    /**
     * Perform the updates: this means evaluating the update expression, checking that only
     * copied trees are affected, and then applying the resulting pending update list.
     */

    private void doUpdates(XPathContext context) throws XPathException {
        // A fresh list per evaluation keeps updates from separate calls apart.
        PendingUpdateList pul = context.getConfiguration().newPendingUpdateList();
        updateExp.evaluatePendingUpdates(context, pul);
        // The affected trees are checked before the updates are applied. If XUDY0014 is raised,
        // no changes have been made.

        Set copiedNodes = new HashSet();
        // Collects every node from the copy bindings. The HashSet drops duplicates, and a non-node
        // item would fail the NodeInfo cast.
        SequenceIterator iter = copyBindings.iterate(context);
        while (true) {
            NodeInfo node = (NodeInfo)iter.next();
            if (node == null) {
                break;
            }
            copiedNodes.add(node);
        }
        // Requires the pending list to be a PendingUpdateListImpl. Example: copies {A, B} with
        // target trees {A} pass, but target trees {A, C} fail because C was not produced by the
        // copy bindings.
        if (!copiedNodes.containsAll(((PendingUpdateListImpl)pul).getTargetTrees())) {
            XPathException err = new XPathException(
                    "A node that was not created during the copy phase has been updated during the modify phase");
            err.setErrorCode("XUDY0014");
            // Locator and context are attached so the XUDY0014 error points at this expression.
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }
        pul.apply(context, validationMode);
    }
}
