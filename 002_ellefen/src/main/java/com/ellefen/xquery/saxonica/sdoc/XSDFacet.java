/*
 * Reads a schema facet element's attributes and builds a Facet with Facet.makeFacet from the
 * element's local name, its value, the schema configuration and a namespace context. getFacet
 * returns that object, or null if prepareAttributes has not run or makeFacet failed.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.schema.Facet;

/**
	Class representing a facet
*/

public class XSDFacet extends AnnotationParent {

	private Facet facet = null;

    public XSDFacet() {
    }

	public void prepareAttributes() throws SchemaException {
		AttributeCollection atts = getAttributeList();
        String facetName = getLocalPart();
        // enumeration and pattern may not carry fixed, so only id and value are allowed for them.
        if (facetName.equals("enumeration") || facetName.equals("pattern")) {
		    allowAttributes(atts, new String[] {"id", "value"});
        } else {
		    allowAttributes(atts, new String[] {"fixed", "id", "value"});
        }
		String value = atts.getValue("", "value");
		if (value==null) {
		    missingAttribute("value");
		    // An empty value lets facet construction go ahead after the missing attribute is
		    // reported.
		    value = "";
		}
		try {
			facet = Facet.makeFacet(facetName,
                    value,
	                getSchema().getConfiguration(),
                    makeNamespaceContext());
        } catch (SchemaException err) {
            error(err.getMessage());
            // Returning here leaves facet null and skips the fixed and id handling.
            return;
        }
		String fixed = Whitespace.trim(atts.getValue("", "fixed"));
		boolean b = false;
		if (fixed!=null) {
			if (fixed.equals("true") || fixed.equals("1")) {
			    b = true;
            } else if (fixed.equals("false") || fixed.equals("0")) {
			    b = false;
            } else {
				// After this report b stays false, so the facet is marked not fixed.
				invalidAttributeValue("fixed", fixed, "Must be true(1) or false(0)");
            }
		}
		facet.setFixed(b);
		processId();
	}

	public Facet getFacet() {
		return facet;
	}

}
