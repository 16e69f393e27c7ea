/*
 * A JNDI ObjectFactory that rebuilds a DDXQDataSource from a Reference: the string in its
 * XQJConnection address is encoded as UTF-8 and passed to the data source as an input stream.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.util.XQueryException;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class DDXQDataSourceFactory implements ObjectFactory
{
    public Object getObjectInstance(Object o, Name name, javax.naming.Context context, Hashtable env) throws Exception
    {
        Reference ref = (Reference)o;

        // Returning null for any other class name tells JNDI this factory cannot build the object;
        // a missing XQJConnection address throws ME0025.
        if (!ref.getClassName().equals(DDXQDataSource.class.getName()))
            return null;

        RefAddr beanAddr = ref.get("XQJConnection");

        if (beanAddr != null)
        {
            String cnElem = (String)beanAddr.getContent();

            byte [] cnElemArray = cnElem.getBytes("UTF-8");
            ByteArrayInputStream cnElemStream = new ByteArrayInputStream(cnElemArray);

            return new DDXQDataSource(cnElemStream);
        }
        else throw new XQueryException("ME0025",MediatorMessage.Messages);
    }
}
