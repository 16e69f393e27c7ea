package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.Binding;
import com.ellefen.xquery.saxon.expr.ComparisonExpression;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.PairIterator;
import com.ellefen.xquery.saxon.expr.PromotionOffer;
import com.ellefen.xquery.saxon.expr.VariableReference;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.instruct.UserFunctionParameter;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.sort.AtomicComparer;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.value.Value;

import java.util.Iterator;

/**
 * An indexed filter expression is a filter expression of the general form B[E op C]
 * or B[C op E], where B is a variable reference and one operand of the comparison
 * (the "use" expression) is evaluated against the items of B, while the other
 * (the "search" expression) supplies the values to be looked up.
 *
 * At run time the value of B is held as an IndexedValue, and the matching items
 * are found by looking up the search values in it.
 */

public final class IndexedFilterExpression extends Expression {

    private VariableReference start;
    private ComparisonExpression filter;
    /**
     * When true, operand 0 of the comparison is the use expression and operand 1 the search
     * expression. When false, the roles are reversed.
     */
    private boolean indexFirstOperand;

    public IndexedFilterExpression(VariableReference start,
                                   ComparisonExpression filter,
                                   boolean indexFirstOperand) {
        this.start = start;
        this.filter = filter;
        this.indexFirstOperand = indexFirstOperand;
        // Both children are adopted so that each records this expression as its parent.
        adoptChildExpression(start);
        adoptChildExpression((Expression)filter);
    }

    /**
     * Get the static item type of the expression
     *
     * @return the static item type of the expression
     */

    public ItemType getItemType(TypeHierarchy th) {
        // The result items are drawn from the base value, so the base's item type is reported.
        return start.getItemType(th);
    }

    public VariableReference getBaseExpression() {
        return start;
    }

    public ComparisonExpression getFilter() {
        return filter;
    }

    /**
     * Get the subexpression which is to be evaluated using the index
     */

    public Expression getUseExpression() {
        return filter.getOperands()[(indexFirstOperand ? 0 : 1)];
    }

    /**
     * Get the subexpression which is to be searched for in the index
     */

    public Expression getSearchExpression() {
        return filter.getOperands()[(indexFirstOperand ? 1 : 0)];
    }

    /**
     * Perform type checking of an expression and its subexpressions.
     *
     * @param visitor an expression visitor
     * @param contextItemType the static type of "." at the point where this expression is invoked.
     * @return this expression, unchanged
     */

    public Expression typeCheck(ExpressionVisitor visitor,
                                ItemType contextItemType) {
        // No-op
        return this;
    }

