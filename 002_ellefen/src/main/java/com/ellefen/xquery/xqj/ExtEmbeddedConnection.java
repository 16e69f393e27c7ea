package com.ellefen.xquery.xqj;

/**
 * Embedded connection extension; the unlock password is passed as plain String.
 */
public interface ExtEmbeddedConnection
{

    public void unlock(java.lang.String password); // Used to Unlock Embedded Connections

}
