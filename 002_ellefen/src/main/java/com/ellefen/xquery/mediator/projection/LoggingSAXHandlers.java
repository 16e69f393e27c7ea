/*
 * Wraps a SAX ContentHandler and LexicalHandler pair, writing a one-line description of every
 * event except setDocumentLocator to a PrintStream before forwarding the same arguments unchanged.
 * Content events go to ch and lexical events to lh. Because logging comes first, the line is
 * printed even when the delegate then throws a SAXException. The order of events seen by the
 * delegates is exactly the order of calls received here.
 */
package com.ellefen.xquery.mediator.projection;

import java.io.PrintStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * This class logs SAX events and forwards them to the wrapped handlers.
 */
class LoggingSAXHandlers implements ContentHandler, LexicalHandler {

    /**
     * Destination of every log line; each message is written with println, so one event produces
     * one line.
     */
    protected PrintStream out;
    protected ContentHandler ch;
    protected LexicalHandler lh;

    /**
     * The asserts reject nulls only when assertions are enabled; otherwise a null argument fails
     * later, at the first event that uses it.
     */
    public LoggingSAXHandlers(final PrintStream out, final ContentHandler ch, final LexicalHandler lh) {
        assert out != null;
        assert ch != null;
        assert lh != null;
        this.out = out;
        this.ch = ch;
        this.lh = lh;
    }

    /**
     * Single output point for all messages; being protected, a subclass may override it to
     * redirect or reformat the log without touching the forwarding methods.
     */
    protected void log(final String message) {
        out.println(message);
    }

    public void startDocument() throws SAXException {
        log("Start document");
        ch.startDocument();
    }

    public void endDocument() throws SAXException {
        log("End document");
        ch.endDocument();
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        // Builds the attribute list as bracketed tuples of uri, local name, qName, type, value;
        // e.g. one unqualified attribute x="1" from a non-validating parser gives
        // [(,x,x,CDATA,1)], and no attributes gives [].
        final StringBuffer buf = new StringBuffer();
        buf.append('[');
        for (int i = 0; i < atts.getLength(); i++) {
            buf.append('(').append(atts.getURI(i)).append(',').append(atts.getLocalName(i));
            buf.append(',').append(atts.getQName(i)).append(',').append(atts.getType(i));
                buf.append(',').append(atts.getValue(i)).append(')');
        }
        buf.append(']');
        log("Start element (" + namespaceURI + ',' + localName + ',' + qName + ',' + buf.toString() + ')');
        ch.startElement(namespaceURI, localName, qName, atts);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        log("End element (" + namespaceURI + ',' + localName + ',' + qName + ')');
        ch.endElement(namespaceURI, localName, qName);
    }

    /**
     * The parameter ch shadows the field, so the delegate must be reached through this.ch; only
     * the start..start+length slice of the buffer is logged.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        log("Characters \"" + new String(ch, start, length) + '"');
        this.ch.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        log("Ignorable whitespace \"" + new String(ch, start, length) + '"');
        this.ch.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(final String target, final String data) throws SAXException {
        log("Processing instruction (" + target + ',' + data + ')');
        ch.processingInstruction(target, data);
    }

    public void skippedEntity(final String name) throws SAXException {
        log("Skipped entity (" + name + ')');
        ch.skippedEntity(name);
    }

    public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
        log("Start prefix mapping (" + prefix + ',' + uri + ')');
        ch.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(final String prefix) throws SAXException {
        log("End prefix mapping (" + prefix + ')');
        ch.endPrefixMapping(prefix);
    }

    /**
     * Forwarded without logging, so no line appears for the locator.
     */
    public void setDocumentLocator(Locator locator) {
        ch.setDocumentLocator(locator);
    }

    /**
     * Lexical events go to lh; here the parameter ch is the character buffer and the content
     * handler field is not used.
     */
    public void comment(char[] ch, int start, int length) throws SAXException {
        log("Comment \"" + new String(ch, start, length) + '"');
        lh.comment(ch, start, length);
    }

    public void startCDATA() throws SAXException {
        log("Start CDATA");
        lh.startCDATA();
    }

    public void endCDATA() throws SAXException {
        log("End CDATA");
        lh.endCDATA();
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        log("Start DTD (" + name + ',' + publicId + ',' + systemId + ')');
        lh.startDTD(name, publicId, systemId);
    }

    public void endDTD() throws SAXException {
        log("End DTD");
        lh.endDTD();
    }

    public void startEntity(String name) throws SAXException {
        log("Start entity (" + name + ')');
        lh.startEntity(name);
    }

    public void endEntity(String name) throws SAXException {
        log("End entity (" + name + ')');
        lh.endEntity(name);
    }
    
}
