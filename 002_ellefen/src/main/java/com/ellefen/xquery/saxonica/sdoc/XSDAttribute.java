/*
 * Turns one xs:attribute element of a schema document into an AttributeDecl, an AttributeUse, or
 * both, and checks it against the schema rules. prepareAttributes reads the element's attributes:
 * a name builds a declaration, plus a use that wraps it when the element is local; a ref builds
 * only a use; default, fixed, type and use are then copied onto whichever objects exist.
 * prepareAttributes also sets the typeSpecified and isReference flags that validate reads, so it
 * must run before validate. validate checks the child elements and records the enclosing
 * XSDComplexType. postValidate replaces the declaration's type with the one defined by an inline
 * simpleType child.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.InscopeNamespaceResolver;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.pattern.NameTest;
import com.ellefen.xquery.saxon.type.AnySimpleType;
import com.ellefen.xquery.saxon.type.BuiltInType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.saxonica.schema.AttributeDecl;
import com.ellefen.xquery.saxonica.schema.AttributeUse;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.TypeReference;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * Handler for xs:attribute elements in a schema document
 */

public class XSDAttribute extends SchemaElement {

    /**
     * Set whenever the element has a name, even when a ref is also present and reported; stays
     * null for a pure reference.
     */
    private AttributeDecl attributeDecl = null;
    /**
     * Set for a local named attribute and for a ref; a global declaration leaves it null.
     */
    private AttributeUse attributeUse = null;

    /**
     * Set by validate while scanning children, so that each child kind appears at most once and
     * the annotation comes before the simpleType.
     */
    private boolean foundAnnotation = false;
    private boolean foundSimpleType = false;
    /**
     * Set by prepareAttributes and read by validate, which rejects a simpleType child alongside a
     * type or ref attribute.
     */
    private boolean typeSpecified = false;
    private boolean isReference = false;

    public XSDAttribute() {
    }

