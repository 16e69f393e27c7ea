/*
 * Builds a complex type with simple content that is derived by restriction. prepareAttributes
 * marks the enclosing complex type as a restriction, creates an anonymous simple type to be its
 * content type, and records the base type named by the base attribute. validate checks the order
 * of the children against the state tables and, when there is no simpleType child, bases the
 * content type on that base. postValidate passes attributes, attribute groups, the wildcard and
 * assertions to the complex type, and facets to the anonymous simple type. The later two methods
 * read the fields that prepareAttributes sets.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.Assertion;
import com.ellefen.xquery.saxonica.schema.AttributeGroupReference;
import com.ellefen.xquery.saxonica.schema.AttributeUse;
import com.ellefen.xquery.saxonica.schema.AttributeWildcard;
import com.ellefen.xquery.saxonica.schema.Facet;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.TypeReference;
import com.ellefen.xquery.saxonica.schema.UserComplexType;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
* xsd:restriction element within xsd:simpleContent
*/

public class XSDSimpleContentRestriction extends SchemaElement {

    /**
     * The enclosing complex type; it stays null if none can be found, which ends prepareAttributes
     * early.
     */
    private UserComplexType complexType = null;
    /**
     * Anonymous content type that collects the facets; its base is set either in validate or in
     * postValidate.
     */
    private SimpleTypeDefinition simpleTypeDef = null;

    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();

