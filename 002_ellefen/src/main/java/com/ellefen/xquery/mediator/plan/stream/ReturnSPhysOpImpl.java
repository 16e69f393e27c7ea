/*
 * Wraps a child operator but returns a value read from a current-value slot rather than the
 * child's own result. Each next advances the child and returns null once the child does. Otherwise
 * it takes the value at returnValueIndex and clears that slot. execute only forwards to the child.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.util.XQueryException;

class ReturnSPhysOpImpl extends SPhysicalOperatorImpl {

    public ReturnSPhysOpImpl(int pId, String expIdentifier, SPhysicalOperator returnExp, int returnValueIdx) {
        super(pId, expIdentifier, null); 
        
        assert(returnExp != null); 
        this.child = returnExp; 
        assert(returnValueIdx != -1); 
        this.returnValueIndex = returnValueIdx; 
    }

    public void execute(final SExecutionContext context) throws XQueryException {
        child.execute(context); 
    }
    
    public SValueRepresentation next(final SExecutionContext context) throws XQueryException {
        
        // The child's result serves only as an end-of-stream signal; the actual value comes from
        // the slot.
        if (child.next(context) == null) {
            return null; 
        }
        
        final SValueRepresentation value = context.currentValue[returnValueIndex];
        // Clearing the slot means that if the child advances without writing it again, the next
        // call returns null even though the child has not ended.
        context.currentValue[returnValueIndex] = null;

        return value; 
    }

    public boolean applyXmlProjection() {
        return false;
    }

    public void streamableSourceChanged(SExecutionContext executionContext) throws XQueryException {
    }

    public String getOperatorName() {
        return "ReturnSPhysOpImpl";
    }
    
    public void log(SPhysicalOperator.LoggerContext context) throws XQueryException {
        
        context.attributes.put("returnValueIndex", Integer.toString(returnValueIndex));
        
        context.beginOperator(getOperatorName());
        
        // The child is logged between begin and end, so it appears nested under this operator.
        child.log(context);
            
        context.endOperator();
    }
    
    private final SPhysicalOperator child; 
    private final int returnValueIndex; 
}
