package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.util.XQueryException;

/**
 * A runnable event identified by an integer id.
 */
interface SAXEvent
{
    public void run() throws XQueryException;

    public int id();

    public String toString();
}
