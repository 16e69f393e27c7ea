/*
 * Parses the xpath attribute of an identity-constraint field or selector element with
 * SelectionParser. The result goes into an IdentityField or an IdentitySelector, chosen by whether
 * the local name is field. The inner XPathStaticContext resolves prefixes through this element's
 * namespaces during parsing. After prepareAttributes runs, the matching getter returns the built
 * object and the other returns null.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.Literal;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.pattern.NodeTest;
import com.ellefen.xquery.saxon.sxpath.IndependentContext;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.IdentityField;
import com.ellefen.xquery.saxonica.schema.IdentitySelector;
import com.ellefen.xquery.saxonica.schema.PathSelection;
import com.ellefen.xquery.saxonica.schema.SchemaStructure;
import com.ellefen.xquery.saxonica.schema.Selection;

/**
	Class representing an xs:field or xs:selector definition (within a key, keyref, or unique constraint)
*/

public class XSDFieldOrSelector extends AnnotationParent {

	private SchemaStructure fieldOrSelector = null;

    public XSDFieldOrSelector() {
    }


	public void prepareAttributes() throws SchemaException {
        boolean isField = getLocalPart().equals("field");
		AttributeCollection atts = getAttributeList();
		allowAttributes(atts, new String[] {"id", "xpath"});
		String xpath = atts.getValue("", "xpath");
        if (xpath==null) {
            missingAttribute("xpath");
            // A default of "." lets parsing and object construction continue after the missing
            // attribute is reported.
            xpath = ".";
        }
        XPathStaticContext env =
                    new XPathStaticContext(getConfiguration());
		Selection sel;
        try {
        	sel = new SelectionParser().parseSelector(xpath, env, isField);
        } catch (XPathException err) {
        	error(err.getMessage());
        	// On a parse error the fallback is a PathSelection with no node tests and an
        	// empty-sequence expression, so the field or selector is still built with a non-null
        	// selection.
        	sel = new PathSelection(new NodeTest[0],
        		false, null, Literal.makeEmptySequence());
        }
        processId();
        // Both branches store the original xpath text, the parsed selection and a namespace
        // context taken from this element.
        if (isField) {
            fieldOrSelector = new IdentityField(xpath);
            ((IdentityField)fieldOrSelector).setSelection(sel);
            ((IdentityField)fieldOrSelector).setNamespaceContext(makeNamespaceContext());
        } else {
            fieldOrSelector = new IdentitySelector(xpath);
            ((IdentitySelector)fieldOrSelector).setSelection(sel);
            ((IdentitySelector)fieldOrSelector).setNamespaceContext(makeNamespaceContext());
        }
	}

	public IdentityField getIdentityField() {
		if (fieldOrSelector instanceof IdentityField) {
		    return (IdentityField)fieldOrSelector;
        } else {
            return null;
        }
	}

	public IdentitySelector getIdentitySelector() {
		if (fieldOrSelector instanceof IdentitySelector) {
		    return (IdentitySelector)fieldOrSelector;
        } else {
            return null;
        }
	}

    /////////////////////////////////////////////////////////////////////////
    // Private class to supply the static context for parsing XPath expressions
    /////////////////////////////////////////////////////////////////////////

    private class XPathStaticContext extends IndependentContext {
        public XPathStaticContext(Configuration config) {
            super(config);
        }
        /**
         * Asks the enclosing element to resolve the prefix, passing true, and throws when it is
         * undeclared, so an unknown prefix becomes an XPathException instead of a null URI.
         */
        public String getURIForPrefix(String prefix) throws XPathException {
        	String uri = XSDFieldOrSelector.this.getURIForPrefix(prefix, true);
        	if (uri==null) {
        		throw new XPathException("Prefix " + prefix + " has not been declared");
        	}
        	return uri;
        }
    }
}
