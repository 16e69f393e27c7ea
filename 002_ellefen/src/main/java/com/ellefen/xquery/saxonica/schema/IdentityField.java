package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.om.NamespaceResolver;

/**
 * An IdentityField corresponds to a field element within an key or keyref element
 */

public class IdentityField extends SchemaStructure {

    /**
     * Create an IdentityField
     * @param xpath the XPath expression defining the field
     */

    public IdentityField(String xpath) {
        // Only the text is stored. The compiled selection and namespace context stay null until
        // their setters are called, and IdentityConstraint.typeCheck needs the selection to be
        // set.
        setXPath(xpath);
    }

    /**
     * Get the XPath expression
     */

    public String getXPath() {
        return xpath;
    }

    /**
     * Get a Selection representing the compiled and constructed XPath expression
     */

    public Selection getSelection() {
        return selection;
    }

    /**
     * Set the XPath expression
     */

    public void setXPath(String xpath) {
        this.xpath = xpath;
    }

    /**
     * Set the compiled selection defined by this XPath expression
     */

    public void setSelection(Selection selection) {
        // This is set separately from the text, so nothing here keeps the selection consistent
        // with getXPath.
        this.selection = selection;
    }

    /**
     * Set the namespace context associated with this element of the schema document
     * @param context the namespace context
     */

    public void setNamespaceContext(NamespaceResolver context) {
        // This holds the prefix bindings in scope for the expression; IdentityConstraint.serialize
        // writes them out next to the xpath attribute.
        namespaceContext = context;
    }

    /**
     * Get the namespace context
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }


    /** The XPath expression */
    private String xpath;

    /** The Expression generated to evaluate the XPath expression */
    private Selection selection;

    /** The namespace context */
    private NamespaceResolver namespaceContext;


}
