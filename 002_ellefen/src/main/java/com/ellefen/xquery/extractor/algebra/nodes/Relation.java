/*
 * Declares what a relation node offers: its visible table instances and lookups of its attributes.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import java.util.List;
import java.util.Set;

public interface Relation 
{
  public Set visibleTableInstances();
  public Expression getFirstAttribute();
  public Expression getAttribute(String attributeName);    
  public List getAllAttributes();
}
