/*
 * Turns an xs:element node of a schema document into compiled components over three passes.
 * prepareAttributes reads the attributes, building an ElementDecl for a named or top-level element
 * and an ElementParticle for a local declaration or a @ref, and registers a particle built from a
 * name or ref with the schema; where a name cannot be had, placeholder components let later passes
 * continue. validate checks the children and any local targetNamespace, records the nearest
 * enclosing complex type and requires a test on every alternative but the last. postValidate,
 * skipped for references, attaches identity constraints, anonymous types and type alternatives
 * from the children to the declaration.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.InscopeNamespaceResolver;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.pattern.NameTest;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.ElementParticle;
import com.ellefen.xquery.saxonica.schema.IdentityConstraint;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.TypeAlternative;
import com.ellefen.xquery.saxonica.schema.TypeReference;
import com.ellefen.xquery.saxonica.schema.UserDefinedType;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
  * An xsd:element element in the schema tree
  */

public class XSDElement extends SchemaElement {

    private boolean foundTypeReference = false;
   /**
    * True whenever a ref attribute is present, whether or not it resolves; validate rejects type
    * and constraint children for references, and postValidate returns at once.
    */
   private boolean isReference = false;

    private int elementNameCode;
    private ElementDecl element = null;
    private ElementParticle elementParticle = null;

    /**
     * Handle attributes of this element node during the prepareAttributes phase
     * @throws SchemaException
     */

    public void prepareAttributes() throws SchemaException {

        final PreparedSchema schema = getSchema();

        AttributeCollection atts = getAttributeList();

        // Read here only to set isReference early; the ref value itself is resolved further down.
        String atName = atts.getValue("", "ref");
        isReference = atName != null;

        // allow attributes depending on the context //

        if (isTopLevel()) {
            // The top-level list adds abstract, final and substitutionGroup and omits form,
            // minOccurs, maxOccurs, ref and targetNamespace, which only make sense for a local
            // element.
            allowAttributes(atts, new String[]{
                "abstract", "block", "default", "final", "fixed",
                "id", "name", "nillable", "substitutionGroup", "type"});
            requireAttribute(atts, "name");
        } else {
            allowAttributes(atts, new String[]{
                "block", "default", "fixed",
                "form", "id", "maxOccurs",
                "minOccurs", "name", "nillable", "ref",
                "targetNamespace", "type"});
        }

        // Handle the "form" attribute

        String formAtt = atts.getValue("", "form");
        if (formAtt != null) {
            // Both legal values need no action here; formAtt keeps the value and is read again
            // when the name is resolved.
            if (formAtt.equals("qualified")) {
            } else if (formAtt.equals("unqualified")) {
            } else {
                invalidAttributeValue("form", formAtt, "Must be 'qualified' or 'unqualified'");
            }
        } else if (isTopLevel()) {
            // With no form attribute a top-level name is always qualified; a local one follows the
            // schema's elementFormDefault and falls back to unqualified, so a local element in a
            // schema lacking elementFormDefault gets unqualified.
            formAtt = "qualified";
        } else {
            formAtt = getXSDSchema().getElementFormDefault();
            if (formAtt == null) {
                formAtt = "unqualified";
            }
        }

        // Handle the "targetNamespace" attribute

        String targetNamespace = atts.getValue("", "targetNamespace");
        if (targetNamespace != null) {
            // Under XSD 1.0 the error is reported but processing goes on, so the remaining
            // targetNamespace checks still run.
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The targetNamespace cannot be defined locally unless XSDL 1.1 is enabled");
            }
            if (atts.getValue("", "name") == null) {
                error("If there is no @name then there must be no @targetNamespace");
            }
            checkMutuallyExclusiveAttributes("targetNamespace", "form");
        }

        // Handle the "name" attribute

