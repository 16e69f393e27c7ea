/*
 * Turns values returned from Java methods into XQuery values, either as one atomic Value from
 * convert or as a whole sequence from convertToSequenceIterator. The static getters hand out
 * shared instances for converters that have no fields. The node and array converters are built
 * fresh on each request: the node converter carries an execution context and projection identifier
 * into the SourceSequence it creates, and the array converter applies a wrapped component
 * converter to each non-null element. Converters that override convertToSequenceIterator drop null
 * entries, count what remains and reject more than one item when the occurence code is 0 or 1. The
 * array converter also rejects an absent or all-null result when the code is 0 or 2.
 */
package com.ellefen.xquery.mediator.conversion;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.SourceSequence;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.EmptyIterator;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.value.AnyURIValue;
import com.ellefen.xquery.saxon.value.Base64BinaryValue;
import com.ellefen.xquery.saxon.value.BigIntegerValue;
import com.ellefen.xquery.saxon.value.BooleanValue;
import com.ellefen.xquery.saxon.value.DecimalValue;
import com.ellefen.xquery.saxon.value.DoubleValue;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.FloatValue;
import com.ellefen.xquery.saxon.value.HexBinaryValue;
import com.ellefen.xquery.saxon.value.Int64Value;
import com.ellefen.xquery.saxon.value.ObjectValue;
import com.ellefen.xquery.saxon.value.QNameValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Node;

/* 
 * Concrete subclasses of JavaConverter convert native java values to 
 * XQuery values.
 */
public class JavaConverterFactory
{
  public static JavaConverter getVoidConverter()
  {
    return VoidConverter.getInstance();
  }
 
  /**
   * The node converter's getInstance builds a new object on every call, so fields set on one
   * returned converter are never seen by another.
   */
  public static JavaConverter getNodeConverter()
  {
    return NodeConverter.getInstance();
  }

  public static JavaConverter getStringConverter()
  {
    return StringConverter.getInstance();
  }
  
  public static JavaConverter getBooleanConverter()
  {
    return BooleanConverter.getInstance();
  }

  public static JavaConverter getDecimalConverter()
  {
    return DecimalConverter.getInstance();
  }
  
  public static JavaConverter getFloatConverter()
  {
    return FloatConverter.getInstance();
  }

  public static JavaConverter getDoubleConverter()
  {
    return DoubleConverter.getInstance();
  }

  public static JavaConverter getIntegerConverter()
  {
    return IntegerConverter.getInstance();
  }

  public static JavaConverter getLongConverter()
  {
    return LongConverter.getInstance();  
  }

  public static JavaConverter getIntConverter()
  {
    return IntConverter.getInstance();  
  }

  public static JavaConverter getShortConverter()
  {
    return ShortConverter.getInstance();  
  }

  public static JavaConverter getByteConverter()
  {
    return ByteConverter.getInstance();
  }

  public static JavaConverter getBase64BinaryConverter()
  {
    return Base64BinaryConverter.getInstance();  
  }

  public static JavaConverter getHexBinaryConverter()
  {
    return HexBinaryConverter.getInstance();
  }

  public static JavaConverter getQNameConverter()
  {
    return QNameConverter.getInstance();  
  }

  public static JavaConverter getAnyURIConverter()
  {
    return AnyURIConverter.getInstance();  
  }

  /**
   * A new ArrayConverter is built on each call because it binds the given component converter. For
   * example, passing getIntConverter() makes an int[] result become a sequence of values tagged
   * INT, one per element.
   */
  public static JavaConverter getArrayConverter(JavaConverter componentConverter)
  {
    return new ArrayConverter(componentConverter);
  }

  public static JavaConverter getJavaObjectConverter()
  {
    return JavaObjectConverter.getInstance();
  }

  
  // Converts a java "void" result to the empty sequence
  private static class VoidConverter extends JavaConverter
  {
    /**
     * A converter with no fields is created once here and shared by every caller, since converting
     * keeps no state between calls.
     */
    private static VoidConverter instance = new VoidConverter();
    
    public static JavaConverter getInstance()
    {
      return instance;
    }
    
