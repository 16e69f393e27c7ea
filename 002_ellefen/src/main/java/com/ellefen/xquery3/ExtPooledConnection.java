package com.ellefen.xquery3;

/**
 * Lets a connection pool mark a connection as pooled and close it for good.
 */
public interface ExtPooledConnection
{
    void setConnectionPooled(boolean connectionPooled);

    void closeUnconditionally() throws XQException;
}
