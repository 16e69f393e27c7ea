/*
 * Rebuilds an XQueryConnectionPoolDataSource from a JNDI Reference produced by its getReference,
 * copying the connectionUrl address into the new object. A reference naming any other class gives
 * null, and a missing address leaves the URL null.
 */
package com.ellefen.xquery.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class XQueryConnectionPoolDataSourceFactory implements ObjectFactory {

	public Object getObjectInstance(Object refObj, Name name, Context namingContext, Hashtable environment) throws Exception {

		XQueryConnectionPoolDataSource datasource = null;
		// Expects a Reference; any other object throws ClassCastException.
		Reference ref = (Reference) refObj;
		if (ref.getClassName().equals(XQueryConnectionPoolDataSource.PACKAGE + "XQueryConnectionPoolDataSource")) {
			datasource = new XQueryConnectionPoolDataSource();
			RefAddr refAddr = ref.get(XQueryConnectionPoolDataSource.CONNECTIONURL);
			if (refAddr != null) {
				String connurl = (String) refAddr.getContent();
				datasource.setConnectionUrl(connurl);
			}
		}
		return datasource;
	}
}
