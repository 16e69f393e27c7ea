/*
 * Wraps another XQDynamicContext and forwards every binding call, plus the implicit time zone
 * getter and setter, to it, recording each call through the inherited Logger methods when
 * isLoggable() returns true. On the logging path each method formats its arguments with the
 * inherited toString helpers, calls enterMethodCall, and delegates. It then calls exitMethodCall
 * with the result string, null for void methods, or the caught exception, which it rethrows. When
 * logging is off the call goes straight to the wrapped object with no formatting. Each instance
 * gets a numbered tag from a class-wide counter, and that tag heads every log call and is what
 * toString() returns.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQDynamicContext;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQSequence;
import com.ellefen.xquery.XQTypeException;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Extends Logger to inherit isLoggable, enterMethodCall, exitMethodCall and the toString helpers
 * used below, and implements XQDynamicContext so it can be handed out wherever the wrapped context
 * is expected.
 */
class SpyXQDynamicContext extends Logger implements XQDynamicContext {

  /**
   * Tag such as XQDynamicContext(3), fixed at construction and passed as the first argument of
   * every enter and exit call, so entries from different wrappers can be told apart.
   */
  private final String logId;
  /**
   * The context every call is delegated to. It is set once in the constructor and never reassigned
   * in this class. It must not be null, since every method dereferences it without a check.
   */
  private XQDynamicContext spyObj;
  /**
   * Class-wide counter shared by all instances; it is read and incremented only inside the
   * class-level lock in the constructor.
   */
  private static int      instanceCount = 0;

  /**
   * Hands the logger to the Logger superclass first, then draws the next id for this wrapper's
   * tag.
   */
  SpyXQDynamicContext(Logger logger, XQDynamicContext spyObj) {
    super(logger);
    int id;
    // Locking on the class object makes the read and increment one step, so threads constructing
    // wrappers at the same time get different ids. For example, the first two wrappers get ids 0
    // and 1 and the tags XQDynamicContext(0) and XQDynamicContext(1).
    synchronized (SpyXQDynamicContext.class) {
      id = instanceCount++;
    }
    this.logId = "XQDynamicContext(" + id + ")";
    this.spyObj = spyObj;
  }

