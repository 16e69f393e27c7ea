package com.ellefen.xquery.mediator.projection;

import com.ellefen.xquery.Platform;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.ellefen.xquery.mediator.xtuple.ExpressionEvaluator;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * The entry point for requesting projection keys, creating and optimizing trees
 * and repositories and for creating projecting URI resolvers and XML readers. 
 * 
 * @see ProjectionCompiler
 * @see ProjectingURIResolver
 * @see ProjectingXMLReader
 */
public class ProjectionFactory {

  /**
   * The {@link ProjectionRepository} lookup key for the tree to use for
   * document URIs that are not given as a string literal.
   */
  public static final String ComputedDocIdentifier = "ellefen://doc";

  /**
   * The {@link ProjectionRepository} lookup key for the tree to use for
   * directory URIs given to the custom XQuery function
   * {@code ellefen:file-collection} that are not a string literal.
   */
  public static final String ComputedDirIdentifier = "ellefen://dir";

  /**
   * The {@link ProjectionRepository} lookup key for the tree to use for all 
   * uses of the custom XQuery function {@code ellefen:file-collection} with no 
   * arguments.
   */
  public static final String DefaultDirIdentifier = "ellefen://default-dir";

  /**
   * Yields the projection repository lookup key for an XQuery "string literal" 
   * expression.
   * 
   * @param lit a string literal expression
   * @return the lookup key
   */
  public static String identifierFor(final Literal lit) {
    assert lit != null;
    return lit.getCharacters();
  }

  /**
   * Yields the projection repository lookup key for an XQuery QName.
   * 
   * @param qname a QName to interpret as a function or variable name
   * @return the lookup key
   */
  public static String identifierFor(final QName qname) {
    assert qname != null;
    return (String) qname.getValueKey();
  }

  /**
   * Yields the projection repository lookup key for an External Variable
   * declaration in an XQuery prolog.
   * 
   * @param varDecl the declaration whose lookup key is to be computed
   * @return the lookup key
   */
  public static String identifierFor(final VarDecl varDecl) {
    assert varDecl != null;
    assert varDecl.isProlog() && varDecl.isExternal();
    return identifierFor(varDecl.getOriginalName());
  }

  /**
   * Yields the projection repository lookup key for an XQuery function call,
   * either a native or http function call or a call to one of the
   * file-access functions (document access or {@code ellefen:file-collection}).
   * 
   * @param funCall the call whose lookup key is to be computed
   * @return the lookup key
   */
  public static String identifierFor(final FunctionCall funCall) {
    assert funCall != null;
    // HTTP calls are keyed by name and arity even when they also report a built-in code, so the
    // switch is forced to the -1 branch for them.
    switch (funCall.isHttp() ? -1 : funCall.getBuiltInFunction()) {
    case -1:
      // no built-in function; must be native or http
      assert funCall.isNative() || funCall.isHttp();
      final QName qname = funCall.getName();
      final int arity = funCall.nrOfArguments();
      // The key is "{namespace}local(arity)", e.g. namespace "urn:a", local name "f" and 2
      // arguments give "{urn:a}f(2)". It must stay identical to the format built for a
      // FunctionDecl so that a call and its declaration find the same tree.
      final String id = new StringBuffer().append('{').append(qname.getNamespaceURI())
          .append('}').append(qname.getLocalPart()).append('(').append(arity)
          .append(')').toString();
      return id;
    case 50106:
      // document access function
      assert funCall.nrOfArguments() == 1;
      final Expression docUri = funCall.getArguments().get(0);
      // Only a literal URI gets a key of its own (the literal's characters). Every computed URI
      // shares ComputedDocIdentifier, so all such calls share one tree.
      switch (docUri.getExpressionKind()) {
      case Expression.LITERAL: // string literal
        return identifierFor((Literal) docUri);
      default:
        return ComputedDocIdentifier;
      }
    case 50090:
      // file collection function
      assert funCall.isFileCollection();
      // The no-argument form is handled before the arity assertion, because a call with no
      // arguments is legal here.
      if (!funCall.hasArguments())
        return DefaultDirIdentifier;
      assert funCall.nrOfArguments() == 1;
      final Expression dirUri = funCall.getArguments().get(0);
      // As for documents, a literal directory gets its own key, and every computed directory
      // shares ComputedDirIdentifier.
      switch (dirUri.getExpressionKind()) {
      case Expression.LITERAL: // string literal
        return identifierFor((Literal) dirUri);
      default:
        return ComputedDirIdentifier;
      }
    }
    // Any other built-in code is not expected here. With assertions disabled the caller receives
    // null.
    assert false;
    return null;
  }

