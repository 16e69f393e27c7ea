package com.ellefen.xquery.mediator.projection;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

final class ProjectingXMLReader extends AbstractProjectingImpl implements XMLReader, ContentHandler, LexicalHandler
{
  /**
   * A reader cached on the tree is handed out once, and the slot is cleared so two callers never
   * share it. postParsing puts the reader back.
   */
  public static ProjectingXMLReader createXMLReader(Tree tree)
  {
    if (tree.xmlReader != null)
    {
      ProjectingXMLReader xmlReader = tree.xmlReader;
      tree.xmlReader = null;
      return xmlReader;
    }

    return new ProjectingXMLReader(tree);
  }

  public static interface ParsingFunctor
  {
    public void post() throws XQueryException;
  }

  private static final String LEXICAL_HANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";

  private XMLReader delegate;

  private String systemId;

  private ParsingFunctor parsingFunctor;

  private ContentHandler contentHandler;

  private LexicalHandler lexicalHandler;

  /**
   * These contexts are reused for every event, and their fields are overwritten before each
   * evaluation.
   */
  private final NodeTest.MatchContext elementContext = new NodeTest.MatchContext(NodeTest.BITMASK_ELEMENT);

  private final NodeTest.MatchContext piContext = new NodeTest.MatchContext(NodeTest.BITMASK_PI);

  /**
   * Nesting count inside a skipped or suspended subtree. When it returns to 0, that subtree has
   * closed.
   */
  private int depth;

  private boolean skip;

  private ProjectingXMLReader(Tree tree)
  {
    super(tree, new StepListenerContext());
  }

  public void init(XMLReader xmlReader, String systemId, ParsingFunctor parsingFunctor)
  {
    assert xmlReader != null;

    this.delegate = xmlReader;

    this.systemId = systemId;

    // A null functor becomes a no-op, so postParsing can call post() unconditionally.
    this.parsingFunctor = parsingFunctor == null ? NoopParsingFunctor : parsingFunctor;

    // The delegate's current handlers become the downstream targets; preParsing then installs this
    // reader on the delegate in their place.
    contentHandler = xmlReader.getContentHandler();

    try
    {
      lexicalHandler = (LexicalHandler) xmlReader.getProperty(LEXICAL_HANDLER_PROPERTY);
    }
    catch (SAXNotRecognizedException e)
    {
      // Just ignore.
    }

    catch (SAXNotSupportedException e)
    {
      // Just ignore.
    }

    // Resets per-parse state so a reused reader starts clean.
    depth = 0;

    skip = false;
  }

  DepthContext createDepthContext(StepListenerContext stepContext)
  {
    return new SAXDepthContext(tree, stepContext);
  }

  /*
   * Implementation of interface XMLReader
   */

  public ContentHandler getContentHandler()
  {
    return contentHandler;
  }

  public DTDHandler getDTDHandler()
  {
    return delegate.getDTDHandler();
  }

  public EntityResolver getEntityResolver()
  {
    return delegate.getEntityResolver();
  }

  public ErrorHandler getErrorHandler()
  {
    return delegate.getErrorHandler();
  }

  public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException
  {
    return delegate.getFeature(name);
  }

  public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException
  {
    return delegate.getProperty(name);
  }

  public void parse(InputSource in) throws IOException, SAXException
  {
    boolean parsingError = false;

    try
    {
      preParsing();

      delegate.parse(in);
    }
    catch (IOException e)
    {
      parsingError = true;

      // Every failure, including XQueryException from preParsing, is wrapped into a SAXException
      // that carries the system id.
      throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
    }
    catch (SAXException e)
    {
      parsingError = true;

      throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
    }
    catch (XQueryException e)
    {
      parsingError = true;

      throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
    }
    finally
    {
      // postParsing always runs to restore the delegate's handlers. Its own failure is thrown only
      // when parsing succeeded, so it never masks the original error.
      try
      {
        postParsing();
      }
      catch (XQueryException e)
      {
        if (!parsingError)
        {
          throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
        }
      }
    }
  }

