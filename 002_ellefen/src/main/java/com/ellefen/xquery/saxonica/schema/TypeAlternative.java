/*
 * Models an XSD 1.1 type alternative: an XPath test, kept both compiled and as source text, paired
 * with a reference to the type chosen when the test holds. The namespace context, default element
 * namespace and base URI are kept so that serialize can write the alternative back out. fixup must
 * resolve the type reference before getSchemaType or serialize is used, since both read the
 * reference's target, which throws while it is unresolved.
 */
package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.sxpath.XPathExpression;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * A TypeAlternative represents a type alternative as defined in XSD 1.1
 */

public class TypeAlternative extends SchemaStructure {

    private TypeReference typeReference;
    private XPathExpression condition;
    private String conditionText;
    private String defaultNamespace;
    private NamespaceResolver namespaceContext;
    private String baseURI;

    public TypeAlternative(SchemaAwareConfiguration config, XPathExpression xexpr, String content) {
        setConfiguration(config);
        condition = xexpr;
        conditionText = content;
    }

    public XPathExpression getCondition() {
        return condition;
    }

    public String getConditionText() {
        return conditionText;
    }

    public void setDefaultElementNamespace(String namespace) {
        defaultNamespace = namespace;
    }

    public String getDefaultElementNamespace() {
        return defaultNamespace;
    }

    public void setNamespaceContext(NamespaceResolver resolver) {
        namespaceContext = resolver;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setBaseURI(String uri) {
        baseURI = uri;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setTypeReference(TypeReference ref) {
        typeReference = ref;
    }

    public TypeReference getTypeReference() {
        return typeReference;
    }

    public SchemaType getSchemaType() {
        return (SchemaType)typeReference.getTarget();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // When no type comes back, fixup status 4 is recorded and false is returned. A
        // user-defined type then has its own fixup run, and its result is returned. Any other
        // type, such as a built-in one, needs no further fixup.
        SchemaType type = (SchemaType)PreparedSchema.validateReference(typeReference, compiler);
        if (type == null) {
            setFixupStatus(4);
            return false;
        } else if (type instanceof UserSchemaComponent) {
            return ((UserSchemaComponent)type).fixup(compiler);
        } else {
            return true;
        }
    }

    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("alternativeType");
        out.emitNamespaceContext(getNamespaceContext());
        out.emitAttribute("test", getConditionText());
        // The serializer turns the resolved type into a link, so this line fails unless the
        // reference is already resolved.
        out.emitAttribute("type", out.getTypeLink((SchemaType)typeReference.getTarget()));
        out.emitAttribute("defaultNamespace", getDefaultElementNamespace());
        out.emitAttribute("xml:base", getBaseURI());
        out.endElement();
    }
}