    /**
     * The sequence override below returns the empty iterator without looking at javaObject, so
     * this method is not used for void results. The assert flags an unexpected call when
     * assertions are enabled, and the exception stops it when they are not.
     */
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
      throws XPathException
    {
      // A value is never returned for a void method; this method will never
      // be called.
      assert false;
      throw new XPathException((String) null);
    }

    // This method is overridden to support converting to the empty sequence
    public SequenceIterator convertToSequenceIterator(Object javaObject,
      ObjectModelFactory objectModelFactory, XPathContext xpathContext,
      OccurenceContext occurenceContext) throws XPathException
    {
      // return an iterator for the empty sequence
      return EmptyIterator.getInstance();
    }
  }
  
  // Converts a x-tuple node result to its main-memory node representation
  // NOTE: A java array of nodes will normalize to 0, 1 or multiple nodes
  private static class NodeConverter extends JavaConverter
  {
    /**
     * Both fields are passed unchanged to every SourceSequence this converter builds, and they
     * stay null unless the setters run before conversion.
     */
    protected String projectionIdentifier;
    protected ExecutionContext executionContext;

    /**
     * Unlike the other scalar getters, this one returns a new object each time, because the two
     * fields above hold per-use state that must not leak between callers.
     */
    public static JavaConverter getInstance()
    {
      return new NodeConverter();
    }
    

    public void setExecutionContext(ExecutionContext executionContext)
    {
       this.executionContext = executionContext;
    }
    
    
    public void setProjectionIdentifier(String projectionIdentifier)
    {
      this.projectionIdentifier = projectionIdentifier;
    }
    
    public SequenceIterator convertToSequenceIterator(Object javaObject,
      ObjectModelFactory objectModelFactory, XPathContext xpathContext,
      OccurenceContext occurenceContext)
      throws XQueryException
    {
      // A null result goes to the base class before any type test, so the instanceof chain below
      // never sees null.
      if (javaObject == null)
        return super.convertToSequenceIterator(javaObject,
          objectModelFactory, xpathContext, occurenceContext);
        
      Collection domSources = null;
      int count = -1;
      
      // A single Source is used as it is. Only raw Node values are wrapped in DOMSource, in the
      // Node[] branch and the final branch.
      if (javaObject instanceof Source)
      {
        domSources = Collections.singleton(javaObject);
        count = 1;
      }
      else if (javaObject instanceof Source[])
      {
        Source[] sourceArray = ((Source[])javaObject);
        List sourceList = new ArrayList();
        
        // Null entries are dropped so that count reflects only real sources. For example, {s1,
        // null, s2} gives a count of 2.
        for (int i = 0; i < sourceArray.length; i++)
        {
          if (sourceArray[i] != null)
            sourceList.add(sourceArray[i]);
        }
        
        domSources = sourceList;
        count = sourceList.size();
      }
      else if (javaObject instanceof Node[])
      {
        Node[] nodeArray = ((Node[])javaObject);
        List domList = new ArrayList();
        
        // Each non-null node is wrapped in its own DOMSource, so {n1, null} yields one source and
        // a count of 1.
        for (int i = 0; i < nodeArray.length; i++)
        {
          if (nodeArray[i] != null)
            domList.add(new DOMSource(nodeArray[i]));
        }

        domSources = domList;
        count = domList.size();
      }
      else
      {
        // Wrap single node in a collection
        domSources = Collections.singleton(new DOMSource((Node)javaObject));
        // Any result that is not a Source, Source[] or Node[] reaches the Node cast above, so for
        // example a String result raises ClassCastException there.
        count = 1;
      }
      
      // All cases should be handled above
      assert domSources != null;
      assert count != -1;
      
      // An empty array, or one whose entries were all null, is treated exactly like a null result.
      // The method re-enters with null, which takes the base-class path at the top.
      if (count == 0)
      {
    	  return this.convertToSequenceIterator(null, objectModelFactory,
    			xpathContext, occurenceContext);
      }
    
      // Several nodes are rejected when the occurence code is 0 or 1. For example, a Node[]
      // holding two non-null nodes with code 1 throws the more-than-one exception naming typeName
      // and loc. A single node passes with any code.
      if (count > 1 &&
        (occurenceContext.occurence == 0 ||
         occurenceContext.occurence == 1))
          throw MediatorMessage.createMoreThanOneQuantifierException(
            occurenceContext.typeName, occurenceContext.loc);
        
      // The collected sources, together with the context and projection identifier set on this
      // converter, form the SourceSequence whose lazy value supplies the returned iterator.
      SourceSequence sourceSequence =
        new SourceSequence(domSources, true);
      
      sourceSequence.setExecutionContext(this.executionContext);
      sourceSequence.setProjectionIdentifier(this.projectionIdentifier);
      
      return sourceSequence.getLazyValue().iterate();
    }
    
