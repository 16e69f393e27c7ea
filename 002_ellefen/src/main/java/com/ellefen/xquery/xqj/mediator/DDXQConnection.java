/*
 * Opens one MediatorConnection from a MediatorConfig and puts its transaction and
 * query-preparation calls behind the legacy XQConnection interface, turning each XQueryException
 * into an XQException. Expressions that name this connection as their parent join the children
 * list through the LegacyContext constructor, and the connection closes them when it closes.
 * Supported methods lock this object and call checkClosed first. The other interface methods throw
 * the unsupported-operation error, most of them after a closed check. A LegacyPool exists only
 * when the configured maximum of pooled queries is positive; package code reaches it through
 * getXQueryPool, and it is dropped on close.
 */
package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.ExtEmbeddedConnection;
import com.ellefen.xquery.XQCachedItem;
import com.ellefen.xquery.XQCachedSequence;
import com.ellefen.xquery.XQCommonHandler;
import com.ellefen.xquery.XQConnection;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQExpression;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQMetaData;
import com.ellefen.xquery.XQPreparedExpression;
import com.ellefen.xquery.XQSequence;
import com.ellefen.xquery.XQSequenceType;
import com.ellefen.xquery.XQTypeException;
import com.ellefen.xquery.config.MediatorConfig;
import com.ellefen.xquery.mediator.MediatorConnection;
import com.ellefen.xquery.parser.Parser;
import com.ellefen.xquery.util.XQueryException;

import java.io.Reader;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConstants;

import org.w3c.dom.Node;

/**
 * Connection of the legacy com.ellefen.xquery API over one MediatorConnection. It is the parent
 * context of its expressions and the mutex they and their result sequences lock. Queries are
 * prepared through ContextFactory, which checks the license. Connection-level bindings, static
 * context queries and the data factory are not supported by the mediator.
 */
public class DDXQConnection extends LegacyContext implements XQConnection, ExtEmbeddedConnection {

	/**
	 * The mediator connection that the expressions prepare and run their queries on.
	 */
	MediatorConnection conn;

	/**
	 * Maximum number of pooled queries, read from the configuration; zero or less means no pool is
	 * built.
	 */
	private int maxPooledQueries;

	/**
	 * null when pooling is off and after close, so every user of getXQueryPool must allow for
	 * null.
	 */
	private LegacyPool pool;

	/**
	 * Open expressions. A connection has any number of children, unlike the other contexts.
	 */
	private List children = new ArrayList();

	/**
	 * Connects every SQL adapter of the configuration.
	 */
	DDXQConnection(MediatorConfig cfg) throws XQException {
		// A connection has no parent, so the LegacyContext constructor registers it with nothing.
		super(null);
		// Pooling is on only for a positive maximum: a value of 0 or -1 leaves pool null.
		maxPooledQueries = cfg.getMaxPooledQueries();
		if (maxPooledQueries > 0)
			pool = new LegacyPool(maxPooledQueries);
		// A failing connect surfaces from the constructor as a legacy XQException built from the
		// XQueryException.
		try {
			conn = new MediatorConnection(cfg);
			conn.connect();
		} catch (XQueryException e) {
			throw LegacyUtil.XQException(e);
		}
	}

	/**
	 * checkClosed and checkClosedThrowXQTypeException build their error from this identifier, so
	 * closed-connection calls fail with XQJ0001.
	 */
	protected String getClosedErrorIdentifier() {
		return "XQJ0001"; // closed connection
	}

	/**
	 * Replaces the single child slot of LegacyContext, whose assert would trip on a second
	 * expression; the inherited child field stays null for a connection.
	 */
	protected void addChild(LegacyContext childContext) {
		children.add(childContext);
	}

	/**
	 * Reached when an expression closes by itself with detach true; List.remove drops the first
	 * equal entry and does nothing if it is absent.
	 */
	public void removeChild(LegacyContext childContext) {
		children.remove(childContext);
	}

	int getMaxPooledQueries() {
		return maxPooledQueries;
	}

