package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.Binding;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.GeneralComparison;
import com.ellefen.xquery.saxon.expr.LetExpression;
import com.ellefen.xquery.saxon.expr.Token;
import com.ellefen.xquery.saxon.expr.VariableReference;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.sort.AtomicComparer;
import com.ellefen.xquery.saxon.sort.ComparisonKey;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ConversionResult;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Cardinality;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A GeneralComparisonSA is a general comparison that evaluates the "=" operator by a hash join,
 * and uses an index lookup when one operand is a reference to an indexed variable
 */

public class GeneralComparisonSA extends GeneralComparison {

    public GeneralComparisonSA(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    /**
     * Perform optimisation of this expression.
     *
     * @param visitor         an expression visitor
     * @param contextItemType the static type of the context item
     */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // Both the index rewrite and the hash join apply only when singletonOperator is 44. Any
        // other operator takes the inherited path.
        if (singletonOperator == 44) {
            // operand0 is tried first, so if both operands are indexed variables, operand0 is the
            // one indexed.
            if (isIndexedVariable(operand0)) {
                return makeIndexTest((VariableReference)operand0, operand1, visitor, contextItemType);
            } else if (isIndexedVariable(operand1)) {
                return makeIndexTest((VariableReference)operand1, operand0, visitor, contextItemType);
            }
        }
        return super.optimize(visitor, contextItemType);
    }

    /**
     * Ask whether an expression is a variable reference that is bound to a LetExpression
     * in which indexing is possible
     */

    private boolean isIndexedVariable(Expression exp) {
        if (exp instanceof VariableReference) {
            Binding b = ((VariableReference) exp).getBinding();
            if (b instanceof LetExpression) {
                // A variable whose static cardinality allows at most one item is never treated as
                // indexed.
                return ((LetExpression) b).isIndexedVariable() &&
                        Cardinality.allowsMany(exp.getCardinality());
            }
        }
        return false;
    }

    private Expression makeIndexTest(VariableReference var, Expression arg, ExpressionVisitor visitor, ItemType contextItemType) {
        IndexedLookupExpression lookup = new IndexedLookupExpression(
                var, arg, visitor.getConfiguration(), getAtomicComparer());
        // The lookup expression replaces this comparison and is type-checked before it is
        // returned.
        return lookup.typeCheck(visitor, contextItemType);
    }

