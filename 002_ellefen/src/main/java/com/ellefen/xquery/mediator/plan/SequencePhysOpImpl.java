/*
 * Concatenates the outputs of its children in array order as a one-column operator: next drains
 * the current child, then executes the following one and drains it, returning null after the last
 * child is exhausted. At the first execute the current values of the external variables at
 * externalIndices are copied into the context. Before each later child is executed they are
 * written back, so every child starts from the same bindings whatever earlier children changed.
 * With no children, execute starts nothing and next returns null at once.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

class SequencePhysOpImpl extends PhysicalOperatorImpl {
    private final PhysicalOperator[] children;
    private final int[] externalIndices;

    SequencePhysOpImpl(int quantifier, PhysicalOperator[] children,
            int[] externalIndices) {
        // Always one column; next asserts that every child tuple comes from a one-column operator.
        super(quantifier, 1);
        this.children = children;
        this.externalIndices = externalIndices;
    }

    PhysicalOperator[] getChildren() {
        return children;
    }

    private class SequenceContext implements PhysicalOperatorContext {
        PhysicalOperatorContext[] childContext;

        /**
         * Index of the child being drained; equals children.length once all are exhausted.
         */
        int currentChild;

        /**
         * Snapshot of the external variables, one slot per entry of externalIndices.
         */
        Sequence[] savedCurrentVariables;

        SequenceContext() {
            childContext = new PhysicalOperatorContext[children.length];
            savedCurrentVariables = new Sequence[externalIndices.length];
        }

        public void reset(ExecutionPlanContext ec) {
            currentChild = 0;
            // Rewinds to the first child and takes the snapshot that later children are restored
            // from.
            ec.copyCurrentVariables(savedCurrentVariables, externalIndices);
        }
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
            PhysicalOperatorContext context) throws XQueryException {
        assert (planContext != null);
        SequenceContext sequenceContext = (SequenceContext) context;
        if (sequenceContext == null)
            sequenceContext = new SequenceContext();
        sequenceContext.reset(planContext);// copies initial external vars
        // Guard needed because children[0] does not exist for an empty array.
        if (children.length != 0) {
            sequenceContext.childContext[sequenceContext.currentChild] = children[sequenceContext.currentChild]
                    .execute(planContext,
                            sequenceContext.childContext[sequenceContext.currentChild]);
        }
        return sequenceContext;
    }

    public XTuple next(ExecutionPlanContext planContext,
            PhysicalOperatorContext context) throws XQueryException {
        assert (planContext != null);
        assert (context != null);
        SequenceContext sequenceContext = (SequenceContext) context;
        XTuple xtuple = null;
        while (sequenceContext.currentChild < children.length) {
            xtuple = children[sequenceContext.currentChild].next(planContext,
                    sequenceContext.childContext[sequenceContext.currentChild]);
            assert (xtuple == null || xtuple.getOperator().getVariablesSize() == 1);
            if (xtuple != null) {
                // Child tuples are passed on unchanged, without being relabelled with this
                // operator.
                return xtuple;
            }
            sequenceContext.currentChild++;
            // Restore and execute only when another child remains; after the last child the loop
            // simply ends.
            if (sequenceContext.currentChild < children.length) {
                planContext.setCurrentVariables(externalIndices,
                        sequenceContext.savedCurrentVariables);// restore
                sequenceContext.childContext[sequenceContext.currentChild] = children[sequenceContext.currentChild]
                        .execute(planContext,
                                sequenceContext.childContext[sequenceContext.currentChild]);
            }
        }
        return null;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

}