	/**
	 * null when pooling is off or once the connection is closed.
	 */
	LegacyPool getXQueryPool() {
		return pool;
	}

	/**
	 * Closes every open expression, then the mediator connection. Closing goes on after a failure;
	 * the first failure is thrown at the end.
	 */
	public void close() throws XQException {
		synchronized (this) {
			// A second close returns quietly and throws nothing.
			if (isClosed)
				return;
			XQException first = null;
			// expressions remove themselves from the list when they close
			Object[] open = children.toArray();
			for (int i = 0; i < open.length; i++) {
				// Each child is cast to DDXQAbstractExpression, so only expressions can be added
				// to this list without a ClassCastException here.
				try {
					((DDXQAbstractExpression) open[i]).close();
				} catch (XQException e) {
					// Only the first failure is kept; later ones are dropped, and closing goes on
					// with the next expression.
					if (first == null)
						first = e;
				}
			}
			// Empties whatever is left, for example an expression whose close threw before it left
			// the list.
			children.clear();
			try {
				conn.close();
			} catch (XQueryException e) {
				if (first == null)
					first = LegacyUtil.XQException(e);
			} finally {
				// Runs even when the mediator connection fails to close, so the connection is
				// always marked closed and a retried close returns at the isClosed check.
				pool = null;
				doClose();
			}
			// Thrown only after every expression and the mediator connection have been handled,
			// with the expression failure taking precedence over the connection one.
			if (first != null)
				throw first;
		}
	}

	/**
	 * Passes the password to the mediator connection, whose license decides what it unlocks.
	 */
	public void unlock(String password) {
		// Unlike the other supported operations, this one does not check for closing first.
		synchronized (this) {
			conn.unlock(password);
		}
	}

