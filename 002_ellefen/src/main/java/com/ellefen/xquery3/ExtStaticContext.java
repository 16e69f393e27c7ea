package com.ellefen.xquery3;

import javax.xml.namespace.QName;

/**
 * Gives access to the options declared in a static context.
 */
public interface ExtStaticContext
{
    String getOption(QName name) throws XQException;
}
