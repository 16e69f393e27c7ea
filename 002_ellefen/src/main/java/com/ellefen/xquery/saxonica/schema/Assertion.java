package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.sxpath.XPathExpression;
import com.ellefen.xquery.saxon.sxpath.XPathVariable;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * An Assertion imposes a rule, expressed as an XPath condition,
 * that a type must satisfy
 */

public class Assertion extends SchemaStructure implements SerializableSchemaComponent {
    
    private XPathExpression condition;
    private XPathVariable valueVariable;
    private String conditionText;
    private NamespaceResolver namespaceContext;
    private String baseURI;
    private String defaultNamespace;

    /**
     * Create a Assertion object
     * @param config the configuration
     * @param condition the XPath expression representing the actual assertion
     * @param value the variable $value used within the assertion
     *              to represent the value of the content of the element
     * @param conditionText string representation of the assertion
     */

    public Assertion(SchemaAwareConfiguration config, XPathExpression condition, XPathVariable value, String conditionText) {
        // value may be null when the condition does not refer to the value variable.
        setConfiguration(config);
        this.condition = condition;
        valueVariable = value;
        this.conditionText = conditionText;
    }

    /**
     * Get the condition for evaluating an assertion
     * @return the boolean expression
     */

    public XPathExpression getCondition() {
        return condition;
    }

    /**
     * Get the value variable used in the condition
     * @return the variable representing the value, if it is used in the condition, or null otherwise
     */

    public XPathVariable getValueVariable() {
        return valueVariable;
    }

    /**
     * Get the assertion condition in string form
     * @return the condition
     */

    public String getConditionText() {
        return conditionText;
    }

    public void setDefaultElementNamespace(String ns) {
        defaultNamespace = ns;
    }

    public String getDefaultElementNamespace() {
        return defaultNamespace;
    }

    public void setNamespaceContext(NamespaceResolver ns) {
        namespaceContext = ns;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setBaseURI(String base) {
        baseURI = base;
    }

    public String getBaseURI() {
        return baseURI;
    }


    /**
     * hashCode and equals both use only the compiled internal expression. Two assertions whose
     * conditions compile to the same expression are therefore equal, even if their text, namespace
     * context or base URI differ. Both methods require condition to be non-null.
     */
    public int hashCode() {
        return condition.getInternalExpression().hashCode();
    }

    public boolean equals(Object other) {
        return other instanceof Assertion &&
               condition.getInternalExpression().equals(((Assertion)other).condition.getInternalExpression());
    }

    /**
     * Serialize this component to the SchemaModelSerializer
     *
     * @param out the serializer
     * @throws com.ellefen.xquery.saxon.trans.XPathException
     */
    public void serialize(SchemaModelSerializer out) throws XPathException {
        // The assertion element is written nested inside the facet's assert element by
        // AssertionFacet.serializeFacet.
        out.startElement("assertion");
        out.emitNamespaceContext(getNamespaceContext());
        out.emitAttribute("test", getConditionText());
        out.emitAttribute("defaultNamespace", defaultNamespace);
        out.emitAttribute("xml:base", getBaseURI());
        out.endElement();
    }

}
