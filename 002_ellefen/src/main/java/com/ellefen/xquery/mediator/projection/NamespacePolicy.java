package com.ellefen.xquery.mediator.projection;

/**
 * Namespace declaration policy for internal stream readers (e.g.
 * <code>FilteredXQueryStreamReader</code>) that must preserve the projection-specific requirements
 * about namespace declarations.
 */
public final class NamespacePolicy
{
  /**
   * If <code>true</code>, preserve the namespace declaration contained in the projected nodes.
   * If <code>false</code>, drop namespace declarations in projected nodes.
   */
  public boolean preserveProjectedNodes;

  /**
   * If <code>true</code>, preserve the namespace declaration contained in non-projected nodes
   * (under projected elements).
   * If <code>false</code>, drop namespace declarations in non-projected nodes.
   */
  public boolean preserveNonProjectedNodes;


  /**
   * Create a default policy, that is <code>preserveProjectedNodes=false</code> and
   * <code>preserveNonProjectedNodes=false</code>
   */
  public NamespacePolicy()
  {
    // Both flags start false, so a default policy drops every namespace declaration, whether the
    // node is projected or not.
    this(false, false);
  }

  /**
   * Create a policy.
   * @param preserveProjectedNodes see field documentation
   * @param preserveNonProjectedNodes see field documentation
   */
  public NamespacePolicy(boolean preserveProjectedNodes, boolean preserveNonProjectedNodes)
  {
    // The fields stay public and non-final, so a policy can still be changed after it is built.
    this.preserveProjectedNodes = preserveProjectedNodes;
    this.preserveNonProjectedNodes = preserveNonProjectedNodes;
  }
}
