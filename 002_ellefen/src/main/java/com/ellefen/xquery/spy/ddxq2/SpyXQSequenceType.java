/*
 * Wraps an XQSequenceType with the same enter/exit logging as the other spy classes, delegating
 * each call to spyObj and skipping all logging work when isLoggable() is false. Only getItemType()
 * wraps its result, returning a SpyXQItemType parented to this wrapper; every other result comes
 * back as is. Most methods here declare no XQException and so catch just RuntimeException, while
 * getString() also catches XQException.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQSequenceType;

/**
 * Logging wrapper around an XQSequenceType.
 */
class SpyXQSequenceType extends Logger implements XQSequenceType
{
    
    /**
     * This class keeps its own counter, so its numbering starts at 0 independently of the other
     * wrappers.
     */
    private static int instanceCount = 0;

    /**
     * Gives ids such as "XQSequenceType(0)"; every log call and toString() use it.
     */
    private final String logId = "XQSequenceType(" + nextInstanceNumber() + ")";

    /**
     * Synchronized so concurrent constructions never share a number; the post-increment hands out
     * 0, 1, 2 and so on.
     */
    private static synchronized int nextInstanceNumber()
    {
        return instanceCount++;
    }

    private XQSequenceType spyObj;

    SpyXQSequenceType(final Logger logger, final XQSequenceType spyObj)
    {
        super(logger);
        this.spyObj = spyObj;
    }
    
    public boolean exactlyMatches(final XQSequenceType type) 
    {
        if (isLoggable()) 
        {
            boolean retval = false;
            try 
            {
                // The argument is rendered for the log only; the caller's type is passed to the
                // delegate unchanged.
                String param1 = toString(type);
                enterMethodCall(logId, "exactlyMatches(XQSequenceType type)","type : " + param1);
                retval = spyObj.exactlyMatches(type);
                String retstr = toString(retval);
                exitMethodCall(logId, "exactlyMatches(XQSequenceType type)", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "exactlyMatches(XQSequenceType type)", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.exactlyMatches(type);
        }
    }

    public int getItemOccurence(final XQSequenceType type) 
    {
        if (isLoggable()) 
        {
            int retval = 0;
            try 
            {
                String param1 = toString(type);
                enterMethodCall(logId, "getItemOccurence(XQSequenceType type)","type : " + param1);
                retval = spyObj.getItemOccurence(type);
                // The occurrence result is logged through occAsString rather than the generic
                // toString, while the int itself is what gets returned.
                String retstr = occAsString(retval);
                exitMethodCall(logId, "getItemOccurence(XQSequenceType type)", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getItemOccurence(XQSequenceType type)", e);
                throw e;
            }
            return retval;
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
            SpyXQItemType retval = null;
            try 
            {
                enterMethodCall(logId, "getItemType()");
                // A new SpyXQItemType is made on each logged call, each with a fresh id.
                retval = new SpyXQItemType(this, spyObj.getItemType());
                String retstr = toString(retval);
                exitMethodCall(logId, "getItemType()", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getItemType()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            // With logging off, the item type is returned unwrapped.
            return spyObj.getItemType();
        }
    }

    public String getString() throws XQException 
    {
        if (isLoggable()) 
        {
            String retval = null;
            try 
            {
                enterMethodCall(logId, "getString()");
                retval = spyObj.getString();
                String retstr = toString(retval);
                exitMethodCall(logId, "getString()", retstr);
            } 
            catch (XQException e) 
            {
                // getString() is the only method here that declares XQException, so it alone has
                // this extra catch.
                exitMethodCall(logId, "getString()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getString()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getString();
        }
    }

    public boolean isOfType(final XQSequenceType type) 
    {
        if (isLoggable()) 
        {
            boolean retval = false;
            try 
            {
                String param1 = toString(type);
                enterMethodCall(logId, "isOfType(XQSequenceType type)","type : " + param1);
                retval = spyObj.isOfType(type);
                String retstr = toString(retval);
                exitMethodCall(logId, "isOfType(XQSequenceType type)", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "isOfType(XQSequenceType type)", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.isOfType(type);
        }
    }

    /**
     * Final, so the label cannot change in subclasses; it prints the id, not the wrapped type.
     */
    public final String toString()
    {
        return logId;
    }
}
