package com.ellefen.xquery.stream;

import com.ellefen.xquery.util.XQueryException;

/**
 * Interface for classes that return SubXQueryStreamReader's.
 */
public interface SubXQueryStreamReaderProducer 
{
    /**
     * Each returned reader covers a single subtree, as SubXQueryStreamReader does.
     */
    XQueryStreamReader getNextSubXQueryStreamReader() 
    throws XQueryException;
}
