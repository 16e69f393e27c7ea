/*
 * Wraps an XQuery result sequence so that each cursor move, value read and serialization call can
 * be recorded through the inherited logging calls, then forwarded unchanged to the wrapped
 * sequence. Each method checks isLoggable once per call. If it is true, arguments and results are
 * rendered with toString and passed to enterMethodCall and exitMethodCall around the delegated
 * call, and a thrown XQException or RuntimeException is recorded and rethrown. If it is false, the
 * call goes straight through. While logging, items, item types, stream readers and SAX handlers
 * passed out or in can be wrapped in their own spy types with this object as parent, so their
 * calls join the same trace.
 */
package com.ellefen.xquery.spy.ddxq3;

import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQSequence;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * This class implements the XQSequence interface for the spy, logging each call
 * before delegating to the wrapped sequence.
 */
class SpyXQSequence extends com.ellefen.xquery.spy.ddxq3.Logger implements XQSequence  {
	/**
	 * The sequence every call is forwarded to. It is set once in the constructor, and all cursor
	 * state lives in it, so this wrapper keeps no position of its own.
	 */
	private XQSequence spyObj;
	/**
	 * Label passed to every enter and exit record and returned by toString, so records from
	 * different sequences can be told apart. It is built once from the shared counter.
	 */
	private final String logId;

	/**
	 * Shared by all instances and only read and incremented while the class lock is held in the
	 * constructor, so two sequences built at the same time never get the same number. Because it
	 * is an int, it wraps to negative values after 2147483647 increments.
	 */
	private static int instanceCount = 0;

	/**
	 * The parent goes to the Logger superclass, and the wrapped sequence is stored as given.
	 * Nothing here checks it for null, so a null would first show up as a failure on a delegated
	 * call.
	 */
	SpyXQSequence(Logger spyParent, com.ellefen.xquery3.XQSequence spyObject) {
	  super(spyParent);
		synchronized (SpyXQSequence.class) {
			// The post-increment uses the old value, so the first sequence is labelled
			// XQSequence(0), the second XQSequence(1), and so on for as long as the class stays
			// loaded.
			logId = "XQSequence(" + instanceCount++ + ")";
		}
		spyObj = spyObject;
	}

	/**
	 * Moves the wrapped cursor to an absolute position and returns its answer unchanged. The
	 * argument is formatted before the call, so the entry record shows what the caller asked for,
	 * for example "itempos : 3", even when the move then fails.
	 */
	public boolean absolute(int itempos)throws XQException {
  	boolean __boolRet;

    // Argument and result formatting happens only on this branch. With logging off, the method
    // costs one check plus the forwarded call.
    if (isLoggable()) {
      try {
        String __sArg0 = toString(itempos);
        enterMethodCall(logId, "absolute(int itempos)", "itempos" + " : " + __sArg0);
        __boolRet = spyObj.absolute(itempos);
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "absolute(int itempos)", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "absolute(int itempos)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "absolute(int itempos)", e);
        throw e;
      }
    } else {
      // Same delegation as the logging branch, with nothing recorded.
      __boolRet = spyObj.absolute(itempos);
    }
  	return __boolRet; 
	} 

