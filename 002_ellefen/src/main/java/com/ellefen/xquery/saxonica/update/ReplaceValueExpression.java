package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.PairIterator;
import com.ellefen.xquery.saxon.expr.PendingUpdateList;
import com.ellefen.xquery.saxon.expr.PromotionOffer;
import com.ellefen.xquery.saxon.expr.RoleLocator;
import com.ellefen.xquery.saxon.expr.StringLiteral;
import com.ellefen.xquery.saxon.expr.TypeChecker;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.instruct.SimpleContentConstructor;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.value.SequenceType;

import java.util.Iterator;
import com.ellefen.xquery.saxon.type.Type;

/**
 * Implements the replace-value-of expression
 */
public class ReplaceValueExpression extends BasicUpdatingExpression {

    private Expression targetExpression;
    private Expression replacement;

    public ReplaceValueExpression(Expression targetExpression, Expression replacement) {
        this.targetExpression = targetExpression;
        this.replacement = replacement;
    }

    /**
     * Get the immediate sub-expressions of this expression.
     *
     * @return an iterator containing the sub-expressions of this expression
     */
    public Iterator iterateSubExpressions() {
        return new PairIterator(targetExpression, replacement);
    }

    /**
    * Simplify an expression
    * @return the result of simplifying the expression
    * @throws XPathException if an error is discovered during expression
    *     rewriting
    */
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        replacement =visitor.simplify(replacement);
        return this;
    }

    /**
    * Type-check the expression.
    * @return the checked expression
    */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        replacement = visitor.typeCheck(replacement, contextItemType);

        // The replacement becomes one string, with adjacent items joined by a single space. For
        // example, (1, 2) gives "1 2". This wrap happens after the replacement is type-checked.
        replacement = new SimpleContentConstructor(replacement,
                new StringLiteral(" "));
        // role kind 10: operand of an updating expression
        RoleLocator role = new RoleLocator(10, "replace", 0);
        role.setErrorCode("XUTY0008");
        // The target must be exactly one node. Any other result is a static type error reported as
        // XUTY0008.
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                SequenceType.SINGLE_NODE, false, role, visitor);
        return this;
    }

    /**
    * Optimize an expression
    * @return the result of optimizing the expression
    * @throws XPathException if an error is discovered during expression
    *     rewriting
    */
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        replacement = visitor.optimize(replacement, contextItemType);
        return this;
    }

    /**
     * Offer promotion for subexpressions.
     * @return the expression after promotion is
     * applied.
     * @throws XPathException
     */

    public Expression promote(PromotionOffer offer) throws XPathException {
        // If the offer takes over the whole expression, its result is returned and the
        // sub-expressions are not promoted.
        Expression exp = offer.accept(this);
        if (exp != null) return exp;

        targetExpression = doPromotion(targetExpression, offer);
        replacement = doPromotion(replacement, offer);
        return this;
    }

    /**
     * Copy an expression. The sub-expressions are copied as well.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        return new ReplaceValueExpression(
                targetExpression.copy(), replacement.copy());
    }

    /**
     * Display the expression when explaining a query plan
     * @param presenter
     */

    public void explain(ExpressionPresenter presenter) {
        presenter.startElement("replaceValue");
        targetExpression.explain(presenter);
        replacement.explain(presenter);
        presenter.endElement();
    }

    /**
     * Evaluate the expression to return a PendingUpdateList
     *
     * @param context the XPath dynamic evaluation context
     * @param pul     the pending update list to be augmented by this expression
     * @throws XPathException if a dynamic error prevents successful evaluation
     */

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // An empty replacement sets the value to the empty string.
        Item rep = replacement.evaluateItem(context);
        String newValue = rep==null ? "" : rep.getStringValue();

        NodeInfo target = (NodeInfo)targetExpression.evaluateItem(context);
        XPathException err = null;
        // Only processing instructions, comments, documents and namespaces are checked here. Other
        // node kinds pass through to the mutability check.
        switch (target.getNodeKind()) {
            case Type.PROCESSING_INSTRUCTION:     // processing instruction
                if (newValue.indexOf("?>") != -1) {
                    err = new XPathException("Replacement processing instruction value cannot contain '?>'", "XQDY0026");
                }
                break;
            case Type.COMMENT:     // comment
                // "a-b" is accepted, while "a--b" and "a-" are both rejected.
                if (newValue.indexOf("--") != -1) {
                    err = new XPathException("Replacement comment value cannot contain two adjacent hyphens", "XQDY0072");
                } else if (newValue.endsWith("-")) {
                    err = new XPathException("Replacement comment value cannot end with a hyphen", "XQDY0072");
                }
               break;
            case Type.DOCUMENT:     // document
                err = new XPathException("Cannot replace the value of a document node", "XUTY0028");
                break;
            case Type.NAMESPACE:    // namespace
                err = new XPathException("Cannot replace the value of a namespace node", "XUTY0028");
                break;
        }
        // Content and node-kind errors are raised before the updatability check, so they take
        // precedence over SXUP0081.
        if (err != null) {
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }
        if (!(target instanceof MutableNodeInfo)) {
            XPathException e = new XPathException("Target node of replace expression is not updateable", "SXUP0081");
            e.setLocator(this);
            throw e;
        }
        // Errors raised while adding the action keep any location and context they already carry.
        // Only missing ones are filled in.
        try {
            ((PendingUpdateListImpl)pul).add(new ReplaceValueAction(newValue, (MutableNodeInfo)target));
        } catch (XPathException err2) {
            err2.maybeSetLocation(this);
            err2.maybeSetContext(context);
            throw err2;
        }
    }

}
