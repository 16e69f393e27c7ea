/*
 * Holds the state for turning streamed XML events into a Saxon tree and back: a materializer
 * created on first use, the controller's name pool, the node number of the current event, and a
 * map from name codes to the namespace URI and local name given by the source. The constructor
 * registers the instance on the shared streaming context, which may hold only one. Readers call
 * ensureMaterializer before pushing events and store the resulting node number in currentNodeNr.
 * When needNamecodeInterning is set, names are interned as events pass, and
 * InterningSaxonToSXQueryStreamReader later reads the recorded source strings back.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.XQueryStreamReaderToSaxon;
import com.ellefen.xquery.saxon.event.LocationProvider;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.ClosableResource;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Map;

final class MaterializingContext implements ClosableResource {
	
	private SExecutionContext.SharedStreamingContext sharedContext;
	XQueryStreamReaderToSaxon materializer;
	NamePool namePool;
	private LocationProvider locationProvider;
	boolean needNamecodeInterning;
	/**
	 * Node number of the current event in the materializer, or NoNodeNr when that event has not
	 * been materialized yet; written by the reader wrapper on each step.
	 */
	int currentNodeNr;
	/**
	 * Keys are Integer name codes and values are two-element String arrays; an empty string stands
	 * for "no namespace". Entries are only replaced, never removed, until close.
	 */
	Map namecode2SourceStrings;	// namecode -> {namespace URI, local name} as given by the source
	
	/**
	 * Sentinel compared against currentNodeNr to decide whether the current event still has to be
	 * passed to processCurrentEvent.
	 */
	static final int NoNodeNr = Integer.MIN_VALUE;

	
	
	/* ------------------------------------------------------------
	 * Constructor(s)
	 * ------------------------------------------------------------
	 */
	
	public MaterializingContext (SExecutionContext.SharedStreamingContext sharedContext) {
		assert sharedContext != null;
		// Only one materializing context may be registered on a shared context; this one installs
		// itself there.
		assert sharedContext.materializingContext == null;
		sharedContext.materializingContext = this;
		this.sharedContext = sharedContext;
		currentNodeNr=NoNodeNr;
		needNamecodeInterning=false;

		namePool = sharedContext.executionContext.getExpressionEvaluator().getController().getNamePool();
		assert namePool != null;

		namecode2SourceStrings = new HashMap();
	}
	
	
	/* ------------------------------------------------------------
	 * Public Methods
	 * ------------------------------------------------------------
	 */
	

	public LocationProvider getLocationProvider()	{
		return locationProvider;
	}
	
	/*
	 * Sets the location provider, also on an existing materializer,
	 * and returns it.
	 */
	public LocationProvider setLocationProvider (LocationProvider locationProvider) {
		this.locationProvider = locationProvider;
		
		if (materializer != null) {
			// An existing materializer is updated in place; before one exists, ensureMaterializer
			// applies the provider when creating it.
			materializer.setSystemId(locationProvider.getSystemId(-1));
			materializer.setLocationProvider(locationProvider);
		}
		
		return locationProvider;
	}

	public void ensureMaterializer() {
		// Created once per context; a location provider set after this point reaches it only
		// through setLocationProvider.
		if (materializer == null) {
			ObjectModelFactory objFactory = sharedContext.executionContext.getExpressionEvaluator().makeTinyTreeModelFactory(null);
			if (locationProvider != null ) {
				objFactory.setSystemId(locationProvider.getSystemId(-1));
				objFactory.setLocationProvider(locationProvider);
			}
			materializer = objFactory.createXQueryStreamReaderToSaxon(/* no line numbers */false);
		}
	}

	/* ------------------------------------------------------------
	 * Interface impl: ClosableResource
	 * ------------------------------------------------------------
	 */

	
	public void close() throws XQueryException {
		// After close the name pool and map are gone, so the context cannot be reused.
		sharedContext = null;
		materializer = null;
		namePool = null;
		namecode2SourceStrings = null;
		currentNodeNr=NoNodeNr;
	}
	
	
	/* Resets the current node number.
	 */
	public void streamableSourceChanged() {
		
		// With the node number reset, the next request for the current event materializes it
		// again.
		currentNodeNr=NoNodeNr;
	}
	
	
	/* ------------------------------------------------------------
	 * Utilities
	 * ------------------------------------------------------------
	 */
	
	

	/**
	 * Here we qname-intern on the fly; called by MaterializingSXQueryStreamReaderImpl
	 * if needNamecodeInterning.
	 * @param xqsr reader positioned on the event
	 * @param eventType start element or processing instruction
	 */
	public void processNamecodeInterning(XQueryStreamReader xqsr, int eventType)
	throws XQueryException {
		assert xqsr != null;
		assert xqsr.getEventType() == eventType;

		// Only start elements and processing instructions carry names to intern; any other event
		// type throws.
		switch (eventType) {
		case 1: // start element
			{
				/* elem */
				String prefix = xqsr.getPrefix();
				// Null prefixes and URIs are turned into empty strings before allocation, so the
				// map records "" for "no namespace", which the interning reader turns back into
				// null.
				if (prefix == null)	prefix = "";
				String namespaceUri = xqsr.getNamespaceURI();
				if (namespaceUri == null) namespaceUri = "";
				String localName = xqsr.getLocalName();
				int nameCode = namePool.allocate(prefix, namespaceUri, localName);
				namecode2SourceStrings.put(new Integer(nameCode), new String[]{namespaceUri, localName});
				/* attrs */
				int count = xqsr.getAttributeCount();
				// Each attribute name is allocated and recorded the same way as the element name.
				for (int i=0; i<count; i++) {
					String attrPrefix = xqsr.getAttributePrefix(i);
					if (attrPrefix == null) attrPrefix = "";
					String attrNamespaceUri = xqsr.getAttributeNamespace(i);
					if (attrNamespaceUri == null) attrNamespaceUri = "";
					String attrLocalName = xqsr.getAttributeLocalName(i);
					int attrNameCode = namePool.allocate(attrPrefix, attrNamespaceUri, attrLocalName);
					namecode2SourceStrings.put(new Integer(attrNameCode), new String[]{attrNamespaceUri, attrLocalName});
				}
			}
			break;
		case 3: // processing instruction
			{
				/* PI */
				String prefix = "";
				String namespaceUri = "";
				String localName = xqsr.getPITarget();
				int nameCode = namePool.allocate(prefix, namespaceUri, localName);
				namecode2SourceStrings.put(new Integer(nameCode), new String[]{namespaceUri, localName});
			}
			break;
		default:
			throw new XQueryException();
		}	
	}
	

	public void processNamecodeInterning (NodeInfo node)
	{
		assert node != null;
		
		// For a node whose name code is already in the pool, the strings are read back from the
		// pool rather than from a source event.
		int nameCode = node.getNameCode();
		String localName = namePool.getLocalName(nameCode);
		String namespaceUri = namePool.getURI(nameCode);
		assert localName != null && namespaceUri != null; 
		namecode2SourceStrings.put(new Integer(nameCode), new String[]{namespaceUri, localName});
	}


	/**
	 * Factory for SaxonToSXQueryStreamReader's.
	 */
	public SaxonToSXQueryStreamReader createSaxonToSXQueryStreamReader (Item item)
	throws XQueryException
	{
		// The interning reader is used only when interning is on and the item is a node; atomic
		// items always get the plain reader.
		return needNamecodeInterning && (item instanceof NodeInfo)
			? new InterningSaxonToSXQueryStreamReader(this,item)
			: new SaxonToSXQueryStreamReader(this,item)
			;		
	}

	

	/**
	 * Only used for needNamecodeInterning
	 *
	 */
	private static class InterningSaxonToSXQueryStreamReader
	extends SaxonToSXQueryStreamReader
	{
		private String namespaceUri;
		private String localName;
		private String piTarget;

		public InterningSaxonToSXQueryStreamReader (MaterializingContext materializingContext, Item item) throws XQueryException {
			// The superclass is built with false, and init() runs here, after this subclass's
			// state exists.
			super(materializingContext, item, false);
			assert materializingContext.namecode2SourceStrings != null;
			init();
		}


		public String getAttributeLocalName(int index) {
			// Every attribute name code read here must have been recorded beforehand, or the
			// lookup yields null.
			String[] rval = (String[])materializingContext.namecode2SourceStrings.get(new Integer(getAttributeNameCode(index)));
			return rval[1];
		}
		public String getAttributeNamespace(int index) {
			String[] rval = (String[])materializingContext.namecode2SourceStrings.get(new Integer(getAttributeNameCode(index)));
			// The empty string stored for "no namespace" is mapped back to null.
			return rval[0].length()==0 ? null : rval[0];
		}
		public String getLocalName () {
			return localName;
		}
		public String getNamespaceURI () {
			return namespaceUri;
		}
		public String getPITarget () {
			return piTarget;
		}
		
		
		protected int _next() throws XQueryException
		{
			super._next();
			// Element names are cached per start-element event; on other events the previously
			// cached values stay in place.
			if (eventType == 1) { // start element
				String[] nslocal = (String[])materializingContext.namecode2SourceStrings.get(new Integer(elementNameCode));
				assert nslocal != null;
				namespaceUri = nslocal[0].length()==0 ? null : nslocal[0];
				localName = nslocal[1];
			}
			else if (eventType == 3) { // processing instruction
				// PI targets are looked up by the tree walker's name code; index 1 holds the
				// target.
				String[] nstarget = (String[])materializingContext.namecode2SourceStrings.get(new Integer(treeWalker.getNameCode()));
				assert nstarget != null;
				piTarget = nstarget[1];
			}
			return eventType;
		}

	} // class InterningSaxonToSXQueryStreamReader


}
