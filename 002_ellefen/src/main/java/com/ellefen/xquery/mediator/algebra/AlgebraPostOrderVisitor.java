/*
 * Walks an algebra operator tree without changing it, entering children in reverse order: right
 * before left, else before then, last child first, return before modify before variables, and end
 * condition before start condition before input. When stopAtLabeledSubtree is set, an XProject
 * carrying source info ends the descent there, and every other operator overridden here asserts
 * that it carries none, so a labeled subtree is expected to begin at an XProject. Operators not
 * overridden here use the inherited handling.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

abstract public class AlgebraPostOrderVisitor extends AlgebraDefaultVisitor {
    /**
     * Subclasses set this to skip subtrees labeled with source info; it is false by default, which
     * gives a full traversal.
     */
    protected boolean stopAtLabeledSubtree = false;

    public void visit(XDJoin instance) throws XQueryException {
        // Equivalent to: if stopAtLabeledSubtree is set, this node must not carry source info.
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
     	instance.getRightChild().accept(this);
     	instance.getLeftChild().accept(this);
    }

    public void visit(XEvery instance) throws XQueryException {
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
        int n = instance.size();
        // Counts down from n-1 so the last child is visited first; an operator with no children
        // visits nothing.
        for (int i = n-1; i >= 0; i--) {
           instance.getChild(i).accept(this);
        }
    }

    public void visit(XIf instance) throws XQueryException {
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
     	instance.getElseChild().accept(this);
     	instance.getThenChild().accept(this);
    }

    public void visit(XJoin instance) throws XQueryException {
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
     	instance.getRightChild().accept(this);
     	instance.getLeftChild().accept(this);
    }

    public void visit(XLet instance) throws XQueryException {
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
     	instance.getChild().accept(this);
    }

    public void visit(XOuterJoin instance) throws XQueryException {
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
     	instance.getRightChild().accept(this);
     	instance.getLeftChild().accept(this);
    }

    public void visit(XProject instance) throws XQueryException {
        // The only place a labeled subtree is cut off: when the flag is set and source info is
        // present, the child below this XProject is never entered.
        if (stopAtLabeledSubtree && instance.getSourceInfo() != null) {
          return;
        }
     	instance.getChild().accept(this);
    }

    public void visit(XRename instance) throws XQueryException {
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
     	instance.getChild().accept(this);
    }

    public void visit(XReturn instance) throws XQueryException {
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
     	instance.getChild().accept(this);
    }

    public void visit(XSelect instance) throws XQueryException {
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
     	instance.getChild().accept(this);
    }

    public void visit(XSequence instance) throws XQueryException {
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
        int n = instance.size();
        for (int i = n-1; i >= 0; i--) {
           instance.getChild(i).accept(this);
        }
    }

    public void visit(XSome instance) throws XQueryException {
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
        int n = instance.size();
        for (int i = n-1; i >= 0; i--) {
           instance.getChild(i).accept(this);
        }
    }

    public void visit(XSort instance) throws XQueryException {
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
     	instance.getChild().accept(this);
    }

    public void visit(XTransform instance) throws XQueryException {
        // Children are entered in the same return, modify, variables order as the substituting
        // visitor uses.
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
     	instance.getReturnChild().accept(this);
     	instance.getModifyChild().accept(this);
        instance.getVariablesChild().accept(this);
    }

    public void visit(XWindow instance) throws XQueryException {
        assert (stopAtLabeledSubtree && instance.getSourceInfo() == null) || !stopAtLabeledSubtree;
        // The end condition is optional; when absent only the start condition and the input child
        // are visited.
        if (instance.hasEndConditionChild()) {
          instance.getEndConditionChild().accept(this);
        }
        instance.getStartConditionChild().accept(this);
        instance.getChild().accept(this);
    }

}
