/*
 * Lets XQueryConnection.getXQConnection(Connection) reach the XQuery connection underneath any
 * JDBC connection implementing it.
 */
package com.ellefen.xquery3.jdbc;

import com.ellefen.xquery3.XQConnection;

public interface XQueryConnectionWrapper {
	XQConnection getXQConnection();
}
