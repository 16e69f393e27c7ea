/*
 * Wraps an XQJ XQSequence so that each call is forwarded to the wrapped sequence and, when logging
 * is on, recorded as an entry and an exit carrying the arguments and either the result or the
 * thrown exception. Every forwarding method first asks isLoggable(); when that is false it calls
 * the wrapped sequence directly, converts nothing to text and logs nothing. Items and item types
 * handed back are wrapped in SpyXQItem and SpyXQItemType with this object as parent, and StAX
 * readers and SAX handlers are wrapped in SpyXMLStreamReader and SpyContentHandler when the
 * matching switch is on. Each instance gets a label from a class-wide counter, and that label
 * serves both as the log identifier and as toString().
 */
package com.ellefen.xquery.spy.xqj;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Package-private, so only code in this package can construct it. The parent goes to Logger's
 * constructor in the same way that this class passes itself as parent to every wrapper it creates,
 * so objects reached through this sequence hang off it.
 */
class SpyXQSequence extends Logger implements XQSequence {
    /**
     * Fixed at construction. The first instance gets "XQSequence(0)", the next "XQSequence(1)",
     * and so on. It is the first argument of every enterMethodCall and exitMethodCall here and is
     * also what toString() returns.
     */
    private final String logId;
    /**
     * The wrapped sequence that receives every call. It is assigned only in the constructor and is
     * not checked for null there, so a null obj surfaces as a NullPointerException on the first
     * forwarded call.
     */
    private XQSequence spyObj;
    /**
     * Shared by all instances and only read and incremented under the class lock in the
     * constructor. As a plain int it wraps to a negative number after Integer.MAX_VALUE instances.
     */
    private static int instanceCount = 0;

    SpyXQSequence(Logger parent, XQSequence obj) {
        super(parent);
        // The post-increment is a read and then a write, so without the lock two threads
        // constructing wrappers at once could both read the same count and get the same label.
        // With the counter at 3, this instance becomes "XQSequence(3)" and the counter moves to 4.
        synchronized (SpyXQSequence.class) {
            logId = "XQSequence("+(instanceCount++)+")";
        }
        // The wrapped sequence is stored after the label is fixed. The label never depends on it.
        spyObj = obj;
    }

    /**
     * Shows the pattern every forwarding method follows: a fast path without logging, then convert
     * the arguments, log the entry, delegate, convert the result, log the exit and return the
     * wrapped sequence's value unchanged.
     */
    public boolean absolute(int itempos) throws XQException {
        // With logging off, the call and any exception it throws pass straight through, and none
        // of the string conversions below happen.
        if (!isLoggable()) {
            return spyObj.absolute(itempos);
        }
        try {
            // The argument is turned into text before the delegate runs, so the log shows the
            // value exactly as the caller passed it, for example "itempos : 5".
            String $itempos = toString(itempos);
            enterMethodCall(logId,"absolute(int itempos)","itempos : "+$itempos);

            boolean _retValue = spyObj.absolute(itempos);

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"absolute(int itempos)",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"absolute(int itempos)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"absolute(int itempos)", e);
            throw e;
        }
    }

