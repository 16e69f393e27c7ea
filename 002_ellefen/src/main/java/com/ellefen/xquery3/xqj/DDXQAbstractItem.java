package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.mediator.conversion.ItemConverterFactory;
import com.ellefen.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.TinyTreeModelFactory;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.serialize.Serializer;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItemType;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Base for an XQJ item that wraps one internal Item. Every public accessor checks for closure
 * first and translates an XQueryException into an XQException using the execution context.
 */
abstract class DDXQAbstractItem extends AbstractContext
{
  private Item                    _item;    //the internal representation
  private DDXQItemType    _type;    // item type
  private ObjectModelFactory      _omFactory;
  /**
   * The converter factory is shared by all the typed getters and by stream-reader creation.
   */
  ItemConverterFactory            _cf = (ItemConverterFactory) ItemConverterFactory.getInstance();

  static Class class$com$ellefen$xquery3$xqj$DDXQAbstractItem;


  /**
     * Creates new DDXQAbstractItem
     */
  DDXQAbstractItem(DDXQResultSequence expression, Object item) 
  {
    super(expression);
    // These assertions run only when assertions are enabled. Without them, a non-Item argument
    // fails at the cast below with ClassCastException, and a null argument is stored as is.
    assert item!=null;
    assert item instanceof Item;
    _item = (Item)item;
    // The type stays null until initializeType is first called, so every reader of _type must call
    // initializeType first.
    _type = null;   // still need to initialize the type
  }

  //----------------------------------------------
  //--------- XQAbstractItem interface Methods -------------
  //----------------------------------------------

  /**
     * Closes this item and releases any resources associated with it. 
     *
     * @throws XQException if there is an error closing the object
     */
  public void close() throws XQException
  {
    doClose();
  }