    /**
     * Every node conversion goes through convertToSequenceIterator above, which never calls this
     * method. The assert and the exception only mark an unexpected call.
     */
    protected Value convert(Object javaObject,
      ObjectModelFactory objectModelFactory) throws XPathException
    {
      // control will never be transferred to this method
      assert false;
      throw new XPathException((String) null);
    }
  }    

  // Converts a string result
  private static class StringConverter extends JavaConverter
  {
    private static StringConverter instance = new StringConverter();
    
    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        // The result is cast to String, so any other type raises ClassCastException.
        return new StringValue((String)javaObject);
    }
  }
  
  // Converts a boolean result
  private static class BooleanConverter extends JavaConverter
  {
    private static BooleanConverter instance = new BooleanConverter();
  
    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        // The Boolean is unboxed and mapped through BooleanValue.get.
        return BooleanValue.get(((Boolean)javaObject).booleanValue());
    }
  }
  
  // Converts a decimal result
  private static class DecimalConverter extends JavaConverter
  {
    private static DecimalConverter instance = new DecimalConverter();
    
    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        // The BigDecimal is passed to DecimalValue without any rescaling here.
        return new DecimalValue((BigDecimal)javaObject);
    }
  }

  // Converts a float result
  private static class FloatConverter extends JavaConverter
  {
    private static FloatConverter instance = new FloatConverter();
    
    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        // The Float is unboxed to a primitive float before wrapping, and the double converter
        // below follows the same pattern.
        return new FloatValue(((Float)javaObject).floatValue());
    }
  }

  // Converts a double result
  private static class DoubleConverter extends JavaConverter
  {
    private static DoubleConverter instance = new DoubleConverter();
    
    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        return new DoubleValue(((Double)javaObject).doubleValue());
    }
  }
  
  // Converts an integer result
  private static class IntegerConverter extends JavaConverter
  {
    private static IntegerConverter instance = new IntegerConverter();
    
    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        // The BigInteger is passed whole, so integer results of any size are kept.
        return new BigIntegerValue((BigInteger)javaObject);
    }
  }


  // Converts a long result
  private static class LongConverter extends JavaConverter
  {
    private static LongConverter instance = new LongConverter();
    
    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        // The long, int, short and byte converters all produce Int64Value. They differ only in the
        // type tag, and the smaller primitives are widened to long implicitly. For example, Short
        // 7 becomes 7L tagged SHORT.
        return new Int64Value(((Long)javaObject).longValue(), BuiltInAtomicType.LONG, true);
    }
  }

  // Converts an int result
  private static class IntConverter extends JavaConverter
  {
    private static IntConverter instance = new IntConverter();
    
    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        // The int is widened to long here and tagged INT, so its value is unchanged.
        return new Int64Value(((Integer)javaObject).intValue(), BuiltInAtomicType.INT, true);
    }
  }

  // Converts a short result
  private static class ShortConverter extends JavaConverter
  {
    private static ShortConverter instance = new ShortConverter();
    
    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        return new Int64Value(((Short)javaObject).shortValue(), BuiltInAtomicType.SHORT, true);
    }
  }

  // Converts a byte result
  private static class ByteConverter extends JavaConverter
  {
    private static ByteConverter instance = new ByteConverter();
    
    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        return new Int64Value(((Byte)javaObject).byteValue(), BuiltInAtomicType.BYTE, true);
    }
  }

  // Converts a base64Binary result
  private static class Base64BinaryConverter extends JavaConverter
  {
    private static Base64BinaryConverter instance = new Base64BinaryConverter();
    
    public static JavaConverter getInstance()
    {
        return instance;
    }
  
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        // The whole byte array becomes one base64Binary item. This differs from ArrayConverter,
        // which would yield one item per byte.
        return new Base64BinaryValue((byte[])javaObject);
    }
  }
  
  // Converts a hexBinary result
  private static class HexBinaryConverter extends JavaConverter
  {
    private static HexBinaryConverter instance = new HexBinaryConverter();

    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        // The same bytes give a single hexBinary item. Only the resulting XQuery type differs from
        // the base64 converter.
        return new HexBinaryValue((byte[])javaObject);
    }
  }
  
  // Converts a QName result
  private static class QNameConverter extends JavaConverter
  {
    private static QNameConverter instance = new QNameConverter();

    public static JavaConverter getInstance()
    {
        return instance;
    }

        
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
      QName qname = (QName)javaObject;
    
      // The prefix, namespace URI and local part are copied across separately, and the value is
      // tagged QNAME.
      QNameValue qnameValue =
        new QNameValue(qname.getPrefix(), qname.getNamespaceURI(),
          qname.getLocalPart(), BuiltInAtomicType.QNAME);
      return qnameValue;
    }
  }
  
  // Converts an anyURI result (java.net.URI)
  private static class AnyURIConverter extends JavaConverter
  {
    private static AnyURIConverter instance = new AnyURIConverter();

    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
        URI uri = (URI)javaObject;
        // The URI is carried over through its toString form.
        AnyURIValue uriValue = new AnyURIValue(uri.toString());
        return uriValue;
    }
  }

  
  // Converts a java array result item by item with the component converter
  private static class ArrayConverter extends JavaConverter
  {
    /**
     * The component converter is used only through its convert method. Its own sequence handling,
     * including occurence checks, never runs for elements.
     */
    JavaConverter componentConverter;

    ArrayConverter(JavaConverter componentConverter)
    {
      this.componentConverter = componentConverter;
    }
    
    public SequenceIterator convertToSequenceIterator(
      Object javaObject, ObjectModelFactory objectModelFactory,
      XPathContext xpathContext, OccurenceContext occurenceContext)
      throws XQueryException
    {
      if (javaObject == null)
      {
        // A null result throws the zero-quantifier exception when the occurence code is 2 or 0.
        // With any other code it yields the empty sequence.
        if (occurenceContext.occurence == 2 ||
            occurenceContext.occurence == 0)
          throw MediatorMessage.createZeroQuantifierException(
            occurenceContext.typeName, occurenceContext.loc);

        return EmptySequence.getInstance().iterate();
      }
      
      // Primitive arrays are boxed first so that the loop below can treat every array kind through
      // the same Object[] view.
      Object[] javaComponents = convertToObjectArray(javaObject);
      ArrayList xqComponents = new ArrayList(javaComponents.length);

      for (int i = 0; i < javaComponents.length; i++)
      {
        // null components are skipped
        if (javaComponents[i] != null)
        {
          // Each element is converted on its own and turned into one Item through Value.asItem.
          Item xqItem = Value.asItem(componentConverter.convert(
            javaComponents[i], objectModelFactory));
          
          xqComponents.add(xqItem);
        }
      }

      // For example, {"a", null} with StringConverter gives a count of 1, since the null was
      // skipped.
      int count = xqComponents.size();
      
      // An empty or all-null array re-enters with null, so the zero check above applies. For
      // example, new String[]{null} with code 0 throws the zero-quantifier exception.
      if (count == 0)
        return this.convertToSequenceIterator(null,
          objectModelFactory, xpathContext, occurenceContext);

      // For example, int[]{1,2,3} with code 1 produces three items here and throws the
      // more-than-one exception. With any code other than 0 or 1, the three items are returned.
      if (count > 1 &&
        (occurenceContext.occurence == 0 ||
         occurenceContext.occurence == 1))
          throw MediatorMessage.createMoreThanOneQuantifierException(
            occurenceContext.typeName, occurenceContext.loc);

      // The list is copied into an array of exactly count items, which is then passed to
      // SequenceExtent.
      Item[] xqComponentArray = new Item[count];
       
      xqComponents.toArray(xqComponentArray);
      
      return new SequenceExtent(xqComponentArray).iterate();
    }
    
    /**
     * Array results are handled only by the sequence method above, which never calls convert on
     * this converter itself.
     */
    protected Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
        throws XPathException
    {
      // control will never be transferred to this method
      assert false;
      throw new XPathException((String) null);
    }
    
    // Boxes primitive arrays; object arrays are returned as they are
    private Object[] convertToObjectArray(Object javaObject)
    {
      // The exact class is compared, so only primitive arrays match these branches. Boxed arrays
      // such as Boolean[] fall through to the final cast unchanged.
      if (javaObject.getClass() == boolean[].class)
      {
        boolean[] specificArray = (boolean[])javaObject;
        Boolean[] javaObjectArray =  new Boolean[specificArray.length];
        
        for (int i = 0; i < specificArray.length; i++)
        {
          // The shared Boolean constants are reused rather than allocating a new object for each
          // element.
          javaObjectArray[i] = (specificArray[i] ? Boolean.TRUE : Boolean.FALSE);
        }
      
        return javaObjectArray;
      }
      else if (javaObject.getClass() == float[].class)
      {
        float[] specificArray = (float[])javaObject;
        Float[] javaObjectArray =  new Float[specificArray.length];
        
        for (int i = 0; i < specificArray.length; i++)
        {
          javaObjectArray[i] = new Float(specificArray[i]);
        }
      
        return javaObjectArray;
      }
      else if (javaObject.getClass() == double[].class)
      {
        double[] specificArray = (double[])javaObject;
        Double[] javaObjectArray =  new Double[specificArray.length];
        
        for (int i = 0; i < specificArray.length; i++)
        {
          javaObjectArray[i] = new Double(specificArray[i]);
        }
      
        return javaObjectArray;
      }
      else if (javaObject.getClass() == long[].class)
      {
        long[] specificArray = (long[])javaObject;
        Long[] javaObjectArray =  new Long[specificArray.length];
        
        for (int i = 0; i < specificArray.length; i++)
        {
          javaObjectArray[i] = new Long(specificArray[i]);
        }
      
        return javaObjectArray;
      }
      else if (javaObject.getClass() == int[].class)
      {
        int[] specificArray = (int[])javaObject;
        Integer[] javaObjectArray =  new Integer[specificArray.length];
        
        for (int i = 0; i < specificArray.length; i++)
        {
          javaObjectArray[i] = new Integer(specificArray[i]);
        }
      
        return javaObjectArray;
      }
      else if (javaObject.getClass() == short[].class)
      {
        short[] specificArray = (short[])javaObject;
        Short[] javaObjectArray =  new Short[specificArray.length];
        
        for (int i = 0; i < specificArray.length; i++)
        {
          javaObjectArray[i] = new Short(specificArray[i]);
        }
      
        return javaObjectArray;
      }
      else if (javaObject.getClass() == byte[].class)
      {
        // A byte[] is boxed per element as well, so an ArrayConverter over bytes produces one item
        // per byte. The binary converters, by contrast, take the whole array as a single value.
        byte[] specificArray = (byte[])javaObject;
        Byte[] javaObjectArray =  new Byte[specificArray.length];
        
        for (int i = 0; i < specificArray.length; i++)
        {
          javaObjectArray[i] = new Byte(specificArray[i]);
        }
      
        return javaObjectArray;
      }
      
      // Arrays of objects pass through this cast. A non-array result, or a primitive array type
      // not listed above, raises ClassCastException here.
      return (Object[])javaObject;
    }
  }
  
  // Converts an Object result by wrapping it in a object() value
  private static class JavaObjectConverter extends JavaConverter
  {
    private static JavaObjectConverter instance =
      new JavaObjectConverter();

    public static JavaConverter getInstance()
    {
        return instance;
    }
    
    
	  public SequenceIterator convertToSequenceIterator(Object javaObject,
        ObjectModelFactory objectModelFactory, XPathContext xpathContext,
        OccurenceContext occurenceContext) throws XPathException
    {
      // Here null yields the empty sequence with no occurence check, unlike the array converter,
      // which checks the code first.
      if (javaObject == null)
        return EmptySequence.getInstance().iterate();
        
      // Any non-null object, arrays included, becomes a single ObjectValue item, so no count check
      // is needed.
      return new ObjectValue(javaObject).iterate(); 
    }
    
    
    protected Value convert(Object javaObject,
        ObjectModelFactory objectModelFactory) throws XPathException
    {
        // Unlike the sequence method above, convert wraps its argument without testing for null.
        return new ObjectValue(javaObject);
    }
  }
}
