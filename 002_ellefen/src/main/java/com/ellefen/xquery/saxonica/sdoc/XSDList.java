/*
 * Handles a list element by marking the containing simple type as derived by "list" and giving it
 * an item type reference. The reference comes either from the itemType attribute in
 * prepareAttributes or from an inline simpleType child in postValidate. Between these two steps,
 * validate checks the children: at most one annotation, which must come before the simpleType; at
 * most one simpleType; not both a simpleType and itemType; and at least one of the two.
 * foundItemType carries state from prepareAttributes into validate, so prepareAttributes must run
 * first.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.TypeReference;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
* Handler for xs:list elements in schema
*/

public class XSDList extends SchemaElement {

    /**
     * This is the type built by the enclosing simpleType element; it is set in prepareAttributes
     * and used again in postValidate.
     */
    private SimpleTypeDefinition typeDefinition;
    private boolean foundItemType = false;

    public XSDList() {
    }

    /**
     * Process the attributes of this element
     */

    public void prepareAttributes() throws SchemaException {

        typeDefinition = getContainingSimpleType();
        // The derivation method is recorded before any attribute checks, so it is set even when
        // itemType is later rejected.
        typeDefinition.setDerivationMethodName("list");

        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[]{"id", "itemType"});
        processId();

        String itemType = atts.getValue("", "itemType");
        if (itemType != null) {
            foundItemType = true;
            int typeAlias;
            try {
                // If the QName cannot be resolved, the error is reported and no reference is set,
                // yet foundItemType is already true, so validate will not also report a missing
                // item type.
                typeAlias = getFingerprint(itemType, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;  // abandon further checks
            }

            // fingerprints of built-in types that are restricted as list item types
            if (typeAlias == 634 ||
                    typeAlias == 633) {
                warning("Type " + itemType + " is recognized by Saxon but is not interoperable");

            } else if (typeAlias == 632 ||
                    typeAlias == 630) {
                // Both branches only report; the reference below is still created, so compilation
                // carries on with this item type recorded.
                error("Type " + itemType + " cannot be used as an item type");
            }

            // Only the fingerprint is given here, unlike the inline case in postValidate, where
            // the target definition is attached directly.
            TypeReference itemTypeR = new TypeReference(typeAlias, (SchemaAwareConfiguration)getConfiguration(), this);

            typeDefinition.setItemTypeReference(itemTypeR);
        }

    }

    /**
     * Verify that the content of the element is valid
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        boolean foundSimpleType = false;
        boolean foundAnnotation = false;

        // child axis
        AxisIterator content = this.iterateAxis((byte) 3);

        while (true) {
            NodeInfo curr = (NodeInfo)content.next();
            if (curr == null) {
                break;
            }

            switch(curr.getFingerprint()) {
                case StandardNames.XS_ANNOTATION: // xs:annotation
                    // For example, <list><simpleType/><annotation/></list> reaches this check,
                    // because the annotation follows the simpleType.
                    if (foundSimpleType) {
                        mustBeFirstElement("annotation");
                    }
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                case StandardNames.XS_SIMPLE_TYPE: // xs:simpleType
                    // This relies on prepareAttributes having already set foundItemType for the
                    // same element.
                    if (foundItemType) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "itemType");
                    }
                    if (foundSimpleType) {
                        duplicateElement("simpleType");
                    }
                    foundSimpleType = true;
                    break;
                default:
                    illegalElement(curr);
            }

        }

        // For example, an empty <list/> with no itemType reaches this error.
        if (!foundItemType && !foundSimpleType) {
            error("A <list> element must either have an @itemType attribute or a <simpleType> child");
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // child axis
        AxisIterator content = this.iterateAxis((byte) 3);
        while (true) {
            NodeInfo curr = (NodeInfo)content.next();
            if (curr == null) {
                break;
            }

            // xs:simpleType
            if (curr.getFingerprint() == StandardNames.XS_SIMPLE_TYPE) {
                // The cast relies on each child with the simpleType fingerprint being an
                // XSDSimpleType node.
                SimpleTypeDefinition sti = ((XSDSimpleType)curr).getSimpleTypeDefinition();
                TypeReference ref = new TypeReference(sti.getFingerprint(),
                        (SchemaAwareConfiguration)getConfiguration(), (XSDSimpleType)curr);
                // Setting the target here gives the inline definition directly, while the itemType
                // path supplies only a fingerprint.
                ref.setTarget(sti);
                // If both itemType and a simpleType child are present, which validate reports,
                // this call replaces the reference set from the attribute.
                typeDefinition.setItemTypeReference(ref);
            }
        }
    }

}
