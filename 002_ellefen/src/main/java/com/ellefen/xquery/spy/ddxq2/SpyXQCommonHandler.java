/*
 * Wraps an XQCommonHandler so its two conversions can be traced. With logging on, each call
 * formats its argument for the entry record, delegates to the wrapped handler, and then records
 * either the result or the XQException or RuntimeException before rethrowing it. With logging off,
 * each call delegates directly.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQCommonHandler;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemAccessor;

class SpyXQCommonHandler extends Logger implements XQCommonHandler
{

    SpyXQCommonHandler(Logger logger, XQCommonHandler xqcommonhandler)
    {
        super(logger);
		spyObj = xqcommonhandler;
    }

    public XQItem fromObject(Object obj)
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                String objStr = toString(obj);
                enterMethodCall(logId, "fromObject(Object obj)", "obj : " + objStr);
                // Only the logging path wraps the new item in a SpyXQItem with this handler as its
                // parent Logger; the else branch returns the raw item.
                SpyXQItem xqitem = new SpyXQItem(this, spyObj.fromObject(obj));
                String strMethodResult = toString(xqitem);
                exitMethodCall(logId, "fromObject(Object obj)", strMethodResult);
                return xqitem;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "fromObject(Object obj)", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "fromObject(Object obj)", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.fromObject(obj);
        }
    }

    public Object toObject(XQItemAccessor xqitemaccessor)
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                // The accessor is only formatted for the log and is handed on as given.
                String itemStr = toString(xqitemaccessor);
                enterMethodCall(logId, "toObject(XQItemAccessor item)", "item : " + itemStr);
                Object obj = spyObj.toObject(xqitemaccessor);
                String strMethodResult = toString(obj);
                exitMethodCall(logId, "toObject(XQItemAccessor item)", strMethodResult);
                return obj;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "toObject(XQItemAccessor item)", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "toObject(XQItemAccessor item)", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.toObject(xqitemaccessor);
        }
    }

    public final String toString()
    {
        return logId;
    }

	private static int instanceCount = 0;
	/**
	 * This counter is separate from the one in SpyXQCachedItem, so XQCommonHandler(0) and
	 * XQCachedItem(0) can both exist.
	 */
	private final String logId = "XQCommonHandler(" + nextInstanceNumber() + ")";

	private static synchronized int nextInstanceNumber()
	{
		return instanceCount++;
	}
	private XQCommonHandler spyObj;

}