	public void commit() throws XQException {
		synchronized (this) {
			checkClosed();
			try {
				conn.commit();
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	public void rollback() throws XQException {
		synchronized (this) {
			checkClosed();
			try {
				conn.rollback();
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	/**
	 * The connection is passed twice, once as the parent context and once as the lock object.
	 */
	public XQExpression createExpression() throws XQException {
		synchronized (this) {
			checkClosed();
			return new DDXQExpression(this, this);
		}
	}

	public XQPreparedExpression prepareExpression(String xquery) throws XQException {
		synchronized (this) {
			checkClosed();
			// The null check comes before parsing, so a null query fails with the parameter error
			// rather than a parse error.
			LegacyUtil.checkNullParam(xquery);
			try {
				return new DDXQPreparedExpression(this, xquery, this);
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	public XQPreparedExpression prepareExpression(Reader xquery) throws XQException {
		synchronized (this) {
			checkClosed();
			LegacyUtil.checkNullParam(xquery);
			try {
				// The Reader is read into one string before preparation; an XQueryException from
				// reading is wrapped the same way as a preparation error.
				return new DDXQPreparedExpression(this, Parser.readExpressionString(xquery), this);
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	/**
	 * Queries are XQuery text.
	 */
	public int getQueryLanguageTypeAndVersion() throws XQException {
		synchronized (this) {
			checkClosed();
			return XQConstants.LANGTYPE_XQUERY;
		}
	}

	/**
	 * Result sequences are forward-only.
	 */
	public int getScrollability() throws XQException {
		synchronized (this) {
			checkClosed();
			return XQConstants.SCROLLTYPE_FORWARD_ONLY;
		}
	}

	// Not supported by the mediator

	public XQMetaData getMetaData() throws XQException {
		// While closed, these report XQJ0001 first; they report the unsupported operation only
		// while the connection is open.
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public String getMetaDataProperty(String key) throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public String[] getSupportedMetaDataPropertyNames() throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public void setCommonHandler(XQCommonHandler handler) throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public int getHoldability() throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public void setHoldability(int holdability) throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public void setQueryLanguageAndVersion(int langType) throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public void setScrollability(int scrollability) throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public int getUpdatability() throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public void setUpdatability(int updatability) throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	/**
	 * These skip the closed check, so they throw the unsupported-operation error even after close;
	 * the missing throws clause means that error is unchecked.
	 */
	public XQCachedSequence createCachedSequence() {
		throw LegacyUtil.unsupportedOperation();
	}

	public XQCachedSequence createCachedSequence(XQSequenceType sequenceType) {
		throw LegacyUtil.unsupportedOperation();
	}

	public XQCachedItem createItem(XQItem item) throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public XQCachedItem createItemFromByte(byte[] value, XQItemType type) throws XQTypeException {
		// The item factories declare XQTypeException, so closing is reported as an XQTypeException
		// with the same identifier.
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public XQCachedItem createItemFromDate(Calendar value, XQItemType type) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public XQCachedItem createItemFromInt(int value, XQItemType type) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public XQCachedItem createItemFromLong(long value, XQItemType type) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public XQCachedItem createItemFromString(String value, XQItemType type) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public XQItemType createItemType(int itemType, QName nodeName, QName typeName, boolean nillable) throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public XQItemType createItemType(int itemType, QName nodeName, QName[] contextPath, boolean firstQNameIsType, boolean nillable) throws XQException {
		checkClosed();
		throw LegacyUtil.unsupportedOperation();
	}

	public XQSequenceType createSequenceType(QName typeName, int occurrence) {
		throw LegacyUtil.unsupportedOperation();
	}

	public XQSequenceType createSequenceType(XQItemType itemType, int occurrence) {
		throw LegacyUtil.unsupportedOperation();
	}

	/**
	 * The time zone and context item methods also skip the closed check.
	 */
	public TimeZone getImplicitTimeZone() {
		throw LegacyUtil.unsupportedOperation();
	}

	public void setImplicitTimeZone(TimeZone implicitTimeZone) {
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindContextItem(XQItem contextItem) {
		throw LegacyUtil.unsupportedOperation();
	}

	/**
	 * Bindings at connection level report closing as an XQTypeException too, then refuse the call.
	 */
	public void bindBase64Binary(QName varName, byte[] value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindBoolean(QName varName, boolean value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindByte(QName varName, byte value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindDecimal(QName varName, BigDecimal value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindDouble(QName varName, double value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindFloat(QName varName, float value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindHexBinary(QName varName, byte[] value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindInt(QName varName, int value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindItem(QName varName, XQItem item) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindLexicalValue(QName varName, String value, XQItemType type) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindLong(QName varName, long value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindNode(QName varName, Node node) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindNotation(QName varName, String value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindSequence(QName varName, XQSequence seq) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindString(QName varName, String value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindTime(QName varName, Time value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindTimestamp(QName varName, Timestamp value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	public void bindURI(QName varName, URI value) throws XQTypeException {
		checkClosedThrowXQTypeException();
		throw LegacyUtil.unsupportedOperation();
	}

	/**
	 * Static context queries throw the unsupported-operation error whether or not the connection
	 * is closed.
	 */
	public String[] getInScopeNamespacePrefixes() {
		throw LegacyUtil.unsupportedOperation();
	}

	public String getNamespaceURI(String prefix) {
		throw LegacyUtil.unsupportedOperation();
	}

	public QName[] getStaticInScopeVariableNames() {
		throw LegacyUtil.unsupportedOperation();
	}

	public XQSequenceType getStaticInScopeVariableType(QName qname) {
		throw LegacyUtil.unsupportedOperation();
	}

	public String getBaseURI() {
		throw LegacyUtil.unsupportedOperation();
	}

	public int getDefaultCollation() {
		throw LegacyUtil.unsupportedOperation();
	}

	public String getDefaultElementTypeNamespace() {
		throw LegacyUtil.unsupportedOperation();
	}

	public String getDefaultFunctionNamespace() {
		throw LegacyUtil.unsupportedOperation();
	}

	public int getDefaultValidationMode() {
		throw LegacyUtil.unsupportedOperation();
	}

	public int getDefaultXMLSpacePolicy() {
		throw LegacyUtil.unsupportedOperation();
	}
}
