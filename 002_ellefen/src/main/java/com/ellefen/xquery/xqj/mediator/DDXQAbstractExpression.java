package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQSequence;
import com.ellefen.xquery.XQTypeException;
import com.ellefen.xquery.mediator.ContextFactory;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * The DDXQAbstractExpression abstract class defines the core interface for all
 * executable XQuery expressions. It includes passing to the expression
 * execution parameters &#8211; bindings of external variables to values and
 * context item. This class also contains implementations of bind methods (i.e.
 * methods that bind external variables to values or context item) and the
 * query execution timeout methods, which are common to executable expressions.
 */
public abstract class DDXQAbstractExpression extends LegacyContext {
    /**
     * Supplies the pool setting, the pool and the connection used to prepare queries.
     */
    protected DDXQConnection parentConnection;

    /**
     * mutual exclusion object
     */
    protected Object mutex;

    /**
     * execution context saved for reuse
     */
    protected ExecutionContext executionContext;

    /**
     * result sequences associated with prepared statement
     */
    protected DDXQResultSequence currentResultSequence;

    /**
     * names and values of variables bound to the context of query execution
     */
    protected DDXQBindings bindings;

    /**
     * query string saved for execution context pooling
     */
    protected String query;

    /**
     * Constructs XQuery expression.
     * 
     * @param parentConnection
     *            parent connection
     * @param mutex
     *            external object for synchronization
     */
    protected DDXQAbstractExpression(DDXQConnection parentConnection,
            Object mutex) {
        super(parentConnection);
        // Every public method below synchronizes on this object, so objects given the same mutex
        // never run these methods concurrently.
        this.mutex = mutex;
        this.parentConnection = parentConnection;
    }

    /**
     * Closes this object and releases any resources it holds.
     * 
     * @exception javax.xml.xquery.XQException
     *                Thrown if an error occurs while closing this expression.
     */
    public void close() throws XQException {
        synchronized (mutex) {
            // The finally block also runs on the early return below, so doClose is reached on
            // every call, including repeated ones and ones where releasing the context fails.
            try {
                // entering close(); double closing is a no-op
                if (isClosed)
                    return;

                // Hands the context back to the pool or closes it, depending on the connection.
                if (executionContext != null)
                    closeOrCacheExecutionContext();

                bindings = null;
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            } finally {
                doClose();
            }
        }
    }

    /**
     * Requests cancellation of the evaluation of this XQuery expression.
     * Because of the variability inherent in data sources and query processing,
     * this method is not guaranteed to take effect; <b>Note:</b> this operation
     * is currently not supported by the mediator.
     * 
     * @exception javax.xml.xquery.XQException
     *                Thrown if this expression is closed.
     */
    public final void cancel() throws XQException {
        synchronized (mutex) {
            // Only the closed check has an effect; on an open expression cancel returns normally
            // and evaluation goes on.
            checkClosed();
            // cancel is currently not supported by the mediator
        }
    }

    /**
     * Returns the timeout of query execution in seconds. The mediator currently
     * does not support timeouts, hence 0 is returned.
     * 
     * @return the timeout of query execution in seconds
     * 
     * @exception javax.xml.xquery.XQException
     *                Thrown if this expression is closed.
     * @see #setQueryTimeout
     */
    public final int getQueryTimeout() throws XQException {
        synchronized (mutex) {
            checkClosed();
            // Always 0 while open, whatever setQueryTimeout was given.
            return 0;
        }
    }

    /**
     * Sets the timeout of query execution in seconds. For now, the timeout is
     * ignored by the mediator.
     * 
     * @param seconds
     *            the timeout of query execution in seconds.
     * @exception javax.xml.xquery.XQException
     *                Thrown if this expression is closed.
     * @see #getQueryTimeout
     */
    public final void setQueryTimeout(int seconds) throws XQException {
        synchronized (mutex) {
            // The value is neither stored nor range-checked, so negative seconds are accepted too.
            checkClosed();
            // The mediator does not currently implement query timeout
            // functionality
        }
    }

