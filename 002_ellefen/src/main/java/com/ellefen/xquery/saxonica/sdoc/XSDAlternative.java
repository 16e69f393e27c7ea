/*
 * Turns an xs:alternative schema element into a TypeAlternative that pairs an optional compiled
 * XPath test with a type reference. prepareAttributes builds the alternative from the test, type
 * and xpathDefaultNamespace attributes, so it must run before validate and postValidate, which
 * both read the alternative field. validate checks the child order against the state tables and
 * rejects an inline simpleType or complexType when a type attribute was also given. postValidate
 * then points the type reference at the inline type definition. The inner XPathStaticContext
 * resolves prefixes in the test through this element's in-scope namespaces.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.sxpath.IndependentContext;
import com.ellefen.xquery.saxon.sxpath.XPathEvaluator;
import com.ellefen.xquery.saxon.sxpath.XPathExpression;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.TypeAlternative;
import com.ellefen.xquery.saxonica.schema.TypeReference;
import com.ellefen.xquery.saxonica.schema.UserDefinedType;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
 * Handler for xsd:alternative elements
 */
public class XSDAlternative extends AnnotationParent {

    /**
     * Built by prepareAttributes and null until then; validate, postValidate and
     * getTypeAlternative all depend on it.
     */
    private TypeAlternative alternative = null;

    /**
     * Method to check the attributes
     */

    public void prepareAttributes() throws SchemaException {
    	AttributeCollection atts = getAttributeList();
    	allowAttributes(atts, new String[] {"id", "test", "type", "xpathDefaultNamespace"});
    	String nsForXPath = atts.getValue("", "xpathDefaultNamespace");
    	// An explicit attribute wins; otherwise the schema-level default is used, and the special
    	// values below are then mapped to real URIs.
    	if (nsForXPath == null) nsForXPath = getXSDSchema().getXPathDefaultNamespace();
        // ##defaultNamespace takes the URI bound to the empty prefix on this element, ##local
        // becomes the empty string, and any other value is kept as a literal URI.
        if (nsForXPath.equals("##defaultNamespace")) {
            nsForXPath = getURIForPrefix("", true);
        } else if (nsForXPath.equals("##targetNamespace")) {
            nsForXPath = getXSDSchema().getTargetNamespace();
        } else if (nsForXPath.equals("##local")) {
            nsForXPath = "";
        }
    	String test = atts.getValue("", "test");
    	XPathExpression exp = null;
    	// With no test attribute, exp stays null and the alternative carries no test expression.
    	if (test != null) {
            // The static context sees prefixes declared on this schema element and uses the
            // resolved namespace for unprefixed element names in the test.
            XPathStaticContext env = new XPathStaticContext(getConfiguration());
            env.setDefaultElementNamespace(nsForXPath);
            XPathEvaluator compiler = new XPathEvaluator(getSchema().getConfiguration());          
            try {
                compiler.setStaticContext(env);
                exp = compiler.createExpression(test);
            } catch (XPathException err) {
                // A syntax or static error is reported, and the test is replaced by false() so
                // that compilation can continue with an alternative that never selects its type.
                error(err.getMessage());
                try {
                    exp = compiler.createExpression("false()");
                } catch (XPathException err2) {
                    // no action
                }
            }
        }

        SchemaAwareConfiguration config = getSchema().getConfiguration();
        alternative = new TypeAlternative(config, exp, test);
        // The namespace context, default element namespace and base URI are stored next to the
        // compiled expression so the test is read in the context where it was written.
        alternative.setNamespaceContext(makeNamespaceContext());
        alternative.setDefaultElementNamespace(nsForXPath);
        alternative.setBaseURI(getBaseURI());
    	String type = atts.getValue("", "type");
		if (type != null) {
			try {
                // The type QName is resolved to a name fingerprint; the checks below only report
                // warnings or errors, and the reference is created in either case.
                int fp = getFingerprint(type, 0);
                // 634, 633: non-interoperable built-in types; 632, 630: types not usable for elements
                if (fp==634 || fp==633) {
                    warning("Type " + type + " is recognized by Saxon but is not interoperable");
                } else if (fp==632 || fp==630) {
                    error("Type " + type + " cannot be used as an element type");
                }
				alternative.setTypeReference(new TypeReference(fp, config, this));
			} catch (SchemaException err) {
				// An unresolvable QName is reported and no type reference is set.
				error(err.getMessage());
			}	            
        }

    	processId();
    }