    /**
     * Prepare attributes <br>
     * <attribute default = string fixed = string form = (qualified | unqualified)
     *            id = ID
     *            name = NCName
     *            ref = QName
     *            targetNamespace = anyURI
     *            type = QName
     *            use = (prohibited | optional | required)
     * > <br>
     * In the case of a global attribute, only the following are permitted: <br>
     * <attribute default = string    fixed = string  id = ID  name = NCName  type = QName /> <br>
     *
     * @throws com.ellefen.xquery.saxon.type.SchemaException
     *
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();

        // Global declarations accept a narrower attribute set and must carry a name; local ones
        // may also carry form, ref, targetNamespace and use.
        if (isTopLevel()) {
            allowAttributes(atts, new String[]{"default", "fixed", "id",
                "name", "type"});
            requireAttribute(atts, "name");
        } else {
            allowAttributes(atts, new String[]{"default", "fixed", "form",
                "id", "name", "ref", "targetNamespace", "type", "use"});
        }

        // Computed once because form, type and, later in validate, a simpleType child are each
        // reported as conflicting with a ref.
        isReference = atts.getValue("", "ref") != null;

        String form = atts.getValue("", "form");
        if (form != null) {
            if (isReference) {
                mutuallyExclusiveAttributes("form", "ref");
            }
            if (!form.equals("qualified") && !form.equals("unqualified")) {
                invalidAttributeValue("form", form,
                    "Must be 'qualified' or 'unqualified'");
                // After reporting a bad value, falls back to qualified so that name processing
                // below can still continue.
                form = "qualified";
            }
        } else if (isTopLevel()) {
            form = "qualified";
        } else {
            form = getXSDSchema().getAttributeFormDefault();
            if (form == null) {
                form = "unqualified";
            }
        }

        String targetNamespace = atts.getValue("", "targetNamespace");
        if (targetNamespace != null) {
            // A local targetNamespace is reported unless the language version is XSD 1.1; it also
            // requires a name and excludes form.
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() ==
                Configuration.XSD10) {
                error(
                    "The targetNamespace cannot be defined locally unless XSDL 1.1 is enabled");
            }
            if (atts.getValue("", "name") == null) {
                error("If there is no @name then there must be no @targetNamespace");
            }
            checkMutuallyExclusiveAttributes("targetNamespace", "form");
        }

        String name = atts.getValue("", "name");
        if (name != null) {
            // The declaration is built before the name checks, so it exists even when xmlns or a
            // conflicting ref is reported.
            attributeDecl = new AttributeDecl(
                (SchemaAwareConfiguration) getConfiguration(), isTopLevel());
            attributeDecl.setLocator(this);
            if (name.equals("xmlns")) {
                error("The attribute name 'xmlns' is reserved");
            }
            if (atts.getValue("", "ref") != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                int nameCode;
                try {
                    // An explicit targetNamespace or a qualified form takes the branch that passes
                    // 1 to getNameCode, and that branch also reports declarations made in a schema
                    // whose target namespace is the xsi namespace; otherwise 2 is passed.
                    if (targetNamespace != null || "qualified".equals(form)) {
                        if (getXSDSchema().getTargetNamespace().equals
                            ("http://www.w3.org/2001/XMLSchema-instance")) {
                            error(
                                "Attributes cannot be declared in the 'xsi:' namespace");
                        }
                        nameCode = getNameCode(name, 1);
                    } else {
                        nameCode = getNameCode(name, 2);
                    }
                } catch (SchemaException e) {
                    error(e.getMessage());
                    // A fixed fallback code, so setNameCode below still receives a value after the
                    // error has been reported.
                    nameCode = 574;
                }
                attributeDecl.setNameCode(nameCode);
            }
            // A local named attribute also gets a use that shares the declaration's name code and
            // targets it; a global one gets none, which is why getAttributeUse returns null for
            // it.
            if (!isTopLevel()) {
                attributeUse = new AttributeUse(
                    (SchemaAwareConfiguration) getConfiguration());
                attributeUse.setNameCode(attributeDecl.getNameCode());
                attributeUse.setTarget(attributeDecl);
                attributeUse.setLocator(this);
            }
        }

        String ref = atts.getValue("", "ref");
        if (ref != null) {
            // A reference gets only a use; if the QName cannot be resolved, the error is reported
            // and the use keeps the name code -1.
            attributeUse = new AttributeUse(
                (SchemaAwareConfiguration) getConfiguration());
            attributeUse.setLocator(this);
            int refNameCode = -1;
            try {
                refNameCode = getNameCode(ref, 0);
            } catch (SchemaException e) {
                error(e.getMessage());
            }
            attributeUse.setNameCode(refNameCode);

        }

        String defaultValue = atts.getValue("", "default");
        if (defaultValue != null) {
            // A default goes onto the use when there is one, otherwise onto the declaration.
            if (attributeUse != null) {
                attributeUse.setDefaultValue(defaultValue);
            } else if (attributeDecl != null) {
                attributeDecl.setDefaultValue(defaultValue);
            }
        }

        processId();

        String fixedValue = atts.getValue("", "fixed");
        if (fixedValue != null) {
            // Both fixed and default are reported as a conflict, but the fixed value is still
            // stored below, on the declaration first and otherwise on the use.
            if (atts.getValue("", "default") != null) {
                mutuallyExclusiveAttributes("fixed", "default");
            }
            if (attributeDecl != null) {
                attributeDecl.setFixedValue(new UntypedAtomicValue(
                    fixedValue));
            } else if (attributeUse != null) {
                attributeUse.setFixedValue(new UntypedAtomicValue(
                    fixedValue));
            }
        }

        String type = atts.getValue("", "type");
        int typeFingerprint = -1;
        // Without a type, a declaration gets the any-simple-type, which postValidate replaces if
        // there is an inline simpleType child.
        if (type == null) {
            if (attributeDecl != null) {
                attributeDecl.setSimpleType(AnySimpleType.getInstance());
            }
        } else {
            typeSpecified = true;

            if (isReference) {
                mutuallyExclusiveAttributes("type", "ref");
                // Returning here leaves the use and namespace-resolver steps below unprocessed for
                // this element.
                return;
            }
            try {
                typeFingerprint = getFingerprint(type, 0);
            } catch (SchemaException e) {
                error(e.getMessage());
                return;
            }
            // Codes 634 and 633 only produce a warning and 632 produces an error; in each case the
            // declaration still receives the type reference below.
            if (typeFingerprint == 634 ||
                typeFingerprint == 633) {
                warning("Type " + type + " is recognized by Saxon but is not interoperable");
            } else if (typeFingerprint == 632) {
                error("Type " + type + " cannot be used as an attribute type");
            }
            if (attributeDecl != null) {
                attributeDecl.setTypeReference(new TypeReference(
                    typeFingerprint, getSchema().getConfiguration(), this));
            }
        }

        String use = atts.getValue("", "use");
        if (use != null) {
            // A default with any use other than optional is reported and then treated as optional;
            // for example, use="required" with default="x" ends up with useCode 3.
            boolean hasDefault = (atts.getValue("", "default") != null);
            if (hasDefault && !use.equals("optional")) {
                error(
                    "When @default is present, the @use attribute must have the value \"optional\"");
                use = "optional";
            }
            int useCode;
            // Maps required to 5, optional to 3 and prohibited to 4; any other value is reported
            // and mapped to 3.
            if (use.equals("required")) {
                useCode = 5;
            } else if (use.equals("optional")) {
                useCode = 3;
            } else if (use.equals("prohibited")) {
                useCode = 4;
            } else {
                invalidAttributeValue("use", use,
                    "Must be required|optional|prohibited");
                useCode = 3;
            }
            // The use code is only stored on a use; a global declaration has none, so it ignores
            // the use attribute.
            if (attributeUse != null) {
                attributeUse.setUse((short) useCode);
            }
        }

        if (atts.getValue("", "fixed") != null ||
            atts.getValue("", "default") != null) {

            // built-in types that are not namespace-sensitive need no namespace context
            boolean mustResolveNamespaces = true;
            // When typeSpecified is false, typeFingerprint stays -1 and the resolver is always
            // attached; only a built-in type code below 1024 whose simple type is not
            // namespace-sensitive lets this element skip it.
            if (typeSpecified && typeFingerprint < 1024) {
                SchemaType builtIn = BuiltInType.getSchemaType(
                    typeFingerprint);
                if (builtIn instanceof SimpleType &&
                    !((SimpleType)builtIn).isNamespaceSensitive()) {
                    mustResolveNamespaces = false;
                }
            }

            if (mustResolveNamespaces) {
                if (attributeDecl != null) {
                    // Each object gets its own resolver over this element, so its fixed or default
                    // text can later be read against this element's in-scope namespaces.
                    attributeDecl.setNamespaceResolver(
                        new InscopeNamespaceResolver(this));
                }
                if (attributeUse != null) {
                    attributeUse.setNamespaceResolver(
                        new InscopeNamespaceResolver(this));
                }
            }
        }
    }

    /**
     * Get the AttributeDecl object
     */

