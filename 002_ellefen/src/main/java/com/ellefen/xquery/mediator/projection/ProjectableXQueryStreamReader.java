package com.ellefen.xquery.mediator.projection;

import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

public interface ProjectableXQueryStreamReader extends XQueryStreamReader
{
  /**
   * Reports whether this reader supports skipElement().
   */
  boolean supportsSkipElement();
  
  void skipElement() throws XQueryException;
  
  void preserveNamespaces() throws XQueryException;
}
