/*
 * Compiles the test of an xs:assert element into an Assertion holding the XPath expression, an
 * optional value variable, the source text, the namespace context, the default element namespace
 * and the base URI. The expression's default element namespace comes from xpathDefaultNamespace or
 * the schema default, and its prefixes resolve through the inner XPathStaticContext against this
 * element's in-scope namespaces. A missing or uncompilable test is reported and replaced, so an
 * Assertion is still built.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.sxpath.IndependentContext;
import com.ellefen.xquery.saxon.sxpath.XPathEvaluator;
import com.ellefen.xquery.saxon.sxpath.XPathExpression;
import com.ellefen.xquery.saxon.sxpath.XPathVariable;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.Assertion;

/**
 * Handler for a assert element in a schema
 */
public class XSDAssert extends AnnotationParent {

    /**
     * Set by prepareAttributes; getAssertion returns null before that.
     */
    private Assertion assertion = null;

    /**
     * Method to check the attributes
     */

    public void prepareAttributes() throws SchemaException {
    	AttributeCollection atts = getAttributeList();
    	allowAttributes(atts, new String[] {"id", "test", "xpathDefaultNamespace"});
    	String nsForXPath = atts.getValue("", "xpathDefaultNamespace");
    	if (nsForXPath == null) nsForXPath = getXSDSchema().getXPathDefaultNamespace();
        // ##defaultNamespace uses the empty-prefix binding, ##targetNamespace the schema's target
        // namespace and ##local the empty string; other values stay as given.
        if (nsForXPath.equals("##defaultNamespace")) {
            nsForXPath = getURIForPrefix("", true);
        } else if (nsForXPath.equals("##targetNamespace")) {
            nsForXPath = getXSDSchema().getTargetNamespace();
        } else if (nsForXPath.equals("##local")) {
            nsForXPath = "";
        }
    	String test = atts.getValue("", "test");
        if (test==null) {
            missingAttribute("test");
            // After the missing attribute is reported, the test "." is used so compilation can
            // continue.
            test = ".";
        }

        // Create a static context for analyzing the expression.
        // For assertions within a simple type or simple content, declare a variable named "value".
        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        env.setDefaultElementNamespace(nsForXPath);
        XPathVariable var = null;
        boolean inSimpleType = false;
        // Walks up through the ancestors and stops at the first xs:simpleType or xs:simpleContent,
        // so an assert nested anywhere beneath one gets the value variable.
        NodeInfo node = this;
        while (true) {
            node = node.getParent();
            if (node == null) {
                break;
            }
            if (node instanceof XSDSimpleType || node instanceof XSDSimpleContent) {
                inSimpleType = true;
                break;
            }
        }
        if (inSimpleType) {
            // Declared before compiling so that references to $value in the test can resolve;
            // outside simple types var stays null.
            var = env.declareVariable("", "value");
        }

        XPathEvaluator compiler = new XPathEvaluator(getSchema().getConfiguration());
        XPathExpression exp;
        try {
            compiler.setStaticContext(env);
            exp =  compiler.createExpression(test);
        } catch (XPathException err) {
            // The error is reported and false() is compiled instead; that expression needs no
            // context, so a failure to compile it is treated as an internal failure.
            error(err.getMessage());
            try {
                exp =  compiler.createExpression("false()");
            } catch (XPathException err2) {
                throw new AssertionError(err2.getMessage());
            }
        }
        assertion = new Assertion(getSchema().getConfiguration(), exp, var, test);
        assertion.setNamespaceContext(makeNamespaceContext());
        assertion.setDefaultElementNamespace(nsForXPath);
        assertion.setBaseURI(getBaseURI());
    	processId();
    }

    public Assertion getAssertion() {
        return assertion;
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
        * assertion element
        */

         public String getURIForPrefix(String prefix) throws XPathException {
            // An undeclared prefix raises XPathException, which sends the test to the reported
            // error and false() fallback in prepareAttributes.
            String uri = XSDAssert.this.getURIForPrefix(prefix, true);
            if (uri == null) {
                throw new XPathException("Prefix " + prefix + " has not been declared");
            }
            return uri;
        }
    }
}
