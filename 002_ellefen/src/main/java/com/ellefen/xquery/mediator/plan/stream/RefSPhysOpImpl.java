/*
 * Returns a value that another operator has placed in a current-value slot. next hands back the
 * slot's content and empties it, so each published value is delivered once and further calls
 * return null until the slot is filled again. execute does no work; the refKey is passed to the
 * base class.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.util.XQueryException;

class RefSPhysOpImpl extends SPhysicalOperatorImpl {

    public RefSPhysOpImpl(int pId, String expIdentifier, String refKey, int refValueIndex) {
        super(pId, expIdentifier, refKey); 
        
        assert(refValueIndex != -1); 
        this.refValueIndex = refValueIndex; 
    }

    public void execute(final SExecutionContext context) throws XQueryException {
        // nothing to do here   
    }
    
    public boolean applyXmlProjection() {
        return false;
    }

    public void streamableSourceChanged(SExecutionContext executionContext) throws XQueryException {
    }
    
    public SValueRepresentation next(final SExecutionContext context) throws XQueryException {
        
        final SValueRepresentation value = context.currentValue[refValueIndex];
        
        if (value != null) {
            context.currentValue[refValueIndex] = null; // enforce that this item is returned only once!
        } 
        
        return value; 
    }

    public String getOperatorName() {
        return "RefSPhysOpImpl";
    }
    
    public void log(SPhysicalOperator.LoggerContext context) throws XQueryException {
        
        addCommonLoggingAttributes(context);
        context.attributes.put("refValueIndex", Integer.toString(refValueIndex));       
        
        context.beginOperator(getOperatorName());
        context.endOperator();
    }    
      
    /**
     * Index into SExecutionContext.currentValue of the slot this operator reads and clears.
     */
    protected final int refValueIndex; 
}
