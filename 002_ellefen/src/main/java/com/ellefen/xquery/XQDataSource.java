/*
 * Connections come from getConnection with no arguments, over an existing java.sql.Connection, or
 * with a user name and password. The string properties listed by getSupportedPropertyNames, the
 * login timeout, the log writer and a common handler are set on the source itself.
 */
package com.ellefen.xquery;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Properties;

/**
 * A factory for connections. It is configured through properties and also serves as a data
 * factory.
 */
public interface XQDataSource extends XQDataFactory {

	XQConnection getConnection() throws XQException;

	XQConnection getConnection(Connection con) throws XQException;

	XQConnection getConnection(String user, String password) throws XQException;

	int getLoginTimeout() throws XQException;

	void setLoginTimeout(int seconds) throws XQException;

	PrintWriter getLogWriter() throws XQException;

	void setLogWriter(PrintWriter out) throws XQException;

	String[] getSupportedPropertyNames();

	void setProperty(String name, String value) throws XQException;

	String getProperty(String name) throws XQException;

	void setProperties(Properties props) throws XQException;

	void setCommonHandler(XQCommonHandler handler) throws XQException;
}
