/*
 * Extends the projection-based reader so it also serves as a streaming reader. Most queries are
 * forwarded to sdelegate, a typed reference to the same stream the base class reads as delegate.
 * It also tracks a materialization window. startMaterialization records an end depth one below the
 * current depth. next optionally materializes each event and closes the window once the depth
 * returns to that end depth. endMaterialization either asks the delegate to rewind or reads
 * forward through next until the window closes. sdelegate is only set by reset or
 * setProjectedStream, so one of them must run before the forwarding methods are used.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.mediator.projection.ProjectableXQueryStreamReader;
import com.ellefen.xquery.mediator.projection.StepListenerContext;
import com.ellefen.xquery.mediator.projection.Tree;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.util.XQueryException;

class ProjectingXQueryStreamReader extends com.ellefen.xquery.mediator.projection.ProjectingXQueryStreamReader implements SXQueryStreamReader, MaterializingSXQueryStreamReader.NamespaceContext {
	
	public ProjectingXQueryStreamReader(MaterializingContext materializingContext, Tree projectionTree, StepListenerContext context) throws XQueryException {
		super(projectionTree, context);		
		
        assert(materializingContext != null); 
        this.materializingContext = materializingContext; 
		this.isMaterializing = false; 
	}
	
	public void reset(SXQueryStreamReader xqsReader) throws XQueryException {
        this.sdelegate = xqsReader; 
		super.reset(xqsReader);
		
		// After the base reset, the base delegate and sdelegate must refer to the same reader, or
		// forwarded calls would read a different stream than next does.
		assert(delegate == sdelegate); 
		this.isMaterializing = false; 
	}		

    void setProjectedStream(final SXQueryStreamReader xqsReader) {
        assert(xqsReader != null); 
		this.notifyProjectedStreamChanged(xqsReader);
    }
    
    protected int notifyProjectedStreamChanged(final ProjectableXQueryStreamReader xqsReader) {
        // Overriding this keeps sdelegate in step whenever the projected stream is switched. The
        // cast requires every projected stream handed in to be an SXQueryStreamReader.
        this.sdelegate = (SXQueryStreamReader) xqsReader; 
        return super.notifyProjectedStreamChanged(xqsReader);
    }

    SXQueryStreamReader getProjectedStream() {
        return sdelegate; 
    }

    public int next() throws XQueryException {
        
        int eventKind = super.next();
        
        if (isMaterializing) {
            
            if (materializeOnNext) {
                materializeCurrentEvent(); 
            }
            
            // Example: starting at depth 3 gives end depth 2. Events inside the subtree are
            // deeper, and the window closes on the event that brings the depth back to 2.
            if (depthContext.stepContext.currentDepth == materializingEndDepth) {
                isMaterializing = false; 
            }
        }
        
        return eventKind; 
    }
	
	// SXQueryStreamReader interface methods
    public boolean isStreamingSubview() { 
        return sdelegate.isStreamingSubview(); 
    } 

    public boolean isDepthCorrecting() {
		return sdelegate.isDepthCorrecting(); 
	}
	
	public int getCurrentDepth() { 
        return depthContext.stepContext.currentDepth; 
	}	
    
    public Comparable getNodeId() {
        return sdelegate.getNodeId(); 
    }
    
    public boolean isMaterializing() { 
        return sdelegate.isMaterializing(); 
    }
		
	public Item startMaterialization(final boolean materializeOnly, final MaterializingSXQueryStreamReader.NamespaceContext nsc) throws XQueryException {
		
		assert(depthContext.stepContext.currentEvent != 10); 
		
		Item materializedItem; 
        
        // While a window is already open, the current item is taken from the delegate without
        // touching the end depth or flags, so a nested call cannot move the window's end.
        if (isMaterializing) {
            
            materializedItem = sdelegate.getCurrentMaterializedEventAsItem(); 
            
        } else {
        
            this.materializeOnNext = materializeOnly; 
            this.materializingEndDepth = depthContext.stepContext.currentDepth - 1; 
            // The window is only tracked when LevelModifier is non-zero for the current event
            // kind. Otherwise the delegate is still asked to materialize, but next does no
            // tracking.
            this.isMaterializing = LevelModifier[depthContext.stepContext.currentEvent] != 0; 

            // The delegate is always called with materializeOnly false; that flag is applied
            // locally through materializeOnNext instead. This reader is the fallback namespace
            // context.
            materializedItem = sdelegate.startMaterialization(false, nsc == null ? this : nsc);		
        } 
		
		return materializedItem; 
	}    
		
	public void materializeCurrentEvent() throws XQueryException {
        
        assert(depthContext.stepContext.currentEvent != 10); 
        
		sdelegate.materializeCurrentEvent(); 
	}
	
	public int getCurrentMaterializedEventAsNodeNumber() throws XQueryException {
		// Materializing first ensures the shared materializingContext holds the node number of the
		// current event rather than a stale one.
		materializeCurrentEvent(); 
		return materializingContext.currentNodeNr; 
	}
	
    public Item getCurrentMaterializedEventAsItem() throws XQueryException {
        
        assert(depthContext.stepContext.currentEvent != 10); 
        
        return sdelegate.getCurrentMaterializedEventAsItem(); 
    }
    
    public boolean isPartiallyMaterialized() {
        // This is null-safe because sdelegate stays null until reset or setProjectedStream is
        // called.
        return (sdelegate == null ? false : sdelegate.isPartiallyMaterialized()); 
    }
    
    // Ends a partial materialization either by resetting the delegate
    // or by reading forward until the materialized subtree is left
	public void endMaterialization(boolean resetStreamPositionToMaterializationStart) throws XQueryException {
        
        assert(depthContext.stepContext.currentEvent != 10); 
        
        // The method does nothing unless the delegate is both materializing and only partially
        // materialized.
        if (!sdelegate.isMaterializing()) {
            return; 
        }
        
        if (sdelegate.isPartiallyMaterialized() == false) {
            return; 
        }
        
        if (resetStreamPositionToMaterializationStart) {
            sdelegate.endMaterialization(resetStreamPositionToMaterializationStart);
            isMaterializing = false;            
        } else {
            // The do-while always advances at least one event. The loop relies on next clearing
            // isMaterializing when the end depth is reached.
            do {
                next();            
            } while(isMaterializing); 
        }      
	}
	
	// Data
	protected MaterializingContext materializingContext; 	
	
	private SXQueryStreamReader sdelegate; 

	private boolean isMaterializing; 		
	
	/**
	 * The depth at which next closes the window, one less than the depth at which it opened.
	 */
	private int materializingEndDepth; 
	
	/**
	 * When true, next materializes every event it reads while the window is open.
	 */
	private boolean materializeOnNext; 
}
