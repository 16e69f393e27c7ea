/*
 * JNDI object factory that rebuilds a DDXQDataSource from a Reference whose XQJConnection address
 * holds the connection settings as a string.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.util.XQueryException;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Internal class.
 * @exclude
 */
public class DDXQDataSourceFactory implements ObjectFactory
{

	/* (non-Javadoc)
	 * @see javax.naming.spi.ObjectFactory#getObjectInstance(java.lang.Object, javax.naming.Name, javax.naming.Context, java.util.Hashtable)
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable<?, ?> environment) throws Exception
	{
		
		// Make sure the factory is being used for the correct object.
		Reference ref = (Reference) obj;
		// Returning null for a reference to any other class follows the ObjectFactory contract and
		// lets JNDI try other factories.
		if (!ref.getClassName().equals(DDXQDataSourceFactory.classForName("com.ellefen.xquery3.xqj.DDXQDataSource").getName())) return null;

		ByteArrayInputStream is = null;
		
		RefAddr idRef = ref.get("XQJConnection");
		if (idRef != null)
		{
			// The address content is cast to String, encoded as UTF-8 bytes, and the data source
			// reads its settings from that byte stream.
			byte[] connInfo = ((String)idRef.getContent()).getBytes("UTF-8");
			is = new ByteArrayInputStream(connInfo);
			
			return new DDXQDataSource(is);
		}
		else
		{
			// The reference carries no connection data
			throw new XQueryException("ME0025", MediatorMessage.Messages);
		}		
	}
	
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, with the original exception as its
     * cause.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException x)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
        }
    }
}