	public void afterLast()throws XQException {

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "afterLast()");
        spyObj.afterLast();
        // The cast selects the String overload of exitMethodCall rather than the one taking an
        // exception, marking a void call that ended normally with no result text.
        exitMethodCall(logId, "afterLast()", (String)null);
      } catch (XQException e) {
        exitMethodCall(logId, "afterLast()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "afterLast()", e);
        throw e;
      }
    } else {
      spyObj.afterLast();
    }
	} 

	public void beforeFirst()throws XQException {

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "beforeFirst()");
        spyObj.beforeFirst();
        exitMethodCall(logId, "beforeFirst()", (String)null);
      } catch (XQException e) {
        exitMethodCall(logId, "beforeFirst()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "beforeFirst()", e);
        throw e;
      }
    } else {
      spyObj.beforeFirst();
    }
	} 

	/**
	 * Closing is forwarded like any other call. This wrapper keeps no closed flag, so isClosed and
	 * later calls depend wholly on the wrapped sequence.
	 */
	public void close()throws XQException {

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "close()");
        spyObj.close();
        exitMethodCall(logId, "close()", (String)null);
      } catch (XQException e) {
        exitMethodCall(logId, "close()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "close()", e);
        throw e;
      }
    } else {
      spyObj.close();
    }
	} 

	/**
	 * The item count comes from the wrapped sequence. Only its logged text is produced here, by
	 * the inherited toString overload for the value.
	 */
	public int count()throws XQException {
  	int __intRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "count()");
        __intRet = spyObj.count();
        String __sRet = toString(__intRet);
        exitMethodCall(logId, "count()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "count()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "count()", e);
        throw e;
      }
    } else {
      __intRet = spyObj.count();
    }
  	return __intRet; 
	} 

	/**
	 * The true or false result of the move is logged as the exit value, so a trace shows whether
	 * the cursor landed on an item.
	 */
	public boolean first()throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "first()");
        __boolRet = spyObj.first();
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "first()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "first()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "first()", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.first();
    }
  	return __boolRet; 
	} 

	/**
	 * Returns the current item as text. The local is named as it stands and holds the wrapped
	 * sequence's String result. That value, null included, is what toString renders for the exit
	 * record.
	 */
	public String getAtomicValue()throws XQException {
  	String __sqlRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getAtomicValue()");
        __sqlRet = spyObj.getAtomicValue();
        String __sRet = toString(__sqlRet);
        exitMethodCall(logId, "getAtomicValue()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getAtomicValue()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getAtomicValue()", e);
        throw e;
      }
    } else {
      __sqlRet = spyObj.getAtomicValue();
    }
  	return __sqlRet; 
	} 

	/**
	 * The typed getters from here through getShort share one pattern. The value is returned
	 * exactly as read from the wrapped sequence, and only its logged text depends on the toString
	 * overload that accepts it.
	 */
	public boolean getBoolean()throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getBoolean()");
        __boolRet = spyObj.getBoolean();
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "getBoolean()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getBoolean()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getBoolean()", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.getBoolean();
    }
  	return __boolRet; 
	} 

	/**
	 * Any conversion failure is raised by the wrapped sequence, recorded as this method's exit
	 * with the exception, and rethrown.
	 */
	public byte getByte()throws XQException {
  	byte __byteRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getByte()");
        __byteRet = spyObj.getByte();
        String __sRet = toString(__byteRet);
        exitMethodCall(logId, "getByte()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getByte()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getByte()", e);
        throw e;
      }
    } else {
      __byteRet = spyObj.getByte();
    }
  	return __byteRet; 
	} 

	public double getDouble()throws XQException {
  	double __doubleRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getDouble()");
        __doubleRet = spyObj.getDouble();
        String __sRet = toString(__doubleRet);
        exitMethodCall(logId, "getDouble()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getDouble()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getDouble()", e);
        throw e;
      }
    } else {
      __doubleRet = spyObj.getDouble();
    }
  	return __doubleRet; 
	} 

	public float getFloat()throws XQException {
  	float __floatRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getFloat()");
        __floatRet = spyObj.getFloat();
        String __sRet = toString(__floatRet);
        exitMethodCall(logId, "getFloat()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getFloat()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getFloat()", e);
        throw e;
      }
    } else {
      __floatRet = spyObj.getFloat();
    }
  	return __floatRet; 
	} 

	public int getInt()throws XQException {
  	int __intRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getInt()");
        __intRet = spyObj.getInt();
        String __sRet = toString(__intRet);
        exitMethodCall(logId, "getInt()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getInt()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getInt()", e);
        throw e;
      }
    } else {
      __intRet = spyObj.getInt();
    }
  	return __intRet; 
	} 

	/**
	 * While logging, a non-null item is wrapped in SpyXQItem with this sequence as parent, so
	 * calls on the item are traced too. With logging off, the raw item is returned. Whether a
	 * caller gets a spy therefore depends on the logging state when this method runs, not on any
	 * later change.
	 */
	public XQItem getItem()throws XQException {
  	XQItem __itemRet;

  	if (isLoggable()) {
  		try {
  			enterMethodCall(logId, "getItem()");
  			com.ellefen.xquery3.XQItem __obj = spyObj.getItem();
  			// A null item is returned as null rather than wrapped, with "null" logged as the
  			// result. This early return skips the normal exit record below.
  			if (__obj == null) {
  				exitMethodCall(logId, "getItem()", "null");
  				return null;
  			}
  			// If building the wrapper or rendering it throws a RuntimeException, the handler below
  			// records it as a failure of getItem, even though the wrapped call itself succeeded.
  			__itemRet = new SpyXQItem(this, __obj);
    	// The exit record renders the wrapper, so its text comes from SpyXQItem rather than from
    	// the raw item.
    	String __sRet = toString(__itemRet);
  			exitMethodCall(logId, "getItem()", __sRet);
  		} catch (XQException e) {
  			exitMethodCall(logId, "getItem()", e);
  			throw e;
  		} catch (RuntimeException e) {
  			exitMethodCall(logId, "getItem()", e);
  			throw e;
  		}
  	} else {
  		__itemRet = spyObj.getItem();
  	}
  	return __itemRet; 
	} 

	/**
	 * The exit record is written with the raw reader before any wrapping. Only when STAX logging
	 * is on is a SpyXMLStreamReader built around that reader and returned, so reads from the
	 * stream are traced under this sequence. With STAX logging off, or logging off entirely, the
	 * raw reader is returned.
	 */
	public XMLStreamReader getItemAsStream()throws XQException {
  	XMLStreamReader __xmlstrmrdrRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getItemAsStream()");
        __xmlstrmrdrRet = spyObj.getItemAsStream();
        String __sRet = toString(__xmlstrmrdrRet);
        exitMethodCall(logId, "getItemAsStream()", __sRet);
        // Returning from inside the try skips the shared return at the end, so the caller gets the
        // wrapper and never the raw reader in this case.
        if (isLogSTAX())
          return new com.ellefen.xquery.spy.ddxq3.SpyXMLStreamReader(this, __xmlstrmrdrRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getItemAsStream()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getItemAsStream()", e);
        throw e;
      }
    } else {
      __xmlstrmrdrRet = spyObj.getItemAsStream();
    }
  	return __xmlstrmrdrRet; 
	} 

	/**
	 * The properties are rendered into the entry record before the call, so a trace shows which
	 * serialization settings produced the logged string.
	 */
	public String getItemAsString(Properties props)throws XQException {
  	String __sqlRet;

    if (isLoggable()) {
      try {
        String __sArg0 = toString(props);
        enterMethodCall(logId, "getItemAsString(Properties props)", "props" + " : " + __sArg0);
        __sqlRet = spyObj.getItemAsString(props);
        String __sRet = toString(__sqlRet);
        exitMethodCall(logId, "getItemAsString(Properties props)", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getItemAsString(Properties props)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getItemAsString(Properties props)", e);
        throw e;
      }
    } else {
      __sqlRet = spyObj.getItemAsString(props);
    }
  	return __sqlRet; 
	} 

	/**
	 * Follows the same rules as getItem. A non-null type is wrapped in SpyXQItemType only while
	 * logging, and a null type is returned as null with "null" logged.
	 */
	public XQItemType getItemType()throws XQException {
  	XQItemType __xqitmtpRet;

  	if (isLoggable()) {
  		try {
  			enterMethodCall(logId, "getItemType()");
  			com.ellefen.xquery3.XQItemType __obj = spyObj.getItemType();
  			if (__obj == null) {
  				exitMethodCall(logId, "getItemType()", "null");
  				return null;
  			}
  			__xqitmtpRet = new SpyXQItemType(this, __obj);
    	String __sRet = toString(__xqitmtpRet);
  			exitMethodCall(logId, "getItemType()", __sRet);
  		} catch (XQException e) {
  			exitMethodCall(logId, "getItemType()", e);
  			throw e;
  		} catch (RuntimeException e) {
  			exitMethodCall(logId, "getItemType()", e);
  			throw e;
  		}
  	} else {
  		__xqitmtpRet = spyObj.getItemType();
  	}
  	return __xqitmtpRet; 
	} 

	public long getLong()throws XQException {
  	long __longRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getLong()");
        __longRet = spyObj.getLong();
        String __sRet = toString(__longRet);
        exitMethodCall(logId, "getLong()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getLong()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getLong()", e);
        throw e;
      }
    } else {
      __longRet = spyObj.getLong();
    }
  	return __longRet; 
	} 

	/**
	 * The DOM node is returned without wrapping, so later calls made on the node itself do not
	 * appear in the trace.
	 */
	public Node getNode()throws XQException {
  	Node __nodeRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getNode()");
        __nodeRet = spyObj.getNode();
        String __sRet = toString(__nodeRet);
        exitMethodCall(logId, "getNode()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getNode()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getNode()", e);
        throw e;
      }
    } else {
      __nodeRet = spyObj.getNode();
    }
  	return __nodeRet; 
	} 

	/**
	 * The URI is returned as received. Only its text form is added to the exit record.
	 */
	public URI getNodeUri()throws XQException {
  	URI __uriRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getNodeUri()");
        __uriRet = spyObj.getNodeUri();
        String __sRet = toString(__uriRet);
        exitMethodCall(logId, "getNodeUri()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getNodeUri()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getNodeUri()", e);
        throw e;
      }
    } else {
      __uriRet = spyObj.getNodeUri();
    }
  	return __uriRet; 
	} 

	/**
	 * Uses other local names but the same pattern. The object is returned without wrapping,
	 * whatever its runtime type.
	 */
	public Object getObject()throws XQException {
    Object resRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getObject()");
        resRet = spyObj.getObject();
        String resStr = toString(resRet);
        exitMethodCall(logId, "getObject()", resStr);
      } catch (XQException e) {
        exitMethodCall(logId, "getObject()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getObject()", e);
        throw e;
      }
    } else {
      resRet = spyObj.getObject();
    }
    return resRet;
	} 

	/**
	 * The position is reported by the wrapped sequence. This wrapper neither tracks nor adjusts
	 * it.
	 */
	public int getPosition()throws XQException {
  	int __intRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getPosition()");
        __intRet = spyObj.getPosition();
        String __sRet = toString(__intRet);
        exitMethodCall(logId, "getPosition()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getPosition()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getPosition()", e);
        throw e;
      }
    } else {
      __intRet = spyObj.getPosition();
    }
  	return __intRet; 
	} 

	/**
	 * Applies the same wrapping rule as getItemAsStream, but to a reader over the whole sequence.
	 * The exit record again shows the raw reader, and the wrapper is returned only when STAX
	 * logging is on.
	 */
	public XMLStreamReader getSequenceAsStream()throws XQException {
  	XMLStreamReader __xmlstrmrdrRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getSequenceAsStream()");
        __xmlstrmrdrRet = spyObj.getSequenceAsStream();
        String __sRet = toString(__xmlstrmrdrRet);
        exitMethodCall(logId, "getSequenceAsStream()", __sRet);
        if (isLogSTAX())
          return new com.ellefen.xquery.spy.ddxq3.SpyXMLStreamReader(this, __xmlstrmrdrRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getSequenceAsStream()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getSequenceAsStream()", e);
        throw e;
      }
    } else {
      __xmlstrmrdrRet = spyObj.getSequenceAsStream();
    }
  	return __xmlstrmrdrRet; 
	} 

	/**
	 * Whole-sequence counterpart of getItemAsString. The properties are logged on entry and the
	 * resulting string on exit.
	 */
	public String getSequenceAsString(Properties props)throws XQException {
  	String __sqlRet;

    if (isLoggable()) {
      try {
        String __sArg0 = toString(props);
        enterMethodCall(logId, "getSequenceAsString(Properties props)", "props" + " : " + __sArg0);
        __sqlRet = spyObj.getSequenceAsString(props);
        String __sRet = toString(__sqlRet);
        exitMethodCall(logId, "getSequenceAsString(Properties props)", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getSequenceAsString(Properties props)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getSequenceAsString(Properties props)", e);
        throw e;
      }
    } else {
      __sqlRet = spyObj.getSequenceAsString(props);
    }
  	return __sqlRet; 
	} 

	public short getShort()throws XQException {
  	short __shortRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getShort()");
        __shortRet = spyObj.getShort();
        String __sRet = toString(__shortRet);
        exitMethodCall(logId, "getShort()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "getShort()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getShort()", e);
        throw e;
      }
    } else {
      __shortRet = spyObj.getShort();
    }
  	return __shortRet; 
	} 

	/**
	 * The type argument is forwarded as received, with no unwrapping. A SpyXQItemType obtained
	 * from getItemType therefore reaches the wrapped sequence as the spy itself.
	 */
	public boolean instanceOf(XQItemType type)throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        String __sArg0 = toString(type);
        enterMethodCall(logId, "instanceOf(XQItemType type)", "type" + " : " + __sArg0);
        __boolRet = spyObj.instanceOf(type);
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "instanceOf(XQItemType type)", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "instanceOf(XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "instanceOf(XQItemType type)", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.instanceOf(type);
    }
  	return __boolRet; 
	} 

	/**
	 * The cursor predicates from here through isScrollable only report the wrapped sequence's
	 * state. Each logged call adds one enter and exit pair, even though nothing moves.
	 */
	public boolean isAfterLast()throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "isAfterLast()");
        __boolRet = spyObj.isAfterLast();
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "isAfterLast()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "isAfterLast()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isAfterLast()", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.isAfterLast();
    }
  	return __boolRet; 
	} 

	public boolean isBeforeFirst()throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "isBeforeFirst()");
        __boolRet = spyObj.isBeforeFirst();
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "isBeforeFirst()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "isBeforeFirst()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isBeforeFirst()", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.isBeforeFirst();
    }
  	return __boolRet; 
	} 

	/**
	 * Declares no checked exception, so only RuntimeException is caught. The logging steps are
	 * otherwise the same as in the other predicates.
	 */
	public boolean isClosed(){
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "isClosed()");
        __boolRet = spyObj.isClosed();
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "isClosed()", __sRet);
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isClosed()", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.isClosed();
    }
  	return __boolRet; 
	} 

	public boolean isFirst()throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "isFirst()");
        __boolRet = spyObj.isFirst();
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "isFirst()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "isFirst()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isFirst()", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.isFirst();
    }
  	return __boolRet; 
	} 

	public boolean isLast()throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "isLast()");
        __boolRet = spyObj.isLast();
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "isLast()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "isLast()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isLast()", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.isLast();
    }
  	return __boolRet; 
	} 

	public boolean isOnItem()throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "isOnItem()");
        __boolRet = spyObj.isOnItem();
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "isOnItem()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "isOnItem()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isOnItem()", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.isOnItem();
    }
  	return __boolRet; 
	} 

	public boolean isScrollable()throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "isScrollable()");
        __boolRet = spyObj.isScrollable();
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "isScrollable()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "isScrollable()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isScrollable()", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.isScrollable();
    }
  	return __boolRet; 
	} 

	/**
	 * The result tells whether the wrapped cursor reached an item. It is logged, so a false result
	 * is visible in the trace.
	 */
	public boolean last()throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "last()");
        __boolRet = spyObj.last();
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "last()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "last()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "last()", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.last();
    }
  	return __boolRet; 
	} 

	/**
	 * Each call writes one enter and exit pair while logging. A loop that reads n items until next
	 * returns false makes n+1 calls, so it writes n+1 pairs, the last with a false result.
	 */
	public boolean next()throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "next()");
        __boolRet = spyObj.next();
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "next()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "next()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "next()", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.next();
    }
  	return __boolRet; 
	} 

	public boolean previous()throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        enterMethodCall(logId, "previous()");
        __boolRet = spyObj.previous();
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "previous()", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "previous()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "previous()", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.previous();
    }
  	return __boolRet; 
	} 

	/**
	 * The offset is logged and forwarded as given, sign included. Any range check is left to the
	 * wrapped sequence.
	 */
	public boolean relative(int itempos)throws XQException {
  	boolean __boolRet;

    if (isLoggable()) {
      try {
        String __sArg0 = toString(itempos);
        enterMethodCall(logId, "relative(int itempos)", "itempos" + " : " + __sArg0);
        __boolRet = spyObj.relative(itempos);
        String __sRet = toString(__boolRet);
        exitMethodCall(logId, "relative(int itempos)", __sRet);
      } catch (XQException e) {
        exitMethodCall(logId, "relative(int itempos)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "relative(int itempos)", e);
        throw e;
      }
    } else {
      __boolRet = spyObj.relative(itempos);
    }
  	return __boolRet; 
	} 

	/**
	 * Two parameters go to the String[] overload of enterMethodCall, one "name : value" entry
	 * each. The stream is passed on unwrapped, so bytes written to it are not traced.
	 */
	public void writeItem(OutputStream os, Properties props)throws XQException {

    if (isLoggable()) {
      try {
        String __sArg0 = toString(os);
        String __sArg1 = toString(props);
        enterMethodCall(logId, "writeItem(OutputStream os, Properties props)", new String[] {"os" + " : " + __sArg0, "props" + " : " + __sArg1});
        spyObj.writeItem(os, props);
        exitMethodCall(logId, "writeItem(OutputStream os, Properties props)", (String)null);
      } catch (XQException e) {
        exitMethodCall(logId, "writeItem(OutputStream os, Properties props)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeItem(OutputStream os, Properties props)", e);
        throw e;
      }
    } else {
      spyObj.writeItem(os, props);
    }
	} 

	/**
	 * Same as the stream variant, but for a character Writer. The Writer is forwarded unwrapped
	 * and logged only by its text form.
	 */
	public void writeItem(Writer ow, Properties props)throws XQException {

    if (isLoggable()) {
      try {
        String __sArg0 = toString(ow);
        String __sArg1 = toString(props);
        enterMethodCall(logId, "writeItem(Writer ow, Properties props)", new String[] {"ow" + " : " + __sArg0, "props" + " : " + __sArg1});
        spyObj.writeItem(ow, props);
        exitMethodCall(logId, "writeItem(Writer ow, Properties props)", (String)null);
      } catch (XQException e) {
        exitMethodCall(logId, "writeItem(Writer ow, Properties props)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeItem(Writer ow, Properties props)", e);
        throw e;
      }
    } else {
      spyObj.writeItem(ow, props);
    }
	} 

	/**
	 * The Result is forwarded as given, so only the call and its outcome are recorded, not what is
	 * written into the Result.
	 */
	public void writeItemToResult(Result result)throws XQException {

    if (isLoggable()) {
      try {
        String __sArg0 = toString(result);
        enterMethodCall(logId, "writeItemToResult(Result result)", "result" + " : " + __sArg0);
        spyObj.writeItemToResult(result);
        exitMethodCall(logId, "writeItemToResult(Result result)", (String)null);
      } catch (XQException e) {
        exitMethodCall(logId, "writeItemToResult(Result result)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeItemToResult(Result result)", e);
        throw e;
      }
    } else {
      spyObj.writeItemToResult(result);
    }
	} 

	/**
	 * The handler's text is captured before any wrapping, so the entry record names the caller's
	 * handler. The handler is wrapped in SpyContentHandler only when SAX logging is on and it is
	 * non-null. A null handler is passed through as the caller sent it.
	 */
	public void writeItemToSAX(ContentHandler saxhdlr)throws XQException {

    if (isLoggable()) {
      try {
        String __sArg0 = toString(saxhdlr);
        if (isLogSAX()    && saxhdlr != null)
        {
            // Reassigning the parameter makes the wrapped sequence send its SAX events to the spy
            // handler. That handler was built with the caller's handler and this sequence as
            // parent.
            saxhdlr = new SpyContentHandler(this, saxhdlr);
        }
        enterMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", "saxhdlr" + " : " + __sArg0);
        spyObj.writeItemToSAX(saxhdlr);
        exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", (String)null);
      } catch (XQException e) {
        exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", e);
        throw e;
      }
    } else {
      // No handler wrapping happens on this branch, because isLogSAX is consulted only when the
      // call is being logged.
      spyObj.writeItemToSAX(saxhdlr);
    }
	} 

	/**
	 * Whole-sequence counterpart of writeItem for a byte stream, logged with the same two-entry
	 * argument array.
	 */
	public void writeSequence(OutputStream os, Properties props)throws XQException {

    if (isLoggable()) {
      try {
        String __sArg0 = toString(os);
        String __sArg1 = toString(props);
        enterMethodCall(logId, "writeSequence(OutputStream os, Properties props)", new String[] {"os" + " : " + __sArg0, "props" + " : " + __sArg1});
        spyObj.writeSequence(os, props);
        exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", (String)null);
      } catch (XQException e) {
        exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", e);
        throw e;
      }
    } else {
      spyObj.writeSequence(os, props);
    }
	} 

	/**
	 * Whole-sequence counterpart of writeItem for a Writer. The Writer is forwarded unwrapped.
	 */
	public void writeSequence(Writer ow, Properties props)throws XQException {

    if (isLoggable()) {
      try {
        String __sArg0 = toString(ow);
        String __sArg1 = toString(props);
        enterMethodCall(logId, "writeSequence(Writer ow, Properties props)", new String[] {"ow" + " : " + __sArg0, "props" + " : " + __sArg1});
        spyObj.writeSequence(ow, props);
        exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", (String)null);
      } catch (XQException e) {
        exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", e);
        throw e;
      }
    } else {
      spyObj.writeSequence(ow, props);
    }
	} 

	/**
	 * Whole-sequence counterpart of writeItemToResult. The Result is forwarded unwrapped, and only
	 * the call is recorded.
	 */
	public void writeSequenceToResult(Result result)throws XQException {

    if (isLoggable()) {
      try {
        String __sArg0 = toString(result);
        enterMethodCall(logId, "writeSequenceToResult(Result result)", "result" + " : " + __sArg0);
        spyObj.writeSequenceToResult(result);
        exitMethodCall(logId, "writeSequenceToResult(Result result)", (String)null);
      } catch (XQException e) {
        exitMethodCall(logId, "writeSequenceToResult(Result result)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeSequenceToResult(Result result)", e);
        throw e;
      }
    } else {
      spyObj.writeSequenceToResult(result);
    }
	} 

	/**
	 * Follows the same handler rules as writeItemToSAX, but for the whole sequence. The entry
	 * record shows the caller's handler, and wrapping happens only when SAX logging is on and the
	 * handler is non-null.
	 */
	public void writeSequenceToSAX(ContentHandler saxhdlr)throws XQException {

    if (isLoggable()) {
      try {
        String __sArg0 = toString(saxhdlr);
        if (isLogSAX()    && saxhdlr != null)
        {
            saxhdlr = new SpyContentHandler(this, saxhdlr);
        }
        enterMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", "saxhdlr" + " : " + __sArg0);
        spyObj.writeSequenceToSAX(saxhdlr);
        exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", (String)null);
      } catch (XQException e) {
        exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", e);
        throw e;
      }
    } else {
      spyObj.writeSequenceToSAX(saxhdlr);
    }
	} 

  /**
   * Final, so subclasses keep the label. Wherever this object is printed, including as the parent
   * of a wrapped item or reader, it reads like XQSequence(0) rather than as the wrapped sequence's
   * own text.
   */
  public final String toString() { return logId; }

}
