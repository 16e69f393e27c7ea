/*
 * Declares a cursor over a sequence of items. Eight methods position the cursor: absolute,
 * relative, first, last, next, previous, beforeFirst and afterLast. Six of them return a boolean
 * telling whether the cursor landed on an item; beforeFirst and afterLast return nothing. The
 * whole sequence can also be read as a stream or a string, or written to a byte stream, a Writer,
 * a SAX handler or a Result.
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
 * A sequence of items with a cursor. The item accessors read the item at the current position.
 */
public interface XQSequence {

    boolean absolute(int itemPos) throws XQException;

    void afterLast() throws XQException;

    void beforeFirst() throws XQException;

    void close() throws XQException;

    /**
     * As in XQItem, isClosed is the one method here without a throws clause.
     */
    boolean isClosed();

    int count() throws XQException;

    int getPosition() throws XQException;

    boolean isOnItem() throws XQException;

    boolean isScrollable() throws XQException;

    boolean first() throws XQException;

    /**
     * getItem returns the current item as an XQItem of its own, while the getters from getBoolean
     * down read the same item without handing out an object for it.
     */
    XQItem getItem() throws XQException;

    XMLStreamReader getSequenceAsStream() throws XQException;

    String getSequenceAsString(Properties props) throws XQException;

    boolean isAfterLast() throws XQException;

    boolean isBeforeFirst() throws XQException;

    boolean isFirst() throws XQException;

    boolean isLast() throws XQException;

    boolean last() throws XQException;

    boolean next() throws XQException;

    boolean previous() throws XQException;

    boolean relative(int itemPos) throws XQException;

    /**
     * The writeSequence methods cover the whole sequence, while writeItem and its variants further
     * down cover only the current item.
     */
    void writeSequence(OutputStream os, Properties props) throws XQException;

    void writeSequence(Writer writer, Properties props) throws XQException;

    void writeSequenceToSAX(ContentHandler handler) throws XQException;

    void writeSequenceToResult(Result result) throws XQException;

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

    boolean instanceOf(XQItemType type) throws XQException;

    void writeItem(OutputStream os, Properties props) throws XQException;

    void writeItem(Writer writer, Properties props) throws XQException;

    void writeItemToSAX(ContentHandler handler) throws XQException;

    void writeItemToResult(Result result) throws XQException;
}
