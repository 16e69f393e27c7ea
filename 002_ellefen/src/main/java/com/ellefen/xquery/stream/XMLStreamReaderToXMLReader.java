/*
 * Turns pull-style StAX events into push-style SAX callbacks. parse() starts from the reader's
 * current event and calls next() on it, so the reader is left wherever parsing stopped. Each event
 * becomes calls on the content handler. Comments go to the lexical handler stored through
 * setProperty. The features map holds the two namespace flags that parse() consults, and the
 * resolver, DTD and error handlers are only stored and returned.
 */
package com.ellefen.xquery.stream;

import com.ellefen.xquery.XQXMLMessage;

import java.util.HashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An XMLReader whose parse() reads the events of an XMLStreamReader and reports them as SAX
 * events, so a StAX source can feed a SAX consumer. The InputSource given to parse() is ignored.
 * The reader must be on START_DOCUMENT or START_ELEMENT; in the latter case only that element is
 * reported, inside a document. Comments go to the lexical handler when one is set.
 */
public class XMLStreamReaderToXMLReader implements XMLReader {
  private static final String NAMESPACES = "http://xml.org/sax/features/namespaces";
  private static final String NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";
  private static final String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";

  private final XMLStreamReader reader;
  private ContentHandler contentHandler;
  private DTDHandler dtdHandler;
  private EntityResolver entityResolver;
  private ErrorHandler errorHandler;
  private LexicalHandler lexicalHandler;
  /**
   * Holds exactly the two features set in the constructor; any other name is unrecognized in
   * getFeature and setFeature.
   */
  private final HashMap features = new HashMap();

  public XMLStreamReaderToXMLReader(XMLStreamReader reader) {
    this.reader = reader;
    features.put(NAMESPACES, Boolean.TRUE);
    features.put(NAMESPACE_PREFIXES, Boolean.FALSE);
  }

  public boolean getFeature(String name) throws SAXNotRecognizedException {
    Boolean b = (Boolean) features.get(name);
    if (b == null) {
      throw new SAXNotRecognizedException(name);
    }
    return b.booleanValue();
  }

  public void setFeature(String name, boolean value) throws SAXNotRecognizedException,
      SAXNotSupportedException {
    // Unknown names are rejected before the value is checked, so only these two names can ever be
    // stored.
    if (!features.containsKey(name)) {
      throw new SAXNotRecognizedException(name);
    }
    // Only namespace-aware reporting is possible from a StAX reader.
    if (NAMESPACES.equals(name) && !value) {
      throw new SAXNotSupportedException(name);
    }
    features.put(name, Boolean.valueOf(value));
  }

  public Object getProperty(String name) throws SAXNotRecognizedException {
    if (LEXICAL_HANDLER.equals(name)) {
      return lexicalHandler;
    }
    throw new SAXNotRecognizedException(name);
  }

  public void setProperty(String name, Object value) throws SAXNotRecognizedException {
    if (LEXICAL_HANDLER.equals(name)) {
      // A null value is accepted and turns comment reporting off; a value of another type fails
      // the cast.
      lexicalHandler = (LexicalHandler) value;
      return;
    }
    throw new SAXNotRecognizedException(name);
  }

  public void setEntityResolver(EntityResolver resolver) {
    entityResolver = resolver;
  }

  public EntityResolver getEntityResolver() {
    return entityResolver;
  }

  public void setDTDHandler(DTDHandler handler) {
    dtdHandler = handler;
  }

  public DTDHandler getDTDHandler() {
    return dtdHandler;
  }

  public void setContentHandler(ContentHandler handler) {
    contentHandler = handler;
  }

  public ContentHandler getContentHandler() {
    return contentHandler;
  }

  public void setErrorHandler(ErrorHandler handler) {
    errorHandler = handler;
  }

  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  public void parse(String systemId) throws SAXException {
    // The system id is not used: the reader's events are the only input.
    parse((InputSource) null);
  }

