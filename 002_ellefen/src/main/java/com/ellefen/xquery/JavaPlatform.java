package com.ellefen.xquery;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.util.XQueryException;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.URIResolver;

import org.xml.sax.XMLReader;

/**
 *
 * Dual-purpose class that is:<br/>
 * <ul>
 * <li>A Singleton Factory for Platform objects</li>
 * <li>Also, a Platform in its own right.</li>
 * </ul>
 *
 */
class JavaPlatform implements PlatformFactory, Platform {

  /**
   * The singleton has no configuration, so it serves only as a factory. getXMLReader and
   * giveXMLReader need a platform from newPlatform.
   */
  public static final PlatformFactory Factory = new JavaPlatform();


  /* <<<< Factory methods >>>> */

  /**
   * This is the implied ctor for the singleton, Standard Java Platform.
   */
  private JavaPlatform()
  {
    config = null;
  }



  /* <<<< Platform factory methods >>>> */

  public com.ellefen.xquery.Platform newPlatform( Configuration configuration)
    throws XQueryException
  {
    // Each call creates a separate platform bound to the given configuration.
    return new JavaPlatform( configuration);
  }


  /* <<<< Platform methods >>>> */


  public URIResolver getURIResolver()
  {
    return URIResolverImpl.getInstance();
  }


  public XMLReader getXMLReader()
  {
    return config.getSourceParser();
  }


  public void giveXMLReader( XMLReader reader)
  {
    // Hands a reader obtained from getXMLReader back to the configuration for reuse.
    config.reuseSourceParser( reader);
  }


  /** Platform cached reference to the Woodstox implementation. */
  private static XMLInputFactory PlatformXMLInputFactory;

  /** Platform cached reference to StAX implementation. */
  private static XMLInputFactory StaxInputFactory;

  /*
   * Returns the Woodstox input factory when no specification is given.
   * Otherwise the specification names either "stax", a factory class, or
   * a property list holding an "XMLInputFactory" entry plus further
   * properties to set on the factory.
   */
  public XMLInputFactory getXMLInputFactory( String specification) throws XQueryException
  {
    String spec = null;
    Properties props;

    // Special case no-factories specification can return a known singleton
    if (specification == null) {
      // Default to Woodstox, created once and cached
      if (PlatformXMLInputFactory == null) {
        XMLInputFactory impl;
        try {
          // Assigned before loading so the error message can name the class that failed.
          spec = "com.ctc.wstx.stax.WstxInputFactory";
          Class klass = com.ellefen.xquery.util.ClassLoader.loadExternalClass( spec);
          impl = (XMLInputFactory) klass.newInstance();
          // Set once on the cached instance, which every caller with a null specification then
          // shares.
          impl.setProperty( "org.codehaus.stax2.reportPrologWhitespace", "false");
        }
        catch (Exception e) {
          String[] args = { spec };
          throw new XQueryException( "U0005", XQXMLMessage.Messages, args, e); }
        PlatformXMLInputFactory = impl;
      }
      return PlatformXMLInputFactory; }

    spec = specification;
    props = null;

    // A specification containing '=' is a property list. Its XMLInputFactory entry names the
    // factory and is removed, so only the remaining entries are passed to setProperty.
    if (spec.indexOf( '=') != -1) {
      props = StaticContext.convertToProperties( spec);
      spec = props.getProperty( "XMLInputFactory");
      if (spec == null) {
        String[] args = { spec };
        throw new XQueryException( "U0005", XQXMLMessage.Messages, args); }
      props.remove( "XMLInputFactory"); }

    // Special case "stax" uses the default StAX implementation, cached
    XMLInputFactory rval;
    // Matches "stax" in any letter case. XMLInputFactory.newInstance throws
    // FactoryConfigurationError, an Error, so it is caught explicitly and wrapped.
    if ("stax".equalsIgnoreCase( spec)) {
      if (StaxInputFactory == null) {
        try { StaxInputFactory = XMLInputFactory.newInstance();}
        catch ( FactoryConfigurationError e) {
          throw new XQueryException( e); }
      }
      rval = StaxInputFactory; }
    else {
      try {
        // Any other name is loaded as a class and instantiated afresh on every call. A class that
        // is not an XMLInputFactory fails the cast and is reported like a missing class.
        rval = (XMLInputFactory)com.ellefen.xquery.util.ClassLoader.loadExternalClass( spec).newInstance(); }
      catch (ClassCastException e) {
        String[] args = { spec };
        throw new XQueryException( "U0005", XQXMLMessage.Messages, args, e); }
      catch (ClassNotFoundException e) {
        String[] args = { spec };
        throw new XQueryException( "U0005", XQXMLMessage.Messages, args, e); }
      catch (InstantiationException e) {
        String[] args = { spec };
        throw new XQueryException( "U0005", XQXMLMessage.Messages, args, e); }
      catch (IllegalAccessException e) {
        String[] args = { spec };
        throw new XQueryException( "U0005", XQXMLMessage.Messages, args, e); }
    }


    assert rval != null;
    // For "stax" these properties land on the shared cached factory and stay set for later
    // callers. A property the factory does not support makes setProperty throw
    // IllegalArgumentException.
    if (props != null) {
      for ( Iterator i = props.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        rval.setProperty( (String) entry.getKey(), (String) entry.getValue()); } }

    return rval;
  }


  /**
   * Skips past the current element, leaving the reader on its END_ELEMENT.
   */
  public void skipElement( XMLStreamReader xsr) throws XQueryException {
    assert xsr != null && xsr.getEventType() == XMLStreamConstants.START_ELEMENT;

    try {
      final int[] LMS = Constants.XMLStreamReaderLevelModifier;

      // The table is indexed by event type. For <a><b/>text</a>, starting on a: START b gives 2,
      // END b 1, CHARACTERS 1, END a 0, where the loop stops.
      int depth = 1; // for the current START_ELEMENT
      do {
        depth += LMS[xsr.next()];
      }
      while (depth > 0);
    }
    catch (XMLStreamException e) {
      throw new XQueryException( e);
    }

    // assert that the reader is on the corresponding END_ELEMENT for
    // the START_ELEMENT..
    assert xsr.getEventType() == XMLStreamConstants.END_ELEMENT;
  }


  public String convertToString( final byte[] bytes, final String encodingName)
    throws XQueryException
  {
    assert bytes != null;

    // Without an encoding name the platform default charset decodes the bytes.
    if (encodingName == null)
      return new String(bytes);

    try {
      return new String(bytes, encodingName);
    } catch ( UnsupportedEncodingException e) {
        throw new XQueryException( XQXMLMessage.Messages.getMessageWithoutPrefix (
          "U0013", new Object[] { encodingName }), e);
    }
  }



  /* <<<< Private >>>> */

  /** Creates a platform bound to the given configuration. */
  private JavaPlatform( com.ellefen.xquery.saxon.Configuration c)
  {
    config = c;
  }

  /** Saxon configuration; null for the singleton factory. */
  private final com.ellefen.xquery.saxon.Configuration config;

}
