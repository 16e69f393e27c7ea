/*
 * Wraps one XQItemType so its calls can be traced: each method checks isLoggable() from the Logger
 * base class and, when it holds, records entry, forwards to spyObj and records the result or the
 * caught exception, which is then rethrown unchanged. SpyXQItem.getItemType and this class's own
 * getItemType create it, passing themselves as Logger parent. Each wrapper tags its records with a
 * logId from a class-wide counter. Int codes for kind, base type and occurrence become text only
 * in the log; callers get the wrapped type's ints.
 */
package com.ellefen.xquery.spy.ddxq3;

import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItemType;

import java.net.URI;

import javax.xml.namespace.QName;

/**
 * Logging wrapper around an XQItemType. Item kinds, base types and occurrences are logged by their
 * constant names.
 */
class SpyXQItemType extends Logger implements XQItemType {

    /** Counts the wrappers of this class, so each gets its own number in the log. */
    private static int instanceCount = 0;

    /**
     * Numbered from a counter separate from SpyXQItem's, so ids start at "XQItemType(0)". Every
     * wrapping takes a fresh number, so one type fetched twice appears in the log under two ids.
     */
    private final String logId = "XQItemType(" + nextInstanceNumber() + ")";

    /**
     * Synchronized on the class so that concurrent constructions never get the same number or lose
     * an increment.
     */
    private static synchronized int nextInstanceNumber() {
        return instanceCount++;
    }

    /** The wrapped object; every call is forwarded to it, logged or not. */
    private final XQItemType spyObj;

    /**
     * Stores the type as given; a null spyObj only shows up as a NullPointerException at the first
     * forwarded call.
     */
    SpyXQItemType(Logger parent, XQItemType spyObj) {
        super(parent);
        this.spyObj = spyObj;
    }

    /**
     * Each non-null result gets a new wrapper whose parent is this wrapper, so a series of
     * getItemType calls builds a chain of parents, one link per call; null comes back unwrapped.
     * This method declares no XQException, so only runtime exceptions are logged on exit.
     */
    public XQItemType getItemType() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemType()");
                XQItemType result = spyObj.getItemType();
                if (result != null) {
                    result = new SpyXQItemType(this, result);
                }
                exitMethodCall(logId, "getItemType()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getItemType()", e);
                throw e;
            }
        } else {
            return spyObj.getItemType();
        }
    }

    public int getItemOccurrence() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemOccurrence()");
                int result = spyObj.getItemOccurrence();
                // occurrenceAsString changes only the text of the exit record; the int returned is
                // the wrapped type's value, untouched.
                exitMethodCall(logId, "getItemOccurrence()", occurrenceAsString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getItemOccurrence()", e);
                throw e;
            }
        } else {
            return spyObj.getItemOccurrence();
        }
    }

    public int getItemKind() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemKind()");
                int result = spyObj.getItemKind();
                // The kind goes through itemKindAsString the same way; the returned int is left as
                // it is.
                exitMethodCall(logId, "getItemKind()", itemKindAsString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getItemKind()", e);
                throw e;
            }
        } else {
            return spyObj.getItemKind();
        }
    }

    /**
     * Unlike the kind and occurrence getters, this one can throw XQException, so it has a second
     * catch that logs that exception before rethrowing it.
     */
    public int getBaseType() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getBaseType()");
                int result = spyObj.getBaseType();
                exitMethodCall(logId, "getBaseType()", baseTypeAsString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getBaseType()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getBaseType()", e);
                throw e;
            }
        } else {
            return spyObj.getBaseType();
        }
    }

    /**
     * The QName getters log the name through Logger's toString overload and return it unchanged,
     * null included.
     */
    public QName getNodeName() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNodeName()");
                QName result = spyObj.getNodeName();
                exitMethodCall(logId, "getNodeName()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getNodeName()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getNodeName()", e);
                throw e;
            }
        } else {
            return spyObj.getNodeName();
        }
    }

    public QName getTypeName() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getTypeName()");
                QName result = spyObj.getTypeName();
                exitMethodCall(logId, "getTypeName()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getTypeName()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getTypeName()", e);
                throw e;
            }
        } else {
            return spyObj.getTypeName();
        }
    }

    /**
     * The schema URI is logged and returned as given; URIs get no wrapper.
     */
    public URI getSchemaURI() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getSchemaURI()");
                URI result = spyObj.getSchemaURI();
                exitMethodCall(logId, "getSchemaURI()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getSchemaURI()", e);
                throw e;
            }
        } else {
            return spyObj.getSchemaURI();
        }
    }

    public boolean isAnonymousType() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isAnonymousType()");
                boolean result = spyObj.isAnonymousType();
                exitMethodCall(logId, "isAnonymousType()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "isAnonymousType()", e);
                throw e;
            }
        } else {
            return spyObj.isAnonymousType();
        }
    }

    public boolean isElementNillable() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isElementNillable()");
                boolean result = spyObj.isElementNillable();
                exitMethodCall(logId, "isElementNillable()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "isElementNillable()", e);
                throw e;
            }
        } else {
            return spyObj.isElementNillable();
        }
    }

    /**
     * getPIName can throw XQException, unlike the boolean flag methods around it, which only log
     * runtime exceptions.
     */
    public String getPIName() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getPIName()");
                String result = spyObj.getPIName();
                exitMethodCall(logId, "getPIName()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getPIName()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getPIName()", e);
                throw e;
            }
        } else {
            return spyObj.getPIName();
        }
    }

    public boolean isSchemaElement() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isSchemaElement()");
                boolean result = spyObj.isSchemaElement();
                exitMethodCall(logId, "isSchemaElement()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "isSchemaElement()", e);
                throw e;
            }
        } else {
            return spyObj.isSchemaElement();
        }
    }

    public boolean isSchemaAttribute() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isSchemaAttribute()");
                boolean result = spyObj.isSchemaAttribute();
                exitMethodCall(logId, "isSchemaAttribute()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "isSchemaAttribute()", e);
                throw e;
            }
        } else {
            return spyObj.isSchemaAttribute();
        }
    }

    /**
     * Returns logId, so printing the wrapper shows the same tag as its own records; final keeps a
     * subclass from making the two differ.
     */
    public final String toString() {
        return logId;
    }
}
