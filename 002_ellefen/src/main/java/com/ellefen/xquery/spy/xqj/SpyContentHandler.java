/*
 * Wraps a SAX ContentHandler so that each parse event is first written to the spy log through
 * logLn and then forwarded unchanged to the wrapped handler. Each event's lines are written inside
 * a synchronized block on the shared Logger.mutex, so a multi-line entry stays together against
 * any other code that locks the same object, while the forwarding call runs outside the lock. The
 * six DTD, entity and CDATA callbacks of LexicalHandler only log a fixed unexpected-event line and
 * are not forwarded, whereas comment is both logged and forwarded.
 */
package com.ellefen.xquery.spy.xqj;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class SpyContentHandler extends Logger implements ContentHandler, LexicalHandler {
    
    /**
     * Handler that receives each ContentHandler event, and each comment, after it has been logged;
     * for comment it must also implement LexicalHandler.
     */
    private ContentHandler spyObj;
    
    /**
     * Lock held around each event's log lines; it is the static Logger.mutex, so every spy holding
     * it excludes the others while writing.
     */
    private Object mutex; 
    
    /**
     * log is handed to the Logger constructor; handler becomes the delegate for all forwarded
     * events.
     */
    public SpyContentHandler(Logger log, ContentHandler handler) {
        super(log);
        this.spyObj = handler;
        this.mutex = Logger.mutex;
    }
    
     /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The slice is copied to text before the lock is taken, so the lock covers only the
        // writes; for ch "hello world", start 6, length 5 the second logged line is "  world".
        StringBuffer sb = new StringBuffer();
        sb.append(ch, start, length);
        synchronized (mutex) {
           logLn("characters");
           logLn("  " + sb.toString());
        }
        // Forwarded after the lock is released, so the event is already logged even if the
        // delegate throws, and the delegate never runs while holding the mutex.
        spyObj.characters(ch, start, length);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#endDocument()
     */
    public void endDocument() throws SAXException {
        synchronized (mutex) {
          logLn("endDocument");
        }
        spyObj.endDocument();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        synchronized (mutex) {
           logLn("endElement");
           logLn("  namespaceURI:" + namespaceURI);
           logLn("  localName:" + localName);
           logLn("  qName:" + qName);
        }
        spyObj.endElement(namespaceURI, localName, qName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
     */
    public void endPrefixMapping(String prefix) throws SAXException {
        synchronized (mutex) {
            logLn("endPrefixMapping");
            logLn("  prefix:" + prefix);
        }
        spyObj.endPrefixMapping(prefix);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
     */
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // Only the event name is logged; the whitespace characters themselves are not written.
        synchronized (mutex) {
            logLn("ignorableWhitespace");
        }
        spyObj.ignorableWhitespace(ch, start, length);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String,
     *      java.lang.String)
     */
    public void processingInstruction(String target, String data) throws SAXException {
        synchronized (mutex) {
            logLn("processingInstruction");
            logLn("  target:" + target);
            logLn("  data:" + data);
        }
        spyObj.processingInstruction(target, data);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
     */
    public void setDocumentLocator(Locator locator) {
        // Declares no SAXException, matching the interface; only the event name is logged before
        // the locator is passed on.
        synchronized (mutex) {
            logLn("setDocumentLocator");
        }
        spyObj.setDocumentLocator(locator);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
     */
    public void skippedEntity(String name) throws SAXException {
        // The skipped entity's name is not logged, only the event.
        synchronized (mutex) {
            logLn("skippedEntity");
        }
        spyObj.skippedEntity(name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    public void startDocument() throws SAXException {
        synchronized (mutex) {
            logLn("startDocument");
        }
        spyObj.startDocument();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String,
     *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes attribute) throws SAXException {
        // Four lines for the element, then a six-line block per attribute, all under one lock so
        // the entry is not split by other writers: two attributes give 4 + 2 × 6 = 16 lines, none
        // give 4.
        synchronized (mutex) {
            logLn("startElement");
            logLn("  namespaceURI:" + namespaceURI);
            logLn("  localName:" + localName);
            logLn("  qName:" + qName);
            for (int i = 0; i < attribute.getLength(); i++) {
                logLn("  Attribute:");
                logLn("    localName:" + attribute.getLocalName(i));
                logLn("    qName:" + attribute.getQName(i));
                logLn("    type:" + attribute.getType(i));
                logLn("    uri:" + attribute.getURI(i));
                logLn("    value:" + attribute.getValue(i));
            }
        }
        spyObj.startElement(namespaceURI, localName, qName, attribute);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String,
     *      java.lang.String)
     */
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        synchronized (mutex) {
            logLn("startPrefixMapping");
            logLn("  prefix:" + prefix);
            logLn("  uri:" + uri);
        }
        spyObj.startPrefixMapping(prefix, uri);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
     */
    public void comment(char[] ch, int start, int length) throws SAXException {
        // The comment text is copied as in characters; after logging, the delegate is cast to
        // LexicalHandler, so a delegate that is not one throws ClassCastException only once the
        // comment has already been logged.
        StringBuffer sb = new StringBuffer();
        sb.append(ch, start, length);
        synchronized (mutex) {
            logLn("comment");
            logLn("  " + sb.toString());
        }
        ((LexicalHandler) spyObj).comment(ch, start, length);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ext.LexicalHandler#endCDATA()
     */
    public void endCDATA() throws SAXException {
        // Not forwarded: the wrapped handler never sees CDATA boundaries, only a fixed
        // unexpected-event line is logged, and the same holds for the DTD and entity callbacks
        // below.
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ext.LexicalHandler#endDTD()
     */
    public void endDTD() throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
     */
    public void endEntity(String name) throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ext.LexicalHandler#startCDATA()
     */
    public void startCDATA() throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        // The DTD name and identifiers are dropped; only the fixed line is logged.
        synchronized (mutex) {
           logLn("UNEXPECTED EVENT");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
     */
    public void startEntity(String name) throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }


}
