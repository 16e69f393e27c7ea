/*
 * Wraps an XQResultItem so that each interface call can be reported through the inherited Logger
 * methods before it is passed on to the wrapped item. Every method first asks isLoggable(). When
 * that is false, the call goes straight to spyObj and the raw result comes back. When it is true,
 * the call is bracketed by enterMethodCall and exitMethodCall, and the exit records either the
 * result or the thrown exception. Results that are themselves API objects are wrapped in further
 * spy classes that get this object as their parent Logger: the connection, the item type and, when
 * isLogSTAX() holds, the stream reader. Every log call is tagged with logId, which toString() also
 * returns.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQCommonHandler;
import com.ellefen.xquery.XQConnection;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQResultItem;
import com.ellefen.xquery.XQWarning;

import java.net.URI;
import java.util.Calendar;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Logging wrapper around an XQResultItem.
 */
class SpyXQResultItem extends Logger implements XQResultItem
{
    /**
     * Shared by all SpyXQResultItem instances, it counts how many have been built so each one gets
     * its own number. It is separate from the other spy classes' counters, so ids such as
     * XQResultItem(0) and XQSequenceType(0) can exist side by side.
     */
    private static int instanceCount = 0;

    /**
     * Built once per instance during field initialisation, which runs after the Logger constructor
     * and before spyObj is assigned. The first wrapper gets "XQResultItem(0)", the next
     * "XQResultItem(1)", and so on, so log lines from different items can be told apart.
     */
    private final String logId = "XQResultItem(" + nextInstanceNumber() + ")";

    /**
     * Synchronized on the class so two threads building wrappers at once cannot read the same
     * count. The post-increment returns the old value, which is why numbering starts at 0. As an
     * int, the counter wraps to negative values after Integer.MAX_VALUE instances.
     */
    private static synchronized int nextInstanceNumber()
    {
        return instanceCount++;
    }

    /**
     * The real result item that every method delegates to; it is assigned only in the constructor.
     */
    private XQResultItem spyObj;

    /**
     * Package-private, so only classes in this package can build one. The logger argument is the
     * parent object handed to the Logger constructor, in the same way this class hands itself to
     * the wrappers it creates.
     */
    SpyXQResultItem(final Logger logger, final XQResultItem spyObj)
    {
        super(logger);
        this.spyObj = spyObj;
    }
    