  public void parse(String systemId) throws IOException, SAXException
  {
    boolean parsingError = false;

    try
    {
      preParsing();

      delegate.parse(systemId);
    }
    catch (IOException e)
    {
      parsingError = true;

      // Here systemId is the method argument, which shadows the field.
      throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
    }
    catch (SAXException e)
    {
      parsingError = true;

      throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
    }
    catch (XQueryException e)
    {
      parsingError = true;

      throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
    }
    finally
    {
      try
      {
        postParsing();
      }
      catch (XQueryException e)
      {
        if (!parsingError)
        {
          throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
        }
      }
    }
  }

  public void setContentHandler(ContentHandler contentHandler)
  {
    this.contentHandler = contentHandler;
  }

  public void setDTDHandler(DTDHandler dtdHandler)
  {
    delegate.setDTDHandler(dtdHandler);
  }

  public void setEntityResolver(EntityResolver entityResolver)
  {
    delegate.setEntityResolver(entityResolver);
  }

  public void setErrorHandler(ErrorHandler errorHandler)
  {
    delegate.setErrorHandler(errorHandler);
  }

  public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException
  {
    // A value equal to the current one never reaches delegate.setFeature.
    if (value != delegate.getFeature(name))
    {
      delegate.setFeature(name, value);
    }
  }

  public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException
  {
    // The lexical handler is kept here as the downstream target. The delegate receives this reader
    // instead, in preParsing.
    if (LEXICAL_HANDLER_PROPERTY.equals(name))
    {
      lexicalHandler = (LexicalHandler) value;
    }
    else
    {
      delegate.setProperty(name, value);
    }
  }

  void preParsing() throws SAXNotRecognizedException, SAXNotSupportedException, XQueryException
  {
    // The reader interposes only for handler kinds that have a downstream target.
    if (contentHandler != null)
    {
      delegate.setContentHandler(this);
    }

    if (lexicalHandler != null)
    {
      delegate.setProperty(LEXICAL_HANDLER_PROPERTY, this);
    }

    reset();
  }

  void postParsing() throws SAXNotRecognizedException, SAXNotSupportedException, XQueryException
  {
    if (contentHandler != null)
    {
      delegate.setContentHandler(contentHandler);
    }

    if (lexicalHandler != null)
    {
      delegate.setProperty(LEXICAL_HANDLER_PROPERTY, lexicalHandler);
    }

    parsingFunctor.post();

    // Dropping the delegate and functor lets the reader return to the tree cache without holding
    // them. An already cached reader is kept.
    delegate = null;

    parsingFunctor = null;

    if (tree.xmlReader == null)
    {
      tree.xmlReader = this;
    }
  }

  public void startDocument() throws SAXException
  {
    try
    {
      if (startNodeEvaluator.evaluateNode(NodeTest.MatchContext.AnyDocumentContext))
      {
        contentHandler.startDocument();
      }
    }
    catch (XQueryException e)
    {
      throw new SAXException(e);
    }
  }

