/*
 * Applies a queued insertion. Depending on the position code, it inserts the content nodes as
 * children or as siblings of the target. It strips the type annotation of the node that receives
 * them when any element or text node is inserted, and records the target's root as affected.
 */
package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;

import java.util.Set;

/**
 * Pending update action that inserts a sequence of nodes relative to a target node,
 * either as children or as siblings depending on the insert position.
 */

public class InsertAction implements PendingUpdateAction {

    private NodeInfo[] content;
    private MutableNodeInfo targetNode;
    private int position;

    public InsertAction(NodeInfo[] content, MutableNodeInfo targetNode, int position) {
        this.content = content;
        this.targetNode = targetNode;
        this.position = position;
    }

    public void apply(XPathContext context, Set affectedTrees) {
        // Inserting element or text nodes invalidates the type annotation of the receiving node
        boolean removeAnnotations = false;
        // Stops at the first element or text node; empty content leaves the flag false.
        for (int i=0; i<content.length; i++) {
            int kind = content[i].getNodeKind();
            if (kind==1 || kind==3) { removeAnnotations = true; break; }
        }

        switch (position) {
            case 95:
                targetNode.insertChildren (content, true, true);
                if (removeAnnotations) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            // Codes 96 and 99 insert children the same way and differ only in the phase reported
            // by getApplyPhase.
            case 96:
            case 99:
                targetNode.insertChildren (content, false, true);
                if (removeAnnotations) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            // Sibling insertions change the parent's content, so the parent's annotation is
            // removed rather than the target's.
            case 97:
                targetNode.insertSiblings (content, false, true);
                if (removeAnnotations) {
                    MutableNodeInfo parent = (MutableNodeInfo)targetNode.getParent();
                    parent.removeTypeAnnotation();
                }
                break;
            case 98:
                targetNode.insertSiblings (content, true, true);
                if (removeAnnotations) {
                    MutableNodeInfo parent = (MutableNodeInfo)targetNode.getParent();
                    parent.removeTypeAnnotation();
                }
                break;
            default:
                // An unknown code throws before the root is recorded in affectedTrees.
                throw new UnsupportedOperationException("Unknown insert position " + position);
        }
        affectedTrees.add(targetNode.getRoot());
    }


    public NodeInfo getTargetNode() {
        return targetNode;
    }

    public int getApplyPhase() {
        // Position 99 reports phase 1, and every other position reports phase 2.
        return (position == 99 ? 1 : 2);
    }
}
