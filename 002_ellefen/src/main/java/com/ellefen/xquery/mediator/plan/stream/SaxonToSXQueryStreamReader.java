/*
 * Adapts a Saxon item into a streaming reader that the stream plan treats as an already
 * materialized subview. Construction runs init unless deferred; init resets the depth, reads the
 * first event and keeps the superclass tree walker as a node-tracking walker. Each _next adds that
 * event's level change to currentDepth. Materialization requests hand back the current node from
 * the walker, the orphan or the item itself, so materializeCurrentEvent and endMaterialization do
 * nothing.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.mediator.xtuple.SaxonToXQueryStreamReader;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.tinytree.TinyNodeImpl;
import com.ellefen.xquery.stream.NodeTrackingTinyTreeWalker;
import com.ellefen.xquery.util.XQueryException;

class SaxonToSXQueryStreamReader extends SaxonToXQueryStreamReader implements SXQueryStreamReader, MaterializingSXQueryStreamReader {

	MaterializingContext materializingContext;
	private NodeTrackingTinyTreeWalker tinyTreeWalker;
	protected int currentDepth;	
	
	
	/**
	 * Build a XQueryStreamReader from a saxon item.
	 * @param item Root of content to be read.
	 * @throws XQueryException
	 */
	public SaxonToSXQueryStreamReader(MaterializingContext _materializingContext,
			Item item) throws XQueryException {
		// Passing true runs init at once, so the first event is already read when the constructor
		// returns.
		this(_materializingContext, item, true);
	}


	/**
	 * Build a XQueryStreamReader from a saxon item.
	 * @param item Root of content to be read.
	 * @throws XQueryException
	 */
	protected SaxonToSXQueryStreamReader(MaterializingContext _materializingContext, 
			Item item, boolean initnow) throws XQueryException {
		super(item);
		assert _materializingContext != null;
		materializingContext = _materializingContext;
		// A subclass that passes false must call init itself before reading events, or
		// tinyTreeWalker stays null and currentDepth starts unset.
		if (initnow) {
			init();
		}
	}
	
	
	protected void init() throws XQueryException {
		currentDepth = 0;
		next();	// establish eventType
		
		// A non-null walker that is not a NodeTrackingTinyTreeWalker makes this cast throw a
		// ClassCastException.
		tinyTreeWalker = (NodeTrackingTinyTreeWalker) treeWalker;
		assert tinyTreeWalker != null ^ currentOrphan != null || currentItem != null;
	}
	
	
	public boolean supportsSkipElement() {
		return true;
	}


	public Comparable getNodeId() {
		return new ComparableNodeInfo((NodeInfo) (currentItem != null ? currentItem : currentOrphan));
	}
	
	
	protected  int _next() throws XQueryException {			
		super._next();
		// LevelModifier is indexed by the event type just read, so a start event and its matching
		// end event move the depth by opposite steps.
		currentDepth += LevelModifier[eventType];
		return eventType;
	}
	
	
	private static class ComparableNodeInfo implements Comparable {

		protected final NodeInfo node;
		
		ComparableNodeInfo(NodeInfo _node) {
			assert _node != null;
			node = _node;
		}
		
		/**
		 * The same instance compares equal, and any other kind of object sorts first (-1).
		 * Otherwise the two nodes are ordered by compareOrder.
		 */
		public int compareTo(Object arg) {
			if (this == arg) {
				return 0;
			}
			if (!(arg instanceof ComparableNodeInfo)) {
				return -1;
			}
			return node.compareOrder(((ComparableNodeInfo) arg).node );
		}
	}


	
	protected void _close() throws XQueryException {
		this.tinyTreeWalker = null;
		materializingContext = null;
		super._close();
	}
	

	
	public boolean isStreamingSubview() {
		return true;
	}
	
	public boolean isDepthCorrecting() {
		return false;
	}

	public int getCurrentDepth() {
		return currentDepth;
	}
	
	
	public boolean isMaterializing() {
		return true;
	}

	

	public Item startMaterialization(boolean partial, MaterializingSXQueryStreamReader.NamespaceContext namespaceContext) throws XQueryException {
		// event types 1 and 3 carry a name to intern
		if (materializingContext.needNamecodeInterning && (eventType == 1 || eventType == 3)  ) {
			materializingContext.processNamecodeInterning(this, eventType);
		}
		// Prefers the walker's current node, then the orphan, then the original item.
		return (tinyTreeWalker != null ? tinyTreeWalker.currentAsItem() :  (currentOrphan != null ? currentOrphan :  currentItem) );
	}

	
	/**
	 * @see com.ellefen.xquery.mediator.plan.stream.MaterializingSXQueryStreamReader#materializeCurrentEvent()
	 */
	public void materializeCurrentEvent() throws XQueryException {

	}

	
	public int getCurrentMaterializedEventAsNodeNumber() {
		assert currentItem instanceof TinyNodeImpl;
		// This needs a walker; with none set, this call throws a NullPointerException.
		return tinyTreeWalker.currentAsNodeNumber();
	}
	

	/**
	 * @see com.ellefen.xquery.mediator.plan.stream.MaterializingSXQueryStreamReader#getCurrentMaterializedEventAsItem()
	 */
	public Item getCurrentMaterializedEventAsItem() {
		return (tinyTreeWalker != null ? tinyTreeWalker.currentAsItem() :  (currentOrphan != null ? currentOrphan :  currentItem) );
	}

	
	/**
	 * See {@link SXQueryStreamReader#preserveNamespaces()}
	 */
	public void preserveNamespaces() throws XQueryException { 	}

	
	public void endMaterialization(boolean partial) throws XQueryException {
	}
	

	/**
	 * Always returns false, since these readers are always fully materialized.
	 * @return Returns false, since these readers are always completely materialized.
	 */
	public boolean isPartiallyMaterialized() {
		return false;
	}
	
}
