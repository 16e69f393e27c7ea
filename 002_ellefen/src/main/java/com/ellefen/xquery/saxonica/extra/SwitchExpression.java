package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.MonoIterator;
import com.ellefen.xquery.saxon.expr.MultiIterator;
import com.ellefen.xquery.saxon.expr.PromotionOffer;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.sort.StringCollator;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Cardinality;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A switch expression - an expression consisting of a subject expression,
 * a map from comparison keys to case expressions, and a default expression.
 */

public class SwitchExpression extends Expression {

    private Expression subject;
    /**
     * Keys are comparison keys of the kind produced by getXPathComparable under the collation.
     * Values are the case expressions.
     */
    private Map map;
    private Expression defaultAction;
    private StringCollator collation;

    /**
     * Create a switch expression
     *
     * @param subject the operand whose atomic value is used for comparison
     * @param map the cases
     * @param defaultAction the default case
     * @param collation the collation used to compare the subject with the case keys
     */

    public SwitchExpression(Expression subject, Map map, Expression defaultAction, StringCollator collation) {
        this.subject = subject;
        this.map = map;
        this.defaultAction = defaultAction;
        this.collation = collation;
    }

    /**
     * Compute the cardinality of the result as the union of the cardinalities
     * of the default and all the cases.
     */

    protected int computeCardinality() {
        int c = defaultAction.getCardinality();
        Iterator it = map.values().iterator();
        while (it.hasNext()) {
            c = Cardinality.union(c, ((Expression)it.next()).getCardinality());
            // zero-or-more: no further widening possible
            if (c == 57344) {
                return c;
            }
        }
        return c;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        // Keys and the collation are shared with the original, and only the expressions are
        // copied.
        Map map2 = new HashMap(map.size());
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Expression act = (Expression)map.get(key);
            map2.put(key, act.copy());
        }
        return new SwitchExpression(
                subject.copy(),
                map2,
                defaultAction.copy(),
                collation);
    }

    /**
    * Diagnostic print of expression structure.
    * @param out the destination of the output
    */

    public void explain(ExpressionPresenter out) {
        out.startElement("switch");
        out.startSubsidiaryElement("value");
        subject.explain(out);
        out.endSubsidiaryElement();
        // Cases are listed in the map's iteration order.
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Expression action =  (Expression)map.get(key);
            out.startSubsidiaryElement("case");
            out.emitAttribute("value", key.toString());
            action.explain(out);
            out.endSubsidiaryElement();
        }
        out.startSubsidiaryElement("default");
        defaultAction.explain(out);
        out.endSubsidiaryElement();
        out.endElement();
    }

    /**
     * Determine the data type of the items returned the expression,
     * an indication whether these items are nodes, atomic values, or a mixture.
     * @return the common supertype of the default and all the cases
     */

    public ItemType getItemType(TypeHierarchy th) {
        ItemType type = defaultAction.getItemType(th);
        Iterator it = map.values().iterator();
        while (it.hasNext()) {
            type = Type.getCommonSuperType(type, ((Expression)it.next()).getItemType(th), th);
        }
        return type;
    }

    public Expression promote(PromotionOffer offer) throws XPathException {
        subject = subject.promote(offer);
        // The subject is always promoted. The cases and the default receive the offer only for
        // these three actions.
        if (offer.action == 13 ||
                offer.action == 12 ||
                offer.action == 14) {
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                Object key = it.next();
                Expression action =  (Expression)map.get(key);
                Expression e2 = action.promote(offer);
                // Only the value of an existing key changes, so the key set being iterated is not
                // modified.
                if (e2 != action) {
                    map.put(key, e2);
                }
            }
            defaultAction = defaultAction.promote(offer);
        }
        return this;
    }

    /**
     * Evaluate the expression as a single item, using the case selected by the
     * value of the subject, or the default if no case matches.
     *
     * @param context The context in which the expression is to be evaluated
     * @return the item returned by the selected case
     * @throws XPathException
     */

    public Item evaluateItem(XPathContext context) throws XPathException {
        // The subject must yield a single atomic value. The lookup uses its comparable form, so a
        // case matches only if its key was built with the same collation and with the ordered flag
        // false.
        AtomicValue a = (AtomicValue)subject.evaluateItem(context);
        Object comp = a.getXPathComparable(false, collation, context);
        Expression e =  (Expression)map.get(comp);
        if (e==null) {
            return defaultAction.evaluateItem(context);
        } else {
            return e.evaluateItem(context);
        }
    }

    /**
     * Get the immediate subexpressions: the subject, the default and the cases.
     */

    public Iterator iterateSubExpressions() {
        // The order is the subject, then the default, then the cases.
        Iterator[] p = new Iterator[3];
        p[0] = new MonoIterator(subject);
        p[1] = new MonoIterator(defaultAction);
        p[2] = map.values().iterator();
        return new MultiIterator(p);
    }

    /**
     * Replace one subexpression by a replacement subexpression
     * @param original the original subexpression
     * @param replacement the replacement subexpression
     * @return true if the original subexpression is found
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (subject==original) {
            subject = replacement;
            found = true;
        }
        if (defaultAction==original) {
            defaultAction = replacement;
            found = true;
        }
        // Every case that holds the same expression object is replaced, not just the first.
        // Matching is by identity.
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            if (map.get(key) == original) {
                map.put(key, replacement);
                found = true;
            }
        }
        return found;
    }

    /**
     * Return an iteration over the result sequence
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Selects the case in the same way as evaluateItem.
        AtomicValue a = (AtomicValue)subject.evaluateItem(context);
        Object comp = a.getXPathComparable(false, collation, context);
        Expression e =  (Expression)map.get(comp);
        if (e==null) {
            return defaultAction.iterate(context);
        } else {
            return e.iterate(context);
        }
    }

    /**
     * Process the instruction, without returning any tail calls
     */

    public void process(XPathContext context) throws XPathException {
        AtomicValue a = (AtomicValue)subject.evaluateItem(context);
        Object comp = a.getXPathComparable(false, collation, context);
        Expression e =  (Expression)map.get(comp);
        if (e==null) {
            defaultAction.process(context);
        } else {
            e.process(context);
        }
    }
}
