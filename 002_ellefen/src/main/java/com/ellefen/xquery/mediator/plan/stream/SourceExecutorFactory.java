/*
 * Builds, from one plan expression, the SourceExecutor that produces a streaming source's input at
 * run time. The static create method tests flags on the generator visitor's stream info in a fixed
 * order: document by literal or by variable, external or intermediate variable, extension Java
 * function, collection by literal or by variable, and HTTP call. It then constructs the matching
 * nested executor, resolving variable names to plan slot indexes and converting literal arguments
 * while the plan is built. At execution each executor reads the shared execution context (current
 * variable slots, the document URI resolver, global variable values) and returns a raw Iterator
 * over Sources, nodes, values or sequences. Each executor also reports a quantifier and writes
 * itself to the plan logger as a single childless node.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StAXSource;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.conversion.JavaConverter;
import com.ellefen.xquery.mediator.conversion.StaticToSaxon;
import com.ellefen.xquery.mediator.plan.BuiltInFunctionPhysOpImpl;
import com.ellefen.xquery.mediator.plan.PhysicalOperatorContext;
import com.ellefen.xquery.mediator.plan.stream.SExecutionPlanGenerator.GeneratorVisitor;
import com.ellefen.xquery.mediator.plan.stream.SPhysicalOperator.LoggerContext;
import com.ellefen.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.ellefen.xquery.mediator.xtuple.DDXQExtensionFunctionCall;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.SequenceUngrouper;
import com.ellefen.xquery.mediator.xtuple.SourceSequence;
import com.ellefen.xquery.mediator.xtuple.ValueExpression;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.om.EmptyIterator;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.StructuredQName;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.SingletonNode;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.SingletonIterator;
import com.ellefen.xquery.util.XQueryException;

import java.lang.reflect.AccessibleObject;
import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Raw Iterator types are used throughout, so unchecked warnings are suppressed for the whole
 * class.
 */
@SuppressWarnings("unchecked")
final class SourceExecutorFactory
{
	/**
	 * Wraps the iterator returned by collection resolution and turns each String href into a
	 * Source through the document URI resolver, relative to the plan's base URI. Objects that are
	 * not strings pass through unchanged.
	 */
	static class CollectionIterator implements Iterator
	{
		private final DDXQCustomURIResolver uriResolver;
		private final String baseURI;

		private final Iterator iterator;

		public CollectionIterator(SExecutionContext executionContext, Iterator iterator)
		{
			assert executionContext != null;
			assert iterator != null;
			// The resolver and base URI are captured once here, so next() needs no execution
			// context.
			this.uriResolver = executionContext.shared.executionContext.getDocumentURIResolver();
			this.baseURI = executionContext.plan.baseURI;
			this.iterator = iterator;
		}

		// ===== Iterator =====================================
		public boolean hasNext()
		{
			return iterator.hasNext();
		}

		public Object next()
		{
			Object value = iterator.next();
			if ( value instanceof String )
			{
				String href = (String) value;
				//xxx: we always return a source, but it is not mandatory
				try {
					// TransformerException is checked and Iterator.next cannot declare it, so it
					// is rethrown unchecked and escapes to whoever is iterating.
					value = uriResolver.resolve(href, baseURI, true);
				}
				catch ( TransformerException e ) {
					throw new RuntimeException(e);//unexpected
				}
			}
			return value;
		}

		public void remove()
		{
			// Removal is delegated, so whether it is supported depends on the iterator returned by
			// collection resolution.
			iterator.remove();
		}

	}

	/**
	 * Produces a collection's members in one of two modes: a fixed URL known at plan time, or a
	 * URL read from a plan variable slot. urlIx == -1 marks the fixed mode.
	 */
	private static class CollectionSourceExecutor extends SourceExecutor
	{
		private final String url;
		private final int urlIx;
		/**
		 * Used only to locate the error raised when the URL variable holds more than one item.
		 */
		private final MappedExpressionLocation urlLoc;//only for IntermediateVariable

