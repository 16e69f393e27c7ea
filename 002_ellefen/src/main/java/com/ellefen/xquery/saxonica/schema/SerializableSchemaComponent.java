package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.trans.XPathException;

/**
 * A Serializable schema component is one capable of being serialized in a diagnostic dump
 * of the compiled schema
 */


public interface SerializableSchemaComponent {

    /**
     * Serialize this schema component in the form of element-based XML markup.
     * @param serializer helper class providing methods to serialize pieces of XML
     * @throws XPathException
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException;
}
