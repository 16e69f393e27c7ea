/*
 * Wraps one physical XQConnection for a connection pool. The constructor builds the
 * XQueryConnection that owns it and flags it as pooled, and each getConnection call hands out a
 * new XQueryLogicalConnection over this object. Connection event listeners are kept in a plain
 * list that other classes in the package can walk through iterateListeners; statement event
 * listeners are accepted and dropped.
 */
package com.ellefen.xquery3.jdbc;

import com.ellefen.xquery3.ExtPooledConnection;
import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.xqj.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class XQueryPooledConnection
implements PooledConnection
{
	XQueryConnection xqc;
	private boolean _logging;

    
	public XQueryPooledConnection(String url, XQConnection xc, boolean logging)
	{
		_logging = logging;
		// xc must implement ExtPooledConnection, or the cast on the next line throws
		// ClassCastException.
		xqc = new XQueryConnection(url, xc, _logging);
		((ExtPooledConnection)xc).setConnectionPooled(true);
	}

	public void close() 
	throws SQLException
	{
		// Closes the physical connection, which ends every logical handle built on it, not just
		// one.
		xqc.close();
	}

	
	public Connection getConnection()
	throws SQLException
	{
		if (_logging)
			XQueryDriver.debug("XQueryPooledConnection.getConnection()");
		// Refuses to hand out a new handle once the physical connection is closed.
		if (xqc.getXQConnection().isClosed())
    		throw Util.createDeadJDBCConnectionException();
		return new XQueryLogicalConnection(this);
	}
	
	

	List eventListeners = new ArrayList();
	public void addConnectionEventListener (ConnectionEventListener listener)
	{
		// The list allows duplicates, and remove takes out only the first match.
		eventListeners.add(listener);
	}
	
	public void removeConnectionEventListener (ConnectionEventListener listener)
	{
		eventListeners.remove(listener);
	}
	
	Iterator iterateListeners()
	{
		return eventListeners.iterator();
	}

	public void removeStatementEventListener(StatementEventListener listener)
	{
		// Statement events are not supported.
	}

	public void addStatementEventListener(StatementEventListener listener)
	{
		// Statement events are not supported.
	}
}
