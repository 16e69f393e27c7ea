/*
 * Provides an XMLStreamReader for a stream with no events: getEventType returns 0, hasNext is
 * false, next throws NoSuchElementException, and accessors that need a current event throw
 * IllegalStateException. The helpers hasName, isCharacters, isStartElement, isEndElement,
 * isWhiteSpace and nextTag rely only on getEventType and next, so a subclass that overrides those
 * two methods gets these helpers working too. getLocation reads from the DocumentContext held in
 * the context field, and EmptyXMLStreamReader is a shared instance of the empty reader.
 */
package com.ellefen.xquery.vstax;

import java.util.NoSuchElementException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLStreamReaderImpl implements XMLStreamReader {
    protected final DocumentContext context;

    protected XMLStreamReaderImpl(final DocumentContext context) {
        // A null context is replaced by a DocumentContext built with null, so getLocation can call
        // the context without a null check.
        this.context = context != null ? context : new DocumentContext(null);
    }

    public void close() throws XMLStreamException {
        // do nothing
    }

    public int getAttributeCount() {
        return 0;
    }

    public String getAttributeLocalName(int index) {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
    }

    public QName getAttributeName(int index) {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
    }

    public String getAttributeNamespace(int index) {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
    }

    public String getAttributePrefix(int index) {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
    }

    public String getAttributeType(int index) {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
    }

    public String getAttributeValue(int index) {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
    }

    public String getAttributeValue(String namespaceURI, String localName) {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
    }

    public String getCharacterEncodingScheme() {
        return null;
    }

    public String getElementText() throws XMLStreamException {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT event.");
    }

    public String getEncoding() {
        return null;
    }

    /**
     * 0 matches none of the XMLStreamConstants event codes, which start at 1, so every is* test
     * and hasName below returns false until a subclass overrides this method.
     */
    public int getEventType() {
        return 0;
    }

    public String getLocalName() {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT, END_ELEMENT or ENTITY_REFERENCE event.");
    }

    public Location getLocation() {
        return context.getLocation();
    }

    public QName getName() {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or END_ELEMENT event.");
    }

    public NamespaceContext getNamespaceContext() {
        return NamespaceContextImpl.EmptyNamespaceContext;
    }

    public int getNamespaceCount() {
        return 0;
    }

    public String getNamespacePrefix(int index) {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT, END_ELEMENT or NAMESPACE event.");
    }

    public String getNamespaceURI() {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT, END_ELEMENT or NAMESPACE event.");
    }

    public String getNamespaceURI(String prefix) {
        return null;
    }

    public String getNamespaceURI(int index) {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT, END_ELEMENT or NAMESPACE event.");
    }

    public String getPIData() {
        return null;
    }

    public String getPITarget() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    /**
     * The XMLStreamReader contract rejects a null name; any other name returns null because this
     * reader exposes no properties.
     */
    public Object getProperty(String name) throws IllegalArgumentException {
        if (name == null) 
            throw new IllegalArgumentException("Name is null.");
        return null;
    }

    public String getText() {
        throw new IllegalStateException("This stream is not positioned on a valid text state.");
    }

    public char[] getTextCharacters() {
        throw new IllegalStateException("This stream is not positioned on a valid text state.");
    }

    public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException {
        throw new UnsupportedOperationException();
    }

    public int getTextLength() {
        throw new IllegalStateException("This stream is not positioned on a valid text state.");
    }

    public int getTextStart() {
        throw new IllegalStateException("This stream is not positioned on a valid text state.");
    }

    public String getVersion() {
        return null;
    }

    /**
     * Checks the event type only, so it follows whatever a subclass reports from getEventType.
     */
    public boolean hasName() {
        return isStartElement() || isEndElement();
    }

    public boolean hasNext() throws XMLStreamException {
        return false;
    }

    public boolean hasText() {
        return false;
    }

    public boolean isAttributeSpecified(int index) {
        throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
    }

    public boolean isCharacters() {
       return getEventType() == CHARACTERS;
   }
   public boolean isEndElement() {
       return getEventType() == END_ELEMENT;
   }
   public boolean isStandalone() {
       return false;
   }
   public boolean isStartElement() {
       return getEventType() == START_ELEMENT;
   }
   public boolean isWhiteSpace() {
       // Returns true only when the current event is SPACE; the text of a CHARACTERS or CDATA
       // event is not looked at here.
       return getEventType() == SPACE;
   }

   public int next() throws XMLStreamException {
       throw new NoSuchElementException();
   }

   /**
    * Advances past ignorable events and returns the first START_ELEMENT or END_ELEMENT. On this
    * base class, the first next call throws NoSuchElementException before any event is read.
    */
   public int nextTag() throws XMLStreamException {
       int ev = next();

       // CHARACTERS and CDATA are skipped only when isWhiteSpace agrees, while SPACE,
       // PROCESSING_INSTRUCTION and COMMENT are always skipped. For example, the events COMMENT,
       // SPACE, START_ELEMENT make next run twice more and return START_ELEMENT.
       while (ev == CHARACTERS && isWhiteSpace()
               || ev == CDATA && isWhiteSpace() // XMLStreamReader
                                                // contract
               || ev == SPACE || ev == PROCESSING_INSTRUCTION
               || ev == COMMENT) {
           ev = next();
       }
       // Any other event stops the loop and is an error, such as non-whitespace CHARACTERS or
       // END_DOCUMENT. The exception carries the current location.
       if (ev != START_ELEMENT && ev != END_ELEMENT) {
           throw new XMLStreamException("expected start or end tag",
                   getLocation());
       }
       return ev;
   }

   public void require(int type, String namespaceURI, String localName)
           throws XMLStreamException {
       throw new UnsupportedOperationException();
   }

   public boolean standaloneSet() {
       return false;
   }
   
   /**
    * A shared reader built with a null context, so it gets the default DocumentContext from the
    * constructor.
    */
   public static XMLStreamReader EmptyXMLStreamReader = new XMLStreamReaderImpl(null);
}
