package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.LocationProvider;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.tinytree.TinyBuilder;
import com.ellefen.xquery.saxon.tinytree.TinyNodeImpl;
import com.ellefen.xquery.saxon.tinytree.TinyTree;
import com.ellefen.xquery.util.XQueryException;

/**
 * Implementation of the ObjectModelFactory using Saxon's TinyTree object model
 * 
 */

public class TinyTreeModelFactory extends ObjectModelFactory
{
    /**
     * Passed to setSizeParameters for every builder this class creates. The array is shared, so
     * changing it affects all factories.
     */
    static final int[] builderParameters = { 200, 100, 20, 1000 };

   	/**
     * The Tinybuilder used to accumulate events As a document is constructed
     */
    private TinyBuilder builder;

    /**
     * Track if last event was an END_ELEMENT.
     */
    private boolean lastEventWasEndElement;
             
    public TinyTreeModelFactory(int processorId)
    {
        // Uses its own Controller built on a new configuration.
        this(processorId, new Controller(MakeConfiguration(true)));
    }

    public TinyTreeModelFactory(int processorId, Controller controller)
    {
        super(processorId, controller);
    }

	/**
	 * Indicates the start of an element
	 * 
	 * @param uri
	 *            the URI of the new element
	 * @param localName
	 *            the localname of the new element
	 * @param qName
	 *            the name (lexical) of the new element
	 * @param type
	 *            the Saxon type of the element
	 * @param xmlVersion
	 *            the XML Version attribute value
	 */
    public void startElement(final String uri, final String localName,
            final String qName, final int type, Comparable xmlVersion)
            throws XQueryException {
		// The check holds only with assertions enabled; otherwise a non-null version is ignored.
		assert xmlVersion == null; // For now, this SHOULD never be non-null
		
		super.startElement(uri, localName, qName, type, xmlVersion);
		// The builder must exist by this point; it is created only in startNewBuilder.
		builder.startElement(allocate(uri, localName, qName), type,
				0, 0);
		// Cleared so getCurrentNodeNr reports the element just opened.
		lastEventWasEndElement = false;
	}

    /**
     * Indicates the end of an element
     * 
     * @throws XQueryException
     */
	public void endElement() throws XQueryException {
		// The builder is closed before super, the reverse of the order in startElement.
		builder.endElement();
		
		super.endElement();
		lastEventWasEndElement = true;
	}

	/**
	 * Returns the current root document.
	 * 
	 * @return the current root
	 * @see ObjectModelFactory#getCurrentRoot()
	 */

	public NodeInfo getCurrentRoot() {
		return builder.getCurrentRoot();
	}

	/**
	 * Returns the node number of the last completed element if the last event
	 * was an end element, otherwise the current node number
	 * 
	 * @return the node number
	 */
	public int getCurrentNodeNr() {
	    // After an end tag the builder's current node number no longer points at the closed
	    // element. The last completed element number is used instead.
	    return (lastEventWasEndElement ? ((TinyNodeImpl)builder.getLastCompletedElement()).getNodeNumber() : builder.getTree().getNumberOfNodes() - 1);
	}
	
	/**
	 * Returns the node with the given node number
	 * @param nodeNumber the node number to return
	 * @return a NodeInfo corresponding to the supplied node number
	 * @see ObjectModelFactory#getNode(int)
	 */
	public NodeInfo getNode(final int nodeNumber) {
	    return builder.getTree().getNode(nodeNumber);
	}
	
	/**
	 * Returns the tree made with the builder
	 * 
	 * @return the tree of the current builder
	 */
	public TinyTree getTree() {
	    return builder.getTree();
	}
	/**
     * Define a namespace hint.
     * 
     * @param prefix
     *            the namespace prefix
     * @param uri
     *            the namespace URI
     */
	public void namespace(String prefix, String uri)
			throws XQueryException {
		// The namespace code comes from the builder's own name pool, so it matches the pool that
		// the tree is built with.
		builder.namespace(builder.getConfiguration().getNamePool()
				.allocateNamespaceCode(prefix, uri), 0);
	}

    /**
     * Notify an attribute
     * 
     * @param uri
     *            the URI of the attribute
     * @param localName
     *            the localname of the attribute
     * @param qName
     *            the name (lexical) of the attribute
     * @param type
     *            the Saxon type of the attribute
     * @param value
     *            the attribute value (normalized if necessary)
     * @param xmlVersion
     *            the XML Version attribute value
     * @throws XQueryException
     *             if an error occurs during notification
     */
    public void attribute(final String uri, final String localName,
            final String qName, final int type, final String value,
            Comparable xmlVersion) throws XQueryException {
        assert xmlVersion == null; // For now, this SHOULD never be non-null

        builder.attribute(allocate(uri, localName, qName), type, value, 0, 0);
    }