		/**
		 * url may be null here: create passes null when the collection call has no argument, and
		 * that null reaches resolveCollection.
		 */
		public CollectionSourceExecutor(int currentValueIx, String url)
		{
			super(currentValueIx);
			this.url = url;
			this.urlIx = -1;
			this.urlLoc = null;
		}

		public CollectionSourceExecutor(int currentValueIx, int urlIx, MappedExpressionLocation loc)
		{
			super(currentValueIx);
			this.url = null;
			assert urlIx >= 0;
			this.urlIx = urlIx;
			this.urlLoc = loc;
		}

		// ===== SourceExecutor =====================================
		public Iterator execute(SExecutionContext executionContext) throws XQueryException
		{
			try {
				String value = null;
				// The mode is chosen by urlIx, not by url, because url is legitimately null for an
				// argument-less collection call.
				if ( urlIx == -1 )
					value = url;
				else
				{
					assert urlIx != -1;
					Sequence val = executionContext.shared.executionPlanContext.getCurrentVariable(urlIx);
					SequenceUngrouper ungr = val.getSequenceUngrouper();
					// An empty variable leaves value null, so resolution still runs with a null
					// URL. DocSourceExecutor returns an empty iterator in the same case. A
					// variable holding ("a","b") passes the first hasNext, reads "a", then finds a
					// second item and fails against the xs:string? cardinality.
					if ( ungr.hasNext() )
					{
						value = ungr.next().getValue().getStringValue();//string
						if ( ungr.hasNext() )//more than 1 (value) in Sequence
							throw MediatorMessage.createMoreThanOneQuantifierException( "xs:string?",
								urlLoc );
					}
				}
				Iterator itr = DDXQCustomURIResolver.resolveCollection(
					value, executionContext.plan.baseURI, executionContext.shared.executionContext );
				// The resolved iterator may yield hrefs, which CollectionIterator converts to
				// Sources lazily, one per next().
				return new CollectionIterator(executionContext, itr);
			}
			catch ( DDXQCustomURIResolver.CollectionNotFoundException e ) {
				// The wrapped cause is reported when present, otherwise the not-found exception
				// itself, in both cases under error code FODC0004.
				Throwable t = e.getException();
				if ( t == null ) t = e;
				throw executionContext.plan.planExceptionFactory.createException( t, "FODC0004" );
			}
		}

		public int getQuantifier()
		{
			return 3;
		}

		public void log( LoggerContext loggerContext )
		{
			// The attributes map belongs to the logger context and is shared between nodes, so it
			// is cleared right after beginNode to keep this node's entries out of the next node.
			// url is null in variable mode.
			loggerContext.attributes.put( "currentValueIx", Integer.toString(currentValueIx) );
			loggerContext.attributes.put( "url", url );
			loggerContext.treeSerializer.beginNode( "CollectionSourceExecutor", loggerContext.attributes );
			loggerContext.attributes.clear();
			loggerContext.treeSerializer.endNode();
		}

		public String toString()
		{
			return url;
		}
	}

	/**
	 * Produces exactly one document Source, or none. The mode is chosen by url != null, which the
	 * fixed-URL constructor guarantees through its assertion.
	 */
	private static class DocSourceExecutor extends SourceExecutor
	{
		private final String url;
		private final int urlIx;
		private final MappedExpressionLocation urlLoc;//only for IntermediateVariable

		public DocSourceExecutor(int currentValueIx, String url)
		{
			super(currentValueIx);
			assert url != null;
			this.url = url;
			this.urlIx = -1;
			this.urlLoc = null;
		}

		public DocSourceExecutor(int currentValueIx, int urlIx, MappedExpressionLocation loc)
		{
			super(currentValueIx);
			this.url = null;
			this.urlIx = urlIx;
			this.urlLoc = loc;
		}