    public AttributeDecl getAttributeDeclaration() {
        return attributeDecl;
    }

    /**
     * Get the AttributeUse object (null for global attributes)
     */

    public AttributeUse getAttributeUse() {
        return attributeUse;
    }

    /**
     * Validate this element
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // check that a local targetNamespace is allowed
        String tns = getAttributeValue("", "targetNamespace");
        // Reports a local targetNamespace unless iterating axis 0 with a name test on code 619
        // yields at least one node.
        if (tns != null) {
            if (iterateAxis((byte) 0,
                new NameTest(1,
                    619,
                    getNamePool())).next() == null) {
                error(
                    "A local targetNamespace is allowed only for an attribute declared within an xs:restriction");
            }
        }

        // Walks axis 0 in order and records the complex type of the first XSDComplexType found; if
        // the walk finds none, nothing is recorded.
        if (attributeDecl != null) {
            // Find any enclosing complextype, so we can record this in the attribute declaration

            AxisIterator parents = iterateAxis((byte) 0);
            while (true) {
                NodeInfo parent = (NodeInfo)parents.next();
                if (parent == null) {
                    break;
                }
                if (parent instanceof XSDComplexType) {
                    attributeDecl.setContainingComplexType(
                        ((XSDComplexType)parent).getComplexType());
                    break;
                }
            }
        }

        AxisIterator children = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo)children.next();
            if (child == null) {
                break;
            }
            // Code 583 may appear at most once and not after a 625; 625 may appear at most once
            // and not with a type or ref attribute; any other child is illegal. For example, [583,
            // 625] passes, while [625, 583] is reported as mustBeFirstElement.
            int nameCode = child.getFingerprint();

            if (nameCode == 583) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;

            } else if (nameCode == 625) {
                if (typeSpecified) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "type");
                }
                if (isReference) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                }
                if (foundSimpleType) {
                    duplicateElement("simpleType");
                }
                foundSimpleType = true;

            } else {
                illegalElement(child);
            }
        }

    }

    /**
     * Perform second-level validation
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        AxisIterator children = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo)children.next();

            if (child == null) {
                break;
            }
            int nameCode = child.getFingerprint();
            // For a 625 child, the declaration's type reference becomes the fingerprint of that
            // XSDSimpleType's definition, overriding the default set in prepareAttributes, and the
            // definition is linked to the declaration's fingerprint.
            if (nameCode == 625) {
                if (attributeDecl != null) {
                    SimpleTypeDefinition simpleTypeDefinition =
                        ((XSDSimpleType)child).getSimpleTypeDefinition();
                    TypeReference typeReference =
                        new TypeReference(simpleTypeDefinition.getFingerprint(),
                            getSchema().getConfiguration(), this);
                    attributeDecl.setTypeReference(typeReference);
                    simpleTypeDefinition.setContainingDeclaration(
                        attributeDecl.getFingerprint(), false);
                }

            }
        }

    }

}