  /**
   * Yields the projection repository lookup key for an XQuery function declaration,
   * either a native or an external http function.
   * 
   * @param decl the native function decl (external or custom external)
   * @return the lookup key
   */
  public static String identifierFor(final FunctionDecl decl) {
    assert decl != null;
    // Because && binds tighter than ||, this accepts either a native declaration or a type-0
    // declaration whose local name starts with "http-".
    assert decl.isNative() || decl.getType() == 0
        && decl.getName().getLocalPart().startsWith("http-");
    final QName qname = decl.getName();
    final int arity = decl.nrOfParameters();
    // This must produce the same "{ns}local(arity)" format as the function-call overload, with
    // parameter count standing in for argument count.
    final String id = new StringBuffer().append('{').append(qname.getNamespaceURI())
        .append('}').append(qname.getLocalPart()).append('(').append(arity)
        .append(')').toString();
    return  id;
  }

  /**
   * Returns a new projection repository compiled for the given query.
   * 
   * @param ctxt describes the query
   * @param query the XQuery contained in the {@code ctxt}
   * @param assumeInput passed on to the projection compiler
   * @return a repository
   * @throws XQueryException if anything goes wrong
   */
  public static ProjectionRepository compile(final PrepareContextImpl ctxt,
      final MainModule query, final boolean assumeInput) throws XQueryException {
    assert ctxt != null;
    return ProjectionCompiler.compileQuery(query, assumeInput, ctxt.isStableFileCollection());
  }

  /**
   * Compiles a projection tree for the input expression.
   * 
   * @param queryBody the body of the query
   * @param assumeInput passed on to the projection compiler
   * @param stableFiles whether the file collection is stable
   * @return a projection tree
   * @throws XQueryException if anything goes wrong
   */
  public static Tree compileExpression(final Expression queryBody, final boolean assumeInput,
      final boolean stableFiles) throws XQueryException {
    return ProjectionCompiler.compileExpression(queryBody, assumeInput, stableFiles);
  }

  /**
   * Optimizes a projection repository.
   * 
   * @param repo existing repository
   * @throws XQueryException if anything goes wrong
   */
  public static void optimize(final ProjectionRepository repo) throws XQueryException {
    ProjectionCompiler.optimize(repo);
  }

  /**
   * Optimizes a projection tree.
   * 
   * @param tree existing projection tree
   * @throws XQueryException if anything goes wrong
   */
  public static void optimize(final Tree tree) throws XQueryException {
    ProjectionCompiler.optimize(tree);
  }

  /**
   * Returns the steps of the tree stored under {@code projectionId} that match
   * the expression {@code input} within {@code subType}.
   * 
   * @param subType the expression to search
   * @param input the expression to find
   * @param projectionId lookup key of the tree in the repository
   * @param projectionRepo repository holding projection trees
   * @return the matched steps
   * @throws XQueryException if anything goes wrong
   */
  public static Step[] findSteps(final Expression subType, final Expression input,
      final String projectionId, final ProjectionRepository projectionRepo) throws XQueryException {
    assert subType != null;
    assert input != null;
    assert projectionId != null;
    assert projectionRepo != null;
    // The key must have a tree stored under it, because the overload below asserts a non-null
    // tree.
    return findSteps(subType, input, projectionRepo.get(projectionId), null);
  }

