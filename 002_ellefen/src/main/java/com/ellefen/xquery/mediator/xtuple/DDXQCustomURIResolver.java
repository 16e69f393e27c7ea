/*
 * Resolves document URIs in layered order: a user-supplied URIResolver loaded by class name, then
 * the converter resolver for hrefs with the converter: or adapter: scheme, then the platform's
 * resolver as a fallback. An href with the update prefix has that prefix stripped, and its result
 * is materialized into a linked tree that is recorded in autoUpdatedDocuments. Reads that are not
 * updates get a tiny tree for DOM input or the source as returned. Static helpers load resolver
 * classes reflectively and detect StAX sources of either the project class or the JDK class.
 * resolveCollection applies the same update rule to every item of a collection.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.CollectionURIResolver;
import com.ellefen.xquery.CollectionURIResolverImpl;
import com.ellefen.xquery.ModuleURIResolver;
import com.ellefen.xquery.Platform;
import com.ellefen.xquery.StAXSource;
import com.ellefen.xquery.UpdatingURIResolver;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.MediatorUtil;
import com.ellefen.xquery.mediator.conversion.StaticToSaxon;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.tree.DocumentImpl;
import com.ellefen.xquery.stream.XMLStreamReaderToXMLReader;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.ClosableResource;
import com.ellefen.xquery.util.XMLConverters;
import com.ellefen.xquery.util.XQueryException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DDXQCustomURIResolver implements URIResolver
{
  /** Documents marked auto-updated by materializeToLinkedTree (weakly held). */
  public static final java.util.Set autoUpdatedDocuments = java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(new java.util.WeakHashMap()));
  /**
   * Null when no class name was given; resolution then starts at the converter scheme check.
   */
  URIResolver userResolver;
  /**
   * Created lazily on the first converter: or adapter: href and reused afterwards; it is held as
   * Object because it is only driven through the invoke helpers of XMLConverters.
   */
  Object converterResolver;
  /**
   * Passed to the linked and tiny tree factories; it stays null until setController is called.
   */
  Controller controller;
  URIResolver platformURIResolver;

  /**
   * Because the user resolver is loaded here, a bad class name fails at construction with ME1212
   * or ME1216 instead of on the first resolve.
   */
  public DDXQCustomURIResolver(String userResolverClassName, Platform platform) throws XQueryException {
    if (userResolverClassName != null)
      this.userResolver = loadDocumentURIResolver(userResolverClassName);
    platformURIResolver = platform.getURIResolver();
  }
  
  public void setController(Controller controller) {
    this.controller = controller; 
  }

  public Source resolve(String href, String base) throws TransformerException
  {
    // Non-streamed, with the platform fallback enabled.
    return resolve(href, base, false);
  }

  public Source resolve(String href, String base, boolean wantStreamedResult) throws TransformerException
  {
    return resolve(href, base, wantStreamedResult, true);
  }
  
  // With the ellefen-update: modifier, a StreamSource, SAXSource or converter result is
  // materialized into a Linked Tree, since only the Linked Tree supports updates.
  public Source resolve(String href, String base, boolean wantStreamedResult, boolean useFallback) throws TransformerException
  {
    // For example, the update-prefixed form of "doc.xml" is reduced to "doc.xml" before any
    // resolver sees it, while isUpdate remembers that the result must become a linked tree.
    boolean isUpdate = MediatorUtil.isUriUpdated(href);
    Source ret;
    if (isUpdate)
      href = href.substring("ellefen-update:".length(), href.length());
    // A null result from the user resolver falls through to the converter and platform steps
    // below.
    if (userResolver!=null)
    {
      ret = userResolver.resolve(href, base);
      if (ret!=null)
      {
        if (ret instanceof StreamSource || ret instanceof SAXSource)
        {
          // Go to linked tree model if it is an UPDATE
          return isUpdate ? materializeToLinkedTree(ret, controller) : ret;
        } else if (ret instanceof DOMSource)
        {
          DOMSource nodes = (DOMSource) ret;
          Node node = nodes.getNode();
          try
          {
            // Go to linked tree model if it is an UPDATE, otherwise to a tiny tree
            ObjectModelFactory objectModelFactory = isUpdate ? (ObjectModelFactory) new LinkedTreeModelFactory(controller) : (ObjectModelFactory) new TinyTreeModelFactory(1, controller);
            // The DOMSource's system id is set on the factory before conversion, so the built node
            // keeps it.
            objectModelFactory.setSystemId(nodes.getSystemId());
            return (NodeInfo)StaticToSaxon.convertDOMNode(objectModelFactory, node);
          }
          catch (XQueryException e)
          {
            throw new TransformerException(e.getMessage(), e);
          }
        } else if (isStAXSource(ret))
        {
          // Streamed callers get the StAX source unchanged. Other callers get a SAXSource that
          // reads from its XMLStreamReader, so a JDK StAXSource built only from an event reader
          // fails here.
          if (wantStreamedResult)
          {
            return ret;
          }
          else
          {
            XMLStreamReader xmlsr = getXMLStreamReaderFromStAXSource(ret);
            return convertXMLStreamReaderToSAXSource(xmlsr);
          }
        } else
        {
          // Any other Source kind returned by the user resolver is rejected with ME1213, which
          // names both the resolver class and the returned class.
          Object[] msgValues = { userResolver.getClass().getName(), ret.getClass().getName() };
          String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1213", msgValues);
          throw new TransformerException(msg);
        }
      }
    }

    // The scheme test ignores case, but the original href, not the lowercased copy, is passed on
    // to the converter.
    String localHref = href.toLowerCase();
    if (localHref.startsWith("converter:") || localHref.startsWith("adapter:"))
    {
      // If we don't have a resolver, create it
      if (converterResolver == null)
      {
        try
        {
          converterResolver = XMLConverters.getConverterResolver();
        }
        catch (XQueryException e)
        {
          throw new TransformerException(e.getMessage(), e);
        }
      }
      
      // Return the source: either SAX or StAX based.
      try
      {
        ret = null;
        if (wantStreamedResult)
        {
          XMLStreamReader xmlsr = XMLConverters.invokeGetXMLStreamReader(converterResolver, href, base);
          ret = new StAXSource(xmlsr);
          ret.setSystemId(href);
        }
        else
        {
          SAXSource sourceSax = XMLConverters.invokeGetSAXSource(converterResolver, href, base);
          // Makes sure the SAX source has an InputSource carrying a system id, defaulting it to
          // the href when the converter supplied none.
          if (sourceSax.getInputSource() == null)
          {
            sourceSax.setInputSource(new InputSource(href));
          }
          else if (sourceSax.getInputSource().getSystemId() == null)
          {
            sourceSax.getInputSource().setSystemId(href);
          }
          ret = sourceSax;
        }
        // Update hrefs get the same linked tree materialization here as in the user resolver path.
        if (isUpdate)
          return materializeToLinkedTree(ret, controller);
        else
          return ret;
      }
      catch (XQueryException e)
      {
        throw new TransformerException(e.getMessage(), e);
      }
    }
    // Without the fallback, an href that neither the user resolver nor the converter scheme
    // handled resolves to null.
    if (useFallback)
    {
      // The platform resolver's result is not type-checked here; for an update it is still
      // converted to a linked tree.
      ret = platformURIResolver.resolve(href, base);
      return isUpdate ? materializeToLinkedTree(ret, controller) : ret;
    } else
    {
      return null;
    }
  }

  /**
   * Builds an untyped document node through the linked tree factory and adds it to
   * autoUpdatedDocuments. That set is backed by a WeakHashMap, so an entry disappears once the
   * document is no longer referenced elsewhere. Conversion errors are rethrown as
   * TransformerException with the original cause kept.
   */
  private static NodeInfo materializeToLinkedTree(Source source, Controller controller) throws TransformerException
  {
    try
    {
      NodeInfo doc = (NodeInfo) StaticToSaxon.convertDocument(new LinkedTreeModelFactory(controller), source, XQType.createDocumentUntyped());
      assert doc instanceof DocumentImpl;
      autoUpdatedDocuments.add(doc);
      return doc;
    }
    catch (XQueryException e)
    {
      throw new TransformerException(e.getMessage(), e);
    }
  }

  /**
   * Wraps the pull reader in XMLStreamReaderToXMLReader as the SAX XMLReader, and copies the
   * reader's location system id onto both the InputSource and the SAXSource.
   */
  private static SAXSource convertXMLStreamReaderToSAXSource(XMLStreamReader xmlsr)
  {
    String systemId = xmlsr.getLocation().getSystemId();
    InputSource isource = new InputSource();
    isource.setSystemId(systemId);
    XMLStreamReaderToXMLReader reader = new XMLStreamReaderToXMLReader(xmlsr);
    SAXSource saxsrc = new SAXSource();
    saxsrc.setInputSource(isource);
    saxsrc.setSystemId(systemId);
    saxsrc.setXMLReader(reader);
    return saxsrc;
  }

  /**
   * Create an object implementing trax.URIResolver
   *
   * @throws com.ellefen.xquery.util.XQueryException
   *          when the class cannot implement trax.URIResolver
   */
  public static URIResolver loadDocumentURIResolver(String className) throws XQueryException
  {
    try
    {
      // A class that loads but has the wrong type surfaces as ClassCastException on this cast and
      // is turned into ME1216, which names the required interface; the three loaders below follow
      // the same pattern.
      return (URIResolver) loadURIResolver(className);
    }
    catch (ClassCastException e)
    {
      throw MediatorMessage.createException("ME1216",
          new Object[] { className, URIResolver.class.getName() }, e);
    }

  }

  /**
   * Create an object implementing com.ellefen.xquery.ModuleURIResolver
   *
   * @throws com.ellefen.xquery.util.XQueryException
   *          when the class cannot implement com.ellefen.xquery.ModuleURIResolver
   */
  public static ModuleURIResolver loadModuleURIResolver(String className) throws XQueryException
  {
    try
    {
      return (ModuleURIResolver) loadURIResolver(className);
    }
    catch (ClassCastException e)
    {
      throw MediatorMessage.createException("ME1216", new Object[] { className, ModuleURIResolver.class.getName() }, e);
    }
  }

  /**
   * Create an object implementing com.ellefen.xquery.CollectionURIResolver
   *
   * @throws com.ellefen.xquery.util.XQueryException
   *          when the class cannot implement com.ellefen.xquery.CollectionURIResolver
   */
  public static CollectionURIResolver loadCollectionURIResolver(String className) throws XQueryException
  {
    try
    {
      return (CollectionURIResolver) loadURIResolver(className);
    }
    catch (ClassCastException e)
    {
      throw MediatorMessage.createException("ME1216", new Object[] { className, CollectionURIResolver.class.getName() }, e);
    }
  }

  /**
   * Create an object implementing com.ellefen.xquery.UpdatingURIResolver
   *
   * @throws com.ellefen.xquery.util.XQueryException
   *          when the class cannot implement com.ellefen.xquery.UpdatingURIResolver
   */
  public static UpdatingURIResolver loadUpdatingURIResolver(String className) throws XQueryException
  {
    try
    {
      return (UpdatingURIResolver) loadURIResolver(className);
    }
    catch (ClassCastException e)
    {
      throw MediatorMessage.createException("ME1216", new Object[] { className, UpdatingURIResolver.class.getName() }, e);
    }
  }

  /**
   * Shared by the four load methods: it loads the class through the project ClassLoader utility
   * and calls its no-argument constructor, mapping each reflective failure to ME1212 with the
   * underlying message.
   */
  private static Object loadURIResolver(String className) throws XQueryException
  {
    try
    {
      Class c = com.ellefen.xquery.util.ClassLoader.loadExternalClass(className);
      return c.newInstance();
    }
    catch (ClassNotFoundException e)
    {
      throw MediatorMessage.createException("ME1212", new Object[] { e.getMessage() }, e);
    }
    catch (InstantiationException e)
    {
      throw MediatorMessage.createException("ME1212", new Object[] { e.getMessage() }, e);
    }
    catch (IllegalAccessException e)
    {
      throw MediatorMessage.createException("ME1212", new Object[] { e.getMessage() }, e);
    }
  }

  /**
   * Reflective handles for the JDK StAXSource class and its two getters.
   */
  private static Class StAXSource = null;
  private static Method StAXSourceGetXMLEventReader = null;
  private static Method StAXSourceGetXMLStreamReader = null;

  /**
   * Runs once when the class loads; any failure leaves all three handles null, which isStAXSource
   * reads as the JDK class being absent.
   */
  static
  {
    try
    {
      StAXSource = com.ellefen.xquery.util.ClassLoader.loadInternalClass("javax.xml.transform.stax.StAXSource");
      StAXSourceGetXMLEventReader = StAXSource.getMethod("getXMLEventReader", null);
      StAXSourceGetXMLStreamReader = StAXSource.getMethod("getXMLStreamReader", null);
    }
    catch (Exception e)
    {
      // The class or its methods are not available, which is expected
      // on a JDK that does not provide javax.xml.transform.stax.
      StAXSource = null;
      StAXSourceGetXMLEventReader = null;
      StAXSourceGetXMLStreamReader = null;
    }
  }

  /**
   *
   * @param ss the source to test
   * @return true if the source is a StAXSource, false otherwise.
   */
  public static boolean isStAXSource(Source ss)
  {
    // The instanceof test names the imported com.ellefen.xquery.StAXSource type, while the null
    // check reads the static field holding the JDK class of the same name. Either kind counts.
    return (ss instanceof StAXSource || (StAXSource != null && StAXSource.isAssignableFrom(ss.getClass())));
  }

  /**
   * The StAXSource must hold an XMLStreamReader in order for this to succeed.
   * A StAXSource holds on to a XMLStreamReader or XMLEventReader.
   *
   * @param ss Source of type StAXSource
   * @return Null if the ss is not a StAXSource, the XMLStreamReader object which was passed with the StAXSource Constructor.
   */
  public static XMLStreamReader getXMLStreamReaderFromStAXSource(Source ss) throws TransformerException
  {
    assert (ss != null);

    if (!isStAXSource(ss))
      return null;

    try
    {
      // The project StAXSource is read directly. The JDK one is read through the reflected
      // methods, which are non-null whenever isStAXSource accepted the source by way of the JDK
      // class, since the static block sets all three handles or none.
      if (ss instanceof StAXSource)
      {
        return ((StAXSource)ss).getXMLStreamReader();
      }
      else
      {
        XMLStreamReader xmlsr = (XMLStreamReader) StAXSourceGetXMLStreamReader.invoke(ss, null);
        // A JDK StAXSource built from an XMLEventReader returns a null stream reader, and that
        // case is reported as an error.
        if (xmlsr == null)
        {
          XMLEventReader xmlsr2 = (XMLEventReader) StAXSourceGetXMLEventReader.invoke(ss, null);
          throw new TransformerException("The StAXSource must be created with a XMLStreamReader.");
        }
        else
        {
          return xmlsr;
        }
      }
    }
    catch(Exception e)
    {
      // Reflection failures and the error thrown above are both wrapped in a new
      // TransformerException.
      throw new TransformerException(e);
    }
  }

  /**
   * Asks the execution context's collection resolver first, then the default
   * CollectionURIResolverImpl singleton when that returned null. Any throwable from either
   * resolver becomes a CollectionNotFoundException, and so does a final null.
   */
  public static Iterator resolveCollection(String href, String base, ExecutionContext ec) throws CollectionNotFoundException
  {
    boolean isUpdate = MediatorUtil.isUriUpdated(href);
    if (isUpdate)
      href = href.substring("ellefen-update:".length(), href.length());
    assert ec!=null;
    Iterator<?> result;
    try
    {
      result = ec.getCollectionURIResolver().resolve(href, base);
      if (result == null && result != CollectionURIResolverImpl.Singleton)
      {
        // Not resolved by the configured resolver, ask the default resolver
        result = CollectionURIResolverImpl.Singleton.resolve(href, base);
      }
    }
    catch (Throwable iae)
    {
      throw new CollectionNotFoundException(href, iae);
    }

    if (result == null) 
    {
      throw new CollectionNotFoundException(href, null);
    }
    // For updates every item is materialized eagerly: a String item is resolved as a document URI,
    // any other item is cast to Source, and each becomes a linked tree. The original iterator is
    // still registered for closing.
    if (isUpdate)
    {
      List<Object> nodes = new ArrayList<Object>();
      if (result instanceof ClosableResource)
      {
        ec.addClosableResource((ClosableResource)result);
      }
      while (result.hasNext())
      {
        Object next = result.next();
        NodeInfo absNode = null;
        try
        {
          Source s;
          if (next instanceof String)
          {
            // Streaming is requested here, with the platform fallback still enabled.
            s = ec.getDocumentURIResolver().resolve((String)next, base, true);
          }
          else
          {
            s = (Source) next;
          }
          absNode = materializeToLinkedTree(s, ec.getExpressionEvaluator().getController());
        }
        catch (TransformerException e)
        {
          throw new CollectionNotFoundException(href, e);
        }
        nodes.add(absNode);
      }
      // The caller receives an iterator over the built nodes rather than the resolver's own items.
      result = nodes.iterator();
    }
    else
    {
      // The resolver's iterator is registered with the execution context to be closed later.
      if (result instanceof ClosableResource)
      {
        ec.addClosableResource((ClosableResource)result);
      }
    }
    return result;
  }

  /**
   * Helper class to set up a SourceLocator with a system id.
   */
  private static final class CollectionSourceLocator implements SourceLocator
  {
    private final String systemId;

    public CollectionSourceLocator(String systemId)
    {
      this.systemId = systemId;
    }

    public int getColumnNumber() { return -1; }

    public int getLineNumber() { return -1; }

    public String getPublicId() { return null; }

    public String getSystemId() { return systemId; }
  }

  public static final class CollectionNotFoundException extends TransformerException
  {

    CollectionNotFoundException(String uri, Throwable cause)
    {
      // ME1501 is formatted with the collection URI; cause is null when the resolvers found
      // nothing and threw nothing.
      super(MediatorMessage.Messages.getMessageWithoutPrefix("ME1501", new Object[] { uri }), new CollectionSourceLocator(uri), cause);
    }
  }
}
