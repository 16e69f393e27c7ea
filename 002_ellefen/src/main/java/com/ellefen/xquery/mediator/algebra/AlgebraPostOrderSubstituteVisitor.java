/*
 * Rewrites an algebra operator tree bottom-up: each composite visit sends this visitor into its
 * children, last child first, and a child that leaves an operator in substitute is replaced in its
 * parent by that operator. Alongside, recalculateVariablesFlags gathers what each child reports;
 * the parent keeps a copy per child, clears the shared field before the next child, merges the
 * copies afterwards and calls calculateVariables on itself when any flag is set. Leaf visits here
 * only check the entry state. The flags left in the field after a visit are what the caller then
 * merges.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

abstract public class AlgebraPostOrderSubstituteVisitor implements AlgebraVisitor {

    /**
     * Replacement for the node whose visit just returned; the caller installs it with the matching
     * setter and sets this back to null before visiting anything else, which the entry asserts
     * check.
     */
    protected XOperator substitute = null;

    /**
     * Flags reported by the subtree just visited; they are not cleared on return, so the parent
     * can read them, and the parent clears them before its next child visit.
     */
    protected RecalculateVariablesFlags recalculateVariablesFlags = new RecalculateVariablesFlags();

    public void visit(XDeclare instance) throws XQueryException {
        // Entry contract shared by every visit: a leftover substitute or flag from a sibling would
        // otherwise be read as this node's result by the caller.
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
    }

    public void visit(XDJoin instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        visitXBinaryOperator(instance);
    }

    public void visit(XEvaluate instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
    }

    public void visit(XEvery instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        visitXMultiAryOperator(instance);
    }

    public void visit(XFunction instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
    }

    public void visit(XIf instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();

        // The else branch goes first, matching the last-to-first order used elsewhere; its flags
        // are copied because the field is cleared before the then branch, whose entry asserts
        // require it empty.
        instance.getElseChild().accept(this);
        RecalculateVariablesFlags elseRecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();
        if (substitute != null) {
            instance.setElseChild(substitute);
            substitute = null;
        }
        recalculateVariablesFlags.clear();

        instance.getThenChild().accept(this);
        if (substitute != null) {
            instance.setThenChild(substitute);
            substitute = null;
        }

        // Example: if only the else branch reported flags, the saved copy is ORed into the then
        // branch's empty set, so the XIf still recalculates its variables and passes the union up.
        recalculateVariablesFlags.or(elseRecalculateVariablesFlags);

        if (recalculateVariablesFlags.isSet()) {
            instance.calculateVariables(recalculateVariablesFlags);
        }
    }

    public void visit(XJoin instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        visitXBinaryOperator(instance);
    }

    public void visit(XLet instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        visitXUnaryOperator(instance);
        // The reset happens only after visitXUnaryOperator has recalculated this node, so the
        // flags passed up to the caller differ from those this node used.
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
    }

    public void visit(XOuterJoin instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        visitXBinaryOperator(instance);
    }

    public void visit(XProject instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        visitXUnaryOperator(instance);
    }

    public void visit(XRename instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        visitXUnaryOperator(instance);
        // Same post-recalculation flag reset as for XLet.
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
    }

    public void visit(XReturn instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        visitXUnaryOperator(instance);
    }

    public void visit(XSelect instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        visitXUnaryOperator(instance);
    }

    public void visit(XSort instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        visitXUnaryOperator(instance);
    }

    public void visit(XSequence instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        visitXMultiAryOperator(instance);
    }

    public void visit(XSome instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        visitXMultiAryOperator(instance);
    }

    public void visit(XSource instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
    }

    public void visit(XTag instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
    }

    public void visit(XTransform instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();

        // Children are visited return, modify, then variables; the first two have their flags
        // copied and cleared so each next child starts empty, and all three sets are merged before
        // this node recalculates.
        instance.getReturnChild().accept(this);
        RecalculateVariablesFlags returnRecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();
        if (substitute != null) {
            instance.setReturnChild(substitute);
            substitute = null;
        }
        recalculateVariablesFlags.clear();

        instance.getModifyChild().accept(this);
        RecalculateVariablesFlags modifyRecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();
        if (substitute != null) {
            instance.setModifyChild(substitute);
            substitute = null;
        }
        recalculateVariablesFlags.clear();

        instance.getVariablesChild().accept(this);
        if (substitute != null) {
            instance.setVariablesChild(substitute);
            substitute = null;
        }

        recalculateVariablesFlags.or(returnRecalculateVariablesFlags);
        recalculateVariablesFlags.or(modifyRecalculateVariablesFlags);

        if (recalculateVariablesFlags.isSet()) {
            instance.calculateVariables(recalculateVariablesFlags);
        }
    }

    public void visit(XUngroup instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
    }

    public void visit(XUpdate instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
    }

    public void visit(XWindow instance) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();

        // Stays null when there is no end condition child, which is why the merge below checks it
        // before ORing.
        RecalculateVariablesFlags endConditionRecalculateVariablesFlags = null;
        if (instance.hasEndConditionChild()) {

            instance.getEndConditionChild().accept(this);
            if (substitute != null) {
                instance.setEndConditionChild(substitute);
                substitute = null;
            }

            endConditionRecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();
            recalculateVariablesFlags.clear();
        }

        // The start condition is visited with an empty set either way, since the end condition's
        // flags were just saved and cleared.
        instance.getStartConditionChild().accept(this);
        RecalculateVariablesFlags startConditionRecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();
        if (substitute != null) {
            instance.setStartConditionChild(substitute);
            substitute = null;
        }
        recalculateVariablesFlags.clear();

        // The input child is visited last and its flags stay in the field, so the two condition
        // copies are merged into them.
        instance.getChild().accept(this);
        if (substitute != null) {
            instance.setChild(substitute);
            substitute = null;
        }

        recalculateVariablesFlags.or(startConditionRecalculateVariablesFlags);
        if (endConditionRecalculateVariablesFlags != null) {
            recalculateVariablesFlags.or(endConditionRecalculateVariablesFlags);
        }

        if (recalculateVariablesFlags.isSet()) {
            instance.calculateVariables(recalculateVariablesFlags);
        }
    }

    /**
     * Right child before left; the right child's flags are saved and cleared so the left child
     * starts with an empty set, as its entry asserts demand.
     */
    private void visitXBinaryOperator(XBinaryOperator instance) throws XQueryException {
        instance.getRightChild().accept(this);
        RecalculateVariablesFlags rightRecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();
        recalculateVariablesFlags.clear();
        if (substitute != null) {
            instance.setRightChild(substitute);
            substitute = null;
        }

        instance.getLeftChild().accept(this);
        if (substitute != null) {
            instance.setLeftChild(substitute);
            substitute = null;
        }

        // The merged set drives this node's recalculation and is also left in the field for the
        // parent to merge.
        recalculateVariablesFlags.or(rightRecalculateVariablesFlags);
        if (recalculateVariablesFlags.isSet()) {
            instance.calculateVariables(recalculateVariablesFlags);
        }
    }

    /**
     * With a single child no copy is needed: the child's flags are used directly and stay in the
     * field for this node's parent.
     */
    private void visitXUnaryOperator(XUnaryOperator instance) throws XQueryException {
        instance.getChild().accept(this);
        if (substitute != null) {
            instance.setChild(substitute);
            substitute = null;
        }
        if (recalculateVariablesFlags.isSet()) {
            instance.calculateVariables(recalculateVariablesFlags);
        }
    }

    private void visitXMultiAryOperator(XMultiAryOperator instance) throws XQueryException {
        // Collects the flags of all children, since the shared field is cleared after each one.
        RecalculateVariablesFlags grandRecalculateVariablesFlags = new RecalculateVariablesFlags();
        int n = instance.size();
        // Counts down from n-1; with size 0 nothing is visited, the merged set stays empty and no
        // recalculation happens.
        for (int i = n-1; i >= 0; i--) {
            instance.getChild(i).accept(this);
            if (substitute != null) {
                instance.setChild(i, substitute);
                substitute = null;
            }
            grandRecalculateVariablesFlags.or(recalculateVariablesFlags);
            recalculateVariablesFlags.clear();
        }
        // The field now refers to the merged object itself rather than a copy; the object that was
        // cleared after each child is dropped.
        recalculateVariablesFlags = grandRecalculateVariablesFlags;
        if (recalculateVariablesFlags.isSet()) {
            instance.calculateVariables(recalculateVariablesFlags);
        }
    }
}
