package com.ellefen.xquery.saxon.exttree;

import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.tinytree.TinyNodeImpl;
import com.ellefen.xquery.saxon.tinytree.TinyTree;

import java.util.ArrayList;
import java.util.Iterator;
import com.ellefen.xquery.saxon.type.Type;

/**
 * The document node of an extended tree. It also holds the tree: the underlying tiny tree
 * and the external node identifiers of its nodes and attributes, by node number.
 */
public class ExtDocumentImpl extends ExtNodeImpl implements DocumentInfo {

    private final TinyTree tree;
    final ArrayList nodeIds = new ArrayList();
    final ArrayList attributeIds = new ArrayList();

    ExtDocumentImpl(TinyTree tree) {
        super(null, null);
        this.doc = this;
        this.tree = tree;
    }

    void setDocumentNode(NodeInfo documentNode) {
        node = documentNode;
    }

    /**
     * Get the node with the given node number in the tree
     */
    public NodeInfo getNode(int nodeNr) {
        return wrap(tree.getNode(nodeNr));
    }

    NodeInfo wrap(NodeInfo n) {
        if (n == null || n instanceof ExtNodeImpl) {
            return n;
        }
        if (node != null && n.getNodeKind() == Type.DOCUMENT && node.isSameNodeInfo(n)) {
            return this;
        }
        return new ExtNodeImpl(this, n);
    }

    Comparable getExternalNodeId(NodeInfo n) {
        if (!(n instanceof TinyNodeImpl)) {
            return null;
        }
        int nr = ((TinyNodeImpl)n).getNodeNumber();
        ArrayList ids = (n.getNodeKind() == Type.ATTRIBUTE ? attributeIds : nodeIds);
        return nr < ids.size() ? (Comparable)ids.get(nr) : null;
    }

    public Comparable getExternalNodeId() {
        return getExternalNodeId(node);
    }

    public NodeInfo selectID(String id) {
        return wrap(((DocumentInfo)node).selectID(id));
    }

    public Iterator getUnparsedEntityNames() {
        return ((DocumentInfo)node).getUnparsedEntityNames();
    }

    public String[] getUnparsedEntity(String name) {
        return ((DocumentInfo)node).getUnparsedEntity(name);
    }
}