        atName = atts.getValue("", "name");
        if (atName != null) {
            // The declaration's namespace resolver uses this node's in-scope namespaces.
            element = new ElementDecl((SchemaAwareConfiguration)getConfiguration(), isTopLevel(), this);
            element.setNamespaceResolver(
                            new InscopeNamespaceResolver(this));

            int nameCode;
            try {
                // Either a local targetNamespace or qualified form selects the first kind of
                // lookup; for example a local element with targetNamespace set, no form and no
                // elementFormDefault has formAtt unqualified yet still takes this branch.
                if (targetNamespace != null || "qualified".equals(formAtt)) {
                    nameCode = getNameCode(atName, 1);
                } else {
                    // no target namespace, and attribute form=unqualified
                    nameCode = getNameCode(atName, 2);
                }
            } catch (SchemaException err) {
                // When the name cannot be resolved a fixed fallback code is used, so the
                // declaration and any particle still carry a name code, and the error is reported.
                nameCode = 574;
                error(err.getMessage());
            }
            elementNameCode = nameCode;
            element.setNameCode(nameCode);
            // Only a local declaration gets a particle pointing at the declaration; a top-level
            // one gets none here.
            if (!isTopLevel()) {
                elementParticle = new ElementParticle((SchemaAwareConfiguration)getConfiguration(), this);
                elementParticle.setNameCode(nameCode);
                elementParticle.setReference(element);
                schema.addComponent(elementParticle);
            }
        } else {
            if (!isReference) {
                error("Either the @name or the @ref attribute must be supplied");
            }
        }

        final String atRef = atts.getValue("", "ref");
        if (atRef != null) {
            // Stays -1 if the QName cannot be resolved; the particle is still created with that
            // value after the error, and elementNameCode keeps whatever it held before.
            int nameCode = -1;
            try {
                nameCode = getNameCode(atRef, 0);
                elementNameCode = nameCode;
            } catch (SchemaException err) {
                error(err.getMessage());
            }

            elementParticle = new ElementParticle((SchemaAwareConfiguration)getConfiguration(), this);

            elementParticle.setNameCode(nameCode);

            schema.addComponent(elementParticle);

            // Check no attributes are present that are incompatible with a ref attribute:

            checkMutuallyExclusiveAttributes("ref", "name");
            checkMutuallyExclusiveAttributes("ref", "block");
            checkMutuallyExclusiveAttributes("ref", "default");
            checkMutuallyExclusiveAttributes("ref", "fixed");
            checkMutuallyExclusiveAttributes("ref", "form");
            checkMutuallyExclusiveAttributes("ref", "nillable");
            checkMutuallyExclusiveAttributes("ref", "type");
        }

        // If neither a name nor a ref could be processed, create a placeholder
        // declaration so that later phases can continue after the error.

        if (element == null && isTopLevel()) {
            element = new ElementDecl((SchemaAwareConfiguration)getConfiguration(), isTopLevel(), this);
            element.setNamespaceResolver(
                    new InscopeNamespaceResolver(this));
            element.setNameCode(getNamePool().allocate(
                    "", "", "unnamed-error-element-at-line-" + getLineNumber()));
        }
        // Local case with neither a name nor a ref: a placeholder declaration and particle are
        // made, sharing one line-based name code.
        if (elementParticle == null && !isTopLevel()) {
            element = new ElementDecl((SchemaAwareConfiguration)getConfiguration(), isTopLevel(), this);
            element.setNamespaceResolver(
                    new InscopeNamespaceResolver(this));
            final int nameCode = getNamePool().allocate(
                    "", "", "unnamed-error-element-at-line-" + getLineNumber());
            element.setNameCode(nameCode);
            elementParticle = new ElementParticle((SchemaAwareConfiguration)getConfiguration(), this);
            elementParticle.setNameCode(nameCode);
        }

        processId();

        // The following attributes apply to the element declaration, if there is one

