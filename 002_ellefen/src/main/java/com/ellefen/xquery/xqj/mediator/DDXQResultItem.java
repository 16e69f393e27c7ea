/*
 * Wraps one item of a result sequence behind the XQResultItem accessors. Most typed getters pass
 * the item to a converter from the shared converter factory, together with an object-model factory
 * taken lazily from the owning expression's execution context. They rethrow conversion errors as
 * XQException. Node, SAX and StAX output all start from an XQueryStreamReader made by the same
 * converter factory. Every public method except close first calls checkClosed.
 */
package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.XQCommonHandler;
import com.ellefen.xquery.XQConnection;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQResultItem;
import com.ellefen.xquery.mediator.conversion.ItemConverter4XQJ020Factory;
import com.ellefen.xquery.mediator.conversion.StaticFromSaxon;
import com.ellefen.xquery.mediator.conversion.Utils;
import com.ellefen.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xqj.XQueryStreamReaderToSAX;
import com.ellefen.xquery.xqj.XQueryStreamReaderToXMLStreamReader;

import java.net.URI;
import java.util.Calendar;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

public class DDXQResultItem extends LegacyContext implements XQResultItem {

	/**
	 * The constructor asserts this is an Item; with assertions disabled, a non-Item value fails at
	 * the cast instead.
	 */
	private Item item;
    /**
     * Null until getOMFactory first fills it; every later call reuses the cached value.
     */
    private ObjectModelFactory omFactory;
    /**
     * Each typed getter picks one converter from this factory instance.
     */
    ItemConverter4XQJ020Factory cf = (ItemConverter4XQJ020Factory) ItemConverter4XQJ020Factory.getInstance();

	DDXQResultItem(DDXQResultSequence parentObj,
			Object itemValue) throws XQueryException {
		super(parentObj);
		assert (itemValue instanceof Item);
		item = (Item) itemValue;
	}

	public void close() throws XQException {
		doClose();
	}

	protected String getClosedErrorIdentifier() {
		return "XQJ0010";
	}

	public XQConnection getConnection() throws XQException {
		checkClosed();
		// result sequence -> expression -> connection
		Object conn = getParentContext().getParentContext().getParentContext();
		return (XQConnection)conn;
	}

	public Calendar getCalendar() throws XQException {
		checkClosed();
        try {
            // Each converter returns a plain Object, which the getter casts to the expected boxed
            // or reference type before returning it.
            return (java.util.Calendar) this.cf.getCalendarConverter().convert(getOMFactory(), this.item);
        } catch (XQueryException xqe) {
            throw LegacyUtil.XQException(xqe);
        }
	}

	public double getDouble() throws XQException {
		checkClosed();
        try {
            return ((Double) this.cf.getDoubleConverter().convert(getOMFactory(), this.item)).doubleValue();
        } catch (XQueryException xqe) {
            throw LegacyUtil.XQException(xqe);
        }
	}

	public int getInt() throws XQException {
		checkClosed();
        try {
            return ((Integer) this.cf.getIntegerConverter().convert(getOMFactory(), this.item)).intValue();
        } catch (XQueryException xqe) {
            throw LegacyUtil.XQException(xqe);
        }
	}

	public XQItemType getItemType() throws XQException {
		checkClosed();
		int kind = StaticFromSaxon.getItemKind(item);
		// Non-atomic kinds keep -1 as the built-in type. DDXQItemType.getString reads the built-in
		// type only for kind 7, so for an element item it returns "element" and never looks at the
		// -1.
		int biType = -1;
		
		// kind 7 is an atomic item
		if (kind == 7) {
			biType = Utils.convertSaxonAtomicType2BuildInType((AtomicValue)item);
		}
		return DDXQItemType.getXQItemType(kind, biType);
	}

	public long getLong() throws XQException {
		checkClosed();
        try {
            return ((Long) this.cf.getLongConverter().convert(getOMFactory(), this.item)).longValue();
        } catch (XQueryException xqe) {
            throw LegacyUtil.XQException(xqe);
        }
	}