        try {
            // If no containing complex type is found, the error is reported with this element as
            // its location and nothing else is set up.
            complexType = getContainingComplexType();
        } catch (SchemaException err) {
            err.setLocator(this);
            error(err);
            return;
        }
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);

        // Set up an anonymous simple type to act as the content type
        simpleTypeDef = new SimpleTypeDefinition((SchemaAwareConfiguration)getConfiguration());
        simpleTypeDef.setLocator(this);
        simpleTypeDef.setIsSimpleContent(true);
        simpleTypeDef.setDerivationMethod(1);
        // The anonymous type is registered in the schema before the base is read, so it exists
        // even when the base attribute is missing or cannot be resolved.
        int anon = allocateAnonymousTypeCode();
        simpleTypeDef.setNameCode(anon);
        schema.addSimpleType(simpleTypeDef);
        // The reference keeps only the low 20 bits of the name code; for example 0x00312345
        // becomes 0x12345. Its target is set directly to the new simple type.
        TypeReference ct = new TypeReference(anon & 0xfffff, (SchemaAwareConfiguration)getConfiguration(), this);
        ct.setTarget(simpleTypeDef);
        complexType.setSimpleContentTypeReference(ct);

        AttributeCollection atts = getAttributeList();

        processId();

        allowAttributes(atts, new String[]{"base", "id"});
        String baseType = atts.getValue("", "base");
        if (baseType == null) {
            missingAttribute("base");
        } else {
            int baseCode;
            try {
                // The base QName is turned into a fingerprint; a name that cannot be resolved is
                // reported and no base type is recorded.
                baseCode = getFingerprint(baseType, 0);
            } catch (SchemaException e) {
                error(e.getMessage());
                return;
            }
            // Some base types are accepted with a warning, others are rejected
            if (baseCode == 634) {
                warning("Type " + baseType + " is recognized by Saxon but is not interoperable");
            } else if (baseCode == 633) {
                warning("Type " + baseType + " is recognized by Saxon but is not interoperable");
            } else if (baseCode == 632 ||
                     baseCode == 630) {
                error("Type " + baseType + " cannot be used as a base type");
            }
            // The reference is recorded even after one of the errors above, so later steps still
            // find a base fingerprint.
            TypeReference bt = new TypeReference(baseCode, (SchemaAwareConfiguration)getConfiguration(), this);
            // If we derive by restriction, the base type of the derived complex type is the named type
            // that appeared as the base attribute.
            complexType.setBaseTypeReference(bt);
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);

        // Here a simpleType child is detected by local name alone, not by fingerprint.
        boolean simpleType = false;
        // axis 3: child elements
        AxisIterator children = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo)children.next();
            if (child == null) {
                break;
            }
            if ("simpleType".equals(child.getLocalPart())) {
                simpleType = true;
            }
        }
        if (!simpleType) {
            // if there is no simpleType child, the base type acts as the content type
            TypeReference ct = new TypeReference(
                    complexType.getBaseTypeFingerprint(), (SchemaAwareConfiguration)getConfiguration(), this);
            // The content type refers by fingerprint to the complex type's base, which
            // prepareAttributes took from the base attribute.
            simpleTypeDef.setBaseTypeReference(ct);
        }
    }

    /**
    * Final states: every state is final.
    */

    protected boolean isFinalState(int state) {
        // Every state accepts the end of the content, so an element with no children at all passes
        // the check.
        return true;
    }

    /*=========================
      annotation?, simpleType?, facets*,
      (attribute | attributeGroup)*, anyAttribute?, assert*
    =========================*/

    private static final int[] state0terms
            = {636, 615, 599, 612, 625, 583, 617, 596, 609, 588, 614, 606, 585, 629, 608,
               587, 613, 626};
    /**
     * Read these targets pairwise with state0terms. The fifth term, 625, leads to state 5 and the
     * sixth, 583, to state 6. State 5 accepts neither of them again, and state 6 still accepts 625
     * but not 583.
     */
    private static final int[] state0targets
            = {1, 2, 2, 2, 5, 6, 2, 2, 2, 4, 2, 2, 3, 2, 2, 4, 2, 2};

    private static final int[] state1terms
            = {636};
    /**
     * In state 1 only 636 is accepted, and it loops back to state 1, so nothing else may follow.
     */
    private static final int[] state1targets
            = {1};

    private static final int[] state2terms
            = {636, 615, 599, 612, 617, 596, 609, 588, 614, 606, 585, 629, 608, 587, 613,
               626};
    private static final int[] state2targets
            = {1, 2, 2, 2, 2, 2, 2, 4, 2, 2, 3, 2, 2, 4, 2, 2};

    private static final int[] state3terms
            = {636};
    /**
     * State 3, entered on 585, likewise allows only 636; after 585 the only child that may follow
     * is 636.
     */
    private static final int[] state3targets
            = {1};

    private static final int[] state4terms
            = {636, 585, 587, 588};
    /**
     * State 4, entered on 587 or 588, loops on either of them, moves to state 3 on 585 and to
     * state 1 on 636.
     */
    private static final int[] state4targets
            = {1, 3, 4, 4};

    private static final int[] state5terms
            = {636, 615, 599, 612, 617, 596, 609, 588, 614, 606, 585, 629, 608, 587, 613,
               626};
    /**
     * These arrays match those of state 2, so after 625 the same terms are accepted as after any
     * term that leads to state 2.
     */
    private static final int[] state5targets
            = {1, 2, 2, 2, 2, 2, 2, 4, 2, 2, 3, 2, 2, 4, 2, 2};

    private static final int[] state6terms
            = {636, 615, 599, 612, 625, 617, 596, 609, 588, 614, 606, 585, 629, 608, 587,
               613, 626};
    private static final int[] state6targets
            = {1, 2, 2, 2, 5, 2, 2, 2, 4, 2, 2, 3, 2, 2, 4, 2, 2};


    /**
     * Transition table: the child element fingerprints accepted in each state
     */

    private static final int[][]
        stateTerms = {state0terms, state1terms, state2terms, state3terms,
                      state4terms, state5terms, state6terms};

    /**
     * Transition table: the target state for each accepted child element
     */

    private static final int[][]
        stateTargets = {state0targets, state1targets, state2targets, state3targets,
                      state4targets, state5targets, state6targets};


    /**
     * Children are handled by fingerprint in document order. A simpleType child is the case in
     * which validate set no base, so it supplies the base here.
     */
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator children = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo)children.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {
                case StandardNames.XS_ANNOTATION:   // annotation
                    break;
                case StandardNames.XS_SIMPLE_TYPE:   // simpleType
                    SimpleTypeDefinition st = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    TypeReference ct = new TypeReference(
                            st.getFingerprint(), (SchemaAwareConfiguration)getConfiguration(), this);
                    // The content type's base becomes a reference by fingerprint to the nested
                    // simple type.
                    simpleTypeDef.setBaseTypeReference(ct);
                    break;
                case StandardNames.XS_ATTRIBUTE:   // attribute
                    AttributeUse au = ((XSDAttribute)child).getAttributeUse();
                    complexType.addAttributeUse(au);
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:   // attributeGroup
                    AttributeGroupReference agr = ((XSDAttributeGroup)child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(agr);
                    break;
                case StandardNames.XS_ANY_ATTRIBUTE:   // anyAttribute
                    AttributeWildcard aw = ((XSDAnyAttribute)child).getWildcard();
                    complexType.setAnyAttribute(aw);
                    break;
                case StandardNames.XS_ASSERT:   // assert
                    Assertion astn = ((XSDAssert)child).getAssertion();
                    complexType.addAssertion(astn);
                    break;
                default:
                    // Any other child is used only if its local name is a facet name; it is then
                    // added to the anonymous content type, and all other children are ignored.
                    if (Facet.isFacetName(child.getLocalPart())) {
                        // simpleTypeDef is null only when prepareAttributes returned before
                        // creating it, and in that case facets are dropped.
                        if (simpleTypeDef != null) {
                            simpleTypeDef.addFacet(((XSDFacet)child).getFacet());
                        }
                    }
            }
        }
    }


}
