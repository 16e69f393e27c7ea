/*
 * Sorts the child's tuples through an XTupleSorter built in the constructor from the order-by
 * clause, bindings, child and stability flag. prepareForExecution initializes that sorter with the
 * execution context, execute passes the SortContext to the sorter, next hands the context's result
 * iterator sit to the sorter for each sorted tuple, and reset stores whatever iterator the
 * sorter's reset returns. The clause text is always kept, while the clause object is kept only
 * when explaining.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.mediator.xtuple.XTupleSorter;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

public class SortPhysOpImpl extends PhysicalOperatorImpl implements
        ReseteablePhysOp, OneChildPhysOp {
    public class SortContext implements PhysicalOperatorContext {
        /**
         * Context slot for the child operator, held in the SortContext passed to the sorter.
         */
        public PhysicalOperatorContext child;

        public SequenceIterator sit; // The result SequenceIterator
    }

    private PhysicalOperator child;

    private OrderByClause orderByClause;

    private String orderByClauseString;

    private XTupleSorter xtupleSorter;

    SortPhysOpImpl(ExecutionPlanImpl plan, PlanPrepareContext ppc,
            String sortFunctionName, OrderByClause orderByClause, Map bindings,
            PhysicalOperator child, boolean isStable) throws XQueryException {
        super(child.getQuantifier(), child.getVariablesSize());

        this.child = child;

        orderByClauseString = orderByClause.toString();
        // Outside explain mode orderByClause stays null, so getOrderByClause then returns null.
        if (ppc.isExplain()) {
            this.orderByClause = orderByClause;
        }

        xtupleSorter = new XTupleSorter(plan, sortFunctionName, orderByClause,
                bindings, child, isStable);
    }

    /**
     * Leaves every field unset, including xtupleSorter, which prepareForExecution, execute, next
     * and reset all use.
     */
    public SortPhysOpImpl()
    {
    }

    public void prepareForExecution(ExecutionContext executionContext)
            throws XQueryException {
        xtupleSorter.initialize(executionContext);
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
            PhysicalOperatorContext context) throws XQueryException {
        assert (planContext != null);

        SortContext sortContext = (SortContext) context;
        // A null context means a first run; otherwise the given context is reused.
        if (sortContext == null) {
            sortContext = new SortContext();
        }

        xtupleSorter.execute(planContext, sortContext);

        return sortContext;
    }

    public String getOrderByClauseString() {
        return orderByClauseString;
    }

    public OrderByClause getOrderByClause() {
        return orderByClause;
    }

    // Returns the next sorted XTuple
    public XTuple next(ExecutionPlanContext planContext,
            PhysicalOperatorContext context) throws XQueryException {
        assert (planContext != null);
        assert (context != null);

        SortContext sortContext = (SortContext) context;

        assert (xtupleSorter != null);
        // Reads only through sit, so next gets its results from the sorter rather than pulling the
        // child itself.
        return xtupleSorter.next(sortContext.sit);
    }

    public void reset(ExecutionPlanContext executionPlanContext,
            PhysicalOperatorContext context) throws XQueryException {
        SortContext sortContext = (SortContext) context;
        // The iterator returned by the sorter replaces the old one and is what later next calls
        // read.
        sortContext.sit = xtupleSorter.reset(sortContext.sit);
    }

    public PhysicalOperator getChild() {
        return child;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

}