  /**
   * Sets the pattern all the variable binders follow: log the entry with the variable name and
   * value, delegate, then log the exit or the exception.
   */
  public void bindBase64Binary(QName varname, byte [] value) throws XQTypeException {
    if (isLoggable()) {
      // The argument strings are built inside the try, so a RuntimeException thrown while
      // formatting them is also caught and reported through exitMethodCall, with no enter entry
      // logged before it.
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        // With two or more arguments, a String array of name : value pairs is passed; methods with
        // a single argument pass one string instead.
        enterMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindBase64Binary(varname, value);
        // The cast to String selects the exitMethodCall overload that records a result rather than
        // the one taking an exception, since a bare null would be ambiguous between them.
        exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", e);
        throw e;
      }
    } else {
      // With logging off no argument strings are built, so the only added work is the isLoggable()
      // check.
      spyObj.bindBase64Binary(varname, value);
    }
  }
  /**
   * Same flow as bindBase64Binary; the boolean is formatted for the log and forwarded as received.
   */
  public void bindBoolean(QName varname, boolean value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindBoolean(QName varname, boolean value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindBoolean(varname, value);
        exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", e);
        throw e;
      }
    } else {
      spyObj.bindBoolean(varname, value);
    }
  }
  /**
   * Forwards the byte unchanged; on the logging path the exit entry records null as the result
   * because the method returns nothing.
   */
  public void bindByte(QName varname, byte value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindByte(QName varname, byte value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindByte(varname, value);
        exitMethodCall(logId, "bindByte(QName varname, byte value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindByte(QName varname, byte value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindByte(QName varname, byte value)", e);
        throw e;
      }
    } else {
      spyObj.bindByte(varname, value);
    }
  }
  /**
   * Differs from the variable binders in two ways. It takes no variable name, so a single name :
   * value string goes to enterMethodCall. It declares no XQTypeException, so only RuntimeException
   * is caught and logged.
   */
  public void bindContextItem(XQItem contextitem) {
    if (isLoggable()) {
      try {
        String contextitemStr = toString(contextitem);
        enterMethodCall(logId, "bindContextItem(XQItem contextitem)", "contextitem : "+contextitemStr );
        spyObj.bindContextItem(contextitem);
        exitMethodCall(logId, "bindContextItem(XQItem contextitem)", (String)null );
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindContextItem(XQItem contextitem)", e);
        throw e;
      }
    } else {
      spyObj.bindContextItem(contextitem);
    }
  }
  /**
   * The same BigDecimal reference is formatted for the log and then forwarded to the wrapped
   * context.
   */
  public void bindDecimal(QName varname, BigDecimal value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindDecimal(varname, value);
        exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", e);
        throw e;
      }
    } else {
      spyObj.bindDecimal(varname, value);
    }
  }
  /**
   * The two catch blocks log the same way. XQTypeException needs its own handler because the
   * method declares it and it is not a RuntimeException.
   */
  public void bindDouble(QName varname, double value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindDouble(QName varname, double value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindDouble(varname, value);
        exitMethodCall(logId, "bindDouble(QName varname, double value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindDouble(QName varname, double value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindDouble(QName varname, double value)", e);
        throw e;
      }
    } else {
      spyObj.bindDouble(varname, value);
    }
  }
  /**
   * Same flow as bindDouble, with the float formatted for the log before delegation.
   */
  public void bindFloat(QName varname, float value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindFloat(QName varname, float value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindFloat(varname, value);
        exitMethodCall(logId, "bindFloat(QName varname, float value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindFloat(QName varname, float value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindFloat(QName varname, float value)", e);
        throw e;
      }
    } else {
      spyObj.bindFloat(varname, value);
    }
  }
  /**
   * Like bindBase64Binary, it takes a byte array. The array is formatted for the log and the same
   * array reference is forwarded.
   */
  public void bindHexBinary(QName varname, byte [] value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindHexBinary(varname, value);
        exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", e);
        throw e;
      }
    } else {
      spyObj.bindHexBinary(varname, value);
    }
  }
  /**
   * Forwards the int unchanged after the entry is logged; a failure from the wrapped binder is
   * logged and rethrown.
   */
  public void bindInt(QName varname, int value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindInt(QName varname, int value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindInt(varname, value);
        exitMethodCall(logId, "bindInt(QName varname, int value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindInt(QName varname, int value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindInt(QName varname, int value)", e);
        throw e;
      }
    } else {
      spyObj.bindInt(varname, value);
    }
  }
  /**
   * The item's string is built before delegation, so the log shows the item as the inherited
   * toString saw it at the moment of binding.
   */
  public void bindItem(QName varname, XQItem item) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String itemStr = toString(item);
        enterMethodCall(logId, "bindItem(QName varname, XQItem item)", new String []{"varname : "+varnameStr, "item : "+itemStr} );
        spyObj.bindItem(varname, item);
        exitMethodCall(logId, "bindItem(QName varname, XQItem item)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindItem(QName varname, XQItem item)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindItem(QName varname, XQItem item)", e);
        throw e;
      }
    } else {
      spyObj.bindItem(varname, item);
    }
  }
  /**
   * The only binder with three arguments. All three are formatted before enterMethodCall and
   * appear in the order varname, value, type.
   */
  public void bindLexicalValue(QName varname, String value, XQItemType type) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        String typeStr = toString(type);
        enterMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", new String []{"varname : "+varnameStr, "value : "+valueStr, "type : "+typeStr} );
        spyObj.bindLexicalValue(varname, value, type);
        exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindLexicalValue(varname, value, type);
    }
  }
  /**
   * Same flow as bindInt, with a long value.
   */
  public void bindLong(QName varname, long value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindLong(QName varname, long value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindLong(varname, value);
        exitMethodCall(logId, "bindLong(QName varname, long value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindLong(QName varname, long value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindLong(QName varname, long value)", e);
        throw e;
      }
    } else {
      spyObj.bindLong(varname, value);
    }
  }
  /**
   * Forwards the DOM node itself; how much of the node shows in the log depends on the inherited
   * toString.
   */
  public void bindNode(QName varname, Node node) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String nodeStr = toString(node);
        enterMethodCall(logId, "bindNode(QName varname, Node node)", new String []{"varname : "+varnameStr, "node : "+nodeStr} );
        spyObj.bindNode(varname, node);
        exitMethodCall(logId, "bindNode(QName varname, Node node)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindNode(QName varname, Node node)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindNode(QName varname, Node node)", e);
        throw e;
      }
    } else {
      spyObj.bindNode(varname, node);
    }
  }
  /**
   * The notation string is logged and forwarded as given, with no checks of its own.
   */
  public void bindNotation(QName varname, String value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindNotation(QName varname, String value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindNotation(varname, value);
        exitMethodCall(logId, "bindNotation(QName varname, String value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindNotation(QName varname, String value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindNotation(QName varname, String value)", e);
        throw e;
      }
    } else {
      spyObj.bindNotation(varname, value);
    }
  }
  /**
   * The sequence is formatted before the wrapped context receives it, so the log reflects what the
   * inherited toString reads from it at that point.
   */
  public void bindSequence(QName varname, XQSequence seq) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String seqStr = toString(seq);
        enterMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", new String []{"varname : "+varnameStr, "seq : "+seqStr} );
        spyObj.bindSequence(varname, seq);
        exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", e);
        throw e;
      }
    } else {
      spyObj.bindSequence(varname, seq);
    }
  }
  /**
   * Same flow as bindNotation; the string value is logged and then forwarded unchanged.
   */
  public void bindString(QName varname, String value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindString(QName varname, String value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindString(varname, value);
        exitMethodCall(logId, "bindString(QName varname, String value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindString(QName varname, String value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindString(QName varname, String value)", e);
        throw e;
      }
    } else {
      spyObj.bindString(varname, value);
    }
  }
  /**
   * The Time value is formatted for the log and forwarded as the same object.
   */
  public void bindTime(QName varname, Time value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindTime(QName varname, Time value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindTime(varname, value);
        exitMethodCall(logId, "bindTime(QName varname, Time value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindTime(QName varname, Time value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindTime(QName varname, Time value)", e);
        throw e;
      }
    } else {
      spyObj.bindTime(varname, value);
    }
  }
  /**
   * Same flow as bindTime, with a Timestamp value.
   */
  public void bindTimestamp(QName varname, Timestamp value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindTimestamp(varname, value);
        exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", e);
        throw e;
      }
    } else {
      spyObj.bindTimestamp(varname, value);
    }
  }
  /**
   * The URI is formatted and forwarded unchanged; any XQTypeException from the wrapped binder is
   * logged and rethrown.
   */
  public void bindURI(QName varname, URI value) throws XQTypeException {
    if (isLoggable()) {
      try {
        String varnameStr = toString(varname);
        String valueStr = toString(value);
        enterMethodCall(logId, "bindURI(QName varname, URI value)", new String []{"varname : "+varnameStr, "value : "+valueStr} );
        spyObj.bindURI(varname, value);
        exitMethodCall(logId, "bindURI(QName varname, URI value)", (String)null );
      } catch (XQTypeException e) {
        exitMethodCall(logId, "bindURI(QName varname, URI value)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "bindURI(QName varname, URI value)", e);
        throw e;
      }
    } else {
      spyObj.bindURI(varname, value);
    }
  }
  /**
   * The only method here that returns a value. enterMethodCall gets no argument list, and the
   * returned TimeZone is formatted after delegation and passed to exitMethodCall as the result.
   * The TimeZone is then returned unchanged.
   */
  public TimeZone getImplicitTimeZone() {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getImplicitTimeZone()" );
        TimeZone o = spyObj.getImplicitTimeZone();
        String oStr = toString(o);
        exitMethodCall(logId, "getImplicitTimeZone()", oStr );
        return o;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getImplicitTimeZone()", e);
        throw e;
      }
    } else {
      return spyObj.getImplicitTimeZone();
    }
  }
  /**
   * One argument and no checked exception, so, like bindContextItem, it passes a single string and
   * catches only RuntimeException.
   */
  public void setImplicitTimeZone(TimeZone implicitTimeZone) {
    if (isLoggable()) {
      try {
        String implicitTimeZoneStr = toString(implicitTimeZone);
        enterMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", "implicitTimeZone : "+implicitTimeZoneStr );
        spyObj.setImplicitTimeZone(implicitTimeZone);
        exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", (String)null );
      } catch (RuntimeException e) {
        exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", e);
        throw e;
      }
    } else {
      spyObj.setImplicitTimeZone(implicitTimeZone);
    }
  }
  /**
   * Final and returns the tag, so printing or concatenating a wrapper yields text like
   * XQDynamicContext(0) rather than anything from the wrapped object.
   */
  public final String toString() {
    return logId;
  }
}
