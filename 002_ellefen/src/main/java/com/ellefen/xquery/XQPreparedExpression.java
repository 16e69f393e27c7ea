/*
 * Holds a query fixed at preparation, so executeQuery takes no text. Values are bound through
 * XQDynamicContext. The variable getters report the declared external variables, those still
 * unbound, and the static result and variable types.
 */
package com.ellefen.xquery;

import javax.xml.namespace.QName;

/**
 * A query that is prepared once and may be executed many times.
 */
public interface XQPreparedExpression extends XQDynamicContext {

	void cancel() throws XQException;

	void close() throws XQException;

	boolean isClosed();

	XQResultSequence executeQuery() throws XQException;

	QName[] getAllExternalVariables() throws XQException;

	QName[] getAllUnboundExternalVariables() throws XQException;

	XQSequenceType getStaticResultType() throws XQException;

	XQSequenceType getStaticVariableType(QName varName) throws XQException;

	int getQueryTimeout() throws XQException;

	void setQueryTimeout(int seconds) throws XQException;

	XQWarning getWarnings() throws XQException;

	void clearWarnings() throws XQException;
}
