package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.trans.XPathException;

/**
* This class is a partial implementation of Receiver, suitable for subclassing.
* It implements all the event methods as no-ops; it records the PipelineConfiguration
* and the system ID for later use.
*/

public abstract class Checker implements Receiver {

    /**
     * Null until setPipelineConfiguration is called. getConfiguration dereferences it, so calling
     * it earlier throws NullPointerException.
     */
    private PipelineConfiguration pipe;
    private String systemId;         // system ID, saved here because it's often not available in the event

    /**
    * Process a start element event.
    *
    * @param nameCode The element name
    * @param typeCode Integer code identifying the element's type
    * @param locationId Identifier for retrieving location information
    * @param properties Properties of the element node
    */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // no action
    }

    /**
    * Process an end element event.
    */

    public void endElement()
    throws XPathException {
        // no action
    }

    /**
    * Receive notification of a text node.
    *
    * @param chars The characters of the text node
    * @param locationId Identifier for retrieving location information
    * @param properties Bit fields containing properties of the text node
    */

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException {
        // no action
    }

    /**
    * Notify an attribute.
    *
    * @param nameCode Integer identifying the name of the attribute; the integer must
    * be a code that exists in the namepool
    * @param typeCode The type annotation of the attribute
    * @param value The string value of the attribute
    * @param locationId Identifier for retrieving location information
    * @param properties Bit significant properties of the attribute
    */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {
        // no action
    }

    /**
    * Notify a namespace.
    * @param namespaceBinding The namespace being declared
    * @param properties Special properties of the namespace node
    */

    public void namespace(int namespaceBinding, int properties)
    throws XPathException {
        // no action
    }

    /**
    * Notify the start of the content, that is, the completion of all attributes and namespaces.
    */

    public void startContent()
    throws XPathException {
        // no action
    }

    /**
    * End of event stream
    */

    public void endDocument()
    throws XPathException {
        // no action
    }

    /**
    * Notification of a comment.
    * @param comment The content of the comment
    * @param locationId Identifier for retrieving location information
    * @param properties currently unused
    */

    public void comment(CharSequence comment, int locationId, int properties)
    throws XPathException {
        // no action
    }

    /**
    * Notification of a processing instruction.
    * @param name The PI name
    * @param data The data portion of the processing instruction
    * @param locationId Identifier for retrieving location information
    * @param properties currently unused
    */
    public void processingInstruction(String name, CharSequence data,
                                      int locationId, int properties)
    throws XPathException {
        // no action
    }

    /**
    * Set an unparsed entity URI associated with this document.
     * @param name   The name of the entity
     * @param systemID The system identifier of the entity
     * @param publicID The public identifier of the entity
    */

    public void setUnparsedEntity(String name, String systemID, String publicID)
    throws XPathException {
        // no action
    }

    /**
    * Set the system id of the destination file.
    */

    public void setSystemId(String systemId) {
        // Only stored; none of the event methods here read it. Subclasses retrieve it through
        // getSystemId.
        this.systemId = systemId;
    }

    /**
     * Get the system ID set by the last call of setSystemId()
     * @return the system ID
     */

    public String getSystemId() {
        // Null until setSystemId has been called.
        return this.systemId;
     }

    /**
    * Set the pipeline configuration. The PipelineConfiguration holds system-wide
    * data relating to this filter pipeline.
    */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
    * Get the Configuration used to process this document
    */

    public Configuration getConfiguration() {
        // Requires setPipelineConfiguration to have been called first.
        return pipe.getConfiguration();
    }

    /**
    * Get the pipeline configuration. The PipelineConfiguration holds system-wide
    * data relating to this filter pipeline.
    */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * End of output.
     */

    public void close() throws XPathException {
        // no action
    }

    /**
     * A no-op like the other events, so subclasses override only the events they act on.
     */
    public void startDocument(int properties) throws XPathException {
        // no action
    }

    /**
     * Opening needs no action at this level; the pipeline is set through setPipelineConfiguration
     * instead.
     */
    public void open() throws XPathException {
        // no action
    }

}