        String s;
        // Declaration-level attributes are applied only when a declaration exists, so they are
        // ignored for a local @ref.
        if (element != null) {

            // The value is trimmed first, so " true " is accepted; 1 and 0 count the same as true
            // and false.
            s = Whitespace.trim(atts.getValue("", "abstract"));
            if (s != null) {
                if (s.equals("false") || s.equals("0")) {
                    element.setAbstract(false);
                } else if (s.equals("true") || s.equals("1")) {
                    element.setAbstract(true);
                } else {
                    invalidAttributeValue("abstract", s, "Must be true(1) or false(0)");
                }
            }

            s = atts.getValue("", "block");
            int blockValue;
            // An absent block takes the schema's blockDefault; a present value is parsed with the
            // constant passed for block, which differs from the one passed for final.
            if (s == null) {
                if (element != null) {
                    element.setBlock(getXSDSchema().getBlockDefault());
                }
            } else {
                blockValue = parseFinalOrBlock("block", s, 19);
                element.setBlock(blockValue);
            }

            // Handle the "default" attribute
            s = atts.getValue("", "default");
            if (s != null) {
               // The default is stored as the raw string, while fixed below is wrapped in a
               // StringValue.
               element.setDefaultValue(s);
            }

            s = atts.getValue("", "final");
            if (s == null) {
                if (element != null) {
                    element.setFinalProhibitions(getXSDSchema().getFinalDefault());
                }
            } else {
                blockValue = parseFinalOrBlock("final", s, 3);
                element.setFinalProhibitions(blockValue);
            }

            s = atts.getValue("", "fixed");
            if (s != null) {
                // With both default and fixed present the conflict is reported and the fixed value
                // is not stored, leaving the default in place.
                if (atts.getValue("", "default") != null) {
                    mutuallyExclusiveAttributes("default", "fixed");
                } else {
                    element.setFixedValue(
                        StringValue.makeStringValue(s));
                }
            }

            s = atts.getValue("", "substitutionGroup");
            if (s != null) {
                try {
                    // The substitution group head is only recorded here as a name code.
                    int nameCode = getNameCode(s, 0);
                    element.setSubstitutionGroupHead(nameCode);
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
            }

            s = atts.getValue("", "type");
            if (s != null) {
                // The flag is set before resolution so validate still sees @type when the QName is
                // bad.
                foundTypeReference = true;
                try {
                    final int typeRef = getFingerprint(s, 0);
                    // Four specific fingerprints draw a warning or an error, but the TypeReference
                    // is still built either way, so compilation can continue after the error.
                    if(typeRef == 634 || typeRef == 633) {
                        warning("Type " + s + " is recognized by Saxon but is not interoperable");
                    } else if(typeRef == 632 || typeRef == 630) {
                        error("Type " + s + " cannot be used as an element type");
                    }
                    final TypeReference reference = new TypeReference(
                             typeRef, element.getConfiguration(), this);

                    element.setTypeReference(reference);
                } catch(SchemaException err) {
                    error(err.getMessage());
                }
            }

            // Only true or 1 changes anything; false or 0 leaves the declaration's current
            // nillable setting untouched.
            s = Whitespace.trim(atts.getValue("", "nillable"));
            if (s != null) {
                if (s.equals("true") || s.equals("1")) {
                    element.setNillable(true);
                } else if (s.equals("false") || s.equals("0")) {
                    // no action
                } else {
                    invalidAttributeValue("nillable", s, "Must be true(1) or false(0)");
                }
            }
        }

        // The "minOccurs" and "maxOccurs" attributes apply only to the reference to the element if it is not top-level

        if (elementParticle != null) {

            // This local default serves only the comparison with maxOccurs; the particle's own
            // minOccurs is set only when the attribute is present.
            int min = 1;
            String atMin = atts.getValue("", "minOccurs");
            if (atMin != null) {
                min = processMinOccurs(atMin);
                elementParticle.setMinOccurs(min);
            }

            String atMax = atts.getValue("", "maxOccurs");
            if (atMax != null) {
                int max = processMaxOccurs(atMax);

                // The check is skipped for unbounded (-1). Example: minOccurs="3" maxOccurs="2" is
                // reported.
                if (max != -1 && max < min) {
                    error("maxOccurs is less than minOccurs");
                }
                elementParticle.setMaxOccurs(max);
            } else {
                // Without maxOccurs, max defaults to 1. Example:
                // minOccurs="3" gives 1 and is reported below, and minOccurs="0" gives 1.
                elementParticle.setMaxOccurs(1);
                // The value is read back from the particle so the check uses the stored minOccurs
                // rather than the local variable.
                final int max = elementParticle.getMaxOccurs();
                // -1 means unbounded
                if (max != -1 && elementParticle.getMinOccurs() > max) {
                    error("maxOccurs must not be less than minOccurs");
                }
            }
        }
    }