    /**
    * Method to validate the element
    */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Child order is checked first against the state tables below; then each inline type child
        // is rejected if the type attribute already produced a reference.
        checkContentModel(stateTerms, stateTargets);
        // (byte) 3 selects the child axis
        AxisIterator kids = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) break;
            switch (child.getFingerprint()) {
                case StandardNames.XS_SIMPLE_TYPE: // xs:simpleType
                    // A type attribute and an inline type exclude each other, so either one alone
                    // passes but both together are reported.
                    if (alternative.getTypeReference() != null) mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    break;
                case StandardNames.XS_COMPLEX_TYPE: // xs:complexType
                    if (alternative.getTypeReference() != null) mutuallyExclusiveElementAndAttribute("complexType", "type");
                    break;
            }
        }
    }

    // content model: optional annotation (583), then optional simpleType (625) or complexType (593)
    private static final int[] state0terms = {583, 625, 593};
    /**
     * From state 0 an annotation leads to state 1 and a type leads to state 2; state 1 accepts
     * only a type; state 2 has no transitions, so nothing may follow an inline type.
     */
    private static final int[] state0targets = {1, 2, 2};
    private static final int[] state1terms = {625, 593};
    private static final int[] state1targets = {2, 2};
    private static final int[] state2terms = {};
    private static final int[] state2targets = {};

    /**
     * Both arrays are indexed by state number, and each term pairs with the target at the same
     * position in the matching row.
     */
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    /**
     * Every state is final, so the element may be empty, hold only an annotation, or end after its
     * inline type.
     */
    protected boolean isFinalState(int state) {
        return (state==0 || state==1 || state==2);
    }

     /**
     * Method called once a schema is compiled;
     * resolve the type reference from an inline type definition.
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Runs after the schema is compiled, when the inline type definitions exist; an inline
        // child replaces any reference set in prepareAttributes with one built from that child.
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        // (byte) 3 selects the child axis
        AxisIterator kids = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) break;
            TypeReference ref;
            switch (child.getFingerprint()) {
                case StandardNames.XS_SIMPLE_TYPE: // xs:simpleType
                    UserDefinedType udstype = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    ref = new TypeReference(udstype.getFingerprint(), config, ((XSDSimpleType)child));
                    // The reference is bound to the inline definition object itself, not only to
                    // its fingerprint.
                    ref.setTarget(udstype);
                    alternative.setTypeReference(ref);
                    break;
                case StandardNames.XS_COMPLEX_TYPE: // xs:complexType
                    UserDefinedType udctype = ((XSDComplexType)child).getComplexType();
                    ref = new TypeReference(udctype.getFingerprint(), config, ((XSDComplexType)child));
                    ref.setTarget(udctype);
                    alternative.setTypeReference(ref);
                    break;
            }
        }
    }

    /**
     * Returns null if prepareAttributes has not yet run.
     */
    public TypeAlternative getTypeAlternative() {
        return alternative;
    }

    /**
    * This class is used to provide a container for in-scope namespaces
    */

    private class XPathStaticContext extends IndependentContext {
        public XPathStaticContext(Configuration config) {
            super(config);
        }

        /**
        * Return the URI corresponding to a given prefix, using the context of the
        * alternative element
        */

         public String getURIForPrefix(String prefix) throws XPathException {
            // Prefixes are looked up in this schema element's namespace scope, so an undeclared
            // prefix in the test ends in the reported error and false() fallback in
            // prepareAttributes.
            String uri = XSDAlternative.this.getURIForPrefix(prefix, true);
            if (uri == null) {
                throw new XPathException("Prefix " + prefix + " has not been declared");
            }
            return uri;
        }
    }

}
