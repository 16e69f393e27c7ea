/*
 * Wraps a node of the underlying tiny tree and passes nearly every query straight to it.
 * Navigation results (parent, root, document root, axis iterators) are passed through doc.wrap(),
 * so callers never leave the extended tree. Comparisons strip the wrapper from the other node
 * first, so a wrapper and the raw node it holds count as the same node. The external identifier is
 * not stored in the node: it is looked up in the owning ExtDocumentImpl, by the underlying node's
 * number.
 */
package com.ellefen.xquery.saxon.exttree;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.AxisIteratorImpl;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.FastStringBuffer;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.VirtualNode;
import com.ellefen.xquery.saxon.pattern.NodeTest;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.Value;

/**
 * A node of the extended tree: a node of the underlying tiny tree that also carries the
 * external node identifier (the location supplied to the ExtBuilder when the node was built).
 * Navigation returns ExtNodeImpl nodes of the same tree.
 */
public class ExtNodeImpl implements NodeInfo, VirtualNode {

    /**
     * The owning tree. For the ExtDocumentImpl it points to the object itself. It holds the
     * identifier lists and does all the wrapping.
     */
    protected ExtDocumentImpl doc;
    /**
     * The wrapped tiny node. The document node's wrapper has it null until ExtBuilder has started
     * the document.
     */
    protected NodeInfo node;

    ExtNodeImpl(ExtDocumentImpl doc, NodeInfo node) {
        this.doc = doc;
        this.node = node;
    }

    /**
     * @return the external identifier given to this node when it was built, or null if none
     */
    public Comparable getExternalNodeId() {
        // Looked up by node number, in the attribute list for attributes and in the node list
        // otherwise. It is null when the location was null or the number lies past the recorded
        // entries.
        return doc.getExternalNodeId(node);
    }

    public Object getUnderlyingNode() {
        return node;
    }

    /**
     * Lets every comparison accept either an ExtNodeImpl or a bare underlying node.
     */
    private static NodeInfo unwrap(NodeInfo other) {
        return other instanceof ExtNodeImpl ? ((ExtNodeImpl)other).node : other;
    }

    public int getNodeKind() {
        return node.getNodeKind();
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        return node.isSameNodeInfo(unwrap(other));
    }

    /**
     * Any NodeInfo can be equal, including an unwrapped one, because the test goes through
     * isSameNodeInfo on the underlying node.
     */
    public boolean equals(Object other) {
        return other instanceof NodeInfo && isSameNodeInfo((NodeInfo)other);
    }

    public int hashCode() {
        // Taken from the wrapped node, so two wrappers of the same underlying node hash alike.
        return node.hashCode();
    }

    public String getSystemId() {
        return node.getSystemId();
    }

    public void setSystemId(String systemId) {
        node.setSystemId(systemId);
    }

    public String getBaseURI() {
        return node.getBaseURI();
    }

    public int getLineNumber() {
        return node.getLineNumber();
    }

    public int getColumnNumber() {
        return node.getColumnNumber();
    }

    public int compareOrder(NodeInfo other) {
        return node.compareOrder(unwrap(other));
    }

    public String getStringValue() {
        return node.getStringValue();
    }

    public CharSequence getStringValueCS() {
        return node.getStringValueCS();
    }

    public SequenceIterator getTypedValue() throws XPathException {
        return node.getTypedValue();
    }

    public Value atomize() throws XPathException {
        return node.atomize();
    }

    public int getNameCode() {
        return node.getNameCode();
    }

    public int getFingerprint() {
        return node.getFingerprint();
    }

    public String getLocalPart() {
        return node.getLocalPart();
    }

    public String getURI() {
        return node.getURI();
    }

    public String getDisplayName() {
        return node.getDisplayName();
    }

    public String getPrefix() {
        return node.getPrefix();
    }

    public Configuration getConfiguration() {
        return node.getConfiguration();
    }

    public NamePool getNamePool() {
        return node.getNamePool();
    }

    public int getTypeAnnotation() {
        return node.getTypeAnnotation();
    }

    public NodeInfo getParent() {
        // A root has no parent, so the null from the underlying node passes through wrap()
        // unchanged.
        return doc.wrap(node.getParent());
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        // The underlying iterator does the walking; the wrapper only converts each node it
        // returns.
        return new ExtAxisIterator(doc, node.iterateAxis(axisNumber));
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        return new ExtAxisIterator(doc, node.iterateAxis(axisNumber, nodeTest));
    }

    public String getAttributeValue(int fingerprint) {
        return node.getAttributeValue(fingerprint);
    }

    public NodeInfo getRoot() {
        return doc.wrap(node.getRoot());
    }

    public DocumentInfo getDocumentRoot() {
        // Checked first because the cast relies on wrap(): it returns the ExtDocumentImpl only for
        // this tree's document node.
        return node.getDocumentRoot() == null ? null : (DocumentInfo)doc.wrap(node.getDocumentRoot());
    }

    public boolean hasChildNodes() {
        return node.hasChildNodes();
    }

    public void generateId(FastStringBuffer buffer) {
        // Delegated, so generated ids match those of the plain tiny tree.
        node.generateId(buffer);
    }

    public int getDocumentNumber() {
        return node.getDocumentNumber();
    }

    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId) throws XPathException {
        node.copy(out, whichNamespaces, copyAnnotations, locationId);
    }

    public int[] getDeclaredNamespaces(int[] buffer) {
        return node.getDeclaredNamespaces(buffer);
    }

    public boolean isId() {
        return node.isId();
    }

    public boolean isIdref() {
        return node.isIdref();
    }

    public boolean isNilled() {
        return node.isNilled();
    }

    /**
     * Iterator over an axis of the underlying tree that returns the nodes as ExtNodeImpl
     */
    private static final class ExtAxisIterator extends AxisIteratorImpl {

        /**
         * Needed by next() to wrap each node into this same tree.
         */
        private final ExtDocumentImpl doc;
        private final AxisIterator base;

        ExtAxisIterator(ExtDocumentImpl doc, AxisIterator base) {
            this.doc = doc;
            this.base = base;
        }

        public Item next() {
            // At the end of the axis, the current item and position are reset to the inherited end
            // state (null and -1). Otherwise each node is wrapped and the position advances by
            // one.
            NodeInfo n = (NodeInfo)base.next();
            if (n == null) {
                current = null;
                position = -1;
                return null;
            }
            current = doc.wrap(n);
            position++;
            return current;
        }

        public SequenceIterator getAnother() {
            // Restarts from a fresh copy of the base iterator, and that copy is also wrapped so it
            // yields ExtNodeImpl nodes.
            return new ExtAxisIterator(doc, (AxisIterator)base.getAnother());
        }
    }
}
