/*
 * Wraps an XQItemType so that calls on it can be traced. Each public method asks the inherited
 * isLoggable() whether tracing is on; if it is not, the call is simply forwarded to the wrapped
 * object. If it is on, the method calls enterMethodCall with this wrapper's id, the signature text
 * and the argument as text. It then forwards the call and calls exitMethodCall with either the
 * result as text or the caught exception, which is rethrown unchanged. Each wrapper gets an id
 * such as XQItemType(3) from a class-wide counter, and the constructor passes the parent Logger to
 * the Logger superclass.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQSequenceType;

class SpyXQItemType
    extends Logger
    implements XQItemType
{
    /**
     * Prefix of every id this class hands out; the counter value is appended to it in parentheses.
     */
    private final static String XQITEMTYPE_CLASS_NAME = "XQItemType";

    /**
     * Shared by all instances of this class, and read or advanced only inside nextInstanceId,
     * which is synchronized on the class.
     */
    private static int instanceCount = 0;
    /**
     * Fixed at construction and passed as the first argument of every enter and exit call;
     * toString() returns it as well.
     */
    private final String logId;

    /**
     * The wrapped item type; every method forwards to it on both the traced and untraced paths, so
     * it must be non-null before any method is called.
     */
    private XQItemType spyObj;

    SpyXQItemType(Logger parentLogger, XQItemType spyObj)
    {
        // The call to super must come first in a Java constructor; the delegate is stored before
        // the id is built.
        super(parentLogger);
        this.spyObj = spyObj;
        this.logId = XQITEMTYPE_CLASS_NAME + "(" + nextInstanceId() + ")";
    }

    /**
     * Post-increment returns the old value, so the first wrapper is numbered 0, the second 1, and
     * so on. Synchronizing on the class stops two threads constructing at once from getting the
     * same number. The int count wraps to negative values after 2147483647 wrappers.
     */
    private static synchronized int nextInstanceId()
    {
        return instanceCount++;
    }

    public boolean exactlyMatches(XQItemType type)
    {
        if (isLoggable())
        {
            String param0 = null;
            try
            {
                param0 = toString(type);
                // The argument is converted to text before the entry record so that the text can
                // be attached to it; the other one-argument methods follow the same order.
                enterMethodCall(logId, "exactlyMatches(XQItemType type)", "type : " + param0);
                boolean retval = spyObj.exactlyMatches(type);
                String strRetval = toString(retval);
                exitMethodCall(logId, "exactlyMatches(XQItemType type)", strRetval);
                return (retval);
            }
            catch (RuntimeException ex)
            {
                // Only RuntimeException is caught here because this method declares no checked
                // exception. The exit record gets the exception, and the same object is rethrown,
                // so the caller sees exactly what the delegate threw. Errors pass through with no
                // exit record.
                exitMethodCall(logId, "exactlyMatches(XQItemType type)", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.exactlyMatches(type);
        }
    }
    public boolean exactlyMatches(XQSequenceType type)
    {
        if (isLoggable())
        {
            String param0 = null;
            try
            {
                param0 = toString(type);
                enterMethodCall(logId, "exactlyMatches(XQSequenceType type)", "type : " + param0);
                boolean retval = spyObj.exactlyMatches(type);
                String strRetval = toString(retval);
                exitMethodCall(logId, "exactlyMatches(XQSequenceType type)", strRetval);
                return (retval);
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "exactlyMatches(XQSequenceType type)", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.exactlyMatches(type);
        }
    }
    public int getBaseItemType()
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getBaseItemType()");
                int retval = spyObj.getBaseItemType();
                String strRetval = toString(retval);
                exitMethodCall(logId, "getBaseItemType()", strRetval);
                return (retval);
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getBaseItemType()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getBaseItemType();
        }
    }
    public int getItemOccurence(XQSequenceType type)
    {
        if (isLoggable())
        {
            String param0 = null;
            try
            {
                param0 = toString(type);
                enterMethodCall(logId, "getItemOccurence(XQSequenceType type)", "type : " + param0);
                int retval = spyObj.getItemOccurence(type);
                String strRetval = toString(retval);
                exitMethodCall(logId, "getItemOccurence(XQSequenceType type)", strRetval);
                return (retval);
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getItemOccurence(XQSequenceType type)", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getItemOccurence(type);
        }
    }
    public XQItemType getItemType()
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getItemType()");
                // In the traced branch, the returned type is wrapped in a new SpyXQItemType with
                // this object as its parent logger, so calls on it are traced too and it gets the
                // next id. The else branch returns the delegate's result without wrapping it.
                XQItemType retval = new SpyXQItemType(this, spyObj.getItemType());
                String strRetval = toString(retval);
                exitMethodCall(logId, "getItemType()", strRetval);
                return (retval);
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getItemType()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getItemType();
        }
    }
    public String getString()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getString()");
                String retval = spyObj.getString();
                String strRetval = toString(retval);
                exitMethodCall(logId, "getString()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                // getString is the only method in this class that declares XQException, so it
                // needs its own catch. Both catches record the exit with the exception and rethrow
                // it unchanged.
                exitMethodCall(logId, "getString()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getString()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getString();
        }
    }
    public boolean isOfType(XQItemType type)
    {
        if (isLoggable())
        {
            String param0 = null;
            try
            {
                param0 = toString(type);
                enterMethodCall(logId, "isOfType(XQItemType type)", "type : " + param0);
                boolean retval = spyObj.isOfType(type);
                String strRetval = toString(retval);
                exitMethodCall(logId, "isOfType(XQItemType type)", strRetval);
                return (retval);
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "isOfType(XQItemType type)", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isOfType(type);
        }
    }
    public boolean isOfType(XQSequenceType type)
    {
        if (isLoggable())
        {
            String param0 = null;
            try
            {
                param0 = toString(type);
                enterMethodCall(logId, "isOfType(XQSequenceType type)", "type : " + param0);
                boolean retval = spyObj.isOfType(type);
                String strRetval = toString(retval);
                exitMethodCall(logId, "isOfType(XQSequenceType type)", strRetval);
                return (retval);
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "isOfType(XQSequenceType type)", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isOfType(type);
        }
    }
    /**
     * Final and returning the id, so the wrapper prints as, for example, XQItemType(2) and not as
     * the delegate's text.
     */
    public final String toString() { return logId; }
}