    /**
     * Return the element declaration
     * @return null if this is a reference
     */

    public ElementDecl getElementDeclaration() {
        // Set only by prepareAttributes, so this is null before that phase has run; afterwards it
        // is null only for a local @ref.
        return element;
    }

    /**
     * Return the element particle, if this is a reference
     * @return the element particle, or null if this is a declaration
     */

    public ElementParticle getElementParticle() {
        // Besides references, a local named declaration and the local placeholder also have a
        // particle; a top-level element without @ref has none.
        return elementParticle;
    }

    /**
     * Validate this element
     * @param compiler the schema compiler
     * @throws SchemaException Problem in definition of element
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // check that a local targetNamespace is allowed
        if (getAttributeValue("", "targetNamespace") != null) {
            // ancestors named xs:restriction
            AxisIterator restrictions = iterateAxis((byte) 0, new NameTest(1, 619, getNamePool()));
            // Only the first result matters: any xs:restriction ancestor satisfies the rule.
            if (restrictions.next() == null) {
                error("A local targetNamespace is allowed only for an element declared within an xs:restriction");
            }
        }

        // Passes this class's own state tables, defined below, to the inherited content-model
        // check.
        checkContentModel(stateTerms, stateTargets);

        // Record the nearest enclosing complex type, if there is one

        if (element != null) {
            // Walks the same ancestor axis as above and stops at the first XSDComplexType, so an
            // outer complex type further up is never recorded; skipped when there is no
            // declaration, as for a local @ref.
            AxisIterator iter = iterateAxis((byte) 0);
            while (true) {
                NodeInfo ct = (NodeInfo)iter.next();
                if (ct == null) {
                    break;
                }
                if (ct instanceof XSDComplexType) {
                    element.setContainingComplexType(((XSDComplexType)ct).getComplexType());
                    break;
                }
            }
        }

        AxisIterator iter = iterateAxis((byte) 3);
        XSDAlternative firstAlternative = null;

        while(true) {
            NodeInfo next = (NodeInfo)iter.next();

            if (next == null) {
                break;
            }

            // The local name is used in the key, keyref and unique message so the error names the
            // actual child.
            final String localName = next.getLocalPart();
            switch(next.getFingerprint()) {
                case StandardNames.XS_ANNOTATION : // annotation
                    break;
                case StandardNames.XS_KEY : // key
                case StandardNames.XS_KEYREF : // keyref
                case StandardNames.XS_UNIQUE : // unique
                    if (isReference) {
                         mutuallyExclusiveElementAndAttribute(localName, "ref");
                    }
                    break;
                case StandardNames.XS_COMPLEX_TYPE : // complexType
                    if (isReference) {
                         mutuallyExclusiveElementAndAttribute("complexType", "ref");
                    }
                    // foundTypeReference is set in prepareAttributes, so this check relies on that
                    // phase having run first.
                    if (foundTypeReference) {
                         mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    break;
                case StandardNames.XS_SIMPLE_TYPE : // simpleType
                    if (isReference) {
                         mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                    }
                    if (foundTypeReference) {
                         mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    break;
                case StandardNames.XS_ALTERNATIVE : // alternative
                    if (isReference) {
                         mutuallyExclusiveElementAndAttribute("alternative", "ref");
                    }
                    // Under XSD 1.0 the method returns at once, so children after the first
                    // alternative are not checked.
                    if (compiler.getLanguageVersion() == Configuration.XSD10) {
                        error("Conditional Type Assignment requires XML Schema 1.1 to be enabled");
                        return;
                    }
                    // Each new alternative checks the previous one, so every alternative but the
                    // last needs a test. With three alternatives where the second lacks a test,
                    // the error is raised on the second when the third is reached; a missing test
                    // on the last is never reported.
                    if (firstAlternative != null) {
                        TypeAlternative ta = firstAlternative.getTypeAlternative();
                        if (ta.getCondition() == null) {
                            firstAlternative.error("The test attribute is required on all alternatives except the last");
                        }
                    }
                    firstAlternative = (XSDAlternative)next;
                    break;
                // Any child not matched by the cases above is reported through illegalElement.
                default : illegalElement(next);
            }
        }
    }

    /**
     * Row N of stateTerms lists fingerprints, and the same position in stateTargets gives a state
     * number. The first fingerprint of state 0 appears in no other row, and every entry in state 3
     * leads back to state 3.
     */
    private static final int[] state0terms = {583, 625, 604, 593, 605, 628, 637};
    private static final int[] state0targets = {1,2,3,2,3,3,4};
    private static final int[] state1terms = {625, 604, 593, 605, 628, 637};
    private static final int[] state1targets = {2,3,2,3,3,4};
    private static final int[] state2terms = {604, 605, 628, 637};
    private static final int[] state2targets = {3,3,3,4};
    private static final int[] state3terms = {604, 605, 628};
    private static final int[] state3targets = {3,3,3};
    private static final int[] state4terms = {604, 605, 628, 637};
    private static final int[] state4targets = {3,3,3,4};
    private static final int[][] stateTerms = { state0terms, state1terms, state2terms, state3terms, state4terms };
    private static final int[][] stateTargets = { state0targets, state1targets, state2targets, state3targets, state4targets};

