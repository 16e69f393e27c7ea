package com.ellefen.xquery.xqj.mediator;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Object factory used for JNDI naming of DDXQJDBCConnection instances.
 */
public class DDXQJDBCConnectionFactory implements ObjectFactory {

	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable<?, ?> environment) throws Exception {
		Reference ref = (Reference) obj;
		if (ref.getClassName().equals(DDXQJDBCConnection.class.getName())) {
			// No name is read from the reference, so the connection gets a generated name on its
			// first setter call.
			DDXQJDBCConnection conn = new DDXQJDBCConnection();
			try {
				// Each property has its own try, so a missing address only skips that property and
				// the rest are still copied.
				conn
						.setUser((String) ref
								.get(DDXQJDBCConnection.USER).getContent());
			} catch (NullPointerException npe1) {
			}
			try {
				conn
						.setPassword((String) ref
									.get(DDXQJDBCConnection.PASSWORD)
									.getContent());
			} catch (NullPointerException npe2) {
			}
			try {
				conn
						.setUrl((String) ref
								.get(DDXQJDBCConnection.URL).getContent());
			} catch (NullPointerException npe3) {
			}
			try {
				conn
						.setPragmas((String) ref
								.get(DDXQJDBCConnection.PRAGMAS).getContent());
			} catch (NullPointerException npe4) {
			}
			return conn;
		} else {
			return null;
		}
	}
}
