package com.ellefen.xquery.stream;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.exttree.ExtNodeImpl;
import com.ellefen.xquery.saxon.exttree.ExtTreeWalker;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NamespaceDeclarations;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.Orphan;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.pull.PullNamespaceReducer;
import com.ellefen.xquery.saxon.pull.PullProvider;
import com.ellefen.xquery.saxon.pull.TreeWalker;
import com.ellefen.xquery.saxon.pull.UnconstructedParent;
import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.saxon.tinytree.TinyNodeImpl;
import com.ellefen.xquery.saxon.tinytree.TinyTreeWalker;
import com.ellefen.xquery.saxon.trans.UncheckedXPathException;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.tree.NodeImpl;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.saxon.type.Type;

/**
 * Abstract base class to build an XQueryStreamReader 
 * given a Saxon XPath 2.0 iterator.
 * 
 */

public abstract class SaxonToXQueryStreamReader extends AbstractXQueryStreamReader {

    // The item most recently taken from the iterator
    protected Item currentItem = null;
    // Non-null when currentItem is an orphan (parentless) node
    protected Orphan currentOrphan;
    // Set only when currentItem is an attribute node that is not an orphan
    protected NodeInfo currentAttr = null;
    // Reset to -1 for every new item
    protected int currentBuiltInAtomicType = -1;

    /**
     * Used for using the Pull Interface to walk an XPath tree
     */
    protected PullProvider treeWalker;
    /**
     * Used when the eventType is a text event and we are using the Pull Interface.
     */
    CharSequence currentTextValue;
    /**
     * Used to look up the local name, namespace, etc.
     * from a name code obtained from the treeWalker.
     */
    protected NamePool namePool;
    /**
     * Controller, if available; may be null.
     */
    protected Controller controller;
    /**
     * Name code of the current element, taken from
     * treeWalker.getNameCode() when the element starts.
     */
    protected int elementNameCode;
    
    /**
     * Saxon iterator over results of XPath.
     */
    protected SequenceIterator iterator;
    
    /**
     * Prefixes for namespaces declared for this element.
     * The value is null for the default namespace.
     * This array is reused between elements, so only elements 0..nnn-1 are
     * meaningful, where nnn = lastNamespace
     */
    private String[] namespacePrefixes;
    /**
     * URIs for namespaces declared for this element.
     * This array is reused between elements, so only elements 0..nnn-1 are
     * meaningful, where nnn = lastNamespace
     */
    private String[] namespaceURIs;
    /**
     * Number of namespaces declared for this element,
     * not counting declarations of the "xml" namespace
     */
    private int lastNamespace;

    
    /**
     * Required to return the expanded name of an attribute.
     */
    protected AttributeCollection attributes;
    
    /**
     * PullNamespaceReducer that is reused to wrap the puller
     * of every UnconstructedParent item.
     */
    private PullNamespaceReducer reducer = null;
    

    /**
     * Indexed by pull event + 1; -1 marks pull events
     * that have no XQueryStreamReader counterpart.
     */
    private static final int[] PullEvent2XQueryEvent = {0, -1, -1, 7, 8, 1, 2, -1, -1, 4, 5, 3};
    
    
    /**
     * <p>Retrieve the next event from the stream by advancing
     * a cursor through the stream.</p>
     * @return an integer code indicating the event type.
     */
    protected int _next() throws XQueryException {
        try {
            __next();
            // A start element's name code, attributes and namespace declarations are captured here
            // because the element accessors read these fields rather than asking the walker again.
            if (eventType == 1) {
                elementNameCode = treeWalker.getNameCode();
                attributes = treeWalker.getAttributes();
                buildNamespaceInfo();
            }
        } catch (UncheckedXPathException uxe) {
            // Unwraps the exception so the caller receives the XPathException carried inside it
            // instead of the unchecked wrapper.
            throw uxe.getXPathException();
        }
        return eventType;
    }

    /**
     * @return the atomic type of the attribute
     */
    public int getAttributeAtomicType(int index) {
        // Every attribute is reported with atomic type 1, whatever its typed value.
        return 1;
    }
    
