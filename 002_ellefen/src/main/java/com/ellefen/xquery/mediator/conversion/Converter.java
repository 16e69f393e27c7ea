package com.ellefen.xquery.mediator.conversion;

import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

/**
 * Converts one query result item, given either as a materialized Item or as a stream reader
 * positioned before the item, to a Java value.
 */
public interface Converter
{
    public Object convert(ObjectModelFactory factory, Item item) throws XQueryException;

    public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException;
}
