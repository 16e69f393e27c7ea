/*
 * Records a trace of the calls made on an XQuery connection by standing between the caller and a
 * real XQConnection held in spyObj. Each XQConnection method first asks the inherited
 * isLoggable(). When it is true, the method logs an entry with this instance's logId, the method
 * signature and labelled argument strings, then forwards the call to the delegate. It then wraps
 * any non-null object result in the matching Spy class, passing this connection as the first
 * constructor argument, logs the exit value or the thrown exception, and rethrows. When
 * isLoggable() is false, the call goes straight to the delegate and its result is returned
 * unwrapped, so which kind of object a caller receives depends on isLoggable at the moment of the
 * call.
 */
package com.ellefen.xquery.spy.ddxq3;

import com.ellefen.xquery3.ExtEmbeddedConnection;
import com.ellefen.xquery3.ExtPooledConnection;
import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQExpression;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQMetaData;
import com.ellefen.xquery3.XQPreparedExpression;
import com.ellefen.xquery3.XQSequence;
import com.ellefen.xquery3.XQSequenceType;
import com.ellefen.xquery3.XQStaticContext;
import com.ellefen.xquery3.XQWarning;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * isLoggable, enterMethodCall, exitMethodCall, baseTypeAsString, occurrenceAsString and the many
 * toString(value) overloads are called unqualified and are not declared here, so they come from
 * the Logger hierarchy. Only the XQConnection methods use them; the ExtEmbeddedConnection and
 * ExtPooledConnection methods near the end forward without any logging.
 */