  /**
   * Returns the steps of {@code tree} that match the expression {@code input}
   * within {@code subType}. The tree is reset afterwards.
   * 
   * @param subType the expression to search
   * @param input the expression to find
   * @param tree the projection tree to match against
   * @param knownPaths steps handed to the visitor
   * @return the matched steps
   * @throws XQueryException if anything goes wrong
   */
  public static Step[] findSteps(final Expression subType, final Expression input, 
      final Tree tree, final Step[] knownPaths) throws XQueryException {
    assert subType != null;
    assert input != null;
    assert tree != null;
    final ProjectionCompiler.FindStepVisitor fsv = new ProjectionCompiler.FindStepVisitor(tree, knownPaths);
    fsv.exprToFind = input;
    subType.accept(fsv);
    // The tree is reset after the visit, so the next search against it starts from the same state.
    // The matches are read from the visitor, not the tree.
    tree.reset();
    return fsv.matchedSteps;
  }

  /**
   * Installs a custom URI resolver that ensures that XML that is read gets
   * projected if possible.
   * 
   * @param ctxt an execution context that will get the URI resolver installed
   * @throws XQueryException if anything goes wrong
   */
  public static void installURIResolver(final ExecutionContext ctxt) throws XQueryException {
    // only installs when there is a non-empty projection repository
    assert ctxt != null;
    final ProjectionRepository repo = ctxt.getProjectionRepository();
    // With no repository, or an empty one, no resolver is installed and documents are read
    // unprojected.
    if (repo == null || repo.isEmpty())
      return; // don't install
    if (ctxt.hasExpressionEvaluator()) {
      // The resolver must be constructed before the controller's resolver is replaced below. Its
      // constructor captures the controller's current resolver as the delegate, and doing it later
      // would make it delegate to itself.
      final ProjectingURIResolver pUri = new ProjectingURIResolver(ctxt);
      final ExpressionEvaluator eval = ctxt.getExpressionEvaluator();
      // The resolver is set on both the configuration and the controller, so both resolution paths
      // go through projection.
      eval.getConfiguration().setURIResolver(pUri);
      eval.getController().setURIResolver(pUri);
    }
  }

  /**
   * Wraps every resolved stream or SAX source in a SAXSource whose XMLReader projects according to
   * the tree keyed by the href.
   */
  private static class ProjectingURIResolver implements URIResolver {

    /**
     * Creates a new projecting URIResolver that delegates to the URI resolver
     * currently installed in the controller and exposes a projecting XML reader
     * on the resolved source.
     * 
     * @param ctxt an execution context providing the projection repository
     *        and the expression evaluator
     * @throws XQueryException if anything goes wrong
     */
    public ProjectingURIResolver(final ExecutionContext ctxt) throws XQueryException {
      super();
      assert ctxt != null;
      executionContext = ctxt;
      platform = ctxt.getPlatform();
      delegate = ctxt.getExpressionEvaluator().getController().getURIResolver();

      assert delegate != null;
      // we really only expect a DDXQCustomURIResolver
      assert delegate instanceof DDXQCustomURIResolver;
    }

