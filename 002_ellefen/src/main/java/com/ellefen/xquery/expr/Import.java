/*
 * Abstract base for import declarations, holding an optional namespace prefix, a required
 * string-literal target namespace and an optional list of location expressions. Subclasses inherit
 * construction through the setters, which report changes before assigning.
 */
package com.ellefen.xquery.expr;

abstract class Import extends Expression
{
  /**
   * Loads a class by name; a failure becomes a NoClassDefFoundError carrying the original
   * exception as its cause.
   */
  static Class class$ (String s) {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
  private String prefix;
  private Literal targetNamespace;
  private ExpressionList locations;
  
  /**
   * Creates an import with no prefix and no locations; only the target namespace is required.
   */
  public Import(Literal targetNamespace) {
    this(null, targetNamespace, null);
  }
  
  public Import(String prefix, Literal targetNamespace, ExpressionList locations) {
    this.setPrefix(prefix);
    this.setTargetNamespace(targetNamespace);
    this.setLocations(locations);
  }
  
  public String getPrefix() {
    return(prefix);
  }

  public boolean hasPrefix() {
    return(prefix != null);
  }

  public void setPrefix(String newPrefix) {
    prefix = newPrefix;
  }
  
  public Literal getTargetNamespace() {
    return targetNamespace;
  }

  public void setTargetNamespace(Literal newTargetNamespace) {
    // The target namespace must be a string literal; other literal kinds fail the assertion.
    assert newTargetNamespace != null && newTargetNamespace.isString();
    expressionPropertyChanged(targetNamespace, newTargetNamespace);
    targetNamespace = newTargetNamespace;
  }
  
  
  
  public ExpressionList getLocations() {
    return locations;
  }
  
  public boolean hasLocations() {
    // A null list and an empty list both count as having no locations.
    return locations != null && locations.size() > 0;
  }
  
  public void setLocations(ExpressionList newLocations) {
    // The list-specific change hook is used here, unlike the single-expression hook used for the
    // namespace.
    expressionListPropertyChanged(this.locations, newLocations);
    this.locations = newLocations;
  }
  
}
