/*
 * Provides the Java bodies for the product's built-in XQuery extension functions: XML Schema
 * validation, a SOAP web-service call, HTTP requests, XML parsing and conversion, trimming, Base64
 * decoding, and number and date formatting. A static initializer reflects over the class's public
 * methods once and pairs each with the built-in function declaration of the same name and arity.
 * At compile time the engine calls bind, which finds that pair and returns an extension-call
 * expression tied to this instance. At run time that expression invokes the Java method, and
 * BuiltInJavaConverter turns its result back into a query value. An instance needs its
 * ExpressionEvaluator at construction and its ExecutionContext through setExecutionContext before
 * any function that reads the context runs.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.FunctionContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.URIResolverImpl;
import com.ellefen.xquery.Version;
import com.ellefen.xquery.axis.AxisFault;
import com.ellefen.xquery.axis.Message;
import com.ellefen.xquery.axis.MessageContext;
import com.ellefen.xquery.axis.client.Call;
import com.ellefen.xquery.axis.client.Service;
import com.ellefen.xquery.axis.components.net.DefaultHTTPTransportClientProperties;
import com.ellefen.xquery.axis.message.SOAPBodyElement;
import com.ellefen.xquery.axis.message.SOAPEnvelope;
import com.ellefen.xquery.axis.message.SOAPFault;
import com.ellefen.xquery.axis.message.SOAPHeaderElement;
import com.ellefen.xquery.axis.soap.SOAPConstants;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.conversion.JavaConverter;
import com.ellefen.xquery.mediator.conversion.StaticToSaxon;
import com.ellefen.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.plan.ExecutionPlanImpl;
import com.ellefen.xquery.mediator.plan.HTTPClient;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.Builder;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.event.SaxonLocator;
import com.ellefen.xquery.saxon.event.Sender;
import com.ellefen.xquery.saxon.event.Sink;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.functions.FormatDate;
import com.ellefen.xquery.saxon.functions.JavaExtensionFunctionFactory;
import com.ellefen.xquery.saxon.functions.SystemFunction;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.StructuredQName;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.pattern.NodeKindTest;
import com.ellefen.xquery.saxon.trans.DecimalSymbols;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.Base64BinaryValue;
import com.ellefen.xquery.saxon.value.BooleanValue;
import com.ellefen.xquery.saxon.value.CalendarValue;
import com.ellefen.xquery.saxon.value.DateTimeValue;
import com.ellefen.xquery.saxon.value.DateValue;
import com.ellefen.xquery.saxon.value.DoubleValue;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.NumericValue;
import com.ellefen.xquery.saxon.value.ObjectValue;
import com.ellefen.xquery.saxon.value.SingletonNode;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.TimeValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.ExceptionUtility;
import com.ellefen.xquery.util.SaxonConfiguration;
import com.ellefen.xquery.util.StringUtility;
import com.ellefen.xquery.util.XMLConverters;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.vstax.DocumentContext;
import com.ellefen.xquery.vstax.EndDocument;
import com.ellefen.xquery.vstax.EndElement;
import com.ellefen.xquery.vstax.IteratingXMLStreamReader;
import com.ellefen.xquery.vstax.NamespaceContextImpl;
import com.ellefen.xquery.vstax.StartDocument;
import com.ellefen.xquery.vstax.StartElement;
import com.ellefen.xquery.vstax.Text;
import com.ellefen.xquery.vstax.XMLStreamReaderIterator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import com.ellefen.xquery.saxon.type.Type;

/**
 * Support for ellefen: extension functions, which are
 * those defined natively in the product.
 */
