/*
 * Produces a running position counter for a streaming plan. execute lazily creates one
 * PositionalSItem per execution context, stores it in this operator's context slot and sets it to
 * zero. Each next call increments that same object, publishes it into the current-value slot at
 * currentValueIndex and returns it. Because the object is reused and mutated, anything still
 * holding it sees the latest count. next never returns null, so this operator never ends a stream
 * itself.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.saxon.value.Int64Value;
import com.ellefen.xquery.saxon.value.IntegerValue;
import com.ellefen.xquery.util.XQueryException;

class PositionalSPhysOpImpl extends SPhysicalOperatorImpl {

	public PositionalSPhysOpImpl(int pId, String expIdentifier, int modifiedValueIndex) {
        super(pId, expIdentifier, null); 
        
        assert(modifiedValueIndex != -1); 
        this.currentValueIndex = modifiedValueIndex; 
    }

    public void execute(final SExecutionContext context) throws XQueryException {
    
        PositionalSItem psItem = (PositionalSItem) context.operatorContext[contextIndex]; 
        if (null == psItem) {
            context.operatorContext[contextIndex] = psItem = new PositionalSItem();       
        } 
        
        // Resetting to zero on every execute restarts numbering, so the first next after execute
        // yields position 1.
        psItem.value = 0; 
    }
    
    public SValueRepresentation next(final SExecutionContext context) throws XQueryException {
    
        PositionalSItem psItem = (PositionalSItem) context.operatorContext[contextIndex]; 
        // Incrementing before publishing makes positions one-based: after execute, calls return 1,
        // 2, 3 and so on.
        ++psItem.value; 
        
        // Later operators read the position through this slot rather than through the return
        // value.
        context.currentValue[currentValueIndex] = psItem; 
        
        return psItem;        
    }    

    public String getOperatorName() {
        return "PositionalSPhysOpImpl";
    }   
    
    public void log(SPhysicalOperator.LoggerContext context) throws XQueryException {
        
        addCommonLoggingAttributes(context);
        context.attributes.put("currentValueIndex", Integer.toString(currentValueIndex));       
        
        context.beginOperator(getOperatorName());
        context.endOperator();
    }
    
    /**
     * One mutable instance lives per execution context, so two contexts running the same plan
     * count independently.
     */
    public static final class PositionalSItem implements SValueRepresentation {
    
        private long value = 0; 
        
        public long asLong() {
            return value; 
        }

        public IntegerValue asItem() {
            return Int64Value.makeIntegerValue(value); 
        }

        public int getQuantifier() {
            return 0; 
        }
        
        public SSequence iterate() {
            return this.trySingleton().iterate(); 
        }
        
        public SItem trySingleton() {
            // Each call wraps a freshly built IntegerValue, so the returned item keeps the
            // position as of the call even after later increments.
            return new SItem(this.asItem()); 
        }
        
        public String toString() {
            return "position: " + value; 
        }        
    }   
    
    public boolean applyXmlProjection() {
        return false;
    }

    public void streamableSourceChanged(SExecutionContext executionContext) throws XQueryException {
    }    
    
    private final int currentValueIndex; 
}
