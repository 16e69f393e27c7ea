/*
 * Holds per-plan runtime state for a streaming execution plan: per-operator context objects,
 * current-value slots, source resources and position flags. All plans in one stream tree share a
 * SharedStreamingContext. The plan with pId 0 creates it and registers it under stId, and
 * intermediate plans look it up, so the top plan's context must be constructed first on the same
 * ExecutionPlanContext. Non-intermediate plans own a SourceResources that is also registered with
 * the plan context as closable. reset clears values and flags for re-execution; close releases
 * sources and sets atEnd.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.plan.ExecutionPlanContext;
import com.ellefen.xquery.mediator.plan.PhysicalOperatorContext;
import com.ellefen.xquery.saxon.event.LocationProvider;
import com.ellefen.xquery.util.XQueryException;

public final class SExecutionContext implements PhysicalOperatorContext {

    /*package*/ final SExecutionPlan plan; 
    final SharedStreamingContext shared; 
    
    /**
     * Indexed by operator; operators such as the positional one lazily store their own state
     * object here.
     */
    final Object[] operatorContext; 
    /**
     * These slots are how operators pass values to each other. Readers such as the ref and return
     * operators null a slot after taking its value.
     */
    final SValueRepresentation[] currentValue; 
    
    /*package*/ boolean isStreaming; 
    /*package*/ boolean beforeFirst; 
    final SourceRefSPhysOpImpl.SourceResources sourceResources; 
    /*package*/ boolean atEnd; 
    
    SExecutionContext(final SExecutionPlan plan, final ExecutionPlanContext plContext) {
        assert(plan != null); 
        assert(plan.nrOfOperators >= 1); 
        assert(plContext != null); 
        
        this.plan = plan; 
        
        if (this.plan.pId == 0) { // is top child? 
                        
            // create new shared context
            
            this.shared = new SharedStreamingContext(); 
            
            this.shared.executionPlanContext = plContext; 
            this.shared.executionContext = plContext.getExecutionContext();
			this.shared.levelCorrectingNameStack = (this.plan.ensureLevelCorrectingNameStack ? new TripleStack() : null);
            // There is one slot per plan in the stream tree, sized from the top plan's count.
            this.shared.headerBodyContext = new Object[this.plan.nrOfPlansInStreamTree]; 
            // the materializing context attaches itself to the shared context
            new MaterializingContext(this.shared);
           
            // add to context 
            
            this.shared.executionPlanContext.setSharedStreamingContext(plan.stId, this.shared); 
            
        } else { 

            // lookup existing shared context
        
            assert(this.plan.isIntermediate); 
            assert(!this.plan.ensureLevelCorrectingNameStack); 
            
            // This lookup only succeeds if the top plan's context was already built on the same
            // ExecutionPlanContext; otherwise the assert below fails.
            this.shared = plContext.getSharedStreamingContext(plan.stId);
            
            assert(this.shared != null); 
        }
        
        // This holds only after the MaterializingContext constructor above has attached itself,
        // since that is the only place in this code where materializingContext gets set.
        assert(this.shared.isInitialized()); 
        
        this.operatorContext = new Object[plan.nrOfOperators]; // always create enough
        this.currentValue = new SValueRepresentation[plan.nrOfCurrentValues]; 
        
		// Intermediate plans get no SourceResources, so close has nothing to release for them.
		this.sourceResources = (this.plan.isIntermediate == false ? new SourceRefSPhysOpImpl.SourceResources() : null); 
        if (sourceResources != null) {
            plContext.addClosableResource(sourceResources);
        }
        
        this.beforeFirst = true; 
        this.atEnd = false; 
    }
    
    public interface PlanExceptionFactory {
        public XQueryException createException(final Throwable cause, final String message); 
        public XQueryException createException(final Throwable cause); 
        public XQueryException createIntenalError();        
    }
    
    public static class SharedStreamingContext {
        ExecutionContext executionContext; 
        ExecutionPlanContext executionPlanContext; 
        MaterializingContext materializingContext; 
        LocationProvider locationProvider; 
        
        TripleStack levelCorrectingNameStack; 
        
        Object[] headerBodyContext; // Keep a list of all active header/body contexts in current plan
        
        /*package*/ SharedStreamingContext() {
            // nothing to do here
        }
        
        boolean isInitialized() {
            return (executionContext != null && executionPlanContext != null && materializingContext != null); 
        }
    }
    
    public void reset() {
        
        for (int i = 0; i < currentValue.length; ++i) {
            currentValue[i] = null; 
        }
        
        // Only the top plan clears the shared name stack. An intermediate plan doing so would
        // discard state that other plans in the tree still use.
        if (plan.pId == 0 && shared.levelCorrectingNameStack != null) { 
            shared.levelCorrectingNameStack.clear(); 
        }
        
        beforeFirst = true; 
        atEnd = false; 
    }
    
	public void close() throws XQueryException {
        XQueryException xqe = null;
        
        // close sources
		if (sourceResources != null) {
			// Only the first XQueryException is kept. atEnd is set before it is rethrown, so the
			// context counts as finished even when closing fails.
			try {
				sourceResources.close();
			} catch (final XQueryException e) {
                if (xqe == null) {
                    xqe = e;                     
                }
			}
		}
        
        // set close flag
        
        atEnd = true; 
        
        if (xqe != null) {
            throw xqe; 
        }
	}
	
	public String toString() {
        
        if (plan == null) {
		  return "!!! CONTEXT CLOSED !!!"; 
        }
        
		return "Execution context for " + plan.toString(); 
	}
}