	public String getLexicalValue() throws XQException {
		checkClosed();
        try {
            return (String) this.cf.getAtomicValueConverter().convert(getOMFactory(), this.item);
        } catch (XQueryException xqe) {
            throw LegacyUtil.XQException(xqe);
        }
	}

	public Node getNode() throws XQException {
		checkClosed();
        try {
        	XQueryStreamReader r = (XQueryStreamReader)cf.getXQueryStreamReaderConverter().convert(getOMFactory(), this.item);
            // The item is first turned into a stream reader, and that reader is then parsed into a
            // new DOM node.
            return new XQueryStreamReaderToDOMNode().parse(r);
        } catch (XQueryException xqe) {
            throw LegacyUtil.XQException(xqe);
        }

	}

	public URI getNodeUri() throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public Object getObject() throws XQException {
		checkClosed();
        try {
            return this.cf.getObjectConverter().convert(getOMFactory(), this.item);
        } catch (XQueryException xqe) {
            throw LegacyUtil.XQException(xqe);
        }
	}

	public Object getObject(XQCommonHandler customizedObjectHandler)
			throws XQException {
		checkClosed();
		LegacyUtil.checkNullParam(customizedObjectHandler);
		// The caller's handler does the whole conversion and receives this item itself; no
		// converter from the factory is used.
		return customizedObjectHandler.toObject(this);
	}

	public String getString() throws XQException {
		checkClosed();
        try {
            return (String) this.cf.getStringConverter().convert(getOMFactory(), this.item);
        } catch (XQueryException xqe) {
            throw LegacyUtil.XQException(xqe);
        }
	}

	public XMLStreamReader getXMLStreamReader() throws XQException {
		checkClosed();
        try {
            // The wrapper is given this item as well as the stream reader built from it.
            return new XQueryStreamReaderToXMLStreamReader((XQueryStreamReader)this.cf.getXQueryStreamReaderConverter().convert(getOMFactory(), this.item), this);
        } catch (XQueryException xqe) {
            throw LegacyUtil.XQException(xqe);
        }
	}

	public boolean instanceOf(XQItemType type) throws XQException {
		checkClosed();
		LegacyUtil.checkNullParam(type);
		throw LegacyUtil.unsupportedOperation();
	}

	public void writeSAX(ContentHandler contentHandler) throws XQException {
		checkClosed();
		LegacyUtil.checkNullParam(contentHandler);
        LexicalHandler lexicalHandler = null;
        // If the content handler also implements LexicalHandler, it receives lexical events as
        // well; otherwise null is passed for them.
        if (contentHandler instanceof LexicalHandler) {
            lexicalHandler = (LexicalHandler) contentHandler;
        }
        XQueryStreamReader r;
        try {
            // Conversion and writing sit in separate try blocks because they fail with different
            // exception types: the engine's XQueryException here and the standard
            // javax.xml.xquery.XQException below.
            r = (XQueryStreamReader)this.cf.getXQueryStreamReaderConverter().convert(getOMFactory(), this.item);
        } catch (XQueryException xqe1) {
            throw LegacyUtil.XQException(xqe1);
        }        
        try {
            XQueryStreamReaderToSAX.write(r, contentHandler, lexicalHandler);
        } catch (javax.xml.xquery.XQException e) {
            throw LegacyUtil.XQException(e);
        }
	}

	public void writeXMLStream(XMLStreamWriter xmlstreamwriter)
			throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}
	
	/**
	 * Returns the internal Item represented by this DDXQResultItem.
	 * 
	 * @return Item
	 */
	Item getInternalItem() {
		// Returns the wrapped item without the closed check that the public methods make.
		return item;
	}

    private ObjectModelFactory getOMFactory() throws XQException {
        try {
            // Walks from the item to the result sequence to the expression and reads the
            // expression's execution context once. The cast requires the grandparent context to be
            // a DDXQAbstractExpression.
            if (this.omFactory == null) {
                this.omFactory = 
                    ((DDXQAbstractExpression)getParentContext().getParentContext())
                        .executionContext.getDefaultObjectModelFactory();
            }
            return this.omFactory;
        } catch (XQueryException e) {
            throw LegacyUtil.XQException(e);
        }

    }
}