    /**
     * Void methods log their exit with a null result string instead of a value.
     */
    public void afterLast() throws XQException {
        if (!isLoggable()) {
            spyObj.afterLast();
            return;
        }
        try {
            // The two-argument form of enterMethodCall is used for methods that take no
            // parameters.
            enterMethodCall(logId,"afterLast()");
            spyObj.afterLast();
            // The null is typed as String so that exitMethodCall resolves to the overload that
            // takes a result text and not the one that takes an exception.
            String $retValue = (String)null;
            exitMethodCall(logId, "afterLast()",$retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"afterLast()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"afterLast()", e);
            throw e;
        }
    }

    public void beforeFirst() throws XQException {
        if (!isLoggable()) {
            spyObj.beforeFirst();
            return;
        }
        try {
            enterMethodCall(logId,"beforeFirst()");
            spyObj.beforeFirst();
            String $retValue = (String)null;
            exitMethodCall(logId, "beforeFirst()",$retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"beforeFirst()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"beforeFirst()", e);
            throw e;
        }
    }

    /**
     * Closing goes to the wrapped sequence only. The wrapper keeps no closed flag of its own, and
     * isClosed() asks the wrapped sequence.
     */
    public void close() throws XQException {
        if (!isLoggable()) {
            spyObj.close();
            return;
        }
        try {
            enterMethodCall(logId,"close()");
            spyObj.close();
            String $retValue = (String)null;
            exitMethodCall(logId, "close()",$retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"close()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"close()", e);
            throw e;
        }
    }

    /**
     * The count comes from the wrapped sequence. Its int is logged as text and returned unchanged.
     */
    public int count() throws XQException {
        if (!isLoggable()) {
            return spyObj.count();
        }
        try {
            enterMethodCall(logId,"count()");

            int _retValue = spyObj.count();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"count()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"count()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"count()", e);
            throw e;
        }
    }

    /**
     * Cursor moves such as this one are forwarded as they are. The boolean the wrapped sequence
     * reports is what the caller gets, and its text is what the log shows.
     */
    public boolean first() throws XQException {
        if (!isLoggable()) {
            return spyObj.first();
        }
        try {
            enterMethodCall(logId,"first()");

            boolean _retValue = spyObj.first();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"first()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"first()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"first()", e);
            throw e;
        }
    }

    /**
     * The atomic value is logged through the inherited toString helper before it is returned. A
     * null from the wrapped sequence goes back to the caller as null.
     */
    public String getAtomicValue() throws XQException {
        if (!isLoggable()) {
            return spyObj.getAtomicValue();
        }
        try {
            enterMethodCall(logId,"getAtomicValue()");

            String _retValue = spyObj.getAtomicValue();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getAtomicValue()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getAtomicValue()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getAtomicValue()", e);
            throw e;
        }
    }

    /**
     * This and the other typed getters below (byte, double, float, int, long, short) follow the
     * same steps and differ only in the primitive type converted for the log.
     */
    public boolean getBoolean() throws XQException {
        if (!isLoggable()) {
            return spyObj.getBoolean();
        }
        try {
            enterMethodCall(logId,"getBoolean()");

            boolean _retValue = spyObj.getBoolean();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getBoolean()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getBoolean()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getBoolean()", e);
            throw e;
        }
    }

    public byte getByte() throws XQException {
        if (!isLoggable()) {
            return spyObj.getByte();
        }
        try {
            enterMethodCall(logId,"getByte()");

            byte _retValue = spyObj.getByte();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getByte()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getByte()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getByte()", e);
            throw e;
        }
    }

    public double getDouble() throws XQException {
        if (!isLoggable()) {
            return spyObj.getDouble();
        }
        try {
            enterMethodCall(logId,"getDouble()");

            double _retValue = spyObj.getDouble();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getDouble()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getDouble()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getDouble()", e);
            throw e;
        }
    }

    public float getFloat() throws XQException {
        if (!isLoggable()) {
            return spyObj.getFloat();
        }
        try {
            enterMethodCall(logId,"getFloat()");

            float _retValue = spyObj.getFloat();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getFloat()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getFloat()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getFloat()", e);
            throw e;
        }
    }

    public int getInt() throws XQException {
        if (!isLoggable()) {
            return spyObj.getInt();
        }
        try {
            enterMethodCall(logId,"getInt()");

            int _retValue = spyObj.getInt();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getInt()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getInt()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getInt()", e);
            throw e;
        }
    }

    /**
     * Returns the current item wrapped so that calls on it are logged too. With logging off the
     * raw item comes back, so items fetched then stay untraced even if logging is turned on later.
     */
    public XQItem getItem() throws XQException {
        if (!isLoggable()) {
            return spyObj.getItem();
        }
        try {
            enterMethodCall(logId,"getItem()");

            XQItem _retValue = spyObj.getItem();

            // A null item is passed back as null and logged as the literal text "null" rather than
            // being wrapped.
            if (_retValue == null) {
               exitMethodCall(logId,"getItem()","null");
               return null;
            } else {
               // This local deliberately reuses the field's name. Within this branch spyObj means
               // the new item wrapper, not the wrapped sequence. Each call creates a fresh
               // wrapper, so two calls never return the same wrapper object.
               SpyXQItem spyObj = new SpyXQItem(this, _retValue);
               // The logged result is the wrapper's own text, which lets later log lines about the
               // item be matched to this call.
               String $retValue = toString(spyObj);

               exitMethodCall(logId,"getItem()",$retValue);
               return spyObj;
            }
        } catch ( XQException e ) {
            exitMethodCall(logId,"getItem()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getItem()", e);
            throw e;
        }
    }

    /**
     * The exit is logged with the raw reader's text first. The reader is wrapped afterwards only
     * if isLogSTAX() is true, so StAX events are traced only when both switches are on.
     */
    public XMLStreamReader getItemAsStream() throws XQException {
        if (!isLoggable()) {
            return spyObj.getItemAsStream();
        }
        try {
            enterMethodCall(logId,"getItemAsStream()");

            XMLStreamReader _retValue = spyObj.getItemAsStream();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getItemAsStream()",$retValue);
            // With StAX logging off the caller receives the wrapped sequence's reader itself.
            if (!isLogSTAX()) {
               return _retValue;
            }
            return new SpyXMLStreamReader(this, _retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"getItemAsStream()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getItemAsStream()", e);
            throw e;
        }
    }

    /**
     * The serialization properties are converted to text before the call, so the log shows them as
     * passed in.
     */
    public String getItemAsString(Properties props) throws XQException {
        if (!isLoggable()) {
            return spyObj.getItemAsString(props);
        }
        try {
            String $props = toString(props);
            enterMethodCall(logId,"getItemAsString(Properties props)","props : "+$props);

            String _retValue = spyObj.getItemAsString(props);

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getItemAsString(Properties props)",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getItemAsString(Properties props)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getItemAsString(Properties props)", e);
            throw e;
        }
    }