  /**
     * Returns this item as a double, using the semantics defined by XPath 2.0 for
     * converting a sequence of a single item to double.
     * 
     * @return double.
     * @throws XQException - item is not atomic or castable to a double
     */
  public double getDouble() throws XQException
  {
    checkClosed();
    try
      {
        // The converter result is cast to Double, so the double converter must return that wrapper
        // type. Any XQueryException is translated with the execution context, the same pattern
        // every getter below uses.
        return ((Double)_cf.getDoubleConverter().convert(getOMFactory(), _item)).doubleValue();
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }
  
  /**
     * Returns a data model item as an int, using the semantics defined by XPath 2.0
     * for converting a sequence of a single item to int. The inbound processing 
     * required for this method depends on the content of the data model instance.
     * The database_value(in) within an external function depends on the value of 
     * the data model instance.
     * 
     * @return int.
     * @throws XQException - item is not atomic or castable to an int
     */
  public int getInt() throws XQException
  {
    checkClosed();
    try
      {
        return ((Integer)_cf.getIntegerConverter().convert(getOMFactory(), _item)).intValue();
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }

  /**
     * Returns this item as a boolean, using the semantics defined by XPath 2.0 for 
     * converting a sequence of a single item to boolean. The inbound processing 
     * required for this method depends on the content of the data model item. The 
     * database_value(in) within an external function depends on the value of the 
     * data model item.
     *
     * @return boolean
     * @throws XQException - item is not atomic or castable to a boolean
     */
  public boolean getBoolean() throws XQException
  {
    checkClosed();
    try
      {
        return  ((Boolean)_cf.getBooleanConverter().convert(getOMFactory(), _item)).booleanValue();
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }

  /**
     * Returns this item as a byte, using the semantics defined by XPath 2.0 for 
     * converting a sequence of a single item to byte.
     * 
     * @return byte.
     * @throws XQException - item is not atomic or castable to a byte
     */
  public byte getByte() throws XQException
  {
    checkClosed();
    try 
      {
        return ((Byte)_cf.getByteConverter().convert(getOMFactory(), _item)).byteValue();
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }

   
  /**
     * Returns this item as a float, using the semantics defined by XPath 2.0 for 
     * converting a sequence of a single item to float. The inbound processing required
     * for this method depends on the content of the data model item. The 
     * database_value(in) within an external function depends on the value of the data
     * model item.
     * 
     * @return float.
     * @throws XQException - item is not atomic or castable to a float
     */
  public float getFloat() throws XQException
  {
    checkClosed();
    try 
      {
        return ((Float)_cf.getFloatConverter().convert(getOMFactory(), _item)).floatValue();
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }

  /**
     * Returns this item as a short, using the semantics defined by XPath 2.0 for 
     * converting a sequence of a single item to short. 
     * 
     * @return short.
     * @throws XQException - item is not atomic or castable to a short
     */           
  public short getShort() throws XQException
  {
    checkClosed();
    try 
      {
        return ((Short)_cf.getShortConverter().convert(getOMFactory(), _item)).shortValue();
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }
   
  /**
     * Returns the inferred type of this item. 
     * 
     * @return XQItemType.
     */
  public XQItemType getItemType() throws XQException
  {
    checkClosed();
    initializeType();
    return _type;
  }
     
  /**
     * Returns this item as a long, using the semantics defined by XPath 2.0 for 
     * converting a sequence of a single item to long. 
     * 
     * @return long.
     * @throws XQException - item is not atomic or castable to a long
     */
  public long getLong() throws XQException
  {
    checkClosed();
    try 
      {
        return ((Long)_cf.getLongConverter().convert(getOMFactory(), _item)).longValue();
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  } // getLong()
    
  /**
     * Returns this item as a String, using the semantics defined by XPath 2.0 for 
     * converting a sequence of a single item to an atomic value. The inbound processing
     * required for this method depends on the content of the data model item. The 
     * database_value(in) within an external function depends on the value of the data
     * model item. 
     * 
     * @return the item as an atomic value
     * @throws XQException if the conversion fails
     */
  public String getAtomicValue() throws XQException
  {
    checkClosed();
    try
      {
        return (String) _cf.getAtomicValueConverter().convert(getOMFactory(), _item);
      }
    catch (XQueryException e)
      {
        throw Util.createXQException(e, getExecutionContext());
      }
  } // getAtomicValue()
    

  /**
     * Returns the node value of this item as an XML node. 
     * The inbound processing required for this method depends on the content of 
     * the data model item. The database_value(in) within an external function depends 
     * on the value of the data model item.
     *    
     * @return Node.
     * @throws XQException if the item is not a node
     */
  public Node getNode() throws XQException
  {
    checkClosed();
    try 
      {
        XQueryStreamReader reader = getXQueryStreamReader();
        // Each call builds a new DOM node from a new stream reader over the same internal item.
        return new XQueryStreamReaderToDOMNode().parse(reader);
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }
    
    
  /**
     * Returns the URI associated with an item. Always fails with error code "XQJ0019".
     * 
     * @return URI
     * @throws XQException always
     */
  public URI getNodeUri() throws XQException
  {
    checkClosed();
    // The closed check runs first, so a closed item reports that it is closed rather than XQJ0019.
    throw Util.createXQException("XQJ0019");
  } // getNodeUri()
    
    
  /**
     * Returns this item as an Object based on the mapping defined in the specification 
     * -- section 5 Data Model Mapping between XQuery and JavaTM.
     * 
     * @return Object
     * @throws XQException if: no Java Type mapping exists that corresponds to the XDM type of this item
     */
  public Object getObject() throws XQException 
  {
    checkClosed();
    try 
      {
        // The Java type returned depends on the converter's mapping for the item's XDM type.
        return _cf.getObjectConverter().convert(getOMFactory(), _item);
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }
    
  /**
     * Returns this data model item as a String according to the serialization 
     * parameters. This should be equivalent to the result of writeItem(), using same 
     * serialization parameters, except that the output is returned as a String. The 
     * inbound processing required for this method depends on the content of the data 
     * model instance. The database_value(in) within an external function depends on 
     * the value of the data model instance. 
     *
     * @param properties the serialization parameters (null to use default serialization parameters)
     * @return the data model item as a String
     * @throws XQException if serializing the data model item fails
     */
  public String getItemAsString( Properties properties) throws XQException 
  {
    checkClosed();
    try
      {                    
        // This uses the same serializer and parameter handling as writeItem, but returns the
        // output as a String. A null properties argument is passed to getSerializationParameters
        // for the subclass to resolve.
        return Serializer.serialize(getXQueryStreamReader(), getSerializationParameters(properties));
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }
    
  /**
     * Returns event stream onto this item. Interface javax.xml.stream.XMLStreamReader 
     * is a pull-style XML parser. The inbound processing required for this method 
     * depends on the content of the data model instance. The database_value(in) within
     * an external function depends on the value of the data model instance. 
     * 
     * @return XMLStreamReader
     * @throws XQException if - fails to construct an XMLStreamReader on this XQItem
     */
  public XMLStreamReader getItemAsStream() throws XQException
  {
    checkClosed();
    try 
      {
        // The wrapper is given this item as well as the reader.
        return new XQueryStreamReaderToXMLStreamReader(getXQueryStreamReader(),this);
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }

  public boolean instanceOf(XQItemType type) throws XQException 
  {
    checkClosed();
    Util.checkNullParam(type);
    initializeType();
    // The item's own type is initialized before it is matched against the requested type. A null
    // type is rejected first by checkNullParam.
    return _type.match(type);
  }
    

  /**
     * Serializes this data model item to stream according to the serialization parameters.  
     * Side effects: the item is fully consumed. The inbound processing 
     * required for this method depends on the content of the data model instance. The 
     * database_value(in) within an external function depends on the value of the data 
     * model instance. 
     * 
     * @param stream writes to the OutputStream without closing it
     * @param properties serialization parameters (null to use default serialization parameters)
     * @throws XQException if
     *   <ul>
     *      <li>writing to the OutputStream fails</li>
     *      <li>serialization fails</li>
     *   </ul> 
     */
  public void writeItem(OutputStream stream,Properties properties) throws XQException
  {
    try
      {
        // Unlike the getters, the closed check and null check run inside the try, and only
        // XQueryException is translated. The stream is written but not closed here.
        checkClosed();
        Util.checkNullParam(stream);
        Serializer.serialize(getXQueryStreamReader(),stream,getSerializationParameters(properties));
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }

  /**
     * Serializes this data model item to the Writer according to serialization parameters. 
     * Side effects: the item is fully consumed. The inbound processing required for 
     * this method depends on the content of the data model instance. The database_value(in)
     * within an external function depends on the value of the data model instance. 
     * 
     * @param writer 
     * @param properties 
     * @throws XQException if 
     *   <ul>
     *       <li> writing to the Writer fails </li>
     *       <li> serialization fails </li>
     *   </ul>
     */
  public void writeItem(Writer writer, Properties properties) throws XQException
  {
    try
      {
        checkClosed();
        Util.checkNullParam(writer);
        Serializer.serialize(getXQueryStreamReader(),writer,getSerializationParameters(properties));
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }


  /**
     * Methods to parse items have 2 styles: push and pull:
     * The writeItemToSAX() is push style interface for consideration based on Simple 
     * API for XML (SAX2.0). Side effects: the item is fully consumed. The inbound processing required for this method depends on the content of the data model item. 
     * The database_value(in) within an external function depends on the value of 
     * the data model item 
     * 
     * @param contentHandler an instance of org.xml.sax.ContentHandler
     * @throws XQException
     */
  public void writeItemToSAX(ContentHandler contentHandler) throws XQException
  {
    checkClosed();
    Util.checkNullParam(contentHandler);

    // Lexical events such as comments and CDATA are passed on only when the content handler also
    // implements LexicalHandler. Otherwise null is passed.
    LexicalHandler lexicalHandler = null;
    if (contentHandler instanceof LexicalHandler) {
      lexicalHandler = (LexicalHandler)contentHandler;
    }

    XQueryStreamReader reader;
    try
      {
        reader = getXQueryStreamReader();
      }
    catch (XQueryException e)
      {
        throw Util.createXQException(e, getExecutionContext());
      }
    // Only the XQueryException from creating the reader is translated above. Exceptions from this
    // write call are not wrapped here.
    XQueryStreamReaderToSAX.write(reader, contentHandler, lexicalHandler);
  }

  /**
     * Writes this item to the given Result.
     * 
     * @param result the target of this item for serialization
     * @throws XQException if serialization fails 
     */
  public void writeItemToResult( Result result) throws XQException 
  {
    checkClosed();
    Util.checkNullParam(result);
    try
      {
        // No caller properties exist on this path, so the default serialization parameters are
        // requested with null.
        DDXQDataFactory.writeXQueryStreamReaderToResult(getExecutionContext(), result, getXQueryStreamReader(), getSerializationParameters(null));
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }

  public  String toString()
  {
    try
      {
        // Builds the type plus the serialized value. Any failure, such as a closed item or a
        // serialization error, makes this return the exception message instead of throwing, and
        // that message may be null.
        return new StringBuffer("XQItem of type ").append(getItemType().toString()).append("\n").append("Value:\n").append(getItemAsString(null)).toString();
      } catch (Exception xe)
        {
          return xe.getMessage();
        }
  }


  //----------------------------------------------
  //--------- package private methods -----------
  //----------------------------------------------

  Item getInternalItem()
  {
    return _item;
  }

  /**
     * Creates the type for this item, if it's not already initialized
     */
  synchronized void initializeType() throws XQException
  {
    // The type is computed once and then reused. Because the method is synchronized, concurrent
    // callers of getItemType or instanceOf cannot see a half-set type.
    if (_type==null)
      _type = DDXQItemType.createDDXQItemType(_item);
  }

  XQueryStreamReader getXQueryStreamReader() throws XQueryException, XQException
  {
    // Each call converts the item afresh, so every serialize, parse or stream call gets its own
    // reader.
    return (XQueryStreamReader)_cf.getXQueryStreamReaderConverter().convert(getOMFactory(), _item);
  }

  //----------------------------------------------
  //--------- abstract methods
  //---------------------------------------------
  protected abstract Properties getSerializationParameters(Properties properties);

  /**
     * Lazily obtains the object model factory, from the execution context if there is one,
     * otherwise a new tiny tree factory.
     */
  private ObjectModelFactory getOMFactory() throws XQException
  {
    try
      {
        // The factory is cached, so every conversion after the first one uses the same object
        // model factory.
        if(_omFactory!=null)
          return _omFactory;
        // The execution context is found two levels up: the parent (the result sequence) and then
        // its parent, cast to DDXQAbstractExpression. When there is no parent, or no execution
        // context, a standalone tiny tree factory is built instead.
        if(getParentContext()!=null && ((DDXQAbstractExpression)getParentContext().getParentContext())._executionContext!=null)
          _omFactory = ((DDXQAbstractExpression)getParentContext().getParentContext())._executionContext.getDefaultObjectModelFactory();
        else
          {
            Configuration configuration = TinyTreeModelFactory.MakeConfiguration(false);
            _omFactory = new TinyTreeModelFactory(
                                                  20, new Controller(configuration));
          }
        return _omFactory;
      } catch (XQueryException e)
        {
          throw Util.createXQException(e, getExecutionContext());
        }
  }



  /**
     * Returns the Class represented by the parameter.
     *
     * @param className the name of the Class (such as "java.lang.String")
     * @return the Class
     * @throws NoClassDefFoundError if no class corresponding to the 
     *           <code>String</code> is found.
     */
  static Class classForName(String className)
  {
    try
      {
        try
          {
            return Class.forName(className);
          }
        catch (ClassNotFoundException e)
          {
            // A missing class becomes an unchecked NoClassDefFoundError, with the original
            // ClassNotFoundException kept as its cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
          }
      }
    catch (Throwable ex)
      {
        // Every Throwable from the inner block, including the NoClassDefFoundError built below, is
        // rethrown as is, so this method needs no throws clause.
        throw rethrow(ex);
      }
  }


  /**
   * Generic sneaky rethrow: the cast to T is erased at run time, so any Throwable, checked or not,
   * leaves unchanged while the compiler sees no checked exception. The RuntimeException return
   * type lets callers write "throw rethrow(ex)", which keeps the compiler's reachability checks
   * satisfied although this method never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T
  {
    throw (T)ex;
  }

}
