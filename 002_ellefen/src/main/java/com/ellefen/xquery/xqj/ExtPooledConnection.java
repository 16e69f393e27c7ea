/*
 * Declares how to mark a connection as pooled and how to close it unconditionally.
 */
package com.ellefen.xquery.xqj;

import javax.xml.xquery.XQException;

public interface ExtPooledConnection
{

    void setConnectionPooled(boolean connectionPooled);

    void closeUnconditionally()
	throws XQException;

}