    /**
     * Evaluate the expression to return a singleton value
     */

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        if (singletonOperator == 44) {
            // Evaluate the comparison as a hash join over the two operand sequences
            SequenceIterator firstOperand = operand0.iterate(context);
            SequenceIterator secondOperand = operand1.iterate(context);
            // The comparer field is used here, not the one obtained through getAtomicComparer as
            // in makeIndexTest.
            return hashJoin(firstOperand, secondOperand, context, comparer);
        } else {
            return super.effectiveBooleanValue(context);
        }
    }

    /**
     * Returns true as soon as any pair of items compares equal. Items are read alternately from
     * the two operands, so an early match stops both iterators without reading the rest. Memory
     * grows with the number of keys read.
     */
    private boolean hashJoin(SequenceIterator i0, SequenceIterator i1, XPathContext context, AtomicComparer comparer) throws XPathException {

        AtomicValue v0, v1;

        // An empty operand makes the comparison false at once; the other iterator is closed
        // without being read.
        v0 = (AtomicValue)i0.next();
        if (v0 == null) {
            i1.close();
            return false;       // empty operand
        }
        v1 = (AtomicValue)i1.next();
        if (v1 == null) {
            i0.close();
            return false;       // empty operand
        }

        // All numeric primitive types fold into NUMERIC, so, for example, an integer 3 and a
        // double 3.0e0 share a type and can be matched by key.
        BuiltInAtomicType type0 = v0.getPrimitiveType();
        if (type0.isPrimitiveNumeric()) {
            type0 = BuiltInAtomicType.NUMERIC;
        }
        BuiltInAtomicType type1 = v1.getPrimitiveType();
        if (type1.isPrimitiveNumeric()) {
            type1 = BuiltInAtomicType.NUMERIC;
        }
        // The common type comes from the first item of each operand. If they differ and the first
        // is untypedAtomic, the second's type wins; otherwise the first's. So untypedAtomic "5"
        // against integer 5 gives NUMERIC.
        BuiltInAtomicType commonType;
        if (type0 == type1) {
            commonType = type0;
        } else if (type0.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
            commonType = type1;
        } else {
            commonType = type0;
        }

        HashSet<ComparisonKey> set0 = new HashSet<>(20);
        HashSet<ComparisonKey> set1 = null;      // a second set is allocated only if really needed
        List<AtomicValue> buffer0 = null;        // a list of saved values is allocated only if really needed
        List<AtomicValue> buffer1 = null;        // ditto

        boolean finished0 = false;               // true once the first operand is exhausted
        boolean finished1 = false;               // true once the second operand is exhausted

        // Items are read alternately from the two operands until both are exhausted
        do {

            if (!finished0) {
                BuiltInAtomicType t0 = type0;
                AtomicValue a0 = v0;
                // An untyped value is cast to the common type so that its key can match typed
                // keys. A cast that fails raises FORG0001.
                if (t0.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                        !commonType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    t0 = commonType;
                    ConversionResult conv = a0.convert(commonType, true, context);
                    if (conv instanceof ValidationFailure) {
                        String message = "Failure converting untypedAtomic value to " +
                            commonType.getDisplayName() + " during comparison operation. " +
                            ((ValidationFailure)conv).getMessage();
                        XPathException err = new XPathException(message, "FORG0001", context);
                        err.setLocator(this);
                        throw err;
                    }
                    a0 = (AtomicValue)conv;
                }
                // Only values of the common type go into the hash sets, so every key in either set
                // comes from that one type.
                if (t0 == commonType) {
                    ComparisonKey key0 = comparer.getComparisonKey(a0);
                    // set1 holds keys from the second operand read so far. Testing before adding
                    // finds a match whichever side is read first.
                    if (set1 != null && set1.contains(key0)) {
                        // A appears in set1, so we have a match
                        i0.close();
                        i1.close();
                        return true;       // at least one element equalled
                    }
                    // Once the second operand is exhausted, nothing looks up set0 again, so keys
                    // are no longer added.
                    if (!finished1) {
                        set0.add(key0);        // kept for matching against later items of the second operand
                    }
                } else if (!commonType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                        !Type.isComparable(t0, commonType, false)) {
                    String message = "Cannot compare " + t0 + " to " + commonType;
                    XPathException err = new XPathException(message, "XPTY0004", context);
                    err.setLocator(this);
                    throw err;
                }

                // A value not of the common type cannot be found by key, so it is compared
                // directly with every buffered value from the other operand.
                if (type0 != commonType && buffer1 != null) {
                    // Atomic values in list B that failed conversion to the common type
                    // need to checked against this value
                    for (int i = 0; i < buffer1.size(); i++) {
                        try {
                            // The original item v0 is compared here, not its converted form a0.
                            boolean b = compare(v0, 44, buffer1.get(i), comparer, context);
                            if (b) {
                                i0.close();
                                i1.close();
                                return true;
                            }
                        } catch (XPathException e) {
                            // The error code depends on which side is untypedAtomic: FORG0001 for
                            // a failed cast, XPTY0004 for incomparable types.
                            BuiltInAtomicType k0 = v0.getPrimitiveType();
                            BuiltInAtomicType k1 = buffer1.get(i).getPrimitiveType();
                            XPathException err;
                            if (k0.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of second operand (" +
                                        k1 + ")");
                                err.setErrorCode("FORG0001");
                            } else if (k1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of first operand (" +
                                        k0 + ")");
                                err.setErrorCode("FORG0001");
                            } else {
                                err = new XPathException("Cannot compare " + k0 + " to " + k1);
                                err.setErrorCode("XPTY0004");
                            }
                            err.setXPathContext(context);
                            err.setLocator(this);
                            throw err;
                        }
                    }
                }
                // untypedAtomic items are buffered even after a successful cast, so they are also
                // compared in their original form with off-type items from the other operand.
                if (type0 != commonType || type0.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    // If this item couldn't be converted to the comparison type, or if it is untypedAtomic,
                    // then we need to consider it later
                    if (!finished1) {  // only worth saving if the second operand has more items to come
                        if (buffer0 == null) {
                            buffer0 = new ArrayList<>(10);
                        }
                        buffer0.add(v0);
                    }
                }

                // Numeric types are folded again so that the next test against commonType compares
                // like with like.
                v0 = (AtomicValue)i0.next();
                if (v0 == null) {
                    finished0 = true;
                } else {
                    type0 = v0.getPrimitiveType();
                    if (type0.isPrimitiveNumeric()) {
                        type0 = BuiltInAtomicType.NUMERIC;
                    }
                }
            }

            ////////

            if (!finished1) {
                // This half mirrors the first one with the operands' roles swapped.
                BuiltInAtomicType t1 = type1;
                AtomicValue a1 = v1;
                if (t1.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                        !commonType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    t1 = commonType;
                    ConversionResult conv = a1.convert(commonType, true, context);
                    if (conv instanceof ValidationFailure) {
                        String message = "Failure converting untypedAtomic value to " +
                            commonType.getDisplayName() + " during comparison operation. " +
                            ((ValidationFailure)conv).getMessage();
                        XPathException err = new XPathException(message, "FORG0001", context);
                        err.setLocator(this);
                        throw err;
                    }
                    a1 = (AtomicValue)conv;
                }
                if (t1 == commonType) {
                    ComparisonKey key = comparer.getComparisonKey(a1);
                    if (set0.contains(key)) {
                        // if B appears in set0, we have a match, so return immediately
                        i0.close();
                        i1.close();
                        return true;
                    }
                    if (!finished0) {
                        // The second set is allocated only when the first second-operand key has
                        // to be kept.
                        if (set1 == null) {
                            set1 = new HashSet<>(20);
                        }
                        set1.add(key);
                    }
                } else if (!commonType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                        !Type.isComparable(t1, commonType, false)) {
                    BuiltInAtomicType k1 = v1.getPrimitiveType();
                    String message = "Cannot compare " + commonType + " to " + k1;
                    XPathException err = new XPathException(message, "XPTY0004", context);
                    err.setLocator(this);
                    throw err;
                }

                if (type1 != commonType && buffer0 != null) {
                    // Atomic values in list A that failed conversion to the common type
                    // need to checked against this value
                    for (int i = 0; i < buffer0.size(); i++) {
                        try {
                            // Here the second operand's item is passed first and the buffered
                            // first-operand item second.
                            boolean b = compare(v1, 44, buffer0.get(i), comparer, context);
                            if (b) {
                                i0.close();
                                i1.close();
                                return true;
                            }
                        } catch (XPathException e) {
                            BuiltInAtomicType k1 = v1.getPrimitiveType();
                            BuiltInAtomicType k0 = buffer0.get(i).getPrimitiveType();
                            XPathException err;
                            if (k0.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of second operand (" +
                                        k1 + ")");
                                err.setErrorCode("FORG0001");
                            } else if (k1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of first operand (" +
                                        k0 + ")");
                                err.setErrorCode("FORG0001");
                            } else {
                                err = new XPathException("Cannot compare " + k0 + " to " + k1);
                                err.setErrorCode("XPTY0004");
                            }
                            err.setXPathContext(context);
                            err.setLocator(this);
                            throw err;
                        }
                    }
                }
                if (type1 != commonType || type1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    // If this item couldn't be converted to the comparison type, or if it is untypedAtomic,
                    // then we need to consider it later
                    if (!finished0) { // only worth saving if the first operand has more items to come
                        if (buffer1 == null) {
                            buffer1 = new ArrayList<>(10);
                        }
                        buffer1.add(v1);
                    }
                }

                v1 = (AtomicValue)i1.next();
                if (v1 == null) {
                    finished1 = true;
                } else {
                    type1 = v1.getPrimitiveType();
                    if (type1.isPrimitiveNumeric()) {
                        type1 = BuiltInAtomicType.NUMERIC;
                    }
                }
            }

        } while (!finished0 || !finished1);

        // Both operands are exhausted and no equal pair was found.
        return false;

    }

    /**
     * Get the inverse comparison. This is a comparison which gives the same results with the operands
     * swapped.
     *
     * @return the comparison to be applied when the operands are interchanged
     */

    protected GeneralComparison getInverseComparison() {
        // The swapped comparison stays a GeneralComparisonSA, so it keeps the hash-join
        // evaluation.
        return new GeneralComparisonSA(operand1, Token.inverse(operator), operand0);
    }

    /**
     * Get the operator for display, prefixed with "SA "
     *
     * @return the display form of the operator
     */

    protected String displayOperator() {
        // The "SA " prefix marks this class in displayed expression trees.
        return "SA " + super.displayOperator();
    }

}
