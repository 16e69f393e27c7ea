/*
 * Handles an xs:union inside a simple type, collecting member types into the enclosing type's
 * SimpleTypeDefinition. prepareAttributes marks that definition as a union and turns each name in
 * memberTypes into a TypeReference. validate allows one leading annotation and any simpleType
 * children and requires at least one member in total. postValidate adds a reference for each
 * nested simpleType, bound directly to its definition. numberOfMemberTypes is filled by
 * prepareAttributes and read by validate, so that order is needed.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.TypeReference;

import java.util.StringTokenizer;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
 * Handler for xs:union elements in a schema document
 */

public class XSDUnion extends SchemaElement {

    /**
     * Definition of the enclosing simple type; members from both the memberTypes attribute and
     * nested children are added to it.
     */
    private SimpleTypeDefinition typeDefinition;
    /**
     * Counts members from memberTypes and from nested simpleType children so that validate can
     * require at least one.
     */
    private int numberOfMemberTypes = 0;

    public XSDUnion() {
    }

    public void prepareAttributes() throws SchemaException {

        // see what kind of parent we have, and get the type definition where the
        // contents will eventually be added
        typeDefinition = getContainingSimpleType();

        // process the schemaAttributes
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[] { "id", "memberTypes" });
        processId();

        typeDefinition.setDerivationMethodName("union");

        String memberTypes = atts.getValue("", "memberTypes");
        processMemberTypes(memberTypes);
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundMemberType = false;

        AxisIterator children = iterateAxis((byte) 3);
        for (;;) {
            NodeInfo child = (NodeInfo) children.next();
            if (child == null) {
                break;
            }

            // An annotation may appear once and only before the first nested simpleType; any other
            // child element is illegal.
            switch (child.getFingerprint()) {
            case StandardNames.XS_ANNOTATION: // annotation
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundMemberType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
                break;

            case StandardNames.XS_SIMPLE_TYPE: // simpleType
                foundMemberType = true;
                numberOfMemberTypes++;
                break;

            default:
                illegalElement(child);
                break;

            }
        }
        // Attribute and nested members count together, e.g. memberTypes="xs:int xs:string" with no
        // children gives 2 and passes.
        if (numberOfMemberTypes == 0) {
            error("A union type must have at least one member type");
            return;
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator children = iterateAxis((byte) 3);
        for (;;) {
            NodeInfo child = (NodeInfo) children.next();
            if (child == null) {
                break;
            }
            if (child.getFingerprint() == StandardNames.XS_SIMPLE_TYPE) {
                // Nested members get their target set directly from the child's definition, and
                // the reference is tied to the child element rather than to this union.
                SimpleTypeDefinition memtype = ((XSDSimpleType) child).getSimpleTypeDefinition();
                int nameCode = ((XSDSimpleType) child).getSimpleTypeDefinition().getFingerprint();
                TypeReference memberRef = new TypeReference(nameCode, compiler.getConfiguration(), (SchemaElement) child);
                memberRef.setTarget(memtype);
                typeDefinition.addMemberType(memberRef);
            }
        }
    }

    private void processMemberTypes(String baseList) throws SchemaException {
        // A missing or empty attribute adds no members, leaving validate to rely on nested
        // simpleType children.
        if (baseList == null || baseList.length() == 0) {
            return;
        }
        // Names are split on spaces, tabs and line breaks, with repeated separators giving no
        // empty tokens, e.g. "a:x  b:y" yields two names.
        StringTokenizer st = new StringTokenizer(baseList, " \t\n\r", false);
        while (st.hasMoreTokens()) {
            String qName = st.nextToken();
            int nameCode = -1;
            try {
                // it remains to be seen whether this is a valid name
                nameCode = getFingerprint(qName, 0); // test resolving the qname
            } catch (SchemaException err) {
                // On the first name that fails to resolve, the error is reported and the remaining
                // names are not processed.
                error(err.getMessage());
                return;
            }

            // some built-in types are unusable or not portable as member types
            switch (nameCode) {
            case 632:
            case 630:
                error("Type " + qName + " cannot be used as a member type");
                break;
            case 634:
            case 633:
                warning("Type " + qName + " is recognized by Saxon but is not interoperable");
                break;
            default:
                break;
            }

            // As with a restriction base, the error and warning cases above still add and count
            // the member.
            TypeReference memberRef = new TypeReference(nameCode, typeDefinition.getConfiguration(), this);
            typeDefinition.addMemberType(memberRef);
            numberOfMemberTypes++;
        }
    }
}
