package com.ellefen.xquery;

import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.Map;

/**
 * An interface for namespace contexts
 */
public interface NamespaceContext {

  //---------------------------------------------------------------------------
  // iterface
  //---------------------------------------------------------------------------

  /**
   * Restore all default namespaces.
   */
  public void restoreDefaults();

  /**
   * Begin a new namespace scope.
   */
  public void beginNamespaceScope();

  /**
   * End the current namespace scope.
   */
  public void endNamespaceScope();


  /**
   * Returns true if the current namespace scope has any explicitly
   * declared namespaces.
   * 
   * @return true if the current namespace scope has any explicitly
   * declared namespaces
   */
  public boolean hasDeclaredNamespaces();

  /**
   * Add a namespace to the current namespace scope.
   * @param scope scope of the declaration
   * @param prefix namespace prefix
   * @param uri namespace URI
   */
  public void addNamespace(int scope, String prefix, String uri) throws XQueryException;

  /**
   * Change the scope of the namespace declared for prefix.
   * @param prefix namespace prefix
   * @param scope new scope of the declaration
   */
  public void setNamespaceScope(String prefix, int scope);

  /**
   * Removes the binding of prefix from the current scope only. A binding inherited from an
   * enclosing scope is visible again once this scope ends.
   */
  public void removeNamespace(String prefix) throws XQueryException;

  /**
   * Get namespace URI of a prefix.  Prefix must not be null.
   * @param prefix namespace prefix
   * @return namespace URI, or null if prefix is undeclared
   */
  public String getNamespaceURI(String prefix);

  /**
   * Get namespace URI and scope of a prefix.  Prefix must not be null.
   * @param prefix namespace prefix
   * @return namespace declaration, or null if prefix is undeclared
   */
  public NamespaceDeclaration getNamespaceDeclaration(String prefix);

  /**
   * Returns prefixes of namespaces that are in scope.
   * @return an Iterator over all prefixes in scope
   */
  public Iterator getNamespacePrefixes();

  /**
   * True if prefix has a binding in the current scope, whether it was declared there or inherited
   * from an enclosing scope.
   */
  public boolean isInScopePrefix(String prefix);

  /**
   * Returns namespaces in scope.
   * @return a Map in which keys are namespace prefixes (Strings), and
   * values are namespace declarations
   */
  public Map getInScopeNamespaces();

  /**
   * Returns namespaces in scope.
   * @param withXQueryPredefinedPrefixes if true, include the XQuery
   * predefined prefixes, otherwise, exclude these.
   * @return a Map in which keys are namespace prefixes (Strings), and
   * values are namespace declarations
   */
  public Map getInScopeNamespaces(boolean withXQueryPredefinedPrefixes);

  /**
   * Returns namespaces in scope.
   * @param withXQueryPredefinedPrefixes if true, include the predefined
   * prefixes, otherwise, exclude these.
   * @param withReservedNamespacePrefixes if true, include the reserved
   * prefixes, otherwise, exclude these.
   * @return a Map in which keys are namespace prefixes (Strings), and
   * values are namespace declarations
   */
  public Map getInScopeNamespaces(boolean withXQueryPredefinedPrefixes, boolean withReservedNamespacePrefixes);

  /**
   * Returns namespaces in scope.
   * @param withXQueryPredefinedPrefixes if true, include the XQuery
   * predefined prefixes, otherwise, exclude these.
   * @param withDataDirectPredefinedPrefixes if true, include the DataDirect
   * predefined prefixes, otherwise exclude these.
   * @param withReservedNamespacePrefixes if true, include the reserved
   * prefixes, otherwise exclude these.
   * @return a Map in which keys are namespace prefixes (Strings), and
   * values are namespace declarations
   */
  public Map getInScopeNamespaces(boolean withXQueryPredefinedPrefixes,
				  boolean withDataDirectPredefinedPrefixes,
				  boolean withReservedNamespacePrefixes);

  /**
   * Get default namespace URI for elements.
   * @return default namespace URL, or null if not bound
   */
  public String getDefaultElementTypeNamespace();

  /**
   * Get default namespace URI and scope for elements.
   * @return default namespace URI and scope, or null if not bound
   */
  public NamespaceDeclaration getDefaultElementTypeNamespaceDeclaration();

  /**
   * Set the default namespace for elements to the specific URI.
   * @param scope scope of the declaration
   * @param uri The URI of the namespace, or null
   */
  public void setDefaultElementTypeNamespace(int scope, String uri);

  /**
   * Changes only the scope of the current default element namespace and keeps its URI. The
   * implementation asserts that one is bound.
   */
  public void setDefaultElementTypeNamespaceScope(int scope);

