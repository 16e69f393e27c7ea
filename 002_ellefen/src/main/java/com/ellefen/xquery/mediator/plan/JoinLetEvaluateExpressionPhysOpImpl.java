/*
 * Extends each tuple of its child with one computed sequence. For every tuple the child produces,
 * next binds the tuple's values at childIndices as current variables in the plan context,
 * evaluates the expression at functionIndex against those bindings, checks the result against the
 * declared occurrence and appends it to the tuple. execute simply delegates to the child, so the
 * physical context passed around is the child's own.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.Utils;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

public class JoinLetEvaluateExpressionPhysOpImpl extends PhysicalOperatorImpl
    implements OneChildPhysOp
{
    private String name;
    
    private PhysicalOperator child;
    
    /* The index of the expression evaluated for each tuple */
    private int functionIndex;
    
    /**
     * Positions in the child tuple whose values are bound as variables before the expression is
     * evaluated.
     */
    private int[] childIndices;
    
    /**
     * Forwarded unchanged to evaluateExpressionToSequence on every evaluation.
     */
    private boolean isReferencedOnce;
    
    /**
     * Occurrence code the computed sequence must satisfy; typeName and loc only feed the error
     * raised by Utils.checkOccurrence.
     */
    private final int occurrence;
    private final String typeName;
    private final MappedExpressionLocation loc;
    
    JoinLetEvaluateExpressionPhysOpImpl (String name,
                                         int id,
                                         int functionIndex,
                                         PhysicalOperator child,
                                         int[] childIndices,
                                         boolean isReferencedOnce,
                                         int occurrence,
                                         String typeName,
                                         MappedExpressionLocation loc)
    {
        // One variable for the appended sequence on top of all those of the child.
        super (id, 
               /* The number of variables */
               1 + child.getVariablesSize());
        this.name = name;
        this.functionIndex = functionIndex;
        this.child = child;
        this.childIndices = childIndices;
        this.isReferencedOnce = isReferencedOnce;
        this.occurrence = occurrence;
        this.typeName = typeName;
        this.loc = loc;
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext context, PhysicalOperatorContext physicalContext) 
        throws XQueryException 
    {
        assert context != null;
        assert functionIndex != - 1;
        return child.execute(context, physicalContext);
    }
    
    public XTuple next(ExecutionPlanContext context, PhysicalOperatorContext physicalContext) throws XQueryException 
    {
        assert context != null;
        assert physicalContext != null;

        XTuple xtuple = child.next(context, physicalContext);
        // A null child tuple marks the end and is returned as is, without evaluating the
        // expression.
        if (xtuple != null) {
            // The bindings must be in place first, because the expression reads the current
            // tuple's variables from the context.
            context.addXTupleBindings(xtuple, childIndices);
            
            Sequence key = context.getExecutionContext().getExpressionEvaluator().evaluateExpressionToSequence
                (functionIndex, context, isReferencedOnce);
            
            Utils.checkOccurrence(occurrence, key, typeName, loc);
            
            xtuple.addSequence(key, this);
        }
        
        return xtuple; 
    }


    public void accept(ExecutionPlanVisitor visitor) throws XQueryException 
    {
        visitor.visit (this);        
    }

    public PhysicalOperator getChild() 
    {
        return child;
    }
    
    int getFunctionIndex()
    {
        return functionIndex;
    }
    
    int[] getChildIndices()
    {
        return childIndices;
    }
    
    public String getName()
    {
        return name;
    }
}
