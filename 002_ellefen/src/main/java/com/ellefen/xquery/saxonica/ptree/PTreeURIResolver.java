package com.ellefen.xquery.saxonica.ptree;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.StandardURIResolver;
import com.ellefen.xquery.saxon.trans.XPathException;

import java.net.URISyntaxException;

import javax.xml.transform.Source;

/**
 * URI resolver that recognizes query parameters in the URI (validation, stripping, ...) and
 * resolves URIs ending in ".ptree" to a PTreeSource.
 */

public class PTreeURIResolver extends StandardURIResolver {

    public PTreeURIResolver() {
        setRecognizeQueryParameters(true);
    }

    protected Source getPTreeSource(String href, String base) throws XPathException {
        try {
            return new PTreeSource(Configuration.getPlatform().makeAbsolute(href, base).toString());
        } catch (URISyntaxException e) {
            throw new XPathException("Invalid URI " + href, e);
        }
    }
}
