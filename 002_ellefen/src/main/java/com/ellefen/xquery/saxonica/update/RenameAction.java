package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;

import java.util.Set;

/**
* This class defines an action to carry out a rename()
*/

public class RenameAction implements PendingUpdateAction {

    /*@NotNull*/ private NodeInfo node;
    /**
     * Name pool code of the new name. PendingUpdateListImpl derives its namespace code from it to
     * check binding conflicts.
     */
    private int nameCode;

    /**
     * Create a RenameAction
     *
     * @param node         the node to be renamed
     * @param nameCode      the new name
     */

    public RenameAction(/*@NotNull*/ NodeInfo node, int nameCode) {
        this.node = node;
        this.nameCode = nameCode;
    }

    /**
     * Apply the requested action
     *
     * @param context       the evaluation context
     * @param affectedSet  the set of nodes whose trees have been affected by updates (the root
     *                     of the tree is added to this set).
     */

    public void apply(XPathContext context, Set affectedSet) {
        // The root is recorded so that, after all updates, the tree's key indexes are cleared and
        // it can be re-validated.
        affectedSet.add(node.getRoot());
        ((MutableNodeInfo)node).rename(nameCode);
        // Only elements and attributes carry a type annotation, and it is dropped because it
        // belonged to the old name.
        int type = node.getNodeKind();
        // elements and attributes lose their type annotation
        if (type == 1 || type == 2) {
            ((MutableNodeInfo)node).removeTypeAnnotation();
        }
    }

    /**
     * Get the target node indicated by this update action
     *
     * @return the target node
     */

    public NodeInfo getTargetNode() {
        return node;
    }

    /**
     * Get the new name for this node
     *
     * @return the new name
     */

    public int getNewNameCode() {
        return nameCode;
    }

    /**
     * Get the application phase. Returns an int in the range 1-6; actions are applied
     * in ascending order of phase.
     *
     * @return the application phase
     */

    public int getApplyPhase() {
        return 1;
        // rename happens FIRST.
    }


}
