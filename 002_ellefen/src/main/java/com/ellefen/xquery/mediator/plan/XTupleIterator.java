package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

// XTupleIterator is an Iterator that is guaranteed to only return an XTuple
interface XTupleIterator
{
  /**
   * Both methods may throw XQueryException, and next returns an XTuple.
   */
  boolean hasNext() throws XQueryException;
  XTuple next() throws XQueryException;
}
