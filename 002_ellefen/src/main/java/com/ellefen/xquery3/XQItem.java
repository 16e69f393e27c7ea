/*
 * Declares the read side of one data-model item: typed getters for the Java primitives, the atomic
 * value as text, the DOM node and its URI, a general object, and a StAX stream or serialized
 * string. Writers send the item to a byte stream, a character Writer, a SAX handler or a JAXP
 * Result.
 */
package com.ellefen.xquery3;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * An item of the XQuery data model, independent of any sequence.
 */
public interface XQItem {

    void close() throws XQException;

    /**
     * isClosed is the only method in this interface that declares no XQException.
     */
    boolean isClosed();

    boolean getBoolean() throws XQException;

    byte getByte() throws XQException;

    double getDouble() throws XQException;

    float getFloat() throws XQException;

    int getInt() throws XQException;

    long getLong() throws XQException;

    short getShort() throws XQException;

    XQItemType getItemType() throws XQException;

    String getAtomicValue() throws XQException;

    Node getNode() throws XQException;

    URI getNodeUri() throws XQException;

    Object getObject() throws XQException;

    XMLStreamReader getItemAsStream() throws XQException;

    String getItemAsString(Properties props) throws XQException;

    /**
     * instanceOf checks this item against an XQItemType and answers with a boolean, without
     * converting the item.
     */
    boolean instanceOf(XQItemType type) throws XQException;

    void writeItem(OutputStream os, Properties props) throws XQException;

    void writeItem(Writer writer, Properties props) throws XQException;

    void writeItemToSAX(ContentHandler handler) throws XQException;

    void writeItemToResult(Result result) throws XQException;
}
