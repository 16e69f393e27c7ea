/*
 * Wraps an SXQueryStreamReader, passing its events through while tracking depth, and on request
 * copies the current event and, optionally, the following ones into the materializer of the shared
 * MaterializingContext. startMaterialization processes the current event and sets the depth one
 * below as the end point. Each step adds the event's level change, clears the stored node number
 * and, when materializeOnNext is set, feeds the event on. Materialization stops once the depth
 * returns to the end point. endMaterialization either closes the open levels with synthetic end
 * events or reads ahead to the end, while materializeCurrentEvent materializes single events on
 * demand.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.stream.DelegateXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

class MaterializingSXQueryStreamReaderImpl
extends DelegateXQueryStreamReader
implements SXQueryStreamReader
{
	/* the reader set by the constructor
	*/
	protected SXQueryStreamReader materializedReader;

	private boolean isMaterializing;
	private boolean materializeOnNext;
	private int materializingEndDepth;
	private XQueryStreamReader materializingReader; // wrapped around this reader for namespace handling
	private MaterializingContext materializingContext;
	private int currentDepth;


	MaterializingSXQueryStreamReaderImpl (MaterializingContext materializingContext, SXQueryStreamReader xqsr) 
	throws XQueryException
	{
		super(xqsr);
		assert xqsr != null;
		materializedReader = xqsr;
		// materializedReader and the delegate field both point at the wrapped reader; _close
		// clears both.
		this.xqsr = xqsr;
		assert materializingContext != null;
		this.materializingContext = materializingContext;

		eventType = materializedReader.getEventType();
		// The depth starts from the current event's level change alone, so depths are relative to
		// where this wrapper was created.
		currentDepth = LevelModifier[eventType];
	}


	/* ------------------------------------------------------------
	 * Methods of implemented XQueryStreamReader
	 * ------------------------------------------------------------
	 */


	public boolean isStreamingSubview () {
		return true;
	}
	public boolean isDepthCorrecting () {
		return false;
	}
	public int getCurrentDepth() {
		return currentDepth;
	}
	public Comparable getNodeId() {
		return materializedReader.getNodeId();
	}
	
	
	/* ------------------------------------------------------------
	 * MaterializingSXQueryStreamReader
	 * ------------------------------------------------------------
	 */

	/* getNode always from the materializingContext.materializer
	 */


	public boolean isMaterializing () {
		return isMaterializing;
	}


	public Item startMaterialization (boolean materializeOnNext, MaterializingSXQueryStreamReader.NamespaceContext ns)
	throws XQueryException
	{
		// Repeated calls during an active span skip the setup and only return the current node.
		if ( ! isMaterializing ) {
			/* activate the namespace preserving wrapper
			 */
			materializingReader = ns==null ?
					this
						: new XMLStreamReader2XQueryStreamReader.NamespaceCorrectingXQueryStreamReader(this,ns);
			materializingContext.ensureMaterializer();
			materializingContext.currentNodeNr = 
				materializingContext.materializer.processCurrentEvent(materializingReader, eventType);
			
			/* depth at which materialization ends */
			materializingEndDepth = currentDepth-1;
			// An event with no level change is materialized as one node and opens no span.
			isMaterializing = LevelModifier[ eventType ] != 0;
			
			this.materializeOnNext = materializeOnNext;
		}
		
		if ( materializingContext.needNamecodeInterning && (eventType==1 || eventType==3) ) {
			materializingContext.processNamecodeInterning(materializingReader,eventType);
		}
		return materializingContext.materializer.getNode(materializingContext.currentNodeNr);
	}

	
	public void endMaterialization (boolean clear)
	throws XQueryException
	{
		if ( ! isMaterializing ) return;
	
		// Nothing remains to do when the depth is already back at the end point.
		if ( currentDepth  != materializingEndDepth ) {	
			if (clear) {
				// Each pass sends one synthetic end element: from depth 5 with end depth 2, three
				// are sent.
				int diff = currentDepth;
				do {
					// close the open elements in the materializer
					materializingContext.materializer.processCurrentEvent(null, 2 /* end element */);
					diff--;
				} while ( diff != materializingEndDepth );
				
				isMaterializing = false;
				materializingReader = null;
			}
			else {	// clear=false
				// Without clearing, the stream is read ahead, and _next ends the span on reaching
				// the end depth.
				do {
					_next();
				} while (isMaterializing);
			}
		}
	}
	
		

	public void materializeCurrentEvent() throws XQueryException {
		// _next resets the node number on every step, so each event is passed to the materializer
		// at most once.
		if (materializingContext.currentNodeNr == MaterializingContext.NoNodeNr ) {
			assert isMaterializing || currentDepth==materializingEndDepth || LevelModifier[eventType]==0;
			
			materializingContext.ensureMaterializer();
			// The namespace-correcting wrapper is used while one is active; otherwise the reader
			// itself is passed.
			materializingContext.currentNodeNr = materializingContext.materializer.processCurrentEvent(materializingReader != null ? materializingReader : this, eventType);
			if ( materializingContext.needNamecodeInterning && (eventType==1 || eventType==3) ) {
				materializingContext.processNamecodeInterning(materializedReader,eventType);
			}
		}
	}
	
	
	public int getCurrentMaterializedEventAsNodeNumber() throws XQueryException {
		materializeCurrentEvent();
		return materializingContext.currentNodeNr;
	}
	
	
	public Item getCurrentMaterializedEventAsItem() throws XQueryException {
		materializeCurrentEvent();
		return materializingContext.materializer.getNode(materializingContext.currentNodeNr);
	}
	
	
	
	/* ------------------------------------------------------------
	 * SXQueryStreamReader
	 * ------------------------------------------------------------
	 */
	public final void preserveNamespaces() throws XQueryException {
		materializedReader.preserveNamespaces();
	}

	
	/* ------------------------------------------------------------
	 * Element skipping
	 * ------------------------------------------------------------
	 */

	public boolean supportsSkipElement() {
		return true;
	}

	public void skipElement()
	throws XQueryException
	{
		assert eventType == 1; // start element
		
		// Reads until the depth falls below that of the start element, leaving the reader on its
		// matching end element.
		int currentDepth = this.currentDepth;
		do {
			_next();
		} while ( this.currentDepth >= currentDepth );
		
		assert eventType == 2; // end element
	}



	/* ------------------------------------------------------------
	 * DelegateXQueryStreamReader
	 * ------------------------------------------------------------
	 */
	
	protected final int _next()
	throws XQueryException
	{
		// The order matters: the depth is updated and the stale node number cleared before the
		// event is materialized.
		eventType = __next();
		
		currentDepth += LevelModifier[eventType];
		materializingContext.currentNodeNr = MaterializingContext.NoNodeNr;
					
		if (isMaterializing) {
			if (materializeOnNext) {
				/* materialize now on-the-fly
				 */
				materializingContext.currentNodeNr = 
					materializingContext.materializer.processCurrentEvent(materializingReader, eventType);
				if ( materializingContext.needNamecodeInterning && (eventType==1 || eventType==3) ) {
					materializingContext.processNamecodeInterning(materializedReader,eventType);
				}
			}
			// The end is checked after feeding, so the event that closes the span is still
			// materialized.
			if ( currentDepth == materializingEndDepth ) {
				isMaterializing = false;
			}
		}
		
		return eventType;
	}
	
	protected int __next() throws XQueryException {
		return materializedReader.next();
	}
	
	
	protected void _close () throws XQueryException {
		materializedReader=null;
		xqsr=null;
		materializingReader=null;
		
		materializingContext=null;
	}
	
	
	public boolean isPartiallyMaterialized() {
		// True only inside a span that has not yet returned to its end depth.
		return isMaterializing && currentDepth != materializingEndDepth;
	}
	
	
} // MaterializingSXQueryStreamReaderImpl
