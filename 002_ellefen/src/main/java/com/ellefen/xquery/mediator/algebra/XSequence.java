/*
 * Combines an ordered, growable list of child operators into one sequence bound to a target
 * variable, the only variable it declares. Its external variables are the union of those of all
 * children. Quantifier calculation folds the quantifiers of the non-void children, in order, with
 * Quantifier.sequence. It builds the target's type as the union of the children's non-empty types,
 * or as a none type if any child's type is none. The getters and cloneOperator read that type, so
 * quantifier calculation must run before them.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/**
*
* MULTIARY
**/
public class XSequence extends XMultiAryOperator {
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Private variables
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    /** Must never be null */
    private String targetVariable;

    /**
     * Null until calculateQuantifiers runs; afterwards a none, empty or union type whose
     * quantifier the assertions expect to be ONE or ZERO_OR_ONE.
     */
    private XQType xqtypeTargetVariable = null;

    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Creation
    //
    // On the sequence operator the children are added to its dynamic
    // collection.
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    /**
     * Create new XSequence operator. Added children are stored in this
     * object as the dynamic nr of ordered children.
     *
     *
     * @param targetVariable Variable used to refer to the result
     * of the sequence operator in later operators. Must not be null.
     */
    XSequence(String targetVariable) {
        // Starts with no children; they are added to the inherited ordered collection afterwards.
        super();

        assert targetVariable != null;

        this.targetVariable = targetVariable;
    }

    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Get and Set values
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    public String getTargetVariable() {
        return targetVariable;
    }

    public void setTargetVariable(String variable) {
        assert variable != null;
        this.targetVariable = variable;
    }

    public int getQuantifierTargetVariable() {
        // A ZERO_OR_ONE quantifier is accepted here as well as ONE.
        assert xqtypeTargetVariable != null;
        assert xqtypeTargetVariable.quantifier() == Quantifier.ONE
                || xqtypeTargetVariable.quantifier() == Quantifier.ZERO_OR_ONE;

        return xqtypeTargetVariable.quantifier();
    }

    public XQType getXQTypeTargetVariable() {
        assert xqtypeTargetVariable != null;
        assert xqtypeTargetVariable.quantifier() == Quantifier.ONE
                || xqtypeTargetVariable.quantifier() == Quantifier.ZERO_OR_ONE;

        return xqtypeTargetVariable;
    }

    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Public methods from XOperator
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    void calculateVariables() throws XQueryException {
        calculateAllDeclaredVariables();
        calculateAllExternalVariables();
    }

    public void calculateVariables(RecalculateVariablesFlags flags)
            throws XQueryException {
        assert flags != null;
        assert flags.isSet();

        if (flags.isAllDeclaredVariablesFlagSet())
            calculateAllDeclaredVariables();

        if (flags.isAllExternalVariablesFlagSet())
            calculateAllExternalVariables();
    }

    private void calculateAllDeclaredVariables() throws XQueryException {
        // The set is created on the first call and cleared on later ones, so after the add it
        // holds exactly the target variable.
        if (allDeclaredVariables == null) {
            allDeclaredVariables = new VarSingleton();
        } else {
            allDeclaredVariables.clear();
        }

        boolean b = allDeclaredVariables.add(targetVariable);
        assert b;
    }

    private void calculateAllExternalVariables() throws XQueryException {
        // get external vars.
        allExternalVariables = new VarSet();
        // Each child's external variables are added unchanged; nothing declared by one child is
        // removed, and the target itself is not added.
        for (Iterator i = iterator(); i.hasNext();) {
            XOperator cur = (XOperator) i.next();
            allExternalVariables.addAll(cur.getAllExternalVariables());
        }
    }

    void calculateQuantifiers(Algebra algebra) throws XQueryException {
        // quantifiers: sequence of the quantifiers of non-void children
        int currentQuantifier;
        int localQuantifier;

        // CHECK IF VOID
        if (size() == 0) {
            // With no children the sequence produces nothing and is void.
            quantifier = Quantifier.ZERO_OR_ONE;
            isVoid = true;
        } else {
            Iterator i = iterator();
            // -1 marks that no non-void child has been seen yet; the first one sets the quantifier
            // and each later one is combined with it.
            currentQuantifier = -1;

            while (i.hasNext()) {
                XOperator cur = (XOperator) i.next();
                if (!cur.isVoid()) {
                    if (currentQuantifier == -1) {
                        currentQuantifier = cur.getQuantifier();
                    } else {
                        localQuantifier = cur.getQuantifier();
                        // Example: children A (void), B and C give sequence(quantifier of B,
                        // quantifier of C); A is skipped entirely.
                        currentQuantifier = Quantifier.sequence(
                                currentQuantifier, localQuantifier);
                    }
                }
            }

            // Still -1 here means every child was void, which also makes the sequence void.
            if (currentQuantifier == -1) {
                // all children are void
                quantifier = Quantifier.ZERO_OR_ONE;
                isVoid = true;
            } else {
                quantifier = currentQuantifier;
            }
        }

        // CALCULATE XQTYPE
        ArrayList types = new ArrayList();
        boolean noneFound = false;

        // Types are gathered in child order; empty types are skipped because they add no values.
        for (Iterator i = iterator(); i.hasNext();) {
            XOperator cur = (XOperator) i.next();
            XQType curtype = AlgebraGetXQType.getXQType(cur);
            if (curtype.isNone()) {
                // One none type makes the whole target type none, so the scan stops early.
                noneFound = true;
                break;
            } else if (!curtype.isEmpty()) {
                types.add(curtype);
            }
        }

        if (noneFound) {
            xqtypeTargetVariable = XQType.createNone();
        } else if (types.isEmpty()) {
            // Reached when every child type was empty or there are no children.
            xqtypeTargetVariable = XQType.createEmpty();
        } else {
            // create union of XQType's available
            xqtypeTargetVariable = XQType.createUnion(types);
        }

        assert xqtypeTargetVariable.quantifier() == Quantifier.ONE
                || xqtypeTargetVariable.quantifier() == Quantifier.ZERO_OR_ONE;
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getOperatorKind() {
        return XOperator.XSEQUENCE;
    }

    public String toString() {
        return "XSequence";
    }

    public XOperator cloneOperator() throws XQueryException {
        String newTarget = targetVariable;

        XSequence cloneOp = new XSequence(newTarget);

        // Requires quantifier calculation to have run, as the type field is cloned and is null
        // before then.
        cloneOp.xqtypeTargetVariable = (XQType) xqtypeTargetVariable.clone();

        // clone common properties
        cloneCommonProperties(cloneOp);
        cloneCommonProperaties(cloneOp);

        return cloneOp;
    }


}
