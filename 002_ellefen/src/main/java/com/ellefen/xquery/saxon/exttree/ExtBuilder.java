/*
 * Builds a tree whose nodes each carry an external identifier. Every event is passed first to an
 * internal TinyBuilder, and record() then pads two lists in the ExtDocumentImpl with the event's
 * location: one for nodes, one for attributes. Entry i of each list is therefore the identifier of
 * node or attribute number i. The pipeline configuration must be set before open(), and open()
 * must precede any event, because open() creates the ExtDocumentImpl that record() writes into.
 * The overloads without a location pass null, so nodes built through the plain Receiver calls have
 * no identifier.
 */
package com.ellefen.xquery.saxon.exttree;

import com.ellefen.xquery.saxon.event.Builder;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.tinytree.TinyBuilder;
import com.ellefen.xquery.saxon.tinytree.TinyTree;
import com.ellefen.xquery.saxon.trans.XPathException;

import java.util.ArrayList;

/**
 * Builder of an extended tree. The tree itself is built by a TinyBuilder; each event may
 * carry a location (the external node identifier), which is kept for the nodes and
 * attributes the event creates and returned by ExtNodeImpl.getExternalNodeId().
 */
public class ExtBuilder extends Builder {

    private final TinyBuilder tiny = new TinyBuilder();
    /**
     * Created by open() and cleared by reset(); every event that calls record() needs it non-null.
     */
    private ExtDocumentImpl tree;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        tiny.setPipelineConfiguration(pipe);
    }

    public void setSystemId(String systemId) {
        super.setSystemId(systemId);
        tiny.setSystemId(systemId);
    }

    public void setSizeParameters(int[] params) {
        // Only the tiny builder allocates storage, so the sizes go to it alone and not to the
        // superclass.
        tiny.setSizeParameters(params);
    }

    public void open() throws XPathException {
        tiny.open();
        // The tiny builder is opened first so that getTree() on the next line returns the tree it
        // prepared for this build.
        super.open();
        tree = new ExtDocumentImpl(tiny.getTree());
    }

    /**
     * Give the nodes and attributes created by the last event the external identifier
     */
    private void record(Comparable location) {
        // Pads each list up to the tiny tree's current count, so every node the last event added
        // gets this location. For example, with 3 nodes recorded, a startElement that raises the
        // count to 4 appends one entry. An event that adds no node appends nothing, and the
        // earlier entries keep their values.
        TinyTree t = tiny.getTree();
        while (tree.nodeIds.size() < t.getNumberOfNodes()) {
            tree.nodeIds.add(location);
        }
        while (tree.attributeIds.size() < t.getNumberOfAttributes()) {
            tree.attributeIds.add(location);
        }
    }

    public void startDocument(int properties) throws XPathException {
        startDocument(properties, null);
    }

    public void startDocument(int properties, Comparable location) throws XPathException {
        tiny.startDocument(properties);
        record(location);
        // Set after the tiny builder has created the document node, so that wrap() can recognise
        // that node and return the ExtDocumentImpl itself.
        tree.setDocumentNode(tiny.getCurrentRoot());
    }

    public void endDocument() throws XPathException {
        tiny.endDocument();
    }

    public void setUnparsedEntity(String name, String systemID, String publicID) {
        tiny.setUnparsedEntity(name, systemID, publicID);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        startElement(nameCode, typeCode, locationId, properties, null);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties, Comparable location)
            throws XPathException {
        tiny.startElement(nameCode, typeCode, locationId, properties);
        record(location);
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        tiny.namespace(namespaceCode, properties);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        attribute(nameCode, typeCode, value, locationId, properties, null);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties,
                          Comparable location) throws XPathException {
        tiny.attribute(nameCode, typeCode, value, locationId, properties);
        // An attribute raises the attribute count, not the node count, so only attributeIds grows
        // here.
        record(location);
    }

    public void startContent() throws XPathException {
        tiny.startContent();
    }

    public void endElement() throws XPathException {
        tiny.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        characters(chars, locationId, properties, null);
    }

    public void characters(CharSequence chars, int locationId, int properties, Comparable location)
            throws XPathException {
        tiny.characters(chars, locationId, properties);
        record(location);
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        processingInstruction(target, data, locationId, properties, null);
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties,
                                      Comparable location) throws XPathException {
        tiny.processingInstruction(target, data, locationId, properties);
        record(location);
    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        comment(chars, locationId, properties, null);
    }

    public void comment(CharSequence chars, int locationId, int properties, Comparable location)
            throws XPathException {
        tiny.comment(chars, locationId, properties);
        record(location);
    }

    public void close() throws XPathException {
        // The tiny tree is closed before the superclass, so the tree is complete by the time the
        // builder reports itself closed.
        tiny.close();
        super.close();
    }

    public void reset() {
        super.reset();
        tiny.reset();
        // Dropping the wrapper means a following build starts with empty identifier lists after
        // the next open().
        tree = null;
    }

    /**
     * @return the root of the tree being built, as a node of the extended tree
     */
    public NodeInfo getCurrentRoot() {
        NodeInfo root = tiny.getCurrentRoot();
        // The root is wrapped so callers stay in the extended tree; when the root is the document
        // node, wrap() returns the ExtDocumentImpl rather than a new wrapper.
        return root == null ? null : tree.wrap(root);
    }

    /**
     * @return the number of the node most recently added to the tree
     */
    public int getCurrentNodeNr() {
        // Node numbers start at 0, so the last node is the count minus one; after startDocument
        // and one startElement the count is 2 and this returns 1.
        return tiny.getTree().getNumberOfNodes() - 1;
    }

    /**
     * @return the tree being built; its nodes can be reached by number with getNode()
     */
    public ExtDocumentImpl getTree() {
        // Null before open() and after reset().
        return tree;
    }
}
