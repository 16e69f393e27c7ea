/*
 * Rebuilds a DDXQDataSource from a JNDI Reference. When the reference names that class, the string
 * stored under the XQJConnection address is encoded as UTF-8 and passed to the DDXQDataSource
 * constructor as a byte stream. Any other reference yields null.
 */
package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.util.XQueryException;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Object factory used for JNDI naming of DDXQDataSource instances.
 */
public class DDXQDataSourceFactory implements ObjectFactory {

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable<?, ?> environment) throws Exception {
		Reference ref = (Reference) obj;
		if (ref.getClassName().equals(DDXQDataSource.class.getName())) {
			try {
				byte[] stream = ((String) ref.get("XQJConnection")
						.getContent()).getBytes("UTF-8");
				ByteArrayInputStream bais = new ByteArrayInputStream(stream);
				return new DDXQDataSource(bais);
			} catch (NullPointerException npe) {
				// A missing XQJConnection address or a null content shows up as a
				// NullPointerException, which is reported as error ME0025 with the cause kept.
				throw new XQueryException("ME0025", MediatorMessage.Messages, npe);
			}
		} else {
			return null;
		}
	}
}
