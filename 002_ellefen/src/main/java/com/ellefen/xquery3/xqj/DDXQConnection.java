/*
 * Implements an XQJ-style connection on top of one MediatorConnection, which the constructor opens
 * and all expressions then share. Most public methods follow one path: lock on the connection,
 * refuse to run if it is closed, reject null arguments, delegate to the mediator connection,
 * DDXQDataFactory or DDXQItemType, and rethrow any XQueryException as an XQException through Util.
 * Expressions register as children, and closeUnconditionally closes them before the mediator
 * connection. The _pooled flag decides whether close() is allowed, and the tiny-tree item factory
 * is built lazily and dropped again on close.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.config.MediatorConfig;
import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.mediator.ContextFactory;
import com.ellefen.xquery.mediator.MediatorConnection;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.TinyTreeModelFactory;
import com.ellefen.xquery.parser.Parser;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.ExtEmbeddedConnection;
import com.ellefen.xquery3.ExtPooledConnection;
import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQExpression;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQMetaData;
import com.ellefen.xquery3.XQPreparedExpression;
import com.ellefen.xquery3.XQSequence;
import com.ellefen.xquery3.XQSequenceType;
import com.ellefen.xquery3.XQStaticContext;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * Connection of the com.ellefen.xquery3 API over one MediatorConnection. The connection is the parent context of its
 * expressions, and it is also the mutex they and their result sequences lock, because they all
 * share the one mediator connection. Queries are prepared through ContextFactory, which checks the
 * license.
 */
class DDXQConnection extends AbstractContext implements XQConnection, ExtEmbeddedConnection, ExtPooledConnection
{

    /**
     * The mediator connection that the expressions prepare and run their queries on.
     */
    MediatorConnection conn;

    /**
     * Default static context for new expressions and preparations; callers receive it only wrapped
     * in a new DDXQStaticContext, never this object itself.
     */
    private DDXQStaticContext _staticContext;

    /**
     * User of the first SQL adapter; it stays null when the configuration has no adapters or the
     * first one is null, and getMetaData reports it as is.
     */
    private String _userName;

    /**
     * Read from the configuration once; only a value above zero creates a query pool.
     */
    private int _maxPooledQueries;

    /**
     * Null when the configured maximum is zero or negative, and set to null again on close, so
     * callers of getXQueryPool must handle null.
     */
    private XQueryPool _pool;

    /**
     * Null until getOMFactory first needs it, and reset to null by closeUnconditionally.
     */
    private ObjectModelFactory _omFactory;

    /**
     * While true, close() is refused: the JDBC pool that owns the connection ends it through
     * closeUnconditionally.
     */
    private boolean _pooled = false;

    /**
     * Open expressions. A connection has any number of children, unlike the other contexts.
     */
    private List _children = new ArrayList();

    /**
     * Connects every SQL adapter of the configuration. The user name reported by the metadata is
     * the one of the first adapter, or null when there is none.
     */
    DDXQConnection(MediatorConfig cfg) throws XQException
    {
        super(null);
        List adapters = cfg.getSqlAdaptersConfig();
        // All three guards are needed: a null list, an empty list or a null first entry each
        // leaves _userName null. With two adapters, only the user at index 0 is kept.
        if (adapters != null && adapters.size() > 0 && adapters.get(0) != null)
            _userName = ((SqlAdapterConfig) adapters.get(0)).getUser();
        _maxPooledQueries = cfg.getMaxPooledQueries();
        // For example, a configured maximum of 0 leaves _pool null rather than creating a pool of
        // size zero.
        if (_maxPooledQueries > 0)
            _pool = new XQueryPool(_maxPooledQueries);
        // Separates a failure in connect(), where there is nothing to close, from a failure while
        // building the static context, where the open mediator connection must be closed before
        // throwing.
        boolean connected = false;
        try
        {
            conn = new MediatorConnection(cfg);
            conn.connect();
            connected = true;
            // Needs the connected mediator connection, so it must come after connect().
            _staticContext = new DDXQStaticContext(ContextFactory.getDefaultStaticContext(conn));
        }
        catch (XQueryException e)
        {
            // Only closes when connect() succeeded, so a connection that never opened is not
            // closed.
            if (connected)
            {
                try
                {
                    conn.close();
                }
                catch (XQueryException ce)
                {
                    // the failure to build the static context is the one reported
                }
            }
            // The original XQueryException is wrapped, so a constructor failure always reaches the
            // caller as an XQException.
            throw Util.createXQException(e, null);
        }
    }

