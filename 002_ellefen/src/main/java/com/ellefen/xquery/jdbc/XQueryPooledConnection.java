/*
 * Wraps one XQJ connection as a JDBC PooledConnection, marks it pooled, and gives out a new
 * XQueryLogicalConnection on each getConnection call; those handles report their close to the
 * listeners kept here.
 */
package com.ellefen.xquery.jdbc;

import com.ellefen.xquery.xqj.ExtPooledConnection;
import com.ellefen.xquery.xqj.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;
import javax.xml.xquery.XQConnection;

public class XQueryPooledConnection implements PooledConnection {

	XQueryConnection xqc;
	private boolean _logging;

	/**
	 * The XQJ connection must implement ExtPooledConnection, or the cast fails after xqc has been
	 * built.
	 */
	public XQueryPooledConnection(String url, XQConnection xqConnection,
			boolean logging) {
		_logging = logging;
		xqc = new XQueryConnection(url, xqConnection, _logging);
		((ExtPooledConnection) xqConnection).setConnectionPooled(true);
	}

	/**
	 * Closes the physical XQueryConnection that every handle from this object shares; no listener
	 * is notified.
	 */
	public void close() throws SQLException {
		xqc.close(); // always call the xqjconnection.close()
	}

	public Connection getConnection() throws SQLException {
		if (_logging) {
			XQueryDriver.debug("XQueryPooledConnection.getConnection()");
		}

		// A closed XQJ connection is refused, so no handle is ever created over it.
		if (xqc.getXQConnection().isClosed()) {
			throw Util.createDeadJDBCConnectionException();
		}
		return new XQueryLogicalConnection(this);
	}

	/**
	 * A plain list, so a listener added twice hears each close twice, and one remove drops only
	 * one of the entries.
	 */
	List eventListeners = new ArrayList();

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {
		eventListeners.add(listener);
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		eventListeners.remove(listener);
	}

	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		// Statement events are not supported.
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		// Statement events are not supported.
	}

	Iterator iterateListeners() {
		return eventListeners.iterator();
	}
}