    /**
     * Notification of content characters
     * 
     * @param data
     *            sequence of characters to notify
     * @param xmlVersion
     *            the XML Version declared on the source document
     */
    public void characters(CharSequence data, Comparable xmlVersion)
            throws XQueryException {
        assert xmlVersion == null; // For now, this SHOULD never be non-null

        builder.characters(data, 0, 0);
        lastEventWasEndElement = false;
    }
    

    /**
     * Notifies the beginning of an XML document
     * 
     * @param xmlVersion
     *            the XML version (the VersionInfo on the XML Declaration
     *            statement) that has been declared for this document.
     * @throws XQueryException
     *             if an error occurs during notification
     */
    public void startDocument(Comparable xmlVersion)
            throws XQueryException {
        assert xmlVersion == null; // For now, this SHOULD never be non-null

        super.startDocument(xmlVersion);

        // super runs first and the builder call follows; the builder must exist by then.
        builder.startDocument(0);
        lastEventWasEndElement = false;
    }

    /**
     * Notifies the end of an XML document
     * 
     * @throws XQueryException
     *             if an error occurs during notification
     */
    public void endDocument() throws XQueryException {
        builder.endDocument();

        super.endDocument();
        // A document node is not an element, so the end-element flag is cleared.
        lastEventWasEndElement = false;
    }

    /**
     * Notification of a Comment
     * 
     * @param value
     *            the comment string
     * @param xmlVersion
     *            the XML Version declared on the source document
     * @throws XQueryException
     *             if an error occurs during notification
     */
    public void comment(String value, Comparable xmlVersion)
            throws XQueryException {
        assert xmlVersion == null; // For now, this SHOULD never be non-null

        builder.comment(value, 0, 0);
        lastEventWasEndElement = false;
    }

    /**
     * Notification of a Processing Instruction
     * 
     * @param name
     *            the PI name
     * @param data
     *            the PI data
     * @param xmlVersion
     *            the XML Version declared on the source document
     * @throws XQueryException
     *             if an error occurs during notification
     */
    public void processingInstruction(String name, CharSequence data,
            Comparable xmlVersion) throws XQueryException {
        assert xmlVersion == null; // For now, this SHOULD never be non-null

        builder.processingInstruction(name, data, 0, 0);
        lastEventWasEndElement = false;
    }

    /**
     * Marks an end of the Object Model
     * 
     * @throws XQueryException
     *             if an error occurs during notification
     */
    public void close() throws XQueryException {

        // reset the builder so that a subsequent startDocument()
        // does not reuse the builder that was already closed

        builder = null;

        // From here on hasBuilder reports false.
        super.close(); // call super to get it done
    }

    protected boolean hasBuilder() throws XQueryException
    {
        return (builder != null);
    }

    /**
     * Replaces any current builder; the new tree comes after the previous one in document order.
     */
    protected void startNewBuilder() throws XQueryException {
        // see if the builder needs to be replaced AND/OR that builder needs to
        // be started
        if (builder != null) {
            builder.close();
        }

        // The cast fails if makeBuilder(true) returns anything other than a TinyBuilder.
        builder = (TinyBuilder) makeBuilder(true); // ensure we're set to use a TinyBuilder
        // A system id or locator set while no builder existed is kept in super and applied here.
        if (systemId != null)
            builder.setSystemId(systemId);
        if (locator != null)
            builder.getPipelineConfiguration().setLocationProvider(locator);
        builder.setSizeParameters(builderParameters);
        builder.open();
        
        // A released TinyTree cannot continue the document number and node numbering of a
        // prior tree; each new tree gets a later document number, so its nodes still sort
        // after those of the prior trees.
        
        super.startNewBuilder(); // do super's work AFTER we've sent a fresh builder up!
    }
    
    public XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon()
    {
		return new XQueryStreamReaderToTinyTree(this);
    }
    
	public XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon(boolean addNull)
    {
		return new XQueryStreamReaderToTinyTree(this, addNull);
    }
   
	/**
     * Set the LocationProvider being used with the pipeline
     * 
     * @param locator
     *            location provider
     */
    public void setLocationProvider(LocationProvider locator) {
        // super keeps the value for when startNewBuilder() is called;
        // an existing builder is updated directly
        super.setLocationProvider(locator);
        if (builder != null)
            builder.getPipelineConfiguration().setLocationProvider(locator);
    }

    /**
     * Set the SystemId to the document
     * 
     * @param systemid
     *            the SystemId
     */
    public void setSystemId(String systemid) {
        super.setSystemId(systemid);
        // With no builder the id is stored only in super, and startNewBuilder applies it later.
        if (builder != null) builder.setSystemId(systemid);
    }
    
}