		// ===== SourceExecutor =====================================
		public Iterator execute(SExecutionContext executionContext) throws XQueryException
		{
			try {
				String value = null;
				if ( url != null )
					value = url;
				else
				{
					assert urlIx != -1;
					Sequence val = executionContext.shared.executionPlanContext.getCurrentVariable(urlIx);
					SequenceUngrouper ungr = val.getSequenceUngrouper();
					// Zero items in the URL variable yield an empty result, since xs:string?
					// allows the empty sequence.
					if ( !ungr.hasNext() ) //0 in sequence -> EmptySequence
						return com.ellefen.xquery.util.EmptyIterator.Instance;
					value = ungr.next().getValue().getStringValue();//string
					if ( ungr.hasNext() ) //more than 1 (value) in Sequence
						throw MediatorMessage.createMoreThanOneQuantifierException( "xs:string?",
							urlLoc );
				}
				String baseURI = executionContext.plan.baseURI;
				//XXX: DoDoc, need to call the resolve with the opt property
				Source source = executionContext.shared.executionContext.getDocumentURIResolver().resolve( value, baseURI,
					true, true );
				// The resolved Source is returned as the only element.
				return new SingletonIterator( source );
			}
			catch ( TransformerException e ) {
				// Any TransformerException from resolution, including a missing document, becomes
				// error FODC0002.
				throw executionContext.plan.planExceptionFactory.createException( (Throwable)e, "FODC0002" );
			}
		}

		public int getQuantifier()
		{
			return 0;//XXX:1 this cannot be that simple
		}

		public void log( LoggerContext loggerContext )
		{
			loggerContext.attributes.put( "currentValueIx", Integer.toString(currentValueIx) );
			if ( url != null )
				loggerContext.attributes.put( "url", url );
			// Only the attributes of the active mode are logged.
			if ( urlIx != -1 )
				loggerContext.attributes.put( "urlIx", Integer.toString(urlIx) );
			loggerContext.treeSerializer.beginNode( "DocSourceExecutor", loggerContext.attributes );
			loggerContext.attributes.clear();
			loggerContext.treeSerializer.endNode();
		}

		public String toString()
		{
			return url;
		}
	}

	/**
	 * Streams the value bound to a global external variable, looked up at run time by the name
	 * taken from the stream info.
	 */
	private static class ExtVarSourceExecutor extends SourceExecutor
	{
		protected final SExecutionContext.PlanExceptionFactory planExceptionFactory;
		protected final String qname;

		public ExtVarSourceExecutor( int currentValueIx, GeneratorVisitor generatorVisitor, VarDecl expr )
		{
			super(currentValueIx);

			this.qname = generatorVisitor.streamInfo.getName();
			this.planExceptionFactory = generatorVisitor.planExceptionFactory;
		}

		// ===== SourceExecutor =====================================
		public Iterator execute(SExecutionContext executionContext) throws XQueryException
		{
			Sequence value = executionContext.shared.executionContext.getGlobalVariableValue(qname);
			// A SourceSequence that has not been materialized hands over its own source iterator,
			// so the external input is consumed as a stream without first being built into a
			// value.
			if ( !value.isMaterialized() && value instanceof SourceSequence )
			{
				assert value instanceof SourceSequence;
				return ((SourceSequence)value).getSourceIterator();
			}
			com.ellefen.xquery.saxon.value.Value saxonValue = value.getValue();
			// A single node is unwrapped so that the consumer receives the NodeInfo itself rather
			// than the Saxon value holding it.
			if ( saxonValue instanceof SingletonNode )
			{
				//XXX:reuse the SingletonNode, but the constructor is default
				NodeInfo node = ((SingletonNode)saxonValue).getNode();
				return new SingletonIterator( node );
			}
			else
			{
				// Any other value is walked item by item through the adapter below.
				return new SequenceIterator2Iterator ( saxonValue.iterate() );
			}
		}

		public int getQuantifier()
		{
			return 3;
		}