public final
class DDXQBuiltInFunctions
	extends JavaExtensionFunctionFactory
{
	/**
	 * Runs once when the class loads and fills the shared Functions table that bind scans. Every
	 * instance uses the same table, so a method's name and parameter count alone decide which
	 * XQuery function it implements.
	 */
	static //	
	{	//
		// Map our public methods onto the built-in function declarations
		// of the same names and arities.
		//
		FunctionContext fc;
		// The built-in declarations are the only source of truth here: a Java method with no
		// matching declaration is never bound.
		fc = StaticContext.getBuiltInFunctions();
		// Starts empty so that the growth step below always has an array to copy from.
		DDXQBuiltInFunctions.Functions = new String[0][];
		
		// getMethods also returns inherited public methods such as bind or toString; they are
		// dropped later because no built-in declaration matches them.
		Method us[] = DDXQBuiltInFunctions.class.getMethods();
		for( int i = 0;
				 i < us.length;
				 i++ ){
			Method u = us[ i ];
			// Kept as a guard even though getMethods yields only public members.
			if( ! Modifier.isPublic( u.getModifiers() ) )
			{	continue;
			}
			
			// Methods are _named_from_QNames_, with underscores replacing hyphens.
			String qName = u.getName(),
						 uri = DDXQBuiltInFunctions.NamespaceUri1;
			// For example format_dateTime becomes "format-dateTime" and me_is_bound becomes
			// "me-is-bound".
			qName = qName.replace( '_', '-' );
			
			// Mediator functions have "me-" for a prefix.
			if(	qName.startsWith( "me-" ) ){
				// "me-is-bound" therefore becomes local name "is-bound" in the second namespace,
				// while the unprefixed names stay in the first.
				qName = qName.substring( 3 );
				uri = DDXQBuiltInFunctions.NamespaceUri2;
			}
			
			Class<?> args[] = u.getParameterTypes();
			// Looks up by namespace, local name and the Java parameter count, so each Java
			// overload maps to the declaration with the same arity.
			FunctionDecl ms[] = fc.getFunction(	new QName( null, qName, uri ),
																					args.length );
			FunctionDecl m;
			// An empty lookup leaves the method out of the table, so bind can never reach it.
			if( ms.length == 0 )
			{	// A Java function with no XQuery function, which may intend to
				// be a utility method.
				continue;
			}
			// Sanity check.
			assert ms.length == 1 || ms[ 0 ].getName().getLocalPart().equals(
					"format-number" );
			// Only format-number may return several declarations; the first one supplies the
			// stored arity.
			m = ms[ 0 ];
			
			Object fs[][] = DDXQBuiltInFunctions.Functions;
			// Grows the table by one row per bound method, copying the earlier rows across.
			Functions = new Object[fs.length + 1][];
			System.arraycopy( fs, 0, DDXQBuiltInFunctions.Functions, 0, fs.length );
			// Row layout used by bind: index 0 is the local name, index 1 the declared parameter
			// count as an Integer, index 2 the Method and index 3 the FunctionDecl.
			DDXQBuiltInFunctions.Functions[ fs.length ] =
					new Object[]{
						qName,
						new Integer( m.nrOfParameters() ),
						u, //<-- java.lang.reflect.Method.
						m, //<-- FunctionDecl.
					};
		}
	}
	
	/**
	 * Gives the public functions one failure type: an XPathException passes through unchanged, and
	 * anything else is wrapped with its message and kept as the cause.
	 */
	private static
	XPathException	handleError(	Throwable e )
	{	//
		if( e instanceof XPathException )
		{	return (XPathException) e;
		}
		else
		{	return new XPathException( e.getMessage(), e );
		}
	}
	
	/**
	 * Null until setExecutionContext runs; the bound-variable check, validation, Base64, HTTP and
	 * converter functions all dereference it.
	 */
	private ExecutionContext executionContext; //<-- Set after construction.
	/**
	 * Reports whether a global variable has a real value. The lookup uses the name's string value
	 * as the variable key.
	 */
	public
	BooleanValue	me_is_bound(
											final StringValue varNameAsString )
		throws XPathException
	{
		Sequence seq = executionContext.getGlobalVariableValue(
				varNameAsString.getStringValue() );
		// The two unbound markers are compared by identity, so only those exact shared instances
		// count as unbound; any other sequence, even an empty one, counts as bound.
		if( seq == null || seq == ExecutionPlanImpl.UnboundOneSequence
				|| seq == ExecutionPlanImpl.UnboundEmptySequence )
		{	return BooleanValue.FALSE;
		}
		else
		{	return BooleanValue.TRUE;
		}
	}

	/**
	 * Returns FALSE when validation raises an XPathException. Errors from prepareValidation, such
	 * as a node that is not an element or document, are thrown before the try block and so
	 * propagate to the caller.
	 */
	public
	BooleanValue	isValid(
													final NodeInfo element,
													final String xsdURI )
		throws XPathException
	{	//
		SchemaAwareConfiguration sc =
				prepareValidation( element, xsdURI );
		try
		{	//
			// No listener is passed, so the first validation problem raises an exception, and that
			// exception is turned into FALSE.
			doValidation( element, xsdURI, sc, null );
		}
		catch( XPathException e ){
			return BooleanValue.FALSE;
		}
		return BooleanValue.TRUE;
	}

	/**
	 * Returns the input node when it validates; any failure, including a schema that cannot be
	 * resolved, surfaces as an XPathException through handleError.
	 */
	public
	NodeInfo	validate(	final NodeInfo element,
													final String xsdURI )
		throws XPathException
	{	try{ //
			SchemaAwareConfiguration sc =
					prepareValidation( element, xsdURI );
			return doValidation( element, xsdURI, sc, null );
		}catch( Throwable e ){
			throw handleError( e );
		}
	}
	
	/**
	 * Checks the node kind, then resolves the schema URI against the query's base URI and compiles
	 * that schema into a new schema-aware configuration. The configuration is built again on every
	 * call, so nothing is cached between validations.
	 */
	private
	SchemaAwareConfiguration prepareValidation(
																	final NodeInfo element,
																	final String xsdURI )
		throws XPathException
	{	//
		try
		{	// Only element (1) and document (9) nodes can be validated.
			switch( element.getNodeKind() )
			{	case Type.DOCUMENT:
				case Type.ELEMENT:
					break;
				default:
					throw new Exception(
							MediatorMessage.Messages.getMessageWithoutPrefix( "ME1401" ) );
			}
		
			String baseURI = executionContext.getBaseURI();
			
			// Uses the platform's URI resolver, so a relative xsdURI is read relative to the
			// execution context's base URI.
			Source src = executionContext.getPlatform().getURIResolver().resolve( xsdURI, baseURI );
			
			SchemaAwareConfiguration sc =
					SaxonConfiguration.createSaxonConfiguration();
			
			// Enabling warnings lets validate_and_report receive them through its listener's
			// warning method.
			sc.setValidationWarnings( true );
			sc.addSchemaSource( src );
			
			return sc;
		}catch( Throwable e ){
			throw handleError( e );
		}
	}
	
	/**
	 * Streams the node's content through a Saxon element validator into a Sink that discards the
	 * output, so the only effect is detecting errors. With a null errorListener the first problem
	 * is thrown. With a listener, problems are reported to it and validation carries on.
	 */
	private
	NodeInfo	doValidation(	final NodeInfo element,
														final String xsdURI,
														final SchemaAwareConfiguration sc,
														final ErrorListener errorListener )
		throws XPathException
	{	try
		{	//
			PipelineConfiguration pipe = sc.makePipelineConfiguration();
			pipe.setConfiguration( sc );
			pipe.setController( new Controller( sc ) );
			// Turning off xsi:schemaLocation hints means only the schema compiled in
			// prepareValidation is consulted.
			pipe.setUseXsiSchemaLocation( false );
			if( errorListener != null )
			{	pipe.setErrorListener( errorListener );
			}
			// The locator ignores the event index it is given and always reports the position and
			// system id of the node passed in, so every diagnostic points at that node.
			pipe.setLocationProvider(
					new SaxonLocator()
				{
						public int
						getColumnNumber(){
							return getColumnNumber( -1L );
						}
						public int
						getLineNumber(){
							return getLineNumber( -1L );
						}
						public String
						getPublicId(){
							return null;
						}
						public String
						getSystemId(){
							return getSystemId( -1L );
						}
						
						public int
						getColumnNumber( long ln )
						{	return element.getColumnNumber();
						}
						public int
						getLineNumber( long ln )
						{	return element.getLineNumber();
						}
						public String
						getSystemId( long ln )
						{	return element.getSystemId();
						}
				});
			
			// For a document, validate its first child element.
			NodeInfo node;
			// For a document node, the element declaration is looked up for its first element
			// child.
			if( element.getNodeKind() == Type.DOCUMENT )
			{	//
				node = (NodeInfo) element.iterateAxis(
									  (byte) 3, NodeKindTest.ELEMENT ).next();
			}
			else
			{	node = element;
			}
			
			Sink sink;
			// The Sink is the end of the pipeline; nothing built during validation is kept.
			sink = new Sink();
			sink.setPipelineConfiguration( pipe );
			
			Receiver rcvr;
			
			//
			ElementDecl ed = (ElementDecl)
					sc.getElementDeclaration(
							node.getFingerprint() );
			SchemaType st;
			// With no global declaration for the element name, a cvc-elt constraint failure is
			// raised.
			if( ed == null )
			{	//
				String message = new StringBuffer(
					"Cannot validate ")
					.append( Err.wrap(
						sc.getNamePool().getDisplayName(
							node.getNameCode() ), 1 ) )
					.append( ": no element " +
						"declaration available" )
					.toString();
				ValidationException ve = new ValidationException( message );
				ve.setConstraintReference( 1, "cvc-elt", "1" );
				// Without a listener the error is thrown at once. With one it is reported and
				// validation continues with a null type, so the caller's listener sees the failure
				// together with any later errors.
				if( errorListener == null )
				{	throw ve;
				}
				else
				{	errorListener.error( ve );
					st = null;
				}
			}
			else
			{	st = ed.getType();
			}
			
			int valid = 2;
			// Builds a validator for the element's name and declared type in front of the Sink; it
			// must be opened before content is copied into it.
			rcvr = sc.getElementValidator(	sink, node.getNameCode(),
																		0, st, valid );
			rcvr.setPipelineConfiguration( pipe );
			rcvr.open();
			
			// A document must contain exactly one element.
			NodeInfo node2 = element;
			if( element.getNodeKind() == Type.DOCUMENT )
			{	AxisIterator ai = element.iterateAxis( (byte) 3, NodeKindTest.ELEMENT );
				// A second iteration over the document's element children fetches the element to
				// copy and rejects a document holding two or more elements with ME1402. The
				// element is then copied into the validator, which raises or reports each
				// constraint it finds.
				node2 = (NodeInfo) ai.next();
				if( ai.next() != null )
				{	throw new Exception(
							MediatorMessage.Messages.getMessageWithoutPrefix( "ME1402", new String[]{ xsdURI } ) );
				}
			}
			
			//
			node2.copy( rcvr, 2, true, 0 );
			// Closing finishes validation. The caller gets back the original element or document
			// it passed in, not a validated copy.
			rcvr.close();
		
			//
			return element;
		}catch( Throwable e ){
			throw handleError( e );
		}
	}
	
	// Validates the node, collecting warnings and errors, and returns them
	// as a ellefen:validation-result document.
	public
	NodeInfo validate_and_report(
				final NodeInfo element,
				final String xsdURI )
		throws XPathException
	{	//
		// Filled by the listener: warnings through warning(), and errors through both error() and
		// fatalError().
		final List		warnings = new ArrayList(),
								errors = new ArrayList();
		try{	//
			//
			ErrorListener el = new ErrorListener() {
				public void error( final TransformerException e )
					throws TransformerException
				{	errors.add( e );
				}
				public void fatalError( final TransformerException e )
					throws TransformerException
				{	errors.add( e );
				}
				public void warning( final TransformerException e )
					throws TransformerException
				{	warnings.add( e );
				}
			};
			// With a listener attached, most problems are collected rather than thrown. A
			// ValidationException that still escapes is added to errors only if the listener did
			// not already see it, so no error appears twice.
			doValidation(
					element,
					xsdURI,
					prepareValidation( element, xsdURI ),
					el );
		}catch( ValidationException e ){
			// Only add errors not already passed to the listener.
			if( ! e.hasBeenReported() )
			{	errors.add( e );
		}	}
		
		try{	//
			// Builds the report as a flat list of stream events that is later read as an
			// XMLStreamReader. Index 0 is the document start and index 1 the report root, which
			// the closing event refers back to.
			DocumentContext doc;
			doc = new DocumentContext( null );
			
			List stack = new ArrayList();
			
			//
			stack.add( new StartDocument( doc ) );
			
			javax.xml.namespace.QName reportQName;
			// Only the root gets a namespace context made from its QName; the child elements added
			// later reuse the same namespace URI.
			reportQName = createEllefenQName( "validation-result" );
			stack.add( new StartElement(	doc, reportQName,
																		NamespaceContextImpl.createFromQName(
																			reportQName ) ) );
			
			//
			Iterator it = null;
			// All warning entries are written before any error entries, each in the order the
			// listener received it.
			for(	it = warnings.iterator();
						it.hasNext(); ){
				addToValidationReport(
					element, doc, stack, (ValidationException) it.next(), "warning" );
			}
			
			//
			for(	it = errors.iterator();
						it.hasNext(); ){
				addToValidationReport(
					element, doc, stack, (ValidationException) it.next(), "error" );
			}
			
			// Closes the root by pointing at its start event at index 1, which stays fixed because
			// events are only ever appended.
			stack.add( new EndElement( (StartElement) stack.get( 1 ) ) );
		
			//
			stack.add( new EndDocument( doc ) );
			
			XMLStreamReader iter;
			// Wraps the event list as a stream reader over this document context.
			iter = new IteratingXMLStreamReader(	doc,
																						XMLStreamReaderIterator
																							.iterator( stack ) );
			// Advances the reader by one event before it is wrapped for the tree builder.
			iter.next();
			XMLStreamReaderToXQueryStreamReader readerX;
			readerX = new XMLStreamReaderToXQueryStreamReader( iter, true );
			
			// The wrapped stream is built into a tree by a fresh object model factory, and the
			// single root item is returned as a node.
			ObjectModelFactory omf = expressionEvaluator.makeNewObjectModelFactory( null );
			
			//
			return (NodeInfo) Value.asItem(
					omf.createXQueryStreamReaderToSaxon().process( readerX ) );
		}catch( XQueryException e ){
			throw new XPathException( e );
		}catch( XMLStreamException e ){
			throw new XPathException( e );
		}
	}
	
	/**
	 * Every report element name shares the first namespace with an empty prefix.
	 */
	private static
	javax.xml.namespace.QName	createEllefenQName(
		final String ln )
	{	return new javax.xml.namespace.QName(
				DDXQBuiltInFunctions.NamespaceUri1, ln );
	}
	
	/**
	 * Appends one warning or error entry to the event list. End events find their start events by
	 * fixed offsets from f, the last index before this entry. The wrapper is at f+1, exception at
	 * f+2, message at f+3, stack-trace at f+6, location at f+10, its four children at f+11, f+14,
	 * f+17 and f+20, and constraint-reference at f+24. For the first entry of a report f is 1, so
	 * the wrapper lands at index 2. Inserting or removing any event shifts every later offset.
	 */
	private static
	void	addToValidationReport(	final NodeInfo element,
																final DocumentContext doc,
																final List stack,
																final ValidationException e,
																final String elemName )
	{	final int f = stack.size() - 1;
		//
		stack.add( new StartElement( doc,
			createEllefenQName( elemName ) ) );
		stack.add( new StartElement( doc,
			createEllefenQName( "exception" ) ) );
			stack.add( new StartElement( doc,
				createEllefenQName( "message" ) ) );
			stack.add( new Text( doc, e.getMessage() ) );
			// f+3 is the message start; its text is f+4 and this end is f+5.
			stack.add( new EndElement( (StartElement) stack.get( f + 3 ) ) );
			//
			stack.add( new StartElement( doc,
				createEllefenQName( "stack-trace" ) ) );
			stack.add( new Text( doc, ExceptionUtility.getStackTrace( e ) ) );
			stack.add( new EndElement( (StartElement) stack.get( f + 6 ) ) );
		// Closes exception at f+9, after the stack-trace text at f+7 and its end at f+8.
		stack.add( new EndElement( (StartElement) stack.get( f + 2 ) ) );
		stack.add( new StartElement( doc,
			createEllefenQName( "location" ) ) );
			stack.add( new StartElement( doc,
				createEllefenQName( "columnNumber" ) ) );
			stack.add( new Text( doc, Integer.toString( e.getColumnNumber() ) ) );
			stack.add( new EndElement( (StartElement)	stack.get( f + 11 ) ) );
			stack.add( new StartElement( doc,
				createEllefenQName( "lineNumber" ) ) );
			stack.add( new Text( doc, Integer.toString( e.getLineNumber() ) ) );
			stack.add( new EndElement( (StartElement)	stack.get( f + 14 ) ) );
			stack.add( new StartElement( doc,
				createEllefenQName( "publicID" ) ) );
			stack.add( new Text( doc, StringUtility.noNullString( e.getPublicId() ) ) );
			stack.add( new EndElement( (StartElement)	stack.get( f + 17 ) ) );
			stack.add( new StartElement( doc,
				createEllefenQName( "systemID" ) ) );
			// When the exception has no system id, the validated node's own system id is used
			// instead.
			String systemID = e.getSystemId();
			if( systemID == null )
			{	systemID = StringUtility.noNullString(
				element.getSystemId() );
			}
			stack.add( new Text( doc, systemID ) );
			stack.add( new EndElement( (StartElement)	stack.get( f + 20 ) ) );
		// Closes location at f+23, after systemID's text at f+21 and end at f+22.
		stack.add( new EndElement( (StartElement)	stack.get( f + 10 ) ) );
		stack.add( new StartElement( doc,
			createEllefenQName( "constraint-reference" ) ) );
		stack.add( new Text( doc, StringUtility.noNullString(
			e.getConstraintReferenceMessage() ) ) );
		// constraint-reference text is at f+25 and this end is f+26; the wrapper's end below is
		// f+27.
		stack.add( new EndElement( (StartElement) stack.get( f + 24 ) ) );
		//
		stack.add( new EndElement( (StartElement) stack.get( f + 1 ) ) );
	}
	
	// -[ Import/Export ]--------------------------------------------------
	public final static String	NamespaceUri1 = "http://www.datadirect.com/xquery";
	/**
	 * The first namespace holds functions whose Java names have no me_ prefix and the report
	 * element names. The second holds the me_ functions and the named decimal format used by
	 * format_number.
	 */
	public final static String	NamespaceUri2 = "http://www.datadirect.com/xquery/mediator";
	
	//
	private static Object[][] Functions;
	/**
	 * A single stateless converter shared by every call this factory binds.
	 */
	private static final JavaConverter BuiltInJavaConverter = new BuiltInJavaConverter();
	/**
	 * Supplies the controller, configuration, XPath contexts and object model factories for every
	 * function that builds or evaluates trees.
	 */
	private final ExpressionEvaluator	expressionEvaluator;
	private final NamePool	namePool;
	
	// --[ ellefen:wscall ]-------------------------------------------------
	private int	wscall_wrapAllErrorsAsSOAPFaultFingerprint,
							wscall_usernameFingerprint,
							wscall_passwordFingerprint,
							wscall_soapactionFingerprint,
							wscall_addressFingerprint,
							wscall_timeoutFingerprint,
							wscall_http_versionFingerprint,
							wscall_http_proxyHostFingerprint,
							wscall_http_proxyPortFingerprint,
							wscall_http_nonProxyHostsFingerprint,
							wscall_http_proxyUserFingerprint,
							wscall_http_proxyPasswordFingerprint,
							wscall_compression;
	
	/**
	 * Allocates the no-namespace attribute names read from the wscall options element and records
	 * their fingerprints. This must run before wscall, because getAttributeValue is called with
	 * these fingerprints.
	 */
	private void init_ellefen_wscall()
	{	//
		String name;
		name = "wrapAllErrorsAsSOAPFault";
		// Allocation comes first so that getFingerprint finds the name in the pool.
		namePool.allocate( "", "", name );
		wscall_wrapAllErrorsAsSOAPFaultFingerprint =
				namePool.getFingerprint( "", name );
		//
		name = "username";
		namePool.allocate( "", "", name );
		wscall_usernameFingerprint =
				namePool.getFingerprint( "", name );
		//
		name = "password";
		namePool.allocate( "", "", name );
		wscall_passwordFingerprint =
				namePool.getFingerprint( "", name );
		//
		name = "soapaction";
		namePool.allocate( "", "", name );
		wscall_soapactionFingerprint =
				namePool.getFingerprint( "", name );
		//
		name = "address";
		namePool.allocate( "", "", name );
		wscall_addressFingerprint =
				namePool.getFingerprint( "", name );
		//
		name = "timeout";
		namePool.allocate( "", "", name );
		wscall_timeoutFingerprint =
			namePool.getFingerprint( "", name );
		//
		name = "http.version";
		namePool.allocate( "", "", name );
		wscall_http_versionFingerprint =
			namePool.getFingerprint( "", name );
		//
		name = "http.proxyHost";
		namePool.allocate( "", "", name );
		wscall_http_proxyHostFingerprint =
				namePool.getFingerprint( "", name );
		//
		name = "http.proxyPort";
		namePool.allocate( "", "", name );
		wscall_http_proxyPortFingerprint =
				namePool.getFingerprint( "", name );
		//
		name = "http.nonProxyHosts";
		namePool.allocate( "", "", name );
		wscall_http_nonProxyHostsFingerprint =
				namePool.getFingerprint( "", name );
		//
		name = "http.proxyUser";
		namePool.allocate( "", "", name );
		wscall_http_proxyUserFingerprint =
				namePool.getFingerprint( "", name );
		//
		name = "http.proxyPassword";
		namePool.allocate( "", "", name );
		wscall_http_proxyPasswordFingerprint =
				namePool.getFingerprint( "", name );
		//
		name = "compression";
		namePool.allocate( "", "", name );
		// The proxy names allocated above double as the message property keys read back by
		// WSCallHTTPProperties, so the two sets of strings must stay identical.
		wscall_compression =
			namePool.getFingerprint( "", name );
	}
	/**
	 * Created on the first wscall and shared by every instance afterwards.
	 */
	private static Service wscall_service;
	
	/**
	 * Sends no SOAP header.
	 */
	public
	Item wscall(	final NodeInfo element,
	              final NodeInfo body )
	  throws Exception
	{	return wscall (element, null, body);
	}

	/**
	 * Sends a SOAP 1.1 request built from the optional header node and the body node, using
	 * settings taken from attributes of the options element, and returns the response payload as a
	 * document. By default any failure becomes a SOAP fault document returned as the result. Only
	 * wrapAllErrorsAsSOAPFault="false" makes failures propagate.
	 */
	public
	Item wscall(	final NodeInfo element,
	              final NodeInfo header,
	              final NodeInfo body )
		throws Exception
	{
		// Holds either the response document or the fault document; it is converted to a query
		// node at the end.
		Object result = null;
		
		//
		boolean	wrapAllErrors = true;
		// The wrapping flag defaults to true until the attribute is read, so an options element in
		// the wrong namespace is itself returned as a fault rather than thrown.
		try{
			NodeInfo opts = element;
			// The options element must be in the first namespace; otherwise ME1601 is raised with
			// that URI.
			if( ! opts.getURI().equals( NamespaceUri1 ) )
			{	String m = MediatorMessage.Messages.getMessageWithoutPrefix( "ME1601",
														new Object[]{ NamespaceUri1 } );
				throw new IllegalArgumentException( m );
			}
			
			// Only the exact string "false" turns wrapping off; any other value, or no attribute,
			// keeps it on.
			String v = opts.getAttributeValue(wscall_wrapAllErrorsAsSOAPFaultFingerprint);
			if ((v != null) && "false".equals(v))
				wrapAllErrors = false;
			
			// The transport-properties class must be named in the system properties before the
			// first Service is built. The property points the client at WSCallHTTPProperties,
			// which serves proxy settings per message.
			if( wscall_service == null )
			{	//
				System.getProperties().setProperty(
						"com.ellefen.xquery.axis.components.net.TransportClientProperties",
						"com.ellefen.xquery.mediator.xtuple.DDXQBuiltInFunctions" +
						"$WSCallHTTPProperties");
				//
				wscall_service = new Service();
			}
			
			// Prepare the Axis call.
			Call call = (Call) wscall_service.createCall();
			// Absent attributes yield null values for the credentials, SOAP action and endpoint.
			call.setUsername(opts.getAttributeValue(wscall_usernameFingerprint));
			call.setPassword(opts.getAttributeValue(wscall_passwordFingerprint));
			call.setUseSOAPAction(true);
			call.setSOAPActionURI(opts.getAttributeValue(wscall_soapactionFingerprint));
			call.setTargetEndpointAddress(opts.getAttributeValue(wscall_addressFingerprint));
			
			String version = opts.getAttributeValue(wscall_http_versionFingerprint);
			if (version != null)
				call.setProperty("axis.transport.version", version);
			
			String timeout = opts.getAttributeValue(wscall_timeoutFingerprint);
			// A non-numeric timeout makes the Integer constructor throw, which is handled like any
			// other failure in this call.
			if (timeout != null && timeout.length() > 0) 
				call.setProperty("axis.connection.timeout", new Integer(timeout));
			
			String compression = opts.getAttributeValue(wscall_compression);
			// "gzip" in any letter case both compresses the request and accepts a compressed
			// reply; any other value leaves compression off.
			if (compression != null && compression.equalsIgnoreCase("gzip")) {
				call.setProperty("transport.http.gzipRequest", Boolean.TRUE);
				call.setProperty("transport.http.acceptGzip", Boolean.TRUE);
			}
			
			call.setSOAPVersion( SOAPConstants.SOAP11_CONSTANTS );
			
			// Build the request envelope and attach the proxy settings to it.
			Message msg = null;
			{
				// A separate message context whose engine and SOAP constants build the request
				// envelope.
				MessageContext mc = new MessageContext(wscall_service.getEngine());
				SOAPEnvelope se = new SOAPEnvelope(mc.getSOAPConstants(), mc.getSchemaVersion());
				se.setMessageType("request");

				// The header node is read as a stream, rebuilt as a DOM element and added as a
				// SOAP header element.
				if (header != null) {
					SaxonToXQueryStreamReader xqueryReader = 
							new SaxonToXQueryStreamReader(header);
					
					Element headerElement = (Element) new XQueryStreamReaderToDOMNode().parse(xqueryReader);
					se.addHeader(new SOAPHeaderElement(headerElement));
				}
			
				SaxonToXQueryStreamReader xqueryReader = 
								new SaxonToXQueryStreamReader(body);
				// The body node is converted the same way and becomes the single body element.
				Element bodyElement = (Element) new XQueryStreamReaderToDOMNode().parse(xqueryReader);
		    se.addBodyElement(new SOAPBodyElement(bodyElement));

	      msg = new Message( se );
	      mc.setRequestMessage( msg );
				// Each proxy attribute that is present is stored as a property on the request
				// message, keyed by its local name, where WSCallHTTPProperties reads it during the
				// send.
				setAxisProperty( opts, wscall_http_proxyHostFingerprint, mc );
				setAxisProperty( opts, wscall_http_proxyPortFingerprint, mc );
				setAxisProperty( opts, wscall_http_nonProxyHostsFingerprint, mc );
				setAxisProperty( opts, wscall_http_proxyUserFingerprint, mc );
				setAxisProperty( opts, wscall_http_proxyPasswordFingerprint, mc );
		
		    // The call sends this message as built, with the proxy properties attached.
		    call.setRequestMessage( msg );
		  }
	
			// Any transport error or fault response raises an exception here, which leads to the
			// catch block below.
			call.invoke();
	    
	    // Copy the first child of the response body into a new document.
	    Node n;
	    // The path takes the envelope element's last child as the body (a Header, when present,
	    // comes first) and the body's first child as the payload element.
	    n = call.getMessageContext().getResponseMessage()
	    			.getSOAPEnvelope().getAsDocument().getFirstChild()
	    			.getLastChild().getFirstChild();
	    // A namespace-aware builder keeps the payload's namespaces when it is copied.
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware( true );
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document d = db.newDocument();
	    // A deep import copies the payload into a new document with no link to the response
	    // message.
	    d.appendChild( d.importNode( n, true ) );
	    result = d;
		}catch( Exception e ){
			//
			if( wrapAllErrors )
			{	//
				// The exception is turned into an Axis fault, and that fault's document becomes
				// the function result, so the query sees a fault element instead of an error.
				result = new SOAPFault( AxisFault.makeFault( e ) )
									.getAsDocument();
			}
			else
			{	//
				// Rethrown unchanged when the caller asked for errors not to be wrapped.
				throw e;
		}	}
		
		if( result != null )
		{	//
			ObjectModelFactory omf = ObjectModelFactory.createObjectModelFactory(
																	expressionEvaluator.getController() );
			// Converts the DOM document into a Saxon node under the current controller.
			return StaticToSaxon.convertDOMNode( omf, (Node) result );
		}
		else
		{	return null;
		}
	}
	
	// Copy the attribute onto the request message if it is present.
	private
	void setAxisProperty(	final NodeInfo opts,
														final int name,
														final MessageContext mc )
		throws Exception
	{	//
		// A missing attribute leaves the message without that property, and getProperty then
		// reports it as an empty string.
		final String v = opts.getAttributeValue( name );
		if( v != null )
		{	mc.getRequestMessage().setProperty( namePool.getLocalName( name ), v );
		}
	}
	
	// Supplies the proxy settings from the current request message's properties.
	//
	public static class WSCallHTTPProperties
		extends DefaultHTTPTransportClientProperties
	{	//
		/**
		 * Reads a property from the request message of the message context current while the call
		 * is sending. An absent property gives an empty string, and any failure to reach the
		 * context is rethrown unchecked.
		 */
		String getProperty( final String property )
		{	//
			String s = "";
			try
			{	MessageContext mc = MessageContext.getCurrentContext();
				Object v = mc.getRequestMessage().getProperty( property );
				s = v != null ? v.toString() : "";
			}catch( Exception e )
			{	throw new RuntimeException(e);
			}
			return s;
		}
		
		/**
		 * Each getter reads the key that setAxisProperty stored, so one call's proxy settings
		 * reach the transport without touching JVM-wide proxy settings.
		 */
		public String getProxyHost(){
			return getProperty("http.proxyHost");
		}
		public String getProxyPort(){
			return getProperty("http.proxyPort");
		}
		public String getNonProxyHosts(){
			return getProperty("http.nonProxyHosts");
		}
		public String getProxyUser(){
			return getProperty("http.proxyUser");
		}
		public String getProxyPassword(){
			return getProperty("http.proxyPassword");
		}
	}
	
	// ellefen:info() --------------------------------------------------------
	//
	public
	NodeInfo info()
		throws XPathException
	{	try{ //
			// Builds a document describing the engine and the JVM: an info root holding a ddxq
			// element with name, version, build and build-date children, and a java element with
			// one child per system property. All names are in no namespace.
			NamePool np;
			np = NamePool.getDefaultNamePool();
			
			// The namespace code for an empty prefix and URI is declared on the root, so every
			// element below is unqualified.
			short JavaD = (short) np.allocateNamespaceCode( "", "" );
			Controller c = expressionEvaluator.getController();
			// A builder from the current controller; the document is made of explicit open, start,
			// content, end and close events.
			Builder b = c.makeBuilder();
			PipelineConfiguration pf = new PipelineConfiguration();
			pf.setConfiguration( expressionEvaluator.getConfiguration() );
			pf.setController( c );
			b.setPipelineConfiguration( pf );
			
			//
			b.open();
			
			b.startDocument( 0 );
			// Each startElement is followed by startContent before any child or text, as the
			// builder's event order requires.
			b.startElement(	np.allocate( "", JavaD, "info" ), -1, 0, 0 );
			b.namespace( JavaD, 0 );
			b.startContent();
			
				//
				b.startElement( np.allocate( "", JavaD, "ddxq" ), -1, 0, 0 );
				String ddxqName = null,
				ddxqVersion = null,
				ddxqBuild = null,
				ddxqBuildDate = null;
					Version v = Version.getInstance();
					ddxqName = v.getName();
					// Only major and minor numbers go into the version text: major 4 and minor 2
					// give "4.2".
					ddxqVersion =	v.getMajorVersion() + "." +
												v.getMinorVersion();
					ddxqBuild = v.getBuild();
					ddxqBuildDate = v.getBuildDate();
				
					//
					b.startContent();
					//
					b.startElement( np.allocate( "", JavaD, "name" ), -1, 0, 0 );
					b.startContent();
					b.characters( ddxqName, 0, 0 );
					b.endElement();
					//
					b.startElement( np.allocate( "", JavaD, "version" ), -1, 0, 0 );
					b.startContent();
					b.characters( ddxqVersion, 0, 0 );
					b.endElement();
					//
					b.startElement( np.allocate( "", JavaD, "build" ), -1, 0, 0 );
					b.startContent();
					b.characters( ddxqBuild, 0, 0 );
					b.endElement();

					b.startElement( np.allocate( "", JavaD, "build-date" ), -1, 0, 0 );
					b.startContent();
					b.characters( ddxqBuildDate, 0, 0 );
					b.endElement();
				b.endElement();
				
				//
				b.startElement( np.allocate( "", JavaD, "java" ), -1, 0, 0 );
					// Each system property becomes an element named after its key, with the value
					// as its text, in the order the property set iterates.
					b.startContent();
					for(	Iterator it = System.getProperties().entrySet().iterator();
								it.hasNext(); )
					{	//
						Map.Entry se = (Map.Entry) it.next();
						b.startElement( np.allocate( "", JavaD, (String) se.getKey() ), -1, 0, 0 );
						b.startContent();
						b.characters( (String) se.getValue(), 0, 0 );
						b.endElement();
					}
				b.endElement();

			//
			b.endElement();
			b.endDocument();	
			
			b.close();
			
			// The root is the document node built above.
			return b.getCurrentRoot();
		}catch( Throwable e ){
			throw handleError( e );
		}
	}
	
	/**
	 * Parses an XML string through SAX into a tree built by the current controller's builder and
	 * returns its document node; parse errors come back through handleError.
	 */
	public
	DocumentInfo parse(
			final String xml )
		throws XPathException
	{	try{ //
			StringReader reader = new StringReader( xml );
			InputSource src = new InputSource( reader );
			javax.xml.transform.sax.SAXSource saxSrc;
			saxSrc = new javax.xml.transform.sax.SAXSource( src );
			
			Controller c = expressionEvaluator.getController();
			Builder b = c.makeBuilder();
			Sender output = new Sender( c.makePipelineConfiguration() );
			output.send( saxSrc, b );
			return (DocumentInfo) b.getCurrentRoot();
		}catch( Throwable e ){
			throw handleError( e );
		}
	}
	
	/**
	 * Same as parse, but reads the decoded Base64 bytes as a byte stream, so the parser detects
	 * the character encoding from the data itself.
	 */
	public
	DocumentInfo parse_base64(
			final Base64BinaryValue s )
		throws XPathException
	{	try{ //
			ByteArrayInputStream bais =
					new ByteArrayInputStream( s.getBinaryValue() );
			InputSource	input = new InputSource( bais );
			javax.xml.transform.sax.SAXSource saxSrc;
			saxSrc = new javax.xml.transform.sax.SAXSource( input );
			
			Controller c = expressionEvaluator.getController();
			Builder b = c.makeBuilder();
			Sender output = new Sender( c.makePipelineConfiguration() );
			output.send( saxSrc, b );
			return (DocumentInfo) b.getCurrentRoot();
		}catch( Throwable e ){
			throw handleError( e );
		}
	}
	
	/**
	 * Turns non-XML text into a document. XMLConverters picks a SAX source for the given converter
	 * scheme, and its events are built into a tree.
	 */
	public
	DocumentInfo convert_to_xml(
			final String content,
			final String schemeAndValue )
		throws XPathException
	{	try{ //
			StreamSource src = new StreamSource( new StringReader( content ) );
			javax.xml.transform.sax.SAXSource saxSrc;
			saxSrc = XMLConverters.invokeGetSAXSource( schemeAndValue, src );
			
			Controller c = expressionEvaluator.getController();
			Builder b = c.makeBuilder();
			Sender output = new Sender( c.makePipelineConfiguration() );
			output.send( saxSrc, b );
			return (DocumentInfo) b.getCurrentRoot();			
		}catch( Throwable e ){
			throw handleError( e );
		}
	}

	/**
	 * Removes leading and/or trailing space characters (only ' ', not tabs or newlines) and
	 * returns null for a null input. With both sides on, "  ab " gives st 2 and len 4 and so "ab".
	 * "   " gives st 3, the right-hand loop stops at once because st equals len, and the result is
	 * "".
	 */
	private
	StringValue	_trim(
			final StringValue originalV,
			boolean trimLeft,
			boolean trimRight
			)
		throws XQueryException
	{	try{ //
			if( originalV == null )
				return null;

			String originalS = originalV.getStringValue();
			int len = originalS.length();
			int st = 0;
			char[] val = originalS.toCharArray();
			// Moves st past spaces at the front.
			if (trimLeft)
				while ((st < len) && (val[st] == ' '))
					st++;
			// The st < len bound stops the right-hand loop from crossing the left cut; with left
			// trimming off, "   " shrinks len to 0 and gives "".
			if (trimRight)
				while ((st < len) && (val[len-1] == ' '))
					len--;
			// When nothing was removed the original string is reused and no substring is made.
			String newS = ((st > 0) || (len < originalS.length())) ? originalS.substring(st,len) : originalS;
	
			return new StringValue( newS );
		}catch( Throwable e ){
			throw handleError( e );
		}
	}

	/**
	 * The three public forms choose which sides _trim cuts.
	 */
	public
	StringValue	trim(
			final StringValue s )
		throws XQueryException
	{
		return this._trim( s, true, true );
	}

	public
	StringValue	rtrim(
			final StringValue s )
		throws XQueryException
	{
		return this._trim( s, false, true );
	}

	public
	StringValue	ltrim(
			final StringValue s )
		throws XQueryException
	{
		return this._trim( s, true, false );
	}

	/**
	 * Ignores javaClass and wraps the object unchanged, so no conversion or type check is done.
	 */
	public
	Object javaCast(
			final Object v,
			final String javaClass )
		throws XPathException
	{	// v is a java object, we ignore the class and just return it wrapped as an ObjectValue.
		return new ObjectValue(v);
	}

	/**
	 * Each HTTP function builds a new client, sends one request with optional override headers and
	 * the execution context, and wraps the response reader as a non-resettable sequence. The
	 * client's isUrlUpdated flag is read only after the request has run.
	 */
	public
	Value	http_delete(
			final StringValue url )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
				httpClient.delete( url.getStringValue(), null, this.executionContext);
		
		// Non-resettable means the response stream is read once; the value returned by getValue is
		// what the query sees.
		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();

	}
	
	public
	Value	http_delete(
			final StringValue url,
			final NodeInfo override_headers )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
				httpClient.delete(
						url.getStringValue(), 
						override_headers, this.executionContext);
		
		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}
	
	public
	Value	http_get(
			final StringValue url )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
				httpClient.get( url.getStringValue(), null, this.executionContext);
		
		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}

	public
	Value	http_get(
			final StringValue url,
			final NodeInfo override_headers )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
				httpClient.get(	url.getStringValue(), 
												override_headers, this.executionContext);
		
		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}

	public
	Value	http_head(
			final StringValue url )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
				httpClient.head( url.getStringValue(), null, this.executionContext);
		
		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}

	public
	Value	http_head(
			final StringValue url,
			final NodeInfo override_headers )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
			httpClient.head(url.getStringValue(), override_headers, this.executionContext);
	
		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}

	public
	Value	http_options(
			final StringValue url )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
				httpClient.options( url.getStringValue(), null, this.executionContext);
		
		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}

	public
	Value	http_options(
			final StringValue url,
			final NodeInfo	override_headers )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
				httpClient.options( url.getStringValue(), override_headers, this.executionContext);
		
		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}

	/**
	 * A null content argument sends no body; otherwise the content is reduced to an item with
	 * Value.asItem before it is sent.
	 */
	public
	Value	http_post(	final StringValue url, 
										final ValueRepresentation content )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
			httpClient.post(	url.getStringValue(), 
												content == null ? null : Value.asItem( content ), null, this.executionContext);
		
		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}

	public
	Value	http_post(	final StringValue url, 
										final ValueRepresentation content,
										final NodeInfo override_headers )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
				httpClient.post(	url.getStringValue(), 
													content == null ? null : Value.asItem( content ), 
													override_headers, this.executionContext);
							
		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}

	public
	Value	http_put(	final StringValue url,
	                  final ValueRepresentation content )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
				httpClient.put(	url.getStringValue (), 
												content == null ? null : Value.asItem( content ), null, this.executionContext);

		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}

	public
	Value	http_put(	final StringValue url, 
										final ValueRepresentation content,
										final NodeInfo override_headers )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
				httpClient.put(	url.getStringValue(), 
												content == null ? null : Value.asItem( content ), 
												override_headers, this.executionContext );
							
		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}

	public
	Value	http_trace(	final StringValue url )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
				httpClient.trace( url.getStringValue (), null, this.executionContext );

		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}

	public
	Value	http_trace(	final StringValue url, 
										final NodeInfo override_headers )
		throws XQueryException
	{	assert url != null;
		//
		HTTPClient httpClient = new HTTPClient (false);

		// Submit the request
		XMLStreamReaderToXQueryStreamReader resultXQReader = 
				httpClient.trace(	url.getStringValue(), 
													override_headers, this.executionContext);
							
		return new XQueryStreamReaderSequence( resultXQReader, 
				false,	//is not a resetable	
				httpClient.isUrlUpdated
		).getValue();
	}
	
	// -[ Basic ]----------------------------------------------------------
	//
	public
	DDXQBuiltInFunctions(
		final ExpressionEvaluator expressionEvaluator )
	{	super( expressionEvaluator.getConfiguration() );
		// The evaluator serves the later function calls, and the name pool from its configuration
		// is where the wscall attribute names are allocated.
		this.expressionEvaluator = expressionEvaluator;
		this.namePool = expressionEvaluator.
				getConfiguration().getNamePool();
		// Must follow the namePool assignment, because allocation uses that pool.
		init_ellefen_wscall();
	}
	/**
	 * Call once, after construction and before evaluation; the assertion rejects a second
	 * assignment.
	 */
	public
	void	setExecutionContext(
		final ExecutionContext executionContext )
	{	//
		assert this.executionContext == null;
		this.executionContext = executionContext;
	}
	/**
	 * Finds the table row whose local name and arity match the call and returns an extension-call
	 * expression that will invoke the Java method on this instance. The namespace is not compared,
	 * so the first row with a matching local name and argument count wins. Returns null when no
	 * row matches.
	 */
	public
	com.ellefen.xquery.saxon.expr.Expression	bind(
			final StructuredQName functionName,
			final com.ellefen.xquery.saxon.expr.Expression[] staticArgs,
			final FunctionCall funCallX )
		throws XPathException
	{	//
		assert funCallX != null;
		Integer args = new Integer( funCallX.nrOfArguments() );
		
		for( int i = 0;
				 i < Functions.length;
				 i++ )
		{	//
			// Row index 1 holds an Integer, so equals compares it by value with the call's
			// argument count.
			if(	Functions[ i ][ 0 ].equals( functionName.getLocalName() ) &&
					Functions[ i ][ 1 ].equals( args ) ){
				Method u = (Method) Functions[ i ][ 2 ];
				
				final int	lnn = funCallX.getLineNumber(),
									cmn = funCallX.getColumnNumber();
				
				Configuration config = this.expressionEvaluator.getConfiguration();
				// Argument descriptors come from the parsed call, and the result type from the
				// call's resolved XQuery type.
				DDXQExtensionFunctionCall.Argument[]	dynamicArgs =
						DDXQExtensionFunctionCall.Argument.createArray( funCallX, null );
				
				//
				XQType resolvedXQuerySequenceType = funCallX.getXQType();
				
				// Wrap the method in an extension function call bound to this instance.
				DDXQExtensionFunctionCall efc =
						new DDXQExtensionFunctionCall( null );
				// Setting the instance makes the expression call the method on this factory, with
				// its execution context and evaluator, rather than on a new object.
				efc.ddxqBuiltInInstance = this;
				efc.init(	functionName,	lnn, cmn,
									config,	u,
				 					null, dynamicArgs, resolvedXQuerySequenceType, BuiltInJavaConverter,
									null );					
				// The compiled argument expressions are attached after init, ready for evaluation.
				efc.setArguments( staticArgs );
				
				return efc;
			}
		}
		
		return null;
	}
	/**
	 * Always throws: this factory binds only its own methods, so no other class can be installed.
	 */
	public final
	void	setExtensionFunctionClass(
			final Class functionClass ){
		throw new UnsupportedOperationException();
	}
	

	// -[ Base64 ]---------------------------------------------------------
	//
	public
	StringValue base64_to_string(
			final Base64BinaryValue base64 ,
			final String encoding )
		throws XPathException
	{	if( base64 == null )
			return null;;
		try{ //
			// The platform decodes the bytes with the named encoding; a null Base64 value returns
			// null before any decoding.
			String s = this.executionContext.getPlatform().convertToString(
											base64.getBinaryValue(), encoding );
			return new StringValue(	s );
		}catch( XQueryException e ){
			throw new XPathException( e );
		}
	}
	
	// -[ EDI Converters ]--------------------------------------------------
	public
	DocumentInfo analyze_edi_from_url(
			final String schemeAndUrl )
		throws XPathException
	{	try{	//
			// Splits "converter-name?url", resolves the URL part against the base URI, and runs
			// the converter's analyze mode over that resource.
			String[]	parts = splitConverterUrl( schemeAndUrl );
			String converterName = parts[ 0 ],
							urlPart = parts[ 1 ];
			
			//
			String baseURI = executionContext.getBaseURI();

			//
			Source c = executionContext.getPlatform().getURIResolver().resolve( urlPart, baseURI );
			
			//
			return this.analyze_edi( converterName, c );
		}catch( Throwable e ){
			throw handleError( e );
		}
	}
	
	public
	DocumentInfo analyze_edi_from_string(
			final String schemeAndValue,
			final String content )
		throws XPathException
	{	try{	//
			// The string is wrapped as a stream source with no system id.
			Source c = new StreamSource( new StringReader( content ) );
			return this.analyze_edi( schemeAndValue, c );
		}catch( Throwable e ){
			throw handleError( e );
		}
	}
	
	/**
	 * Runs the converter's analyze step into an in-memory result, reads that result back as a
	 * stream and builds it into a document. The source's system id is kept on the parsed stream.
	 */
	private
	DocumentInfo analyze_edi(
			final String schemeAndValue,
			final Source src )
		throws XQueryException
	{	//
		// The in-memory result lets the output be read back through invokeGetInputStream without a
		// temporary file.
		Result res = XMLConverters.newInputStreamResult();
		XMLConverters.invokeConvertToXMLAnalyze( schemeAndValue,
																						 src, res );
		InputStream is = XMLConverters.invokeGetInputStream( res );
		
		//
		Controller c = expressionEvaluator.getController();
		Builder b = c.makeBuilder();
		Sender output = new Sender(	c.makePipelineConfiguration() );
		StreamSource strSrc = new StreamSource( is, src.getSystemId() );
		output.send( strSrc, b );
		return (DocumentInfo) b.getCurrentRoot();
	}
	
	/**
	 * Returns the converter name and the URL part. The whole argument is first resolved against
	 * the base URI and stripped of a leading "converter:", then split at the first '?'. If the
	 * resolved form is "converter:abc?in.txt", the result is "abc" and "in.txt". With no '?',
	 * ME1211 reports the argument as it was passed in.
	 */
	private
	String[] splitConverterUrl(
			String schemeAndUrl )
			throws URISyntaxException, XQueryException
	{
		//
		final String showURL = schemeAndUrl;
		// Resolution comes before the split, so a relative reference is made absolute first.
		String newRef = URIResolverImpl.toURI( schemeAndUrl, executionContext.getBaseURI() ).toString();
		if( newRef.startsWith("converter:") )
		{	newRef = newRef.substring( "converter:".length() );
		}
		schemeAndUrl = newRef;
	
		// The converter name is separated from the URL by a '?'.
		final String converterName;
		final String urlPart;
		// Only the first '?' separates the two parts; any later '?' stays in the URL part.
		int q = schemeAndUrl.indexOf('?');
		if( q == -1 ) {
			throw new XQueryException( "ME1211",
															MediatorMessage.Messages,
															showURL );
		}
		converterName = schemeAndUrl.substring(0, q);
		urlPart = schemeAndUrl.substring(q + 1);
		
		return new String[]{ converterName, urlPart };
	}

	/**
	 * Converts the resource at the URL using the converter, with the given document as an extra
	 * DOM input to the conversion, and builds the converter's output into a new document.
	 */
	public
	DocumentInfo edi_to_xml_from_url(
			final String schemeAndUrl,
			final DocumentInfo doc )
		throws XPathException
	{	try{	//
			String[]	parts = splitConverterUrl( schemeAndUrl );
			String converterName = parts[ 0 ],
							urlPart = parts[ 1 ];
			
			//
			String baseURI = executionContext.getBaseURI();
			//
			Source c;
			c = executionContext.getPlatform().getURIResolver().resolve( urlPart, baseURI );
			
			//
			SaxonToXQueryStreamReader xqueryReader = 
					new SaxonToXQueryStreamReader(doc);
			// The query document is streamed into a DOM document so it can be passed as a
			// DOMSource.
			Document inputDocument = (Document) new XQueryStreamReaderToDOMNode().parse(xqueryReader);
			
			//
			Result res = XMLConverters.newInputStreamResult();
			// The converter reads both the resolved resource and the DOM input and writes into the
			// in-memory result.
			XMLConverters.invokeConvertToXMLConvert( converterName, c, res, new DOMSource(inputDocument) );
			InputStream is = XMLConverters.invokeGetInputStream( res );
						
			//
			Controller cont = expressionEvaluator.getController();
			Builder b = cont.makeBuilder();
			Sender output = new Sender(	cont.makePipelineConfiguration() );
			StreamSource		strSrc = new StreamSource( is );
			output.send( strSrc, b );
			return (DocumentInfo) b.getCurrentRoot();
		}catch( Throwable e ){
			throw handleError( e );
		}
	}
	
	/**
	 * Same as edi_to_xml_from_url, but the data is the string content and the converter is named
	 * directly by schemeAndValue.
	 */
	public
	DocumentInfo edi_to_xml_from_string(
			final String schemeAndValue,
			final String content,
			final DocumentInfo doc )
		throws XPathException
	{	try{	//
			StreamSource		strSrc = new StreamSource( new StringReader( content ) );

			//
			SaxonToXQueryStreamReader xqueryReader = 
					new SaxonToXQueryStreamReader(doc);
			Document inputDocument = 
					(Document) new XQueryStreamReaderToDOMNode().parse(xqueryReader);
			
			//
			Result res = XMLConverters.newInputStreamResult();
			XMLConverters.invokeConvertToXMLConvert( schemeAndValue, strSrc, res, new DOMSource( inputDocument ) );
			InputStream is = XMLConverters.invokeGetInputStream( res );
						
			//
			Controller c = expressionEvaluator.getController();
			Builder b = c.makeBuilder();
			Sender output = new Sender(	c.makePipelineConfiguration() );
			// The variable is reused: it now points at the converter's output rather than the
			// input string.
			strSrc = new StreamSource( is );
			output.send( strSrc, b );
			return (DocumentInfo) b.getCurrentRoot();
		}catch( Throwable e ){
			throw handleError( e );
		}
	}

	// -[ Number and Date Formatters ]-------------------------------------
	private
	final static String	DecimalFormatName =
			"ellefen-me:decimal-format";
	//
	private	DecimalSymbols	formatNumberSymbols; //<-- Registered on first use.
	
	/**
	 * The two-argument form sends null for every symbol, so the defaults below apply.
	 */
	public
	StringValue format_number(
			NumericValue number,
			final StringValue formatV )
		throws XQueryException
	{	//
		return format_number(
							number, formatV,
							null, null,
							null, null,
							null, null,
							null, null,
							null, null );
	}
	/**
	 * Formats a number by setting the symbols of a named decimal format, then evaluating the
	 * standard format-number with that format's name as its third argument. Each argument left
	 * null takes the default symbol shown beside it. Every symbol except infinity and NaN must be
	 * exactly one character.
	 */
	public
	StringValue format_number(
			NumericValue number,
			final StringValue formatV,
			final StringValue decimalSeparatorV,
			final StringValue groupingSeparatorV,
			final StringValue infinityV,
			final StringValue minusSignV,
			final StringValue NaNV,
			final StringValue percentV,
			final StringValue perMilleV,
			final StringValue zeroDigitV,
			final StringValue digitV,
			final StringValue patternSeparatorV )
		throws XQueryException
	{	//
		// A null number is treated as NaN, so it is printed with the NaN string, "NaN" by default.
		if( number == null )
		{	// An empty number is formatted as NaN.
			number = DoubleValue.NaN;
		}
		
	  // -[ Cached Globals ]-----------
	  if( formatNumberSymbols == null )
	  {	formatNumberSymbols = new DecimalSymbols();
	  	// Registered once per instance, the first time it is used. Later calls change the same
	  	// DecimalSymbols object in place, so the registered format always carries the symbols of
	  	// the most recent call.
	  	expressionEvaluator
	  			.getController().getExecutable().getDecimalFormatManager()
	  			.setNamedDecimalFormat(
	  					new StructuredQName( "ellefen-me", NamespaceUri2, "decimal-format" ),
	  					formatNumberSymbols, -1000 );
	  }
	  // Every field is reassigned on each call, so no setting carries over from an earlier call.
	  DecimalSymbols ds = formatNumberSymbols;
	  // -[ To UCS-4 ]-----------------
	  ds.decimalSeparator = format_number_to_char(
				decimalSeparatorV == null ? "." : decimalSeparatorV.getStringValue(),
				"decimal-separator" );
	  
	  ds.groupingSeparator = format_number_to_char(
				groupingSeparatorV == null ? "," : groupingSeparatorV.getStringValue(),
				"grouping-separator" );

	  // Infinity and NaN are strings of any length; the other symbols must each be one character.
	  ds.infinity = infinityV == null ? "Infinity" : infinityV.getStringValue();
	  
	  ds.minusSign = format_number_to_char(
				minusSignV == null ? "-" :  minusSignV.getStringValue(),
				"minus-sign" );
	  
	  ds.NaN = NaNV == null ? "NaN" :  NaNV.getStringValue();
	  
	  ds.percent = format_number_to_char(
				percentV == null ? "%" :  percentV.getStringValue(),
				"percent" );

	  ds.permill = format_number_to_char(
				perMilleV == null ? "\u2030" :  perMilleV.getStringValue(),
				"per-mille" );
	  
	  ds.zeroDigit = format_number_to_char(
				zeroDigitV == null ? "0" :  zeroDigitV.getStringValue(),
				"zero-digit" );

	  ds.digit = format_number_to_char(
				digitV == null ? "#" :  digitV.getStringValue(),
				"digit" );

	  ds.patternSeparator = format_number_to_char(
				patternSeparatorV == null ? ";" :  patternSeparatorV.getStringValue(),
				"pattern-separator" );

	  XPathContext xpc;
	  com.ellefen.xquery.saxon.expr.FunctionCall f2;
	  xpc = expressionEvaluator.getNewXPathContext();
	  // The third argument is a lexical name whose prefix and local part match those used when the
	  // format was registered.
	  f2 = SystemFunction.makeSystemFunction(
				"format-number",
	  		new Expression[]{ new ValueExpression( number ),
	  											new ValueExpression( formatV ),
	  											new ValueExpression( new StringValue( DecimalFormatName ) ) });
	  // Type-checked against the static context so format-number resolves the decimal format name
	  // before it is evaluated.
	  f2.typeCheck(
				ExpressionVisitor.make(
						expressionEvaluator.getSaxonStaticContext() ), null );
		
		return new StringValue(
				f2.evaluateAsString( xpc ) );
	}
	
	/**
	 * Converts a symbol string into its single code point, throwing an XQueryException that names
	 * the parameter when the string has zero or several characters: "." passes, while "" or "ab"
	 * fail.
	 */
	private
  int format_number_to_char(
    final String propertyCharAsString,
    final String propertyName )
    throws XQueryException
  {	//
    // Expanding to code points lets a character outside the Basic Multilingual Plane, held as two
    // UTF-16 units, count as one character.
    int[] ucs4 = StringValue.expand( propertyCharAsString );
    if( ucs4.length != 1 )
    {	//
      throw new XQueryException(
        "The value \"" + propertyCharAsString +
          "\" of parameter $" + propertyName + " should be a single character." );
    }
    return ucs4[ 0 ];
  }

	/**
	 * Each date, dateTime and time form hands its arguments to _format_calendar; the two-argument
	 * forms pass null for language, calendar and country.
	 */
	public
	StringValue	format_date(	final DateValue date,
														final StringValue pic )
		throws XPathException
	{	//
		return _format_calendar( date, pic, null, null, null );
	}

	public
	StringValue	format_date(	final DateValue date,
														final StringValue pic,
														final StringValue language,
														final StringValue calendar,
														final StringValue country )
		throws XPathException
	{	//
		return _format_calendar( date, pic, language, calendar, country );
	}
	
	public
	StringValue	format_dateTime(	final DateTimeValue timestamp,
															final StringValue pic )
		throws XPathException
	{	//
		return _format_calendar( timestamp, pic, null, null, null );
	}
	
	public
	StringValue	format_dateTime(	final DateTimeValue timestamp,
															final StringValue pic,
															final StringValue language,
															final StringValue calendar,
															final StringValue country )
		throws XPathException
	{	//
		return _format_calendar( timestamp, pic, language, calendar, country );
	}
	
	
	public
	StringValue	format_time(	final TimeValue time,
														final StringValue pic )
		throws XPathException
	{	//
		return _format_calendar( time, pic, null, null, null );
	}
	
	public
	StringValue	format_time(	final TimeValue time,
														final StringValue pic,
														final StringValue language,
														final StringValue calendar,
														final StringValue country )
		throws XPathException
	{	//
		return _format_calendar( time, pic, language, calendar, country );
	}
	
	/**
	 * Evaluates the standard date-formatting function on the five values in a fresh XPath context
	 * and returns the string it produces.
	 */
	public
	StringValue	_format_calendar(
			final CalendarValue	timestamp,
			final StringValue pic,
			final StringValue language,
			final StringValue calendar,
			final StringValue country )
		throws XPathException
	{	//
		// Missing optional arguments are passed as empty sequences.
		FormatDate n = new FormatDate();
		// Empty sequences in place of null options give the formatter its default language,
		// calendar and country behaviour.
		n.setArguments(
			new Expression[]{
				new ValueExpression( timestamp ),
				new ValueExpression( pic ),
				new ValueExpression( (language == null) ? EmptySequence.getInstance() : language ),
				new ValueExpression( (calendar == null) ? EmptySequence.getInstance() : calendar ),
				new ValueExpression( (country == null) ? EmptySequence.getInstance() : country )
			}
		);
		
		XPathContext xpcontext = expressionEvaluator.getNewXPathContext();
		return new StringValue( n.evaluateAsString( xpcontext ) );
	}
	
	// Converts the Java results of built-in functions back to XQuery values.
	private static final class BuiltInJavaConverter
		extends JavaConverter
	{	//
		/**
		 * Nodes are wrapped as single-node values and Values pass through unchanged. Anything else
		 * must be a ValueRepresentation, which is turned into a Value. The node test comes first
		 * because a node also counts as a ValueRepresentation and would otherwise go down the
		 * generic path.
		 */
		protected
		Value	convert(	final Object o,
										final ObjectModelFactory factory )
			throws XPathException
		{	//
			if( o instanceof NodeInfo )
			{	NodeInfo node = (NodeInfo) o;
				return new SingletonNode( node );
			}
			if( o instanceof Value )
			{	return (Value) o;
			}
			assert o instanceof ValueRepresentation;
			return Value.asValue( (ValueRepresentation) o );
		}
	}
}
