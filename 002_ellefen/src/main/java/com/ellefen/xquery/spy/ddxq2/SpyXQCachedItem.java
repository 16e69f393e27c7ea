/*
 * Wraps an XQCachedItem so each call can be traced through the inherited Logger helpers. When
 * isLoggable() is true, a method records its entry with enterMethodCall, delegates to the wrapped
 * item, formats the result with toString and records the exit. If the call throws an XQException
 * or RuntimeException, the method instead records it with exitMethodCall and rethrows it
 * unchanged. When logging is off, every delegating method goes straight to the wrapped item with
 * no extra work. Results that have their own spy types (item type, StAX reader, SAX handler) are
 * wrapped only on the logging path, and the reader and handler also depend on isLogSTAX and
 * isLogSAX. Each instance takes an id from a static counter that names it in the log and serves as
 * its toString.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQCachedItem;
import com.ellefen.xquery.XQCommonHandler;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItemType;

import java.net.URI;
import java.util.Calendar;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Extending Logger gives the class its logging helpers, and implementing XQCachedItem lets it
 * stand in wherever the wrapped item is used.
 */
class SpyXQCachedItem extends Logger implements XQCachedItem
{

    /**
     * Nested spies created here receive this wrapper as their parent Logger; spyObj is not
     * checked, so a null item fails with a NullPointerException on the first delegated call.
     */
    SpyXQCachedItem(Logger logger, XQCachedItem xqcacheditem)
    {
        super(logger);
		spyObj = xqcacheditem;
    }