		public void log( LoggerContext loggerContext )
		{
			loggerContext.attributes.put( "currentValueIx", Integer.toString(currentValueIx) );
			loggerContext.attributes.put( "qname", qname );
			loggerContext.treeSerializer.beginNode( "ExtVarSourceExecutor", loggerContext.attributes );
			loggerContext.attributes.clear();
			loggerContext.treeSerializer.endNode();
		}

		public String toString()
		{
			return qname;
		}
	}

	/**
	 * Adapts a cursor-style SequenceIterator, whose current() returns the item at the last next(),
	 * to java.util.Iterator by keeping one item pending. For a sequence (a, b): the constructor
	 * moves to a; next() returns a and moves to b; next() returns b and moves past the end; then
	 * current() is null and hasNext() is false.
	 */
	private static class SequenceIterator2Iterator implements Iterator
	{
        private SequenceIterator iter;

		//constructor
		SequenceIterator2Iterator(SequenceIterator itr) throws XQueryException
		{
			assert itr != null;
			this.iter = itr;
			//move to first
			iter.next();
		}

		// ==== Iterator ============================
		public boolean hasNext()
		{
		    return iter.current() != null;
		}

		public Object next()
		{
		    try {
		        Item item = iter.current();
		        iter.next();
		        return item;
		    } catch (XPathException e) {
		        // XPathException is checked, so it is rethrown unchecked to fit the Iterator
		        // contract.
		        throw new RuntimeException(e);
		    }
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Streams the value of a prolog variable that the mediator plan computes itself. The value is
	 * read from the plan's current-variable slot, whose index is resolved once from the
	 * declaration's local name.
	 */
	private static class IntermediateVarSourceExecutor extends SourceExecutor
	{
		protected final SExecutionContext.PlanExceptionFactory planExceptionFactory;
		protected final String qname;
		//XXX:2 can be avoided
		protected final int mediatorCurrentVariableIndex;

		public IntermediateVarSourceExecutor( int currentValueIx, GeneratorVisitor generatorVisitor, VarDecl expr )
		{
			super(currentValueIx);

			this.qname = generatorVisitor.streamInfo.getName();
			this.planExceptionFactory = generatorVisitor.planExceptionFactory;
			this.mediatorCurrentVariableIndex =
				generatorVisitor.mediatorPlan.getIndexForVariable( expr.getName().getLocalPart() );
			// -1 means the plan has no slot for that name.
			assert mediatorCurrentVariableIndex != -1;
		}

		// ===== SourceExecutor =====================================
		public Iterator execute(SExecutionContext executionContext) throws XQueryException
		{
			//get the value from the current value
			Sequence value = executionContext.shared.executionPlanContext.getCurrentVariable(mediatorCurrentVariableIndex);
			// A materialized value is returned as one element: a single node is unwrapped to its
			// NodeInfo, and any other value is passed whole rather than iterated item by item as
			// in ExtVarSourceExecutor.
			if ( value.isMaterialized() )
			{
				com.ellefen.xquery.saxon.value.Value saxonValue = value.getValue();
				if ( saxonValue instanceof SingletonNode )
				{
					//XXX:reuse the SingletonNode, but the constructor is default
					NodeInfo node = ((SingletonNode)saxonValue).getNode();
					return new SingletonIterator( node );
				}
				else
					return new SingletonIterator( saxonValue );
			}
			else 
			{
				// An unmaterialized value is expected to be an SXTupleSequence and is handed on as
				// the single element, to be resolved by the consumer.
				assert value instanceof SXTupleSequence;
				//future resolution
				return new SingletonIterator( value );//this can be any Object, preferable XTuple
			}
		}

		public int getQuantifier()
		{
			return 3;
		}

		public void log( LoggerContext loggerContext )
		{
			loggerContext.attributes.put( "currentValueIx", Integer.toString(currentValueIx) );
			loggerContext.attributes.put( "qname", qname );
			loggerContext.attributes.put( "mediatorCurrentVariableIndex",
				Integer.toString(mediatorCurrentVariableIndex) );
			loggerContext.treeSerializer.beginNode( "IntermediateVarSourceExecutor", loggerContext.attributes );
			loggerContext.attributes.clear();
			loggerContext.treeSerializer.endNode();
		}

		public String toString()
		{
			return qname;
		}
	}

	/**
	 * Runs an extension Java function whose result streams as the source. The constructor
	 * configures one DDXQExtensionFunctionCall and records, for each argument, either a variable
	 * slot index or a literal converted once. execute supplies current values and returns the
	 * call's source iterator.
	 */
	private static class NativeSourceExecutor extends SourceExecutor
	{
		private final String name;
		private final DDXQExtensionFunctionCall extfc;
		private final int[] argsIx;
		/**
		 * Stays null when the call has no arguments. Otherwise a non-null entry marks a literal
		 * argument.
		 */
		private Value[] literals; // a literal argument (not bound to a variable), converted once
		private final int quantifier;

		// constructor
		public NativeSourceExecutor( int currentValueIx, FunctionCall funcall, GeneratorVisitor generatorVisitor )
			throws XQueryException
		{
			super(currentValueIx);
			// Created once and reused: every execute overwrites its execution context and its
			// arguments before calling iterate.
			extfc = new DDXQExtensionFunctionCall(null);

			this.name = generatorVisitor.streamInfo.getName();
			this.quantifier = funcall.getXQType().quantifier();

			//instanciate the extfc
			int startLine = funcall.getLineNumber();
			int startColumn = funcall.getColumnNumber();

			//extfc
			com.ellefen.xquery.saxon.Configuration config =
				generatorVisitor.planPrepareContext
		    		.getExpressionEvaluator().getConfiguration();
			AccessibleObject javaFunction = funcall.getJavaFunction();
			Class declaringJClass = funcall.getJavaBaseClass();
			DDXQExtensionFunctionCall.Argument[] args =
				DDXQExtensionFunctionCall.Argument.createArray(
					funcall, generatorVisitor.mainModuleStaticContext.getLocationURI() );
			XQType xQType = funcall.getXQType();

			JavaConverter jconv = null;
			String projName = generatorVisitor.streamInfo.getProjectionId();//with the prefix

			//make the projection qualifier
			StructuredQName funcName =
				new StructuredQName(
					"",//no prefix 
					name,
					"ddtekjava:com.ellefen.xquery.mediator.plan.StreamingSourcePhysOpImpl" );

			//setter, this is not beautiful
			extfc.init( funcName, startLine, startColumn,
				config, javaFunction, declaringJClass, args, xQType, jconv, projName );

			//store the args
			ExpressionList exprList = funcall.getArguments();
			// With no arguments argsIx is empty, so the loops in execute never read the null
			// literals array.
			if ( exprList == null )
				argsIx = new int[0];
			else
			{
				// Every argument is a variable reference or a literal. Each index is looked up by
				// local name.
				argsIx = new int[exprList.size()];
				literals = new Value[argsIx.length];
				for( int i = 0; i < argsIx.length; i++ )
				{
					// For a literal, argsIx[i] stays 0 and literals[i] holds the converted value.
					// For example f($x, "a") gives argsIx = [slot of x, 0] and literals = [null,
					// "a"].
					if ( exprList.get(i).getExpressionKind() != Expression.VAR_NAME ) { literals[i] = StaticToSaxon.convertLiteral( exprList.get(i) ); continue; }
					//finds the index of the variable
					String localName = ((VarName)exprList.get(i)).getName().getLocalPart();
					argsIx[i] = generatorVisitor.mediatorPlan.getIndexForVariable(localName);
					assert argsIx[i] != -1;
				}
			}
		}

		// ===== SourceExecutor =====================================
		public Iterator execute(SExecutionContext executionContext) throws XQueryException
		{
			//set the executionContext
			extfc.setExecutionContext( executionContext.shared.executionContext );

			//get the current arguments
			com.ellefen.xquery.saxon.value.Value[] values =
				new com.ellefen.xquery.saxon.value.Value[ argsIx.length ];
			for ( int i = 0; i < values.length; i++ )
				values[i] = literals[i] != null ? literals[i] : executionContext.shared.executionPlanContext.getCurrentVariable( argsIx[i] ).getValue();

			//set the arguments
			ValueExpression[] exprs =
				new ValueExpression[ values.length ];
			for ( int i = 0; i < values.length; i++ )
				//XXX:to initiaze the ValueExpression
				exprs[i] = new ValueExpression(values[i]);
			extfc.setArguments(exprs);

			//value
			com.ellefen.xquery.saxon.expr.XPathContext xPathContext =
				executionContext.shared.executionContext.getExpressionEvaluator()
					.getNewXPathContext();

			//call the function call
			SequenceIterator seqItr = extfc.iterate(xPathContext);
			Iterator out;
			// An empty result maps to the utility empty iterator. Any other result is cast to
			// LazySourceSequenceIterator and its underlying source iterator is returned, so items
			// are not converted through Saxon.
			if ( seqItr instanceof EmptyIterator )
				out = com.ellefen.xquery.util.EmptyIterator.Instance;
			else
				out =
					((SourceSequence.LazySourceSequenceIterator)seqItr).getSourceIterator();
			return out;
		}

		public int getQuantifier()
		{
			// Fixed at construction from the static type of the call.
			return quantifier;//from the function signature
		}

		public void log( LoggerContext loggerContext )
		{
			loggerContext.attributes.put( "currentValueIx", Integer.toString(currentValueIx) );
			loggerContext.attributes.put( "name", name );
			loggerContext.treeSerializer.beginNode( "NativeSourceExecutor", loggerContext.attributes );
			loggerContext.attributes.clear();
			loggerContext.treeSerializer.endNode();
		}

		public String toString()
		{
			return name;
		}
	}

	/**
	 * Runs an HTTP built-in function through a BuiltInFunctionPhysOpImpl chosen by the function's
	 * identity. Each argument is recorded as a variable slot index or a converted literal,
	 * together with a location that names the function and the argument position.
	 */
	private static class HttpSourceExecutor extends SourceExecutor
	{
		private final String name;
		private final int quantifier;
		private final BuiltInFunctionPhysOpImpl httpCall;

		public HttpSourceExecutor( int currentValueIx, FunctionCall functionCall, GeneratorVisitor generatorVisitor )
		throws XQueryException
		{
			super(currentValueIx);

			this.name = generatorVisitor.streamInfo.getName();
			this.quantifier = functionCall.getXQType().quantifier();

			assert functionCall.isHttp();
			ExpressionList exprList = functionCall.getArguments();

			ModuleStaticContext mainModuleSC = generatorVisitor.mainModuleStaticContext;

			//XXX: the iterate() of the functionCall is not used
			ExpressionLocation expressionLocation =
				new ExpressionLocation(functionCall, mainModuleSC.getLocationURI());

			MappedExpressionLocation[] locations = new MappedExpressionLocation[functionCall.nrOfArguments()];
			int[] arguments = new int[functionCall.nrOfArguments()];
			Value[] values = new Value[functionCall.nrOfArguments()];
			String[] strings = null;
			for ( int i = 0; i < functionCall.nrOfArguments(); i++ )
			{
				Expression arg = exprList.get(i);
				if ( arg.getExpressionKind() == Expression.VAR_NAME ) //variable reference
				{
					//finds the index of the variable
					String localName = ((VarName)arg).getName().getLocalPart();
					arguments[i] = generatorVisitor.mediatorPlan.getIndexForVariable(localName);
					assert arguments[i] >= 0;
				}
				else
				{
					values[i] = StaticToSaxon.convertLiteral( arg );
				}

				//location
				locations[i] =
					new MappedExpressionLocation( functionCall, mainModuleSC.getLocationURI(), MappedExpressionLocation.FUNCTION,
						functionCall.getName().toString(), i+1 );

				//strings
				if ( strings != null )
					strings[i] = arg.toString();
			}

			// Passed unchanged to whichever operator the switch builds.
			boolean staticArgListCompaction = true;

			// Each HTTP method has its own operator class. Any other built-in function fails with
			// a plain XQueryException.
			switch( functionCall.getBuiltInFunction() )
			{
				case BuiltInFunctions.ELLEFEN_HTTP_DELETE: httpCall = new BuiltInFunctionPhysOpImpl.HTTPDelete (expressionLocation,locations,arguments,values,staticArgListCompaction); break;
				case BuiltInFunctions.ELLEFEN_HTTP_GET: httpCall = new BuiltInFunctionPhysOpImpl.HTTPGet    (expressionLocation,locations,arguments,values,staticArgListCompaction); break;
				case BuiltInFunctions.ELLEFEN_HTTP_HEAD: httpCall = new BuiltInFunctionPhysOpImpl.HTTPHead   (expressionLocation,locations,arguments,values,staticArgListCompaction); break;
				case BuiltInFunctions.ELLEFEN_HTTP_OPTIONS: httpCall = new BuiltInFunctionPhysOpImpl.HTTPOptions(expressionLocation,locations,arguments,values,staticArgListCompaction); break;
				case BuiltInFunctions.ELLEFEN_HTTP_POST: httpCall = new BuiltInFunctionPhysOpImpl.HTTPPost   (expressionLocation,locations,arguments,values,staticArgListCompaction); break;
				case BuiltInFunctions.ELLEFEN_HTTP_PUT: httpCall = new BuiltInFunctionPhysOpImpl.HTTPPut    (expressionLocation,locations,arguments,values,staticArgListCompaction); break;
				case BuiltInFunctions.ELLEFEN_HTTP_TRACE: httpCall = new BuiltInFunctionPhysOpImpl.HTTPTrace  (expressionLocation,locations,arguments,values,staticArgListCompaction); break;
				default:
					throw new XQueryException();	
			}
		}

		// ===== SourceExecutor =====================================
		public Iterator execute(SExecutionContext executionContext) throws XQueryException
		{
			// The operator is started and exactly one tuple is pulled from it, and only its first
			// sequence is used.
			PhysicalOperatorContext poContext = httpCall.execute( executionContext.shared.executionPlanContext, null );
			XTuple tuple = httpCall.next( executionContext.shared.executionPlanContext, poContext );
			assert tuple != null;

			//when 1 value, they return a materialized sequence so we can get the value with this
			Sequence seq = tuple.getSequenceAtIndex(0);
			// A materialized sequence is returned as one value.
			if ( seq.isMaterialized() )
				return new SingletonIterator( seq.getValue() );
			
			//otherwise wrap the streamReader
			XMLStreamReader streamReader = ((XMLStreamReaderToXQueryStreamReader)
				tuple.getSequenceAtIndex(0).getStreamReader()).getDelegate();
			javax.xml.transform.Source source = new StAXSource(streamReader);
			source.setSystemId(streamReader.getLocation().getSystemId());
			return new SingletonIterator( source );//return one StAXSource
		}

		public int getQuantifier()
		{
			return quantifier;
		}

		public void log( LoggerContext loggerContext )
		{
			loggerContext.attributes.put( "currentValueIx", Integer.toString(currentValueIx) );
			loggerContext.attributes.put( "name", name );
			loggerContext.treeSerializer.beginNode( "HttpSourceExecutor", loggerContext.attributes );
			loggerContext.attributes.clear();
			loggerContext.treeSerializer.endNode();
		}

		public String toString()
		{
			return name;
		}
	}

	/**
	 * Only the first stream-info flag that is set decides the executor. The expression is cast to
	 * the type that flag implies, and the assertions document the argument shapes each case
	 * expects.
	 */
	public static SourceExecutor create( int currentValueIx, Expression expr, GeneratorVisitor generatorVisitor )
		throws XQueryException
	{
		assert expr != null;
		assert generatorVisitor != null;

		//return the implementation for each case
		if ( generatorVisitor.streamInfo.isDoc() ) //(<doc declared>|<const>)
		{
			FunctionCall fc = (FunctionCall)expr;
			assert fc.nrOfArguments() == 1;
			assert fc.getArguments().get(0).getExpressionKind() == Expression.LITERAL; //literal
			// The document URL is fixed at plan time from the literal's characters.
			String url = ((Literal)fc.getArguments().get(0)).getCharacters();
			return new DocSourceExecutor( currentValueIx, url );
		}
		else if ( generatorVisitor.streamInfo.isDocByVar() ) //<var>
		{
			FunctionCall fc = (FunctionCall)expr;
			assert fc.nrOfArguments() == 1;
			assert fc.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME; //variable reference
			// The variable's slot index is resolved now. The location names argument 1 and is used
			// only when the variable holds more than one item.
			int varIx = generatorVisitor.mediatorPlan.getIndexForVariable( 
				((VarName)fc.getArguments().get(0)).getName().getLocalPart() );
			//XXX: change the MappedExpressionLocation for the VarName
			MappedExpressionLocation loc =
				new MappedExpressionLocation( fc, generatorVisitor.mainModuleStaticContext.getLocationURI(), MappedExpressionLocation.FUNCTION,
					fc.getName().toString(), 1 );
			return new DocSourceExecutor( currentValueIx, varIx, loc );
		}
		else if ( generatorVisitor.streamInfo.isExtVar() ) //XMLTuple
		{
			VarDecl vd = (VarDecl)expr;
			// Only external prolog variables reach this branch. The intermediate flag chooses a
			// plan-slot read over a global variable lookup.
			assert vd.isProlog() && vd.isExternal();
			if ( generatorVisitor.streamInfo.isIntermediate() )
				return new IntermediateVarSourceExecutor( currentValueIx, generatorVisitor, vd );
			else
				return new ExtVarSourceExecutor( currentValueIx, generatorVisitor, vd );
		}
		else if ( generatorVisitor.streamInfo.isEJF() )
		{
			FunctionCall fc = (FunctionCall) expr;
			return new NativeSourceExecutor( currentValueIx, fc, generatorVisitor );
		}
		else if ( generatorVisitor.streamInfo.isDir() ) //(<Dir declared>|<const>)
		{
			FunctionCall fc = (FunctionCall)expr;
			// A collection call takes zero or one literal argument. With none, url stays null and
			// that null is resolved at run time.
			assert !fc.hasArguments() || fc.nrOfArguments() == 1 && fc.getArguments().get(0).getExpressionKind() == Expression.LITERAL;
			String url = null;
			if ( fc.hasArguments() )
				url = ((Literal)fc.getArguments().get(0)).getCharacters();
			return new CollectionSourceExecutor( currentValueIx, url );
		}
		else if ( generatorVisitor.streamInfo.isDirByVar() ) //<var>
		{
			FunctionCall fc = (FunctionCall)expr;
			assert fc.nrOfArguments() == 1;
			assert fc.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME; //variable reference
			int varIx = generatorVisitor.mediatorPlan.getIndexForVariable( 
				((VarName)fc.getArguments().get(0)).getName().getLocalPart() );
			//XXX: change the MappedExpressionLocation for the VarName
			MappedExpressionLocation loc =
				new MappedExpressionLocation( fc, generatorVisitor.mainModuleStaticContext.getLocationURI(), MappedExpressionLocation.FUNCTION,
					fc.getName().toString(), 1 );
			// Same slot and location handling as the document-by-variable case.
			return new CollectionSourceExecutor( currentValueIx, varIx, loc );
		}
		else if ( generatorVisitor.streamInfo.isHttp() )
		{
			FunctionCall fc = (FunctionCall)expr;
			return new HttpSourceExecutor( currentValueIx, fc, generatorVisitor );
		}
		else
			throw generatorVisitor.planExceptionFactory.createIntenalError();
	}
}
