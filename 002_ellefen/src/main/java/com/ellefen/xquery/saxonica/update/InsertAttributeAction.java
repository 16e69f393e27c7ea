/*
 * Pending update that adds one attribute, given by name code, type code, value and properties, to
 * an element. It then clears the element's type annotation and records the element's root as
 * affected.
 */
package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.trans.XPathException;

import java.util.Set;

/**
 * This class represents an update action for inserting a single attribute node
 */

public class InsertAttributeAction implements PendingUpdateAction {


    private NodeInfo element;
    int nameCode;
    int typeCode;
    CharSequence value;
    int properties;


    public InsertAttributeAction(
            NodeInfo element, int nameCode, int typeCode, CharSequence value, int properties) {
        this.element = element;
        this.nameCode = nameCode;
        this.typeCode = typeCode;
        this.value = value;
        this.properties = properties;
    }

    public void apply(XPathContext context, Set affectedTrees) throws XPathException {
        // A non-mutable element fails before the root is recorded or anything changes.
        if (!(element instanceof MutableNodeInfo)) {
            throw new XPathException("Attempting to update a non-updateable element");
        }
        affectedTrees.add(element.getRoot());
        ((MutableNodeInfo)element).putAttribute(nameCode, typeCode, value, properties);
        ((MutableNodeInfo)element).removeTypeAnnotation();
    }

    public NodeInfo getTargetNode() {
        return element;
    }

    public int getNewNameCode() {
        return nameCode;
    }

    public int getApplyPhase() {
        // Shares phase 2 with every InsertAction position other than 99.
        return 2;
    }
}