    /**
     * @return the value of the attribute as a String
     */
    public Object getAttributeObject(int index) {
        // The object form of an attribute is always its string value.
        return getAttributeValue(index);
    }

    /**
     * Get the number of attributes associated with the current event.
     * The namespace attributes are not counted. For an attribute
     * event this is always 1.
     * @return int an integer containing the current number of attributes.
     */
    public int getAttributeCount() {
        assert  eventType == 10 ||
                eventType == 1 ;                
        // A start element reports the attributes captured in _next(); a standalone attribute item
        // counts as exactly one attribute.
        if (eventType == 1) {    
            return attributes.getLength();
        } else { 
            assert eventType == 10; 
            return 1;
        }
    }

    /**
     * Returns an integer code, which corresponds to the attribute name code.
     * @param index  the 0-based position of the attribute about which
     *        to retrieve information.
     */
    protected int getAttributeNameCode(int index) {
        assert  eventType == 10 ||
                eventType == 1 ;                
        
        if (eventType == 1) {
            return attributes.getNameCode(index);    
        } else { 
            assert eventType == 10; 
            // An orphan attribute takes precedence; otherwise __next() set currentAttr for an
            // attribute node that has a parent.
            if (currentOrphan != null) {
                return currentOrphan.getNameCode();
            } else {
                assert currentAttr != null;
                return currentAttr.getNameCode();
            }
        }
        

    }
    
    /**
     * Return the namespace URI of an attribute. The index is the
     * index into the event's list of attributes.
     * @param index  the 0-based position of the attribute about which
     *        to retrieve information.
     * @return the namespace URI of the attribute or null if
     *        it doesn't have a namespace.
     */
    public String getAttributeNamespace(int index) {
        assert  eventType == 10 ||
                eventType == 1 ;                
        
        String str;
        if (eventType == 1) {
            str = attributes.getURI(index);    
        } else { 
            assert eventType == 10; 
            if (currentOrphan != null) {
                str = currentOrphan.getURI();
            } else {
                assert currentAttr != null;
                str = currentAttr.getURI();
            }
        }
        // An empty URI means no namespace and is reported as null.
        return (str.length() == 0 ? null : str);
    }


    /**
     * @return the local name of an attribute.
     */
    public String getAttributeLocalName(int index) {
        assert  eventType == 10 ||
                eventType == 1 ;                
        
        String str;
        if (eventType == 1) {
            str = attributes.getLocalName(index);    
        } else { 
            assert eventType == 10; 
            if (currentOrphan != null) {
                str = currentOrphan.getLocalPart();
            } else {
                assert currentAttr != null;
                str = (currentAttr).getLocalPart();
            } 
        }
        return str;
    }

    /**
     * Return the prefix associated with the attribute or null if
     * the attribute has no prefix.
     * 
     * @param index  the 0-based position of the attribute about which
     *        to retrieve information.
     * @return the prefix of the attribute or null.
     */
    public String getAttributePrefix(int index) {
        assert  eventType == 10 ||
                eventType == 1 ;                
        
        String str;
        if (eventType == 1) {
            str = namePool.getPrefix(attributes.getNameCode(index));    
        } else { 
            assert eventType == 10; 
            if (currentOrphan != null) {
                str = currentOrphan.getPrefix();
            } else {
                assert currentAttr != null;
                str = currentAttr.getPrefix();
            } 
        }
        // Both a null and an empty prefix are reported as null.
        return (str != null && str.length() == 0 ? null : str);

    }

    /**
     * @return the attribute value.
     * @param index  the 0-based position of the attribute about which
     *        to retrieve information.
     */
    public String getAttributeValue(int index) {
        assert  eventType == 10 ||
                eventType == 1 ;                
        
        String str;
        if (eventType == 1) {
            str = attributes.getValue(index);
        } else { 
            assert eventType == 10; 
            if (currentOrphan != null) {
                str = currentOrphan.getStringValue();
            } else {
                assert currentAttr != null;
                str = currentAttr.getStringValue();
            } 
        }
        return str;
    }

   
    /**
     * Returns the namespace URI of the current element,
     * or null if it has no namespace.
     */
    public String getNamespaceURI(){
    	assert eventType == 1;

        String str = namePool.getURI(elementNameCode);     
        // An empty URI means no namespace and is reported as null.
        return (str.length() == 0 ? null : str);
    }        
    
