package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.Platform;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.saxon.event.LocationProvider;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.stream.DelegateXQueryStreamReader;
import com.ellefen.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class adapts a StAX source (XMLStreamReader) to the
 * XQueryStreamReader interface, with support for materializing
 * the events it reads.
 */
class XMLStreamReader2XQueryStreamReader extends XMLStreamReaderToXQueryStreamReader implements SXQueryStreamReader {
   protected Platform platform;
   private MaterializingContext materializingContext;
   protected LocationProvider locationProvider; // only for error messages purposes
   protected int currentDepth;
   protected long nodeId;
   private boolean isMaterializing; // true while we are between startMaterialize and endMaterialize
   private boolean materializeOnNext; // whether to materialize the next event in "_next"
   private int materializingEndDepth; // depth at which materialization will end
   private final TripleStack levelCorrectingNameStack; // when not null, used to keep track of qualified names of elements in order to fix the level information in the xq stream
   private XQueryStreamReader materializingReader; // the XQueryStreamReader used for materializing
   
    /**
     * Depth starts from the level change of the event the delegate is already on. A reader created
     * on the opening event of a level therefore begins at depth 1, and the name stack is seeded to
     * match.
     */
    public XMLStreamReader2XQueryStreamReader(SExecutionContext ec, XMLStreamReader xmlStreamReader) throws XQueryException {
        super(xmlStreamReader);
        assert ec != null;
        this.platform = ec.shared.executionContext.getPlatform();
        assert platform != null;
        this.materializingContext = ec.shared.materializingContext;
        assert materializingContext != null;
        this.locationProvider = ec.shared.locationProvider;
        assert locationProvider != null;
        this.currentDepth = LevelModifier[this.eventType];
        this.isMaterializing = false;
        this.levelCorrectingNameStack = ec.shared.levelCorrectingNameStack;
        if(this.levelCorrectingNameStack != null) {
            // The stack comes from the shared execution context, so it is cleared before this
            // reader uses it.
            this.levelCorrectingNameStack.clear();
            // Since we may already be positioned on a level-opening event,
            // we handle the tripleStack and depth here
            if(this.currentDepth > 0) {
                assert this.currentDepth == 1;
                if(this.eventType == 7) {
                    // Placeholder entry, popped again at the end of the document
                    this.levelCorrectingNameStack.push(null, null, null);
                } else {
                    assert this.eventType == 1;
                    this.levelCorrectingNameStack.push(getLocalName(), getPrefix(), getNamespaceURI());
                }
            }
        }
	}

    /**
     * @see XQueryStreamReader#close
     */
    protected void _close() throws XQueryException {
        try {
            super._close();
        } finally {
            this.platform = null;
            this.materializingReader = null;
        }
    }

    /**
     * @see XQueryStreamReader#next
     */
    protected int _next() throws XQueryException {
        // Once at end of stream, every further call returns 0 without touching the delegate.
        if(this.eventType == 0) // EOS
            return 0;
        // After the end-of-document event the delegate is not advanced again; the following call
        // yields end of stream.
        if(this.eventType != 8) {
            try {
                this.eventType = XMLStreamToXQueryStreamEvent[this.delegate.next()];
                while(this.eventType == Integer.MIN_VALUE) {
                    // StAX events without an XQuery counterpart are skipped
                    this.eventType = XMLStreamToXQueryStreamEvent[this.delegate.next()];
                }
            } catch(XMLStreamException e) {
                throw createXmlParseException(e);
            }
        } else {
            // At the end of document event, we have to set the "eventType" to EOS
        	// for the next "next" call to return EOS
            this.eventType = 0;            
        }
        // Depth is updated before the materialization check, so the closing event of a
        // materialized range is still processed before materialization stops.
        this.currentDepth += LevelModifier[this.eventType];
        ++nodeId;
        // Integer.MIN_VALUE marks the new event as not yet materialized; materializeCurrentEvent
        // relies on it to process each event at most once.
        this.materializingContext.currentNodeNr = Integer.MIN_VALUE;
        if(this.isMaterializing) {
            if(this.materializeOnNext) {
                this.materializingContext.currentNodeNr = this.materializingContext.materializer.processCurrentEvent(this.materializingReader, this.eventType);
                if(this.materializingContext.needNamecodeInterning && (this.eventType == 1 || this.eventType == 3)) {
                    this.materializingContext.processNamecodeInterning(this.materializingReader, this.eventType);
                }
            }
            // Example: materialization started on an element at depth 3 has an end depth of 2,
            // which is reached by that element's end event.
            if(this.currentDepth == this.materializingEndDepth) {
                this.isMaterializing = false;
            }
        }
        // Element starts push their names and element or document ends pop them, so the stack
        // holds the names of the currently open elements.
        if(this.levelCorrectingNameStack != null) {
            if(this.eventType == 1) {
                this.levelCorrectingNameStack.push(getLocalName(), getPrefix(), getNamespaceURI());
            } else if(this.eventType == 2 || this.eventType == 8) {
                this.levelCorrectingNameStack.pop();            	
            }
        }
        return this.eventType;
    }

