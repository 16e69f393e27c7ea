/*
 * Wraps an XQSequence so that each interface method here forwards to the wrapped sequence and,
 * while logging is enabled, brackets the call with an entry record and an exit record tagged with
 * this instance's id. Each method first checks isLoggable(); when it is false, the call goes
 * straight to the delegate and nothing is formatted or wrapped. When logging is on, arguments are
 * turned into text before the delegate call, and the result or thrown exception is recorded
 * afterwards. Returned items, item types and stream readers, and passed-in SAX handlers, may be
 * wrapped in further spy objects that take this instance as their parent Logger.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQCommonHandler;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQSequence;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Calendar;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

//----------------------------------------------------------------------------------------------------------------------

class SpyXQSequence extends Logger implements XQSequence {

    /**
     * Built once per instance from the shared counter, so the first SpyXQSequence created is
     * tagged XQSequence(0), the next XQSequence(1), and so on. Every enter and exit record of this
     * instance carries this tag, and toString() returns it. The initializer runs after
     * super(parent) returns and before the constructor body.
     */
    private final String logId = "XQSequence(" + nextInstanceId() + ")";

    /**
     * The real sequence that every method forwards to; it is assigned only in the constructor, and
     * each method calls it exactly once per invocation, whether logging is on or off.
     */
    private XQSequence spyObj;

    // Constructor
    //----------------------------------------------------------------------------

    SpyXQSequence(Logger parent, XQSequence seq) {
        // The parent Logger goes to the superclass; this class keeps no reference of its own to
        // it.
        super(parent);
        // There is no null check, so a null seq is stored as is and fails on the first forwarded
        // call; with logging on, that NullPointerException is caught as a RuntimeException,
        // recorded as the exit, and rethrown.
        this.spyObj = seq;
    }

    // Spy Implementation of the XQSequence interface
    //----------------------------------------------------------------------------
    public boolean absolute(int itempos) throws XQException {
        // Checked on every call rather than once, so logging can be switched on or off during the
        // sequence's life. When it is off, no argument is formatted, no record is written, and the
        // delegate's result is returned exactly as it came back.
        if (!isLoggable()) {
            return spyObj.absolute(itempos);
        }
        try {
            // The argument is formatted before the delegate moves the cursor, so the entry record
            // shows what the caller asked for; absolute(3) records itempos followed by the text
            // toString gives for 3. The same variable is then reused for the boolean result.
            String toStr = toString(itempos);
            enterMethodCall(logId, "absolute(int itempos)", "itempos" + " : " + toStr);
            boolean result = spyObj.absolute(itempos);
            toStr = toString(result);
            exitMethodCall(logId, "absolute(int itempos)", toStr);
            return result;
        } catch (XQException xqe) {
            // The exception is recorded as the exit of this call and the same object is rethrown
            // unchanged, so callers see exactly what the wrapped sequence threw. An Error or any
            // other Throwable is not caught and leaves an entry record with no matching exit.
            exitMethodCall(logId, "absolute(int itempos)", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "absolute(int itempos)", re);
            throw re;
        }
    }

    /**
     * afterLast declares no checked exception, so only RuntimeException gets an exit record here;
     * first, last and most of the is* queries below follow the same single-catch pattern.
     */
    public void afterLast() {
        if (!isLoggable()) {
            spyObj.afterLast();
            return;
        }
        try {
            // For methods with no parameters, enterMethodCall gets only the id and signature;
            // methods with one argument add one name : value string, and methods with two add an
            // array of them.
            enterMethodCall(logId, "afterLast()");
            spyObj.afterLast();
            // The typed null stands for the absent result of a void method, and the cast makes
            // sure the String form of exitMethodCall is the one chosen rather than an exception
            // form.
            String toStr = (String) null;
            exitMethodCall(logId, "afterLast()", toStr);
        } catch (RuntimeException re) {
            exitMethodCall(logId, "afterLast()", re);
            throw re;
        }
    }

    public void beforeFirst() {
        if (!isLoggable()) {
            spyObj.beforeFirst();
            return;
        }
        try {
            enterMethodCall(logId, "beforeFirst()");
            spyObj.beforeFirst();
            String toStr = (String) null;
            exitMethodCall(logId, "beforeFirst()", toStr);
        } catch (RuntimeException re) {
            exitMethodCall(logId, "beforeFirst()", re);
            throw re;
        }
    }

    /**
     * Closing is logged like any other call, and the tag stays the same afterwards; isClosed()
     * below reports the delegate's state rather than any flag kept here.
     */
    public void close() throws XQException {
        if (!isLoggable()) {
            spyObj.close();
            return;
        }
        try {
            enterMethodCall(logId, "close()");
            spyObj.close();
            String toStr = (String) null;
            exitMethodCall(logId, "close()", toStr);
        } catch (XQException xqe) {
            exitMethodCall(logId, "close()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "close()", re);
            throw re;
        }
    }

    /**
     * A false result is logged like any other value, not as a failure; only a thrown
     * RuntimeException takes the failure path.
     */
    public boolean first() {
        if (!isLoggable()) {
            return spyObj.first();
        }
        try {
            enterMethodCall(logId, "first()");
            boolean result = spyObj.first();
            String toStr = toString(result);
            exitMethodCall(logId, "first()", toStr);
            return result;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "first()", re);
            throw re;
        }
    }

    /**
     * With logging on, the item is wrapped in a SpyXQItem whose parent is this sequence, so its
     * own calls are logged and tied to this sequence. With logging off, the caller gets the
     * delegate's item directly. The wrapper is built before toString(result), so the exit record
     * is formatted from the wrapper object, not the raw item.
     */
    public XQItem getCachedItem() throws XQException {
        if (!isLoggable()) {
            return spyObj.getCachedItem();
        }
        try {
            enterMethodCall(logId, "getCachedItem()");
            // If the delegate throws, no wrapper is built and the catch clauses below record the
            // failure.
            XQItem result = new SpyXQItem(this, spyObj.getCachedItem());
            String toStr = toString(result);
            exitMethodCall(logId, "getCachedItem()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getCachedItem()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getCachedItem()", re);
            throw re;
        }
    }

    /**
     * Scalar and string getters such as this one return the delegate's value unwrapped; only its
     * text form goes into the exit record.
     */
    public Calendar getCalendar() throws XQException {
        if (!isLoggable()) {
            return spyObj.getCalendar();
        }
        try {
            enterMethodCall(logId, "getCalendar()");
            Calendar result = spyObj.getCalendar();
            String toStr = toString(result);
            exitMethodCall(logId, "getCalendar()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getCalendar()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getCalendar()", re);
            throw re;
        }
    }

    public double getDouble() throws XQException {
        if (!isLoggable()) {
            return spyObj.getDouble();
        }
        try {
            enterMethodCall(logId, "getDouble()");
            double result = spyObj.getDouble();
            String toStr = toString(result);
            exitMethodCall(logId, "getDouble()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getDouble()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getDouble()", re);
            throw re;
        }
    }

    public int getInt() throws XQException {
        if (!isLoggable()) {
            return spyObj.getInt();
        }
        try {
            enterMethodCall(logId, "getInt()");
            int result = spyObj.getInt();
            String toStr = toString(result);
            exitMethodCall(logId, "getInt()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getInt()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getInt()", re);
            throw re;
        }
    }

    /**
     * Wrapped the same way as getCachedItem, so a new SpyXQItem is created on each logged call,
     * and two calls at the same position give two distinct wrapper objects.
     */
    public XQItem getItem() throws XQException {
        if (!isLoggable()) {
            return spyObj.getItem();
        }
        try {
            enterMethodCall(logId, "getItem()");
            XQItem result = new SpyXQItem(this, spyObj.getItem());
            String toStr = toString(result);
            exitMethodCall(logId, "getItem()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getItem()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getItem()", re);
            throw re;
        }
    }

    /**
     * The item type is wrapped in a SpyXQItemType with this as parent, but only when logging is on
     * at the moment of the call.
     */
    public XQItemType getItemType() throws XQException {
        if (!isLoggable()) {
            return spyObj.getItemType();
        }
        try {
            enterMethodCall(logId, "getItemType()");
            XQItemType result = new SpyXQItemType(this, spyObj.getItemType());
            String toStr = toString(result);
            exitMethodCall(logId, "getItemType()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getItemType()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getItemType()", re);
            throw re;
        }
    }

    public String getLexicalValue() throws XQException {
        if (!isLoggable()) {
            return spyObj.getLexicalValue();
        }
        try {
            enterMethodCall(logId, "getLexicalValue()");
            String result = spyObj.getLexicalValue();
            String toStr = toString(result);
            exitMethodCall(logId, "getLexicalValue()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getLexicalValue()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getLexicalValue()", re);
            throw re;
        }
    }

    public long getLong() throws XQException {
        if (!isLoggable()) {
            return spyObj.getLong();
        }
        try {
            enterMethodCall(logId, "getLong()");
            long result = spyObj.getLong();
            String toStr = toString(result);
            exitMethodCall(logId, "getLong()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getLong()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getLong()", re);
            throw re;
        }
    }

    /**
     * The DOM node is returned as the delegate gave it, so later calls made on the node itself are
     * not logged.
     */
    public Node getNode() throws XQException {
        if (!isLoggable()) {
            return spyObj.getNode();
        }
        try {
            enterMethodCall(logId, "getNode()");
            Node result = spyObj.getNode();
            String toStr = toString(result);
            exitMethodCall(logId, "getNode()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getNode()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getNode()", re);
            throw re;
        }
    }

    public URI getNodeUri() throws XQException {
        if (!isLoggable()) {
            return spyObj.getNodeUri();
        }
        try {
            enterMethodCall(logId, "getNodeUri()");
            URI result = spyObj.getNodeUri();
            String toStr = toString(result);
            exitMethodCall(logId, "getNodeUri()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getNodeUri()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getNodeUri()", re);
            throw re;
        }
    }

    public Object getObject() throws XQException {
        if (!isLoggable()) {
            return spyObj.getObject();
        }
        try {
            enterMethodCall(logId, "getObject()");
            Object result = spyObj.getObject();
            String toStr = toString(result);
            exitMethodCall(logId, "getObject()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getObject()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getObject()", re);
            throw re;
        }
    }

    /**
     * The handler is formatted for the entry record and passed through unchanged; unlike the
     * ContentHandler in writeSAX, it is never wrapped.
     */
    public Object getObject(XQCommonHandler hdlr) throws XQException {
        if (!isLoggable()) {
            return spyObj.getObject(hdlr);
        }
        try {
            String toStr = toString(hdlr);
            enterMethodCall(logId, "getObject(XQCommonHandler hdlr)", "hdlr" + " : " + toStr);
            Object result = spyObj.getObject(hdlr);
            toStr = toString(result);
            exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", re);
            throw re;
        }
    }

    /**
     * The exit record is written before any wrapping, so it always describes the raw reader. A
     * SpyXMLStreamReader is created only when isLogSTAX() is also true, so reader event logging
     * can be turned off separately from call logging.
     */
    public XMLStreamReader getSequenceAsStream() throws XQException {
        if (!isLoggable()) {
            return spyObj.getSequenceAsStream();
        }
        try {
            enterMethodCall(logId, "getSequenceAsStream()");
            XMLStreamReader result = spyObj.getSequenceAsStream();
            String toStr = toString(result);
            exitMethodCall(logId, "getSequenceAsStream()", toStr);
            if (!isLogSTAX()) {
                return result;
            } else {
                return new SpyXMLStreamReader(this, result);
            }
        } catch (XQException xqe) {
            exitMethodCall(logId, "getSequenceAsStream()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getSequenceAsStream()", re);
            throw re;
        }
    }

    public String getSequenceAsString() throws XQException {
        if (!isLoggable()) {
            return spyObj.getSequenceAsString();
        }
        try {
            enterMethodCall(logId, "getSequenceAsString()");
            String result = spyObj.getSequenceAsString();
            String toStr = toString(result);
            exitMethodCall(logId, "getSequenceAsString()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getSequenceAsString()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getSequenceAsString()", re);
            throw re;
        }
    }

    /**
     * The Properties are formatted inside the try; if toString(props) throws a RuntimeException,
     * the delegate is never called and the catch below writes an exit record with no matching
     * entry.
     */
    public String getSequenceAsString(Properties props) throws XQException {
        if (!isLoggable()) {
            return spyObj.getSequenceAsString(props);
        }
        try {
            String toStr = toString(props);
            enterMethodCall(logId, "getSequenceAsString(Properties props)", "props" + " : " + toStr);
            String result = spyObj.getSequenceAsString(props);
            toStr = toString(result);
            exitMethodCall(logId, "getSequenceAsString(Properties props)", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getSequenceAsString(Properties props)", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getSequenceAsString(Properties props)", re);
            throw re;
        }
    }

    public String getString() throws XQException {
        if (!isLoggable()) {
            return spyObj.getString();
        }
        try {
            enterMethodCall(logId, "getString()");
            String result = spyObj.getString();
            String toStr = toString(result);
            exitMethodCall(logId, "getString()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "getString()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getString()", re);
            throw re;
        }
    }

    /**
     * Follows the same pattern as getSequenceAsStream: the raw reader is logged, and it is wrapped
     * only under isLogSTAX().
     */
    public XMLStreamReader getXMLStreamReader() throws XQException {
        if (!isLoggable()) {
            return spyObj.getXMLStreamReader();
        }
        try {
            enterMethodCall(logId, "getXMLStreamReader()");
            XMLStreamReader result = spyObj.getXMLStreamReader();
            String toStr = toString(result);
            exitMethodCall(logId, "getXMLStreamReader()", toStr);
            if (!isLogSTAX()) {
                return result;
            } else {
                return new SpyXMLStreamReader(this, result);
            }
        } catch (XQException xqe) {
            exitMethodCall(logId, "getXMLStreamReader()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "getXMLStreamReader()", re);
            throw re;
        }
    }

    /**
     * The type argument goes to the delegate exactly as given; if the caller passes a
     * SpyXQItemType obtained from getItemType above, the delegate receives that wrapper object.
     */
    public boolean instanceOf(XQItemType type) throws XQException {
        if (!isLoggable()) {
            return spyObj.instanceOf(type);
        }
        try {
            String toStr = toString(type);
            enterMethodCall(logId, "instanceOf(XQItemType type)", "type" + " : " + toStr);
            boolean result = spyObj.instanceOf(type);
            toStr = toString(result);
            exitMethodCall(logId, "instanceOf(XQItemType type)", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "instanceOf(XQItemType type)", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "instanceOf(XQItemType type)", re);
            throw re;
        }
    }

    /**
     * Cursor-position queries like this one, isBeforeFirst, isFirst and isOnItem report the
     * delegate's state; this class keeps no cursor of its own.
     */
    public boolean isAfterLast() {
        if (!isLoggable()) {
            return spyObj.isAfterLast();
        }
        try {
            enterMethodCall(logId, "isAfterLast()");
            boolean result = spyObj.isAfterLast();
            String toStr = toString(result);
            exitMethodCall(logId, "isAfterLast()", toStr);
            return result;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "isAfterLast()", re);
            throw re;
        }
    }

    public boolean isBeforeFirst() {
        if (!isLoggable()) {
            return spyObj.isBeforeFirst();
        }
        try {
            enterMethodCall(logId, "isBeforeFirst()");
            boolean result = spyObj.isBeforeFirst();
            String toStr = toString(result);
            exitMethodCall(logId, "isBeforeFirst()", toStr);
            return result;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "isBeforeFirst()", re);
            throw re;
        }
    }

    public boolean isClosed() {
        if (!isLoggable()) {
            return spyObj.isClosed();
        }
        try {
            enterMethodCall(logId, "isClosed()");
            boolean result = spyObj.isClosed();
            String toStr = toString(result);
            exitMethodCall(logId, "isClosed()", toStr);
            return result;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "isClosed()", re);
            throw re;
        }
    }

    public boolean isFirst() {
        if (!isLoggable()) {
            return spyObj.isFirst();
        }
        try {
            enterMethodCall(logId, "isFirst()");
            boolean result = spyObj.isFirst();
            String toStr = toString(result);
            exitMethodCall(logId, "isFirst()", toStr);
            return result;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "isFirst()", re);
            throw re;
        }
    }

    /**
     * Unlike isFirst, isLast may throw XQException, so it has both catch clauses.
     */
    public boolean isLast() throws XQException {
        if (!isLoggable()) {
            return spyObj.isLast();
        }
        try {
            enterMethodCall(logId, "isLast()");
            boolean result = spyObj.isLast();
            String toStr = toString(result);
            exitMethodCall(logId, "isLast()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "isLast()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "isLast()", re);
            throw re;
        }
    }

    public boolean isOnItem() {
        if (!isLoggable()) {
            return spyObj.isOnItem();
        }
        try {
            enterMethodCall(logId, "isOnItem()");
            boolean result = spyObj.isOnItem();
            String toStr = toString(result);
            exitMethodCall(logId, "isOnItem()", toStr);
            return result;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "isOnItem()", re);
            throw re;
        }
    }

    public boolean isScrollable() throws XQException {
        if (!isLoggable()) {
            return spyObj.isScrollable();
        }
        try {
            enterMethodCall(logId, "isScrollable()");
            boolean result = spyObj.isScrollable();
            String toStr = toString(result);
            exitMethodCall(logId, "isScrollable()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "isScrollable()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "isScrollable()", re);
            throw re;
        }
    }

    public boolean last() {
        if (!isLoggable()) {
            return spyObj.last();
        }
        try {
            enterMethodCall(logId, "last()");
            boolean result = spyObj.last();
            String toStr = toString(result);
            exitMethodCall(logId, "last()", toStr);
            return result;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "last()", re);
            throw re;
        }
    }

    /**
     * Each next() produces its own enter and exit pair, so a while(next()) loop over 3 items
     * writes 4 pairs, the last recording false.
     */
    public boolean next() throws XQException {
        if (!isLoggable()) {
            return spyObj.next();
        }
        try {
            enterMethodCall(logId, "next()");
            boolean result = spyObj.next();
            String toStr = toString(result);
            exitMethodCall(logId, "next()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "next()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "next()", re);
            throw re;
        }
    }

    public boolean previous() throws XQException {
        if (!isLoggable()) {
            return spyObj.previous();
        }
        try {
            enterMethodCall(logId, "previous()");
            boolean result = spyObj.previous();
            String toStr = toString(result);
            exitMethodCall(logId, "previous()", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "previous()", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "previous()", re);
            throw re;
        }
    }

    /**
     * As in absolute, itempos is logged as given, including zero or negative offsets; how they are
     * interpreted is left to the delegate.
     */
    public boolean relative(int itempos) throws XQException {
        if (!isLoggable()) {
            return spyObj.relative(itempos);
        }
        try {
            String toStr = toString(itempos);
            enterMethodCall(logId, "relative(int itempos)", "itempos" + " : " + toStr);
            boolean result = spyObj.relative(itempos);
            toStr = toString(result);
            exitMethodCall(logId, "relative(int itempos)", toStr);
            return result;
        } catch (XQException xqe) {
            exitMethodCall(logId, "relative(int itempos)", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "relative(int itempos)", re);
            throw re;
        }
    }

    /**
     * toStr is taken from the caller's handler before any wrapping, so the entry record names the
     * handler the caller supplied. When isLogSAX() is true and the handler is non-null, the
     * delegate receives a SpyContentHandler around it, which sees each SAX event first; a null
     * handler is passed through as null.
     */
    public void writeSAX(ContentHandler saxhdlr) throws XQException {
        if (!isLoggable()) {
            spyObj.writeSAX(saxhdlr);
            return;
        }
        try {
            String toStr = toString(saxhdlr);
            if (isLogSAX() && saxhdlr != null) {
                // Reassigning the parameter means only the delegate call below sees the wrapper;
                // the caller's own reference is untouched.
                saxhdlr = new SpyContentHandler(this, saxhdlr);
            }
            enterMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", "saxhdlr" + " : " + toStr);
            spyObj.writeSAX(saxhdlr);
            // A second variable carries the null void result here; toStr still holds the handler
            // text but is not read again.
            String toStr2 = (String) null;
            exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", toStr2);
        } catch (XQException xqe) {
            exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", re);
            throw re;
        }
    }

    /**
     * The two arguments are logged as a String array with one name : value entry each, in
     * parameter order. The OutputStream itself is passed through unwrapped, so the bytes written
     * to it are not logged.
     */
    public void writeSequence(OutputStream os, Properties props) throws XQException {
        if (!isLoggable()) {
            spyObj.writeSequence(os, props);
            return;
        }
        try {
            String toStr = toString(os);
            String toStr2 = toString(props);
                enterMethodCall(logId, "writeSequence(OutputStream os, Properties props)", new String[]{"os" + " : " + toStr, "props" + " : " + toStr2});
            spyObj.writeSequence(os, props);
            // toStr is reused to carry the null void result once the argument text has been
            // logged.
            toStr = (String) null;
            exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", toStr);
        } catch (XQException xqe) {
            exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", re);
            throw re;
        }
    }

    /**
     * The Writer is logged and passed on unchanged, so what is written through it is not recorded.
     */
    public void writeSequence(Writer ow) throws XQException {
        if (!isLoggable()) {
            spyObj.writeSequence(ow);
            return;
        }
        try {
            String toStr = toString(ow);
            enterMethodCall(logId, "writeSequence(Writer ow)", "ow" + " : " + toStr);
            spyObj.writeSequence(ow);
            toStr = (String) null;
            exitMethodCall(logId, "writeSequence(Writer ow)", toStr);
        } catch (XQException xqe) {
            exitMethodCall(logId, "writeSequence(Writer ow)", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "writeSequence(Writer ow)", re);
            throw re;
        }
    }

    /**
     * Same two-argument array form as the OutputStream variant, with the Writer and the Properties
     * in parameter order.
     */
    public void writeSequence(Writer ow, Properties props) throws XQException {
        if (!isLoggable()) {
            spyObj.writeSequence(ow, props);
            return;
        }
        try {
            String toStr = toString(ow);
            String toStr2 = toString(props);
            enterMethodCall(logId, "writeSequence(Writer ow, Properties props)", new String[]{"ow" + " : " + toStr, "props" + " : " + toStr2});
            spyObj.writeSequence(ow, props);
            toStr = (String) null;
            exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", toStr);
        } catch (XQException xqe) {
            exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", re);
            throw re;
        }
    }

    /**
     * Follows the same SAX wrapping rule as writeSAX, and the entry record again shows the
     * unwrapped handler.
     */
    public void writeSequenceToSAX(ContentHandler saxhdlr) throws XQException {
        if (!isLoggable()) {
            spyObj.writeSequenceToSAX(saxhdlr);
            return;
        }
        try {
            String toStr = toString(saxhdlr);
            if (isLogSAX() && saxhdlr != null) {
                saxhdlr = new SpyContentHandler(this, saxhdlr);
            }
            enterMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", "saxhdlr" + " : " + toStr);
            spyObj.writeSequenceToSAX(saxhdlr);
            toStr = (String) null;
            exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", toStr);
        } catch (XQException xqe) {
            exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", re);
            throw re;
        }
    }

    /**
     * XMLStreamWriter targets are not wrapped even when isLogSTAX() is true; in this class only
     * the readers returned to callers are.
     */
    public void writeSequenceToStream(XMLStreamWriter writer) throws XQException {
        if (!isLoggable()) {
            spyObj.writeSequenceToStream(writer);
            return;
        }
        try {
            String toStr = toString(writer);
            enterMethodCall(logId, "writeSequenceToStream(XMLStreamWriter writer)", "writer" + " : " + toStr);
            spyObj.writeSequenceToStream(writer);
            toStr = (String) null;
            exitMethodCall(logId, "writeSequenceToStream(XMLStreamWriter writer)", toStr);
        } catch (XQException xqe) {
            exitMethodCall(logId, "writeSequenceToStream(XMLStreamWriter writer)", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "writeSequenceToStream(XMLStreamWriter writer)", re);
            throw re;
        }
    }

    /**
     * Handled exactly like writeSequenceToStream, but forwarded to writeXMLStream.
     */
    public void writeXMLStream(XMLStreamWriter writer) throws XQException {
        if (!isLoggable()) {
            spyObj.writeXMLStream(writer);
            return;
        }
        try {
            String toStr = toString(writer);
            enterMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", "writer" + " : " + toStr);
            spyObj.writeXMLStream(writer);
            toStr = (String) null;
            exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", toStr);
        } catch (XQException xqe) {
            exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", xqe);
            throw xqe;
        } catch (RuntimeException re) {
            exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", re);
            throw re;
        }
    }

    /**
     * Declared final so subclasses cannot change the logged identity. This no-argument override is
     * separate from the one-argument toString(x) helpers used above to format values, and it is
     * what the child spies see when this object is handed to them as their parent.
     */
    public final String toString() {
        return logId;
    }

    /**
     * Shared by all instances and only ever incremented, so ids are never reused, even after a
     * sequence is closed; past Integer.MAX_VALUE instances it would wrap to negative values.
     */
    private static int instanceCount = 0;

    /**
     * Synchronized on the class so two threads creating wrappers at the same time cannot get the
     * same id. The post-increment returns the old value, which is why ids start at 0.
     */
    private static synchronized int nextInstanceId() {
        return instanceCount++;
    }

}
