package com.ellefen.xquery.xqj;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;

/**
 * Takes javax.xml.namespace.QName, not the engine's own QName type, as the option name.
 */
public interface ExtStaticContext
{

	/**
	 * Returns string value of a static context option. This allows to retrieve static context options, which
	 * cannot be retrieved using XQStaticContext interface.
	 * 
	 * @param name
	 * @throws XQException
	 */
	String getOption(QName name) throws XQException;
}