    /**
     * This reader is a streaming subview.
     */
    public boolean isStreamingSubview () {
        return true;
    }

    /**
     * This reader does not perform depth correction.
     */
    public boolean isDepthCorrecting () {
        return false;
    }


    /**
     * Returns the depth tracked by this reader. At the end document event,
     * depth must be zero.
     */
    public int getCurrentDepth() {
        return this.currentDepth;
    }


    /**
     * This method returns the node id in the order the event is processed.
     */
    public Comparable getNodeId() {
        return new Long(this.nodeId);
    }

    /**
     * Not supported by this reader.
     */
    public void preserveNamespaces() throws XQueryException {
        assert false;
    }

    public boolean supportsSkipElement() {
        return true;
    }
    
    /**
     * Must be called while positioned on a start element event.
     */
    public void skipElement() throws XQueryException {
        this.eventType = 1;
        assert (this.delegate.getEventType() == XMLStreamConstants.START_ELEMENT);
        // Walking event by event keeps the name stack, the depth and any materialization in step;
        // the platform skip below bypasses all three.
        if(this.isMaterializing || this.levelCorrectingNameStack != null) {
        	// We have to do the long way: that is, keep calling "next" until 
        	// we're out of the level to set the current node appropriately
        	// and to pop out the appropriate "depth" elements from the qname stack.
          boolean materializeCurrentNode = this.isMaterializing && !this.materializeOnNext && this.materializingContext.currentNodeNr != Integer.MIN_VALUE;
          int d = this.currentDepth;
          for(;;) {
              _next();
              if(this.currentDepth < d)
                  break;
          }
          if(materializeCurrentNode) {
              materializeCurrentEvent();
          }
        } else {
          try {
              platform.skipElement(delegate);
          } catch(XQueryException e) {
              String systemId = this.locationProvider.getSystemId(-1L);
              if(systemId == null || systemId.length() == 0) {
                  Location loc = this.delegate.getLocation();
                  if(loc != null) {
                      systemId = loc.getSystemId();
                  }
              }
              throw MediatorMessage.createXMLParseXQueryException(e, systemId);              
          }
          // The delegate now sits on the end event of the skipped element, whose start had added
          // one level.
          --currentDepth;
        }
        assert (this.delegate.getEventType() == XMLStreamConstants.END_ELEMENT);
        this.eventType = 2;
    }

    public boolean isMaterializing() {
        return this.isMaterializing;
    }
    
    /**
     * On the first call the current event is materialized and the range ends one level above it.
     * Events that open no level give a single node, so materialization does not stay on. A later
     * call can only switch materializeOnNext on, never off.
     */
    public Item startMaterialization(boolean materializeOnNext, MaterializingSXQueryStreamReader.NamespaceContext nsContext) throws XQueryException {
        if(!this.isMaterializing) {
        	// The namespace-correcting wrapper is kept for the whole range, so every later event
        	// is materialized with the supplied namespace context.
        	this.materializingReader = nsContext != null ? new NamespaceCorrectingXQueryStreamReader(this, nsContext) : this;
            this.materializingContext.ensureMaterializer();
            this.materializingContext.currentNodeNr = this.materializingContext.materializer.processCurrentEvent(this.materializingReader, this.eventType);
            this.materializingEndDepth = this.currentDepth - 1;
            this.isMaterializing = (LevelModifier[this.eventType] != 0);
            this.materializeOnNext = materializeOnNext;
        } else if(!this.materializeOnNext) {
            if(this.materializingContext.currentNodeNr == Integer.MIN_VALUE) {
                this.materializingContext.currentNodeNr = this.materializingContext.materializer.processCurrentEvent(materializingReader, this.eventType);
            }
            this.materializeOnNext = (this.materializeOnNext || materializeOnNext); 
        }
        if(this.materializingContext.needNamecodeInterning && (this.eventType == 1 || this.eventType == 3)) {
            this.materializingContext.processNamecodeInterning(this.materializingReader, this.eventType);
        }
        return this.materializingContext.materializer.getNode(this.materializingContext.currentNodeNr);
    }
    
