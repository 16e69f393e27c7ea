/*
 * Wraps an XQMetaData so that every metadata query can be traced: limits, product and API
 * versions, user name and feature flags. Each method first checks the inherited isLoggable(). If
 * it is false, the call goes straight to the wrapped object. If it is true, the method records
 * entry under this wrapper's id, forwards the call, records exit with the result as text, and
 * returns the result as received. Every method declares XQException, so both XQException and
 * RuntimeException are caught, recorded as the exit outcome and rethrown as the same object. Ids
 * come from a class-wide counter, giving XQMetaData(0), XQMetaData(1) and so on.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQMetaData;

class SpyXQMetaData
    extends Logger
    implements XQMetaData
{
    /**
     * Prefix for this class's ids. It differs from the item-type wrapper's prefix and has its own
     * counter, so XQMetaData(0) and XQItemType(0) can both exist.
     */
    private final static String XQMETADATA_CLASS_NAME = "XQMetaData";

    /**
     * Counts wrappers of this class only; it is read and advanced solely inside the synchronized
     * block in the constructor.
     */
    private static int instanceCount = 0;
    /**
     * Assigned once in the constructor, passed as the first argument to every enter and exit call,
     * and returned by toString().
     */
    private final String logId;

    /**
     * The wrapped metadata object. Every method calls it on both paths, so a null here would make
     * the first call throw NullPointerException.
     */
    private XQMetaData spyObj;

    SpyXQMetaData(Logger parentLogger, XQMetaData spyObj)
    {
        // Must be the first statement; it passes the parent logger to the Logger superclass before
        // any field of this class is set.
        super(parentLogger);
        this.spyObj = spyObj;
        // Locking the class object makes the read-and-increment atomic across threads, so no two
        // wrappers share a number. instanceCount++ yields the old value, so the first id is
        // XQMetaData(0). After 2147483647 wrappers, the int wraps to negative values.
        synchronized (SpyXQMetaData.class)
        {
            this.logId = XQMETADATA_CLASS_NAME + "(" + instanceCount++ + ")";
        }
    }

    public int getMaxExpressionLength()
        throws XQException
    {
        // Whatever isLoggable() answers at this moment decides the whole call; the else branch
        // does no text conversion, so an untraced call costs only the forward.
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getMaxExpressionLength()");
                // If the delegate throws, the normal exitMethodCall below is skipped and control
                // jumps to the matching catch, so the exit record carries the exception in place
                // of a result.
                int retval = spyObj.getMaxExpressionLength();
                String strRetval = toString(retval);
                exitMethodCall(logId, "getMaxExpressionLength()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "getMaxExpressionLength()", ex);
                // Rethrowing the caught object, not a new one, keeps the delegate's message and
                // stack trace for the caller.
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getMaxExpressionLength()", ex);
                throw ex;
            }
        }
        else
        {
            // On this path there is no try block, so an exception from the delegate reaches the
            // caller with no enter or exit record.
            return spyObj.getMaxExpressionLength();
        }
    }
    public int getMaxUserNameLength()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getMaxUserNameLength()");
                // The int is converted to text only for the exit record; the caller receives the
                // original int unchanged.
                int retval = spyObj.getMaxUserNameLength();
                String strRetval = toString(retval);
                exitMethodCall(logId, "getMaxUserNameLength()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "getMaxUserNameLength()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getMaxUserNameLength()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getMaxUserNameLength();
        }
    }
    public int getProductMajorVersion()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                // This method takes no parameters, so the two-argument form of enterMethodCall is
                // used; the item-type wrapper's one-parameter methods pass the argument text as a
                // third value.
                enterMethodCall(logId, "getProductMajorVersion()");
                int retval = spyObj.getProductMajorVersion();
                String strRetval = toString(retval);
                exitMethodCall(logId, "getProductMajorVersion()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "getProductMajorVersion()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getProductMajorVersion()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getProductMajorVersion();
        }
    }
    public int getProductMinorVersion()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getProductMinorVersion()");
                int retval = spyObj.getProductMinorVersion();
                String strRetval = toString(retval);
                exitMethodCall(logId, "getProductMinorVersion()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "getProductMinorVersion()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getProductMinorVersion()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getProductMinorVersion();
        }
    }
    public String getProductName()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getProductName()");
                // String results also go through toString for the exit record, the same as int and
                // boolean results; the String itself is returned exactly as the delegate gave it.
                String retval = spyObj.getProductName();
                String strRetval = toString(retval);
                exitMethodCall(logId, "getProductName()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "getProductName()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getProductName()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getProductName();
        }
    }
    public String getProductVersion()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getProductVersion()");
                // The text version is a separate delegate call from the major and minor ints, so a
                // caller reading all three produces three traced enter and exit pairs.
                String retval = spyObj.getProductVersion();
                String strRetval = toString(retval);
                exitMethodCall(logId, "getProductVersion()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "getProductVersion()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getProductVersion()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getProductVersion();
        }
    }
    public String getUserName()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getUserName()");
                // Whenever tracing is on, the user name reported by the delegate is written into
                // the exit record.
                String retval = spyObj.getUserName();
                String strRetval = toString(retval);
                exitMethodCall(logId, "getUserName()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "getUserName()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getUserName()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getUserName();
        }
    }
    public int getXQJMajorVersion()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getXQJMajorVersion()");
                // The XQJ version queries are traced exactly like the product version queries: one
                // enter record, one delegate call, then an exit record with the int as text.
                int retval = spyObj.getXQJMajorVersion();
                String strRetval = toString(retval);
                exitMethodCall(logId, "getXQJMajorVersion()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "getXQJMajorVersion()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getXQJMajorVersion()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getXQJMajorVersion();
        }
    }
    public int getXQJMinorVersion()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getXQJMinorVersion()");
                int retval = spyObj.getXQJMinorVersion();
                String strRetval = toString(retval);
                exitMethodCall(logId, "getXQJMinorVersion()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "getXQJMinorVersion()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getXQJMinorVersion()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getXQJMinorVersion();
        }
    }
    public String getXQJVersion()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getXQJVersion()");
                // The delegate is asked again on each call; the wrapper stores no answer, so
                // repeated calls each reach the delegate and each produce their own records.
                String retval = spyObj.getXQJVersion();
                String strRetval = toString(retval);
                exitMethodCall(logId, "getXQJVersion()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "getXQJVersion()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "getXQJVersion()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.getXQJVersion();
        }
    }
    public boolean isCollectionNestingSupported()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "isCollectionNestingSupported()");
                // Each feature query from here on returns a boolean; the boolean is converted to
                // text for the exit record, and the primitive itself is returned.
                boolean retval = spyObj.isCollectionNestingSupported();
                String strRetval = toString(retval);
                exitMethodCall(logId, "isCollectionNestingSupported()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "isCollectionNestingSupported()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "isCollectionNestingSupported()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isCollectionNestingSupported();
        }
    }
    public boolean isFullAxisSupported()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "isFullAxisSupported()");
                boolean retval = spyObj.isFullAxisSupported();
                String strRetval = toString(retval);
                exitMethodCall(logId, "isFullAxisSupported()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "isFullAxisSupported()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "isFullAxisSupported()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isFullAxisSupported();
        }
    }
    public boolean isModulesSupported()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "isModulesSupported()");
                // An XQException from this feature query is recorded and rethrown, so the caller
                // gets an exception here, not a false result.
                boolean retval = spyObj.isModulesSupported();
                String strRetval = toString(retval);
                exitMethodCall(logId, "isModulesSupported()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "isModulesSupported()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "isModulesSupported()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isModulesSupported();
        }
    }
    public boolean isMustUnderstandExtensionsSupported()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "isMustUnderstandExtensionsSupported()");
                // The signature text given to enter and exit is written by hand in every method;
                // if a method is renamed, both strings must be changed, or the records will name
                // the old method.
                boolean retval = spyObj.isMustUnderstandExtensionsSupported();
                String strRetval = toString(retval);
                exitMethodCall(logId, "isMustUnderstandExtensionsSupported()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "isMustUnderstandExtensionsSupported()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "isMustUnderstandExtensionsSupported()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isMustUnderstandExtensionsSupported();
        }
    }
    public boolean isPragmaSupported()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "isPragmaSupported()");
                boolean retval = spyObj.isPragmaSupported();
                String strRetval = toString(retval);
                exitMethodCall(logId, "isPragmaSupported()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "isPragmaSupported()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "isPragmaSupported()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isPragmaSupported();
        }
    }
    public boolean isReadOnly()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "isReadOnly()");
                // Like every query here, the result is forwarded as the delegate reports it; the
                // wrapper neither checks nor changes a value.
                boolean retval = spyObj.isReadOnly();
                String strRetval = toString(retval);
                exitMethodCall(logId, "isReadOnly()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "isReadOnly()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "isReadOnly()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isReadOnly();
        }
    }
    public boolean isSchemaImportSupported()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "isSchemaImportSupported()");
                boolean retval = spyObj.isSchemaImportSupported();
                String strRetval = toString(retval);
                exitMethodCall(logId, "isSchemaImportSupported()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "isSchemaImportSupported()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "isSchemaImportSupported()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isSchemaImportSupported();
        }
    }
    public boolean isStaticTypingExtensionsSupported()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                // The two static-typing queries are separate delegate calls; a caller checking
                // both gets two traced pairs, and the wrapper does not combine them.
                enterMethodCall(logId, "isStaticTypingExtensionsSupported()");
                boolean retval = spyObj.isStaticTypingExtensionsSupported();
                String strRetval = toString(retval);
                exitMethodCall(logId, "isStaticTypingExtensionsSupported()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "isStaticTypingExtensionsSupported()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "isStaticTypingExtensionsSupported()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isStaticTypingExtensionsSupported();
        }
    }
    public boolean isStaticTypingSupported()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "isStaticTypingSupported()");
                boolean retval = spyObj.isStaticTypingSupported();
                String strRetval = toString(retval);
                exitMethodCall(logId, "isStaticTypingSupported()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "isStaticTypingSupported()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "isStaticTypingSupported()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isStaticTypingSupported();
        }
    }
    public boolean isTransactionSupported()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "isTransactionSupported()");
                boolean retval = spyObj.isTransactionSupported();
                String strRetval = toString(retval);
                exitMethodCall(logId, "isTransactionSupported()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "isTransactionSupported()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                // Unchecked exceptions from the delegate, such as a NullPointerException, get the
                // same exit record and rethrow; java.lang.Error subclasses are not caught and
                // leave no exit record.
                exitMethodCall(logId, "isTransactionSupported()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isTransactionSupported();
        }
    }
    public boolean isXQueryXSupported()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "isXQueryXSupported()");
                boolean retval = spyObj.isXQueryXSupported();
                String strRetval = toString(retval);
                exitMethodCall(logId, "isXQueryXSupported()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "isXQueryXSupported()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "isXQueryXSupported()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.isXQueryXSupported();
        }
    }
    public boolean wasCreatedFromJDBCConnection()
        throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "wasCreatedFromJDBCConnection()");
                // As with the other queries, the delegate's answer is returned directly; the
                // wrapper adds tracing only.
                boolean retval = spyObj.wasCreatedFromJDBCConnection();
                String strRetval = toString(retval);
                exitMethodCall(logId, "wasCreatedFromJDBCConnection()", strRetval);
                return (retval);
            }
            catch (XQException ex)
            {
                exitMethodCall(logId, "wasCreatedFromJDBCConnection()", ex);
                throw ex;
            }
            catch (RuntimeException ex)
            {
                exitMethodCall(logId, "wasCreatedFromJDBCConnection()", ex);
                throw ex;
            }
        }
        else
        {
            return spyObj.wasCreatedFromJDBCConnection();
        }
    }
    /**
     * Final and returning the id, so the wrapper prints as, for example, XQMetaData(0), not as the
     * delegate's text.
     */
    public final String toString() { return logId; }
}
