package com.ellefen.xquery3;

/**
 * An item obtained from a query result; it belongs to the connection that produced it.
 */
public interface XQResultItem extends XQItem {

    XQConnection getConnection() throws XQException;

    XQWarning getWarnings() throws XQException;

    void clearWarnings() throws XQException;
}
