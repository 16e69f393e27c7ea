/*
 * Lets XQueryConnection.getXQConnection(Connection) reach the XQConnection behind any implementing
 * JDBC connection.
 */
package com.ellefen.xquery.jdbc;

import javax.xml.xquery.XQConnection;

public interface XQueryConnectionWrapper {
	XQConnection getXQConnection();
}