    /**
     * If neither the delegate nor the platform resolves the href, this returns null. Sources that
     * are neither stream nor SAX sources are returned unchanged.
     */
    public Source resolve(final String href, final String base) throws TransformerException {

      try {

        // let underlying URI resolver service the request
        Source src = delegate.resolve(href, base);

        // if the custom resolver didn't resolve, try the platform resolver.
        if (src == null) {
          // The platform resolver is consulted only when the delegate returns null.
          src = platform.getURIResolver().resolve(href, base);
        }

        InputSource inSrc = null;
        XMLReader rdr = null;
        String systemId = null;

        // both stream and SAX sources are handled

        if (src instanceof StreamSource) {
          final StreamSource strmSrc = (StreamSource) src;
          // convert to an InputSource, preserving reader, stream and system ID
          systemId = strmSrc.getSystemId();
          inSrc = new InputSource();
          // Both the character stream and the byte stream are copied. Under SAX rules the
          // character stream takes precedence when both are set.
          inSrc.setCharacterStream(strmSrc.getReader());
          inSrc.setByteStream(strmSrc.getInputStream());
          inSrc.setSystemId(systemId);
        }
        // A StreamSource has already produced inSrc, so this branch runs only for SAX sources. A
        // SAXSource without an InputSource is returned unwrapped.
        if (inSrc == null && src instanceof SAXSource) {
          final SAXSource sAXSrc = (SAXSource) src;
          // use the XMLReader the source comes with
          inSrc = sAXSrc.getInputSource();
          rdr = sAXSrc.getXMLReader();
          systemId = sAXSrc.getSystemId();
        }

        if (inSrc != null) {
          // The href serves as the projection key, so it matches the key of a literal document
          // URI. Any other href falls back to ComputedDocIdentifier. A null rdr makes
          // createXMLReader borrow a reader from the platform.
          final XMLReader projRdr = createXMLReader(href, executionContext, rdr, systemId, false);
          final SAXSource pSrc = new SAXSource();
          pSrc.setInputSource(inSrc);
          pSrc.setSystemId(systemId);
          pSrc.setXMLReader(projRdr);
          src = pSrc;
        }

        // return whatever source we had or built
        return src;

      } catch (final XQueryException e) {
        // URIResolver allows only TransformerException, so the query exception is wrapped in one.
        throw new TransformerException(e);
      }
    }

    private final ExecutionContext executionContext;

    // supplies the fallback URI resolver
    private final Platform platform;

    // the URI resolver installed before this one
    private final URIResolver delegate;

  }

  /**
   * Obtains an XMLReader that projects the parsed input according to the
   * projection tree found for {@code projectionId}, or passes it through
   * unchanged if there is no such tree or everything is projected.
   * 
   * @param projectionId a key for a projection tree in a projection repository
   * @param executionContext an execution context that supplies the projection
   *        repository and the {@link Platform Platform}
   * @param reader a reader, if it's already been obtained (or {@code null}).
   * @param systemId the system ID of the input
   * @param isDirectory whether to fall back to the directory tree rather than
   *        the document tree
   * @throws XQueryException if anything goes wrong
   * @return a projecting or passthrough reader
   */
  public static XMLReader createXMLReader(final String projectionId,
      final ExecutionContext executionContext, XMLReader reader, final String systemId,
      final boolean isDirectory) throws XQueryException {

    assert projectionId != null;
    assert executionContext != null;
    assert executionContext.getProjectionRepository() != null;

    final ProjectionRepository projectionRepository = executionContext.getProjectionRepository();

    // An exact key match is tried first. Only on a miss is the computed directory or document tree
    // used.
    Tree projection = projectionRepository.get(projectionId);

    final ReuseSourceParser reuseParser;

    // not all built-ins may be present; if not, drop back to using the default
    if (projection == null)
      projection = projectionRepository
          .get(isDirectory ? ProjectionFactory.ComputedDirIdentifier
              : ProjectionFactory.ComputedDocIdentifier);

    // A reader supplied by the caller is never handed back to the platform. Only a reader borrowed
    // here gets a ReuseSourceParser to return it.
    if (reader != null) {
      reuseParser = null;
    } else {
      final Platform platform = executionContext.getPlatform();
      reader = platform.getXMLReader();
      // returns the reader to the platform after parsing
      reuseParser = new ReuseSourceParser(reader, platform);
    }

    // without a projection, or if everything is projected, build a passthrough reader
    if (projection == null || projection.everythingProjected) {

      return new PassthroughXMLReader(reader, reuseParser);
    }

    final ProjectingXMLReader xmlReader = ProjectingXMLReader.createXMLReader(projection);

    xmlReader.init(reader, systemId, reuseParser);

    return xmlReader;
  }

  /**
   * Forwards every call to the wrapped reader, wraps parse errors with the input's system ID, and
   * runs the parsing functor afterwards.
   */
  static class PassthroughXMLReader implements XMLReader {

