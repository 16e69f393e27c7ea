/*
 * Handles an xs:restriction inside a simple type, writing everything it finds into the
 * SimpleTypeDefinition of the enclosing type. prepareAttributes resolves the base attribute into a
 * TypeReference. validate checks the children against a state table and requires exactly one of a
 * base attribute or a nested simpleType. postValidate then copies the nested type's reference, the
 * facets and any assertions from the child handlers into the shared definition, reading each
 * child's built object through getSimpleTypeDefinition, getFacet or getAssertion.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.sxpath.IndependentContext;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.Assertion;
import com.ellefen.xquery.saxonica.schema.AssertionFacet;
import com.ellefen.xquery.saxonica.schema.Facet;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.TypeReference;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
 * Handler for xs:restriction elements in a schema document
 */

public class XSDSimpleTypeRestriction extends SchemaElement {

    /**
     * The enclosing simple type's definition, looked up in prepareAttributes; this element has no
     * definition of its own.
     */
    private SimpleTypeDefinition typeDefinition = null;
    /**
     * True when a base attribute is present; validate uses it both to forbid a nested simpleType
     * alongside it and to require one of the two.
     */
    private boolean foundBase = false;

    public XSDSimpleTypeRestriction() {
    }

    public void prepareAttributes() throws SchemaException {

        typeDefinition = getContainingSimpleType();

        // process the schemaAttributes
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[] { "base", "id" });
        processId();

        String baseAtt = atts.getValue("", "base");
        foundBase = (baseAtt != null);

        if (foundBase) {
            int nameCode = -1;
            try {
                // If the base name does not resolve, the error is reported and no base reference
                // is set at all.
                nameCode = getFingerprint(baseAtt, 0); // test resolving the qname
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }

            // some built-in types are unusable or not portable as base types
            switch (nameCode) {
            case 632:
            case 630:
                error("Type " + baseAtt + " cannot be used as a base type");
                break;
            case 634:
            case 633:
                warning("Type " + baseAtt + " is recognized by Saxon but is not interoperable");
                break;
            default:
                break;
            }

            // The two error and warning cases above still fall through to here, so the base
            // reference is set whenever the name resolved.
            TypeReference baseRef = new TypeReference(nameCode, typeDefinition.getConfiguration(), this);
            typeDefinition.setBaseTypeReference(baseRef);
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);

        AxisIterator children = iterateAxis((byte) 3);
        boolean foundSimpleType = false;
        for (;;) {
            NodeInfo child = (NodeInfo) children.next();
            if (child == null) {
                break;
            }
            if (child.getFingerprint() == StandardNames.XS_SIMPLE_TYPE) {
                foundSimpleType = true;
                // A nested simpleType together with a base attribute is reported once and the scan
                // stops.
                if (foundBase) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "base");
                    return;
                }
            }
        }
        // With neither a base attribute nor a nested simpleType the restriction has nothing to
        // derive from.
        if (!foundBase && !foundSimpleType) {
            error("A restriction element must either have a 'base' attribute or contain a 'simpleType' definition");
        }
    }

    /**
     * From state 0 one term leads to state 3, one to state 2 and thirteen to state 1; states 1 and
     * 2 accept only those thirteen, landing in state 1, while state 3 also allows the state-2 term
     * once, giving an optional leading child, at most one of a second kind, then any number of the
     * rest.
     */
    private static final int[] state0terms = { 615, 599, 612, 625, 583, 617, 596, 609, 614, 606, 629, 608, 613, 626, 636 };
    private static final int[] state0targets = { 1, 1, 1, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    private static final int[] state1terms = { 615, 599, 612, 617, 596, 609, 614, 606, 629, 608, 613, 626, 636 };
    private static final int[] state1targets = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    private static final int[] state2terms = { 615, 599, 612, 617, 596, 609, 614, 606, 629, 608, 613, 626, 636 };
    private static final int[] state2targets = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    private static final int[] state3terms = { 615, 599, 612, 625, 617, 596, 609, 614, 606, 629, 608, 613, 626, 636 };
    private static final int[] state3targets = { 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    private static final int[][] stateTerms = { state0terms, state1terms, state2terms, state3terms };
    private static final int[][] stateTargets = { state0targets, state1targets, state2targets, state3targets };

    /**
     * Every state accepts, so even an empty restriction passes the content check; validate then
     * demands a base or nested simpleType instead.
     */
    protected boolean isFinalState(int state) {
        return (state == 0 || state == 1 || state == 2 || state == 3);
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator children = iterateAxis((byte) 3);
        for (;;) {
            NodeInfo child = (NodeInfo) children.next();
            if (child == null) {
                break;
            }
            // Without a containing definition there is nowhere to record children, so each child
            // is skipped.
            if (typeDefinition == null) {
                continue;
            }
            switch (child.getFingerprint()) {
            case StandardNames.XS_SIMPLE_TYPE: {
                // A nested simpleType sets the base to that type's fingerprint; the case where a
                // base attribute was also given has already been reported by validate.
                SimpleTypeDefinition base = ((XSDSimpleType) child).getSimpleTypeDefinition();

                TypeReference baseRef = new TypeReference(base.getFingerprint(), compiler.getConfiguration(), this);
                typeDefinition.setBaseTypeReference(baseRef);
                break;
            }
            // facets
            case StandardNames.XS_ENUMERATION:
            case StandardNames.XS_FRACTION_DIGITS:
            case StandardNames.XS_LENGTH:
            case StandardNames.XS_MAX_EXCLUSIVE:
            case StandardNames.XS_MAX_INCLUSIVE:
            case StandardNames.XS_MAX_LENGTH:
            case StandardNames.XS_MIN_EXCLUSIVE:
            case StandardNames.XS_MIN_INCLUSIVE:
            case StandardNames.XS_MIN_LENGTH:
            case StandardNames.XS_PATTERN:
            case StandardNames.XS_TOTAL_DIGITS:
            case StandardNames.XS_WHITE_SPACE: {
                Facet facet = ((XSDFacet) child).getFacet();
                // A facet handler that yields null adds nothing to the definition.
                if (facet != null) {
                    typeDefinition.addFacet(facet);
                }
                break;
            }
            case StandardNames.XS_ASSERT: {
                // Under XSD 1.0 the error is reported, but the assertion is still added as a facet
                // below.
                if (compiler.getLanguageVersion() == Configuration.XSD10) {
                    error("To use xs:assert, you must set xsdversion=1.1");
                }
                // include assertions for xsd11
                Assertion assertion = ((XSDAssert) child).getAssertion();
                Facet facet2 = new AssertionFacet(assertion);
                typeDefinition.addFacet(facet2);
                break;
            }
            default:
                break;
            }
        }
    }

    private class XPathStaticContext extends IndependentContext {
        public XPathStaticContext(Configuration config) {
            super(config);
        }

        /**
         * Get the namespace URI for a prefix, failing if the prefix has not been
         * declared.
         */

        public String getURIForPrefix(String prefix) throws XPathException {
            String uri = XSDSimpleTypeRestriction.this.getURIForPrefix(prefix, true);
            if (uri == null) {
                throw new XPathException("Prefix " + prefix + " has not been declared");
            }
            return uri;
        }
    }
}
