package com.ellefen.xquery3;

/**
 * The result of a query execution; it belongs to the connection that produced it.
 */
public interface XQResultSequence extends XQSequence {

    XQConnection getConnection() throws XQException;

    XQWarning getWarnings() throws XQException;

    void clearWarnings() throws XQException;
}
