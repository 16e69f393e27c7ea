/*
 * Wraps an XQResultSequence and sends each interface method through one guarded pattern. When
 * isLoggable() is true, the call is bracketed by enterMethodCall and exitMethodCall under this
 * instance's logId, and arguments and results are turned into text by the inherited toString
 * helpers; otherwise the wrapped sequence is called directly with no other work. A failing call is
 * passed to exitMethodCall with its exception and then rethrown unchanged, so callers see the same
 * values and exceptions as from the wrapped object. While logging, returned connections, item
 * types and items are wrapped in their own spy classes with this object as parent, and stream
 * readers and SAX handlers are wrapped only when isLogSTAX() or isLogSAX() also allow it.
 */
package com.ellefen.xquery.spy.ddxq3;

import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQResultSequence;
import com.ellefen.xquery3.XQWarning;
import com.ellefen.xquery3.xqj.DDXQResultItem;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Wrapper class for XQResultSequence objects that logs all API calls.
 */
class SpyXQResultSequence extends Logger implements XQResultSequence {
  /**
   * Shared by every instance in the JVM and read and advanced only through nextInstanceNumber. It
   * starts at zero, so the first wrapper made is labelled XQResultSequence(0).
   */
  private static int instanceCount = 0;
  /**
   * Built once per object by a field initializer that runs after super(parent) and before the
   * constructor body, so the number is fixed before spyObj is set. Every enter and exit call in
   * this class passes this label, which keeps records from different sequences apart; for example,
   * the third wrapper created gets "XQResultSequence(2)".
   */
  private final String logId = "XQResultSequence(" + nextInstanceNumber() + ")";

  /**
   * Returns the current count and then advances it. The method is synchronized on the class, so
   * two threads building wrappers at the same moment cannot read the same value and share a label.
   * After Integer.MAX_VALUE instances the post-increment wraps the int to negative numbers.
   */
  private static synchronized int nextInstanceNumber() {
    return instanceCount++;
  }
  /**
   * The delegate that every method forwards to; it is set once in the constructor and never
   * reassigned. If null is passed in, each delegated call throws NullPointerException. In the
   * logging branch that exception is caught as a RuntimeException, given to exitMethodCall and
   * rethrown.
   */
  private XQResultSequence spyObj = null;

  /**
   * Constructor for the SpyXQResultSequence class.
   */
  SpyXQResultSequence(Logger parent, XQResultSequence xqResultSequence) {
    // Hands the parent Logger to the superclass. This object in turn becomes the parent passed to
    // the SpyXQConnection, SpyXQItemType, SpyXQResultItem, SpyXMLStreamReader and
    // SpyContentHandler wrappers it creates.
    super(parent);
    // Stored as given; the constructor neither checks it nor calls any method on it.
    spyObj = xqResultSequence;
  }

  /**
   * Spy wrapper for the absolute method.
   */
  public boolean absolute(int itemPos)
      throws XQException {
    // isLoggable() is asked on every call rather than once at construction, so a change in its
    // answer takes effect at the next call. Only this branch does extra work; the else branch is a
    // bare delegation.
    if (isLoggable()) {
      String retVal = null;
      String argsText = null;
      try {
        // The argument is rendered before enterMethodCall so that the entry record can carry
        // "itempos : " followed by its text.
        argsText = toString(itemPos);
        enterMethodCall(logId, "absolute(int itempos)", "itempos : " + argsText);
        // The delegate is called only after the entry record, so the entry is made even when the
        // call then fails. The boolean is kept in a local so it can be both rendered and returned
        // unchanged.
        boolean result = spyObj.absolute(itemPos);
        // This is the inherited toString helper taking the result, not Object.toString; its text
        // goes only to the exit record, and the caller gets the original value.
        retVal = toString(result);
        exitMethodCall((logId), "absolute(int itempos)", retVal);
        return result;
      }
      catch (XQException e) {
        // XQException and RuntimeException have separate but identical handlers, so each is
        // rethrown as the same object with its own static type and nothing is wrapped; the throws
        // clause can therefore stay XQException only.
        exitMethodCall((logId), "absolute(int itempos)", e);
        throw e;
      }
      catch (RuntimeException e) {
        // Unchecked exceptions raised anywhere in the try block, whether by the delegate or by the
        // rendering helpers, land here. They are reported with exitMethodCall and rethrown as they
        // are.
        exitMethodCall((logId), "absolute(int itempos)", e);
        throw e;
      }
    } else {
      // With logging off the call is forwarded directly, so the result and any exception come
      // straight from the wrapped sequence.
      return spyObj.absolute(itemPos);
    }
  }

