/*
 * XQJ expression that runs ad hoc query text, either for its results or for a plan explanation.
 * Each execution closes the previous result sequence, closes or caches the previous execution
 * context, prepares a new context, applies bindings and starts execution, all while holding
 * _mutex. The Reader and InputStream variants read the query into a string and delegate to the
 * String forms. setPlanFormat and setResourceLocation fill planExplainProperties, which explain
 * passes to the engine as an option declaration; command execution is rejected.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.mediator.ContextFactory;
import com.ellefen.xquery.parser.Parser;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.ExtPlanExplain;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQExpression;
import com.ellefen.xquery3.XQResultSequence;

import java.io.InputStream;
import java.io.Reader;
import java.util.Properties;

class DDXQExpression extends DDXQAbstractExpression implements XQExpression, ExtPlanExplain
{
    static Class expressionClass;
    /**
     * Created lazily by explain or by either setter. The same Properties object is placed in each
     * plan option, so values set before explain reach it.
     */
    private Properties planExplainProperties = null;

	DDXQExpression(DDXQConnection conn, DDXQStaticContext staticContext, Object obj) throws XQException
	{
		super(conn, staticContext, obj);
	}
	
	protected void createBindings()
	{
		// The bindings share this expression's static context and connection.
		_bindings = new DDXQBindings(_staticContext, _parentConnection);
	}
	
    protected String getClosedErrorIdentifier()
    {
        return "XQJ0012";
    }
    
    public void executeCommand(String s) throws XQException
    {
        synchronized (_mutex)
        {
            // The closed check runs first, so a closed expression reports that error rather than
            // the unsupported-command error.
            checkClosed();
            throw Util.createXQException("XQJ0057");//not supported
        }
    }

    public void executeCommand(java.io.Reader reader) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            throw Util.createXQException("XQJ0057");//not supported
        }

    }

    
    /**
     * Callers hold _mutex and have already checked the closed state and null input.
     */
    private XQResultSequence _executeQuery(String queryString) throws XQException
    {
        assert queryString != null;

        try
        {
            // If there is an existing result sequence, close it
            closeResultSequence();     

            // close or cache the previous execution context.
            closeOrCacheExecutionContext();

            // If executed more than once use the cached result, 
            // otherwise prepare a new execution context
            boolean doPrepare = true;

            // Always passes true for doPrepare when asking for the context.
            createOrGetExecutionContext(queryString, doPrepare);

            // Bindings go onto the newly created context before execution starts. The resulting
            // sequence is kept so that the next call can close it.
            if (_bindings != null) _bindings.bindToExecutionContext(_executionContext);
            _currentResultSequence = startExecution();
            return _currentResultSequence;

        }
        catch (XQueryException e)
        {
            throw Util.createXQException(e, getExecutionContext());
        }
    }  
    
    public XQResultSequence executeQuery(String queryString) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            Util.checkNullParam(queryString);
            
            return _executeQuery(queryString);
        }
    }

    public XQResultSequence executeQuery(Reader queryReader) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            Util.checkNullParam(queryReader);
            
            try
            {
                // The reader is consumed in full before execution starts, and read errors are
                // rethrown with the current execution context.
                return _executeQuery(Parser.readExpressionString(queryReader));
            }
            catch (XQueryException e)
            {
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }

    public XQResultSequence executeQuery(InputStream queryStream) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            Util.checkNullParam(queryStream);
            
            try
            {
                return _executeQuery(Parser.readExpressionString(queryStream));
            }
            catch (XQueryException e)
            {
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }
    
    void planIteratorAtEnd()
    {
    }

    /**
     * Unlike executeQuery, explain always prepares afresh. The cached query is dropped, and a new
     * default static context is filled from this expression's static context and then given the
     * plan option.
     */
    public XQResultSequence explain(String queryString) throws XQException
    {
        synchronized (_mutex)
        {
            try
            {
                checkClosed();
                Util.checkNullParam(queryString);

                // If there is an existing result sequence, close it
                closeResultSequence();     

                // close or cache the previous execution context.
                closeOrCacheExecutionContext();

                _cachedQuery = null;
                
                StaticContext defaultCtx = ContextFactory.getDefaultStaticContext(_parentConnection.conn);
                _staticContext.copyToInternalContext(defaultCtx);
                // index of the plan explain option
                final int opIndex = 28;
                // The Properties object is created here if no setter has run, so the option always
                // carries a non-null map.
                if (planExplainProperties == null) planExplainProperties = new Properties(); 
                OptionDecl opDecl  = new OptionDecl(OptionDecl.MEDIATOR, new QName("ellefen", StaticContext.getOptionNameFromIndex(opIndex), "http://www.datadirect.com/xquery"), "", planExplainProperties); 
                defaultCtx.setOption(opIndex, opDecl);
                _executionContext = ContextFactory.prepareQuery(_parentConnection.conn, queryString, false, defaultCtx);

                if (_bindings != null) _bindings.bindToExecutionContext(_executionContext);
                _currentResultSequence = startExecution();
                return _currentResultSequence;
            }
            catch (XQueryException e)
            {
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }

    public XQResultSequence explain(InputStream queryStream) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            Util.checkNullParam(queryStream);
            
            try
            {
                // Calling explain(String) re-enters _mutex, which Java monitors allow on the same
                // thread.
                return explain(Parser.readExpressionString(queryStream));
            }
            catch (XQueryException e)
            {
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }

    public XQResultSequence explain(Reader queryReader) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            Util.checkNullParam(queryReader);
            
            try
            {
                return explain(Parser.readExpressionString(queryReader));
            }
            catch (XQueryException e)
            {
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }

    public void setPlanFormat(String formatType) throws XQException
    {
        synchronized (_mutex)
        {
            Util.checkNullParam(formatType);
            if (planExplainProperties == null) planExplainProperties = new Properties(); 
            // Stored under the key "format" and read through the plan option that explain builds.
            planExplainProperties.put("format", formatType);
        }
    }

    public void setResourceLocation(String relativePathToResource) throws XQException
    {
        synchronized (_mutex)
        {
            Util.checkNullParam(relativePathToResource);
            if (planExplainProperties == null) planExplainProperties = new Properties(); 
            planExplainProperties.put("resourceLocation", relativePathToResource);
        }
    }

    void sequenceAtEnd() throws XQueryException
    {
        // When the result sequence reaches its end, the execution context is closed or cached at
        // once rather than on the next execution.
        closeOrCacheExecutionContext();
    }

    /**
     * Loads a class by name, wrapping ClassNotFoundException in NoClassDefFoundError with the
     * original exception as its cause.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException x)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
        }
    }

}
