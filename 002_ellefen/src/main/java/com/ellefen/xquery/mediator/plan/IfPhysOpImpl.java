/*
 * Runs one of two child operators depending on a boolean condition evaluated once per execution.
 * execute evaluates the condition by its index through the expression evaluator, records the
 * choice in an IfContext and executes only the chosen child; next then streams tuples from that
 * child alone. The IfContext keeps a separate child context for each branch, so on a later
 * execution each branch is handed back its own earlier context.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

/**
 *  Implementation of the physical operator corresponding to the if expression
 *
 */
class IfPhysOpImpl extends PhysicalOperatorImpl
    implements TwoChildrenPhysOp
{

    // Index of the condition expression in the condition array
    private int conditionIndex;
    
    /* The then child */
    private PhysicalOperator thenChild;
    
    /* The else child */
    private PhysicalOperator elseChild;
    
    /**
     * The operator reports a single variable of its own.
     */
    IfPhysOpImpl (int id, int conditionIndex, PhysicalOperator thenChild, PhysicalOperator elseChild)
    {
        super (id, 
               /* The number of variables */
               1
               );
        this.conditionIndex = conditionIndex;
        this.thenChild = thenChild;
        this.elseChild = elseChild;
    }
    
    public int getConditionIndex () 
    { 
        return conditionIndex; 
    }

    public PhysicalOperator getLeftChild() 
    {
        return this.thenChild;
    }
    
    public PhysicalOperator getRightChild() 
    {
        return this.elseChild;
    }
    
    public PhysicalOperatorContext execute(ExecutionPlanContext context, PhysicalOperatorContext physicalContext) 
    throws XQueryException 
    {
        assert context != null;

        IfContext ifContext = (IfContext)physicalContext; 
        
        if (ifContext == null) {
            ifContext = new IfContext();
        }
        
        // Evaluate the conditional expression 
        boolean condition = 
            context.getExecutionContext().getExpressionEvaluator().evaluateBooleanExpression(conditionIndex, context);
        // The choice is stored because next has no condition to evaluate and must read from the
        // same branch that was executed.
        ifContext.isThen = condition;    
        
        if (condition) {
            // Passing the branch's earlier context lets the child reuse it; the other branch's
            // context is left untouched.
            ifContext.thenChild = thenChild.execute(context, ifContext.thenChild);
        } else {
            ifContext.elseChild = elseChild.execute(context, ifContext.elseChild);
        }
        return ifContext;
    }

    public XTuple next(ExecutionPlanContext context, PhysicalOperatorContext physicalContext) 
    throws XQueryException 
    {
        assert context != null;
        assert physicalContext != null;
        
        IfContext ifContext = (IfContext)physicalContext;
        if (ifContext.isThen) {
            return thenChild.next(context, ifContext.thenChild); 
        } else {
            return elseChild.next(context, ifContext.elseChild); 
        }
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException 
    {
        visitor.visit(this);
    }

    class IfContext implements PhysicalOperatorContext 
    {
        /**
         * Each field holds the context returned by that branch's execute, or null while that
         * branch has never been taken.
         */
        private PhysicalOperatorContext thenChild;
        private PhysicalOperatorContext elseChild;
        private boolean isThen;
    }
}
