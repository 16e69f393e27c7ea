/*
 * Exposes an XQuery expression through the XQJ dynamic-context interface and manages its compiled
 * execution context and variable bindings. Each bind method takes the shared mutex, checks the
 * expression is open and the name is non-null, and creates the binding set on first use through
 * the subclass hook before adding a typed item, sequence or source. Before running, a subclass
 * obtains an execution context through createOrGetExecutionContext, which reuses a pooled one when
 * the connection allows pooling. startExecution then runs it and wraps the plan iterator in a
 * result sequence that shares the same mutex. Closing detaches that sequence, then returns the
 * context to the pool or closes it.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.StAXSource;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.mediator.ContextFactory;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.plan.PlanIterator;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQDynamicContext;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQStaticContext;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Subclasses supply createBindings, which must leave _bindings non-null, and sequenceAtEnd.
 */
abstract class DDXQAbstractExpression extends AbstractContext implements
		XQDynamicContext 
{
	/**
	 * Lock taken by every public method here and handed to each result sequence, so an expression
	 * and its results never run concurrently against each other.
	 */
	final protected Object _mutex;
	protected DDXQConnection _parentConnection; /* parent connection */
	protected ExecutionContext _executionContext; /* DDEngine execution context */
	/**
	 * Detached and cleared by closeResultSequence before the execution context is released.
	 */
	protected DDXQResultSequence _currentResultSequence; /* result sequence */
	/**
	 * Stays null until the first bind call, when bindVariable asks the subclass to create it.
	 */
	protected DDXQBindings _bindings;
	/**
	 * Non-null only when the execution context came from the query pool;
	 * closeOrCacheExecutionContext uses it as the pool key and as the sign that the context may be
	 * returned.
	 */
	protected String _cachedQuery;
	protected DDXQStaticContext _staticContext;

	/**
	 * Constructor
	 * 
	 * @param connection
	 *            The connection provided
	 * @param staticContext
	 *            The static context of the expression
	 * @param mutex
	 *            The synchronization object.
	 * @throws XQException
	 *             A XQuery exception
	 */
	protected DDXQAbstractExpression(DDXQConnection connection, DDXQStaticContext staticContext, Object mutex) 
	throws XQException 
	{
		super(connection);
		_mutex = mutex;
		_parentConnection = connection;
		_staticContext = staticContext;
	}


	// implement these to finish off the part of binding corresponding to you
	protected abstract void createBindings();

	// XQJ methods

	// PUBLIC INTERFACE	
	public void close() throws XQException 
	{
		synchronized (_mutex) 
		{
			// A second close returns silently instead of failing.
			if (isClosed)
				return;

			try 
			{
				// The result sequence is detached before the context is released, so it is not
				// left reading from a context that has been pooled or closed.
				closeResultSequence();
				closeOrCacheExecutionContext();
			} 
			catch (XQueryException e) 
			{
				// The execution context is read here before the finally block, so a context that
				// failed to close can still add detail to the exception.
				throw Util.createXQException(e, getExecutionContext());
			}
			finally 
			{
				// These fields are cleared only after closeOrCacheExecutionContext, which still
				// needs the connection and static context to return the context to the pool.
				// Because this runs in finally, the expression ends up closed even when releasing
				// the context fails.
				_bindings = null;
				_parentConnection = null;
				_staticContext = null;
				doClose();
			}
		}
	}



	/**
	 * Only checks that the expression is open and then returns; it has no other effect.
	 */
	public final void cancel() throws XQException 
	{
		synchronized (_mutex) 
		{
			checkClosed();
			return;
		}
	}


	public XQStaticContext getStaticContext() throws XQException 
	{
		synchronized (_mutex) 
		{
			checkClosed();
			// Returns a new object built from the current static context rather than the field
			// itself.
			return new DDXQStaticContext(_staticContext);
		}
	}

	/**
	 * Shared first step of every bind method; callers already hold the mutex. A null name is
	 * rejected before any binding set is created.
	 */
	private void bindVariable(javax.xml.namespace.QName qName)
			throws XQException 
	{
		checkClosed();
		Util.checkNullParam(qName);
		if (_bindings == null)
			createBindings();
	}

	// BIND OPERATIONS: ITEMS
	public void bindBoolean(javax.xml.namespace.QName qName, boolean value, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			// When no type is given, the item is recorded with the schema type matching the Java
			// primitive; for example bindBoolean(q, true, null) records it as xs:boolean. The same
			// defaulting holds for the other primitive binders below.
			_bindings.addItem( Util.createQName(qName),
							   DDXQDataFactory.createItemFromBoolean(value, type),
							   type != null? type : DDXQItemType.xsBoolean);
		}
	}

	public void bindByte(javax.xml.namespace.QName qName, byte value, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			_bindings.addItem( Util.createQName(qName),
							   DDXQDataFactory.createItemFromByte(value, type),
							   type != null? type : DDXQItemType.xsByte);
		}
	}

	public void bindDouble(javax.xml.namespace.QName qName, double value, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			_bindings.addItem( Util.createQName(qName),
							   DDXQDataFactory.createItemFromDouble(value, type),
							   type != null? type : DDXQItemType.xsDouble);
		}
	}

	public void bindFloat(javax.xml.namespace.QName qName, float value, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			_bindings.addItem( Util.createQName(qName),
							   DDXQDataFactory.createItemFromFloat(value, type),
							   type != null? type : DDXQItemType.xsFloat);
		}
	}

	public void bindInt(javax.xml.namespace.QName qName, int value, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			_bindings.addItem( Util.createQName(qName),
							   DDXQDataFactory.createItemFromInt(value, type),
							   type != null? type : DDXQItemType.xsInt);
		}
	}

	public void bindLong(javax.xml.namespace.QName qName, long value, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			_bindings.addItem( Util.createQName(qName),
							   DDXQDataFactory.createItemFromLong(value, type),
							   type != null? type : DDXQItemType.xsLong);
		}
	}

	public void bindNode(javax.xml.namespace.QName qName, org.w3c.dom.Node value, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			Util.checkNullParam(value);
			// The requested type is converted first and checked against the node, so a mismatching
			// explicit type is rejected before anything is bound.
			DDXQItemType nodeType = DDXQItemType.createDDXQItemType(type);
			DDXQDataFactory.checkConversionRuleForNode(value, nodeType);
			if (nodeType == null) 
			{
				// With no usable explicit type, the type is derived from the DOM node itself.
				nodeType = DDXQItemType.createDDXQItemType(value);
			}
			// The node is bound as a DOM source rather than as an item.
			_bindings.addSource(Util.createQName(qName), new DOMSource(value), nodeType);
		}
	}

	public final void bindItem(javax.xml.namespace.QName qName, XQItem value)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			Util.checkNullParam(value);
			// The recorded type comes from the bound item itself, not from a caller argument.
			_bindings.addItem( Util.createQName(qName),
					           DDXQDataFactory.createItemFromXQItem(_parentConnection.getOMFactory(), value),
					           value.getItemType());
		}
	}

	public final void bindSequence(javax.xml.namespace.QName qName, XQSequence value)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			Util.checkNullParam(value);
			if (_bindings == null)
				createBindings();
			com.ellefen.xquery.expr.QName def = Util.createQName(qName);
			_bindings.addSequence(def, value);
		}
	}

	public void bindAtomicValue(javax.xml.namespace.QName qName, String value, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			Util.checkNullParam(value);
			// The type argument is passed on unchanged; no default type is chosen here.
			_bindings.addItem( Util.createQName(qName),
					           DDXQDataFactory.createItemFromAtomicValue(value, type),
					           type);
		}
	}

	// BIND OPERATIONS: ITEMS END

	public void bindDocument(javax.xml.namespace.QName qName, XMLStreamReader value) throws XQException 
	{
		// The overloads without a type pass null and leave the document type to
		// createDDXQItemTypeForDocument.
		bindDocument(qName, value, null);
	}

	public void bindDocument(javax.xml.namespace.QName qName, XMLStreamReader value, XQItemType type) 
	throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			Util.checkNullParam(value);
			_bindings.addSource( Util.createQName(qName), 
					             new StAXSource(value),
					             DDXQItemType.createDDXQItemTypeForDocument(type));
		}
	}

	public void bindDocument(javax.xml.namespace.QName qName, Source value) throws XQException 
	{
		bindDocument(qName, value, null);
	}

	public void bindDocument(javax.xml.namespace.QName qName, Source value, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			// The source returned by validateSource is bound, not the caller's original object.
			Source src = DDXQDataFactory.validateSource(value);
			_bindings.addSource( Util.createQName(qName), src, DDXQItemType.createDDXQItemTypeForDocument(type));
		}
	}

	public void bindDocument(javax.xml.namespace.QName qName, String value) throws XQException 
	{
		bindDocument(qName, value, null, null);
	}

	public void bindDocument(javax.xml.namespace.QName qName, String value, String baseUri, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			Util.checkNullParam(value);
			// The string is read through a StringReader, and baseUri becomes the system id of the
			// stream source.
			_bindings.addSource( Util.createQName(qName), 
					             new StreamSource(new StringReader(value), baseUri),
					             DDXQItemType.createDDXQItemTypeForDocument(type));
		}
	}

	public void bindDocument(javax.xml.namespace.QName qName, Reader value) throws XQException 
	{
		bindDocument(qName, value, null, null);
	}

	public void bindDocument(javax.xml.namespace.QName qName, Reader value, String baseUri, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			Util.checkNullParam(value);
			_bindings.addSource( Util.createQName(qName), 
					             new StreamSource(value, baseUri),
					             DDXQItemType.createDDXQItemTypeForDocument(type));
		}
	}

	public void bindDocument(javax.xml.namespace.QName qName, InputStream value)
			throws XQException 
	{
		bindDocument(qName, value, null, null);
	}

	public void bindDocument(javax.xml.namespace.QName qName, InputStream value, String baseUri, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex)
		{
			bindVariable(qName);
			Util.checkNullParam(value);
			_bindings.addSource( Util.createQName(qName), 
					             new StreamSource(value, baseUri),
					             DDXQItemType.createDDXQItemTypeForDocument(type));
		}
	}

	public void bindDocument(final QName qName, XMLReader reader, XQItemType type) throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			Util.checkNullParam(reader);
			// Wraps the caller's reader in a filter so parsing goes through this filter's handlers
			// and error policy.
			XMLFilterImpl xMLFilterImpl = new XMLFilterImpl(reader) 
			{
				public void parse(String systemId) throws IOException, SAXException 
				{
					XMLReader parent = getParent();
					// Before every parse, the filter registers itself as all four handlers of the
					// parent reader, so all events and errors pass through it.
					parent.setEntityResolver(this);
					parent.setDTDHandler(this);
					parent.setContentHandler(this);
					parent.setErrorHandler(this);
					parent.parse(systemId);
				}

				public void parse(InputSource input) throws IOException, SAXException 
				{
					XMLReader parent = getParent();
					parent.setEntityResolver(this);
					parent.setDTDHandler(this);
					parent.setContentHandler(this);
					parent.setErrorHandler(this);
					// Only the system id of the input source is passed to the parent reader.
					parent.parse(input.getSystemId());
				}

				public void error(SAXParseException exception)
						throws SAXException 
				{
					// Parse errors are rethrown, so recoverable errors also stop parsing instead
					// of being passed on.
					throw exception;
				}

				public void fatalError(SAXParseException exception)
						throws SAXException 
				{
					throw exception;
				}
			};

			// Set the system id
			InputSource input = new InputSource(qName.toString());
			SAXSource src = new SAXSource(xMLFilterImpl, input);
			src.setSystemId(qName.toString());

			_bindings.addSource( Util.createQName(qName), 
					             src, 
					             DDXQItemType.createDDXQItemTypeForDocument(type));
		}
	}

	// BIND OPERATIONS: OTHERS
	public void bindObject(javax.xml.namespace.QName qName, java.lang.Object value, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			Util.checkNullParam(value);
			// When no type is given, the type is derived from the Java object being bound.
			_bindings.addItem( Util.createQName(qName),
					           DDXQDataFactory.createItemFromObject(_parentConnection.getOMFactory(), value, type),
					           type != null? type : DDXQItemType.createDDXQItemType(value));
		}
	}

	public void bindString(javax.xml.namespace.QName qName, String value, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			Util.checkNullParam(value);
			_bindings.addItem( Util.createQName(qName),
					           DDXQDataFactory.createItemFromString(_parentConnection.getOMFactory(), value, type),
		                       type != null? type : DDXQItemType.xsString);
		}
	}

	public void bindShort(javax.xml.namespace.QName qName, short value, XQItemType type)
			throws XQException 
	{
		synchronized (_mutex) 
		{
			bindVariable(qName);
			_bindings.addItem( Util.createQName(qName),
					           DDXQDataFactory.createItemFromShort(value, type),
	                           type != null? type : DDXQItemType.xsShort);
		}
	}

	public final TimeZone getImplicitTimeZone() throws XQException 
	{
		synchronized (_mutex) 
		{
			checkClosed();
			// After the closed check this always throws, using a fixed error code.
			throw Util.createXQException("XQJ0019");
		}
	}

	public final void setImplicitTimeZone(TimeZone tz) throws XQException 
	{
		synchronized (_mutex) 
		{
			checkClosed();
			throw Util.createXQException("XQJ0019");
		}
	}

	// INTERNAL INTERFACE

	protected void createOrGetExecutionContext(String query)
			throws XQException 
	{
		// Delegates with singlePlan false.
		createOrGetExecutionContext(query, false);
	}

	protected void createOrGetExecutionContext(String query, boolean singlePlan)
			throws XQException 
	{
		// Callers must have released any previous context first, since this method overwrites the
		// field.
		assert _executionContext == null;

		// When pooling is enabled, a context is looked up by query text and static context. The
		// query is remembered so it can be returned later, and singlePlan is forced to false
		// because pooled contexts must be reusable.
		if (_parentConnection.getMaxPooledQueries() > 0) 
		{
			_executionContext = _parentConnection.getXQueryPool().get(query, _staticContext);
			_cachedQuery = query;
			singlePlan = false;
		}

		// Reached on a pool miss, or always when pooling is off, and compiles the query afresh.
		if (_executionContext == null) 
		{
			try 
			{
				StaticContext internal = ContextFactory.getDefaultStaticContext(_parentConnection.conn);
				// The caller's static-context settings are layered onto the connection's default
				// internal context before compiling.
				_staticContext.copyToInternalContext(internal);
				_executionContext = ContextFactory.prepareQuery(_parentConnection.conn, query, singlePlan, internal);
				// The compiled internal context is stored back only for multi-plan preparation.
				// For example, with pooling off and singlePlan true, it is not stored.
				if (!singlePlan)
					_staticContext.setInternalStaticContext(internal);
			} 
			catch (XQueryException e) 
			{
				throw Util.createXQException(e, getExecutionContext());
			}
		}
	}

	/**
	 * Safe to call with no context. A pooled context is returned to the pool only when it was
	 * obtained through the pool path (_cachedQuery set); any other is closed. The field is always
	 * cleared afterwards.
	 */
	protected void closeOrCacheExecutionContext() throws XQueryException 
	{
		if (_executionContext == null)
			return;

		if (_parentConnection.getMaxPooledQueries() > 0) 
		{
			if (_cachedQuery != null) 
			{
				XQueryPool pool = _parentConnection.getXQueryPool();
				// External variable values are cleared before the context goes back to the pool,
				// so the next user of the same query does not see this expression's bindings.
				_executionContext.clearExternalVariableBindings();
				pool.add(_cachedQuery, _staticContext, _executionContext);
			}
			else
				// not from the pool, e.g. an explain context
				_executionContext.close();
		}
		else 
		{
			_executionContext.close();
		}
		_executionContext = null;
	}

	
	protected DDXQResultSequence startExecution() throws XQueryException 
	{
		// The connection is prepared for a new execution before the plan runs.
		_parentConnection.conn.initQueryExecution();
		PlanIterator p = _executionContext.executeQuery();
		if (_bindings != null) {
			// Runs after executeQuery so the bindings can react to the execution that has just
			// started.
			_bindings.postExecution();
		}
		// scrollability 2 means a scrollable result sequence
		boolean doScroll = (_staticContext.getScrollability() == 2);
		// The result sequence gets the same mutex and a back-reference to this expression.
		return new DDXQResultSequence(_mutex, this, p, doScroll);
	}

	protected void closeResultSequence() throws XQueryException 
	{
		if (_currentResultSequence != null) 
		{
			_currentResultSequence.expressionDetach();
			_currentResultSequence = null;
			// Also clears the inherited child link, so the detached sequence is no longer tracked
			// by this context.
			child = null;
		}
	}

	ExecutionContext getExecutionContext() 
	{
		return _executionContext;
	}

	abstract void sequenceAtEnd() throws XQueryException;

}