  /**
   * Get default namespace URI for functions.
   * @return default namespace URL, or null if not bound
   */
  public String getDefaultFunctionNamespace();

  /**
   * Get default namespace URI and scope for functions.
   * @return default namespace URI and scope, or null if not bound
   */
  public NamespaceDeclaration getDefaultFunctionNamespaceDeclaration();

  /**
   * Set the default namespace for functions to the specific URI.
   * @param scope scope of the declaration
   * @param uri The URI of the namespace, or null
   */
  public void setDefaultFunctionNamespace(int scope, String uri);

  /**
   * Changes only the scope of the default function namespace declaration.
   */
  public void setDefaultFunctionNamespaceScope(int scope);

 //---------------------------------------------------------------------------
 // nested classes
  //---------------------------------------------------------------------------

  public final static class NamespaceDeclaration{
    public final int scope;
    public final String prefix;
    public final String uri;
    
    public NamespaceDeclaration(int scope, String prefix, String uri) {
      // This is checked only when assertions are enabled. Otherwise an out-of-range scope is
      // stored and scopeAsString reports "UNKNOWN".
      assert scope == LOCAL || scope == PARENT || scope == GLOBAL;
      this.scope = scope;
      this.prefix = prefix;
      this.uri = uri;
    }

    public final boolean isLocal() {
      return this.scope == LOCAL;
    }

    public final boolean isParent() {
      return this.scope == PARENT;
    }

    public final boolean isGlobal() {
      return this.scope == GLOBAL;
    }

    public final String scopeAsString() {
      switch (this.scope) {
      case LOCAL:
	return "LOCAL";
      case PARENT:
	return "PARENT";
      case GLOBAL:
	return "GLOBAL";
      default:
	// Unreachable while the constructor's assertion holds.
	assert false;
	return "UNKNOWN";
      }
    }

    public String toString() {
      return "("+this.scopeAsString()+","+prefix+","+uri+")";
    }

    /**
     * LOCAL means declared in the current scope. PARENT means inherited from an enclosing scope,
     * because NamespaceContextImpl.beginNamespaceScope turns LOCAL into PARENT. GLOBAL is never
     * altered when scopes change.
     */
    public static final int LOCAL = 0;
    public static final int PARENT = 1;
    public static final int GLOBAL = 2;
  }

  /**
   * Shared context that does nothing. Scope changes and declarations are silently ignored. Every
   * query throws UnsupportedOperationException, so use it only where namespaces are never read.
   */
  public final static NamespaceContext NoopNamespaceContext = new NamespaceContext() {

    public void restoreDefaults() { }

    public void beginNamespaceScope() { }

    public void endNamespaceScope() { }

    public void addNamespace(int scope, String prefix, String uri) throws XQueryException { }

    public void setNamespaceScope(String prefix, int scope) { }

    public void removeNamespace(String prefix) throws XQueryException { }

    public String getNamespaceURI(String prefix) {
      throw new UnsupportedOperationException();
    }

    public NamespaceDeclaration getNamespaceDeclaration(String prefix) {
      throw new UnsupportedOperationException();
    }

    public boolean hasDeclaredNamespaces() {
      throw new UnsupportedOperationException();
    }

    public Iterator getNamespacePrefixes() {
      throw new UnsupportedOperationException();
    }

    public Map getInScopeNamespaces() {
      throw new UnsupportedOperationException();
    }

    public Map getInScopeNamespaces(boolean withXQueryPredefinedPrefixes,
				    boolean withDataDirectPredefinedPrefixes, 
				    boolean withReservedNamespacePrefixes) {
      throw new UnsupportedOperationException();
    }

    public Map getInScopeNamespaces(boolean withXQueryPredefinedPrefixes, boolean withReservedNamespacePrefixes) {
      throw new UnsupportedOperationException();
    }

    public Map getInScopeNamespaces(boolean withXQueryPredefinedPrefixes) {
      throw new UnsupportedOperationException();
    }

    public boolean isInScopePrefix(String prefix) {
      throw new UnsupportedOperationException();
    }

    public String getDefaultElementTypeNamespace()  {
      throw new UnsupportedOperationException();
    }

    public NamespaceDeclaration getDefaultElementTypeNamespaceDeclaration() {
      throw new UnsupportedOperationException();
    }

    public void setDefaultElementTypeNamespace(int scope, String uri) { }

    public void setDefaultElementTypeNamespaceScope(int scope) { }

    public String getDefaultFunctionNamespace() {
      throw new UnsupportedOperationException();
    }

    public NamespaceDeclaration getDefaultFunctionNamespaceDeclaration() {
      throw new UnsupportedOperationException();
    }

    public void setDefaultFunctionNamespace(int scope, String uri) { }

    public void setDefaultFunctionNamespaceScope(int scope) { }

  };

}