    /**
     * Identifier for the error raised when this connection is used after closing.
     */
    protected String getClosedErrorIdentifier()
    {
        return "XQJ0001"; // closed connection
    }

    protected void addChild(AbstractContext childContext)
    {
        // ArrayList accepts duplicates, so adding the same child twice keeps two entries.
        _children.add(childContext);
    }

    public void removeChild(AbstractContext childContext)
    {
        // Removes only the first equal entry. Children call this while closing, which is why
        // closeUnconditionally iterates over a snapshot.
        _children.remove(childContext);
    }

    int getMaxPooledQueries()
    {
        return _maxPooledQueries;
    }

    XQueryPool getXQueryPool()
    {
        return _pool;
    }

    /**
     * Standalone tiny-tree factory for the items this connection creates, built on first use.
     */
    ObjectModelFactory getOMFactory()
    {
        if (_omFactory == null)
            _omFactory = new TinyTreeModelFactory(20, new Controller(TinyTreeModelFactory.MakeConfiguration(false)));
        return _omFactory;
    }

    // CONNECTION

    /**
     * A pooled connection is not closed here (XQJ0035); its pool closes it.
     */
    public void close() throws XQException
    {
        synchronized (this)
        {
            // Closing an already closed connection is a no-op, even while it is marked pooled,
            // because this check comes before the pooled check.
            if (isClosed)
                return;
            if (_pooled)
                throw Util.createXQException("XQJ0035");
            closeUnconditionally();
        }
    }

    /**
     * Closes every open expression, then the mediator connection. Closing goes on after a failure;
     * the first failure is thrown at the end.
     */
    public void closeUnconditionally() throws XQException
    {
        synchronized (this)
        {
            if (isClosed)
                return;
            XQException first = null;
            // expressions remove themselves from the list when they close
            Object[] children = _children.toArray();
            for (int i = 0; i < children.length; i++)
            {
                try
                {
                    ((DDXQAbstractExpression) children[i]).close();
                }
                catch (XQException e)
                {
                    // Only the first failure is kept, and later ones are dropped; the loop still
                    // closes the remaining children.
                    if (first == null)
                        first = e;
                }
            }
            // Empties the list even if a child failed to close and so never removed itself.
            _children.clear();
            try
            {
                conn.close();
            }
            catch (XQueryException e)
            {
                if (first == null)
                    first = Util.createXQException(e, null);
            }
            finally
            {
                // These resets and doClose run even when the mediator close fails, so the
                // connection ends up closed in every case.
                _pool = null;
                _omFactory = null;
                doClose();
            }
            // The failure is thrown only after the closed state is set, so calling this again
            // returns at once from the isClosed check.
            if (first != null)
                throw first;
        }
    }

    public void setConnectionPooled(boolean connectionPooled)
    {
        synchronized (this)
        {
            // Set by the pool that owns the connection; while it is true, close() throws XQJ0035
            // and only closeUnconditionally ends the connection.
            _pooled = connectionPooled;
        }
    }

    /**
     * Passes the password to the mediator connection, whose license decides what it unlocks.
     */
    public void unlock(String password)
    {
        synchronized (this)
        {
            // There is no checkClosed here, unlike the other methods, so the call reaches the
            // mediator connection even after close.
            conn.unlock(password);
        }
    }

