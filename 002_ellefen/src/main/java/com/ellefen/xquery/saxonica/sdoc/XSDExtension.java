/*
 * Compiles an xs:extension node into the enclosing user complex type. prepareAttributes finds that
 * type, marks its derivation method as extension and attaches a reference to the base type.
 * validate checks the children against state tables and, inside simple content, rejects
 * compositors. postValidate copies attribute uses, attribute groups, wildcards, the content
 * particle and assertions from the children onto the type. If the containing type cannot be found,
 * complexType stays null and postValidate does nothing.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.Assertion;
import com.ellefen.xquery.saxonica.schema.AttributeGroupReference;
import com.ellefen.xquery.saxonica.schema.AttributeUse;
import com.ellefen.xquery.saxonica.schema.AttributeWildcard;
import com.ellefen.xquery.saxonica.schema.ModelGroupParticle;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.TypeReference;
import com.ellefen.xquery.saxonica.schema.UserComplexType;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
  * An xs:extension element in the schema tree
  */

public class XSDExtension extends SchemaElement {

    /**
     * Set in prepareAttributes from the containing complex type; null if that lookup failed, which
     * postValidate checks.
     */
    private UserComplexType complexType = null;
    /**
     * True when the parent node is an XSDSimpleContent; validate uses it to forbid compositors.
     */
    private boolean isSimpleContent;

    /**
     * Handle attributes of this element node during the prepareAttributes phase
     * @throws SchemaException
     */

    public void prepareAttributes() throws SchemaException {
        try {
            complexType = getContainingComplexType();
        } catch (SchemaException err) {
            // The locator is set to this node so the error points at the xs:extension element;
            // returning leaves complexType null.
            err.setLocator(this);
            error(err);
            return;
        }

        isSimpleContent = getParent() instanceof XSDSimpleContent;

        // Recorded before the attributes are checked, so it is set even when base is missing.
        complexType.setDerivationMethodName("extension");

        final AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"base", "id"});

        final String base = atts.getValue("", "base");
        if (base != null) {
            int baseRef;
            try {
                // A base QName that fails to resolve is reported, and the method returns without
                // setting a base reference or processing the id.
                baseRef = getFingerprint(base, 0);
            } catch(SchemaException err) {
                error(err.getMessage());
                return;
            }
            // The same four fingerprints as for an element's type draw a warning or an error;
            // either way the base reference is still set.
            if (baseRef == 634 || baseRef == 633) {
                warning("Type " + base + " is recognized by Saxon but is not interoperable");
            } else if(baseRef == 632 || baseRef == 630) {
                error("Type " + base + " cannot be used as a base type");
            }
            final TypeReference reference = new TypeReference(
                         baseRef, complexType.getConfiguration(), this);

            complexType.setBaseTypeReference(reference);
        } else {
            // A missing base also returns before processId, so the id is not processed.
            missingAttribute("base");
            return;
        }

        processId();
    }

    /**
     * Validate this element
     * @param compiler the schema compiler
     * @throws SchemaException Problem in definition of element
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The content check runs for every extension; the compositor scan below runs only for
        // simple content.
        checkContentModel(stateTerms, stateTargets);
        if (isSimpleContent) {
            AxisIterator iter = iterateAxis((byte) 3);
            while(true) {
                NodeInfo next = (NodeInfo)iter.next();
                if (next==null) {
                    break;
                }

                int nodeType = next.getFingerprint();

                switch(nodeType) {
                    case 582 : // all
                    case 589 : // choice
                    case 600 : // group
                    case 623 : // sequence
                        final String name = next.getLocalPart();
                        // The article follows the name: all gives "An" and any other compositor
                        // "A", so choice yields "A" followed by the wrapped name.
                        error((name.equals("all") ? "An" : "A") + ' ' +
                                    Err.wrap(name, 1) +
                                    " compositor cannot appear in simple content");
                        // Returns after the first compositor, so only one such error is reported.
                        return;
                    default     : // no action;
                }
            }
        }
    }

    /**
     * Same layout as the element tables: row N of stateTerms pairs each fingerprint with the state
     * at the same position in stateTargets. The compositors named in validate (all, choice, group,
     * sequence) lead to state 1 from states 0 and 5, and state 5 is state 0 without its fourth
     * fingerprint, which only state 0 accepts.
     */
    private static final int[] state0terms = {589, 623, 636, 583, 588, 585, 582, 587, 600};
    private static final int[] state0targets = {1,1,2,5,4,3,1,4,1};
    private static final int[] state1terms = {636, 585, 587, 588};
    private static final int[] state1targets = {2,3,4,4};
    private static final int[] state2terms = {636};
    private static final int[] state2targets = {2};
    private static final int[] state3terms = {636};
    private static final int[] state3targets = {2};
    private static final int[] state4terms = {636, 585, 587, 588};
    private static final int[] state4targets = {2,3,4,4};
    private static final int[] state5terms = {589, 623, 636, 588, 585, 582, 587, 600};
    private static final int[] state5targets = {1,1,2,4,3,1,4,1};
    private static final int[][] stateTerms = { state0terms, state1terms, state2terms, state3terms, state4terms, state5terms };
    private static final int[][] stateTargets = { state0targets, state1targets, state2targets, state3targets, state4targets, state5targets};

    protected boolean isFinalState(int state) {
        return true;  // every state is final
    }


    /**
     * Do further validation once references are resolved
     * @param compiler Compiler being used to compile the schema
     * @throws SchemaException Problem in definition of element
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Nothing is attached when prepareAttributes could not find the containing type.
        if (complexType==null) {
            return;
        }

        AxisIterator iter = iterateAxis((byte) 3);
        while(true) {
            NodeInfo next = (NodeInfo)iter.next();
            if (next==null) {
                break;
            }

            switch(next.getFingerprint()) {
                case StandardNames.XS_ANY_ATTRIBUTE : // anyAttribute
                    final AttributeWildcard wc = ((XSDAnyAttribute)next).getWildcard();
                    complexType.setAnyAttribute(wc);
                    break;
                case StandardNames.XS_ATTRIBUTE : // attribute
                    final AttributeUse use = ((XSDAttribute)next).getAttributeUse();
                    // Attribute uses, and the attribute group references below, are appended to
                    // the type in document order.
                    complexType.addAttributeUse(use);
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP : // attributeGroup
                    final AttributeGroupReference ref = ((XSDAttributeGroup)next).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(ref);
                    break;
                case StandardNames.XS_ALL : // all
                case StandardNames.XS_CHOICE : // choice
                case StandardNames.XS_SEQUENCE : // sequence
                    // Explicit compositors and a group reference both supply the type's content
                    // particle through setParticle.
                    final ModelGroupParticle p = ((XSDCompositor)next).getModelGroupParticle();
                    complexType.setParticle(p);
                    break;
                case StandardNames.XS_GROUP : // group
                    ModelGroupParticle particle = ((XSDGroup)next).getGroupReference();
                    complexType.setParticle(particle);
                    break;
                case StandardNames.XS_ASSERT : // assert
                    Assertion assertion = ((XSDAssert)next).getAssertion();
                    // Assertions are appended in document order; children of any other kind are
                    // ignored in this pass.
                    complexType.addAssertion(assertion);
                    break;
                default :
                     // no action
            }
        }
    }
}
