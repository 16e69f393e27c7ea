/*
 * Combines two child operators as a nested loop and returns every pairing of a left tuple with a
 * right tuple as one concatenated tuple. When built with filter indices, each pairing is returned
 * only if a boolean expression evaluates true. For each tuple from the left child, the right child
 * is read to exhaustion. The right child is reset before each left tuple after the first, so it
 * must implement ReseteablePhysOp. All per-run state lives in a ProductContext created or
 * refreshed by execute, and next may only be called after execute.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

class ProductPhysOpImpl extends PhysicalOperatorImpl implements TwoChildrenPhysOp
{
    class ProductContext implements PhysicalOperatorContext
    {
        /**
         * Contexts returned by the children's execute calls; they are passed back to the children
         * on every next and re-execute.
         */
        private PhysicalOperatorContext leftChild;
        private PhysicalOperatorContext rightChild;
        /**
         * Starts true, so next on a context that execute has not prepared returns null.
         */
        private boolean isDone = true;
        /**
         * The left tuple currently being paired; null means the next left tuple must be fetched
         * before reading the right child.
         */
        private XTuple leftXTuple;
        /**
         * False until the first left tuple is taken, so the freshly executed right child is read
         * as-is on the first pass and reset only for later left tuples.
         */
        private boolean doReset;
    }

    /**
     * Buffers one tuple of lookahead. hasNext pulls from the right child only, and next returns
     * the buffered tuple and clears it, so calling next without hasNext returns null.
     */
    class ProductIterator implements XTupleIterator
    {
        ProductIterator(ExecutionPlanContext executionPlanContext,
                ProductContext proContext)
        {
            planContext_ = executionPlanContext;
            context_ = proContext;
        }

        public boolean hasNext() throws XQueryException
        {
            if (nextXTuple == null)
                nextXTuple = rightChild.next(planContext_, context_.rightChild);

            return nextXTuple != null;
        }

        public XTuple next() throws XQueryException
        {
            XTuple theTuple = nextXTuple;

            nextXTuple = null;

            return theTuple;
        }

        ProductContext context_;

        ExecutionPlanContext planContext_;

        XTuple nextXTuple;
    }

    ProductPhysOpImpl(PhysicalOperator leftChild, PhysicalOperator rightChild, boolean doCopyLeft)
    {
        // The quantifier is taken from the right child, and the output width is the sum of both
        // children's widths; for example, 2 left and 3 right variables give 5.
        super(rightChild.getQuantifier(),
              leftChild.getVariablesSize() + rightChild.getVariablesSize());

        this.leftChild = leftChild;
        this.rightChild = rightChild;
        this.doCopyLeft = doCopyLeft;
        this.doFilter = false;
    }

    /**
     * Each index array must have one entry per variable of its child, as asserted below.
     * filterIndex identifies the boolean expression passed to the expression evaluator.
     */
    ProductPhysOpImpl(PhysicalOperator leftChild, PhysicalOperator rightChild, int[] currentLeftIndices, 
            int[] currentRightIndices, boolean doCopyLeft, int filterIndex)
    {
        this(leftChild, rightChild, doCopyLeft);

        assert leftChild.getVariablesSize() == currentLeftIndices.length;
        assert rightChild.getVariablesSize() == currentRightIndices.length;

        this.currentLeftIndices = currentLeftIndices;
        this.currentRightIndices = currentRightIndices;
        this.filterIndex = filterIndex;
        this.doFilter = true;
    }

    public XTuple next(ExecutionPlanContext planContext,
            PhysicalOperatorContext operatorContext) throws XQueryException
    {
        assert(planContext != null);
        assert(operatorContext != null);

        ProductContext proContext = (ProductContext) operatorContext;

        // Once the left child is exhausted, isDone stays true until execute is called again.
        if (proContext.isDone)
            return null;

        return generateNextXTuple(planContext, proContext);
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
            PhysicalOperatorContext operatorContext) throws XQueryException
    {
        assert(planContext != null);

        ProductContext proContext = (ProductContext) operatorContext;

        if (proContext == null)
            proContext = new ProductContext();
        else
            proContext.leftXTuple = null;
        
        proContext.isDone = false;
        proContext.doReset = false;
        // Each child gets its previous context back, so it can reuse it across re-executions.
        proContext.leftChild = leftChild.execute(planContext, proContext.leftChild);
        proContext.rightChild = rightChild.execute(planContext, proContext.rightChild);

        return proContext;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    public PhysicalOperator getLeftChild()
    {
        return leftChild;
    }

    public PhysicalOperator getRightChild()
    {
        return rightChild;
    }

    boolean hasFilter()
    {
        return doFilter;
    }

    int[] getLeftChildIndices()
    {
        return currentLeftIndices;
    }

    int[] getRightChildIndices()
    {
        return currentRightIndices;
    }

    int getFilterIndex()
    {
        return filterIndex;
    }

    private XTuple generateNextXTuple(ExecutionPlanContext planContext,
            ProductContext proContext) throws XQueryException
    {
        // Example: left L1, L2 and right R1, R2 give L1R1, L1R2; the right child is then
        // exhausted, so the left tuple is cleared, L2 is read, the right child is reset, and L2R1,
        // L2R2 follow; finally the left child returns null and the run ends.
        while (!proContext.isDone)
        {
            if (proContext.leftXTuple == null)
            {
                proContext.leftXTuple = leftChild.next(planContext, proContext.leftChild);

                if (proContext.leftXTuple == null)
                {
                    proContext.isDone = true;
                    return null;
                }

                if (doFilter)
                    planContext.addXTupleBindings(proContext.leftXTuple, currentLeftIndices);

                if(proContext.doReset)
                {
                   // If the right child does not implement ReseteablePhysOp, this cast throws once
                   // assertions are disabled.
                   assert rightChild instanceof ReseteablePhysOp;
                   ((ReseteablePhysOp)rightChild).reset(planContext, proContext.rightChild);
                }
                proContext.doReset = true;
            }

            // at this point we have a left tuple assigned, go and find all
            // rights for it
            XTuple rightXTuple = rightChild.next(planContext, proContext.rightChild);

            if (doFilter)
            {
                while (rightXTuple != null)
                {
                    // Right bindings are replaced for each candidate before the filter is
                    // evaluated; rejected right tuples are skipped without producing output.
                    planContext.addXTupleBindings(rightXTuple, currentRightIndices);

                    if (planContext.getExecutionContext().getExpressionEvaluator().evaluateBooleanExpression(
                            filterIndex, planContext))
                    {
                        return constructResult(proContext, rightXTuple);
                    }

                    rightXTuple = rightChild.next(planContext, proContext.rightChild);
                }
            }
            else
            {
                if (rightXTuple != null)
                    return constructResult(proContext, rightXTuple);
            }

            // Reached only when the right child is exhausted for this left tuple, so the next
            // iteration fetches a new left tuple.
            proContext.leftXTuple = null;
        }

        return null;
    }

    private XTuple constructResult(ProductContext proContext, XTuple rightXTuple)
            throws XQueryException
    {
        XTuple leftXTuple = null;
        // With doCopyLeft set, append runs on a copy, so the left tuple kept in the context for
        // later right tuples is not the object that is extended and returned.
        if (doCopyLeft)
            leftXTuple = new XTuple(proContext.leftXTuple);
        else
            leftXTuple = proContext.leftXTuple;

        leftXTuple.append(rightXTuple, this);

        return leftXTuple;
    }

    private PhysicalOperator leftChild;

    private PhysicalOperator rightChild;

    private boolean doCopyLeft;

    private boolean doFilter;

    protected int[] currentLeftIndices;

    protected int[] currentRightIndices;

    private int filterIndex;
}