    public void clearWarnings() throws XQException 
    {
        // Every method follows this shape: on the logging path it logs entry, calls the delegate,
        // then logs exit with the result. On the other path it calls the delegate directly with no
        // extra work.
        if (isLoggable()) 
        {
            // The method is void, so a null placeholder is passed as the exit result.
            String retval = null;
            try 
            {
                enterMethodCall(logId, "clearWarnings()");
                spyObj.clearWarnings();
                exitMethodCall(logId, "clearWarnings()", retval);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "clearWarnings()", e);
                // Only XQException and RuntimeException are caught, logged as the exit outcome and
                // rethrown unchanged. An Error skips the exit log entirely.
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "clearWarnings()", e);
                throw e;
            }
        }
        else 
        {
            spyObj.clearWarnings();
        }
    }

    public void close() throws XQException 
    {
        if (isLoggable()) 
        {
            String retval = null;
            try 
            {
                enterMethodCall(logId, "close()");
                spyObj.close();
                exitMethodCall(logId, "close()", retval);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "close()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "close()", e);
                throw e;
            }
        }
        else 
        {
            spyObj.close();
        }
    }

    public Calendar getCalendar() throws XQException 
    {
        if (isLoggable()) 
        {
            Calendar retval = null;
            try 
            {
                enterMethodCall(logId, "getCalendar()");
                retval = spyObj.getCalendar();
                // The result is rendered through the inherited toString helper for the log only;
                // the original Calendar object, not the string, is what gets returned.
                String retstr = toString(retval);
                exitMethodCall(logId, "getCalendar()", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getCalendar()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getCalendar()", e);
                throw e;
            }
            // retval is returned only after the exit has been logged, so the log records
            // completion before the caller sees the value.
            return retval;
        }
        else 
        {
            return spyObj.getCalendar();
        }
    }

    public XQConnection getConnection() throws XQException 
    {
        if (isLoggable()) 
        {
            SpyXQConnection retval = null;
            try 
            {
                enterMethodCall(logId, "getConnection()");
                // Only the logging path wraps the connection, with this item as its Logger parent,
                // so calls on the returned connection are logged too. Each call creates a fresh
                // wrapper with a new id, even for the same underlying connection.
                retval = new SpyXQConnection(this, spyObj.getConnection());
                String retstr = toString(retval);
                exitMethodCall(logId, "getConnection()", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getConnection()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getConnection()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            // With logging off, the raw connection is returned unwrapped, so later calls on it go
            // straight to the underlying object and never pass through the spy layer.
            return spyObj.getConnection();
        }
    }

    public double getDouble() throws XQException 
    {
        if (isLoggable()) 
        {
            // Primitive defaults like this are only placeholders; if the delegate throws, the
            // rethrow means this value is never returned.
            double retval = 0.0;
            try 
            {
                enterMethodCall(logId, "getDouble()");
                retval = spyObj.getDouble();
                String retstr = toString(retval);
                exitMethodCall(logId, "getDouble()", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getDouble()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getDouble()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getDouble();
        }
    }

    public int getInt() throws XQException 
    {
        if (isLoggable()) 
        {
            int retval = 0;
            try 
            {
                enterMethodCall(logId, "getInt()");
                retval = spyObj.getInt();
                String retstr = toString(retval);
                exitMethodCall(logId, "getInt()", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getInt()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getInt()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getInt();
        }
    }

    public XQItemType getItemType() throws XQException 
    {
        if (isLoggable()) 
        {
            SpyXQItemType retval = null;
            try 
            {
                enterMethodCall(logId, "getItemType()");
                // Wrapped the same way as in getConnection(): the item type comes back as a
                // SpyXQItemType tied to this wrapper.
                retval = new SpyXQItemType(this, spyObj.getItemType());
                String retstr = toString(retval);
                exitMethodCall(logId, "getItemType()", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getItemType()", e);
                throw e;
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
            return spyObj.getItemType();
        }
    }

    public String getLexicalValue() throws XQException 
    {
        if (isLoggable()) 
        {
            String retval = null;
            try 
            {
                enterMethodCall(logId, "getLexicalValue()");
                retval = spyObj.getLexicalValue();
                String retstr = toString(retval);
                exitMethodCall(logId, "getLexicalValue()", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getLexicalValue()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getLexicalValue()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getLexicalValue();
        }
    }

    public long getLong() throws XQException 
    {
        if (isLoggable()) 
        {
            long retval = 0;
            try 
            {
                enterMethodCall(logId, "getLong()");
                retval = spyObj.getLong();
                String retstr = toString(retval);
                exitMethodCall(logId, "getLong()", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getLong()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getLong()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getLong();
        }
    }

    public Node getNode() throws XQException 
    {
        if (isLoggable()) 
        {
            Node retval = null;
            try 
            {
                enterMethodCall(logId, "getNode()");
                retval = spyObj.getNode();
                String retstr = toString(retval);
                exitMethodCall(logId, "getNode()", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getNode()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getNode()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getNode();
        }
    }

    public URI getNodeUri() throws XQException 
    {
        if (isLoggable()) 
        {
            URI retval = null;
            try 
            {
                enterMethodCall(logId, "getNodeUri()");
                retval = spyObj.getNodeUri();
                String retstr = toString(retval);
                exitMethodCall(logId, "getNodeUri()", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getNodeUri()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getNodeUri()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getNodeUri();
        }
    }

    public Object getObject() throws XQException 
    {
        if (isLoggable()) 
        {
            Object retval = null;
            try 
            {
                enterMethodCall(logId, "getObject()");
                // Whatever object the item yields is logged through the generic toString helper
                // and returned unwrapped, even if it is a node or a stream.
                retval = spyObj.getObject();
                String retstr = toString(retval);
                exitMethodCall(logId, "getObject()", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getObject()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getObject()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getObject();
        }
    }

    public Object getObject(final XQCommonHandler hdlr) throws XQException 
    {
        if (isLoggable()) 
        {
            Object retval = null;
            try 
            {
                // The parameter is rendered and labelled before the enter call so the log shows
                // what was passed in; hdlr itself reaches the delegate unchanged.
                String param1 = "hdlr : " + toString(hdlr);
                enterMethodCall(logId, "getObject(XQCommonHandler hdlr)", param1);
                retval = spyObj.getObject(hdlr);
                String retstr = toString(retval);
                exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getObject(hdlr);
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

    public XQWarning getWarnings() throws XQException 
    {
        if (isLoggable()) 
        {
            XQWarning retval = null;
            try 
            {
                enterMethodCall(logId, "getWarnings()");
                // The warning is returned as is, not wrapped in a spy class.
                retval = spyObj.getWarnings();
                String retstr = toString(retval);
                exitMethodCall(logId, "getWarnings()", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getWarnings()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getWarnings()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.getWarnings();
        }
    }

    public XMLStreamReader getXMLStreamReader() throws XQException 
    {
        if (isLoggable()) 
        {
            SpyXMLStreamReader retval2 = null;
            XMLStreamReader retval = null;
            try 
            {
                enterMethodCall(logId, "getXMLStreamReader()");
                retval = spyObj.getXMLStreamReader();
                String retstr = toString(retval);
                exitMethodCall(logId, "getXMLStreamReader()", retstr);
                // The exit is logged with the raw reader's string before any wrapping, so the log
                // names the underlying reader even when a SpyXMLStreamReader is returned.
                // isLogSTAX() decides whether reads on the reader are logged in turn.
                if (!isLogSTAX()) 
                {
                    return retval;
                }
                else
                {
                    // The reader wrapper gets this item as its Logger parent, like the connection
                    // and item-type wrappers.
                    retval2 = new SpyXMLStreamReader(this, retval);
                    return retval2;    
                }
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "getXMLStreamReader()", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "getXMLStreamReader()", e);
                throw e;
            }
        }
        else 
        {
            // With logging off, the reader is never wrapped, whatever isLogSTAX() would return.
            return spyObj.getXMLStreamReader();
        }
    }

    public boolean instanceOf(final XQItemType type) throws XQException 
    {
        if (isLoggable()) 
        {
            // The type is rendered only for the log; the caller's XQItemType reaches the delegate
            // as given.
            boolean retval = false;
            try 
            {
                String param1 = "type : " + toString(type);
                enterMethodCall(logId, "instanceOf(XQItemType type)", param1);
                retval = spyObj.instanceOf(type);
                String retstr = toString(retval);
                exitMethodCall(logId, "instanceOf(XQItemType type)", retstr);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "instanceOf(XQItemType type)", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "instanceOf(XQItemType type)", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.instanceOf(type);
        }
    }

    /**
     * isClosed() declares no XQException, so only runtime failures are caught and logged here.
     */
    public boolean isClosed() 
    {
        if (isLoggable()) 
        {
            boolean retval = false;
            try 
            {
                enterMethodCall(logId, "isClosed()");
                retval = spyObj.isClosed();
                String retstr = toString(retval);
                exitMethodCall(logId, "isClosed()", retstr);
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "isClosed()", e);
                throw e;
            }
            return retval;
        }
        else 
        {
            return spyObj.isClosed();
        }
    }

    public void writeSAX(ContentHandler hdlr) throws XQException 
    {
        if (isLoggable()) 
        {
            String retval = null;
            try 
            {
                // The handler is rendered before it may be replaced, so the log entry shows the
                // caller's handler rather than the spy wrapper.
                String param1 = toString(hdlr);
                // A null handler is never wrapped and reaches the delegate as null. Otherwise,
                // when isLogSAX() holds, the delegate's SAX callbacks go to a SpyContentHandler
                // that wraps the caller's handler.
                if (isLogSAX() && hdlr != null) 
                {
                	hdlr = new SpyContentHandler(this,hdlr);
                }
                enterMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", "saxhdlr : " + param1);
                spyObj.writeSAX(hdlr);
                exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", retval);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", e);
                throw e;
            }
        }
        else 
        {
            // With logging off, the caller's handler is used as is.
            spyObj.writeSAX(hdlr);
        }
    }

    public void writeXMLStream(final XMLStreamWriter writer) throws XQException 
    {
        if (isLoggable()) 
        {
            String retval = null;
            try 
            {
                // Unlike writeSAX, the writer is never wrapped, so only the call itself is logged
                // and the individual writes to it are not.
                String param1 = toString(writer);
                enterMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", "writer : " + param1);
                spyObj.writeXMLStream(writer);
                exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", retval);
            } 
            catch (XQException e) 
            {
                exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", e);
                throw e;
            } 
            catch (RuntimeException e) 
            {
                exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", e);
                throw e;
            }
        }
        else 
        {
            spyObj.writeXMLStream(writer);
        }
    }

    /**
     * Final and returning only logId, so a wrapper's toString() always gives its id and never the
     * wrapped item's own string form.
     */
    public final String toString()
    {
        return logId;
    }
}
