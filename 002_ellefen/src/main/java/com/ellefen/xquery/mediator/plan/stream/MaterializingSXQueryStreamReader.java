package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.util.XQueryException;

/**
 * A reader that can build the events it passes into tree nodes: either the current event alone, or
 * a whole subtree as it is read.
 */
interface MaterializingSXQueryStreamReader
{
	 
	public abstract boolean isMaterializing ();
	
	/**
	 * @param materializeOnNext If true, events are materialized on each following next() call
	 * @param t Current namespace context (optionally)
	 * @return The materialized Item of the current event
	 * @throws XQueryException
	 */
	public abstract Item startMaterialization (boolean materializeOnNext, NamespaceContext t)
	throws XQueryException;
	
	
	/**
	 * Stops an unfinished materialization. In the implementation, true closes the open elements in
	 * the materializer, and false reads on to the end of the subtree.
	 */
	public abstract void endMaterialization (boolean goEnd)
	throws XQueryException;
	
	public abstract void materializeCurrentEvent()
	throws XQueryException;
	
	public abstract int getCurrentMaterializedEventAsNodeNumber()
	throws XQueryException;
	public abstract Item getCurrentMaterializedEventAsItem()
	throws XQueryException;

	/**
	 * True while a subtree started by materialization is still open.
	 */
	boolean isPartiallyMaterialized();
	
	
	
	
	/**
	 * Namespace bindings handed to startMaterialization, so that the materialized fragment keeps
	 * the prefixes in scope where it starts.
	 */
	public interface NamespaceContext {
		/* Get the number of prefix definitions in scope 
		    */
		public int getNamespaceCount();
		/*
		 * Get the prefix of the nth prefix definition of the current 
		 namespace context.
		 * @param index the namespace to use when getting the prefix
		 */
		public String getNamespacePrefix(int index);
		
		/*
		 * Gets the URI of the nth prefix definition of the current context.
		 * @param index the namespace to use when getting the uri
		 */
		public String getNamespaceURI(int index);
		
	}
	
} // MaterializingSXQueryStreamReader
