/*
 * Wraps an XQCachedSequence so that, while isLoggable() is true, each interface call is forwarded
 * to the wrapped delegate between an enterMethodCall and an exitMethodCall. Those calls carry this
 * instance's logId, the method signature, the argument text, and either the result text or the
 * thrown exception. When isLoggable() is false, every method forwards straight to the delegate
 * with no text conversion and no wrapping of results. Items, item types, returned stream readers
 * and incoming SAX handlers are wrapped in the matching Spy classes, with this object passed as
 * the first constructor argument. The checks run on each call, so one sequence can hand out both
 * wrapped and unwrapped results over its life. Exceptions are logged and rethrown unchanged.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQCachedSequence;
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

/**
 * Spy XQCachedSequence implementation.
 */
class SpyXQCachedSequence extends Logger implements XQCachedSequence {
  
  /**
   * Shared by every instance and touched only inside the class-locked block in the constructor, so
   * no two instances get the same number. It is a plain int, so it wraps to negative values after
   * Integer.MAX_VALUE constructions.
   */
  private static int instanceCount = 0;
  /**
   * Fixed label passed as the first argument of every enterMethodCall and exitMethodCall and
   * returned by toString(). For example, the first instance built is labelled XQCachedSequence(0)
   * and the third XQCachedSequence(2), which lets log lines from different sequences be told
   * apart.
   */
  private final String logId;
   
  /**
   * Delegate that does the real work. Each public method reaches it exactly once on every path,
   * whether or not logging is on. It is assigned only here in the constructor, although it is not
   * declared final.
   */
  private XQCachedSequence spyObj;
  
  /**
   * The parent logger goes to the Logger superclass. isLoggable(), isLogSTAX(), isLogSAX(),
   * toString(value), enterMethodCall and exitMethodCall used throughout come from that superclass,
   * not from this file.
   */
  SpyXQCachedSequence(Logger logger, XQCachedSequence spyObj) {    
    super(logger);
    // Locking on the class object rather than on this serializes the read and increment of the
    // static counter across all instances. Post-increment uses the old value, so the first
    // instance gets 0 while the counter moves to 1.
    synchronized (SpyXQCachedSequence.class) {
      this.logId = "XQCachedSequence(" + (instanceCount++) + ")";
    }
    this.spyObj = spyObj;
  }

  //================================================================================================
  //== XQCachedSequence public methods
  //================================================================================================
  
