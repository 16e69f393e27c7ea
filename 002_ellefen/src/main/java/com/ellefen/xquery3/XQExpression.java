/*
 * executeQuery takes the query text as a String, Reader or InputStream and returns an
 * XQResultSequence. executeCommand takes a String or Reader and returns nothing. Bindings come
 * from XQDynamicContext, and cancel, close and the warning pair manage the expression.
 */
package com.ellefen.xquery3;

import java.io.InputStream;
import java.io.Reader;

/**
 * An expression that is given its query text at execution time.
 */
public interface XQExpression extends XQDynamicContext {

    void cancel() throws XQException;

    boolean isClosed();

    void close() throws XQException;

    void executeCommand(String cmd) throws XQException;

    void executeCommand(Reader cmd) throws XQException;

    XQResultSequence executeQuery(String query) throws XQException;

    XQResultSequence executeQuery(Reader query) throws XQException;

    XQResultSequence executeQuery(InputStream query) throws XQException;

    XQStaticContext getStaticContext() throws XQException;

    XQWarning getWarnings() throws XQException;

    void clearWarnings() throws XQException;
}
