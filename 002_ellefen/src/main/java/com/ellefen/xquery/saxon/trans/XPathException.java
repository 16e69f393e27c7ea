package com.ellefen.xquery.saxon.trans;

import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.NamespaceConstant;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.XQueryException;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

/**
 * The relocated Saxon's dynamic/static error, made a kind of the engine's XQueryException, as the engine's
 * code expects (it catches and rethrows Saxon errors as XQueryExceptions). Replaces Saxon-B 9.1.0.8's class
 * of the same name, which 000_deps leaves out of the relocated jar; same members, same behaviour.
 */
public class XPathException extends XQueryException {

    private boolean isTypeError = false;
    private boolean isStaticError = false;
    private boolean hasBeenReported = false;
    String errorCodeNamespace;
    String errorCode;
    Value errorObject;
    transient XPathContext context;

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable err) {
        super(err);
    }

    public XPathException(String message, Throwable err) {
        super(message, err);
    }

    public XPathException(String message, SourceLocator loc) {
        super(message, loc);
    }

    public XPathException(String message, SourceLocator loc, Throwable err) {
        super(message, loc, err);
    }

    public XPathException(String message, String errorCode) {
        super(message);
        setErrorCode(errorCode);
    }

    public XPathException(String message, String errorCode, XPathContext context) {
        super(message);
        setErrorCode(errorCode);
        setXPathContext(context);
    }

    /**
     * Returns err itself when it is an XPathException, else the XPathException it wraps, else a new one
     * wrapping it with its message and locator.
     */
    public static XPathException makeXPathException(TransformerException err) {
        if (err instanceof XPathException) {
            return (XPathException)err;
        } else if (err.getException() instanceof XPathException) {
            return (XPathException)err.getException();
        } else {
            return new XPathException(err.getMessage(), err.getLocator(), err);
        }
    }

    public XPathException makeStatic() {
        setIsStaticError(true);
        return this;
    }

    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    public XPathContext getXPathContext() {
        return context;
    }

    public void setIsStaticError(boolean is) {
        isStaticError = is;
    }

    public boolean isStaticError() {
        return isStaticError;
    }

    public void setIsTypeError(boolean is) {
        isTypeError = is;
    }

    public boolean isTypeError() {
        return isTypeError;
    }

    /**
     * Sets a code in the standard error namespace; a null code is ignored.
     */
    public void setErrorCode(String code) {
        if (code != null) {
            errorCode = code;
            if (errorCodeNamespace == null) {
                errorCodeNamespace = NamespaceConstant.ERR;
            }
        }
    }

    public void setErrorCode(String namespace, String localPart) {
        errorCode = localPart;
        errorCodeNamespace = namespace;
    }

    public String getErrorCodeLocalPart() {
        return errorCode;
    }

    public String getErrorCodeNamespace() {
        return errorCodeNamespace;
    }

    public void setErrorObject(Value value) {
        errorObject = value;
        super.setErrorObject(value);
    }

    public Value getErrorObject() {
        return errorObject;
    }

    public void setHasBeenReported() {
        hasBeenReported = true;
    }

    public boolean hasBeenReported() {
        return hasBeenReported;
    }

    /**
     * Sets the location unless one with a line number is already known.
     */
    public void maybeSetLocation(SourceLocator here) {
        if (here != null && (getLocator() == null || getLocator().getLineNumber() == -1)) {
            setLocator(here);
        }
    }

    public void maybeSetContext(XPathContext context) {
        if (getXPathContext() == null) {
            setXPathContext(context);
        }
    }
}