    public void close()
      throws XQException
    {
        // isLoggable() is asked at each call rather than once at construction, and the else branch
        // skips all id and string work.
        if(isLoggable())
        {
            try
            {
                // Entry is recorded before delegating, so a close that throws still appears as
                // entered and then as failed.
                enterMethodCall(logId, "close()");
                spyObj.close();
                // close has no value, so the exit record carries a null result string.
                String strMethodResult = null;
                exitMethodCall(logId, "close()", strMethodResult);
            }
            catch(XQException xqexception)
            {
                // The same exception object is rethrown after logging, so callers see exactly what
                // the wrapped item threw.
                exitMethodCall(logId, "close()", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                // Errors are not caught here, so they escape without an exit record.
                exitMethodCall(logId, "close()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            spyObj.close();
        }
    }

    public Calendar getCalendar()
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getCalendar()");
                Calendar calendar = spyObj.getCalendar();
                // The Calendar is formatted only after the call succeeds, and the same reference
                // the wrapped item gave is returned, not a copy.
                String strMethodResult = toString(calendar);
                exitMethodCall(logId, "getCalendar()", strMethodResult);
                return calendar;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "getCalendar()", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "getCalendar()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.getCalendar();
        }
    }

    public double getDouble()
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getDouble()");
                double d = spyObj.getDouble();
                // The primitive double is turned into text for the log by the inherited toString
                // overload, while the value returned is the wrapped item's own.
                String strMethodResult = toString(d);
                exitMethodCall(logId, "getDouble()", strMethodResult);
                return d;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "getDouble()", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "getDouble()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.getDouble();
        }
    }

    public int getInt()
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getInt()");
                int i = spyObj.getInt();
                // If the wrapped getInt throws, no result string is built and only the exception
                // reaches the log.
                String strMethodResult = toString(i);
                exitMethodCall(logId, "getInt()", strMethodResult);
                return i;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "getInt()", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "getInt()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.getInt();
        }
    }

    public XQItemType getItemType()
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getItemType()");
                // Only the logging path wraps the item type in a SpyXQItemType whose parent Logger
                // is this item; the else branch returns the raw type, so callers get a different
                // object depending on whether logging was on.
                SpyXQItemType spyXQItemType = new SpyXQItemType(this, spyObj.getItemType());
                // The wrapper, not the raw type, is what gets formatted for the exit record.
                String strMethodResult = toString(spyXQItemType);
                exitMethodCall(logId, "getItemType()", strMethodResult);
                return spyXQItemType;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "getItemType()", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "getItemType()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.getItemType();
        }
    }

    public String getLexicalValue()
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getLexicalValue()");
                String str = spyObj.getLexicalValue();
                // A null lexical value is formatted as it is and returned unchanged.
                String strMethodResult = toString(str);
                exitMethodCall(logId, "getLexicalValue()", strMethodResult);
                return str;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "getLexicalValue()", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "getLexicalValue()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.getLexicalValue();
        }
    }

    public long getLong()
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getLong()");
                long l = spyObj.getLong();
                // The long is logged and returned exactly as the wrapped item produced it, with no
                // conversion here.
                String strMethodResult = toString(l);
                exitMethodCall(logId, "getLong()", strMethodResult);
                return l;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "getLong()", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "getLong()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.getLong();
        }
    }

    public Node getNode()
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getNode()");
                Node node = spyObj.getNode();
                // The DOM node is returned without a spy around it, so later work on the node
                // itself is not traced by this class.
                String strMethodResult = toString(node);
                exitMethodCall(logId, "getNode()", strMethodResult);
                return node;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "getNode()", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "getNode()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.getNode();
        }
    }

    public URI getNodeUri()
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getNodeUri()");
                URI uri = spyObj.getNodeUri();
                String strMethodResult = toString(uri);
                exitMethodCall(logId, "getNodeUri()", strMethodResult);
                return uri;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "getNodeUri()", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "getNodeUri()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.getNodeUri();
        }
    }

    public Object getObject()
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getObject()");
                Object obj = spyObj.getObject();
                // The object is whatever the wrapped item produces; only its formatted text goes
                // to the log.
                String strMethodResult = toString(obj);
                exitMethodCall(logId, "getObject()", strMethodResult);
                return obj;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "getObject()", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "getObject()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.getObject();
        }
    }

    public Object getObject(XQCommonHandler xqcommonhandler)
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                // The handler is formatted for the entry record and then passed on unwrapped, so
                // calls the wrapped item makes on it are not traced here.
                String hdlrStr = toString(xqcommonhandler);
                enterMethodCall(logId, "getObject(XQCommonHandler hdlr)", "hdlr : " + hdlrStr);
                Object obj = spyObj.getObject(xqcommonhandler);
                String strMethodResult = toString(obj);
                exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", strMethodResult);
                return obj;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.getObject(xqcommonhandler);
        }
    }

    public String getString()
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getString()");
                String str = spyObj.getString();
                String strMethodResult = toString(str);
                exitMethodCall(logId, "getString()", strMethodResult);
                return str;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "getString()", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "getString()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.getString();
        }
    }

    public XMLStreamReader getXMLStreamReader()
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getXMLStreamReader()");
                XMLStreamReader xmlstreamreader = spyObj.getXMLStreamReader();
                // The reader is formatted before any wrapping, so the exit record names the reader
                // from the wrapped item, not a spy.
                String strMethodResult = toString(xmlstreamreader);
                exitMethodCall(logId, "getXMLStreamReader()", strMethodResult);
                // The StAX wrapper is added after the exit record and only when isLogSTAX() is
                // also true; otherwise the raw reader is returned even with logging on.
                if(isLogSTAX())
                {
                    // The SpyXMLStreamReader receives this item as its parent Logger.
                    xmlstreamreader = new SpyXMLStreamReader(this, xmlstreamreader);
                }
                return xmlstreamreader;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "getXMLStreamReader()", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "getXMLStreamReader()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.getXMLStreamReader();
        }
    }

    public boolean instanceOf(XQItemType xqitemtype)
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                // The requested type is formatted for the entry record, and the boolean answer
                // goes to the exit record.
                String typeStr = toString(xqitemtype);
                enterMethodCall(logId, "instanceOf(XQItemType type)", "type : " + typeStr);
                boolean flag = spyObj.instanceOf(xqitemtype);
                String strMethodResult = toString(flag);
                exitMethodCall(logId, "instanceOf(XQItemType type)", strMethodResult);
                return flag;
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "instanceOf(XQItemType type)", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "instanceOf(XQItemType type)", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.instanceOf(xqitemtype);
        }
    }

    /**
     * Only RuntimeException is caught because isClosed declares no checked exception.
     */
    public boolean isClosed()
    {
        if(isLoggable())
        {
            try
            {
                enterMethodCall(logId, "isClosed()");
                boolean flag = spyObj.isClosed();
                String strMethodResult = toString(flag);
                exitMethodCall(logId, "isClosed()", strMethodResult);
                return flag;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "isClosed()", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            return spyObj.isClosed();
        }
    }

    public void writeSAX(ContentHandler contenthandler)
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                // saxhdlrStr is taken before the handler may be replaced, so the log names the
                // caller's handler rather than the spy.
                String saxhdlrStr = toString(contenthandler);
                // A null handler is passed through unwrapped, so the wrapped item sees the same
                // null it would see with logging off.
                if(isLogSAX() && contenthandler != null)
                {
                    // From here the wrapped item writes into the SpyContentHandler, which receives
                    // this item as its parent Logger.
                    contenthandler = new SpyContentHandler(this, contenthandler);
                }
                enterMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrStr);
                spyObj.writeSAX(contenthandler);
                String strMethodResult = null;
                exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", strMethodResult);
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            spyObj.writeSAX(contenthandler);
        }
    }

    public void writeXMLStream(XMLStreamWriter xmlstreamwriter)
        throws XQException
    {
        if(isLoggable())
        {
            try
            {
                // Unlike writeSAX, the writer is never wrapped, so only the call and its outcome
                // appear in the log, not the events written.
                String writerStr = toString(xmlstreamwriter);
                enterMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", "writer : " + writerStr);
                spyObj.writeXMLStream(xmlstreamwriter);
                String strMethodResult = null;
                exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", strMethodResult);
            }
            catch(XQException xqexception)
            {
                exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", xqexception);
                throw xqexception;
            }
            catch(RuntimeException runtimeexception)
            {
                exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", runtimeexception);
                throw runtimeexception;
            }
        } else
        {
            spyObj.writeXMLStream(xmlstreamwriter);
        }
    }

    /**
     * The wrapper's text is its id, such as XQCachedItem(0), rather than the wrapped item's own
     * toString.
     */
    public final String toString()
    {
        return logId;
    }


	/**
	 * One counter is shared by all instances of this class and grows by one per construction.
	 */
	private static int instanceCount = 0;
	/**
	 * Evaluated once per instance when the constructor runs, after super(logger) returns; the
	 * first item built gets XQCachedItem(0) and the next XQCachedItem(1).
	 */
	private final String logId = "XQCachedItem(" + nextInstanceId() + ")";

	/**
	 * Being static synchronized, it locks on the class so concurrent constructions never get the
	 * same number; post-increment returns the value before adding one.
	 */
	private static synchronized int nextInstanceId()
	{
		return instanceCount++;
	}
	/**
	 * The wrapped item every method except toString delegates to, set once in the constructor.
	 */
	private XQCachedItem spyObj;

}