    /**
     * The four transaction methods share one pattern: lock, check closed, call the same-named
     * mediator method, and wrap any XQueryException.
     */
    public void setAutoCommit(boolean autoCommit) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            try
            {
                conn.setAutoCommit(autoCommit);
            }
            catch (XQueryException e)
            {
                throw Util.createXQException(e, null);
            }
        }
    }

    public boolean getAutoCommit() throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            try
            {
                return conn.getAutoCommit();
            }
            catch (XQueryException e)
            {
                throw Util.createXQException(e, null);
            }
        }
    }

    public void commit() throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            try
            {
                conn.commit();
            }
            catch (XQueryException e)
            {
                throw Util.createXQException(e, null);
            }
        }
    }

    public void rollback() throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            try
            {
                conn.rollback();
            }
            catch (XQueryException e)
            {
                throw Util.createXQException(e, null);
            }
        }
    }

    public XQMetaData getMetaData() throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            // Builds a new metadata object on every call; the user name in it may be null.
            return new DDXQMetaData(this, _userName);
        }
    }

    /**
     * No metadata properties are supported, so every key is unknown (XQJ0018).
     */
    public String getMetaDataProperty(String key) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            // A null key fails here with the null-parameter error, so XQJ0018 is raised only for
            // non-null keys.
            Util.checkNullParam(key);
            throw Util.createXQException("XQJ0018", new Object[] { key });
        }
    }

    public String[] getSupportedMetaDataPropertyNames() throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            // Empty, which matches getMetaDataProperty rejecting every key.
            return new String[0];
        }
    }

    /**
     * Returns a copy; changing it does not change the connection's static context.
     */
    public XQStaticContext getStaticContext() throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            return new DDXQStaticContext(_staticContext);
        }
    }

    public void setStaticContext(XQStaticContext properties) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(properties);
            // This only reassigns the field. Expressions that already exist keep the context
            // object they were given at creation; only later creations and preparations use this
            // one.
            _staticContext = new DDXQStaticContext(properties);
        }
    }

    // EXPRESSIONS

    public XQExpression createExpression() throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            // Each expression gets its own DDXQStaticContext built from the current default, so a
            // later setStaticContext does not reach it.
            return new DDXQExpression(this, new DDXQStaticContext(_staticContext), this);
        }
    }

    public XQExpression createExpression(XQStaticContext properties) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(properties);
            return new DDXQExpression(this, new DDXQStaticContext(properties), this);
        }
    }

    public XQPreparedExpression prepareExpression(String xquery) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(xquery);
            // No wrapping happens here, because prepare wraps the properties in a new
            // DDXQStaticContext itself.
            return prepare(xquery, _staticContext);
        }
    }

    public XQPreparedExpression prepareExpression(String xquery, XQStaticContext properties) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(xquery);
            Util.checkNullParam(properties);
            return prepare(xquery, properties);
        }
    }

    public XQPreparedExpression prepareExpression(Reader xquery) throws XQException
    {
        // getStaticContext locks and checks closed on its own before the overload takes the lock
        // again; the overload's checkClosed catches a close that happens between the two calls.
        return prepareExpression(xquery, getStaticContext());
    }

    public XQPreparedExpression prepareExpression(Reader xquery, XQStaticContext properties) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(xquery);
            Util.checkNullParam(properties);
            try
            {
                // The reader is turned into a query string first; a failure while doing so arrives
                // as an XQueryException and is wrapped like a preparation failure.
                return prepare(Parser.readExpressionString(xquery), properties);
            }
            catch (XQueryException e)
            {
                throw Util.createXQException(e, null);
            }
        }
    }

    public XQPreparedExpression prepareExpression(InputStream xquery) throws XQException
    {
        return prepareExpression(xquery, getStaticContext());
    }

    public XQPreparedExpression prepareExpression(InputStream xquery, XQStaticContext properties) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(xquery);
            Util.checkNullParam(properties);
            try
            {
                return prepare(Parser.readExpressionString(xquery), properties);
            }
            catch (XQueryException e)
            {
                throw Util.createXQException(e, null);
            }
        }
    }

    /**
     * This method is not synchronized itself; each of its callers already holds the connection
     * lock when calling it.
     */
    private XQPreparedExpression prepare(String xquery, XQStaticContext properties) throws XQException
    {
        try
        {
            return new DDXQPreparedExpression(this, xquery, new DDXQStaticContext(properties), this);
        }
        catch (XQueryException e)
        {
            // A failure in the prepared expression's constructor surfaces here as an XQException.
            throw Util.createXQException(e, null);
        }
    }

    // DATA FACTORY

    public XQItem createItemFromAtomicValue(String value, XQItemType type) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(value);
            // Atomic values are built without the object-model factory, unlike string, document,
            // object, node and copied items, which go through getOMFactory and create it on first
            // use.
            return new DDXQItem(DDXQDataFactory.createItemFromAtomicValue(value, type));
        }
    }

    public XQItem createItemFromString(String value, XQItemType type) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(value);
            // The type is not null-checked here and is passed on to the data factory as given.
            return new DDXQItem(DDXQDataFactory.createItemFromString(getOMFactory(), value, type));
        }
    }

    public XQItem createItemFromDocument(String value) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(value);
            // The string is read through a StringReader inside a StreamSource. Every
            // createItemFromDocument overload creates its item with the document_element_untyped
            // type.
            return new DDXQItem(DDXQDataFactory.createItemFromDocument(getOMFactory(), new StreamSource(new StringReader(value)), DDXQItemType.document_element_untyped));
        }
    }

    public XQItem createItemFromDocument(Reader value) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(value);
            return new DDXQItem(DDXQDataFactory.createItemFromDocument(getOMFactory(), new StreamSource(value), DDXQItemType.document_element_untyped));
        }
    }

    public XQItem createItemFromDocument(InputStream value) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(value);
            return new DDXQItem(DDXQDataFactory.createItemFromDocument(getOMFactory(), new StreamSource(value), DDXQItemType.document_element_untyped));
        }
    }

    public XQItem createItemFromDocument(XMLStreamReader value) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(value);
            return new DDXQItem(DDXQDataFactory.createItemFromDocument(getOMFactory(), value, DDXQItemType.document_element_untyped));
        }
    }

    public XQItem createItemFromDocument(XMLReader value) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(value);
            return new DDXQItem(DDXQDataFactory.createItemFromDocument(getOMFactory(), value, DDXQItemType.document_element_untyped));
        }
    }

    public XQItem createItemFromDocument(Source value) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            // There is no checkNullParam here; the argument goes straight to validateSource, and
            // its result is what gets parsed.
            Source src = DDXQDataFactory.validateSource(value);
            return new DDXQItem(DDXQDataFactory.createItemFromDocument(getOMFactory(), src, DDXQItemType.document_element_untyped));
        }
    }

    public XQItem createItemFromObject(Object value, XQItemType type) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(value);
            return new DDXQItem(DDXQDataFactory.createItemFromObject(getOMFactory(), value, type));
        }
    }

    public XQItem createItemFromBoolean(boolean value, XQItemType type) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            // Primitive arguments cannot be null, so the primitive overloads skip the null check.
            return new DDXQItem(DDXQDataFactory.createItemFromBoolean(value, type));
        }
    }

    public XQItem createItemFromByte(byte value, XQItemType type) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            return new DDXQItem(DDXQDataFactory.createItemFromByte(value, type));
        }
    }

    public XQItem createItemFromDouble(double value, XQItemType type) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            return new DDXQItem(DDXQDataFactory.createItemFromDouble(value, type));
        }
    }

    public XQItem createItemFromFloat(float value, XQItemType type) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            return new DDXQItem(DDXQDataFactory.createItemFromFloat(value, type));
        }
    }

    public XQItem createItemFromInt(int value, XQItemType type) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            return new DDXQItem(DDXQDataFactory.createItemFromInt(value, type));
        }
    }

    public XQItem createItemFromLong(long value, XQItemType type) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            return new DDXQItem(DDXQDataFactory.createItemFromLong(value, type));
        }
    }

    public XQItem createItemFromNode(Node value, XQItemType type) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(value);
            return new DDXQItem(DDXQDataFactory.createItemFromNode(getOMFactory(), value, type));
        }
    }

    public XQItem createItemFromShort(short value, XQItemType type) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            return new DDXQItem(DDXQDataFactory.createItemFromShort(value, type));
        }
    }

    public XQItem createItem(XQItem item) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(item);
            return new DDXQItem(DDXQDataFactory.createItemFromXQItem(getOMFactory(), item));
        }
    }

    /**
     * Copies the items from the current position of the given sequence on, so a sequence already on
     * an item contributes that item too. The copy is scrollable and does not depend on this
     * connection.
     */
    public XQSequence createSequence(XQSequence s) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(s);
            ArrayList items = new ArrayList();
            // For example, a three-item sequence positioned on its first item yields three copies:
            // the current one here, then two from next(). A sequence not yet on an item
            // contributes all three through the loop. Either way, the source sequence is left past
            // its end.
            if (s.isOnItem())
                items.add(new DDXQItem(DDXQDataFactory.createItemFromXQItem(getOMFactory(), s.getItem())));
            while (s.next())
                items.add(new DDXQItem(DDXQDataFactory.createItemFromXQItem(getOMFactory(), s.getItem())));
            return new DDXQSequence(items);
        }
    }

    /**
     * XQItem elements are copied; any other object is converted as createItemFromObject does with
     * no type.
     */
    public XQSequence createSequence(Iterator i) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            Util.checkNullParam(i);
            ArrayList items = new ArrayList();
            while (i.hasNext())
            {
                Object o = i.next();
                // An element is tested with instanceof, so a null element is not an XQItem and
                // goes to createItemFromObject.
                if (o instanceof XQItem)
                    items.add(new DDXQItem(DDXQDataFactory.createItemFromXQItem(getOMFactory(), (XQItem) o)));
                else
                    items.add(new DDXQItem(DDXQDataFactory.createItemFromObject(getOMFactory(), o, null)));
            }
            return new DDXQSequence(items);
        }
    }

    // TYPES

    public XQItemType createAtomicType(int baseType) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            // Both checks run in order, so an unknown base type is reported by the first before
            // the atomic check is reached.
            DDXQItemType.checkBaseType(baseType);
            DDXQItemType.checkAtomicType(baseType);
            return DDXQItemType.createAtomicItemType(baseType, null);
        }
    }

    public XQItemType createAttributeType(QName nodeName, int baseType) throws XQException
    {
        // Delegates with no type name and no schema URI.
        return createAttributeType(nodeName, baseType, null, null);
    }

    public XQItemType createAttributeType(QName nodeName, int baseType, QName typeName, URI schemaURI) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            DDXQItemType.checkBaseType(baseType);
            // Attribute types need a simple base type; element types skip this check.
            DDXQItemType.checkAnySimpleType(baseType);
            return DDXQItemType.createAttributeType(nodeName, baseType, typeName, schemaURI);
        }
    }

    public XQItemType createCommentType() throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            // Returns the shared constant, so every call gives the same instance.
            return DDXQItemType.comment;
        }
    }

    public XQItemType createDocumentElementType(XQItemType elementType) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            // A new item type is built on each call; elementType is not checked here.
            return new DDXQItemType(DDXQItemType.createXQTypeDocumentElementType(elementType));
        }
    }

    public XQItemType createDocumentType() throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            return DDXQItemType.document;
        }
    }

    public XQItemType createElementType(QName nodeName, int baseType) throws XQException
    {
        // Delegates with no type name, no schema URI and nillable set to false.
        return createElementType(nodeName, baseType, null, null, false);
    }

    public XQItemType createElementType(QName nodeName, int baseType, QName typeName, URI schemaURI, boolean allowNill) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            DDXQItemType.checkBaseType(baseType);
            // Only the base type is validated; there is no simple-type restriction as there is for
            // attributes.
            return DDXQItemType.createElementType(nodeName, baseType, typeName, schemaURI, allowNill);
        }
    }

    public XQItemType createItemType() throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            return DDXQItemType.item;
        }
    }

    public XQItemType createNodeType() throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            return DDXQItemType.node;
        }
    }

    public XQItemType createProcessingInstructionType(String piTarget) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            // piTarget is passed on without a null check.
            return DDXQItemType.createProcessingInstructionType(piTarget);
        }
    }

    public XQSequenceType createSequenceType(XQItemType item, int occurrence) throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            // OCC_EMPTY is tested first, so createSequenceType(null, OCC_EMPTY) returns the empty
            // type. A null item with any other occurrence throws XQJ0069, even when that
            // occurrence is invalid, because the occurrence is checked only afterwards.
            if (occurrence == XQSequenceType.OCC_EMPTY)
                return DDXQSequenceType.createEmptySequenceType();
            if (item == null)
                throw Util.createXQException("XQJ0069");
            DDXQItemType.checkOccurence(occurrence);
            return DDXQSequenceType.createSequenceType(item, occurrence);
        }
    }

    public XQItemType createTextType() throws XQException
    {
        synchronized (this)
        {
            checkClosed();
            // Returns the shared text type constant, like the comment, document, item and node
            // variants.
            return DDXQItemType.text;
        }
    }
}