    // the functor is run once parsing has finished
    PassthroughXMLReader(final XMLReader rdr, final ProjectingXMLReader.ParsingFunctor functor) {
      assert rdr != null;
      delegate = rdr;
      // A null functor becomes the no-op functor, so postParsing never has to check for null.
      parsingFunctor = functor == null ? ProjectingXMLReader.NoopParsingFunctor : functor;
    }

    public ContentHandler getContentHandler() {
      return delegate.getContentHandler();
    }

    public DTDHandler getDTDHandler() {
      return delegate.getDTDHandler();
    }

    public EntityResolver getEntityResolver() {
      return delegate.getEntityResolver();
    }

    public ErrorHandler getErrorHandler() {
      return delegate.getErrorHandler();
    }

    public boolean getFeature(final String name) throws SAXNotRecognizedException,
        SAXNotSupportedException {
      return delegate.getFeature(name);
    }

    public Object getProperty(final String name) throws SAXNotRecognizedException,
        SAXNotSupportedException {
      return delegate.getProperty(name);
    }

    public void parse(final InputSource input) throws IOException, SAXException {
      // postParsing runs whether or not parsing fails, so a borrowed reader is always returned.
      // The flag keeps a failure in postParsing from replacing the parse error that is already
      // propagating.
      boolean throwing = false;
      try {
        delegate.parse(input);
      } catch (final IOException e) {
        throwing = true;
        throw new SAXException(MediatorMessage.createXMLParseXPathException(e, input.getSystemId()));
      } catch (final SAXException e) {
        throwing = true;
        throw new SAXException(MediatorMessage.createXMLParseXPathException(e, input.getSystemId()));
      } finally {
        try {
          postParsing();
        } catch (final XQueryException e) {
          if (!throwing)
            throw new SAXException(MediatorMessage.createXMLParseXPathException(e, input.getSystemId()));
        }
      }
    }

    public void parse(final String systemId) throws IOException, SAXException {
      // Same error-handling rules as parse(InputSource), keyed by the given system ID.
      boolean throwing = false;
      try {
        delegate.parse(systemId);
      } catch (final IOException e) {
        throwing = true;
        throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
      } catch (final SAXException e) {
        throwing = true;
        throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
      } finally {
        try {
          postParsing();
        } catch (final XQueryException e) {
          if (!throwing)
            throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
        }
      }
    }

    public void setContentHandler(final ContentHandler contentHandler) {
      delegate.setContentHandler(contentHandler);
    }

    public void setDTDHandler(final DTDHandler dTDHandler) {
      delegate.setDTDHandler(dTDHandler);
    }

    public void setEntityResolver(final EntityResolver entityResolver) {
      delegate.setEntityResolver(entityResolver);
    }

    public void setErrorHandler(final ErrorHandler errorHandler) {
      delegate.setErrorHandler(errorHandler);
    }

    public void setFeature(final String name, final boolean value)
        throws SAXNotRecognizedException, SAXNotSupportedException {
      delegate.setFeature(name, value);
    }

    public void setProperty(final String name, final Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException {
      delegate.setProperty(name, value);
    }

    void postParsing() throws XQueryException {
      parsingFunctor.post();
      // Dropping the delegate and the functor makes the instance good for a single parse. The
      // reader may already be back with the platform and in use elsewhere.
      delegate = null;
      parsingFunctor = null;
    }

    private XMLReader delegate;

    private ProjectingXMLReader.ParsingFunctor parsingFunctor;

  }

  // returns the XML reader to the platform once parsing has finished
  private static class ReuseSourceParser implements ProjectingXMLReader.ParsingFunctor {

    /**
     * Returns the borrowed reader to the platform when post() is called, which happens after
     * parsing ends.
     */
    public ReuseSourceParser(final XMLReader source, final Platform platform) {
      super();
      assert source != null;
      assert platform != null;
      sourceParser = source;
      this.platform = platform;
    }

    public void post() throws XQueryException {
      platform.giveXMLReader(sourceParser);
    }

    private final XMLReader sourceParser;

    private final Platform platform;
  }

  /**
   * Only static members are used, so no instances are created.
   */
  private ProjectionFactory() {

    super();
  }

}
