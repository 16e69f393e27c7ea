package com.ellefen.xquery.mediator.plan.stream;

/**
 * Base for streamed sequences. Subclasses only have to supply nextItem().
 */
abstract class AbstractSSequence implements SSequence {
  // Public methods


  public int getQuantifier() {
    return 3;  // to be overridden by singleton and empty
  }

  /**
   * Null means the value is not known to be a single item, so callers fall back to iterate().
   */
  public SItem trySingleton() {
    return null;
  }

  /**
   * The sequence is its own iterator, so nextItem() calls on the result consume this object.
   */
  public final SSequence iterate() { return this; }
}
