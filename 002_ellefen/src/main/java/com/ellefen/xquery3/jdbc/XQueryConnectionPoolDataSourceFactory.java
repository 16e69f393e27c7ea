/*
 * Rebuilds an XQueryConnectionPoolDataSource from the JNDI reference produced by its getReference.
 */
package com.ellefen.xquery3.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class XQueryConnectionPoolDataSourceFactory implements ObjectFactory {
		
    /**
     * Returns null for references naming any other class, and obj must be a Reference or the cast
     * fails; a reference without a connectionUrl address yields a data source with no URL set.
     */
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
    	
    	XQueryConnectionPoolDataSource ds = null;
        Reference ref = (Reference) obj;
        if (ref.getClassName().equals(XQueryConnectionPoolDataSource.PACKAGE + "XQueryConnectionPoolDataSource")) {
    		ds = new XQueryConnectionPoolDataSource();
    		RefAddr rawUrl = ref.get(XQueryConnectionPoolDataSource.CONNECTIONURL);
	    	if (rawUrl != null) {
    			ds.setConnectionUrl((String)rawUrl.getContent());
    		}
    	}
    	return ds;
    }
}
