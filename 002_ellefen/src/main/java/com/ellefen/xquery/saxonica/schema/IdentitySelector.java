package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.type.SchemaException;

/**
 * An IdentitySelector corresponds to a selector element within an identity constraint
 */

public class IdentitySelector extends SchemaStructure {

    /**
     * Create an IdentitySelector
     * @param xpath the XPath expression defining the selector
     */

    public IdentitySelector(String xpath) throws SchemaException {
        // Only the text is stored. The compiled selection and namespace context stay null until
        // their setters are called.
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

    public void setXPath(String xpath) throws SchemaException {
        // The text is stored as given; no parsing or checking happens here.
        this.xpath = xpath;
    }

    /**
     * Set the compiled selection defined by this XPath expression
     */

    public void setSelection(Selection selection) {
        // This is set separately from the text. IdentityConstraint.typeCheck reads it and fails if
        // it was never set.
        this.selection = selection;
    }

    /**
     * Set the namespace context associated with this element of the schema document
     * @param context the namespace context
     */

    public void setNamespaceContext(NamespaceResolver context) {
        // This holds the prefix bindings in scope for the selector; IdentityConstraint.serialize
        // writes them out with the selector's xpath attribute.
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
