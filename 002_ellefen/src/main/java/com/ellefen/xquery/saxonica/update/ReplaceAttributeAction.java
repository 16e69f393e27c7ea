package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.trans.XPathException;

import java.util.Set;

/**
 * Representation of a pending update operation to replace an attribute of a
 * node as recorded in the pending update list
 *
 */
public class ReplaceAttributeAction implements PendingUpdateAction {

    /**
     * The fields are package-private so that other update classes in this package can read them
     * directly.
     */
    private NodeInfo element;
    int oldNameCode;
    int newNameCode;
    int typeCode;
    CharSequence value;
    int properties;

    /**
     * Construct a ReplaceAttributeAction to replace an attribute belonging
     *        to an element; optionally, with a different attribute.
     * @param element The parent node of the attribute to be replaced
     * @param oldNameCode The nameCode of the attriubute to be replaced
     * @param newNameCode The nameCode of the replacement attribute, or -1 if
     *        the operation is asked for a sequence containing no nodes
     * @param typeCode The type annotation of the new attribute
     * @param value the string value of the replacement attribute
     * @param properties properties of the new attribute
     */

    public ReplaceAttributeAction(NodeInfo element, int oldNameCode, int newNameCode, int typeCode,
                                  CharSequence value, int properties) {
        this.element = element;
        this.oldNameCode = oldNameCode;
        this.newNameCode = newNameCode;
        this.typeCode = typeCode;
        this.value = value;
        this.properties = properties;
    }

    public void apply(XPathContext context, Set trigger) throws XPathException {
        // Construction accepts any NodeInfo, so updateability is checked only when the action is
        // applied.
        if(!(element instanceof MutableNodeInfo)) {
            XPathException err =
                new XPathException("Attempting to update a non-updateable element");
            throw err;
        }
        // The root is recorded for revalidation before the attribute is removed. If that removal
        // or the insert fails, the root is still in trigger.
        trigger.add(element.getRoot());
        ((MutableNodeInfo)element).removeAttribute(oldNameCode);
        // -1 signifies that the oldNameCode is being replaced by the empty sequence
        if(newNameCode != -1) {
            ((MutableNodeInfo)element).putAttribute(newNameCode, typeCode, value, properties);
        }
        ((MutableNodeInfo)element).removeTypeAnnotation();

    }

    public NodeInfo getTargetNode() {
        return element;
    }

    public int getOldNameCode() {
        return oldNameCode;
    }

    public int getNewNameCode() {
        return newNameCode;
    }

    /**
     * This uses the same phase as ReplaceNodeAction, so attribute and node replacements are
     * applied together.
     */
    public int getApplyPhase() {
        return 3;
    }
}