    public void endMaterialization(boolean flushToEnd) throws XQueryException {
        if(!this.isMaterializing)
          return;
        // Nothing to do when the range has already closed.
        if(this.currentDepth != this.materializingEndDepth) {
            if(flushToEnd) {
                int d = this.currentDepth;
                do {
                    // Closing events are generated without reading the input: a level that returns
                    // to depth 0 closes with the end-of-document event (8), all others with the
                    // end-element event (2). Going from depth 3 to an end depth of 1 emits two
                    // end-element events.
                    int currentEventType =  (--d == 0) ? 8 : 2;
                    this.materializingContext.materializer.processCurrentEvent(null, currentEventType); 
                } while(d != this.materializingEndDepth);
                this.materializingReader = null;
                this.isMaterializing = false;
            } else {
                // Without flushing, the input is read forward through _next until the range
                // closes, so those events are consumed.
                do {
                    _next();
                } while(this.isMaterializing);
            }
        }
    }

    public void materializeCurrentEvent() throws XQueryException {
        if(this.materializingContext.currentNodeNr == Integer.MIN_VALUE) {
            assert (this.isMaterializing || this.currentDepth == this.materializingEndDepth ||
                LevelModifier[this.eventType] == 0);
            this.materializingContext.ensureMaterializer();
            this.materializingContext.currentNodeNr = this.materializingContext.materializer.processCurrentEvent(this.materializingReader != null ? this.materializingReader : this, this.eventType);
            if(this.materializingContext.needNamecodeInterning && (this.eventType == 1 || this.eventType == 3)) {
                this.materializingContext.processNamecodeInterning(this.materializingReader != null ? this.materializingReader : this, this.eventType);
            }
        }
    }

    public int getCurrentMaterializedEventAsNodeNumber() throws XQueryException {
        materializeCurrentEvent();
        return this.materializingContext.currentNodeNr;
    }


    public Item getCurrentMaterializedEventAsItem() throws XQueryException {
        materializeCurrentEvent();
        return this.materializingContext.materializer.getNode(this.materializingContext.currentNodeNr);
    }

    /* 
     * True while materializing and not yet back at the depth
     * where materialization ends.
     */
    public boolean isPartiallyMaterialized() {
        return this.isMaterializing && this.currentDepth != this.materializingEndDepth;
    }

    /**
     * Builds a parse exception, taking the systemId from the locationProvider
     * or, if that has none, from the location of the underlying reader.
     */
    protected XQueryException createXmlParseException(XMLStreamException xse) {
        String systemId = this.locationProvider.getSystemId(-1L);
		if(systemId == null || systemId.length() == 0) {
            Location loc = this.delegate.getLocation();
			if(loc != null) {
			    systemId = loc.getSystemId();
            }
        }
		return MediatorMessage.createXMLParseXQueryException(xse, systemId);
    }

    public String toString() {
        return "Stream for " + locationProvider.getSystemId(-1L);
    }

    /**
     * Reports namespace declarations from the supplied context instead of the stream; all other
     * calls go to the wrapped reader.
     */
    static class NamespaceCorrectingXQueryStreamReader extends DelegateXQueryStreamReader {
    	private final MaterializingSXQueryStreamReader.NamespaceContext namespaceContext;
        NamespaceCorrectingXQueryStreamReader(XQueryStreamReader xqsr, MaterializingSXQueryStreamReader.NamespaceContext namespaceContext) {
            super(xqsr);
			assert(namespaceContext != null);
            this.namespaceContext = namespaceContext;
        }

        public int getEventType() {
            return xqsr.getEventType();
        }

        public int getNamespaceCount() {
            return namespaceContext == null ? xqsr.getNamespaceCount() : namespaceContext.getNamespaceCount();
        }

        public String getNamespacePrefix(int index) {
            return namespaceContext == null ? xqsr.getNamespacePrefix(index) : namespaceContext.getNamespacePrefix(index);
        }

        public String getNamespaceURI(int index) {
            return namespaceContext == null ? xqsr.getNamespaceURI(index) : namespaceContext.getNamespaceURI(index);
        }
    }
}
