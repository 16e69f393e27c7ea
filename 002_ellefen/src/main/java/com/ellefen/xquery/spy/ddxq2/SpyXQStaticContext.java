/*
 * Wraps an XQStaticContext so its read methods can be logged. Each call checks isLoggable(); on
 * the logging path it records entry, delegates to spyObj, then records the result, or records a
 * runtime exception and rethrows it. None of these methods declare checked exceptions, so only
 * RuntimeException is caught. The validation mode and XML space policy ints are logged through
 * their own helpers, while the collation int uses the generic toString. Only
 * getStaticInScopeVariableType wraps its result, in a SpyXQSequenceType parented to this context;
 * arrays, strings and names come back unchanged.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQSequenceType;
import com.ellefen.xquery.XQStaticContext;

import javax.xml.namespace.QName;

/**
 * Logging wrapper around an XQStaticContext.
 */
class SpyXQStaticContext extends Logger implements XQStaticContext
{
    /**
     * Per-class instance counter, separate from those of the other spy classes.
     */
    private static int instanceCount = 0;

    /**
     * Yields ids such as "XQStaticContext(0)" for the first wrapper; the number stays fixed for
     * the instance's lifetime.
     */
    private final String logId = "XQStaticContext(" + nextInstanceNumber() + ")";

    /**
     * Synchronized so two contexts wrapped at once still get different numbers; it returns the
     * value before incrementing.
     */
    private static synchronized int nextInstanceNumber()
    {
        return instanceCount++;
    }

    /**
     * The wrapped context; it is assigned only in the constructor.
     */
    private XQStaticContext spyObj;

    /**
     * The logger argument goes to the Logger constructor; this class passes itself the same way
     * when it wraps a sequence type.
     */
    SpyXQStaticContext(final Logger logger, final XQStaticContext spyObj)
    {
        super(logger);
        this.spyObj = spyObj;
    }
    
    public String getBaseURI()
    {
        if (isLoggable()) 
        {
            String retval = null;
            try 
            {
                enterMethodCall(logId, "getBaseURI()");
                retval = spyObj.getBaseURI();
                String retstr = toString(retval);
                exitMethodCall(logId, "getBaseURI()", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getBaseURI()", e);
                // The exception is logged as the exit outcome and rethrown unchanged, so callers
                // see the same failure they would get without the wrapper.
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getBaseURI();
        }
    }

    public int getDefaultCollation() 
    {
        if (isLoggable()) 
        {
            int retval = 0;
            try 
            {
                enterMethodCall(logId, "getDefaultCollation()");
                retval = spyObj.getDefaultCollation();
                // Unlike the two int settings below, the collation is logged through the generic
                // toString helper rather than a dedicated one.
                String retstr = toString(retval);
                exitMethodCall(logId, "getDefaultCollation()", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getDefaultCollation()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getDefaultCollation();
        }
    }

    public String getDefaultElementTypeNamespace() 
    {
        if (isLoggable()) 
        {
            String retval = null;
            try 
            {
                enterMethodCall(logId, "getDefaultElementTypeNamespace()");
                retval = spyObj.getDefaultElementTypeNamespace();
                String retstr = toString(retval);
                exitMethodCall(logId, "getDefaultElementTypeNamespace()", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getDefaultElementTypeNamespace()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getDefaultElementTypeNamespace();
        }
    }

    public String getDefaultFunctionNamespace() 
    {
        if (isLoggable()) 
        {
            String retval = null;
            try 
            {
                enterMethodCall(logId, "getDefaultFunctionNamespace()");
                retval = spyObj.getDefaultFunctionNamespace();
                String retstr = toString(retval);
                exitMethodCall(logId, "getDefaultFunctionNamespace()", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getDefaultFunctionNamespace()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getDefaultFunctionNamespace();
        }
    }

    public int getDefaultValidationMode() 
    {
        if (isLoggable()) 
        {
            int retval = 0;
            try 
            {
                enterMethodCall(logId, "getDefaultValidationMode()");
                retval = spyObj.getDefaultValidationMode();
                // validationAsString turns the mode into text only for the log; the caller still
                // receives the int.
                String retstr = validationAsString(retval);
                exitMethodCall(logId, "getDefaultValidationMode()", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getDefaultValidationMode()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getDefaultValidationMode();
        }
    }

    public int getDefaultXMLSpacePolicy() 
    {
        if (isLoggable()) 
        {
            int retval = 0;
            try 
            {
                enterMethodCall(logId, "getDefaultXMLSpacePolicy()");
                retval = spyObj.getDefaultXMLSpacePolicy();
                // As with the validation mode, a dedicated helper renders the XML space policy for
                // the log line.
                String retstr = xmlSpaceAsString(retval);
                exitMethodCall(logId, "getDefaultXMLSpacePolicy()", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getDefaultXMLSpacePolicy()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getDefaultXMLSpacePolicy();
        }
    }

    public String[] getInScopeNamespacePrefixes() 
    {
        if (isLoggable()) 
        {
            String[] retval = null;
            try 
            {
                enterMethodCall(logId, "getInScopeNamespacePrefixes()");
                retval = spyObj.getInScopeNamespacePrefixes();
                // The array goes to the toString helper for the log, and the same array reference
                // the delegate returned is passed back, with no copy made here.
                String retstr = toString(retval);
                exitMethodCall(logId, "getInScopeNamespacePrefixes()", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getInScopeNamespacePrefixes()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getInScopeNamespacePrefixes();
        }
    }

    public String getNamespaceURI(final String namespaceprefix) 
    {
        if (isLoggable()) 
        {
            String retval = null;
            try 
            {
                // The prefix is rendered before the call, so even a failing lookup leaves the
                // requested prefix in the entry log.
                String param1 = toString(namespaceprefix);
                enterMethodCall(logId, "getNamespaceURI(String prefix)","prefix : " + param1);
                retval = spyObj.getNamespaceURI(namespaceprefix);
                String retstr = toString(retval);
                exitMethodCall(logId, "getNamespaceURI(String prefix)", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getNamespaceURI(String prefix)", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getNamespaceURI(namespaceprefix);
        }
    }

    public QName[] getStaticInScopeVariableNames() 
    {
        if (isLoggable()) 
        {
            QName[] retval = null;
            try 
            {
                enterMethodCall(logId, "getStaticInScopeVariableNames()");
                retval = spyObj.getStaticInScopeVariableNames();
                String retstr = toString(retval);
                exitMethodCall(logId, "getStaticInScopeVariableNames()", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getStaticInScopeVariableNames()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            // The names are returned as the delegate gave them; no QName is wrapped.
            return spyObj.getStaticInScopeVariableNames();
        }
    }

    public XQSequenceType getStaticInScopeVariableType(final QName varname) 
    {
        if (isLoggable()) 
        {
            SpyXQSequenceType retval = null;
            try 
            {
                String param1 = toString(varname);
                enterMethodCall(logId, "getStaticInScopeVariableType(QName varname)","varname : " + param1);
                // The delegate's sequence type is wrapped with this context as its Logger parent,
                // so calls on it are logged; each call gives a new wrapper with its own id.
                retval = new SpyXQSequenceType(this, spyObj.getStaticInScopeVariableType(varname));
                String retstr = toString(retval);
                exitMethodCall(logId, "getStaticInScopeVariableType(QName varname)", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getStaticInScopeVariableType(QName varname)", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            // With logging off, the type is returned unwrapped.
            return spyObj.getStaticInScopeVariableType(varname);
        }
    }

    /**
     * Final; printing the context shows only its id.
     */
    public final String toString()
    {
        return logId;
    }
}