public class SpyXQConnection extends Logger
  implements XQConnection, ExtEmbeddedConnection, ExtPooledConnection
{
  /**
   * Instance initializers run before either constructor body, so every instance, whichever
   * constructor builds it, takes the next sequence number. The first three become
   * "XQConnection(0)", "XQConnection(1)" and "XQConnection(2)". The static counter is initialized
   * with the class, before any instance exists, so reading it through nextInstanceNumber here is
   * legal.
   */
  private final String logId = "XQConnection" + '(' + nextInstanceNumber() + ')';
  
  /**
   * The delegate that every call is forwarded to. Whichever constructor runs assigns it once, and
   * neither checks it for null. A null delegate therefore shows up as a NullPointerException on
   * the first forwarded call. In the logging path that exception is caught as a RuntimeException,
   * recorded by exitMethodCall and rethrown.
   */
  private XQConnection spyObj;
  /**
   * Shared by every SpyXQConnection in the class loader. It is only read and advanced through
   * nextInstanceNumber and is never reset, so numbering continues across all connections for as
   * long as the class stays loaded.
   */
  private static int instanceCount = 0;

  /**
   * Being static synchronized, it locks the class object, so connections built at the same moment
   * on different threads cannot read the same count. The post-increment returns the old value, so
   * the first instance gets 0. After Integer.MAX_VALUE the int wraps, and the next label would
   * read XQConnection(-2147483648).
   */
  private static synchronized int nextInstanceNumber()
  {
    return instanceCount++;
  }

  /**
   * Package-private constructor for a spy that hangs under an existing parent Logger. Java runs
   * super(parentLogger) first, then the logId initializer (taking the next number), and only then
   * stores the delegate. Nothing inside the initializer may therefore rely on spyObj.
   */
  SpyXQConnection(Logger parentLogger, XQConnection spyObj)
  {
    super(parentLogger);
    this.spyObj = spyObj;
  }

  /**
   * Void methods follow the same logging shape as the factories but have no value to report. After
   * a successful forward, the exit record carries a null result string, which distinguishes a
   * completed call from one that threw.
   */
  public void clearWarnings()
    throws XQException
  {
    if (isLoggable())
    {
      // The try opens before enterMethodCall. An unchecked exception raised while writing the
      // entry record is therefore also caught, passed to exitMethodCall and rethrown, rather than
      // escaping with no exit record.
      try
      {
        enterMethodCall(this.logId, "clearWarnings()");
        this.spyObj.clearWarnings();
        // Typing the null as a String makes the compiler choose the exitMethodCall overload for
        // result text. A bare null literal could match both that overload and the one taking the
        // exception, and the call would not compile as ambiguous.
        String result = null;
        exitMethodCall(this.logId, "clearWarnings()", result);
      }
      catch (XQException e)
      {
        // The caught exception object itself is logged and the same instance is rethrown. Callers
        // therefore see exactly the XQException the delegate raised, with its original stack
        // trace, not a wrapped copy.
        exitMethodCall(this.logId, "clearWarnings()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "clearWarnings()", e);
        throw e;
      }
    }
    else
    {
      // With logging off nothing is rendered or recorded. The cost of the wrapper is one
      // isLoggable call plus the forwarded call.
      this.spyObj.clearWarnings();
    }
  }

  /**
   * The wrapper keeps no closed flag of its own. After this returns, isClosed reports whatever the
   * delegate reports, and any later call is still forwarded to the delegate, which decides how to
   * respond.
   */
  public void close()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "close()");
        this.spyObj.close();
        String result = null;
        exitMethodCall(this.logId, "close()", result);
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "close()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "close()", e);
        throw e;
      }
    }
    else
    {
      this.spyObj.close();
    }
  }

  /**
   * Transaction control is passed straight through. A failing commit reaches the caller as the
   * delegate's own XQException, after the exit record has logged it.
   */
  public void commit()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "commit()");
        this.spyObj.commit();
        String result = null;
        exitMethodCall(this.logId, "commit()", result);
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "commit()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "commit()", e);
        throw e;
      }
    }
    else
    {
      this.spyObj.commit();
    }
  }

  /**
   * Typical of the factory methods: the arguments are rendered before the call, the delegate's
   * result is null-checked, and only a non-null result is wrapped before it is rendered for the
   * exit record and returned.
   */
  public XQItemType createAtomicType(int basetype)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        // basetype is an int code, so it is rendered through baseTypeAsString for the entry record
        // instead of being printed as a raw number. The delegate still receives the original int.
        String arg1 = baseTypeAsString(basetype);
        enterMethodCall(this.logId, "createAtomicType(int basetype)", "basetype : " + arg1);
        XQItemType result = this.spyObj.createAtomicType(basetype);
        // A null result is logged as the literal text null and returned as null, so no wrapper is
        // ever built around a missing value.
        if (result == null)
        {
          exitMethodCall(this.logId, "createAtomicType(int basetype)", "null");
          return null;
        }
        // From here on the caller holds a SpyXQItemType, not the delegate's object. Later calls on
        // the returned type are therefore made on the wrapper, which received this connection as
        // its first constructor argument.
        result = new SpyXQItemType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createAtomicType(int basetype)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createAtomicType(int basetype)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createAtomicType(int basetype)", e);
        throw e;
      }
    }
    // The non-logging path returns the delegate's own item type. A type created while logging is
    // off is therefore not a SpyXQItemType.
    return this.spyObj.createAtomicType(basetype);
  }

  /**
   * With two parameters, enterMethodCall receives a String array with one "name : value" entry per
   * parameter, in declaration order. nodename is rendered with toString and basetype with
   * baseTypeAsString.
   */
  public XQItemType createAttributeType(QName nodename, int basetype)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(nodename);
        String arg2 = baseTypeAsString(basetype);
        enterMethodCall(this.logId, "createAttributeType(QName nodename, int basetype)", new String[] { "nodename : " + arg1, 
          "basetype : " + arg2 });
        XQItemType result = this.spyObj.createAttributeType(nodename, basetype);
        if (result == null)
        {
          exitMethodCall(this.logId, "createAttributeType(QName nodename, int basetype)", "null");
          return null;
        }
        result = new SpyXQItemType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createAttributeType(QName nodename, int basetype)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createAttributeType(QName nodename, int basetype)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createAttributeType(QName nodename, int basetype)", e);
        throw e;
      }
    }
    return this.spyObj.createAttributeType(nodename, basetype);
  }

  /**
   * The entry array holds four labelled values in parameter order. All four are rendered before
   * the delegate is called, so the entry record exists even when the delegate rejects the
   * combination with an XQException, which then appears in the matching exit record.
   */
  public XQItemType createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(nodename);
        String arg2 = baseTypeAsString(basetype);
        String arg3 = toString(typename);
        String arg4 = toString(schemaURI);
        enterMethodCall(this.logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", 
          new String[] { "nodename : " + arg1, 
          "basetype : " + arg2, 
          "typename : " + arg3, 
          "schemaURI : " + arg4 });
        XQItemType result = this.spyObj.createAttributeType(nodename, basetype, typename, schemaURI);
        if (result == null)
        {
          exitMethodCall(this.logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", "null");
          return null;
        }
        result = new SpyXQItemType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", e);
        throw e;
      }
    }
    return this.spyObj.createAttributeType(nodename, basetype, typename, schemaURI);
  }

  /**
   * Without arguments, only the signature text is passed to enterMethodCall. That is the
   * two-argument form, which has no argument strings.
   */
  public XQItemType createCommentType()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "createCommentType()");
        XQItemType result = this.spyObj.createCommentType();
        if (result == null)
        {
          exitMethodCall(this.logId, "createCommentType()", "null");
          return null;
        }
        result = new SpyXQItemType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createCommentType()", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createCommentType()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createCommentType()", e);
        throw e;
      }
    }
    return this.spyObj.createCommentType();
  }

  /**
   * elementType is forwarded exactly as received. If the caller passes a SpyXQItemType obtained
   * from this connection, the delegate receives that wrapper, not the underlying type; only the
   * returned type is newly wrapped.
   */
  public XQItemType createDocumentElementType(XQItemType elementType)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(elementType);
        enterMethodCall(this.logId, "createDocumentElementType(XQItemType elementType)", "elementType : " + arg1);
        XQItemType result = this.spyObj.createDocumentElementType(elementType);
        if (result == null)
        {
          exitMethodCall(this.logId, "createDocumentElementType(XQItemType elementType)", "null");
          return null;
        }
        result = new SpyXQItemType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createDocumentElementType(XQItemType elementType)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createDocumentElementType(XQItemType elementType)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createDocumentElementType(XQItemType elementType)", e);
        throw e;
      }
    }
    return this.spyObj.createDocumentElementType(elementType);
  }

  /**
   * Same path as createCommentType. The result becomes a SpyXQItemType when logging is on and is
   * returned unwrapped when it is off.
   */
  public XQItemType createDocumentType()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "createDocumentType()");
        XQItemType result = this.spyObj.createDocumentType();
        if (result == null)
        {
          exitMethodCall(this.logId, "createDocumentType()", "null");
          return null;
        }
        result = new SpyXQItemType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createDocumentType()", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createDocumentType()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createDocumentType()", e);
        throw e;
      }
    }
    return this.spyObj.createDocumentType();
  }

  /**
   * Entry arguments are rendered as in the two-argument createAttributeType: nodename through
   * toString, basetype through baseTypeAsString, in declaration order inside a String array.
   */
  public XQItemType createElementType(QName nodename, int basetype)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(nodename);
        String arg2 = baseTypeAsString(basetype);
        enterMethodCall(this.logId, "createElementType(QName nodename, int basetype)", new String[] { "nodename : " + arg1, 
          "basetype : " + arg2 });
        XQItemType result = this.spyObj.createElementType(nodename, basetype);
        if (result == null)
        {
          exitMethodCall(this.logId, "createElementType(QName nodename, int basetype)", "null");
          return null;
        }
        result = new SpyXQItemType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createElementType(QName nodename, int basetype)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createElementType(QName nodename, int basetype)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createElementType(QName nodename, int basetype)", e);
        throw e;
      }
    }
    return this.spyObj.createElementType(nodename, basetype);
  }

  /**
   * The five entry labels follow the parameter order. allowNill is passed to the toString overload
   * that Java selects for a boolean, so the entry record shows the flag the delegate receives. The
   * signature text, with its parameter name spelled as declared, is repeated in each enter and
   * exit call and must stay identical across them for the records to pair up by text.
   */
  public XQItemType createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(nodename);
        String arg2 = baseTypeAsString(basetype);
        String arg3 = toString(typename);
        String arg4 = toString(schemaURI);
        String arg5 = toString(allowNill);
        enterMethodCall(this.logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", 
          new String[] { "nodename : " + arg1, 
          "basetype : " + arg2, 
          "typename : " + arg3, 
          "schemaURI : " + arg4, 
          "allowNill : " + arg5 });
        XQItemType result = this.spyObj.createElementType(nodename, basetype, typename, schemaURI, allowNill);
        if (result == null)
        {
          exitMethodCall(this.logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", "null");
          return null;
        }
        result = new SpyXQItemType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", 
          resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", e);
        throw e;
      }
    }
    return this.spyObj.createElementType(nodename, basetype, typename, schemaURI, allowNill);
  }

  /**
   * A non-null expression is wrapped in SpyXQExpression with this connection as its first
   * argument. Queries run through the returned expression are then made on that wrapper rather
   * than directly on the delegate's expression.
   */
  public XQExpression createExpression()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "createExpression()");
        XQExpression result = this.spyObj.createExpression();
        if (result == null)
        {
          exitMethodCall(this.logId, "createExpression()", "null");
          return null;
        }
        result = new SpyXQExpression(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createExpression()", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createExpression()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createExpression()", e);
        throw e;
      }
    }
    return this.spyObj.createExpression();
  }

  /**
   * staticContext is forwarded unchanged. A SpyXQStaticContext obtained earlier from
   * getStaticContext therefore reaches the delegate in its wrapped form.
   */
  public XQExpression createExpression(XQStaticContext staticContext)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(staticContext);
        enterMethodCall(this.logId, "createExpression(XQStaticContext staticContext)", "staticContext : " + arg1);
        XQExpression result = this.spyObj.createExpression(staticContext);
        if (result == null)
        {
          exitMethodCall(this.logId, "createExpression(XQStaticContext staticContext)", "null");
          return null;
        }
        result = new SpyXQExpression(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createExpression(XQStaticContext staticContext)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createExpression(XQStaticContext staticContext)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createExpression(XQStaticContext staticContext)", e);
        throw e;
      }
    }
    return this.spyObj.createExpression(staticContext);
  }

  /**
   * The item argument is rendered and forwarded as is. Only the item the delegate returns is
   * wrapped in SpyXQItem, so the argument and the result are distinct objects in the log.
   */
  public XQItem createItem(XQItem item)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(item);
        enterMethodCall(this.logId, "createItem(XQItem item)", "item : " + arg1);
        XQItem result = this.spyObj.createItem(item);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItem(XQItem item)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItem(XQItem item)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItem(XQItem item)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItem(XQItem item)", e);
        throw e;
      }
    }
    return this.spyObj.createItem(item);
  }

  /**
   * value and type are both rendered before the delegate parses the value. The entry record
   * therefore shows the lexical value and target type even when the conversion fails and the exit
   * record holds the XQException.
   */
  public XQItem createItemFromAtomicValue(String value, XQItemType type)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        String arg2 = toString(type);
        enterMethodCall(this.logId, "createItemFromAtomicValue(String value, XQItemType type)", new String[] { "value : " + arg1, 
          "type : " + arg2 });
        XQItem result = this.spyObj.createItemFromAtomicValue(value, type);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromAtomicValue(String value, XQItemType type)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromAtomicValue(String value, XQItemType type)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromAtomicValue(String value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromAtomicValue(String value, XQItemType type)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromAtomicValue(value, type);
  }

  /**
   * The boolean goes to the toString overload Java selects for it. The type argument, which may
   * itself be a SpyXQItemType from this connection, is rendered and forwarded unchanged.
   */
  public XQItem createItemFromBoolean(boolean value, XQItemType type)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        String arg2 = toString(type);
        enterMethodCall(this.logId, "createItemFromBoolean(boolean value, XQItemType type)", new String[] { "value : " + arg1, 
          "type : " + arg2 });
        XQItem result = this.spyObj.createItemFromBoolean(value, type);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromBoolean(boolean value, XQItemType type)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromBoolean(boolean value, XQItemType type)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromBoolean(boolean value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromBoolean(boolean value, XQItemType type)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromBoolean(value, type);
  }

  /**
   * Java resolves toString(value) to the most specific overload that accepts a byte, widening to a
   * larger numeric overload if there is no exact byte one. The delegate still receives the
   * original byte.
   */
  public XQItem createItemFromByte(byte value, XQItemType type)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        String arg2 = toString(type);
        enterMethodCall(this.logId, "createItemFromByte(byte value, XQItemType type)", new String[] { "value : " + arg1, 
          "type : " + arg2 });
        XQItem result = this.spyObj.createItemFromByte(value, type);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromByte(byte value, XQItemType type)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromByte(byte value, XQItemType type)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromByte(byte value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromByte(byte value, XQItemType type)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromByte(value, type);
  }

  /**
   * The stream is rendered and handed to the delegate unwrapped, unlike the Reader overload. Data
   * read from it is therefore not traced by this class, and it is consumed by the delegate alone.
   */
  public XQItem createItemFromDocument(InputStream value)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        enterMethodCall(this.logId, "createItemFromDocument(InputStream value)", "value : " + arg1);
        XQItem result = this.spyObj.createItemFromDocument(value);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromDocument(InputStream value)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromDocument(InputStream value)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromDocument(InputStream value)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromDocument(InputStream value)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromDocument(value);
  }

  /**
   * Only the character-stream overloads of this class insert a SpyReader between the caller's
   * input and the delegate.
   */
  public XQItem createItemFromDocument(Reader value)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        // The reader is rendered before it is wrapped, so the entry record describes the caller's
        // reader rather than the SpyReader.
        String arg1 = toString(value);
        // The wrapper is built inside the try, so a RuntimeException from the SpyReader
        // constructor is also logged as this call's exit. The SpyReader receives this connection
        // as its first argument.
        Reader arg1SpyReader = new SpyReader(this, value);
        enterMethodCall(this.logId, "createItemFromDocument(Reader value)", "value : " + arg1);
        // The delegate reads through the SpyReader, not the caller's reader, while logging is on.
        XQItem result = this.spyObj.createItemFromDocument(arg1SpyReader);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromDocument(Reader value)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromDocument(Reader value)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromDocument(Reader value)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromDocument(Reader value)", e);
        throw e;
      }
    }
    // With logging off the caller's own reader goes to the delegate and no SpyReader is created.
    return this.spyObj.createItemFromDocument(value);
  }

  /**
   * The Source is rendered and forwarded without wrapping; the delegate resolves it.
   */
  public XQItem createItemFromDocument(Source value)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        enterMethodCall(this.logId, "createItemFromDocument(Source value)", "value : " + arg1);
        XQItem result = this.spyObj.createItemFromDocument(value);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromDocument(Source value)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromDocument(Source value)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromDocument(Source value)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromDocument(Source value)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromDocument(value);
  }

  /**
   * The document text is rendered through toString for the entry record before the delegate parses
   * it. A parse failure therefore leaves an entry record carrying the input followed by an exit
   * record carrying the exception.
   */
  public XQItem createItemFromDocument(String value)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        enterMethodCall(this.logId, "createItemFromDocument(String value)", "value : " + arg1);
        XQItem result = this.spyObj.createItemFromDocument(value);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromDocument(String value)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromDocument(String value)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromDocument(String value)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromDocument(String value)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromDocument(value);
  }

  /**
   * The SAX reader is forwarded unwrapped, so the events it produces while the delegate consumes
   * it are not traced here.
   */
  public XQItem createItemFromDocument(XMLReader value)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        enterMethodCall(this.logId, "createItemFromDocument(XMLReader value)", "value : " + arg1);
        XQItem result = this.spyObj.createItemFromDocument(value);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromDocument(XMLReader value)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromDocument(XMLReader value)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromDocument(XMLReader value)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromDocument(XMLReader value)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromDocument(value);
  }

  /**
   * The StAX reader is rendered before the delegate advances it. Whatever toString reports
   * reflects the reader's state at entry, not after the document has been read.
   */
  public XQItem createItemFromDocument(XMLStreamReader value)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        enterMethodCall(this.logId, "createItemFromDocument(XMLStreamReader value)", "value : " + arg1);
        XQItem result = this.spyObj.createItemFromDocument(value);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromDocument(XMLStreamReader value)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromDocument(XMLStreamReader value)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromDocument(XMLStreamReader value)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromDocument(XMLStreamReader value)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromDocument(value);
  }

  /**
   * The double goes through the toString overload Java selects for it, so the entry record shows
   * the value as rendered there.
   */
  public XQItem createItemFromDouble(double value, XQItemType type)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        String arg2 = toString(type);
        enterMethodCall(this.logId, "createItemFromDouble(double value, XQItemType type)", new String[] { "value : " + arg1, 
          "type : " + arg2 });
        XQItem result = this.spyObj.createItemFromDouble(value, type);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromDouble(double value, XQItemType type)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromDouble(double value, XQItemType type)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromDouble(double value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromDouble(double value, XQItemType type)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromDouble(value, type);
  }

  /**
   * A float argument uses the most specific toString overload that accepts a float, widening to a
   * double overload if there is no exact float one.
   */
  public XQItem createItemFromFloat(float value, XQItemType type)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        String arg2 = toString(type);
        enterMethodCall(this.logId, "createItemFromFloat(float value, XQItemType type)", new String[] { "value : " + arg1, 
          "type : " + arg2 });
        XQItem result = this.spyObj.createItemFromFloat(value, type);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromFloat(float value, XQItemType type)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromFloat(float value, XQItemType type)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromFloat(float value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromFloat(float value, XQItemType type)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromFloat(value, type);
  }

  /**
   * The int value is rendered as a plain number through toString. Unlike basetype elsewhere, it is
   * a data value, not a type code.
   */
  public XQItem createItemFromInt(int value, XQItemType type)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        String arg2 = toString(type);
        enterMethodCall(this.logId, "createItemFromInt(int value, XQItemType type)", new String[] { "value : " + arg1, 
          "type : " + arg2 });
        XQItem result = this.spyObj.createItemFromInt(value, type);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromInt(int value, XQItemType type)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromInt(int value, XQItemType type)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromInt(int value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromInt(int value, XQItemType type)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromInt(value, type);
  }

  /**
   * The long is rendered through the toString overload for its type and forwarded unchanged, so no
   * narrowing happens in the wrapper.
   */
  public XQItem createItemFromLong(long value, XQItemType type)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        String arg2 = toString(type);
        enterMethodCall(this.logId, "createItemFromLong(long value, XQItemType type)", new String[] { "value : " + arg1, 
          "type : " + arg2 });
        XQItem result = this.spyObj.createItemFromLong(value, type);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromLong(long value, XQItemType type)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromLong(long value, XQItemType type)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromLong(long value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromLong(long value, XQItemType type)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromLong(value, type);
  }

  /**
   * The DOM node is rendered and forwarded as is. The delegate, not this wrapper, decides how the
   * node is copied or referenced in the new item.
   */
  public XQItem createItemFromNode(Node value, XQItemType type)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        String arg2 = toString(type);
        enterMethodCall(this.logId, "createItemFromNode(Node value, XQItemType type)", new String[] { "value : " + arg1, 
          "type : " + arg2 });
        XQItem result = this.spyObj.createItemFromNode(value, type);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromNode(Node value, XQItemType type)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromNode(Node value, XQItemType type)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromNode(Node value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromNode(Node value, XQItemType type)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromNode(value, type);
  }

  /**
   * value is declared as Object, so it is rendered through the toString overload that accepts an
   * Object whatever its runtime class. Overload choice is made at compile time from the declared
   * type.
   */
  public XQItem createItemFromObject(Object value, XQItemType type)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        String arg2 = toString(type);
        enterMethodCall(this.logId, "createItemFromObject(Object value, XQItemType type)", new String[] { "value : " + arg1, 
          "type : " + arg2 });
        XQItem result = this.spyObj.createItemFromObject(value, type);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromObject(Object value, XQItemType type)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromObject(Object value, XQItemType type)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromObject(Object value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromObject(Object value, XQItemType type)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromObject(value, type);
  }

  /**
   * A short is passed to the most specific matching toString overload, widening if no exact short
   * overload exists.
   */
  public XQItem createItemFromShort(short value, XQItemType type)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        String arg2 = toString(type);
        enterMethodCall(this.logId, "createItemFromShort(short value, XQItemType type)", new String[] { "value : " + arg1, 
          "type : " + arg2 });
        XQItem result = this.spyObj.createItemFromShort(value, type);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromShort(short value, XQItemType type)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromShort(short value, XQItemType type)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromShort(short value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromShort(short value, XQItemType type)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromShort(value, type);
  }

  /**
   * The string value and its target type are rendered before the delegate converts them. The entry
   * record thus holds the input even if the conversion to the requested type fails.
   */
  public XQItem createItemFromString(String value, XQItemType type)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(value);
        String arg2 = toString(type);
        enterMethodCall(this.logId, "createItemFromString(String value, XQItemType type)", new String[] { "value : " + arg1, 
          "type : " + arg2 });
        XQItem result = this.spyObj.createItemFromString(value, type);
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemFromString(String value, XQItemType type)", "null");
          return null;
        }
        result = new SpyXQItem(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemFromString(String value, XQItemType type)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemFromString(String value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemFromString(String value, XQItemType type)", e);
        throw e;
      }
    }
    return this.spyObj.createItemFromString(value, type);
  }

  /**
   * Same path as the other no-argument type factories. A non-null result is wrapped in
   * SpyXQItemType only while logging is on.
   */
  public XQItemType createItemType()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "createItemType()");
        XQItemType result = this.spyObj.createItemType();
        if (result == null)
        {
          exitMethodCall(this.logId, "createItemType()", "null");
          return null;
        }
        result = new SpyXQItemType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createItemType()", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createItemType()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createItemType()", e);
        throw e;
      }
    }
    return this.spyObj.createItemType();
  }

  /**
   * Returns the delegate's node type wrapped in SpyXQItemType when logging is on, or raw when it
   * is off; a null from the delegate is passed back as null.
   */
  public XQItemType createNodeType()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "createNodeType()");
        XQItemType result = this.spyObj.createNodeType();
        if (result == null)
        {
          exitMethodCall(this.logId, "createNodeType()", "null");
          return null;
        }
        result = new SpyXQItemType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createNodeType()", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createNodeType()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createNodeType()", e);
        throw e;
      }
    }
    return this.spyObj.createNodeType();
  }

  /**
   * piTarget is rendered with toString and forwarded unchanged. The delegate, not this wrapper,
   * handles a null target.
   */
  public XQItemType createProcessingInstructionType(String piTarget)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(piTarget);
        enterMethodCall(this.logId, "createProcessingInstructionType(String piTarget)", "piTarget : " + arg1);
        XQItemType result = this.spyObj.createProcessingInstructionType(piTarget);
        if (result == null)
        {
          exitMethodCall(this.logId, "createProcessingInstructionType(String piTarget)", "null");
          return null;
        }
        result = new SpyXQItemType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createProcessingInstructionType(String piTarget)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createProcessingInstructionType(String piTarget)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createProcessingInstructionType(String piTarget)", e);
        throw e;
      }
    }
    return this.spyObj.createProcessingInstructionType(piTarget);
  }

  /**
   * The raw Iterator is rendered before the delegate consumes it. This wrapper applies no
   * element-type check, so whatever the iterator yields reaches the delegate unchanged.
   */
  public XQSequence createSequence(Iterator i)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(i);
        enterMethodCall(this.logId, "createSequence(Iterator i)", "i : " + arg1);
        XQSequence result = this.spyObj.createSequence(i);
        if (result == null)
        {
          exitMethodCall(this.logId, "createSequence(Iterator i)", "null");
          return null;
        }
        result = new SpyXQSequence(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createSequence(Iterator i)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createSequence(Iterator i)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createSequence(Iterator i)", e);
        throw e;
      }
    }
    return this.spyObj.createSequence(i);
  }

  /**
   * The source sequence is forwarded as received. If it is itself a SpyXQSequence, the delegate
   * reads through that wrapper. Only the newly created sequence is wrapped here.
   */
  public XQSequence createSequence(XQSequence s)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(s);
        enterMethodCall(this.logId, "createSequence(XQSequence s)", "s : " + arg1);
        XQSequence result = this.spyObj.createSequence(s);
        if (result == null)
        {
          exitMethodCall(this.logId, "createSequence(XQSequence s)", "null");
          return null;
        }
        result = new SpyXQSequence(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createSequence(XQSequence s)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createSequence(XQSequence s)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createSequence(XQSequence s)", e);
        throw e;
      }
    }
    return this.spyObj.createSequence(s);
  }

  /**
   * occurence is an int code, so it is rendered through occurrenceAsString, while item goes
   * through toString. The result is wrapped in SpyXQSequenceType when non-null.
   */
  public XQSequenceType createSequenceType(XQItemType item, int occurence)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(item);
        String arg2 = occurrenceAsString(occurence);
        enterMethodCall(this.logId, "createSequenceType(XQItemType item, int occurence)", new String[] { "item : " + arg1, 
          "occurence : " + arg2 });
        XQSequenceType result = this.spyObj.createSequenceType(item, occurence);
        if (result == null)
        {
          exitMethodCall(this.logId, "createSequenceType(XQItemType item, int occurence)", "null");
          return null;
        }
        result = new SpyXQSequenceType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createSequenceType(XQItemType item, int occurence)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createSequenceType(XQItemType item, int occurence)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createSequenceType(XQItemType item, int occurence)", e);
        throw e;
      }
    }
    return this.spyObj.createSequenceType(item, occurence);
  }

  public XQItemType createTextType()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "createTextType()");
        XQItemType result = this.spyObj.createTextType();
        if (result == null)
        {
          exitMethodCall(this.logId, "createTextType()", "null");
          return null;
        }
        result = new SpyXQItemType(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "createTextType()", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "createTextType()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "createTextType()", e);
        throw e;
      }
    }
    return this.spyObj.createTextType();
  }

  /**
   * A primitive result needs no null check or wrapper. It is rendered for the exit record and
   * returned unchanged.
   */
  public boolean getAutoCommit()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "getAutoCommit()");
        boolean result = this.spyObj.getAutoCommit();
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "getAutoCommit()", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "getAutoCommit()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "getAutoCommit()", e);
        throw e;
      }
    }
    return this.spyObj.getAutoCommit();
  }

  /**
   * Metadata is wrapped in SpyXQMetaData while logging is on. Queries on the returned metadata are
   * therefore made on the wrapper, while the non-logging path hands back the delegate's object.
   */
  public XQMetaData getMetaData()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "getMetaData()");
        XQMetaData result = this.spyObj.getMetaData();
        if (result == null)
        {
          exitMethodCall(this.logId, "getMetaData()", "null");
          return null;
        }
        result = new SpyXQMetaData(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "getMetaData()", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "getMetaData()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "getMetaData()", e);
        throw e;
      }
    }
    return this.spyObj.getMetaData();
  }

  /**
   * String results are never wrapped and are returned as received, null included; toString renders
   * the value only for the exit record.
   */
  public String getMetaDataProperty(String key)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(key);
        enterMethodCall(this.logId, "getMetaDataProperty(String key)", "key : " + arg1);
        String result = this.spyObj.getMetaDataProperty(key);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "getMetaDataProperty(String key)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "getMetaDataProperty(String key)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "getMetaDataProperty(String key)", e);
        throw e;
      }
    }
    return this.spyObj.getMetaDataProperty(key);
  }

  /**
   * When logging is on, the returned context is a SpyXQStaticContext. Passing it back into
   * createExpression, prepareExpression or setStaticContext sends that wrapper on to the delegate,
   * since those methods forward their arguments unchanged.
   */
  public XQStaticContext getStaticContext()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "getStaticContext()");
        XQStaticContext result = this.spyObj.getStaticContext();
        if (result == null)
        {
          exitMethodCall(this.logId, "getStaticContext()", "null");
          return null;
        }
        result = new SpyXQStaticContext(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "getStaticContext()", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "getStaticContext()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "getStaticContext()", e);
        throw e;
      }
    }
    return this.spyObj.getStaticContext();
  }

  /**
   * The array is returned as the same reference the delegate produced, without copying. Rendering
   * it for the exit record uses whichever toString overload best matches String[].
   */
  public String[] getSupportedMetaDataPropertyNames()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "getSupportedMetaDataPropertyNames()");
        String[] result = this.spyObj.getSupportedMetaDataPropertyNames();
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "getSupportedMetaDataPropertyNames()", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "getSupportedMetaDataPropertyNames()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "getSupportedMetaDataPropertyNames()", e);
        throw e;
      }
    }
    return this.spyObj.getSupportedMetaDataPropertyNames();
  }

  /**
   * Unlike the object factories, the warning is neither null-checked nor wrapped. The delegate's
   * XQWarning is returned directly in both paths, and the exit record renders it even when it is
   * null.
   */
  public XQWarning getWarnings()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "getWarnings()");
        XQWarning result = this.spyObj.getWarnings();
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "getWarnings()", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "getWarnings()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "getWarnings()", e);
        throw e;
      }
    }
    return this.spyObj.getWarnings();
  }

  /**
   * isClosed declares no checked exception, so only RuntimeException needs catching on the logging
   * path. The flag comes entirely from the delegate.
   */
  public boolean isClosed()
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "isClosed()");
        boolean result = this.spyObj.isClosed();
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "isClosed()", resultAsString);
        return result;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "isClosed()", e);
        throw e;
      }
    }
    return this.spyObj.isClosed();
  }

  /**
   * The query stream is rendered and passed on unwrapped. The Reader overloads are the only
   * prepareExpression forms that insert a SpyReader.
   */
  public XQPreparedExpression prepareExpression(InputStream xquery)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(xquery);
        enterMethodCall(this.logId, "prepareExpression(InputStream xquery)", "xquery : " + arg1);
        XQPreparedExpression result = this.spyObj.prepareExpression(xquery);
        if (result == null)
        {
          exitMethodCall(this.logId, "prepareExpression(InputStream xquery)", "null");
          return null;
        }
        result = new SpyXQPreparedExpression(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "prepareExpression(InputStream xquery)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "prepareExpression(InputStream xquery)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "prepareExpression(InputStream xquery)", e);
        throw e;
      }
    }
    return this.spyObj.prepareExpression(xquery);
  }

  /**
   * Both arguments are rendered in parameter order into the entry array, and both are forwarded
   * unchanged to the delegate's two-argument prepareExpression.
   */
  public XQPreparedExpression prepareExpression(InputStream xquery, XQStaticContext staticContext)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(xquery);
        String arg2 = toString(staticContext);
        enterMethodCall(this.logId, "prepareExpression(InputStream xquery, XQStaticContext staticContext)", 
          new String[] { "xquery : " + arg1, 
          "staticContext : " + arg2 });
        XQPreparedExpression result = this.spyObj.prepareExpression(xquery, staticContext);
        if (result == null)
        {
          exitMethodCall(this.logId, "prepareExpression(InputStream xquery, XQStaticContext staticContext)", "null");
          return null;
        }
        result = new SpyXQPreparedExpression(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "prepareExpression(InputStream xquery, XQStaticContext staticContext)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "prepareExpression(InputStream xquery, XQStaticContext staticContext)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "prepareExpression(InputStream xquery, XQStaticContext staticContext)", e);
        throw e;
      }
    }
    return this.spyObj.prepareExpression(xquery, staticContext);
  }

  /**
   * Uses the same reader handling as createItemFromDocument(Reader). The reader is rendered first,
   * then wrapped in a SpyReader that the delegate reads while logging is on.
   */
  public XQPreparedExpression prepareExpression(Reader xquery)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(xquery);
        // Created inside the try, before the entry record, so a failure here is still logged as
        // this call's exit.
        Reader arg1SpyReader = new SpyReader(this, xquery);
        enterMethodCall(this.logId, "prepareExpression(Reader xquery)", "xquery : " + arg1);
        XQPreparedExpression result = this.spyObj.prepareExpression(arg1SpyReader);
        if (result == null)
        {
          exitMethodCall(this.logId, "prepareExpression(Reader xquery)", "null");
          return null;
        }
        result = new SpyXQPreparedExpression(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "prepareExpression(Reader xquery)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "prepareExpression(Reader xquery)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "prepareExpression(Reader xquery)", e);
        throw e;
      }
    }
    // With logging off, the caller's reader is passed straight to the delegate.
    return this.spyObj.prepareExpression(xquery);
  }

  /**
   * Both arguments are rendered before the reader is wrapped, so the entry record describes the
   * caller's reader. Only the reader is replaced by a SpyReader; staticContext is forwarded
   * unchanged.
   */
  public XQPreparedExpression prepareExpression(Reader xquery, XQStaticContext staticContext)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(xquery);
        String arg2 = toString(staticContext);
        Reader arg1SpyReader = new SpyReader(this, xquery);
        enterMethodCall(this.logId, "prepareExpression(Reader xquery, XQStaticContext staticContext)", new String[] { "xquery : " + arg1, 
          "staticContext : " + arg2 });
        XQPreparedExpression result = this.spyObj.prepareExpression(arg1SpyReader, staticContext);
        if (result == null)
        {
          exitMethodCall(this.logId, "prepareExpression(Reader xquery, XQStaticContext staticContext)", "null");
          return null;
        }
        result = new SpyXQPreparedExpression(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "prepareExpression(Reader xquery, XQStaticContext staticContext)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "prepareExpression(Reader xquery, XQStaticContext staticContext)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "prepareExpression(Reader xquery, XQStaticContext staticContext)", e);
        throw e;
      }
    }
    // The non-logging path forwards both original arguments, so no SpyReader is involved.
    return this.spyObj.prepareExpression(xquery, staticContext);
  }

  /**
   * The query text is rendered into the entry record before preparation. A query that fails to
   * compile therefore still appears in the log, followed by an exit record carrying its
   * XQException.
   */
  public XQPreparedExpression prepareExpression(String xquery)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(xquery);
        enterMethodCall(this.logId, "prepareExpression(String xquery)", "xquery : " + arg1);
        XQPreparedExpression result = this.spyObj.prepareExpression(xquery);
        if (result == null)
        {
          exitMethodCall(this.logId, "prepareExpression(String xquery)", "null");
          return null;
        }
        result = new SpyXQPreparedExpression(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "prepareExpression(String xquery)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "prepareExpression(String xquery)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "prepareExpression(String xquery)", e);
        throw e;
      }
    }
    return this.spyObj.prepareExpression(xquery);
  }

  /**
   * The text and the context are rendered in parameter order; a prepared result is wrapped in
   * SpyXQPreparedExpression when non-null.
   */
  public XQPreparedExpression prepareExpression(String xquery, XQStaticContext staticContext)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(xquery);
        String arg2 = toString(staticContext);
        enterMethodCall(this.logId, "prepareExpression(String xquery, XQStaticContext staticContext)", new String[] { "xquery : " + arg1, 
          "staticContext : " + arg2 });
        XQPreparedExpression result = this.spyObj.prepareExpression(xquery, staticContext);
        if (result == null)
        {
          exitMethodCall(this.logId, "prepareExpression(String xquery, XQStaticContext staticContext)", "null");
          return null;
        }
        result = new SpyXQPreparedExpression(this, result);
        String resultAsString = toString(result);
        exitMethodCall(this.logId, "prepareExpression(String xquery, XQStaticContext staticContext)", resultAsString);
        return result;
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "prepareExpression(String xquery, XQStaticContext staticContext)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "prepareExpression(String xquery, XQStaticContext staticContext)", e);
        throw e;
      }
    }
    return this.spyObj.prepareExpression(xquery, staticContext);
  }

  /**
   * Forwards the rollback. Like commit, it leaves a null-result exit record on success and the
   * delegate's exception on failure.
   */
  public void rollback()
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        enterMethodCall(this.logId, "rollback()");
        this.spyObj.rollback();
        String result = null;
        exitMethodCall(this.logId, "rollback()", result);
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "rollback()", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "rollback()", e);
        throw e;
      }
    }
    else
    {
      this.spyObj.rollback();
    }
  }

  /**
   * The new flag is rendered into the entry record before the delegate applies it. A later
   * getAutoCommit reports the delegate's value, since the wrapper stores none.
   */
  public void setAutoCommit(boolean autoCommit)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(autoCommit);
        enterMethodCall(this.logId, "setAutoCommit(boolean autoCommit)", "autoCommit : " + arg1);
        this.spyObj.setAutoCommit(autoCommit);
        String result = null;
        exitMethodCall(this.logId, "setAutoCommit(boolean autoCommit)", result);
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "setAutoCommit(boolean autoCommit)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "setAutoCommit(boolean autoCommit)", e);
        throw e;
      }
    }
    else
    {
      this.spyObj.setAutoCommit(autoCommit);
    }
  }

  /**
   * The context is forwarded unchanged. If it is a SpyXQStaticContext from getStaticContext, the
   * delegate receives the wrapper, not the underlying context.
   */
  public void setStaticContext(XQStaticContext staticContext)
    throws XQException
  {
    if (isLoggable())
    {
      try
      {
        String arg1 = toString(staticContext);
        enterMethodCall(this.logId, "setStaticContext(XQStaticContext staticContext)", "staticContext : " + arg1);
        this.spyObj.setStaticContext(staticContext);
        String result = null;
        exitMethodCall(this.logId, "setStaticContext(XQStaticContext staticContext)", result);
      }
      catch (XQException e)
      {
        exitMethodCall(this.logId, "setStaticContext(XQStaticContext staticContext)", e);
        throw e;
      }
      catch (RuntimeException e)
      {
        exitMethodCall(this.logId, "setStaticContext(XQStaticContext staticContext)", e);
        throw e;
      }
    }
    else
    {
      this.spyObj.setStaticContext(staticContext);
    }
  }

  /**
   * Public constructor for a top-level spy identified by a label instead of a parent Logger. Java
   * runs super(label), then the logId initializer that takes the next sequence number, then stores
   * the delegate, so a connection built here is numbered in the same sequence as those built with
   * a parent.
   */
  public SpyXQConnection(XQConnection xqconn, String label) throws XQException {

    super(label);
	this.spyObj = xqconn;
  }

  // ExtEmbeddedConnection methods

  public synchronized void unlock(String field) {
	((ExtEmbeddedConnection)spyObj).unlock(field);
  }

  // ExtPooledConnection methods

  public synchronized void setConnectionPooled(boolean pooled) {
	((ExtPooledConnection)spyObj).setConnectionPooled(pooled);
  }

  /**
   * Like unlock and setConnectionPooled above it, this casts spyObj to an extension interface on
   * every call. A delegate that does not implement that interface therefore fails with
   * ClassCastException when the method is called, not when the spy is built. None of the three
   * writes entry or exit records, whatever isLoggable returns, and all three are synchronized on
   * this wrapper while the XQConnection methods are not.
   */
  public synchronized void closeUnconditionally() throws XQException {
	((ExtPooledConnection)spyObj).closeUnconditionally();
  }

  /**
   * Returns the same label used by every entry and exit record, so any rendering of this
   * connection, for example when it appears as an argument in another object's log, can be matched
   * to its own records. Declaring it final keeps that label from being changed by a subclass.
   */
  public final String toString()
  {
    return this.logId;
  }
}
