package com.ellefen.xquery.stream;

import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.util.XQueryException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ellefen.xml.schema.BuiltInType;

/**
 * Adapts a StAX XMLStreamReader to the XQueryStreamReader interface. The getters read the
 * delegate's current event. Characters, whitespace and CDATA become text events (4); entity
 * references, DTDs and other declarations are skipped.
 */
public class XMLStreamReaderToXQueryStreamReader extends AbstractXQueryStreamReader {

  /**
   * XQueryStreamReader event for each XMLStreamConstants event; Integer.MIN_VALUE for events that
   * have no counterpart and are skipped.
   */
  protected static final int[] XMLStreamToXQueryStreamEvent = {
    Integer.MIN_VALUE,  // 0: not a StAX event
    1,                  // START_ELEMENT
    2,                  // END_ELEMENT
    3,                  // PROCESSING_INSTRUCTION
    4,                  // CHARACTERS
    5,                  // COMMENT
    4,                  // SPACE
    7,                  // START_DOCUMENT
    8,                  // END_DOCUMENT
    Integer.MIN_VALUE,  // ENTITY_REFERENCE
    Integer.MIN_VALUE,  // ATTRIBUTE
    Integer.MIN_VALUE,  // DTD
    4,                  // CDATA
    Integer.MIN_VALUE,  // NAMESPACE
    Integer.MIN_VALUE,  // NOTATION_DECLARATION
    Integer.MIN_VALUE   // ENTITY_DECLARATION
  };

  protected XMLStreamReader delegate;

  /**
   * True while the delegate's current event is still to be returned by the first next().
   */
  private boolean nextAlreadyRead;

  /**
   * The delegate's current event counts as already read: the first next() moves the delegate on.
   * A reader fresh from a factory therefore starts with the event after START_DOCUMENT.
   */
  public XMLStreamReaderToXQueryStreamReader(XMLStreamReader delegate) {
    this(delegate, false);
  }

  /**
   * @param nextAlreadyRead if true, the first next() returns the delegate's current event
   */
  public XMLStreamReaderToXQueryStreamReader(XMLStreamReader delegate, boolean nextAlreadyRead) {
    this.delegate = delegate;
    this.nextAlreadyRead = nextAlreadyRead;
    this.eventType = XMLStreamToXQueryStreamEvent[delegate.getEventType()];
  }

  public XMLStreamReader getDelegate() {
    return delegate;
  }

  protected int _next() throws XQueryException {
    if (nextAlreadyRead) {
      nextAlreadyRead = false;
      if (eventType != Integer.MIN_VALUE) {
        return eventType;
      }
    } else if (eventType == 0 || eventType == 8) {
      // Nothing follows the end of the document.
      return 0;
    }
    try {
      int evt;
      do {
        if (!delegate.hasNext()) {
          return 0;
        }
        evt = XMLStreamToXQueryStreamEvent[delegate.next()];
      } while (evt == Integer.MIN_VALUE);
      return evt;
    } catch (XMLStreamException e) {
      throw new XQueryException(e);
    }
  }

  protected void _close() throws XQueryException {
    try {
      delegate.close();
    } catch (XMLStreamException e) {
      throw new XQueryException(e);
    }
  }

  public int getAttributeCount() {
    return delegate.getAttributeCount();
  }

  public String getAttributeNamespace(int index) {
    return delegate.getAttributeNamespace(index);
  }

  public String getAttributeLocalName(int index) {
    return delegate.getAttributeLocalName(index);
  }

  public String getAttributePrefix(int index) {
    return delegate.getAttributePrefix(index);
  }

  public String getAttributeValue(int index) {
    return delegate.getAttributeValue(index);
  }

  /**
   * Attributes of a parsed document are untyped: reported as type 1, like SaxonToXQueryStreamReader.
   */
  public int getAttributeAtomicType(int index) {
    return 1;
  }

  public Object getAttributeObject(int index) {
    return getAttributeValue(index);
  }

  /**
   * Parsed nodes carry no node id.
   */
  public Comparable getAttributeNodeId(int index) {
    return null;
  }

  public Comparable getNodeId() {
    return null;
  }

  public int getNamespaceCount() {
    return delegate.getNamespaceCount();
  }

  public String getNamespacePrefix(int index) {
    return delegate.getNamespacePrefix(index);
  }

  public String getNamespaceURI(int index) {
    return delegate.getNamespaceURI(index);
  }

  public String getNamespaceURI() {
    return delegate.getNamespaceURI();
  }

  public String getLocalName() {
    return delegate.getLocalName();
  }

  public String getPrefix() {
    return delegate.getPrefix();
  }

  public String getText() {
    return delegate.getText();
  }

  public CharSlice getCharactersArray() {
    return new CharSlice(delegate.getTextCharacters(), delegate.getTextStart(), delegate.getTextLength());
  }

  public String getPITarget() {
    return delegate.getPITarget();
  }

  public String getPIData() {
    return delegate.getPIData();
  }

  /**
   * The type annotation of a start element (1): elements of a parsed document are untyped (-2),
   * like SaxonToXQueryStreamReader. A StAX stream has no atomic value events (11).
   */
  public int getObjectAtomicType() {
    assert getEventType() == 1;
    return BuiltInType.XDT_UNTYPED;
  }

  public Object getObject() {
    assert false;
    return null;
  }
}
