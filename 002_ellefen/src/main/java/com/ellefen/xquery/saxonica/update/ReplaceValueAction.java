package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.type.Type;

import java.util.Set;

/**
 * Representation of a pending update operation to
 * replace a node value as recorded in the pending update list
 * 
 */
public class ReplaceValueAction implements PendingUpdateAction {

    public ReplaceValueAction(String content, MutableNodeInfo targetNode) {
        this.content = content;
        this.targetNode = targetNode;
    }

    /**
     * The new string value is written first. The annotation is removed afterwards because it may
     * no longer match the content.
     */
    public void apply(XPathContext context, Set trigger) {
        targetNode.replaceStringValue(content);

        // Remove the type annotation (if any), to avoid an inconsistency where the text content doesn't match the type
        int kind = targetNode.getNodeKind();
        // Annotations are removed only from elements, text and attributes. Other node kinds keep
        // any annotation.
        if (kind==Type.ELEMENT || kind==Type.TEXT || kind==Type.ATTRIBUTE) {
            targetNode.removeTypeAnnotation();
        }

        // the following is to trigger revalidation for the documents
        trigger.add(targetNode.getRoot());
    }

    public NodeInfo getTargetNode() {
        return targetNode;
    }

    public int getApplyPhase() {
        // Element values are applied in phase 4, after the phase-3 replacements. All other node
        // kinds are applied in phase 1.
        return (targetNode.getNodeKind()==Type.ELEMENT ? 4 : 1);
    }

    private MutableNodeInfo targetNode;
    private String content;
}
