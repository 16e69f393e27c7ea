/*
 * This is the base for executable expressions. It collects external variable bindings, obtains a
 * prepared execution context, runs it and tears it down again. Each bind method first calls
 * bindVariable, which creates the bindings object on first use, then wraps the value as an item or
 * a Source and stores it under an engine QName. createOrGetExecutionContext must run before
 * startExecution, because startExecution uses _executionContext without a null check. close
 * returns the execution context to the connection's pool or closes it. Public operations lock on
 * the shared _mutex, which is also handed to every result sequence this creates.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.StAXSource;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.mediator.ContextFactory;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.plan.PlanIterator;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.XQDynamicContext;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQSequence;
import com.ellefen.xquery3.XQStaticContext;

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

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

abstract class DDXQAbstractExpression extends AbstractContext implements XQDynamicContext
{
    /**
     * This lock comes from the caller and is passed to each DDXQResultSequence, so the expression
     * and its results are serialized on the same lock.
     */
    protected final Object _mutex;
    protected DDXQConnection _parentConnection;

    protected ExecutionContext _executionContext;
    protected DDXQResultSequence _currentResultSequence;
    protected DDXQBindings _bindings;
    protected String _cachedQuery;
    protected DDXQStaticContext _staticContext;

    protected DDXQAbstractExpression(DDXQConnection parentConnection,
                                     DDXQStaticContext staticContext,
                                     Object mutex)
            throws XQException
    {
        // The super constructor registers this expression as the connection's child, so closing
        // the connection closes this expression through doClose(false).
        super(parentConnection);
        _mutex = mutex;
        _parentConnection = parentConnection;
        _staticContext = staticContext;
    }


    /**
     * bindVariable calls this when _bindings is null, and every bind method uses _bindings right
     * after that call, so an implementation must assign it.
     */
    protected abstract void createBindings();


    public void close() throws XQException
    {
        synchronized (_mutex)
        {
            if (this.isClosed)
            {
                return;
            }

            try
            {
                // The result sequence is detached before the execution context is cached or
                // closed.
                closeResultSequence();
                closeOrCacheExecutionContext();
            }
            catch (XQueryException e)
            {
                // The engine error is wrapped together with whatever execution context is still
                // held, which is null if caching or closing already finished.
                throw Util.createXQException(e, getExecutionContext());
            }
            finally
            {
                // These steps run even when closing fails, so the expression always ends up closed
                // and a second close returns early.
                _bindings = null;
                _parentConnection = null;
                _staticContext = null;
                doClose();
            }
        }
    }

    public final void cancel() throws XQException
    {
        synchronized (_mutex)
        {
            // Cancel only performs the closed check and takes no other action.
            checkClosed();
        }
    }


    public XQStaticContext getStaticContext() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            // A new DDXQStaticContext is built from the held one rather than handing out the field
            // itself.
            return new DDXQStaticContext(_staticContext);
        }
    }


    /**
     * This holds the shared preconditions for every bind method: the expression is not closed and
     * the name is not null. Callers must already hold _mutex.
     */
    private void bindVariable(QName name) throws XQException
    {
        checkClosed();
        Util.checkNullParam(name);
        if (_bindings == null)
        {
            createBindings();
        }
    }

    public void bindBoolean(QName name, boolean value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            // The stored binding type defaults to xs:boolean, but the raw type argument, which may
            // be null, is what reaches the item factory. The other primitive bind methods follow
            // the same pattern with their own default.
            XQItemType xType = (type != null) ? type : DDXQItemType.xsBoolean;
            Item item = DDXQDataFactory.createItemFromBoolean(value, type);
            _bindings.addItem(Util.createQName(name), item, xType);
        }
    }

    public void bindByte(QName name, byte value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            XQItemType xType = (type != null) ? type : DDXQItemType.xsByte;
            Item item = DDXQDataFactory.createItemFromByte(value, type);
            _bindings.addItem(Util.createQName(name), item, xType);
        }
    }

    public void bindDouble(QName name, double value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            XQItemType xType = (type != null) ? type : DDXQItemType.xsDouble;
            Item item = DDXQDataFactory.createItemFromDouble(value, type);
            _bindings.addItem(Util.createQName(name), item, xType);
        }
    }

    public void bindFloat(QName name, float value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            XQItemType xType = (type != null) ? type : DDXQItemType.xsFloat;
            Item item = DDXQDataFactory.createItemFromFloat(value, type);
            _bindings.addItem(Util.createQName(name), item, xType);
        }
    }

    public void bindInt(QName name, int value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            XQItemType xType = (type != null) ? type : DDXQItemType.xsInt;
            Item item = DDXQDataFactory.createItemFromInt(value, type);
            _bindings.addItem(Util.createQName(name), item, xType);
        }
    }

    public void bindLong(QName name, long value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            XQItemType xType = (type != null) ? type : DDXQItemType.xsLong;
            Item item = DDXQDataFactory.createItemFromLong(value, type);
            _bindings.addItem(Util.createQName(name), item, xType);
        }
    }

    public void bindNode(QName name, Node value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            // A node is bound as a DOMSource rather than converted to an item.
            Util.checkNullParam(value);

            DDXQItemType xType = DDXQItemType.createDDXQItemType(type);
            // The conversion check runs on the type built from the argument before any fallback is
            // applied.
            DDXQDataFactory.checkConversionRuleForNode(value, xType);
            if (xType == null)
                xType = DDXQItemType.createDDXQItemType(value);
            Source source = new DOMSource(value);
            _bindings.addSource(Util.createQName(name), source, xType);
        }
    }

    public final void bindItem(QName name, XQItem value) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            Util.checkNullParam(value);
            // The connection's object-model factory is used here. The connection is nulled only by
            // close, and checkClosed in bindVariable rejects calls after that.
            Item item = DDXQDataFactory.createItemFromXQItem(_parentConnection.getOMFactory(), value);
            _bindings.addItem(Util.createQName(name), item, value.getItemType());
        }
    }

    public final void bindSequence(QName name, XQSequence value) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            Util.checkNullParam(value);

            if (_bindings == null)
            {
                createBindings();
            }

            // This engine QName is a separate type from javax.xml.namespace.QName.
            com.ellefen.xquery.expr.QName qname = Util.createQName(name);
            _bindings.addSequence(qname, value);
        }
    }

    public void bindAtomicValue(QName name, String value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            Util.checkNullParam(value);
            Item item = DDXQDataFactory.createItemFromAtomicValue(value, type);
            // Unlike the primitive binders, this method applies no default type: the given type is
            // stored exactly as passed.
            _bindings.addItem(Util.createQName(name), item, type);
        }
    }

    public void bindDocument(QName name, XMLStreamReader value) throws XQException
    {
        bindDocument(name, value, null);
    }

    public void bindDocument(QName name, XMLStreamReader value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            Util.checkNullParam(value);
            // The StAX reader is wrapped in a Source, and its type comes from the document-type
            // factory whether or not a type was given.
            Source source = new StAXSource(value);
            DDXQItemType xType = DDXQItemType.createDDXQItemTypeForDocument(type);
            _bindings.addSource(Util.createQName(name), source, xType);
        }
    }

    public void bindDocument(QName name, Source value) throws XQException
    {
        bindDocument(name, value, null);
    }


    public void bindDocument(QName name, Source value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            // The Source goes through validateSource, and its result is what gets bound, with no
            // separate null check here.
            Source source = DDXQDataFactory.validateSource(value);
            DDXQItemType xType = DDXQItemType.createDDXQItemTypeForDocument(type);
            _bindings.addSource(Util.createQName(name), source, xType);
        }
    }

    public void bindDocument(QName name, String value) throws XQException
    {
        bindDocument(name, value, null, null);
    }

    public void bindDocument(QName name, String value, String baseURI, XQItemType type) throws XQException
    {

        synchronized (_mutex)
        {
            bindVariable(name);
            Util.checkNullParam(value);
            // The string is read through a StringReader; baseURI may be null, as in the
            // two-argument overload.
            Source source = new StreamSource(new StringReader(value), baseURI);
            DDXQItemType xType = DDXQItemType.createDDXQItemTypeForDocument(type);
            _bindings.addSource(Util.createQName(name), source, xType);
        }
    }

    public void bindDocument(QName name, Reader value) throws XQException
    {
        bindDocument(name, value, null, null);
    }

    public void bindDocument(QName name, Reader value, String baseURI, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            Util.checkNullParam(value);
            Source source = new StreamSource(value, baseURI);
            DDXQItemType xType = DDXQItemType.createDDXQItemTypeForDocument(type);
            _bindings.addSource(Util.createQName(name), source, xType);
        }
    }

    public void bindDocument(QName name, InputStream value) throws XQException
    {
        bindDocument(name, value, null, null);
    }


    public void bindDocument(QName name, InputStream value, String baseURI, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            Util.checkNullParam(value);
            Source source = new StreamSource(value, baseURI);
            DDXQItemType xType = DDXQItemType.createDDXQItemTypeForDocument(type);
            _bindings.addSource(Util.createQName(name), source, xType);
        }
    }


    public void bindDocument(QName name, final XMLReader value) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            Util.checkNullParam(value);

            // the filter registers itself on the wrapped reader and rethrows parse errors
            XMLFilterImpl m_filter = new XMLFilterImpl(value)
            {
                public void parse(String systemId) throws IOException, SAXException
                {
                    XMLReader reader = this.getParent();
                    reader.setEntityResolver(this);
                    reader.setDTDHandler(this);
                    reader.setContentHandler(this);
                    reader.setErrorHandler(this);
                    reader.parse(systemId);
                }

                public void parse(InputSource input) throws IOException, SAXException
                {
                    XMLReader reader = this.getParent();
                    reader.setEntityResolver(this);
                    reader.setDTDHandler(this);
                    reader.setContentHandler(this);
                    reader.setErrorHandler(this);
                    // This overload parses by the system ID only, so any byte or character stream
                    // in the InputSource is ignored. Here that system ID is the variable name's
                    // string (see the InputSource below).
                    reader.parse(input.getSystemId());
                }

                public void error(SAXParseException e)
                        throws SAXException
                {
                    throw e;
                }

                public void fatalError(SAXParseException e)
                        throws SAXException
                {
                    throw e;
                }

            };

            InputSource inputSource = new InputSource(name.toString());
            SAXSource source = new SAXSource(m_filter, inputSource);
            source.setSystemId(name.toString());
            // A document bound from an XMLReader always gets the untyped document-element type,
            // and the method takes no type argument.
            _bindings.addSource(Util.createQName(name), source, DDXQItemType.document_element_untyped);
        }
    }

    public void bindObject(QName name, Object value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            Util.checkNullParam(value);
            // When no type is given, the binding type is derived from the object itself, while the
            // factory receives the original, possibly null, type.
            XQItemType xType = (type != null) ? type : DDXQItemType.createDDXQItemType(value);
            Item item = DDXQDataFactory.createItemFromObject(_parentConnection.getOMFactory(), value, type);
            _bindings.addItem(Util.createQName(name), item, xType);
        }
    }

    public void bindString(QName name, String value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            Util.checkNullParam(value);
            XQItemType xType = (type != null) ? type : DDXQItemType.xsString;
            Item item = DDXQDataFactory.createItemFromString(_parentConnection.getOMFactory(), value, type);
            _bindings.addItem(Util.createQName(name), item, xType);
        }
    }

    public void bindShort(QName name, short value, XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            bindVariable(name);
            XQItemType xType = (type != null) ? type : DDXQItemType.xsShort;
            Item item = DDXQDataFactory.createItemFromShort(value, type);
            _bindings.addItem(Util.createQName(name), item, xType);
        }
    }


    public final TimeZone getImplicitTimeZone() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            // Once the closed check passes, this always raises XQJ0019; the setter below does the
            // same.
            throw Util.createXQException("XQJ0019");
        }
    }


    public final void setImplicitTimeZone(TimeZone implicitTimeZone) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            throw Util.createXQException("XQJ0019");
        }
    }


    protected void createOrGetExecutionContext(String query) throws XQException
    {
        createOrGetExecutionContext(query, false);
    }
    
    /**
     * When the connection allows pooled queries (max above 0), the pool is first looked up by
     * query text and static context. _cachedQuery is recorded even on a miss, so a freshly
     * prepared context is also added to the pool on close. With pooling on, doNotCompile is forced
     * to false. On a miss, or with pooling off, a default static context gets this expression's
     * settings copied in and the query is prepared. Only a compiled preparation stores that
     * internal context back.
     */
    protected void createOrGetExecutionContext(String query, boolean doNotCompile) throws XQException
    {
        // Only one execution context may be held at a time; a previous one must be closed or
        // cached first.
        assert (_executionContext == null);
        if (_parentConnection.getMaxPooledQueries() > 0)
        {
        	_executionContext = _parentConnection.getXQueryPool().get(query, _staticContext);
        	_cachedQuery = query;
        	doNotCompile = false;
        }
        if (_executionContext == null)
        {
            try
            {
                // create context
                StaticContext staticContext = ContextFactory.getDefaultStaticContext(_parentConnection.conn);
                _staticContext.copyToInternalContext(staticContext);
                // parse the query
                _executionContext = ContextFactory.prepareQuery(_parentConnection.conn, query, doNotCompile, staticContext);
                if (!doNotCompile)
                {
                	_staticContext.setInternalStaticContext(staticContext);
                }
            }
            catch (XQueryException e)
            {
                // getExecutionContext still returns null here if preparation failed.
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }

    protected void closeOrCacheExecutionContext() throws XQueryException
    {
        if (_executionContext == null)
            return;
        if (_parentConnection.getMaxPooledQueries() > 0)
        {
        	// A context with no recorded query text did not go through the pooled path, so it is
        	// closed instead of cached.
        	if (_cachedQuery != null)
        	{
        		XQueryPool xQueryPool = _parentConnection.getXQueryPool();
        		// External variable bindings are cleared before the context goes back into the
        		// pool, so the next expression that reuses it does not see these values.
        		_executionContext.clearExternalVariableBindings();
        		xQueryPool.add(_cachedQuery, _staticContext, _executionContext);
        	}
        	else
        		// not from the pool, e.g. an explain context
        		_executionContext.close();
        }
        else
        {
        	_executionContext.close();
        }
        // Clearing the field makes a repeated call return early and allows a new context to be
        // obtained.
        _executionContext = null;
    }


    protected DDXQResultSequence startExecution() throws XQueryException
    {
        // The connection is told that an execution is starting before the plan runs, and the
        // bindings get their postExecution step only after executeQuery returns.
        _parentConnection.conn.initQueryExecution();

        // execute query
        PlanIterator plan = _executionContext.executeQuery();
        if (_bindings != null)
        {
            _bindings.postExecution();
        }

        // scrollability 2 means a scrollable result sequence
        boolean isScrollable = _staticContext.getScrollability() == 2;
        // The new sequence is not stored in _currentResultSequence here.
        return new DDXQResultSequence(_mutex, this, plan, isScrollable);
    }

    abstract void sequenceAtEnd() throws XQueryException;

    protected void closeResultSequence() throws XQueryException
    {
        if (_currentResultSequence != null)
        {
            // The sequence is told its expression is detaching, and child is cleared directly
            // without going through removeChild.
            _currentResultSequence.expressionDetach();
            _currentResultSequence = null;
            child = null;
        }
    }   
    
    ExecutionContext getExecutionContext()
    {
        // This overrides the parent walk with the held field, which is null before preparation and
        // after close.
        return _executionContext;
    }    
}
