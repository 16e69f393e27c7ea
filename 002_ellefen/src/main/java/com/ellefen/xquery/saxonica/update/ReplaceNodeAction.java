package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;

import java.util.Set;

/**
 * Representation of a pending update operation to
 * replace a node as recorded in the pending update list
 *
 */
public class ReplaceNodeAction implements PendingUpdateAction {

    private NodeInfo[] content;
    private MutableNodeInfo targetNode;
    private boolean preserveTypes;

    /**
     * Construct an ReplaceNodeAction to represent a pending replace node operation
     * @param content The replacement nodes
     * @param targetNode The node to be replaced
     * @param preserveTypes is true if the construction mode is preserve
     */
    public ReplaceNodeAction(NodeInfo[] content, MutableNodeInfo targetNode,
                          boolean preserveTypes) {
        this.content = content;
        this.targetNode = targetNode;
        this.preserveTypes = preserveTypes;
    }

    /**
     * The root and parent are read before replace, while the target is still attached. The
     * parent's annotation is removed because its content changed. The cast relies on
     * ReplaceNodeExpression having required a mutable parent.
     */
    public void apply(XPathContext context, Set trigger) {
        NodeInfo target = targetNode.getRoot();
        MutableNodeInfo parent = (MutableNodeInfo)targetNode.getParent();
        targetNode.replace(content,true);
        // the following is to trigger revalidation for the documents
        trigger.add(target);
        // and remove type anotations
        parent.removeTypeAnnotation();
    }

    public NodeInfo getTargetNode() {
        return targetNode;
    }

    /**
     * This returns the array held by the action, not a copy.
     */
    public NodeInfo[] getNewContent() {
        return content;
    }

    public int getApplyPhase() {
        return 3;
    }
}