    /**
     * Perform optimisation of an expression and its subexpressions.
     *
     * @param visitor an expression visitor
     * @param contextItemType the static type of "." at the point where this expression is invoked.
     * @return this expression, unchanged
     */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) {
        // No-op
        return this;
    }

    /**
     * Make a copy of this expression.
     */
    public Expression copy() {
        // The copy duplicates both children and keeps the same indexFirstOperand flag.
        return new IndexedFilterExpression((VariableReference)start.copy(),
                (ComparisonExpression)((Expression)filter).copy(),
                indexFirstOperand);
    }


    /**
     * Handle promotion offers. The offer is passed to the base expression, and for
     * certain actions also to the filter.
     *
     * @param offer details of the offer
     * @return if the offer is accepted for this expression, the resulting expression;
     *         otherwise this expression, after passing the offer to its subexpressions
     * @throws XPathException if any error is detected
     */
    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        } else {
            start = (VariableReference)doPromotion(start, offer);
            // The base always receives the offer; the filter receives it only for actions 12 and
            // 14.
            if (offer.action == 12 ||
                    offer.action == 14) {
                filter = (ComparisonExpression)doPromotion((Expression)filter, offer);
            }
            return this;
        }
    }

    /**
     * Get an iterator over all the immediate sub-expressions
     *
     * @return an iterator over the subexpressions
     */
    public Iterator iterateSubExpressions() {
        // The filter is reported as one whole comparison, not as separate use and search
        // expressions.
        return new PairIterator(start, filter);
    }

    /**
     * Replace one subexpression by a replacement subexpression
     *
     * @param original    the original subexpression
     * @param replacement the replacement subexpression
     * @return true if the original subexpression is found
     */
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        // Both fields are checked, so one call can replace the same original in both places.
        if (start == original) {
            start = (VariableReference)replacement;
            found = true;
        }
        if (filter == original) {
            filter = (ComparisonExpression)replacement;
            found = true;
        }
        return found;
    }

    /**
     * Determine the static cardinality
     */

    public int computeCardinality() {
        // A fixed cardinality is returned, whatever the base's cardinality.
        return 57344;
    }

    /**
     * Determine the special properties of this expression
     *
     * @return the special properties of the base expression
     */

    public int computeSpecialProperties() {
        return start.getSpecialProperties();
    }

    /**
     * Is this expression the same as another expression?
     */

    public boolean equals(Object other) {
        // indexFirstOperand is not compared, so expressions that differ only in which operand is
        // indexed count as equal.
        if (other instanceof IndexedFilterExpression) {
            IndexedFilterExpression i = (IndexedFilterExpression) other;
            return start.equals(i.start) && filter.equals(i.filter);
        }
        return false;
    }

    /**
     * get HashCode for comparing two expressions
     */

    public int hashCode() {
        // Built from start and filter only, matching what equals compares.
        return "IndexedFilterExpression".hashCode() + start.hashCode() + filter.hashCode();
    }


    /**
     * Iterate over the items of the base value that satisfy the filter
     *
     * @param context the dynamic evaluation context
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Locate the indexed value associated with the variable

        ValueRepresentation values = start.evaluateVariable(context);
        IndexedValue indexedValue;
        // A value that is already an IndexedValue is reused as it is.
        if (values instanceof IndexedValue) {
            indexedValue = (IndexedValue)values;
        } else {
            Binding var = start.getBinding();
            // For a function parameter, the indexed copy is written back into the parameter's
            // slot. Later evaluations within the same call then find an IndexedValue and skip
            // rebuilding it.
            if (var instanceof UserFunctionParameter) {
                // replace the parameter value by an indexed copy of it
                indexedValue = new IndexedValue(Value.asValue(values).iterate());
                context.setLocalVariable(var.getLocalSlotNumber(), indexedValue);
            } else {
                System.err.println("*** Internal problem: Base value for indexed filter is not indexable (" +
                        var.getClass().getName() + ")");
                // For any other binding the index is rebuilt on every evaluation, since it is not
                // stored anywhere.
                indexedValue = new IndexedValue(Value.asValue(values).iterate());
            }
        }

        Expression[] operands = filter.getOperands();
        Expression useExp = operands[(indexFirstOperand ? 0 : 1)];
        Expression searchExp = operands[(indexFirstOperand ? 1 : 0)];

        // The comparer is bound to the dynamic context before the lookup.
        AtomicComparer comparer =
                filter.getAtomicComparer().provideContext(context);

        // Only the search expression is evaluated here, in the outer context. The use expression
        // is passed unevaluated for findItems to apply to the base items. The untyped-conversion
        // rule comes from the comparison itself.
        return indexedValue.findItems(useExp, searchExp.iterate(context),
                filter.convertsUntypedToOther(), comparer, context);

    }

    public int computeDependencies() {
        // All of the base's dependencies are kept, but only the filter's dependency bits inside
        // mask 0x3e1 are propagated.
        return start.getDependencies() |
                (((Expression)filter).getDependencies() & 0x3e1);
    }

    /**
     * Diagnostic print of expression structure.
     *
     * @param presenter the destination of the output
     */

    public void explain(ExpressionPresenter presenter) {
        presenter.startElement("indexedFilter");
        // Records which side of the comparison is the use expression.
        presenter.emitAttribute("use", (indexFirstOperand ? "left" : "right"));
        start.explain(presenter);
        ((Expression)filter).explain(presenter);
        presenter.endElement();
    }

}
