/*
 * Builds an AttributeWildcard from an xs:anyAttribute element, using the same namespace-list
 * parsing as XSDAny along with its shared keyword constants and processContents check. Unlike
 * XSDAny, it accepts no occurrence attributes and sets no configuration on the wildcard.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.AttributeWildcard;

import java.util.StringTokenizer;

/**
 * An anyAttribute element in the schema
 */
public class XSDAnyAttribute extends AnnotationParent {

    /**
     * Created at the start of prepareAttributes; getWildcard returns null before that.
     */
    private AttributeWildcard wildcard = null;

    /**
     * Method to check the attributes
     */

    public void prepareAttributes() throws SchemaException {

        wildcard = new AttributeWildcard();
        wildcard.setLocator(this);

        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[] {
                                "id",
                                "namespace",
                                "processContents"});


    	String namespace = atts.getValue("", "namespace");
    	if (namespace != null) {
            // Tokens are whitespace-separated; a present but blank attribute yields zero tokens
            // and so allows no namespace, while an absent attribute leaves the wildcard as
            // constructed.
            StringTokenizer st = new StringTokenizer(namespace, " \t\n\r", false);
            int total = st.countTokens();
            if (total==0) {
                wildcard.getWildcard().setNoNamespacesAllowed();
            } else {
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    // A second token alongside ##any or ##other is an error, and the early return
                    // skips processContents and the id.
                    if (total > 1 && (XSDAny.NAMESPACE_ANY.equals(s) || XSDAny.NAMESPACE_OTHER.equals(s))) {
                        error(s + " is not valid when multiple namespaces are listed.");
                        return;
                    }
                    if (s.equals(XSDAny.NAMESPACE_TARGET)) {
                        wildcard.getWildcard().addAllowedNamespace(getXSDSchema().getTargetNamespace());
                    } else if (s.equals(XSDAny.NAMESPACE_LOCAL)) {
                        wildcard.getWildcard().addAllowedNamespace("");
                    } else if (s.equals(XSDAny.NAMESPACE_OTHER)) {
                        wildcard.getWildcard().setDisallowedNamespace(getXSDSchema().getTargetNamespace());
                    } else if (s.equals(XSDAny.NAMESPACE_ANY)) {
                        // no action
                    } else if (s.indexOf("##")>=0) {
                        // Tokens that contain ## but match none of the four keywords, such as
                        // ##foo, are reported instead of being added as URIs.
                        error("Invalid namespace URI " + Err.wrap(s));
                    } else {
                        wildcard.getWildcard().addAllowedNamespace(s);
                    }
                }
            }
        }

    	String processName = atts.getValue("", "processContents");
    	if (processName != null) {
            // Any value other than lax, skip or strict is reported as invalid, and the wildcard
            // keeps its existing processing mode.
            if (XSDAny.isProcessName(processName)) {
                wildcard.getWildcard().setProcessContents(processName);
            } else {
                invalidAttributeValue("processContents", processName, null);
            }
        }

        processId();
    }

    public AttributeWildcard getWildcard() {
        return wildcard;
    }

}
