package com.ellefen.xquery.mediator.algebra;

import java.util.HashMap;
import java.util.Map;

/**
 * Counters gathered from a plan. The fields are public and are updated directly by whoever
 * collects them.
 */
public class Statistics
{
  
  // data
  public int nrOfDoc;   // total nr of Doc calls, that are counted by the visitor
  public int nrOfDocByVar;
  public int nrOfDirByVar = 0;
  public int nrOfDefDir = 0;
  public int nrOfDir = 0;
  public Map docToCounterMapping;  //count Doc nodes with same const. value together
  public Map dirToCounterMapping;
  public int nrOfEJFNodeType;
  public int nrOfHttp;

  public Statistics ()
  {
    nrOfDoc        = 0;
    nrOfDocByVar   = 0;
    nrOfEJFNodeType = 0;
    nrOfHttp = 0;
    docToCounterMapping = new HashMap ();
    dirToCounterMapping = new HashMap ();
  }
  
  public int getNrOfDocCalledOnce ()
  {
    int result;
    
    assert(docToCounterMapping != null);
    result = 0;
    
    // An empty map gives 0 without consulting Counter.
    if (!docToCounterMapping.isEmpty())result = Counter.getNrOfKeyWithCounterOne (docToCounterMapping);
    return result;
  }
  
}
