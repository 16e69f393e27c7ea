/*
 * Runs ad hoc XQuery text through the XQJ expression API, on top of the shared expression base.
 * Each public entry point locks _mutex and checks closed state and nulls, and Reader or
 * InputStream input is first read into a query string. Execution then follows one path: close the
 * previous result, prepare an execution context, bind external variables and start execution.
 * explain takes the same steps, but clears the cached query and attaches a mediator option that
 * carries the plan properties gathered by setPlanFormat and setResourceLocation.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.mediator.ContextFactory;
import com.ellefen.xquery.parser.Parser;
import com.ellefen.xquery.util.XQueryException;

import java.io.InputStream;
import java.io.Reader;
import java.util.Properties;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQResultSequence;

class DDXQExpression extends DDXQAbstractExpression implements XQExpression, ExtPlanExplain
{
    /**
     * Holds plan settings under the keys format and resourceLocation; it is created on first use
     * by whichever setter, or explain, runs first.
     */
    private Properties planExplainProperties = null;
    
    DDXQExpression(DDXQConnection parentConnection,
                   DDXQStaticContext staticContext,
                   Object configEntry) throws XQException
    {
        super(parentConnection, staticContext, configEntry);
    }
    
    protected void createBindings()
    {
        // The bindings are tied to this expression's static context and to its parent connection.
        _bindings = new DDXQBindings(_staticContext, this._parentConnection);
    }
    
    protected String getClosedErrorIdentifier()
    {
        return "XQJ0012";
    }
    
    /**
     * After the closed check, this always throws XQJ0057, and the Reader overload below does the
     * same.
     */
    public void executeCommand(String xqExpr) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            throw Util.createXQException("XQJ0057") ;
        }
    }
    
    public void executeCommand(Reader commandReader) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            throw Util.createXQException("XQJ0057") ;
        }
    }
    
    private XQResultSequence _executeQuery(String xqExpr) throws XQException
    {
        assert (xqExpr != null);
        
        try
        {
            // The previous result sequence is closed before its execution context is closed or
            // cached, and only then is a context created or reused for the new text.
            closeResultSequence();
            closeOrCacheExecutionContext();
            createOrGetExecutionContext(xqExpr, true);
            
            // Variable bindings are applied to each new or reused context before execution starts.
            if (_bindings != null)
                _bindings.bindToExecutionContext(_executionContext);
            
            _currentResultSequence = startExecution();
            
            return _currentResultSequence;
        }
        catch(XQueryException xqe)
        {
            throw Util.createXQException(xqe, getExecutionContext());
        }
    }
    
    public XQResultSequence executeQuery(String xqExpr) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            Util.checkNullParam(xqExpr);
            return _executeQuery(xqExpr);
        }
    }
    
    public XQResultSequence executeQuery(Reader xqReader) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            Util.checkNullParam(xqReader);
            try
            {
                // The whole query is read into a string first, so it takes the same path as the
                // String overload.
                String xqExpr = Parser.readExpressionString(xqReader);
                return _executeQuery(xqExpr);
            }
            catch(XQueryException xqe)
            {
                throw Util.createXQException(xqe, getExecutionContext());
            }
        }
    }

    public XQResultSequence executeQuery(InputStream xqStream) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            Util.checkNullParam(xqStream);
            
            try
            {
                String xqExpr = Parser.readExpressionString(xqStream);
                return _executeQuery(xqExpr);
            }
            catch(XQueryException xqe)
            {
                throw Util.createXQException(xqe, getExecutionContext());
            }
        }
    }
    
    void planIteratorAtEnd()
    {
        // Intentionally empty; the execution context is kept.
    }
    
    public XQResultSequence explain(String xqExpr) throws XQException {
        // Make sure the query is not in the cache.
        synchronized (_mutex)
        {
            try
            {
                checkClosed();
                Util.checkNullParam(xqExpr);
                closeResultSequence();
                closeOrCacheExecutionContext();
                _cachedQuery = null;
                // A default static context is fetched from the connection, and this expression's
                // settings are copied into it before the plan option is added.
                StaticContext defaultSctx = ContextFactory.getDefaultStaticContext(_parentConnection.conn);
                
                // Copy the settings of this static context to the internal static context.
                _staticContext.copyToInternalContext(defaultSctx);
                //set the option for the explain plan
                int optionIndex = 28;
                if(planExplainProperties == null)
                    planExplainProperties = new Properties();
                // The option name is derived from the same index as the slot it is stored in, and
                // its value is the plan properties object.
                defaultSctx.setOption(optionIndex, new OptionDecl(OptionDecl.MEDIATOR, new QName("ellefen",StaticContext.getOptionNameFromIndex(optionIndex),"http://www.datadirect.com/xquery"), "", planExplainProperties));
                // The query is prepared directly with the modified static context rather than
                // through createOrGetExecutionContext.
                _executionContext = ContextFactory.prepareQuery(_parentConnection.conn, xqExpr, false, defaultSctx);
                
                if (_bindings != null){
                    _bindings.bindToExecutionContext(_executionContext);
                }
                    
                _currentResultSequence = startExecution();
                return _currentResultSequence;
            }
            catch(XQueryException e)
            {
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }
    
    public XQResultSequence explain(InputStream xqueryStream) throws XQException {
        synchronized (_mutex)
        {
            checkClosed();
            Util.checkNullParam(xqueryStream);
            try
            {
                // explain(String) locks _mutex again; Java monitors are reentrant, so the same
                // thread does not block on the nested lock.
                return explain(Parser.readExpressionString(xqueryStream));
            }
            catch (XQueryException e){
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }
    
    public XQResultSequence explain(Reader xqueryReader) throws XQException {
        synchronized (_mutex)
        {
            checkClosed();
            Util.checkNullParam(xqueryReader);
            try {
                return explain(Parser.readExpressionString(xqueryReader));
            }
            catch (XQueryException e){
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }

    /**
     * The format is kept for later explain calls, and a second call replaces the earlier value
     * under the same key.
     */
    public void setPlanFormat(String xformat) throws XQException {
        synchronized (_mutex)
        {
            Util.checkNullParam(xformat);
            if(planExplainProperties == null)
                planExplainProperties = new Properties();
            planExplainProperties.put("format", xformat);
        }
    }

    public void setResourceLocation(String xresource) throws XQException {
        synchronized (_mutex)
        {
            Util.checkNullParam(xresource);
            if(planExplainProperties == null)
                planExplainProperties = new Properties();
            planExplainProperties.put("resourceLocation", xresource);
        }
    }
    
    /**
     * When the result sequence reaches its end, the execution context is closed or cached right
     * away, whereas planIteratorAtEnd does nothing.
     */
    void sequenceAtEnd() throws XQueryException
    {
        closeOrCacheExecutionContext();
    }
}