    /**
     * Binds the value specified by <i>value</i> to an external variable
     * declared external and defined with the type xs:base64Binary or one of its
     * subtypes.
     * <p>
     * If none of the exceptional situations specified below occur, this is
     * equivalent to the following:
     * <p>
     * bind( <i>qname</i>, executionFactory.createItemFromBytes( <i>value</i>,
     * executionFactory.createAtomicType(
     * XQItemType.XQBASETYPE_BASE64BINARY))).
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            byte array representing the value.
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if either of the argument is null.
     */
    public final void bindBase64Binary(QName qname, byte[] value)
            throws XQTypeException {
        synchronized (mutex) {
            try {
                // Bind methods share one order: closed check, null checks, then lazy creation of
                // bindings; engine errors surface as XQTypeException.
                checkClosedThrowXQTypeException();
                LegacyUtil.checkNullParamThrowXQTypeException(qname);
                LegacyUtil.checkNullParamThrowXQTypeException(value);

                // Created on the first successful bind; close sets it back to null.
                if (bindings == null)
                    bindings = new DDXQBindings();
                // The javax QName is converted to the engine's QName on every bind.
                bindings.bindBase64Binary(
                        LegacyUtil.createQName(qname), value);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds the value specified by <i>value</i> to an external variable
     * declared external and defined with the type xs:boolean or one of its
     * subtypes.
     * <p>
     * If none of the exceptional situations specified below occur, this is
     * equivalent to the following:
     * <p>
     * bind( <i>qname</i>, executionFactory.createItemFromBoolean(
     * <i>value</i>, executionFactory.createAtomicType(
     * XQItemType.XQBASETYPE_BOOLEAN))).
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            a boolean value.
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if <i>qname</i> is null.
     */
    public final void bindBoolean(QName qname, boolean value)
            throws XQTypeException {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();
                // A primitive value cannot be null, so only qname is checked.
                LegacyUtil.checkNullParamThrowXQTypeException(qname);

                if (bindings == null)
                    bindings = new DDXQBindings();
                bindings.bindBoolean(LegacyUtil.createQName(qname), value);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds the value specified by <i>value</i> to an external variable
     * declared external and defined with the type xs:byte or one of its
     * subtypes.
     * <p>
     * If none of the exceptional situations specified below occur, this is
     * equivalent to the following:
     * <p>
     * bind( <i>qname</i>, executionFactory.createItemFromByte( <i>value</i>,
     * executionFactory.createAtomicType( XQItemType.XQBASETYPE_BYTE))).
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            a byte value.
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if <i>qname</i> is null.
     */
    public final void bindByte(QName qname, byte value) throws XQTypeException {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();
                LegacyUtil.checkNullParamThrowXQTypeException(qname);

                if (bindings == null)
                    bindings = new DDXQBindings();
                bindings.bindByte(LegacyUtil.createQName(qname), value);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds the Item specified by the argument <i>contextItem</i> to the
     * context item of the expression represented by this
     * <code>XQExpression</code> object. For the current version of the mediator,
     * this method is not supported and always throws.
     * 
     * @param contextItem
     *            An XQItem value representing the new context item.
     * 
     * @see javax.xml.xquery.XQDynamicContext#setContextItem(XQItem)
     */
    public final void bindContextItem(
            XQItem contextItem) {
        // In the current version of the mediator
        // the method is not supported
        synchronized (mutex) {
            // Throws even on a closed expression, and the argument is not checked.
            throw LegacyUtil.unsupportedOperation();
        }
    }

    /**
     * Binds the value specified by <i>value</i> to an external variable
     * declared external and defined with the type xs:double or one of its
     * subtypes.
     * <p>
     * If none of the exceptional situations specified below occur, this is
     * equivalent to the following:
     * <p>
     * bind( <i>qname</i>, executionFactory.createItemFromDouble( <i>value</i>,
     * executionFactory.createAtomicType( XQItemType.XQBASETYPE_DOUBLE))).
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            a double value.
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if <i>qname</i> is null.
     */
    public final void bindDouble(QName qname, double value)
            throws XQTypeException {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();
                LegacyUtil.checkNullParamThrowXQTypeException(qname);

                if (bindings == null)
                    bindings = new DDXQBindings();
                bindings.bindDouble(LegacyUtil.createQName(qname),
                        value);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds the value specified by <i>value</i> to an external variable
     * declared external and defined with the type xs:decimal or one of its
     * subtypes.
     * <p>
     * If none of the exceptional situations specified below occur, this is
     * equivalent to the following:
     * <p>
     * bind( <i>qname</i>, executionFactory.createItemFromDecimal(
     * <i>value</i>, executionFactory.createAtomicType(
     * XQItemType.XQBASETYPE_DECIMAL))).
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            a BigDecimal value.
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if either of the arguments is null.
     */
    public final void bindDecimal(QName qname,
            BigDecimal value) throws XQTypeException {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();
                LegacyUtil.checkNullParamThrowXQTypeException(qname);
                LegacyUtil.checkNullParamThrowXQTypeException(value);

                if (bindings == null)
                    bindings = new DDXQBindings();
                bindings.bindDecimal(LegacyUtil.createQName(qname), value);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds the value specified by <i>value</i> to an external variable
     * declared external and defined with the type xs:float or one of its
     * subtypes.
     * <p>
     * If none of the exceptional situations specified below occur, this is
     * equivalent to the following:
     * <p>
     * bind( <i>qname</i>, executionFactory.createItemFromFloat( <i>value</i>,
     * executionFactory.createAtomicType( XQItemType.XQBASETYPE_FLOAT))).
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            a float value.
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if <i>qname</i> is null.
     */
    public final void bindFloat(QName qname, float value)
            throws XQTypeException {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();
                LegacyUtil.checkNullParamThrowXQTypeException(qname);

                if (bindings == null)
                    bindings = new DDXQBindings();
                bindings.bindFloat(LegacyUtil.createQName(qname), value);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds the value specified by <i>value</i> to an external variable
     * declared external and defined with the type xs:hexBinary or one of its
     * subtypes.
     * <p>
     * If none of the exceptional situations specified below occur, this is
     * equivalent to the following:
     * <p>
     * bind( <i>qname</i>, executionFactory.createItemFromBytes( <i>value</i>,
     * executionFactory.createAtomicType(
     * XQItemType.XQBASETYPE_HEXBINARY))).
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            a byte array representing a value.
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if either of the arguments is null.
     */
    public final void bindHexBinary(QName qname, byte[] value)
            throws XQTypeException {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();
                LegacyUtil.checkNullParamThrowXQTypeException(qname);
                LegacyUtil.checkNullParamThrowXQTypeException(value);

                if (bindings == null)
                    bindings = new DDXQBindings();
                bindings.bindHexBinary(LegacyUtil.createQName(qname), value);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds the value specified by <i>value</i> to an external variable
     * declared external and defined with the type xs:int or one of its
     * subtypes.
     * <p>
     * If none of the exceptional situations specified below occur, this is
     * equivalent to the following:
     * <p>
     * bind( <i>qname</i>, executionFactory.createItemFromInt( <i>value</i>,
     * executionFactory.createAtomicType( XQItemType.XQBASETYPE_INT))).
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            an int value.
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     * 
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if <i>qname</i> is null.
     */
    public final void bindInt(QName qname, int value) throws XQTypeException {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();
                LegacyUtil.checkNullParamThrowXQTypeException(qname);

                if (bindings == null)
                    bindings = new DDXQBindings();
                bindings.bindInt(LegacyUtil.createQName(qname), value);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds the value specified by <i>value</i> to an external variable
     * declared external.
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            an XQItem value.
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if either of the argument is null.
     */
    public final void bindItem(QName qname, XQItem value)
            throws XQTypeException {
        synchronized (mutex) {
            // These checks run outside the try, so their exceptions leave unchanged.
            checkClosedThrowXQTypeException();
            LegacyUtil.checkNullParamThrowXQTypeException(qname);
            LegacyUtil.checkNullParamThrowXQTypeException(value);

            // Only items created by this implementation can be bound; any other XQItem fails with
            // XQJ0016.
            if (!(value instanceof DDXQResultItem))
                throw LegacyUtil.XQTypeException("XQJ0016");

            if (bindings == null)
                bindings = new DDXQBindings();

            try {
                com.ellefen.xquery.expr.QName mediator_qname = 
                    LegacyUtil.createQName(qname);
                DDXQItemType itemType = (DDXQItemType) value.getItemType();
                // For kind 7 the item's built-in type goes along with the value; for every other
                // kind -2 is passed instead.
                bindings.bindItem(mediator_qname,
                        value.getObject(),
                        itemType.getKind() == 7 ? itemType
                                .getBuiltInType()
                                : -2);
            } catch (XQException e) {
                // Failures reading the item are reported as XQJ0015, with the original as cause.
                throw LegacyUtil.XQTypeException("XQJ0015", e);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds the lexical representation of a value of the specified type to an
     * external variable declared external. This method is not supported by
     * the mediator; after the arguments are checked it always throws.
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            a String object representing a value.
     * @param itemType
     *            the type of the item to be bound.
     * @throws javax.xml.xquery.XQTypeException
     *             Thrown if this expression is closed or if any of the
     *             arguments is null.
     */
    public final void bindLexicalValue(QName qname, String value,
            XQItemType itemType) throws XQTypeException {
        synchronized (mutex) {
            // The arguments are checked before the unsupported error, so a closed expression or a
            // null argument is reported first.
            checkClosedThrowXQTypeException();
            LegacyUtil.checkNullParamThrowXQTypeException(qname);
            LegacyUtil.checkNullParamThrowXQTypeException(value);
            LegacyUtil.checkNullParamThrowXQTypeException(itemType);
            // !!! not implemented in the current version of the mediator
            throw LegacyUtil.unsupportedOperation();
        }
    }

    /**
     * Binds the value specified by <i>value</i> to an external variable
     * declared external and defined with the type xs:long or one of its
     * subtypes.
     * <p>
     * If none of the exceptional situations specified below occur, this is
     * equivalent to the following:
     * <p>
     * bind( <i>qname</i>, executionFactory.createItemFromLong( <i>value</i>,
     * executionFactory.createAtomicType( XQItemType.XQBASETYPE_LONG))).
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            a long value.
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if <i>qname</i> is null.
     */
    public final void bindLong(QName qname, long value) throws XQTypeException {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();
                LegacyUtil.checkNullParamThrowXQTypeException(qname);

                if (bindings == null)
                    bindings = new DDXQBindings();
                bindings.bindLong(LegacyUtil.createQName(qname), value);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds the Node specified by the argument <i>value</i> to an external
     * variable declared external and of a type mappable to a Java object of
     * class Node.
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     *            <p>
     * @param value
     *            a Node representing the value.
     *            <p>
     * 
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if either of the arguments is null.
     */
    public final void bindNode(QName qname, Node value)
            throws XQTypeException {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();
                LegacyUtil.checkNullParamThrowXQTypeException(qname);
                LegacyUtil.checkNullParamThrowXQTypeException(value);

                if (bindings == null)
                    bindings = new DDXQBindings();
                bindings.bindNode(LegacyUtil.createQName(qname), value);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds an XQSequence specified by the argument <i>value</i> to an external
     * variable declared external. The sequence is iterated and each of its
     * items is added to the sequence bound to <i>qname</i>.
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     *            <p>
     * @param value
     *            a sequence.
     *            <p>
     * 
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if either of the arguments is null.
     */
    public final void bindSequence(QName qname,
            XQSequence value) throws XQTypeException {
        synchronized (mutex) {
            // These checks run outside the try, so their exceptions leave unchanged.
            checkClosedThrowXQTypeException();
            LegacyUtil.checkNullParamThrowXQTypeException(qname);
            LegacyUtil.checkNullParamThrowXQTypeException(value);
            try {
                if (bindings == null)
                    bindings = new DDXQBindings();
                com.ellefen.xquery.expr.QName mediator_qname = 
                    LegacyUtil.createQName(qname);
                // The variable is bound to a sequence first and each item is appended afterwards;
                // an empty input binds an empty sequence, and items appended before a failure stay
                // bound.
                bindings.bindSequence(mediator_qname);
                // Reading starts at the sequence's current position, so items already passed are
                // not bound; a foreign XQSequence must yield DDXQResultItem objects, while a
                // DDXQResultSequence is read directly.
                if (!(value instanceof DDXQResultSequence)) {
                    // add items to sequence
                    while (value.next()) {
                        DDXQResultItem resultItem;
                        try {
                            // Any item not created by this implementation fails with XQJ0016.
                            resultItem = 
                                (DDXQResultItem)value.getItem();
                        } catch (java.lang.ClassCastException e) {
                            throw LegacyUtil.XQTypeException("XQJ0016");
                        }

                        DDXQItemType itemType = 
                            (DDXQItemType) resultItem.getItemType();
                        // Kind 7 items are appended in the engine's internal form; all others as
                        // Java objects with -2 as type.
                        if (itemType.getKind() == 7) {
                            bindings.addItemToSequence(mediator_qname,
                                    resultItem.getInternalItem());
                        } else {
                            bindings.addItem(mediator_qname,
                                    resultItem.getObject(), -2);
                        }
                    }
                } else {
                    // add items to sequence
                    DDXQResultSequence resultSequence = 
                        (DDXQResultSequence)value;

                    // Iterating moves the caller's sequence; after binding it is positioned past
                    // its last item.
                    while (value.next()) {

                        DDXQItemType ddIt = 
                            (DDXQItemType) value.getItemType();
                        if (ddIt.getKind() == 7) {
                            bindings.addItemToSequence(mediator_qname, resultSequence.getInternalItem());
                        } else {
                            bindings.addItem(mediator_qname, resultSequence.getObject(), -2);
                        }
                    }
                }
            } catch (XQTypeException e) {
                throw e;
            } catch (XQException e) {
                // Failures reading the sequence are reported as XQJ0015, with the original as
                // cause.
                throw LegacyUtil.XQTypeException("XQJ0015", e);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds the value specified by <i>value</i> to an external variable
     * declared external and defined with the type xs:string or one of its
     * subtypes.
     * <p>
     * If none of the exceptional situations specified below occur, this is
     * equivalent to the following:
     * <p>
     * bind( <i>qname</i>, executionFactory.createItemFromString( <i>value</i>,
     * executionFactory.createAtomicType( XQItemType.XQBASETYPE_STRING))).
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            String representing the value.
     * @throws javax.xml.xquery.XQTypeException
     * 
     *             Thrown if one of the following occurs
     *             <ul>
     *             <li>a database access error occurs
     *             <li> the binding cannot be made</li>
     *             <li> the types are incompatible </li>
     *             <li> <i>qname</i> represents an undeclared variable </li>
     *             </ul>
     *             <p>
     *             or if either of the arguments is null.
     */
    public final void bindString(QName qname, String value)
            throws XQTypeException {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();
                LegacyUtil.checkNullParamThrowXQTypeException(qname);
                LegacyUtil.checkNullParamThrowXQTypeException(value);

                if (bindings == null)
                    bindings = new DDXQBindings();
                bindings.bindString(LegacyUtil.createQName(qname), value);
            } catch (XQueryException e) {
                throw LegacyUtil.XQTypeException(e);
            }
        }
    }

    /**
     * Binds a time value to an external variable declared external and defined
     * with the type xs:time. This method is not supported by the mediator and
     * always throws.
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            a Time object representing the value.
     * @throws javax.xml.xquery.XQTypeException
     *             Thrown if this expression is closed.
     */
    public final void bindTime(QName qname, Time value)
            throws XQTypeException {
        synchronized (mutex) {
            // Only the closed check runs; qname and value are not checked, and an open expression
            // always gets the unsupported error.
            checkClosedThrowXQTypeException();
            // !!! mediator does not support this method
            throw LegacyUtil.unsupportedOperation();
        }
    }

    /**
     * Binds a timestamp value to an external variable declared external and
     * of type xs:dateTime. This method is not supported by the mediator and
     * always throws.
     * 
     * @param qname
     *            the qualified name of the variable to which the value is
     *            bound.
     * @param value
     *            a Timestamp object representing the value.
     * @throws javax.xml.xquery.XQTypeException
     *             Thrown if this expression is closed.
     */
    public final void bindTimestamp(QName qname, Timestamp value)
            throws XQTypeException {
        synchronized (mutex) {
            checkClosedThrowXQTypeException();
            // !!! mediator does not support this method
            throw LegacyUtil.unsupportedOperation();
        }
    }

    /**
     * Notation values cannot be bound: a closed expression gets the closed error, an open one
     * always the unsupported error.
     */
    public final void bindNotation(QName qname, String value)
            throws XQTypeException {
        synchronized (mutex) {
            checkClosedThrowXQTypeException();
            // !!! mediator does not support this method
            throw LegacyUtil.unsupportedOperation();
        }
    }

    /**
     * URI values cannot be bound: a closed expression gets the closed error, an open one always
     * the unsupported error.
     */
    public final void bindURI(QName qname, URI value)
            throws XQTypeException {
        synchronized (mutex) {
            checkClosedThrowXQTypeException();
            // !!! mediator does not support this method
            throw LegacyUtil.unsupportedOperation();
        }
    }

    /**
     * Returns the implicit TimeZone. This method is not supported by the
     * mediator and always throws.
     * 
     * @return never returns normally.
     */
    public final TimeZone getImplicitTimeZone() {
        // No closed check: the unsupported error is thrown whether or not the expression is
        // closed.
        synchronized (mutex) {
            // !!! mediator does not support this method
            throw LegacyUtil.unsupportedOperation();
        }
    }

    /**
     * No closed check: zone is ignored and the unsupported error is always thrown.
     */
    public final void setImplicitTimeZone(TimeZone zone) {
        synchronized (mutex) {
            // !!! mediator does not support this method
            throw LegacyUtil.unsupportedOperation();
        }
    }

    /**
     * Acquire or create an execution context. If there is an execution context
     * pool associated with the parent connection then get the execution context
     * for this query from the pool. Otherwise, create a new context.
     * 
     * @param query
     *            XQuery string
     * 
     * @throws XQueryException
     *             if the execution context cannot be created.
     */
    protected void createOrGetExecutionContext(String query)
            throws XQueryException {
        // Delegates with isStatement false.
        createOrGetExecutionContext(query, false);
    }

    /**
     * Acquire or create an execution context. If there is an execution context
     * pool associated with the parent connection then get the execution context
     * for this query from the pool. Otherwise, create a new context.
     * 
     * @param query
     *            the XQuery expression.
     * 
     * @param isStatement
     *            flag passed on when preparing the query; it is reset when
     *            execution contexts are pooled.
     * 
     * @throws XQueryException
     *             if the execution context cannot be created.
     */

    protected void createOrGetExecutionContext(String query, boolean isStatement)
            throws XQueryException {
        // Callers must release any held context first; otherwise it would be overwritten without
        // being pooled or closed.
        assert executionContext == null;

        // Pooling is on when the connection allows at least one pooled query; a pool miss leaves
        // executionContext null and a fresh one is prepared below.
        if (parentConnection.getMaxPooledQueries() > 0) {

            executionContext = parentConnection
                            .getXQueryPool()
                            .get(query);

            // Track query in case we need to re-add it later
            this.query = query;

            // Contexts that may go into the pool are always prepared with isStatement false, also
            // when prepared below after a miss.
            isStatement = false;
        }

        // if exec context is null or no exec cache context exists.
        if (executionContext == null) {
            // Reached when pooling is off or the pool had no context for this query.
            executionContext = ContextFactory.prepareQuery(parentConnection.conn, query,
                    isStatement);
        }
    }

    /**
     * Cache or close the execution context. If there is an execution context
     * cache associated with the parent connection then cache the execution
     * context. Otherwise, close the context.
     * 
     * 
     * @throws XQueryException
     *             if the execution context cannot be closed.
     * @throws XQException
     *             if the current result sequence cannot be closed.
     */
    protected void closeOrCacheExecutionContext() throws XQueryException,
            XQException {
        // Precondition: a context is held.
        assert executionContext != null;

        // Pooling is checked again at release time; query is set only when pooling was on in
        // createOrGetExecutionContext.
        if (parentConnection.getMaxPooledQueries() > 0) {
            // close the result sequence associated with this statement (if any)
            if (currentResultSequence != null) {
                // Closed before the context goes back to the pool, where another expression may
                // take it.
                currentResultSequence.close();
                currentResultSequence = null;
            }

            assert query != null;
            // The context goes back under the same query string it was fetched with.
            LegacyPool xQueryPool = parentConnection.getXQueryPool();

            // clear bound values so the pooled context can be reused
            executionContext.clearExternalVariableBindings();

            // Cache this execution context
            xQueryPool.add(query, executionContext);
        } else {
            // Without pooling the current result sequence is not closed here.
            executionContext.close();
        }
        // Reached only if pooling or closing succeeded; after an exception the reference is kept.
        executionContext = null;
    }

}
