/*
 * Builds an ElementWildcard from an xs:any element. It sets the wildcard's locator and
 * configuration, then translates the namespace, minOccurs, maxOccurs and processContents
 * attributes into the wildcard's namespace constraint, occurrence limits and processing mode,
 * reporting invalid values through error. XSDAnyAttribute reuses the namespace keyword constants
 * and isProcessName defined here, and getWildcard returns null until prepareAttributes has run.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.ElementWildcard;

import java.util.StringTokenizer;

public class XSDAny extends AnnotationParent {

    private ElementWildcard wildcard = null;

    /**
     * Reserved namespace-list keywords; the ## marker sets them apart from real URIs, and any
     * other token containing ## is rejected below.
     */
    protected final static String NAMESPACE_ANY = "##any";
    protected final static String NAMESPACE_LOCAL = "##local";
    protected final static String NAMESPACE_OTHER = "##other";
    protected final static String NAMESPACE_TARGET = "##targetNamespace";

    /**
     * Method to check the attributes
     */

    public void prepareAttributes() throws SchemaException {

        wildcard = new ElementWildcard();
        wildcard.setLocator(this);
        wildcard.setConfiguration(getSchema().getConfiguration());

        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[] {
                                "id",
                                "maxOccurs",
                                "minOccurs",
                                "namespace",
                                "processContents"});

    	String namespace = atts.getValue("", "namespace");
    	if (namespace != null) {
            // The list is split on XML whitespace; an attribute that is present but blank gives
            // zero tokens, which allows no namespace at all.
            StringTokenizer st = new StringTokenizer(namespace, " \t\n\r", false);
            int total = st.countTokens();
            if (total==0) {
                wildcard.getWildcard().setNoNamespacesAllowed();
            } else {
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    // ##any and ##other may only stand alone; for namespace="##any urn:a" total is
                    // 2, so the error is reported and the method returns without reading the
                    // occurrence limits, processContents or id.
                    if (total > 1 && (NAMESPACE_ANY.equals(s) || NAMESPACE_OTHER.equals(s))) {
                        error(s + " is not valid when multiple namespaces are listed.");
                        return;
                    }
                    // For example, "##targetNamespace ##local" adds the target namespace and the
                    // empty no-namespace URI as two allowed entries.
                    if (s.equals(NAMESPACE_TARGET)) {
                        wildcard.getWildcard().addAllowedNamespace(getXSDSchema().getTargetNamespace());
                    } else if (s.equals(NAMESPACE_LOCAL)) {
                        wildcard.getWildcard().addAllowedNamespace("");
                    } else if (s.equals(NAMESPACE_OTHER)) {
                        // ##other excludes the target namespace instead of listing allowed ones.
                        wildcard.getWildcard().setDisallowedNamespace(getXSDSchema().getTargetNamespace());
                    } else if (s.equals(NAMESPACE_ANY)) {
                        // no action
                    } else if (s.indexOf("##")>=0) {
                        error("Invalid namespace URI " + Err.wrap(s));
                    } else {
                        wildcard.getWildcard().addAllowedNamespace(s);
                    }
                }
            }
        }


        String maxo = atts.getValue("", "maxOccurs");
    	if (maxo != null) {
            int max = processMaxOccurs(maxo);
            wildcard.setMaxOccurs(max);
        }
    	String mino = atts.getValue("", "minOccurs");
    	if (mino != null) {
            int min = processMinOccurs(mino);
            wildcard.setMinOccurs(min);
        }
        // The check runs after both limits are set, so it also sees the values of any attribute
        // left out; a maximum of -1 skips the comparison, while minOccurs=3 with maxOccurs=2 is
        // reported.
        int max = wildcard.getMaxOccurs();
        if (max != -1 && wildcard.getMinOccurs() > max) {
            error("maxOccurs must not be less than minOccurs");
        }
    	String processName = atts.getValue("", "processContents");
    	if (processName != null) {
            if (isProcessName(processName)) {
                wildcard.getWildcard().setProcessContents(processName);
            } else {
                invalidAttributeValue("processContents", processName, null);
            }
        }

        processId();
    }

    public ElementWildcard getWildcard() {
        return wildcard;
    }

    /**
     * Exact, case-sensitive match against the three permitted processContents values.
     */
    protected static boolean isProcessName(String s) {
        return ("lax".equals(s) || "skip".equals(s) || "strict".equals(s));
    }

}
