/*
 * Declares the XML services an implementation must supply: a URI resolver, SAX readers that are
 * handed out and given back, StAX input factories chosen by system id, skipping an element on a
 * stream reader, and decoding bytes with a named encoding; every method may throw XQueryException.
 */
package com.ellefen.xquery;

import com.ellefen.xquery.util.XQueryException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.URIResolver;

import org.xml.sax.XMLReader;

public interface Platform
{
    URIResolver getURIResolver() throws com.ellefen.xquery.util.XQueryException;

    XMLReader getXMLReader() throws com.ellefen.xquery.util.XQueryException;

    void giveXMLReader(XMLReader reader) throws com.ellefen.xquery.util.XQueryException;

    XMLInputFactory getXMLInputFactory(String systemId) throws com.ellefen.xquery.util.XQueryException;

    void skipElement(XMLStreamReader reader) throws com.ellefen.xquery.util.XQueryException;

    String convertToString(byte[] source, String encoding)
        throws com.ellefen.xquery.util.XQueryException;
}
