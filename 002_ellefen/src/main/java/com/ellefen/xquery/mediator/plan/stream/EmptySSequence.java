/*
 * Immutable empty sequence shared through a single instance: its quantifier is 1 and nextItem
 * always returns null.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.util.XQueryException;

final class EmptySSequence extends AbstractSSequence {
  public final static EmptySSequence Instance = new EmptySSequence();
  
  public int getQuantifier() { return 1; }
  public SItem nextItem() throws XQueryException { return null; }
  
  private EmptySSequence() {}
}