  public void endDocument() throws SAXException
  {
    try
    {
      if (endNodeEvaluator.evaluateNode(null))
      {
        contentHandler.endDocument();
      }

      // Tree state is reset once the document ends.
      tree.reset();
    }
    catch (XQueryException e)
    {
      throw new SAXException(e);
    }
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
  {
    // Inside a skipped subtree only nesting is counted, so endElement can tell when the skipped
    // element closes.
    if (skip)
    {
      assert !suspend;
      
      depth++;
      return;
    }

    // A suspended subtree is forwarded unfiltered.
    if (suspend)
    {
      assert !skip;
      
      contentHandler.startElement(namespaceURI, localName, qName, atts);
      
      depth++;
      
      return;
    }
    
    // Without namespace processing, localName may be null, so the prefix is stripped from qName:
    // "p:item" gives "item".
    String localPart = localName;
    if (localPart == null)
    {
      int columnIndex = qName.indexOf(':');
      localPart = columnIndex == -1 ? qName : qName.substring(columnIndex + 1);
    }
    assert localPart != null && localPart.indexOf(':') == -1;

    try
    {
      elementContext.localPart = localPart;
      elementContext.namespaceURI = namespaceURI;

      if (startNodeEvaluator.evaluateNode(elementContext))
      {
        // Layout: [0] is the flag "false" (not yet reported) or "true", followed by prefix/uri
        // pairs. The flag is compared by identity, so it must be one of these literals. Flipping
        // it prevents reporting the pairs twice; {"false","p","urn:a"} emits
        // startPrefixMapping("p","urn:a").
        String[] namespaces = depthContext.ns[depthContext.stepContext.currentDepth];
        if (namespaces != null && namespaces[0] == "false")
        {
          namespaces[0] = "true";
          for (int i = 1; i < namespaces.length;)
          {
            contentHandler.startPrefixMapping(namespaces[i++], namespaces[i++]);
          }
        }

        contentHandler.startElement(namespaceURI, localName, qName, atts);

        // The rest of this element's subtree passes through unfiltered; depth 1 stands for this
        // element.
        if (canSuspend())
        {
          suspend = true;

          depth = 1;
        }
      }
      else 
      {
        // The subtree may be skipped only if no current step has axis bit 8 set; such a step must
        // have no listeners.
        boolean canSkip = true;
        
        AbstractProjectingImpl.CurrentSteps matchingSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];
        for (int i = 0; i < matchingSteps.size; i++)
        {
          if ((matchingSteps.steps[i].axis & 8) != 0)
          {
            assert matchingSteps.steps[i].listeners == null;
            
            canSkip = false;
            break;
          }
        }
        
        if (canSkip)
        {
          skip = true;
          
          depth = 1;
        }
      }
    }
    catch (XQueryException e)
    {
      throw new SAXException(e);
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException
  {
    try
    {
      // When the skipped element closes, the end evaluator runs once, matching the start
      // evaluation made for it.
      if (skip)
      {
        depth--;
        if (depth == 0)
        {
          skip = false;
          
          endNodeEvaluator.evaluateNode(null);
        }
        return;
      }
      
      if (suspend)
      {
        contentHandler.endElement(namespaceURI, localName, qName);
        
        depth--;
        if (depth == 0)
        {
          suspend = false;
  
          endNodeEvaluator.evaluateNode(null);
        }
        return;
      }
      
      // The declarations are read before endNodeEvaluator runs, so the lookup uses the depth as it
      // stood at this element.
      String[] namespaces = depthContext.ns[depthContext.stepContext.currentDepth];
      if (endNodeEvaluator.evaluateNode(null))
      {
        contentHandler.endElement(namespaceURI, localName, qName);
        
        // The header i++ together with the body i++ steps over each uri. The prefixes are ended
        // after endElement, as SAX requires.
        if (namespaces != null && namespaces[0] == "true")
        {
          for (int i = 1; i < namespaces.length; i++)
          {
            contentHandler.endPrefixMapping(namespaces[i++]);
          }
        }
      }
    }
    catch (XQueryException e)
    {
      throw new SAXException(e);
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // Text inside a skipped subtree is discarded.
    if (skip)
    {
      return;
    }
    
    if (suspend)
    {
      contentHandler.characters(ch, start, length);
      return;
    }
    
    try
    {
      if (leafNodeEvaluator.evaluateNode(NodeTest.MatchContext.AnyTextContext))
      {
        contentHandler.characters(ch, start, length);
      }
    }
    catch (XQueryException e)
    {
      throw new SAXException(e);
    }
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
  {
    if (skip)
    {
      return;
    }
    
    if (suspend)
    {
      contentHandler.ignorableWhitespace(ch, start, length);
      return;
    }
    
    try
    {
      if (leafNodeEvaluator.evaluateNode(NodeTest.MatchContext.AnyTextContext))
      {
        contentHandler.ignorableWhitespace(ch, start, length);
      }
    }
    catch (XQueryException e)
    {
      throw new SAXException(e);
    }
  }

  public void processingInstruction(String target, String data) throws SAXException
  {
    if (skip)
    {
      return;
    }
    
    if (suspend)
    {
      contentHandler.processingInstruction(target, data);
      return;
    }
    
    try
    {
      // Processing-instruction targets are matched per event.
      piContext.target = target;
      if (leafNodeEvaluator.evaluateNode(piContext))
      {
        contentHandler.processingInstruction(target, data);
      }
    }
    catch (XQueryException e)
    {
      throw new SAXException(e);
    }
  }

  /**
   * Skipped entities are forwarded even while skipping.
   */
  public void skippedEntity(String name) throws SAXException
  {
    contentHandler.skippedEntity(name);
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
    if (skip)
    {
      return;
    }
    
    if (suspend)
    {
      contentHandler.startPrefixMapping(prefix, uri);
      return;
    }
    
    // Declarations arrive before their element's startElement, so they are recorded at the depth
    // the element will occupy.
    depthContext.addNamespace(prefix, uri, depthContext.stepContext.currentDepth + 1);
  }

  /**
   * Outside a suspended subtree, SAX ends are dropped; the matching ends are emitted from the
   * recorded list in endElement.
   */
  public void endPrefixMapping(String prefix) throws SAXException
  {
    if (suspend)
    {
      contentHandler.endPrefixMapping(prefix);
      return;
    }
  }

  public void setDocumentLocator(Locator locator)
  {
    contentHandler.setDocumentLocator(locator);
  }

  public void comment(char[] ch, int start, int length) throws SAXException
  {
    if (skip)
    {
      return;
    }
    
    if (suspend)
    {
      lexicalHandler.comment(ch, start, length);
      return;
    }

    try
    {
      if (leafNodeEvaluator.evaluateNode(NodeTest.MatchContext.AnyCommentContext))
      {
        lexicalHandler.comment(ch, start, length);
      }
    }
    catch (XQueryException e)
    {
      throw new SAXException(e);
    }
  }

  /**
   * CDATA bounds are forwarded whenever not skipping, even if the evaluator drops the enclosed
   * text.
   */
  public void startCDATA() throws SAXException
  {
    if (skip)
    {
      return;
    }
    
    lexicalHandler.startCDATA();
  }

  public void endCDATA() throws SAXException
  {
    if (skip)
    {
      return;
    }
    
    lexicalHandler.endCDATA();
  }

  public void startDTD(String name, String publicId, String systemId) throws SAXException
  {
    // DTD and entity events are always forwarded.
    lexicalHandler.startDTD(name, publicId, systemId);
  }

  public void endDTD() throws SAXException
  {
    lexicalHandler.endDTD();
  }

  public void startEntity(String name) throws SAXException
  {
    lexicalHandler.startEntity(name);
  }

  public void endEntity(String name) throws SAXException
  {
    lexicalHandler.endEntity(name);
  }

  /**
   * This context passes unreported namespace declarations down to the child depth.
   */
  private static class SAXDepthContext extends DepthContext
  {
    public SAXDepthContext(Tree tree, StepListenerContext stepContext)
    {
      super(tree, stepContext);
    }

    public void startDepth()
    {
      // The parent's entry is read before super.startDepth() advances currentDepth.
      String[] parentNS = ns[stepContext.currentDepth];

      super.startDepth();

      // Inherit the parent's namespace declarations that have not been reported yet (leading value "false").
      if (parentNS == null || parentNS[0] != "false")
      {
        return;
      }

      // A child without declarations of its own gets a copy of the parent's array, including the
      // "false" flag.
      if (ns[stepContext.currentDepth] == null)
      {
        ns[stepContext.currentDepth] = new String[parentNS.length];
        System.arraycopy(parentNS, 0, ns[stepContext.currentDepth], 0, parentNS.length);
      }
      else
      {
        assert ns[stepContext.currentDepth][0] == "false";

        // The child's own prefixes win; a parent pair is appended only if the child lacks that
        // prefix. Parent {"false","p","urn:a","q","urn:b"} and child {"false","p","urn:c"} give
        // {"false","p","urn:c","q","urn:b"}.
        for (int i = 1; i < parentNS.length;)
        {
          String prefix = parentNS[i++];

          boolean prefixFound = false;
          for (int j = 1; j < ns[stepContext.currentDepth].length; j += 2)
          {
            if (prefix == ns[stepContext.currentDepth][j] || prefix.equals(ns[stepContext.currentDepth][j]))
            {
              prefixFound = true;
              break;
            }
          }
          if (prefixFound)
          {
            // Skips the parent's uri for a prefix the child already declares.
            i++;
            continue;
          }

          String uri = parentNS[i++];

          String[] oldNS = ns[stepContext.currentDepth];
          ns[stepContext.currentDepth] = new String[ns[stepContext.currentDepth].length + 2];
          System.arraycopy(oldNS, 0, ns[stepContext.currentDepth], 0, oldNS.length);
          ns[stepContext.currentDepth][oldNS.length] = prefix;
          ns[stepContext.currentDepth][oldNS.length + 1] = uri;
        }
      }
    }
  }

  /**
   * Default used when init receives no functor.
   */
  public static final ParsingFunctor NoopParsingFunctor = new ParsingFunctor() {
    public void post()
    {
    }
  };
}
