/*
 * Groups closable resources so that one close call closes all of them in the order they were
 * added. It is itself a ClosableResource, so managers can nest.
 */
package com.ellefen.xquery.util;

import java.util.ArrayList;
import java.util.List;

public class ClosableResourceManager implements ClosableResource {
  /**
   * Created on the first add; null means nothing was ever registered.
   */
  private List closableResources;

  public ClosableResourceManager() {
  }

  public void addClosableResource(ClosableResource closableResource) {
    assert closableResource != null;

    if (closableResources == null) {
      closableResources = new ArrayList();
    }

    closableResources.add(closableResource);
  }

  public void close() throws XQueryException {
    if (closableResources == null) {
      return;
    }

    // Every resource is tried even after an earlier one fails; the first XQueryException is kept
    // and rethrown after the list is cleared, and later ones are dropped.
    XQueryException exception = null;
    int cc = closableResources.size();
    for (int ii = 0; ii < cc; ++ii) {
      try {
        ((ClosableResource)closableResources.get(ii)).close();
      }
      catch (XQueryException ex) {
        if (exception == null) {
          exception = ex;
        }
      }
    }
    closableResources.clear();

    if (exception != null) {
      throw exception;
    }
  }

  /**
   * Takes the given list itself as the backing store; nothing may be registered at the time of the
   * call.
   */
  protected void setClosableResources(List closableResources) {
    assert this.closableResources == null || this.closableResources.isEmpty();
    this.closableResources = closableResources;
  }
}