    /**
     * All five states of the tables count as final here.
     */
    protected boolean isFinalState(int state) {
        return state == 0 || state == 1 || state == 2 || state == 3 || state == 4;
    }


    /**
     * Do further validation once references are resolved
     * @param compiler Compiler being used to compile the schema
     * @throws SchemaException Problem in definition of element
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (isReference) {
            return;             // we've already got everything
        }

        // Holds the most recent alternative taken from the children. element is non-null past the
        // early return, because prepareAttributes builds a declaration or placeholder for every
        // non-reference.
        TypeAlternative finalAlternative = null;

        AxisIterator iter = iterateAxis((byte) 3);
        while(true) {
            NodeInfo next = (NodeInfo)iter.next();
            if (next==null) {
                break;
            }

            switch(next.getFingerprint()) {
                case StandardNames.XS_KEY : // key
                case StandardNames.XS_KEYREF : // keyref
                case StandardNames.XS_UNIQUE : // unique
                    // Identity constraints are added to the declaration in document order.
                    IdentityConstraint rule = ((XSDIdentityConstraint)next).getIdentityConstraint();
                    element.addIdentityConstraint(rule);
                    break;
                case StandardNames.XS_COMPLEX_TYPE : // complexType
                    UserDefinedType type = ((XSDComplexType)next).getComplexType();
                    // The reference uses the anonymous type's own fingerprint, with the child node
                    // as its location.
                    final TypeReference ref1 = new TypeReference(
                             type.getFingerprint(), element.getConfiguration(), (XSDComplexType)next);
                    // anonymous type: the reference points directly at it
                    ref1.setTarget(type);
                    element.setTypeReference(ref1);
                    // Marks the anonymous type as belonging to this element, using the name code
                    // from prepareAttributes.
                    type.setContainingDeclaration(elementNameCode, true);
                    break;
                case StandardNames.XS_SIMPLE_TYPE : // simpleType
                    type = ((XSDSimpleType)next).getSimpleTypeDefinition();
                    final TypeReference ref2 = new TypeReference(
                             type.getFingerprint(), element.getConfiguration(), (XSDSimpleType)next);
                    // anonymous type: the reference points directly at it
                    ref2.setTarget(type);
                    element.setTypeReference(ref2);
                    type.setContainingDeclaration(elementNameCode, true);
                    break;
                case StandardNames.XS_ALTERNATIVE : // alternative
                    finalAlternative = ((XSDAlternative)next).getTypeAlternative();
                    // Alternatives are appended to the declaration in document order.
                    element.addTypeAlternative(finalAlternative);
                    break;
                default     : // no action;
            }

            if (finalAlternative != null && finalAlternative.getCondition() != null) {
                // create an implicit final alternative that refers to the element's own type
                final SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
                finalAlternative = new TypeAlternative(config, null, null);
                final TypeReference ref = new TypeReference(element.getTypeFingerprint(), config, element);
                finalAlternative.setTypeReference(ref);
            }
        }
    }
}
