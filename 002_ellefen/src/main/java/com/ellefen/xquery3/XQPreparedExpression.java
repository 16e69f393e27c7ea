/*
 * executeQuery takes no query text, because the text was given when the expression was prepared.
 * Before a run, getAllExternalVariables and getAllUnboundExternalVariables list variable names as
 * QName arrays, and getStaticResultType and getStaticVariableType report types known without
 * running. Values are bound through the inherited XQDynamicContext methods.
 */
package com.ellefen.xquery3;

import javax.xml.namespace.QName;

/**
 * A query that is prepared once and may be executed many times.
 */
public interface XQPreparedExpression extends XQDynamicContext {

    void cancel() throws XQException;

    boolean isClosed();

    void close() throws XQException;

    XQResultSequence executeQuery() throws XQException;

    QName[] getAllExternalVariables() throws XQException;

    QName[] getAllUnboundExternalVariables() throws XQException;

    XQSequenceType getStaticResultType() throws XQException;

    XQSequenceType getStaticVariableType(QName name) throws XQException;

    XQStaticContext getStaticContext() throws XQException;

    XQWarning getWarnings() throws XQException;

    void clearWarnings() throws XQException;
}