    /**
     * Works like getItem(): a non-null type is wrapped in a new SpyXQItemType with this as parent,
     * and a null type is returned and logged as "null".
     */
    public XQItemType getItemType() throws XQException {
        if (!isLoggable()) {
            return spyObj.getItemType();
        }
        try {
            enterMethodCall(logId,"getItemType()");

            XQItemType _retValue = spyObj.getItemType();

            if (_retValue == null) {
               exitMethodCall(logId,"getItemType()","null");
               return null;
            } else {
               // Here too the local spyObj stands for the new type wrapper, not the wrapped
               // sequence.
               SpyXQItemType spyObj = new SpyXQItemType(this, _retValue);
               String $retValue = toString(spyObj);

               exitMethodCall(logId,"getItemType()",$retValue);
               return spyObj;
            }
        } catch ( XQException e ) {
            exitMethodCall(logId,"getItemType()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getItemType()", e);
            throw e;
        }
    }

    public long getLong() throws XQException {
        if (!isLoggable()) {
            return spyObj.getLong();
        }
        try {
            enterMethodCall(logId,"getLong()");

            long _retValue = spyObj.getLong();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getLong()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getLong()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getLong()", e);
            throw e;
        }
    }

    /**
     * The DOM node is returned unwrapped, so operations on it are not traced. Only its text at
     * this moment is logged.
     */
    public Node getNode() throws XQException {
        if (!isLoggable()) {
            return spyObj.getNode();
        }
        try {
            enterMethodCall(logId,"getNode()");

            Node _retValue = spyObj.getNode();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getNode()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getNode()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getNode()", e);
            throw e;
        }
    }

    /**
     * The URI is logged and returned as the wrapped sequence gives it. A null URI passes through.
     */
    public URI getNodeUri() throws XQException {
        if (!isLoggable()) {
            return spyObj.getNodeUri();
        }
        try {
            enterMethodCall(logId,"getNodeUri()");

            URI _retValue = spyObj.getNodeUri();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getNodeUri()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getNodeUri()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getNodeUri()", e);
            throw e;
        }
    }

    /**
     * The object is returned unwrapped whatever its type, even if it is an item or node.
     */
    public Object getObject() throws XQException {
        if (!isLoggable()) {
            return spyObj.getObject();
        }
        try {
            enterMethodCall(logId,"getObject()");

            Object _retValue = spyObj.getObject();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getObject()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getObject()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getObject()", e);
            throw e;
        }
    }

    /**
     * The position is reported by the wrapped sequence. This wrapper keeps no cursor state of its
     * own.
     */
    public int getPosition() throws XQException {
        if (!isLoggable()) {
            return spyObj.getPosition();
        }
        try {
            enterMethodCall(logId,"getPosition()");

            int _retValue = spyObj.getPosition();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getPosition()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getPosition()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getPosition()", e);
            throw e;
        }
    }

    /**
     * Works like getItemAsStream(): the exit is logged with the raw reader, and that reader is
     * wrapped only when isLogSTAX() is true.
     */
    public XMLStreamReader getSequenceAsStream() throws XQException {
        if (!isLoggable()) {
            return spyObj.getSequenceAsStream();
        }
        try {
            enterMethodCall(logId,"getSequenceAsStream()");

            XMLStreamReader _retValue = spyObj.getSequenceAsStream();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getSequenceAsStream()",$retValue);
            if (!isLogSTAX()) {
               return _retValue;
            }
            return new SpyXMLStreamReader(this, _retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"getSequenceAsStream()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getSequenceAsStream()", e);
            throw e;
        }
    }