  public void parse(InputSource input) throws SAXException {
    int evt = reader.getEventType();
    // Any other starting event, such as CHARACTERS or END_DOCUMENT, fails before the handler
    // receives any call.
    if (evt != XMLStreamReader.START_DOCUMENT && evt != XMLStreamReader.START_ELEMENT) {
      throw new SAXException(XQXMLMessage.Messages.getMessage("STR0101"));
    }
    // Starting on an element means the output is a one-element document that ends when that
    // element closes.
    final boolean subtree = evt == XMLStreamReader.START_ELEMENT;
    // The content handler must be set before parse(); it is used with no null check.
    ContentHandler ch = contentHandler;
    // Read once, so changing the feature during a parse has no effect until the next parse.
    final boolean prefixes = ((Boolean) features.get(NAMESPACE_PREFIXES)).booleanValue();
    // Each Locator method asks the reader for its location at the time of the call, so positions
    // follow the event being reported.
    ch.setDocumentLocator(new Locator() {
      public String getPublicId() {
        return reader.getLocation().getPublicId();
      }

      public String getSystemId() {
        return reader.getLocation().getSystemId();
      }

      public int getLineNumber() {
        return reader.getLocation().getLineNumber();
      }

      public int getColumnNumber() {
        return reader.getLocation().getColumnNumber();
      }
    });
    try {
      ch.startDocument();
      // Counts elements opened but not yet closed during this parse.
      int depth = 0;
      for (;;) {
        switch (evt) {
          // These events produce no SAX call; startDocument has already been sent for
          // START_DOCUMENT.
          case XMLStreamReader.START_DOCUMENT:
          case XMLStreamReader.DTD:
          case XMLStreamReader.ENTITY_DECLARATION:
          case XMLStreamReader.NOTATION_DECLARATION:
            break;
          case XMLStreamReader.START_ELEMENT: {
            depth++;
            AttributesImpl atts = new AttributesImpl();
            // Prefix mappings are started before startElement, as SAX requires; a null prefix
            // becomes "" for the default namespace.
            for (int i = 0, n = reader.getNamespaceCount(); i < n; i++) {
              String prefix = noNull(reader.getNamespacePrefix(i));
              String uri = noNull(reader.getNamespaceURI(i));
              ch.startPrefixMapping(prefix, uri);
              if (prefixes) {
                // With namespace-prefixes on, declarations also appear as attributes with empty
                // URI and local name; prefix p gives qName "xmlns:p", the default namespace
                // "xmlns".
                atts.addAttribute("", "", prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix,
                    "CDATA", uri);
              }
            }
            for (int i = 0, n = reader.getAttributeCount(); i < n; i++) {
              // A reader that gives no attribute type reports "CDATA".
              String type = reader.getAttributeType(i);
              atts.addAttribute(noNull(reader.getAttributeNamespace(i)),
                  reader.getAttributeLocalName(i),
                  qName(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)),
                  type == null ? "CDATA" : type, reader.getAttributeValue(i));
            }
            ch.startElement(noNull(reader.getNamespaceURI()), reader.getLocalName(),
                qName(reader.getPrefix(), reader.getLocalName()), atts);
            break;
          }
          case XMLStreamReader.END_ELEMENT: {
            ch.endElement(noNull(reader.getNamespaceURI()), reader.getLocalName(),
                qName(reader.getPrefix(), reader.getLocalName()));
            // On END_ELEMENT the reader lists the namespaces going out of scope, and they are
            // ended after endElement, in reverse of the start order.
            for (int i = 0, n = reader.getNamespaceCount(); i < n; i++) {
              ch.endPrefixMapping(noNull(reader.getNamespacePrefix(i)));
            }
            depth--;
            break;
          }
          case XMLStreamReader.CHARACTERS:
          case XMLStreamReader.CDATA:
            // The text array belongs to the reader and may be overwritten by its next event, so
            // the handler must copy what it keeps.
            ch.characters(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
            break;
          case XMLStreamReader.SPACE:
            ch.ignorableWhitespace(reader.getTextCharacters(), reader.getTextStart(),
                reader.getTextLength());
            break;
          case XMLStreamReader.PROCESSING_INSTRUCTION:
            ch.processingInstruction(reader.getPITarget(), noNull(reader.getPIData()));
            break;
          case XMLStreamReader.COMMENT:
            if (lexicalHandler != null) {
              lexicalHandler.comment(reader.getTextCharacters(), reader.getTextStart(),
                  reader.getTextLength());
            }
            break;
          case XMLStreamReader.ENTITY_REFERENCE:
            // The entity's replacement text is not reported, only its name.
            ch.skippedEntity(reader.getLocalName());
            break;
          case XMLStreamReader.END_DOCUMENT:
            ch.endDocument();
            return;
          default:
            // Events with no SAX counterpart here, such as ATTRIBUTE or NAMESPACE, end the parse
            // with an error that names the event number.
            throw new SAXException(XQXMLMessage.Messages.getMessage("STR0100", Integer.toString(evt)));
        }
        // Starting on <a>, the matching </a> brings depth back to 0 and the document ends without
        // reading further. Starting on a document, closing the root ends only if the reader has no
        // more events; otherwise trailing comments and processing instructions are read until
        // END_DOCUMENT.
        if (depth == 0 && evt == XMLStreamReader.END_ELEMENT && (subtree || !reader.hasNext())) {
          ch.endDocument();
          return;
        }
        evt = reader.next();
      }
    } catch (XMLStreamException e) {
      throw new SAXException(e);
    }
  }

  private static String qName(String prefix, String localName) {
    // A null or empty prefix yields the bare local name; prefix "x" with "a" gives "x:a".
    return prefix == null || prefix.length() == 0 ? localName : prefix + ':' + localName;
  }

  private static String noNull(String s) {
    // SAX expects "" where StAX may return null for a missing URI or prefix.
    return s == null ? "" : s;
  }
}