  public boolean absolute(int itempos) throws XQException {
    // Pattern shared by every traced method: with logging on, turn arguments to text, log entry,
    // call the delegate, turn the result to text, log exit and return. With logging off, the else
    // branch is a bare delegation.
    if (isLoggable()) {
      try{
        // Argument text is produced before the delegate runs, so the entry line reflects the value
        // exactly as the caller passed it.
        String itempos0Str = toString(itempos);
        // Single-argument methods pass one "name : value" string; methods with two arguments pass
        // a String array instead, and methods with no arguments pass only the id and signature.
        enterMethodCall(logId, "absolute(int itempos)", 
                        "itempos : " + itempos0Str); 
        // The delegate's boolean is kept in retval so the same value can be both logged and
        // returned.
        boolean retval = spyObj.absolute(itempos);
        String returnStr = toString(retval);
        exitMethodCall(logId, "absolute(int itempos)" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "absolute(int itempos)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "absolute(int itempos)" ,e); 
        throw e; 
      } 
    }
    else {
      // With logging off, nothing is converted to text, so the only overhead is the isLoggable()
      // check.
      return spyObj.absolute(itempos);
    }
  }

  /**
   * Declared without throws XQException, so only RuntimeException can be caught and logged. The
   * same holds for beforeFirst, first, last, isAfterLast, isBeforeFirst, isClosed, isFirst and
   * isOnItem below.
   */
  public void afterLast() {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "afterLast()"); 
        spyObj.afterLast();
        // Holding null in a String variable, rather than writing a bare null literal, makes the
        // void exit call resolve to the same String-argument overload the value-returning methods
        // use for their result text.
        String returnStr = null;
        exitMethodCall(logId, "afterLast()" ,returnStr); 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "afterLast()" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.afterLast();
    }
  }

  /**
   * Cursor move with no result; the exit entry carries the null String, just as afterLast() does.
   */
  public void beforeFirst() {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "beforeFirst()"); 
        spyObj.beforeFirst();
        String returnStr = null;
        exitMethodCall(logId, "beforeFirst()" ,returnStr); 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "beforeFirst()" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.beforeFirst();
    }
  }

  /**
   * Closing is forwarded like any other call. The wrapper holds no resource of its own to release,
   * and its logId still works for toString() after close.
   */
  public void close() throws XQException {
    if (isLoggable()) {
      try{
        // Entry is logged before the delegate closes, so a failure during close is still paired
        // with an entry line for this sequence.
        enterMethodCall(logId, "close()"); 
        spyObj.close();
        String returnStr = null;
        exitMethodCall(logId, "close()" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "close()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "close()" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.close();
    }
  }

  /**
   * The int count is passed back untouched; only its text form goes into the exit entry.
   */
  public int count() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "count()"); 
        int retval = spyObj.count();
        String returnStr = toString(retval);
        exitMethodCall(logId, "count()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "count()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "count()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.count();
    }
  }

  /**
   * Only RuntimeException is possible here, because the signature declares no checked exception.
   */
  public boolean first() {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "first()"); 
        boolean retval = spyObj.first();
        String returnStr = toString(retval);
        exitMethodCall(logId, "first()" ,returnStr); 
        return retval;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "first()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.first();
    }
  }

  /**
   * With logging on, the caller receives a SpyXQItem around the delegate's item, built with this
   * sequence as its first argument, so later calls on the item can be traced too. With logging
   * off, the raw item is returned.
   */
  public XQItem getCachedItem() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getCachedItem()"); 
        // The delegate is called inside the constructor argument, so an exception from
        // getCachedItem() reaches the catch blocks before any wrapper is created.
        SpyXQItem retval = new SpyXQItem(this, spyObj.getCachedItem());
        // The exit text is built from the wrapper, not from the delegate's item.
        String returnStr = toString(retval);
        exitMethodCall(logId, "getCachedItem()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getCachedItem()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getCachedItem()" ,e); 
        throw e; 
      } 
    }
    else {
      // Returned unwrapped, so an item fetched while logging is off stays untraced even if logging
      // is turned on later.
      return spyObj.getCachedItem();
    }
  }

  /**
   * The Calendar is returned as the same reference the delegate produced; it is not wrapped.
   */
  public Calendar getCalendar() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getCalendar()"); 
        Calendar retval = spyObj.getCalendar();
        String returnStr = toString(retval);
        exitMethodCall(logId, "getCalendar()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getCalendar()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getCalendar()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getCalendar();
    }
  }

  /**
   * Primitive result: returned as is, with only its text form used for the exit entry.
   */
  public double getDouble() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getDouble()"); 
        double retval = spyObj.getDouble();
        String returnStr = toString(retval);
        exitMethodCall(logId, "getDouble()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getDouble()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getDouble()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getDouble();
    }
  }

  /**
   * Same flow as getDouble(): the int is returned as the delegate gave it.
   */
  public int getInt() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getInt()"); 
        int retval = spyObj.getInt();
        String returnStr = toString(retval);
        exitMethodCall(logId, "getInt()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getInt()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getInt()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getInt();
    }
  }

  /**
   * Same wrapping rule as getCachedItem(): a SpyXQItem is returned only when logging is on at the
   * moment of the call.
   */
  public XQItem getItem() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getItem()"); 
        // Wrapping happens around the delegate call, so a thrown XQException means no SpyXQItem is
        // built and the catch block logs the failure.
        SpyXQItem retval = new SpyXQItem(this, spyObj.getItem());
        String returnStr = toString(retval);
        exitMethodCall(logId, "getItem()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getItem()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getItem()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getItem();
    }
  }

  /**
   * With logging on, the item type is wrapped in SpyXQItemType with this sequence as its first
   * argument, so calls on the type can be traced. With logging off, the delegate's type is
   * returned directly.
   */
  public XQItemType getItemType() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getItemType()"); 
        // The exit entry below is formed from this wrapper, not from the delegate's type object.
        SpyXQItemType retval = new SpyXQItemType(this, spyObj.getItemType());
        String returnStr = toString(retval);
        exitMethodCall(logId, "getItemType()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getItemType()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getItemType()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getItemType();
    }
  }

  /**
   * Plain String result: it is returned as is, and toString(retval) is used only for the exit
   * text.
   */
  public String getLexicalValue() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getLexicalValue()"); 
        String retval = spyObj.getLexicalValue();
        String returnStr = toString(retval);
        exitMethodCall(logId, "getLexicalValue()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getLexicalValue()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getLexicalValue()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getLexicalValue();
    }
  }

  /**
   * Same flow as getInt(), with a long result.
   */
  public long getLong() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getLong()"); 
        long retval = spyObj.getLong();
        String returnStr = toString(retval);
        exitMethodCall(logId, "getLong()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getLong()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getLong()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getLong();
    }
  }

  /**
   * The DOM node is not wrapped. Of the results here, only items, item types and stream readers
   * get Spy wrappers, so calls made on the node are not traced.
   */
  public Node getNode() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getNode()"); 
        Node retval = spyObj.getNode();
        String returnStr = toString(retval);
        exitMethodCall(logId, "getNode()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getNode()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getNode()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getNode();
    }
  }

  /**
   * The URI is returned without wrapping.
   */
  public URI getNodeUri() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getNodeUri()"); 
        URI retval = spyObj.getNodeUri();
        String returnStr = toString(retval);
        exitMethodCall(logId, "getNodeUri()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getNodeUri()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getNodeUri()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getNodeUri();
    }
  }

  /**
   * The object is returned without wrapping; its text form appears only in the exit entry.
   */
  public Object getObject() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getObject()"); 
        Object retval = spyObj.getObject();
        String returnStr = toString(retval);
        exitMethodCall(logId, "getObject()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getObject()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getObject()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getObject();
    }
  }

  /**
   * The handler is forwarded to the delegate unwrapped, and its text form appears in the entry
   * line.
   */
  public Object getObject(XQCommonHandler hdlr) throws XQException {
    if (isLoggable()) {
      try{
        String hdlr0Str = toString(hdlr);
        enterMethodCall(logId, "getObject(XQCommonHandler hdlr)", 
                        "hdlr : " + hdlr0Str); 
        Object retval = spyObj.getObject(hdlr);
        String returnStr = toString(retval);
        exitMethodCall(logId, "getObject(XQCommonHandler hdlr)" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getObject(XQCommonHandler hdlr)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getObject(XQCommonHandler hdlr)" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getObject(hdlr);
    }
  }

  /**
   * The position is returned exactly as the delegate reports it; the wrapper keeps no cursor of
   * its own.
   */
  public int getPosition() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getPosition()"); 
        int retval = spyObj.getPosition();
        String returnStr = toString(retval);
        exitMethodCall(logId, "getPosition()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getPosition()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getPosition()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getPosition();
    }
  }

  /**
   * The returned reader is wrapped only when both isLoggable() and isLogSTAX() hold. With logging
   * off, the else branch returns the raw reader regardless of isLogSTAX().
   */
  public XMLStreamReader getSequenceAsStream() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getSequenceAsStream()"); 
        XMLStreamReader retval = spyObj.getSequenceAsStream();
        String returnStr = toString(retval);
        // Exit is logged with the underlying reader's text before the optional wrap, so the log
        // names the delegate's reader rather than the SpyXMLStreamReader the caller may receive.
        exitMethodCall(logId, "getSequenceAsStream()" ,returnStr); 
        if (isLogSTAX()) {
          // The wrapper gets this sequence as its first argument, the same way SpyXQItem does, so
          // reads on the stream can be traced.
          retval = new SpyXMLStreamReader(this, retval);
        }
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getSequenceAsStream()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getSequenceAsStream()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getSequenceAsStream();
    }
  }

  /**
   * Serialized text is returned unchanged; the same string is used to build the exit text.
   */
  public String getSequenceAsString() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getSequenceAsString()"); 
        String retval = spyObj.getSequenceAsString();
        String returnStr = toString(retval);
        exitMethodCall(logId, "getSequenceAsString()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getSequenceAsString()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getSequenceAsString()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getSequenceAsString();
    }
  }

  /**
   * The Properties object is forwarded as given; its text is taken before the delegate call, so
   * the entry shows the settings as passed.
   */
  public String getSequenceAsString(Properties props) throws XQException {
    if (isLoggable()) {
      try{
        String props0Str = toString(props);
        enterMethodCall(logId, "getSequenceAsString(Properties props)", 
                        "props : " + props0Str); 
        String retval = spyObj.getSequenceAsString(props);
        String returnStr = toString(retval);
        exitMethodCall(logId, "getSequenceAsString(Properties props)" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getSequenceAsString(Properties props)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getSequenceAsString(Properties props)" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getSequenceAsString(props);
    }
  }

  /**
   * Plain String result, handled the same way as getLexicalValue().
   */
  public String getString() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getString()"); 
        String retval = spyObj.getString();
        String returnStr = toString(retval);
        exitMethodCall(logId, "getString()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getString()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getString()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getString();
    }
  }

  /**
   * Same pattern as getSequenceAsStream(): the exit entry uses the raw reader, and only then is it
   * wrapped if isLogSTAX() allows.
   */
  public XMLStreamReader getXMLStreamReader() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "getXMLStreamReader()"); 
        XMLStreamReader retval = spyObj.getXMLStreamReader();
        String returnStr = toString(retval);
        exitMethodCall(logId, "getXMLStreamReader()" ,returnStr); 
        // With isLogSTAX() false, a raw reader is returned even though the call itself was logged.
        if (isLogSTAX()) {
          retval = new SpyXMLStreamReader(this, retval);
        }
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "getXMLStreamReader()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getXMLStreamReader()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.getXMLStreamReader();
    }
  }

  /**
   * With two parameters, the entry gets a String array holding one "name : value" string per
   * parameter, in declaration order, here bytes then type.
   */
  public void insertBinary(byte[] bytes, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        // Both argument texts are produced before enterMethodCall, so the entry describes the byte
        // array as it was before the delegate could use it.
        String bytes0Str = toString(bytes);
        String type1Str = toString(type);
        enterMethodCall(logId, "insertBinary(byte[] bytes, XQItemType type)", 
                        new String[] {"bytes : " + bytes0Str,
                        "type : " + type1Str}); 
        spyObj.insertBinary(bytes, type);
        String returnStr = null;
        exitMethodCall(logId, "insertBinary(byte[] bytes, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "insertBinary(byte[] bytes, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "insertBinary(byte[] bytes, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.insertBinary(bytes, type);
    }
  }

  /**
   * Calendar is mutable, and its text is taken before the delegate call, so the entry reflects the
   * date at call time.
   */
  public void insertDate(Calendar date, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String date0Str = toString(date);
        String type1Str = toString(type);
        enterMethodCall(logId, "insertDate(Calendar date, XQItemType type)", 
                        new String[] {"date : " + date0Str,
                        "type : " + type1Str}); 
        spyObj.insertDate(date, type);
        String returnStr = null;
        exitMethodCall(logId, "insertDate(Calendar date, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "insertDate(Calendar date, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "insertDate(Calendar date, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.insertDate(date, type);
    }
  }

  /**
   * Same two-argument flow as insertBinary, with an int value and its item type.
   */
  public void insertInt(int intval, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String intval0Str = toString(intval);
        String type1Str = toString(type);
        enterMethodCall(logId, "insertInt(int intval, XQItemType type)", 
                        new String[] {"intval : " + intval0Str,
                        "type : " + type1Str}); 
        spyObj.insertInt(intval, type);
        String returnStr = null;
        exitMethodCall(logId, "insertInt(int intval, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "insertInt(int intval, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "insertInt(int intval, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.insertInt(intval, type);
    }
  }

  /**
   * The item is forwarded exactly as received; nothing is unwrapped here. An item obtained from
   * getItem() while logging was on therefore reaches the delegate as its SpyXQItem wrapper.
   */
  public void insertItem(XQItem item) throws XQException {
    if (isLoggable()) {
      try{
        String item0Str = toString(item);
        enterMethodCall(logId, "insertItem(XQItem item)", 
                        "item : " + item0Str); 
        spyObj.insertItem(item);
        String returnStr = null;
        exitMethodCall(logId, "insertItem(XQItem item)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "insertItem(XQItem item)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "insertItem(XQItem item)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.insertItem(item);
    }
  }

  /**
   * Same two-argument flow as insertInt, with a long value.
   */
  public void insertLong(long longval, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String longval0Str = toString(longval);
        String type1Str = toString(type);
        enterMethodCall(logId, "insertLong(long longval, XQItemType type)", 
                        new String[] {"longval : " + longval0Str,
                        "type : " + type1Str}); 
        spyObj.insertLong(longval, type);
        String returnStr = null;
        exitMethodCall(logId, "insertLong(long longval, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "insertLong(long longval, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "insertLong(long longval, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.insertLong(longval, type);
    }
  }

  /**
   * The node is passed to the delegate unwrapped; only its text form is logged.
   */
  public void insertNode(Node dom, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String dom0Str = toString(dom);
        String type1Str = toString(type);
        enterMethodCall(logId, "insertNode(Node dom, XQItemType type)", 
                        new String[] {"dom : " + dom0Str,
                        "type : " + type1Str}); 
        spyObj.insertNode(dom, type);
        String returnStr = null;
        exitMethodCall(logId, "insertNode(Node dom, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "insertNode(Node dom, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "insertNode(Node dom, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.insertNode(dom, type);
    }
  }

  /**
   * The object and its type go through unchanged; each is turned to text once, for the entry
   * array.
   */
  public void insertObject(Object objval, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String objval0Str = toString(objval);
        String type1Str = toString(type);
        enterMethodCall(logId, "insertObject(Object objval, XQItemType type)", 
                        new String[] {"objval : " + objval0Str,
                        "type : " + type1Str}); 
        spyObj.insertObject(objval, type);
        String returnStr = null;
        exitMethodCall(logId, "insertObject(Object objval, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "insertObject(Object objval, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "insertObject(Object objval, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.insertObject(objval, type);
    }
  }

  /**
   * The sequence is forwarded as received, so passing another spy sequence hands the delegate that
   * wrapper, whose toString() yields its logId label.
   */
  public void insertSequence(XQSequence seq) throws XQException {
    if (isLoggable()) {
      try{
        String seq0Str = toString(seq);
        enterMethodCall(logId, "insertSequence(XQSequence seq)", 
                        "seq : " + seq0Str); 
        spyObj.insertSequence(seq);
        String returnStr = null;
        exitMethodCall(logId, "insertSequence(XQSequence seq)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "insertSequence(XQSequence seq)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "insertSequence(XQSequence seq)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.insertSequence(seq);
    }
  }

  /**
   * Same two-argument flow as the other insert methods, with a String value.
   */
  public void insertString(String strval, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String strval0Str = toString(strval);
        String type1Str = toString(type);
        enterMethodCall(logId, "insertString(String strval, XQItemType type)", 
                        new String[] {"strval : " + strval0Str,
                        "type : " + type1Str}); 
        spyObj.insertString(strval, type);
        String returnStr = null;
        exitMethodCall(logId, "insertString(String strval, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "insertString(String strval, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "insertString(String strval, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.insertString(strval, type);
    }
  }

  /**
   * Unlike readers returned by getXMLStreamReader(), an incoming reader is never wrapped in
   * SpyXMLStreamReader, so the delegate's reads from it are not traced.
   */
  public void insertXMLStream(XMLStreamReader reader, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        // The reader's text is taken before the delegate starts reading from it.
        String reader0Str = toString(reader);
        String type1Str = toString(type);
        enterMethodCall(logId, "insertXMLStream(XMLStreamReader reader, XQItemType type)", 
                        new String[] {"reader : " + reader0Str,
                        "type : " + type1Str}); 
        spyObj.insertXMLStream(reader, type);
        String returnStr = null;
        exitMethodCall(logId, "insertXMLStream(XMLStreamReader reader, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "insertXMLStream(XMLStreamReader reader, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "insertXMLStream(XMLStreamReader reader, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.insertXMLStream(reader, type);
    }
  }

  /**
   * The type argument is forwarded as given. A SpyXQItemType from getItemType() reaches the
   * delegate as that wrapper.
   */
  public boolean instanceOf(XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String type0Str = toString(type);
        enterMethodCall(logId, "instanceOf(XQItemType type)", 
                        "type : " + type0Str); 
        boolean retval = spyObj.instanceOf(type);
        String returnStr = toString(retval);
        exitMethodCall(logId, "instanceOf(XQItemType type)" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "instanceOf(XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "instanceOf(XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.instanceOf(type);
    }
  }

  /**
   * Only RuntimeException can surface here, since the signature declares no checked exception.
   */
  public boolean isAfterLast() {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "isAfterLast()"); 
        boolean retval = spyObj.isAfterLast();
        String returnStr = toString(retval);
        exitMethodCall(logId, "isAfterLast()" ,returnStr); 
        return retval;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isAfterLast()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.isAfterLast();
    }
  }

  /**
   * Same form as isAfterLast(), with a single catch block.
   */
  public boolean isBeforeFirst() {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "isBeforeFirst()"); 
        boolean retval = spyObj.isBeforeFirst();
        String returnStr = toString(retval);
        exitMethodCall(logId, "isBeforeFirst()" ,returnStr); 
        return retval;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isBeforeFirst()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.isBeforeFirst();
    }
  }

  /**
   * Same single-catch form. The wrapper keeps no closed flag of its own, so the answer always
   * comes from the delegate.
   */
  public boolean isClosed() {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "isClosed()"); 
        boolean retval = spyObj.isClosed();
        String returnStr = toString(retval);
        exitMethodCall(logId, "isClosed()" ,returnStr); 
        return retval;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isClosed()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.isClosed();
    }
  }

  /**
   * Same single-catch form as isAfterLast().
   */
  public boolean isFirst() {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "isFirst()"); 
        boolean retval = spyObj.isFirst();
        String returnStr = toString(retval);
        exitMethodCall(logId, "isFirst()" ,returnStr); 
        return retval;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isFirst()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.isFirst();
    }
  }

  /**
   * Unlike isFirst(), this is declared with throws XQException, so it carries the extra catch
   * block.
   */
  public boolean isLast() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "isLast()"); 
        boolean retval = spyObj.isLast();
        String returnStr = toString(retval);
        exitMethodCall(logId, "isLast()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "isLast()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isLast()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.isLast();
    }
  }

  /**
   * Same single-catch form as isFirst().
   */
  public boolean isOnItem() {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "isOnItem()"); 
        boolean retval = spyObj.isOnItem();
        String returnStr = toString(retval);
        exitMethodCall(logId, "isOnItem()" ,returnStr); 
        return retval;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isOnItem()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.isOnItem();
    }
  }

  /**
   * Declared with throws XQException, so both exception kinds are logged before rethrow.
   */
  public boolean isScrollable() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "isScrollable()"); 
        boolean retval = spyObj.isScrollable();
        String returnStr = toString(retval);
        exitMethodCall(logId, "isScrollable()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "isScrollable()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isScrollable()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.isScrollable();
    }
  }

  /**
   * Cursor move declared without a checked exception, so only one catch block is needed.
   */
  public boolean last() {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "last()"); 
        boolean retval = spyObj.last();
        String returnStr = toString(retval);
        exitMethodCall(logId, "last()" ,returnStr); 
        return retval;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "last()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.last();
    }
  }

  /**
   * Each call produces its own entry and exit pair carrying the boolean result, so a loop over the
   * sequence logs one pair per step.
   */
  public boolean next() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "next()"); 
        boolean retval = spyObj.next();
        String returnStr = toString(retval);
        exitMethodCall(logId, "next()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "next()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "next()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.next();
    }
  }

  /**
   * Same flow as next(), moving the cursor the other way.
   */
  public boolean previous() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "previous()"); 
        boolean retval = spyObj.previous();
        String returnStr = toString(retval);
        exitMethodCall(logId, "previous()" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "previous()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "previous()" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.previous();
    }
  }

  /**
   * The offset is logged before the delegate applies it; the boolean result is returned as given.
   */
  public boolean relative(int itempos) throws XQException {
    if (isLoggable()) {
      try{
        String itempos0Str = toString(itempos);
        enterMethodCall(logId, "relative(int itempos)", 
                        "itempos : " + itempos0Str); 
        boolean retval = spyObj.relative(itempos);
        String returnStr = toString(retval);
        exitMethodCall(logId, "relative(int itempos)" ,returnStr); 
        return retval;
      } catch (XQException e) {
        exitMethodCall(logId, "relative(int itempos)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "relative(int itempos)" ,e); 
        throw e; 
      } 
    }
    else {
      return spyObj.relative(itempos);
    }
  }

  /**
   * No result to log, so the exit entry carries the typed null String, as in the other void
   * methods.
   */
  public void remove() throws XQException {
    if (isLoggable()) {
      try{
        enterMethodCall(logId, "remove()"); 
        spyObj.remove();
        String returnStr = null;
        exitMethodCall(logId, "remove()" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "remove()" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "remove()" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.remove();
    }
  }

  /**
   * Same two-argument flow as insertBinary, but calling the delegate's replaceWithByte.
   */
  public void replaceWithByte(byte[] bytes, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String bytes0Str = toString(bytes);
        String type1Str = toString(type);
        enterMethodCall(logId, "replaceWithByte(byte[] bytes, XQItemType type)", 
                        new String[] {"bytes : " + bytes0Str,
                        "type : " + type1Str}); 
        spyObj.replaceWithByte(bytes, type);
        String returnStr = null;
        exitMethodCall(logId, "replaceWithByte(byte[] bytes, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "replaceWithByte(byte[] bytes, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "replaceWithByte(byte[] bytes, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.replaceWithByte(bytes, type);
    }
  }

  /**
   * The Calendar text is captured before the delegate call, as in insertDate.
   */
  public void replaceWithDate(Calendar dateval, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String dateval0Str = toString(dateval);
        String type1Str = toString(type);
        enterMethodCall(logId, "replaceWithDate(Calendar dateval, XQItemType type)", 
                        new String[] {"dateval : " + dateval0Str,
                        "type : " + type1Str}); 
        spyObj.replaceWithDate(dateval, type);
        String returnStr = null;
        exitMethodCall(logId, "replaceWithDate(Calendar dateval, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "replaceWithDate(Calendar dateval, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "replaceWithDate(Calendar dateval, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.replaceWithDate(dateval, type);
    }
  }

  /**
   * Same two-argument flow as insertInt, calling the delegate's replace variant.
   */
  public void replaceWithInt(int intval, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String intval0Str = toString(intval);
        String type1Str = toString(type);
        enterMethodCall(logId, "replaceWithInt(int intval, XQItemType type)", 
                        new String[] {"intval : " + intval0Str,
                        "type : " + type1Str}); 
        spyObj.replaceWithInt(intval, type);
        String returnStr = null;
        exitMethodCall(logId, "replaceWithInt(int intval, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "replaceWithInt(int intval, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "replaceWithInt(int intval, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.replaceWithInt(intval, type);
    }
  }

  /**
   * As with insertItem, the item reaches the delegate exactly as passed, including any Spy
   * wrapper.
   */
  public void replaceWithItem(XQItem item) throws XQException {
    if (isLoggable()) {
      try{
        String item0Str = toString(item);
        enterMethodCall(logId, "replaceWithItem(XQItem item)", 
                        "item : " + item0Str); 
        spyObj.replaceWithItem(item);
        String returnStr = null;
        exitMethodCall(logId, "replaceWithItem(XQItem item)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "replaceWithItem(XQItem item)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "replaceWithItem(XQItem item)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.replaceWithItem(item);
    }
  }

  /**
   * Same two-argument flow as insertLong, calling the delegate's replace variant.
   */
  public void replaceWithLong(long longval, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String longval0Str = toString(longval);
        String type1Str = toString(type);
        enterMethodCall(logId, "replaceWithLong(long longval, XQItemType type)", 
                        new String[] {"longval : " + longval0Str,
                        "type : " + type1Str}); 
        spyObj.replaceWithLong(longval, type);
        String returnStr = null;
        exitMethodCall(logId, "replaceWithLong(long longval, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "replaceWithLong(long longval, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "replaceWithLong(long longval, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.replaceWithLong(longval, type);
    }
  }

  /**
   * The node is forwarded unwrapped; its text goes into the entry array.
   */
  public void replaceWithNode(Node dom, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String dom0Str = toString(dom);
        String type1Str = toString(type);
        enterMethodCall(logId, "replaceWithNode(Node dom, XQItemType type)", 
                        new String[] {"dom : " + dom0Str,
                        "type : " + type1Str}); 
        spyObj.replaceWithNode(dom, type);
        String returnStr = null;
        exitMethodCall(logId, "replaceWithNode(Node dom, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "replaceWithNode(Node dom, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "replaceWithNode(Node dom, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.replaceWithNode(dom, type);
    }
  }

  /**
   * Object and type are each turned to text once, then passed to the delegate unchanged.
   */
  public void replaceWithObject(Object objval, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String objval0Str = toString(objval);
        String type1Str = toString(type);
        enterMethodCall(logId, "replaceWithObject(Object objval, XQItemType type)", 
                        new String[] {"objval : " + objval0Str,
                        "type : " + type1Str}); 
        spyObj.replaceWithObject(objval, type);
        String returnStr = null;
        exitMethodCall(logId, "replaceWithObject(Object objval, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "replaceWithObject(Object objval, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "replaceWithObject(Object objval, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.replaceWithObject(objval, type);
    }
  }

  /**
   * As in insertXMLStream, the incoming reader is not wrapped, so reads from it are not traced.
   */
  public void replaceWithReader(XMLStreamReader reader, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String reader0Str = toString(reader);
        String type1Str = toString(type);
        enterMethodCall(logId, "replaceWithReader(XMLStreamReader reader, XQItemType type)", 
                        new String[] {"reader : " + reader0Str,
                        "type : " + type1Str}); 
        spyObj.replaceWithReader(reader, type);
        String returnStr = null;
        exitMethodCall(logId, "replaceWithReader(XMLStreamReader reader, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "replaceWithReader(XMLStreamReader reader, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "replaceWithReader(XMLStreamReader reader, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.replaceWithReader(reader, type);
    }
  }

  /**
   * Same two-argument flow as insertString, calling the delegate's replace variant.
   */
  public void replaceWithString(String strval, XQItemType type) throws XQException {
    if (isLoggable()) {
      try{
        String strval0Str = toString(strval);
        String type1Str = toString(type);
        enterMethodCall(logId, "replaceWithString(String strval, XQItemType type)", 
                        new String[] {"strval : " + strval0Str,
                        "type : " + type1Str}); 
        spyObj.replaceWithString(strval, type);
        String returnStr = null;
        exitMethodCall(logId, "replaceWithString(String strval, XQItemType type)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "replaceWithString(String strval, XQItemType type)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "replaceWithString(String strval, XQItemType type)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.replaceWithString(strval, type);
    }
  }

  /**
   * On the output side, only SAX handlers are wrapped here. Readers returned by the getters are
   * the other case, and Writers and XMLStreamWriters are never wrapped.
   */
  public void writeSAX(ContentHandler saxhdlr) throws XQException {
    if (isLoggable()) {
      try{
        // The caller's handler is turned to text before any wrapping, so the entry names the
        // original handler even when the delegate receives a SpyContentHandler.
        String saxhdlr0Str = toString(saxhdlr);
        // A null handler is never wrapped and reaches the delegate as null. The null check also
        // keeps SpyContentHandler from being built around nothing.
        if (isLogSAX() && saxhdlr != null) {
          saxhdlr = new SpyContentHandler(this, saxhdlr);
        }
        enterMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", 
                        "saxhdlr : " + saxhdlr0Str); 
        spyObj.writeSAX(saxhdlr);
        String returnStr = null;
        exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)" ,e); 
        throw e; 
      } 
    }
    else {
      // With logging off, the handler goes through unwrapped, whatever isLogSAX() would return.
      spyObj.writeSAX(saxhdlr);
    }
  }

  /**
   * Stream and properties are both turned to text for the entry array, then forwarded unchanged.
   */
  public void writeSequence(OutputStream os, Properties props) throws XQException {
    if (isLoggable()) {
      try{
        String os0Str = toString(os);
        String props1Str = toString(props);
        enterMethodCall(logId, "writeSequence(OutputStream os, Properties props)", 
                        new String[] {"os : " + os0Str,
                        "props : " + props1Str}); 
        spyObj.writeSequence(os, props);
        String returnStr = null;
        exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.writeSequence(os, props);
    }
  }

  /**
   * One-argument overload: the Writer's text becomes a single entry string and the Writer itself
   * is forwarded unwrapped.
   */
  public void writeSequence(Writer ow) throws XQException {
    if (isLoggable()) {
      try{
        String ow0Str = toString(ow);
        enterMethodCall(logId, "writeSequence(Writer ow)", 
                        "ow : " + ow0Str); 
        spyObj.writeSequence(ow);
        String returnStr = null;
        exitMethodCall(logId, "writeSequence(Writer ow)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "writeSequence(Writer ow)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeSequence(Writer ow)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.writeSequence(ow);
    }
  }

  /**
   * Two-argument overload: Writer and properties appear in the entry array in declaration order.
   */
  public void writeSequence(Writer ow, Properties props) throws XQException {
    if (isLoggable()) {
      try{
        String ow0Str = toString(ow);
        String props1Str = toString(props);
        enterMethodCall(logId, "writeSequence(Writer ow, Properties props)", 
                        new String[] {"ow : " + ow0Str,
                        "props : " + props1Str}); 
        spyObj.writeSequence(ow, props);
        String returnStr = null;
        exitMethodCall(logId, "writeSequence(Writer ow, Properties props)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "writeSequence(Writer ow, Properties props)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeSequence(Writer ow, Properties props)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.writeSequence(ow, props);
    }
  }

  /**
   * Same handler rule as writeSAX: text taken first, then wrapped only when isLogSAX() holds and
   * the handler is non-null.
   */
  public void writeSequenceToSAX(ContentHandler saxhdlr) throws XQException {
    if (isLoggable()) {
      try{
        String saxhdlr0Str = toString(saxhdlr);
        // Reassigning the parameter means the delegate call below receives the wrapper, while the
        // entry text still describes the caller's handler.
        if (isLogSAX() && saxhdlr != null) {
          saxhdlr = new SpyContentHandler(this, saxhdlr);
        }
        enterMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", 
                        "saxhdlr : " + saxhdlr0Str); 
        spyObj.writeSequenceToSAX(saxhdlr);
        String returnStr = null;
        exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.writeSequenceToSAX(saxhdlr);
    }
  }

  /**
   * The XMLStreamWriter is forwarded unwrapped, so the delegate's writes to it are not traced.
   */
  public void writeSequenceToStream(XMLStreamWriter writer) throws XQException {
    if (isLoggable()) {
      try{
        String writer0Str = toString(writer);
        enterMethodCall(logId, "writeSequenceToStream(XMLStreamWriter writer)", 
                        "writer : " + writer0Str); 
        spyObj.writeSequenceToStream(writer);
        String returnStr = null;
        exitMethodCall(logId, "writeSequenceToStream(XMLStreamWriter writer)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "writeSequenceToStream(XMLStreamWriter writer)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeSequenceToStream(XMLStreamWriter writer)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.writeSequenceToStream(writer);
    }
  }

  /**
   * Same as writeSequenceToStream: only the writer's text form is logged, and the writer itself
   * passes through untouched.
   */
  public void writeXMLStream(XMLStreamWriter writer) throws XQException {
    if (isLoggable()) {
      try{
        String writer0Str = toString(writer);
        enterMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", 
                        "writer : " + writer0Str); 
        spyObj.writeXMLStream(writer);
        String returnStr = null;
        exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)" ,returnStr); 
      } catch (XQException e) {
        exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)" ,e); 
        throw e; 
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)" ,e); 
        throw e; 
      } 
    }
    else {
      spyObj.writeXMLStream(writer);
    }
  }

  /**
   * Final and fixed to logId, so string concatenation or String.valueOf on this wrapper yields its
   * label, such as XQCachedSequence(0), rather than anything from the delegate.
   */
  public final String toString() {
    return logId;
  }
 }
