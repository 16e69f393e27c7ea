/*
 * Converts stream reader events into a tree whose nodes carry identities made of a tree id plus a
 * per-node id. processCurrentEvent pushes one event through the shared handlers and returns the
 * factory's current node number, with attributes encoded as negative numbers. getNode turns such a
 * number back into a node. Node ids come from the reader when it has them and from the generator
 * otherwise. They are then paired with treeId in ExtNodeId, which orders first by tree and then by
 * node id.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

public class XQueryStreamReaderToExtTree
extends XQueryStreamReaderToSaxon
{   
    /**
     * The same object as the inherited omFactory, kept with its extended type so node numbers and
     * nodes can be read from it.
     */
    protected ExtObjectModelFactory extModelFactory;
    private final Comparable treeId;
    private VarNameGenerator nodeIdGenerator; // supplies node-ids for nodes the reader gives none for

    public XQueryStreamReaderToExtTree(
            ExtObjectModelFactory omFactory,
            Comparable treeId,
            VarNameGenerator nodeIdGenerator
    ) {
        super(omFactory);
        this.extModelFactory = omFactory;
        this.treeId = treeId;
        this.nodeIdGenerator = nodeIdGenerator;
    }

    public XQueryStreamReaderToExtTree(
            ExtObjectModelFactory omFactory,
            boolean createOrphans,
            Comparable treeId,
            VarNameGenerator nodeIdGenerator
    ) {
        // createOrphans is stored for the shared handlers, but processCurrentEvent asserts that it
        // is false.
        super(omFactory, createOrphans);
        this.extModelFactory = omFactory;
        this.treeId = treeId;
        this.nodeIdGenerator = nodeIdGenerator;
    }

    public int processCurrentEvent(XQueryStreamReader xsr, int xsrEvent)
        throws XQueryException
    {
        // Orphans are built outside the factory's tree and have no node number there, so this
        // single-event path needs them switched off.
        assert !createOrphans;
        assert
            xsr == null ||
            xsr.getEventType() == xsrEvent;

        // Process the current event.
        switch (xsrEvent) {
            case 1: // start element
                processStartElement(xsr);
                return extModelFactory.getCurrentNodeNr();
            case 2: // end element
                processEndElement(xsr);
                return extModelFactory.getCurrentNodeNr();
            case 3: // processing instruction
                processProcessingInstruction(xsr);
                return extModelFactory.getCurrentNodeNr();
            case 4: // characters
                processCharacters(xsr);
                return extModelFactory.getCurrentNodeNr();
            case 5: // comment
                processComment(xsr);
                return extModelFactory.getCurrentNodeNr();
            case 7: // start document
                processStartDocument(xsr);
                return extModelFactory.getCurrentNodeNr();
            case 8: // end document
                processEndDocument(xsr);
                return extModelFactory.getCurrentNodeNr();
            case 10: // attribute
                processAttribute(xsr);
                {
                    // The node number the factory reports after the attribute is written is
                    // negated to mark the attribute. Because -0 equals 0, node 0 maps to
                    // Integer.MIN_VALUE instead: node 5 gives -5, and node 0 gives MIN_VALUE.
                    int nodeNr = extModelFactory.getCurrentNodeNr();
                    return nodeNr == 0 ?
                        Integer.MIN_VALUE :
                        -nodeNr;
                }
            case 11: // atomic value
                processAtomicValue(xsr);
                return extModelFactory.getCurrentNodeNr();
            case 12: // characters array
                processCharactersArray(xsr);
                return extModelFactory.getCurrentNodeNr();
            // Any other event code is rejected, including 0 and 13, which process() handles
            // itself.
            default:
                throw new XQueryException();
        }
    }

    /**
     * This is the inverse of processCurrentEvent's numbering. -5 resolves node 5 and returns the
     * first item of its axis 2, and Integer.MIN_VALUE resolves node 0 the same way.
     */
    public NodeInfo getNode(int nodeNr)
    {
        // A negative number denotes the attribute of the node with the negated number
        if (nodeNr >= 0) {
            return extModelFactory.getNode(nodeNr);
        } else {
            int parentNodeNr = nodeNr == Integer.MIN_VALUE ?
                0 :
                -nodeNr;
            return (NodeInfo)
                extModelFactory.getNode(parentNodeNr).
                iterateAxis((byte) 2).next();
        }
    }

    /**
     * @return an Object to be used as the node-id of the node corresponding
     * to the current event.
     */
    protected Comparable getIdentity(XQueryStreamReader xsr)
    {
        // The reader's own id wins, and the generator fills in only when the reader gives null.
        // The pair is scoped by treeId, so equal node ids in different trees stay distinct.
        Comparable nodeId = xsr.getNodeId();
        if (nodeId == null) {
            nodeId = nodeIdGenerator.newVarName();
        }
        return new ExtNodeId(treeId, nodeId);
    }

    /**
     * Similar to getIdentity(XQueryStreamReader), but for attributes
     */
    protected Comparable getIdentity(
        XQueryStreamReader xsr, int idx
    ) {
        // The id is read for the attribute at index idx, with the same generator fallback when it
        // is null.
        Comparable nodeId = xsr.getAttributeNodeId(idx);
        if (nodeId == null) {
            nodeId = nodeIdGenerator.newVarName();
        }
        return new ExtNodeId(treeId, nodeId);
    }

    /**
     * Identifies a node across trees. Both parts must be non-null, and ordering compares the tree
     * part before the node part.
     */
    public static final class ExtNodeId
        implements Comparable
    {
        public final Comparable treeId;
        public final Comparable nodeId;

        public ExtNodeId(Comparable treeId, Comparable nodeId)
        {
            assert treeId != null;
            assert nodeId != null;
            this.treeId = treeId;
            this.nodeId = nodeId;
        }

        public int compareTo(Object o) {
            assert o instanceof ExtNodeId;
            ExtNodeId that = (ExtNodeId)o;
            int ret =
                this.treeId.compareTo(that.treeId);

            // When tree ids tie and the node ids are of different classes, the class names decide.
            // With tree "t" on both sides, an Integer id sorts before a String id because
            // "java.lang.Integer" precedes "java.lang.String". Only ids of the same class are
            // compared directly.
            if (ret == 0) {
                // Node ids of different classes are not compared with each other.
                if (this.nodeId.getClass() != that.nodeId.getClass())
                    return this.nodeId.getClass().getName().compareTo(
                        that.nodeId.getClass().getName());
                else
                    ret = this.nodeId.compareTo(that.nodeId);
            }
            return ret;
        }

        /**
         * Prints the tree id, a colon and a space, then the node id, for example "t: 7".
         */
        public String toString() {
            return new StringBuffer().
                append(treeId).
                append(": ").
                append(nodeId).toString();
        }
    }
}