    /**
     * The same logging as getItemAsString(), except that the whole sequence is serialized. The
     * returned string is logged in full through the toString helper.
     */
    public String getSequenceAsString(Properties props) throws XQException {
        if (!isLoggable()) {
            return spyObj.getSequenceAsString(props);
        }
        try {
            String $props = toString(props);
            enterMethodCall(logId,"getSequenceAsString(Properties props)","props : "+$props);

            String _retValue = spyObj.getSequenceAsString(props);

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getSequenceAsString(Properties props)",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getSequenceAsString(Properties props)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getSequenceAsString(Properties props)", e);
            throw e;
        }
    }

    public short getShort() throws XQException {
        if (!isLoggable()) {
            return spyObj.getShort();
        }
        try {
            enterMethodCall(logId,"getShort()");

            short _retValue = spyObj.getShort();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"getShort()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"getShort()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"getShort()", e);
            throw e;
        }
    }

    /**
     * The type argument is logged and then forwarded exactly as received. If the caller passes a
     * SpyXQItemType, that wrapper is what the wrapped sequence sees.
     */
    public boolean instanceOf(XQItemType type) throws XQException {
        if (!isLoggable()) {
            return spyObj.instanceOf(type);
        }
        try {
            String $type = toString(type);
            enterMethodCall(logId,"instanceOf(XQItemType type)","type : "+$type);

            boolean _retValue = spyObj.instanceOf(type);

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"instanceOf(XQItemType type)",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"instanceOf(XQItemType type)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"instanceOf(XQItemType type)", e);
            throw e;
        }
    }

    /**
     * This state query and the others that follow only report the wrapped sequence's cursor state,
     * and they log it like any other result.
     */
    public boolean isAfterLast() throws XQException {
        if (!isLoggable()) {
            return spyObj.isAfterLast();
        }
        try {
            enterMethodCall(logId,"isAfterLast()");

            boolean _retValue = spyObj.isAfterLast();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"isAfterLast()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"isAfterLast()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"isAfterLast()", e);
            throw e;
        }
    }

    public boolean isBeforeFirst() throws XQException {
        if (!isLoggable()) {
            return spyObj.isBeforeFirst();
        }
        try {
            enterMethodCall(logId,"isBeforeFirst()");

            boolean _retValue = spyObj.isBeforeFirst();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"isBeforeFirst()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"isBeforeFirst()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"isBeforeFirst()", e);
            throw e;
        }
    }

    /**
     * The interface declares no checked exception here, so only the RuntimeException branch is
     * needed.
     */
    public boolean isClosed() {
        if (!isLoggable()) {
            return spyObj.isClosed();
        }
        try {
            enterMethodCall(logId,"isClosed()");

            boolean _retValue = spyObj.isClosed();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"isClosed()",$retValue);
            return _retValue;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"isClosed()", e);
            throw e;
        }
    }

    public boolean isFirst() throws XQException {
        if (!isLoggable()) {
            return spyObj.isFirst();
        }
        try {
            enterMethodCall(logId,"isFirst()");

            boolean _retValue = spyObj.isFirst();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"isFirst()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"isFirst()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"isFirst()", e);
            throw e;
        }
    }

    public boolean isLast() throws XQException {
        if (!isLoggable()) {
            return spyObj.isLast();
        }
        try {
            enterMethodCall(logId,"isLast()");

            boolean _retValue = spyObj.isLast();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"isLast()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"isLast()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"isLast()", e);
            throw e;
        }
    }

    /**
     * The boolean comes only from the wrapped sequence. This wrapper holds no cursor state that
     * could disagree with it.
     */
    public boolean isOnItem() throws XQException {
        if (!isLoggable()) {
            return spyObj.isOnItem();
        }
        try {
            enterMethodCall(logId,"isOnItem()");

            boolean _retValue = spyObj.isOnItem();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"isOnItem()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"isOnItem()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"isOnItem()", e);
            throw e;
        }
    }

    /**
     * Scrollability is a property of the wrapped sequence, so the answer is logged and returned
     * unchanged.
     */
    public boolean isScrollable() throws XQException {
        if (!isLoggable()) {
            return spyObj.isScrollable();
        }
        try {
            enterMethodCall(logId,"isScrollable()");

            boolean _retValue = spyObj.isScrollable();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"isScrollable()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"isScrollable()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"isScrollable()", e);
            throw e;
        }
    }

    public boolean last() throws XQException {
        if (!isLoggable()) {
            return spyObj.last();
        }
        try {
            enterMethodCall(logId,"last()");

            boolean _retValue = spyObj.last();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"last()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"last()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"last()", e);
            throw e;
        }
    }

    /**
     * next() is usually called once per item in a loop, so with logging on each step writes one
     * entry and one exit line.
     */
    public boolean next() throws XQException {
        if (!isLoggable()) {
            return spyObj.next();
        }
        try {
            enterMethodCall(logId,"next()");

            boolean _retValue = spyObj.next();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"next()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"next()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"next()", e);
            throw e;
        }
    }

    public boolean previous() throws XQException {
        if (!isLoggable()) {
            return spyObj.previous();
        }
        try {
            enterMethodCall(logId,"previous()");

            boolean _retValue = spyObj.previous();

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"previous()",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"previous()", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"previous()", e);
            throw e;
        }
    }

    /**
     * The offset, which may be negative, is logged as passed and forwarded without any range check
     * here. Range errors come from the wrapped sequence as XQException and are logged on the way
     * out.
     */
    public boolean relative(int itempos) throws XQException {
        if (!isLoggable()) {
            return spyObj.relative(itempos);
        }
        try {
            String $itempos = toString(itempos);
            enterMethodCall(logId,"relative(int itempos)","itempos : "+$itempos);

            boolean _retValue = spyObj.relative(itempos);

            String $retValue = toString(_retValue);

            exitMethodCall(logId,"relative(int itempos)",$retValue);
            return _retValue;
        } catch ( XQException e ) {
            exitMethodCall(logId,"relative(int itempos)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"relative(int itempos)", e);
            throw e;
        }
    }

    /**
     * Methods with more than one parameter hand enterMethodCall a String array, one "name : value"
     * text per argument, for example "os : ..." then "props : ...".
     */
    public void writeItem(OutputStream os, Properties props) throws XQException {
        if (!isLoggable()) {
            spyObj.writeItem(os,props);
            return;
        }
        try {
            String $os = toString(os);
            String $props = toString(props);
            enterMethodCall(logId,"writeItem(OutputStream os, Properties props)",new String[] { "os : "+$os, "props : "+$props});
            // The stream is passed through unwrapped, so the bytes written are not logged. Only
            // the call and its outcome are.
            spyObj.writeItem(os,props);
            String $retValue = (String)null;
            exitMethodCall(logId,"writeItem(OutputStream os, Properties props)",$retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"writeItem(OutputStream os, Properties props)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"writeItem(OutputStream os, Properties props)", e);
            throw e;
        }
    }

    /**
     * The same as the OutputStream form, but with a character Writer. The writer is not wrapped
     * either.
     */
    public void writeItem(Writer ow, Properties props) throws XQException {
        if (!isLoggable()) {
            spyObj.writeItem(ow,props);
            return;
        }
        try {
            String $ow = toString(ow);
            String $props = toString(props);
            enterMethodCall(logId,"writeItem(Writer ow, Properties props)",new String[] { "ow : "+$ow, "props : "+$props});
            spyObj.writeItem(ow,props);
            String $retValue = (String)null;
            exitMethodCall(logId,"writeItem(Writer ow, Properties props)",$retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"writeItem(Writer ow, Properties props)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"writeItem(Writer ow, Properties props)", e);
            throw e;
        }
    }

    /**
     * The Result is logged by its text and forwarded unwrapped, so what is written into it is not
     * traced.
     */
    public void writeItemToResult(Result result) throws XQException {
        if (!isLoggable()) {
            spyObj.writeItemToResult(result);
            return;
        }
        try {
            String $result = toString(result);
            enterMethodCall(logId,"writeItemToResult(Result result)","result : "+$result);
            spyObj.writeItemToResult(result);
            String $retValue = (String)null;
            exitMethodCall(logId,"writeItemToResult(Result result)",$retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"writeItemToResult(Result result)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"writeItemToResult(Result result)", e);
            throw e;
        }
    }

    /**
     * Writes the current item as SAX events and optionally traces them through a
     * SpyContentHandler.
     */
    public void writeItemToSAX(ContentHandler saxhdlr) throws XQException {
        if (!isLoggable()) {
            spyObj.writeItemToSAX(saxhdlr);
            return;
        }
        try {
            // The handler is converted to text before it may be replaced, so the log names the
            // caller's own handler and not the wrapper.
            String $saxhdlr = toString(saxhdlr);
            // The handler is wrapped only when SAX logging is on and a handler was given. A null
            // handler is forwarded as null, so any null handling is left to the wrapped sequence.
            if (isLogSAX() && saxhdlr != null) {saxhdlr= new SpyContentHandler(this,saxhdlr);}
            enterMethodCall(logId,"writeItemToSAX(ContentHandler saxhdlr)","saxhdlr : "+$saxhdlr);
            spyObj.writeItemToSAX(saxhdlr);
            String $retValue = (String)null;
            exitMethodCall(logId,"writeItemToSAX(ContentHandler saxhdlr)",$retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"writeItemToSAX(ContentHandler saxhdlr)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"writeItemToSAX(ContentHandler saxhdlr)", e);
            throw e;
        }
    }

    /**
     * The sequence counterpart of writeItem with an OutputStream, with the same argument logging
     * and an unwrapped stream.
     */
    public void writeSequence(OutputStream os, Properties props) throws XQException {
        if (!isLoggable()) {
            spyObj.writeSequence(os,props);
            return;
        }
        try {
            String $os = toString(os);
            String $props = toString(props);
            enterMethodCall(logId,"writeSequence(OutputStream os, Properties props)",new String[] { "os : "+$os, "props : "+$props});
            spyObj.writeSequence(os,props);
            String $retValue = (String)null;
            exitMethodCall(logId,"writeSequence(OutputStream os, Properties props)",$retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"writeSequence(OutputStream os, Properties props)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"writeSequence(OutputStream os, Properties props)", e);
            throw e;
        }
    }

    /**
     * The sequence counterpart of writeItem with a Writer. Only the call and its outcome are
     * logged, not the characters written.
     */
    public void writeSequence(Writer ow, Properties props) throws XQException {
        if (!isLoggable()) {
            spyObj.writeSequence(ow,props);
            return;
        }
        try {
            String $ow = toString(ow);
            String $props = toString(props);
            enterMethodCall(logId,"writeSequence(Writer ow, Properties props)",new String[] { "ow : "+$ow, "props : "+$props});
            spyObj.writeSequence(ow,props);
            String $retValue = (String)null;
            exitMethodCall(logId,"writeSequence(Writer ow, Properties props)",$retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"writeSequence(Writer ow, Properties props)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"writeSequence(Writer ow, Properties props)", e);
            throw e;
        }
    }

    /**
     * The Result is forwarded unwrapped, as in writeItemToResult(). The wrapped sequence decides
     * what is written into it.
     */
    public void writeSequenceToResult(Result result) throws XQException {
        if (!isLoggable()) {
            spyObj.writeSequenceToResult(result);
            return;
        }
        try {
            String $result = toString(result);
            enterMethodCall(logId,"writeSequenceToResult(Result result)","result : "+$result);
            spyObj.writeSequenceToResult(result);
            String $retValue = (String)null;
            exitMethodCall(logId,"writeSequenceToResult(Result result)",$retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"writeSequenceToResult(Result result)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"writeSequenceToResult(Result result)", e);
            throw e;
        }
    }

    /**
     * The same handler treatment as writeItemToSAX(), but the SAX events cover the whole sequence.
     */
    public void writeSequenceToSAX(ContentHandler saxhdlr) throws XQException {
        if (!isLoggable()) {
            spyObj.writeSequenceToSAX(saxhdlr);
            return;
        }
        try {
            String $saxhdlr = toString(saxhdlr);
            if (isLogSAX() && saxhdlr != null) {saxhdlr= new SpyContentHandler(this,saxhdlr);}
            enterMethodCall(logId,"writeSequenceToSAX(ContentHandler saxhdlr)","saxhdlr : "+$saxhdlr);
            spyObj.writeSequenceToSAX(saxhdlr);
            String $retValue = (String)null;
            exitMethodCall(logId,"writeSequenceToSAX(ContentHandler saxhdlr)",$retValue);
        } catch ( XQException e ) {
            exitMethodCall(logId,"writeSequenceToSAX(ContentHandler saxhdlr)", e);
            throw e;
        } catch ( RuntimeException e ) {
            exitMethodCall(logId,"writeSequenceToSAX(ContentHandler saxhdlr)", e);
            throw e;
        }
    }

    /**
     * Returns the fixed label and not the wrapped sequence's text. Being final, it cannot be
     * changed by subclasses, and getItem() and getItemType() rely on the same per-wrapper text
     * when they log the wrappers they return.
     */
    public final String toString() {
        return logId;
    }
}