    /**
     * Returns a String containing the local name of the current element.
     */
    public String getLocalName(){
    	assert eventType == 1;
        return namePool.getLocalName(elementNameCode);
    }
    
    /**
     * Returns the prefix of the current element, or null if it has none.
     */
    public String getPrefix(){
        assert eventType == 1;
        String s = namePool.getPrefix(elementNameCode);
        // An empty prefix means the element is unprefixed and is reported as null.
        return (s.length() == 0 ? null : s);
    }

    /**
     * Returns the number of namespaces declared on the current element.
     */
    public int getNamespaceCount() {
        assert eventType == 1;
        // Declarations of the "xml" prefix are not counted, so this can be less than the number
        // the walker reported.
        return lastNamespace;
    }

    /**
     * Returns the prefix of the given namespace declaration,
     * or null for the default namespace.
     */
    public String getNamespacePrefix(int index) {
        assert eventType == 1;
        // The array is reused between elements, so only indexes below getNamespaceCount() hold
        // values for the current element.
        return namespacePrefixes[index];
    }

    /**
     * Returns the URI of the given namespace declaration.
     */
    public String getNamespaceURI(int index) {
        assert eventType == 1;
        return namespaceURIs[index];
    }

    /**
     * Returns the data of the current processing instruction.
     */
    public String getPIData() {
        assert eventType == 3;
        // An orphan processing instruction has no tree walker, so its data comes from the item
        // itself.
        if (currentOrphan != null) {
            return currentOrphan.getStringValue();
        }
        try {
            return treeWalker.getStringValue().toString();
        } catch (XPathException e) {
            // The checked XPathException is wrapped because this method declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the target of the current processing instruction.
     */
    public String getPITarget() {
        assert eventType == 3;
        if (currentOrphan != null) {
            // The target of an orphan processing instruction is its local name.
            return currentOrphan.getLocalPart();
        }
        return namePool.getLocalName(treeWalker.getNameCode());
    }

    /**
     * Returns the character string of a text or comment event
     * or of an atomic value.
     */
    public String getText(){
        assert (eventType == 4 || eventType == 12 || eventType == 11 || eventType == 5);
        if (treeWalker != null) {
            // currentTextValue is set only for text events; comments and other walker events read
            // the walker's string value.
            if (currentTextValue != null) {
                assert (eventType == 4 || eventType == 12);
                return currentTextValue.toString();
            } else {
                try {
                    return treeWalker.getStringValue().toString();
                } catch (XPathException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            // Atomic values and orphan nodes have no walker, so the item's own string value is
            // used.
            return currentItem.getStringValue();
        }
    }

	
	/**
     * Returns the CharSlice of a text event.
     */
    public CharSlice getCharactersArray(){
		assert (eventType == 12);
        // Event 12 is only assigned when currentTextValue is a CharSlice, so this cast holds for
        // that event.
        return (CharSlice)currentTextValue;
    }        

    /**
     * Not supported.
     */
    public Comparable getAttributeNodeId(int index){
        assert false;
        return null;
    }        
    
    /**
     * Not supported.
     */ 
    public Comparable getNodeId(){
        assert false;
        return null;
    }        
 
	/**
	 * Skips sub-elements of the current element.  
	 */
	public void skipElement() throws XQueryException {
		assert eventType == 1;
		// treeWalker not null
		eventType = ConvertPullEvent2XQueryEvent(treeWalker.skipToMatchingEnd());
		assert eventType == 2;
	}    

    
    
    /* ==========================================
     * Internal helper methods
     * ==========================================
     */

    
    
    /**
     * Returns the event type of an orphan,
     * based on its node kind.
     */
    private int ConvertOrphan2EventType(Orphan orphan) {
        assert orphan != null;
        switch (orphan.getNodeKind()) {
        case Type.ATTRIBUTE: // attribute
            return 10;
        case Type.TEXT: // text
            return 4;
        case Type.PROCESSING_INSTRUCTION: // processing instruction
            return 3;
        case Type.COMMENT: // comment
            return 5;
        default:
            assert false;
            return -1;
        }        
    }            
    
    private static int ConvertPullEvent2XQueryEvent(int pullEvent) {
        // Pull events start at -1, hence the offset: pull event -1 reads index 0 and gives 0, and
        // pull event 4 reads index 5 and gives 1.
        return PullEvent2XQueryEvent[pullEvent + 1];
    }
    
    /**
     * Updates the namespaceURIs, namespacePrefixes and lastNamespace 
     * fields with the result from treeWalker.getNamespaceDeclarations().
     * Used to implement getNamespaceCount(), getNamespacePrefix(int)
     * and getNamespaceURI(int).
     */
    protected void buildNamespaceInfo()
    throws XQueryException
    {
        assert (treeWalker != null);
        // Reset first so an element without declarations reports a count of 0.
        lastNamespace = 0;
        NamespaceDeclarations ndec = treeWalker.getNamespaceDeclarations(); 
        int n = ndec.getNumberOfNamespaces();
        if (n == 0) {
            return;
        } else if (n == 1 && namespacePrefixes == null) {
            // Special case for a single declaration
            // while no arrays have been allocated yet.
            String prefix = ndec.getPrefix(0);
            // skip declarations of the "xml" namespace
            if (prefix.equals("xml")) {
                // A lone "xml" declaration leaves the count at 0 and the arrays unallocated.
                return;
            }
            // Exact-size arrays; a later element with more declarations gets larger arrays through
            // the check below.
            namespacePrefixes = new String[1];
            namespaceURIs = new String[1];
            // An empty prefix is the default namespace, stored as null.
            namespacePrefixes[lastNamespace] = (prefix.length() == 0 ? null : prefix);
            namespaceURIs[lastNamespace] = ndec.getURI(0);
            lastNamespace = 1;
            return;
        }
        // The arrays only grow, never shrink, so they are sized for the largest declaration list
        // seen so far.
        if (namespacePrefixes == null || n > namespacePrefixes.length) {
            namespacePrefixes = new String[n];
            namespaceURIs = new String[n];
        }
        for (int i=0; i < n; i++) {
            String prefix = ndec.getPrefix(i);
            // skip declarations of the "xml" namespace
            if (prefix.equals("xml")) {
                // Skipping "xml" keeps the entries packed: with 3 declarations of which one is
                // "xml", lastNamespace ends at 2.
                continue;
            }            
            namespacePrefixes[lastNamespace] = (prefix.length() == 0 ? null : prefix);
            namespaceURIs[lastNamespace] = ndec.getURI(i);
            lastNamespace++;
        }
    }
    
    
    protected void __next() throws XQueryException {
        
        // Cleared on every call so a text value from an earlier event is never returned for a
        // later one.
        currentTextValue = null;
        // Continue walking the current node, if any
        if (treeWalker != null) {
            // While a walker is active, events keep coming from it until it reports the end of its
            // item.
            eventType = ConvertPullEvent2XQueryEvent(treeWalker.next());
            if (eventType == 4) {
                currentTextValue = treeWalker.getStringValue();
                // A non-empty text event is returned at once; a CharSlice value is reported as
                // event 12 so getCharactersArray() can return it.
                if (currentTextValue.length() != 0) {
                    if (currentTextValue instanceof CharSlice)
                        eventType = 12;
                    return;
                }
                // Skip zero-length text events.
                do {
                    // Zero-length text events are consumed here; the first non-text event or
                    // non-empty text ends the loop.
                    eventType = ConvertPullEvent2XQueryEvent(treeWalker.next());
                    if (eventType != 4) {
                        // A non-text event follows, so no text value applies to it.
                        currentTextValue = null;
                        break;
                    }
                    currentTextValue = treeWalker.getStringValue();
                } while (currentTextValue.length() == 0);
                // The loop stopped on non-empty text, which is reported like any other text event.
                if (eventType == 4) {
                    if (currentTextValue instanceof CharSlice)
                        eventType = 12;
                    return;
                }
            }
            // Event 0 means the walker is exhausted; control falls through to the next item of the
            // sequence.
            if (eventType != 0) {
                return;
            }
            // The current node is done; switch to the next item.
            treeWalker = null;
        }            
    
        // ===================================
        // Look at the next node in the Saxon iterator ...
        
        currentItem = iterator.next();
        
        // A null item ends the whole sequence, and the end event is reported.
        if (currentItem == null) {
            eventType = 0;
            return; // ===>
        } 
    
        // Reset for every item so an atomic type computed for an earlier item is not reused.
        currentBuiltInAtomicType = -1;
        
        
        // Items that are none of the three node implementations are atomic values, orphans or
        // unconstructed parents.
        if (!(currentItem instanceof TinyNodeImpl) && 
            !(currentItem instanceof ExtNodeImpl) &&
            !(currentItem instanceof NodeImpl)){
            
            // An atomic value is a single event with no walker; getText() then reads the item
            // directly.
            if (currentItem instanceof AtomicValue) {
                currentOrphan = null;
                currentAttr = null;
                eventType = 11;
                return;
            } 

            // An orphan is a single event whose type follows from its node kind; no walker is
            // created.
            if (currentItem instanceof Orphan) {
                currentOrphan = (Orphan)currentItem;
                currentAttr = null;
                eventType = ConvertOrphan2EventType(currentOrphan);
                return; // ===>
            }
            // else currentItem is UnconstructedParent
            assert currentItem instanceof UnconstructedParent;
            currentOrphan = null;
    
            // An unconstructed parent is walked through its own puller, wrapped in the namespace
            // reducer.
            UnconstructedParent parent = (UnconstructedParent)currentItem;
            treeWalker = parent.getPuller();
            
            Configuration config = parent.getConfiguration();
            
            // Wrap the puller in a PullNamespaceReducer.
            if (reducer == null) {
                reducer = new PullNamespaceReducer(treeWalker);    
            } else {
                // Saxon's PullNamespaceReducer cannot be reset, so a new one wraps this puller.
                reducer = new PullNamespaceReducer(treeWalker);
            }
            treeWalker = reducer;   
            
            // The walker receives a pipeline configuration built from this item's configuration
            // before its first event is read.
            PipelineConfiguration pipe = new PipelineConfiguration();
            pipe.setConfiguration(config);
            treeWalker.setPipelineConfiguration(pipe);
    
            // Name codes from this walker are looked up in the name pool of the same
            // configuration.
            namePool = config.getNamePool();
            
            // Unlike the continuation path above, a zero-length first text event of an item is
            // reported as it is.
            eventType = ConvertPullEvent2XQueryEvent(treeWalker.next());
            
            if (eventType == 4) {
                currentTextValue = treeWalker.getStringValue();
                if (currentTextValue instanceof CharSlice)
                    eventType = 12;
            } else {                
                currentTextValue = null;
            }
        } else {
            NodeInfo node = (NodeInfo)currentItem;
            currentOrphan = null;
            // Node kind 2 is an attribute; it is reported as one event from currentAttr with no
            // walker.
            if (node.getNodeKind() == Type.ATTRIBUTE) {
                // Attribute nodes are reported directly, without a tree walker.
                currentAttr = node;
                eventType = 10;
                return; // ===>
            }
    
            // The walker matches the node implementation; anything not tiny-tree or NodeImpl is an
            // ExtNodeImpl because of the check above.
            if (node instanceof TinyNodeImpl) {
                treeWalker = new NodeTrackingTinyTreeWalker((TinyNodeImpl)node);
            } else if (node instanceof NodeImpl) {
                treeWalker = TreeWalker.makeTreeWalker(node);
            } else {
                treeWalker = new ExtTreeWalker((ExtNodeImpl)node);
            }
            PipelineConfiguration pipe = new PipelineConfiguration();
            pipe.setConfiguration(node.getConfiguration());
            treeWalker.setPipelineConfiguration(pipe);
    
            // Name codes from this walker are looked up in the node's own name pool.
            namePool = node.getNamePool();
            
            eventType = ConvertPullEvent2XQueryEvent(treeWalker.next());
            if (eventType == 4) {
                currentTextValue = treeWalker.getStringValue(); 
                if (currentTextValue instanceof CharSlice)
                    eventType = 12;
            } else {
                currentTextValue = null;
            }                
        }
    }

}
