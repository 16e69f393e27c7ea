package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaURIResolver;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * The basic SchemaURIResolver: it resolves the supplied schema locations using the
 * configuration's URIResolver, falling back to the system URIResolver.
 */

public class StandardSchemaResolver implements SchemaURIResolver {

    private SchemaAwareConfiguration config;

    private static final StreamSource[] EMPTY_SOURCE_ARRAY = new StreamSource[0];

    public StandardSchemaResolver(SchemaAwareConfiguration config) {
        this.config = config;
    }

    /**
     * Get schema documents for a target namespace.
     *
     * @param namespaceURI The target namespace
     * @param baseUri      The baseURI against which a relative schema URI is
     *                     to be resolved.
     * @param locations    An array containing the schema document locations, for
     *                     example, as specified in a schemaLocation attribute.
     * @return an array of sources, one for each location; an empty array if a
     *         schema for the namespace is already available.
     * @throws XPathException if the resolver throws an exception
     */

    public Source[] resolve(String namespaceURI,
                               String baseUri,
                               String[] locations) throws XPathException {

        try {
            // A namespace that is already available yields an empty array. No document is read,
            // and the locations are ignored.
            if (config.isSchemaAvailable(namespaceURI)) {
                return EMPTY_SOURCE_ARRAY;
            } else {
                URIResolver uriResolver = config.getURIResolver();
                // There is one source per location, in the same order. The configured resolver
                // goes first. A null from it, or no configured resolver, falls back to the system
                // resolver.
                Source[] sources = new Source[locations.length];
                for (int i = 0; i < locations.length; i++) {
                    if (uriResolver != null) {
                        sources[i] = uriResolver.resolve(locations[i], baseUri);
                    }
                    if (sources[i] == null) {
                        sources[i] = config.getSystemURIResolver().resolve(locations[i], baseUri);
                    }
                }
                return sources;
            }
        } catch (TransformerException e) {
            // Resolver failures surface as XPathException, the only checked exception this method
            // declares.
            throw XPathException.makeXPathException(e);
        }

    }

}
