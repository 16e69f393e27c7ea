/*
 * Walks a physical plan bottom-up and calls prepareForExecution with one shared ExecutionContext
 * on each operator after its subtrees. Each typed visit recurses into the children that operator
 * exposes and then prepares the operator itself. Leaf operators such as sources, functions, tag,
 * ungroup and update are prepared directly. Most two-child operators visit the right child before
 * the left, and the product visits left then right.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.util.XQueryException;

class PrepareForExecutionPlanVisitor implements ExecutionPlanVisitor
{
    /**
     * The same context is handed to every operator the walk reaches.
     */
    private ExecutionContext executionContext;

    PrepareForExecutionPlanVisitor(ExecutionContext executionContext)
    {
        this.executionContext = executionContext;
    }

    /**
     * Operators are expected to reach a typed overload through accept. This one asserts, and with
     * assertions disabled it still prepares the operator without visiting any children.
     */
    public void visit(PhysicalOperatorImpl pop) throws XQueryException
    {
        assert false;
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(ApplyUpdatesPhysOpImpl pop) throws XQueryException
    {
        // Only the child subtree is prepared here, and prepareForExecution is not called on the
        // apply-updates operator itself.
        pop.getChild().accept(this);
    }

    public void visit(BatchJoinPhysOpImpl pop) throws XQueryException
    {
        // Both subtrees are finished before the join, so its prepareForExecution runs with its
        // children already prepared.
        pop.getRightChild().accept(this);
        pop.getLeftChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(BatchSourcePhysOpImpl pop) throws XQueryException
    {
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(CachePhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(EvaluateExpressionPhysOpImpl pop) throws XQueryException
    {
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(EveryQuantifiedExpressionPhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(FunctionPhysOpImpl pop) throws XQueryException
    {
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(IfPhysOpImpl pop) throws XQueryException
    {
        // Same order as the joins: right branch, then left branch, then the if operator itself.
        pop.getRightChild().accept(this);
        pop.getLeftChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(JoinLetEvaluateExpressionPhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(JoinSaxonSourcePhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(JoinLetTagPhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(JoinPhysOpImpl pop) throws XQueryException
    {
        pop.getRightChild().accept(this);
        pop.getLeftChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(LeftOuterJoinPhysOpImpl pop) throws XQueryException
    {
        pop.getRightChild().accept(this);
        pop.getLeftChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(LetEvaluateExpressionPhysOpImpl pop) throws XQueryException
    {
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(LetPhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(LetReturnPhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        // LetReturnPhysOpImpl does not override prepareForExecution, so this call reaches the
        // no-op in PhysicalOperatorImpl.
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(PositionPhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(ProductPhysOpImpl pop) throws XQueryException
    {
        // Product is the two-child case that visits its left child first.
        pop.getLeftChild().accept(this);
        pop.getRightChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(ProjectPhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(BuiltInFunctionPhysOpImpl pop) throws XQueryException
    {
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(PutExecPhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(RenamePhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(ReturnPhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(SaxonSourcePhysOpImpl pop) throws XQueryException
    {
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(SelectPhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(SequencePhysOpImpl pop) throws XQueryException
    {
        // Children are visited in array order. A null array skips straight to preparing the
        // sequence operator.
        PhysicalOperator[] ch = pop.getChildren();
        if (ch != null)
        {
            for (int i = 0; i < ch.length; i++)
                ch[i].accept(this);
        }
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(SomeQuantifiedExpressionPhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(SortPhysOpImpl pop) throws XQueryException
    {
        pop.getChild().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(SourcePhysOpImpl pop) throws XQueryException
    {
        // Sources have no children visited here, so they are prepared as leaves.
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(StreamingSourcePhysOpImpl pop) throws XQueryException
    {
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(TagPhysOpImpl pop) throws XQueryException
    {
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(TransformPhysOpImpl pop) throws XQueryException
    {
        // The three subtrees are prepared in order (copy, then modify, then return) before the
        // transform itself.
        pop.getCopyOperator().accept(this);
        pop.getModifyOperator().accept(this);
        pop.getReturnOperator().accept(this);
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(UngroupPhysOpImpl pop) throws XQueryException
    {
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(UpdatePhysOpImpl pop) throws XQueryException
    {
        pop.prepareForExecution(this.executionContext);
    }

    public void visit(WindowPhysOpImpl pop) throws XQueryException
    {
        // Only the start and end conditions are visited here, each only when its has-check reports
        // it present.
        if (pop.hasStartCondition())
            pop.getStartCondition().accept(this);
        if (pop.hasEndCondition())
            pop.getEndCondition().accept(this);
        pop.prepareForExecution(this.executionContext);
    }
}
