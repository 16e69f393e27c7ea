/*
 * Pending update that deletes a stored sequence of nodes when applied. It records the root of each
 * affected tree and clears the parent's type annotation when an element, attribute or text node is
 * removed.
 */
package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.tree.NodeImpl;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.value.Value;

import java.util.Set;

public class DeleteAction implements PendingUpdateAction {

    ValueRepresentation nodes;   // read by PendingUpdateListImpl.getTargetTrees

    public DeleteAction(ValueRepresentation nodes) {
        this.nodes = nodes;
    }

    public void apply(XPathContext context, Set affectedTrees) throws XPathException {
        // Walks the stored sequence with Value.asIterator; an empty sequence makes apply a no-op.
        SequenceIterator iter = Value.asIterator(nodes);
        while (true) {
            NodeInfo node = (NodeInfo)iter.next();
            if (node == null) {
                break;
            }
            // Mutability is checked again at apply time, independently of the check in
            // DeleteExpression.
            if (!(node instanceof MutableNodeInfo)) {
                throw new XPathException("Attempting to delete a non-updateable node", "SXUP0081");
            }
            if (node instanceof NodeImpl && ((NodeImpl)node).getPhysicalRoot() == null) {
                // Skip nodes that are no longer attached to a tree
                continue;
            }
            int nodeKind = node.getNodeKind();
            // Kind, parent and root are read before delete so they describe the node while it is
            // still attached.
            MutableNodeInfo parent = (MutableNodeInfo)node.getParent();
            affectedTrees.add(node.getRoot());

            ((MutableNodeInfo)node).delete();

            if (nodeKind == Type.ELEMENT || nodeKind == Type.ATTRIBUTE || nodeKind == Type.TEXT) {
                parent.removeTypeAnnotation();
            }
        }
    }

    public NodeInfo getTargetNode() {
        return null;
    }

    public int getApplyPhase() {
        // The phase number reported here is higher than either phase used by InsertAction.
        return 5;
    }
}
