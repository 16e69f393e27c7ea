package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.conversion.Converter;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

/**
 * The accessors read the current item, the one the last successful next() moved to; next() returns
 * false once the results are exhausted.
 */
public interface PlanIterator
{
    //Close the iterator
    public void close() throws XQueryException;

    //Returns the iterator as a stream reader
    public XQueryStreamReader getAsXQueryStreamReader() throws XQueryException;

    //Advance the iterator
    public boolean next() throws XQueryException;

    //Uses the converter to extract the value of the current item
    public Object getItem(Converter converter) throws XQueryException;

    //Return the XDM node kind for this node
    public int getItemKind() throws XQueryException;

    //Return the built in atomic type code.
    public int getBuiltInAtomicType() throws XQueryException;

    //Return the Qname name of the node
    public Object getName() throws XQueryException;
}
