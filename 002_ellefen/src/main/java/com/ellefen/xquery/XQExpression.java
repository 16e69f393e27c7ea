/*
 * Unlike a prepared expression, it takes the query text at each execute call, as a String or
 * through a Reader. executeQuery returns an XQResultSequence, and executeCommand returns nothing.
 */
package com.ellefen.xquery;

import java.io.Reader;

/**
 * An expression that is given its query text at execution time.
 */
public interface XQExpression extends XQDynamicContext {

	void cancel() throws XQException;

	void close() throws XQException;

	boolean isClosed();

	void executeCommand(String cmd) throws XQException;

	void executeCommand(Reader cmd) throws XQException;

	XQResultSequence executeQuery(String query) throws XQException;

	XQResultSequence executeQuery(Reader query) throws XQException;

	int getQueryLanguageTypeAndVersion() throws XQException;

	/**
	 * Seconds, matching the parameter of setQueryTimeout.
	 */
	int getQueryTimeout() throws XQException;

	void setQueryTimeout(int seconds) throws XQException;

	XQWarning getWarnings() throws XQException;

	void clearWarnings() throws XQException;
}
