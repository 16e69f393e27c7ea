/*
 * Sits between a SAX producer and a real ContentHandler: each event is logged through the
 * inherited Logger and then passed unchanged to the wrapped handler. The writer and settings come
 * from an existing Logger through the copy constructor, so this handler writes where that logger
 * writes. Each event's lines are written while holding the mutex shared by all loggers, and the
 * wrapped handler is called after the lock is released, so a slow delegate does not block other
 * threads' logging. Lexical events other than comment are logged but not forwarded.
 */
package com.ellefen.xquery.spy.ddxq2;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

public class SpyContentHandler extends Logger implements ContentHandler, LexicalHandler
{
    public SpyContentHandler(Logger logger, ContentHandler spyObj)
    {
        super(logger);
        this.spyObj = spyObj;
        // The private mutex field hides the inherited static one. Assigning Logger.mutex to it
        // keeps this class locking the same object as enterMethodCall and exitMethodCall.
        this.mutex = Logger.mutex;
    }

    public void characters(char[] ch, int start, int length)
        throws org.xml.sax.SAXException
    {
        // The text is copied before locking, so the lock is held only while writing. With a
        // lineLimit the logged text may be cut, but the wrapped handler still receives every
        // character.
        StringBuffer ch1 = new StringBuffer();
        
        ch1.append(ch, start, length);
        
        synchronized (mutex) {
            logLn("characters");
            logLn("  " + ch1.toString());
        }
        // Forwarding after logging means the event appears in the log even if the wrapped handler
        // then throws.
        spyObj.characters(ch, start, length);
    }

    public void endDocument() throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
            logLn("endDocument");
        }
        spyObj.endDocument();
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
           logLn("endElement");
           logLn("  namespaceURI:" + namespaceURI);
           logLn("  localName:" + localName);
           logLn("  qName:" + qName);
        }
        spyObj.endElement(namespaceURI, localName, qName);
    }

    public void endPrefixMapping(String prefix)
        throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
            logLn("endPrefixMapping");
            logLn("  prefix:" + prefix);
        }
        spyObj.endPrefixMapping(prefix);
     }

    public void ignorableWhitespace(char[] ch, int start, int length)
        throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
            // Only the event name is logged here; the whitespace content is not shown, and neither
            // is the entity name in skippedEntity.
            logLn("ignorableWhitespace");
        }
        spyObj.ignorableWhitespace(ch,start,length);
    }

    public void processingInstruction(String target, String data)
        throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
            logLn("processingInstruction");
            logLn("  target:" + target);
            logLn("  data:" + data);
        }
        spyObj.processingInstruction(target,data);
    }

    public void setDocumentLocator(org.xml.sax.Locator locator)
    {
        synchronized (mutex) {
            logLn("setDocumentLocator");
        }
        spyObj.setDocumentLocator(locator);
    }

    public void skippedEntity(String name)
        throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
            logLn("skippedEntity");
        }
        spyObj.skippedEntity(name);
    }

    public void startDocument()
        throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
            logLn("startDocument");
        }
        spyObj.startDocument();
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attributes)
        throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
            logLn("startElement");
            logLn("  namespaceURI:" + namespaceURI);
            logLn("  localName:" + localName);
            logLn("  qName:" + qName);
            // Each attribute adds five lines, all written under the same lock, so an attribute
            // block stays attached to its element.
            int length = attributes.getLength();
            for (int i = 0;i < length;i++) {
                logLn("  Attribute:");
                logLn("    localName:" + attributes.getLocalName(i));
                logLn("    qName:" + attributes.getQName(i));
                logLn("    type:" + attributes.getType(i));
                logLn("    uri:" + attributes.getURI(i));
                logLn("    value:" + attributes.getValue(i));
            }
        }
        spyObj.startElement(namespaceURI, localName, qName, attributes);
    }

    public void startPrefixMapping(String prefix, String uri)
        throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
            logLn("startPrefixMapping");
            logLn("  prefix:" + prefix);
            logLn("  uri:" + uri);
        }
        spyObj.startPrefixMapping(prefix, uri);
    }

    /**
     * The wrapped handler is cast to LexicalHandler, so if it does not implement that interface a
     * ClassCastException follows after the comment has been logged.
     */
    public void comment(char[] ch, int start, int length)
        throws org.xml.sax.SAXException
    {
        StringBuffer ch1 = new StringBuffer();
        
        ch1.append(ch, start,length);
        
        synchronized (mutex) {
            logLn("comment");
            logLn("  " + ch1.toString());
        }
        ((LexicalHandler)spyObj).comment(ch, start, length);
    }

    /**
     * Like the other lexical callbacks below, this logs the same fixed text and no arguments, so
     * the log does not show which of the six events happened.
     */
    public void endCDATA() throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    public void endDTD() throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    public void endEntity(String str)
        throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    public void startCDATA()
        throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    public void startDTD(String str, String str2, String str3)
        throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
           logLn("UNEXPECTED EVENT");
        }
    }

    public void startEntity(String str)
        throws org.xml.sax.SAXException
    {
        synchronized (mutex) {
           logLn("UNEXPECTED EVENT");
        }
    }
    
    /**
     * Receives every forwarded event and is never checked for null, so a null handler fails on the
     * first event.
     */
    private ContentHandler spyObj;
    private Object mutex;
}