  /**
   * Spy wrapper for the afterLast method.
   */
  public void afterLast()
      throws XQException {
    // Void methods follow the same shape but have no result to render; the entry record, the
    // delegate call and the exit record still happen in that order.
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "afterLast()");
        spyObj.afterLast();
        // The typed local gives exitMethodCall a String-typed null as the exit value of a method
        // that returns nothing, the same type the value-returning wrappers pass.
        String retVal = null;
        exitMethodCall((logId), "afterLast()", retVal);
      }
      catch (XQException e) {
        exitMethodCall((logId), "afterLast()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "afterLast()", e);
        throw e;
      }
    } else {
      // Positioning methods like this one move only the delegate's cursor. The wrapper keeps no
      // cursor state of its own, so later position queries reflect the delegate in both branches.
      spyObj.afterLast();
    }
  }

  /**
   * Spy wrapper for the beforeFirst method.
   */
  public void beforeFirst()
      throws XQException {
    // Same void pattern as afterLast; the cursor movement itself happens only inside the delegate.
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "beforeFirst()");
        spyObj.beforeFirst();
        String retVal = null;
        exitMethodCall((logId), "beforeFirst()", retVal);
      }
      catch (XQException e) {
        exitMethodCall((logId), "beforeFirst()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "beforeFirst()", e);
        throw e;
      }
    } else {
      // Nothing is returned or wrapped here, so the unlogged branch is a single forwarded call.
      spyObj.beforeFirst();
    }
  }

  /**
   * Spy wrapper for the clearWarnings method.
   */
  public void clearWarnings()
      throws XQException {
    // Warnings are cleared on the wrapped sequence. getWarnings also reads from the delegate
    // without caching, so a later getWarnings sees the cleared state through either branch.
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "clearWarnings()");
        spyObj.clearWarnings();
        String retVal = null;
        exitMethodCall((logId), "clearWarnings()", retVal);
      }
      catch (XQException e) {
        exitMethodCall((logId), "clearWarnings()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "clearWarnings()", e);
        throw e;
      }
    } else {
      spyObj.clearWarnings();
    }
  }

  /**
   * Spy wrapper for the close method.
   */
  public void close()
      throws XQException {
    // Closing goes through the same bracketed pattern so the close is recorded. The wrapper holds
    // no resources of its own, and isClosed afterwards is answered by the delegate.
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "close()");
        // If close throws, a catch below still calls exitMethodCall with the exception before
        // rethrowing, so a failed close is recorded together with its cause.
        spyObj.close();
        String retVal = null;
        exitMethodCall((logId), "close()", retVal);
      }
      catch (XQException e) {
        exitMethodCall((logId), "close()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "close()", e);
        throw e;
      }
    } else {
      // Unlogged close is a plain delegation. This class holds no references to the wrappers it
      // handed out, so it closes nothing but the delegate.
      spyObj.close();
    }
  }

  /**
   * Spy wrapper for the count method.
   */
  public int count()
      throws XQException {
    // The count comes entirely from the delegate; the int is rendered for the exit record and
    // returned as it is.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "count()");
        int result = spyObj.count();
        retVal = toString(result);
        exitMethodCall((logId), "count()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "count()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "count()", e);
        throw e;
      }
    } else {
      return spyObj.count();
    }
  }

  /**
   * Spy wrapper for the first method.
   */
  public boolean first()
      throws XQException {
    // As with the other cursor moves, the boolean that tells whether the cursor landed on an item
    // is both recorded and returned.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "first()");
        boolean result = spyObj.first();
        retVal = toString(result);
        exitMethodCall((logId), "first()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "first()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "first()", e);
        throw e;
      }
    } else {
      return spyObj.first();
    }
  }

  /**
   * Spy wrapper for the getAtomicValue method.
   */
  public String getAtomicValue()
      throws XQException {
    // Returns the delegate's string after rendering it for the exit record; a null result is
    // passed to the helper as it is.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getAtomicValue()");
        String result = spyObj.getAtomicValue();
        // The string result goes through the String form of the helper, and the reference returned
        // to the caller is the same one the delegate gave.
        retVal = toString(result);
        exitMethodCall((logId), "getAtomicValue()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getAtomicValue()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getAtomicValue()", e);
        throw e;
      }
    } else {
      return spyObj.getAtomicValue();
    }
  }

  /**
   * Spy wrapper for the getBoolean method.
   */
  public boolean getBoolean()
      throws XQException {
    // The getters for boolean, byte, double, float, int, long and short share one shape: call the
    // delegate, render the primitive for the exit record, and return the primitive unchanged.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getBoolean()");
        boolean result = spyObj.getBoolean();
        retVal = toString(result);
        exitMethodCall((logId), "getBoolean()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getBoolean()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getBoolean()", e);
        throw e;
      }
    } else {
      return spyObj.getBoolean();
    }
  }

  /**
   * Spy wrapper for the getByte method.
   */
  public byte getByte()
      throws XQException {
    // The byte result is rendered for the exit record; the value handed back is the delegate's
    // byte itself.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getByte()");
        byte result = spyObj.getByte();
        retVal = toString(result);
        exitMethodCall((logId), "getByte()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getByte()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getByte()", e);
        throw e;
      }
    } else {
      return spyObj.getByte();
    }
  }

  /**
   * Spy wrapper for the getConnection method.
   */
  public XQConnection getConnection()
      throws XQException {
    // Unlike the scalar getters, this one can return a wrapper in place of the delegate's object,
    // but only in the logging branch.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getConnection()");
        XQConnection result = spyObj.getConnection();
        // A null connection is recorded with the literal text "null" and returned without building
        // a spy, so callers get null back in both branches.
        if (result == null) {
          exitMethodCall(logId, "getConnection()", "null");
          return null;
        } else {
          // The wrapper is built before rendering, so the exit record shows the spy object's text.
          // The caller gets a SpyXQConnection whose parent is this object, and later calls on the
          // connection go through that spy.
          result = new SpyXQConnection(this, result);
          retVal = toString(result);
          exitMethodCall((logId), "getConnection()", retVal);
          return result;
        }
      }
      catch (XQException e) {
        exitMethodCall((logId), "getConnection()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getConnection()", e);
        throw e;
      }
    } else {
      // With logging off the raw connection is returned, so later calls on it do not pass through
      // any spy, even if logging is turned on afterwards.
      return spyObj.getConnection();
    }
  }

  /**
   * Spy wrapper for the getDouble method.
   */
  public double getDouble()
      throws XQException {
    // The double is passed back exactly as the delegate returned it, including NaN or infinities;
    // only its text form goes to the exit record.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getDouble()");
        double result = spyObj.getDouble();
        retVal = toString(result);
        exitMethodCall((logId), "getDouble()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getDouble()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getDouble()", e);
        throw e;
      }
    } else {
      return spyObj.getDouble();
    }
  }

  /**
   * Spy wrapper for the getFloat method.
   */
  public float getFloat()
      throws XQException {
    // Same as getDouble but for float; the rendering does not affect the returned value.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getFloat()");
        float result = spyObj.getFloat();
        retVal = toString(result);
        exitMethodCall((logId), "getFloat()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getFloat()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getFloat()", e);
        throw e;
      }
    } else {
      return spyObj.getFloat();
    }
  }

  /**
   * Spy wrapper for the getInt method.
   */
  public int getInt()
      throws XQException {
    // A conversion failure inside the delegate arrives as an XQException or a runtime exception
    // and reaches exitMethodCall before it is rethrown.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getInt()");
        int result = spyObj.getInt();
        retVal = toString(result);
        exitMethodCall((logId), "getInt()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getInt()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getInt()", e);
        throw e;
      }
    } else {
      return spyObj.getInt();
    }
  }

  /**
   * Spy wrapper for the getItem method.
   */
  public XQItem getItem()
      throws XQException {
    // In the logging branch the delegate's item is always wrapped, with no null branch, so the
    // caller receives a SpyXQResultItem rather than the raw item.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getItem()");
        // The cast requires the delegate's item to be a DDXQResultItem. Any other XQItem type
        // makes the cast throw ClassCastException, which the RuntimeException handler below
        // records and rethrows.
        XQItem result = new SpyXQResultItem(this, (DDXQResultItem) spyObj.getItem());
        retVal = toString(result);
        exitMethodCall((logId), "getItem()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getItem()", e);
        throw e;
      }
      catch (RuntimeException e) {
        // This handler also receives a ClassCastException from the cast above.
        exitMethodCall((logId), "getItem()", e);
        throw e;
      }
    } else {
      // The unlogged branch needs no cast and returns whatever XQItem type the delegate gives.
      return spyObj.getItem();
    }
  }

  /**
   * Spy wrapper for the getItemAsStream method.
   */
  public XMLStreamReader getItemAsStream()
      throws XQException {
    // The reader is wrapped only when both isLoggable() and isLogSTAX() are true; in every other
    // case the caller gets the delegate's reader itself.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getItemAsStream()");
        XMLStreamReader result = spyObj.getItemAsStream();
        retVal = toString(result);
        // The exit record is made before the optional wrapping, so it describes the delegate's
        // reader rather than the SpyXMLStreamReader returned to the caller.
        exitMethodCall((logId), "getItemAsStream()", retVal);
        // isLogSTAX() is asked after the item call and the exit record. It decides per call
        // whether the caller's reads on the returned reader go through a spy with this object as
        // parent.
        if (isLogSTAX())
          return new SpyXMLStreamReader(this, result);
        else
          return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getItemAsStream()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getItemAsStream()", e);
        throw e;
      }
    } else {
      return spyObj.getItemAsStream();
    }
  }

  /**
   * Spy wrapper for the getItemAsString method.
   */
  public String getItemAsString(Properties props)
      throws XQException {
    // Properties are rendered before the call so the entry record shows the serialization
    // settings; the same props object is then passed to the delegate unchanged.
    if (isLoggable()) {
      String retVal = null;
      String argsText = null;
      try {
        argsText = toString(props);
        enterMethodCall(logId, "getItemAsString(Properties props)", "props : " + argsText);
        String result = spyObj.getItemAsString(props);
        retVal = toString(result);
        exitMethodCall((logId), "getItemAsString(Properties props)", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getItemAsString(Properties props)", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getItemAsString(Properties props)", e);
        throw e;
      }
    } else {
      return spyObj.getItemAsString(props);
    }
  }

  /**
   * Spy wrapper for the getItemType method.
   */
  public XQItemType getItemType()
      throws XQException {
    // Same null-or-wrap structure as getConnection, here using SpyXQItemType.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getItemType()");
        XQItemType result = spyObj.getItemType();
        // Null is returned directly and recorded as "null", so a SpyXQItemType is never built
        // around a null type.
        if (result == null) {
          exitMethodCall(logId, "getItemType()", "null");
          return null;
        } else {
          // The returned type is a SpyXQItemType parented to this object. A caller that later
          // passes it to instanceOf hands the spy, not the raw type, to the delegate.
          result = new SpyXQItemType(this, result);
          retVal = toString(result);
          exitMethodCall((logId), "getItemType()", retVal);
          return result;
        }
      }
      catch (XQException e) {
        exitMethodCall((logId), "getItemType()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getItemType()", e);
        throw e;
      }
    } else {
      return spyObj.getItemType();
    }
  }

  /**
   * Spy wrapper for the getLong method.
   */
  public long getLong()
      throws XQException {
    // Same shape as getInt, for long values.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getLong()");
        long result = spyObj.getLong();
        retVal = toString(result);
        exitMethodCall((logId), "getLong()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getLong()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getLong()", e);
        throw e;
      }
    } else {
      return spyObj.getLong();
    }
  }

  /**
   * Spy wrapper for the getNode method.
   */
  public Node getNode()
      throws XQException {
    // The DOM Node is returned exactly as the delegate supplies it. Unlike items and connections
    // it is never wrapped, so later calls on the node do not pass through this class.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getNode()");
        Node result = spyObj.getNode();
        retVal = toString(result);
        exitMethodCall((logId), "getNode()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getNode()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getNode()", e);
        throw e;
      }
    } else {
      return spyObj.getNode();
    }
  }

  /**
   * Spy wrapper for the getNodeUri method.
   */
  public URI getNodeUri()
      throws XQException {
    // The URI goes out unwrapped; rendering it for the exit record does not change it.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getNodeUri()");
        URI result = spyObj.getNodeUri();
        retVal = toString(result);
        exitMethodCall((logId), "getNodeUri()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getNodeUri()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getNodeUri()", e);
        throw e;
      }
    } else {
      return spyObj.getNodeUri();
    }
  }

  /**
   * Spy wrapper for the getObject method.
   */
  public Object getObject()
      throws XQException {
    // The result, whatever its runtime class, is rendered for the exit record, and the caller
    // receives the same reference.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getObject()");
        Object result = spyObj.getObject();
        retVal = toString(result);
        exitMethodCall((logId), "getObject()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getObject()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getObject()", e);
        throw e;
      }
    } else {
      return spyObj.getObject();
    }
  }

  /**
   * Spy wrapper for the getPosition method.
   */
  public int getPosition()
      throws XQException {
    // The position comes only from the delegate's cursor, so it matches moves made through either
    // branch.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getPosition()");
        int result = spyObj.getPosition();
        retVal = toString(result);
        exitMethodCall((logId), "getPosition()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getPosition()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getPosition()", e);
        throw e;
      }
    } else {
      return spyObj.getPosition();
    }
  }

  /**
   * Spy wrapper for the getSequenceAsStream method.
   */
  public XMLStreamReader getSequenceAsStream()
      throws XQException {
    // Same structure as getItemAsStream but for the whole sequence; wrapping again depends on what
    // isLogSTAX() returns at the moment of the call.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getSequenceAsStream()");
        XMLStreamReader result = spyObj.getSequenceAsStream();
        retVal = toString(result);
        exitMethodCall((logId), "getSequenceAsStream()", retVal);
        // When isLogSTAX() is false the raw reader is returned, even though the call itself went
        // through enterMethodCall and exitMethodCall.
        if (isLogSTAX())
          return new SpyXMLStreamReader(this, result);
        else
          return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getSequenceAsStream()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getSequenceAsStream()", e);
        throw e;
      }
    } else {
      return spyObj.getSequenceAsStream();
    }
  }

  /**
   * Spy wrapper for the getSequenceAsString method.
   */
  public String getSequenceAsString(Properties props)
      throws XQException {
    // Same props-first rendering as getItemAsString. The serialized result is passed to toString
    // for the exit record and then returned unchanged.
    if (isLoggable()) {
      String retVal = null;
      String argsText = null;
      try {
        argsText = toString(props);
        enterMethodCall(logId, "getSequenceAsString(Properties props)", "props : " + argsText);
        String result = spyObj.getSequenceAsString(props);
        retVal = toString(result);
        exitMethodCall((logId), "getSequenceAsString(Properties props)", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getSequenceAsString(Properties props)", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getSequenceAsString(Properties props)", e);
        throw e;
      }
    } else {
      return spyObj.getSequenceAsString(props);
    }
  }

  /**
   * Spy wrapper for the getShort method.
   */
  public short getShort()
      throws XQException {
    // Same shape as getInt, for short values.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getShort()");
        short result = spyObj.getShort();
        retVal = toString(result);
        exitMethodCall((logId), "getShort()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getShort()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getShort()", e);
        throw e;
      }
    } else {
      return spyObj.getShort();
    }
  }

  /**
   * Spy wrapper for the getWarnings method.
   */
  public XQWarning getWarnings()
      throws XQException {
    // The warning object is returned unwrapped; a null result is rendered and returned like any
    // other value.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "getWarnings()");
        XQWarning result = spyObj.getWarnings();
        retVal = toString(result);
        exitMethodCall((logId), "getWarnings()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "getWarnings()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "getWarnings()", e);
        throw e;
      }
    } else {
      return spyObj.getWarnings();
    }
  }

  /**
   * Spy wrapper for the instanceOf method.
   */
  public boolean instanceOf(XQItemType type)
      throws XQException {
    // The type is forwarded exactly as given, without unwrapping, so the delegate sees whatever
    // XQItemType object the caller holds.
    if (isLoggable()) {
      String retVal = null;
      String argsText = null;
      try {
        argsText = toString(type);
        enterMethodCall(logId, "instanceOf(XQItemType type)", "type : " + argsText);
        boolean result = spyObj.instanceOf(type);
        retVal = toString(result);
        exitMethodCall((logId), "instanceOf(XQItemType type)", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "instanceOf(XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "instanceOf(XQItemType type)", e);
        throw e;
      }
    } else {
      return spyObj.instanceOf(type);
    }
  }

  /**
   * Spy wrapper for the isAfterLast method.
   */
  public boolean isAfterLast()
      throws XQException {
    // Cursor-state query: the cursor does not move, and the answer comes straight from the
    // delegate.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "isAfterLast()");
        boolean result = spyObj.isAfterLast();
        retVal = toString(result);
        exitMethodCall((logId), "isAfterLast()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "isAfterLast()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "isAfterLast()", e);
        throw e;
      }
    } else {
      return spyObj.isAfterLast();
    }
  }

  /**
   * Spy wrapper for the isBeforeFirst method.
   */
  public boolean isBeforeFirst()
      throws XQException {
    // Same as isAfterLast, for the before-first state.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "isBeforeFirst()");
        boolean result = spyObj.isBeforeFirst();
        retVal = toString(result);
        exitMethodCall((logId), "isBeforeFirst()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "isBeforeFirst()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "isBeforeFirst()", e);
        throw e;
      }
    } else {
      return spyObj.isBeforeFirst();
    }
  }

  /**
   * Spy wrapper for the isClosed method.
   */
  public boolean isClosed() {
    // isClosed declares no checked exception, so only the RuntimeException handler is present. The
    // wrapper keeps no closed flag, so the call is forwarded even after close.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "isClosed()");
        boolean result = spyObj.isClosed();
        retVal = toString(result);
        exitMethodCall((logId), "isClosed()", retVal);
        return result;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "isClosed()", e);
        throw e;
      }
    } else {
      return spyObj.isClosed();
    }
  }

  /**
   * Spy wrapper for the isFirst method.
   */
  public boolean isFirst()
      throws XQException {
    // Reports the delegate's answer for the first position; a call through either branch leaves
    // the cursor where it was.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "isFirst()");
        boolean result = spyObj.isFirst();
        retVal = toString(result);
        exitMethodCall((logId), "isFirst()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "isFirst()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "isFirst()", e);
        throw e;
      }
    } else {
      return spyObj.isFirst();
    }
  }

  /**
   * Spy wrapper for the isLast method.
   */
  public boolean isLast()
      throws XQException {
    // Same as isFirst, for the last position.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "isLast()");
        boolean result = spyObj.isLast();
        retVal = toString(result);
        exitMethodCall((logId), "isLast()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "isLast()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "isLast()", e);
        throw e;
      }
    } else {
      return spyObj.isLast();
    }
  }

  /**
   * Spy wrapper for the isOnItem method.
   */
  public boolean isOnItem()
      throws XQException {
    // Tells whether the delegate's cursor currently rests on an item. The item getters above rely
    // on that state inside the delegate, not in this wrapper.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "isOnItem()");
        boolean result = spyObj.isOnItem();
        retVal = toString(result);
        exitMethodCall((logId), "isOnItem()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "isOnItem()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "isOnItem()", e);
        throw e;
      }
    } else {
      return spyObj.isOnItem();
    }
  }

  /**
   * Spy wrapper for the isScrollable method.
   */
  public boolean isScrollable()
      throws XQException {
    // Whether scrolling moves such as previous, absolute and relative are allowed is decided by
    // the delegate; the wrapper forwards those calls in every case.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "isScrollable()");
        boolean result = spyObj.isScrollable();
        retVal = toString(result);
        exitMethodCall((logId), "isScrollable()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "isScrollable()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "isScrollable()", e);
        throw e;
      }
    } else {
      return spyObj.isScrollable();
    }
  }

  /**
   * Spy wrapper for the last method.
   */
  public boolean last()
      throws XQException {
    // Moves the delegate to its last item; the returned boolean is both recorded and passed back.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "last()");
        boolean result = spyObj.last();
        retVal = toString(result);
        exitMethodCall((logId), "last()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "last()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "last()", e);
        throw e;
      }
    } else {
      return spyObj.last();
    }
  }

  /**
   * Spy wrapper for the next method.
   */
  public boolean next()
      throws XQException {
    // A forward loop calls this repeatedly, and with logging on each step makes one
    // enterMethodCall and one exitMethodCall. Iterating over 1,000 items takes 1,001 next() calls,
    // counting the final false, so 2,002 such calls in all.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "next()");
        boolean result = spyObj.next();
        retVal = toString(result);
        exitMethodCall((logId), "next()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "next()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "next()", e);
        throw e;
      }
    } else {
      return spyObj.next();
    }
  }

  /**
   * Spy wrapper for the previous method.
   */
  public boolean previous()
      throws XQException {
    // Backward move, same shape as next; its outcome comes only from the delegate.
    if (isLoggable()) {
      String retVal = null;
      try {
        enterMethodCall(logId, "previous()");
        boolean result = spyObj.previous();
        retVal = toString(result);
        exitMethodCall((logId), "previous()", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "previous()", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "previous()", e);
        throw e;
      }
    } else {
      return spyObj.previous();
    }
  }

  /**
   * Spy wrapper for the relative method.
   */
  public boolean relative(int itemPos)
      throws XQException {
    // The offset is rendered before the call. A negative value such as -2 is passed through
    // unchanged, and its effect on the cursor is up to the delegate.
    if (isLoggable()) {
      String retVal = null;
      String argsText = null;
      try {
        argsText = toString(itemPos);
        enterMethodCall(logId, "relative(int itempos)", "itempos : " + argsText);
        boolean result = spyObj.relative(itemPos);
        retVal = toString(result);
        exitMethodCall((logId), "relative(int itempos)", retVal);
        return result;
      }
      catch (XQException e) {
        exitMethodCall((logId), "relative(int itempos)", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "relative(int itempos)", e);
        throw e;
      }
    } else {
      return spyObj.relative(itemPos);
    }
  }

  /**
   * Spy wrapper for the writeItem method.
   */
  public void writeItem(OutputStream os, Properties props)
      throws XQException {
    // Two-parameter methods pass a String array to enterMethodCall, one "name : text" entry per
    // parameter in declaration order.
    if (isLoggable()) {
      try {
        String osText = toString(os);
        String propsText = toString(props);
        enterMethodCall(logId, "writeItem(OutputStream os, Properties props)", new String[]{"os : " + osText, "props : " + propsText});
        spyObj.writeItem(os, props);
        String retVal = null;
        exitMethodCall((logId), "writeItem(OutputStream os, Properties props)", retVal);
      }
      catch (XQException e) {
        exitMethodCall((logId), "writeItem(OutputStream os, Properties props)", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "writeItem(OutputStream os, Properties props)", e);
        throw e;
      }
    } else {
      spyObj.writeItem(os, props);
    }
  }

  /**
   * Spy wrapper for the writeItem method.
   */
  public void writeItem(Writer ow, Properties props)
      throws XQException {
    // Same as the OutputStream overload. The Writer is forwarded as given, and this class neither
    // flushes nor closes it.
    if (isLoggable()) {
      try {
        String owText = toString(ow);
        String propsText = toString(props);
        enterMethodCall(logId, "writeItem(Writer ow, Properties props)", new String[]{"ow : " + owText, "props : " + propsText});
        spyObj.writeItem(ow, props);
        String retVal = null;
        exitMethodCall((logId), "writeItem(Writer ow, Properties props)", retVal);
      }
      catch (XQException e) {
        exitMethodCall((logId), "writeItem(Writer ow, Properties props)", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "writeItem(Writer ow, Properties props)", e);
        throw e;
      }
    } else {
      spyObj.writeItem(ow, props);
    }
  }

  /**
   * Spy wrapper for the writeItemToResult method.
   */
  public void writeItemToResult(Result outputResult)
      throws XQException {
    // The Result target is rendered and forwarded unchanged. The entry record labels the parameter
    // "result", not outputResult.
    if (isLoggable()) {
      try {
        String outputResultText = toString(outputResult);
        // The single-argument form of enterMethodCall is used here because only one parameter is
        // recorded.
        enterMethodCall(logId, "writeItemToResult(Result result)", "result : " + outputResultText);
        spyObj.writeItemToResult(outputResult);
        String retVal = null;
        exitMethodCall((logId), "writeItemToResult(Result result)", retVal);
      }
      catch (XQException e) {
        exitMethodCall((logId), "writeItemToResult(Result result)", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "writeItemToResult(Result result)", e);
        throw e;
      }
    } else {
      spyObj.writeItemToResult(outputResult);
    }
  }

  /**
   * Spy wrapper for the writeItemToSAX method.
   */
  public void writeItemToSAX(ContentHandler saxhdlr)
      throws XQException {
    // SAX output is the only case where the caller's argument is swapped for a wrapper before
    // delegating, and only when isLogSAX() allows it.
    if (isLoggable()) {
      try {
        // Rendered before the swap below, so the entry record describes the caller's own handler,
        // not the SpyContentHandler.
        String saxhdlrText = toString(saxhdlr);
        // A null handler is never wrapped and reaches the delegate as null. A non-null handler is
        // wrapped with this object as parent, so the delegate's SAX callbacks pass through the
        // spy.
        if (isLogSAX() && saxhdlr != null)
          saxhdlr = new SpyContentHandler(this, saxhdlr);

        enterMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrText);
        spyObj.writeItemToSAX(saxhdlr);
        String retVal = null;
        exitMethodCall((logId), "writeItemToSAX(ContentHandler saxhdlr)", retVal);
      }
      catch (XQException e) {
        exitMethodCall((logId), "writeItemToSAX(ContentHandler saxhdlr)", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "writeItemToSAX(ContentHandler saxhdlr)", e);
        throw e;
      }
    } else {
      // Without logging the caller's handler reaches the delegate directly, whatever isLogSAX()
      // would say, because that flag is asked only inside the logging branch.
      spyObj.writeItemToSAX(saxhdlr);
    }
  }

  /**
   * Spy wrapper for the writeSequence method.
   */
  public void writeSequence(OutputStream os, Properties props)
      throws XQException {
    // Whole-sequence counterpart of writeItem for an OutputStream, with the same two-entry
    // argument array and the same stream handling.
    if (isLoggable()) {
      try {
        String osText = toString(os);
        String propsText = toString(props);
        enterMethodCall(logId, "writeSequence(OutputStream os, Properties props)", new String[]{"os : " + osText, "props : " + propsText});
        spyObj.writeSequence(os, props);
        String retVal = null;
        exitMethodCall((logId), "writeSequence(OutputStream os, Properties props)", retVal);
      }
      catch (XQException e) {
        exitMethodCall((logId), "writeSequence(OutputStream os, Properties props)", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "writeSequence(OutputStream os, Properties props)", e);
        throw e;
      }
    } else {
      spyObj.writeSequence(os, props);
    }
  }

  /**
   * Spy wrapper for the writeSequence method.
   */
  public void writeSequence(Writer ow, Properties props)
      throws XQException {
    // Whole-sequence counterpart of the Writer overload; the Writer is forwarded without being
    // flushed or closed here.
    if (isLoggable()) {
      try {
        String owText = toString(ow);
        String propsText = toString(props);
        enterMethodCall(logId, "writeSequence(Writer ow, Properties props)", new String[]{"ow : " + owText, "props : " + propsText});
        spyObj.writeSequence(ow, props);
        String retVal = null;
        exitMethodCall((logId), "writeSequence(Writer ow, Properties props)", retVal);
      }
      catch (XQException e) {
        exitMethodCall((logId), "writeSequence(Writer ow, Properties props)", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "writeSequence(Writer ow, Properties props)", e);
        throw e;
      }
    } else {
      spyObj.writeSequence(ow, props);
    }
  }

  /**
   * Spy wrapper for the writeSequenceToResult method.
   */
  public void writeSequenceToResult(Result outputResult)
      throws XQException {
    // Whole-sequence counterpart of writeItemToResult; the Result is forwarded unchanged.
    if (isLoggable()) {
      try {
        String outputResultText = toString(outputResult);
        enterMethodCall(logId, "writeSequenceToResult(Result result)", "result : " + outputResultText);
        spyObj.writeSequenceToResult(outputResult);
        String retVal = null;
        exitMethodCall((logId), "writeSequenceToResult(Result result)", retVal);
      }
      catch (XQException e) {
        exitMethodCall((logId), "writeSequenceToResult(Result result)", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "writeSequenceToResult(Result result)", e);
        throw e;
      }
    } else {
      spyObj.writeSequenceToResult(outputResult);
    }
  }

  /**
   * Spy wrapper for the writeSequenceToSAX method.
   */
  public void writeSequenceToSAX(ContentHandler saxhdlr)
      throws XQException {
    // Sequence version of writeItemToSAX, with the same order of steps: render the handler,
    // optionally wrap it, record entry, then delegate.
    if (isLoggable()) {
      try {
        String saxhdlrText = toString(saxhdlr);
        // The same null and isLogSAX() conditions decide whether the delegate receives a
        // SpyContentHandler or the caller's handler.
        if (isLogSAX() && saxhdlr != null)
          saxhdlr = new SpyContentHandler(this, saxhdlr);

        enterMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrText);
        spyObj.writeSequenceToSAX(saxhdlr);
        String retVal = null;
        exitMethodCall((logId), "writeSequenceToSAX(ContentHandler saxhdlr)", retVal);
      }
      catch (XQException e) {
        exitMethodCall((logId), "writeSequenceToSAX(ContentHandler saxhdlr)", e);
        throw e;
      }
      catch (RuntimeException e) {
        exitMethodCall((logId), "writeSequenceToSAX(ContentHandler saxhdlr)", e);
        throw e;
      }
    } else {
      // Unlogged path: the caller's handler goes to the delegate unchanged.
      spyObj.writeSequenceToSAX(saxhdlr);
    }
  }
}
