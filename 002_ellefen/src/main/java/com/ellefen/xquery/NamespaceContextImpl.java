package com.ellefen.xquery;

import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An implementation class for NamespaceContext
 */
public class NamespaceContextImpl implements NamespaceContext {

  //---------------------------------------------------------------------------
  // data
  //---------------------------------------------------------------------------

  /**
   * A stack of maps, one per namespace scope.
   * <p>Keys are namespace prefixes.</p>
   * <p>Values are namespace declarations (prefix, URI and scope).</p>
   */
  private UnsynchronizedStack inScopeNamespaces;

  /**
   * Namespace URI in scope for elements; a stack of NamespaceDeclaration
   */
  private UnsynchronizedStack inScopeDefaultElementTypeNamespace;

  /**
   * Namespace URI in scope for functions.  Note that this is not stored on
   * a stack because the default function namespace is always in global scope.
   */
  private NamespaceDeclaration defaultFunctionNamespace;

  /**
   * A stack of booleans signaling if an enclosing namespace scope has any
   * explicitly declared namespaces.
   */
  private UnsynchronizedStack inScopeHasDeclaredNamespaces;

  /**
   * This flag keeps track of if the current namespace scope has any
   * explicitly declared namespaces.
   */
  private boolean hasDeclaredNamespaces;

  //---------------------------------------------------------------------------
  // ctor
  //---------------------------------------------------------------------------

  /** 
   * Create a new NamespaceContextImpl set to default namespace
   * settings.
   */
  public NamespaceContextImpl() {
    // All three stacks must exist before restoreDefaults, which clears them and pushes onto them.
    this.inScopeNamespaces = new UnsynchronizedStack();
    this.inScopeDefaultElementTypeNamespace = new UnsynchronizedStack();
    this.inScopeHasDeclaredNamespaces = new UnsynchronizedStack();
    // After this the prefix map of the base scope is empty and the default element namespace is
    // null. Peek therefore always has an entry at the base scope. Nothing predefined is bound
    // here.
    restoreDefaults();
  }

  /** 
   * Create a new NamespaceContextImpl set to default
   * namespace settings; restores them again if withDefaults is true.
   */
  protected NamespaceContextImpl(boolean withDefaults) {
    // this() has already restored the defaults, so withDefaults true resets the same state again.
    this();

    if (withDefaults)
      this.restoreDefaults();
  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  // implements NamespaceContext
  //---------------------------------------------------------------------------

  //---------------------------------------------------------------------------

  /**
   * Restore all default namespaces.
   */
  public void restoreDefaults() {
    // A fresh map every time, because this map becomes the base scope and addNamespace writes into
    // it.
    this.restoreDefaults(null, null, new HashMap());
  }

  /**
   * Restore all default namespaces from another namespace context.
   */
  public void restoreDefaults(NamespaceContext inScopeNamespaces) {
    // The prefix bindings and default element namespace of the other context become the base scope
    // here. The default function namespace is reset to null, not copied.
    assert(inScopeNamespaces != null);
    // ------------------------------------------------------------
    // The namespace with the null prefix in inScopeNamespaces actually
    // denotes the default element namespace, which is supposed to be
    // stored separate from namespace prefixes, so we clean this up
    // below.
    // ------------------------------------------------------------
    Map inScopePrefixes = inScopeNamespaces.getInScopeNamespaces(false, false, false);
    // With all flags false, predefined and reserved prefixes still bound to their standard URIs
    // are left out. The null key still carries the default element namespace, so it is taken out
    // here to satisfy the no-null-key assertion below.
    NamespaceDeclaration defaultEnameNamespace = (NamespaceDeclaration)inScopePrefixes.remove(null);
    this.restoreDefaults(defaultEnameNamespace, null, inScopePrefixes);
  }

  /**
   * Restore all default namespaces for elements and functions.
   * @param defaultElementTypeNamespace the default namespace of
   * elements, or null if none
   * @param defaultFunctionNamespace the default namespace of
   * functions, or null if none
   * @param namespaces a Map of namespace declarations by prefix
   */
  protected void restoreDefaults(NamespaceDeclaration defaultElementTypeNamespace,
				 NamespaceDeclaration defaultFunctionNamespace, 
				 Map namespaces) {

    // Callers must pass a map keyed by non-null prefixes. The default element namespace travels
    // separately in defaultElementTypeNamespace.
    assert(namespaces != null);
    assert(!namespaces.containsKey(null));

    this.inScopeNamespaces.clear();
    // Invariant from here on: the prefix stack and the default element stack each hold one entry
    // per open scope plus the base. The flag stack holds one entry fewer.
    this.inScopeNamespaces.push(namespaces);

    this.inScopeDefaultElementTypeNamespace.clear();
    this.inScopeDefaultElementTypeNamespace.push(defaultElementTypeNamespace);

    this.defaultFunctionNamespace = defaultFunctionNamespace;

    this.inScopeHasDeclaredNamespaces.clear();
    // With the flag stack empty, an endNamespaceScope without a matching beginNamespaceScope has
    // no saved flag to pop.
    this.hasDeclaredNamespaces = false;
  }

  //---------------------------------------------------------------------------

  /**
   * Begin a new namespace scope; local namespaces of the previous
   * scope become parent scoped.
   */
  public void beginNamespaceScope() {
    // Each scope gets its own copy of the enclosing map. Declarations, removals and scope changes
    // made inside it disappear at endNamespaceScope.
    final int PARENT_SCOPE = NamespaceDeclaration.PARENT;

    // ------------------------------------------------------------
    // copy the current guy
    // ------------------------------------------------------------
    Map currentNamespaces = new HashMap((Map)this.inScopeNamespaces.peek());
    // ------------------------------------------------------------
    // Local declarations become parent scoped in the new scope;
    // other scopes do not change.
    // ------------------------------------------------------------
    Iterator mapEntries = currentNamespaces.entrySet().iterator();
    // For example, "p" bound LOCAL outside becomes PARENT inside. The enclosing map still holds it
    // as LOCAL and shows it again after endNamespaceScope.
    while (mapEntries.hasNext()) {
      Map.Entry mapEntry = (Map.Entry)mapEntries.next();
      NamespaceDeclaration namespaceDecl = (NamespaceDeclaration)mapEntry.getValue();
      final int newScope = namespaceDecl.scope == NamespaceDeclaration.LOCAL ?
	PARENT_SCOPE : namespaceDecl.scope;
      // setValue on an entry is not a structural change, so it is allowed while iterating this
      // HashMap. Declarations are immutable, so a new one replaces the old.
      mapEntry.setValue(new NamespaceDeclaration(newScope,
						 namespaceDecl.prefix,
						 namespaceDecl.uri));
    }
    // ------------------------------------------------------------
    // put it in the stack
    // ------------------------------------------------------------
    this.inScopeNamespaces.push(currentNamespaces);

    // ------------------------------------------------------------
    // do the default element namespace
    // ------------------------------------------------------------
    NamespaceDeclaration currentDefaultElementTypeNamespace = this.getDefaultElementTypeNamespaceDeclaration();
    // An unbound (null) default element namespace stays null in the new scope.
    if (currentDefaultElementTypeNamespace != null) {
      final int newScope = currentDefaultElementTypeNamespace.scope == NamespaceDeclaration.LOCAL ?
	PARENT_SCOPE : currentDefaultElementTypeNamespace.scope;
      currentDefaultElementTypeNamespace = new NamespaceDeclaration(newScope,
								    currentDefaultElementTypeNamespace.prefix,
								    currentDefaultElementTypeNamespace.uri);
    }
    // This is pushed even when null, so this stack stays as deep as the prefix stack. The flag is
    // then saved for endNamespaceScope to restore. The new scope keeps the current flag value
    // until a declaration sets it.
    this.inScopeDefaultElementTypeNamespace.push(currentDefaultElementTypeNamespace);

    // ------------------------------------------------------------
    // the default function namespace is always global, so we never
    // mess with it here.
    // ------------------------------------------------------------

    // ------------------------------------------------------------
    // save the current has declared namespaces flag on the stack
    // ------------------------------------------------------------
    this.inScopeHasDeclaredNamespaces.pushBoolean(this.hasDeclaredNamespaces);
  }

  /**
   * End the current namespace scope; the namespaces of the previous
   * scope are restored.
   */
  public void endNamespaceScope() {
    // Must match an earlier beginNamespaceScope. It pops all three stacks together so their depths
    // stay in step.
    this.inScopeNamespaces.pop();
    this.inScopeDefaultElementTypeNamespace.pop();
    this.hasDeclaredNamespaces = this.inScopeHasDeclaredNamespaces.popBoolean();
  }

  public boolean hasDeclaredNamespaces() {
    return this.hasDeclaredNamespaces;
  }

  //---------------------------------------------------------------------------

  /**
   * Add a namespace to the current namespace scope.  The namespace
   * shadows any previous name space assigned to prefix.
   * @param scope scope of the declaration
   * @param prefix namespace prefix
   * @param uri namespace URI
   */
  public void addNamespace(int scope, String prefix, String uri) throws XQueryException {
    // The declaration's constructor asserts that scope is LOCAL, PARENT or GLOBAL.
    this.addNamespace(new NamespaceDeclaration(scope, prefix, uri));
  }

  /**
   * Add a namespace to the current namespace scope.  The namespace
   * shadows any previous name space assigned to prefix.
   * @param namespaceDecl A namespace declaration, which must include
   * both prefix and uri
   */
  public final void addNamespace(NamespaceDeclaration namespaceDecl) {
    // A null prefix is not accepted here. The default element namespace goes through
    // setDefaultElementTypeNamespace instead.
    assert(namespaceDecl != null);
    assert(namespaceDecl.prefix != null);
    assert(namespaceDecl.uri != null);
    Map decl = (Map) this.inScopeNamespaces.peek();
    // Replaces any binding of the prefix in the current scope only. Enclosing scopes hold their
    // own maps.
    decl.put(namespaceDecl.prefix, namespaceDecl);
    this.hasDeclaredNamespaces = true;
  }
  
  /**
  * Sets a namespace scope
  * @param prefix namespace prefix
  * @param scope NamespaceDeclaration scope
  */
  public void setNamespaceScope(String prefix, int scope) {
  	// Looks up the binding visible now, possibly inherited, and re-adds it in the current scope
  	// with the new scope. This also sets hasDeclaredNamespaces even though the URI is unchanged.
  	NamespaceDeclaration ns = getNamespaceDeclaration(prefix);
  	assert(ns!=null);
  	addNamespace(new NamespaceDeclaration(scope,ns.prefix,ns.uri));
  }

  /**
   * Removes the mapping of prefix from the current namespace scope.
   * @param prefix namespace prefix
   */
  public void removeNamespace(String prefix) throws XQueryException {
  	assert(prefix!=null);
  	// Only the current scope's map is touched, and hasDeclaredNamespaces is left as it is.
  	Map decl = (Map) this.inScopeNamespaces.peek();
    decl.remove(prefix);
  }
  
  

  //---------------------------------------------------------------------------

  /**
   * Get namespace URI of a prefix.  Prefix must not be null.
   * @param prefix namespace prefix
   * @return namespace URI, or null if prefix is undeclared
   */
  public String getNamespaceURI(String prefix) {
    // The prefix map never holds a null key. The default element namespace is read through
    // getDefaultElementTypeNamespace.
    assert(prefix != null);

    NamespaceDeclaration result =
      (NamespaceDeclaration) ((Map) this.inScopeNamespaces.peek()).get(prefix);

    return result == null ? null : result.uri;
  }

  /**
   * Get namespace URI and scope of a prefix.  Prefix must not be null.
   * @param prefix namespace prefix
   * @return namespace declaration, or null if prefix is undeclared
   */
  public NamespaceDeclaration getNamespaceDeclaration(String prefix) {
    assert(prefix != null);
    return (NamespaceDeclaration) ((Map) this.inScopeNamespaces.peek()).get(prefix);
  }

  /**
   * Returns prefixes of namespaces that are in scope.
   * @return an Iterator over all prefixes in scope
   */
  public Iterator getNamespacePrefixes() {
    // Iterates the live key set of the current scope, including predefined and reserved prefixes.
    // Do not change the context while this iterator is in use.
    return ((Map) this.inScopeNamespaces.peek()).keySet().iterator();
  }

  /**
   * Returns true if prefix is declared in the current namespace scope.
   */
  public boolean isInScopePrefix(String prefix) {
    assert(prefix != null);
    
    return ((Map)this.inScopeNamespaces.peek()).containsKey(prefix);
  }
  
  //---------------------------------------------------------------------------

  /**
   * Get default namespace URI for elements.
   * @return default namespace URL, or null if not bound
   */
  public String getDefaultElementTypeNamespace() {
    // A null entry on the stack means no default element namespace is bound.
    NamespaceDeclaration result = (NamespaceDeclaration)
      this.inScopeDefaultElementTypeNamespace.peek();
    // ------------------------------------------------------------
    // This one can return null.
    // ------------------------------------------------------------
    return result == null ? null : result.uri;
  }

  /**
   * Get default namespace URI and scope for elements.
   * @return default namespace URI and scope, or null if not bound
   */
  public NamespaceDeclaration getDefaultElementTypeNamespaceDeclaration() {
    return (NamespaceDeclaration)
      this.inScopeDefaultElementTypeNamespace.peek();
  }

  /**
   * Set the default namespace for elements to the specific URI.
   * @param scope scope of the declaration
   * @param uri The URI of the namespace, or null
   */
  public void setDefaultElementTypeNamespace(int scope, String uri) {
    // The null prefix marks this declaration as the default namespace rather than a prefix
    // binding.
    this.setDefaultElementTypeNamespace(new NamespaceDeclaration(scope, null, uri));
  }

  public final void setDefaultElementTypeNamespaceScope(int scope) {
    NamespaceDeclaration defaultElementTypeNamespace = getDefaultElementTypeNamespaceDeclaration();
    assert(defaultElementTypeNamespace != null);
    // Keeps the URI and replaces only the scope.
    this.setDefaultElementTypeNamespace(new NamespaceDeclaration(scope, defaultElementTypeNamespace.prefix, defaultElementTypeNamespace.uri));
  }

  /**
   * Set the default namespace for elements in the current scope.
   * @param namespaceDecl The declaration of the namespace, which must
   * have no prefix
   */
  public final void setDefaultElementTypeNamespace(NamespaceDeclaration namespaceDecl) {
    assert(namespaceDecl != null);
    assert(namespaceDecl.prefix == null);
    // Replaces the top entry rather than pushing, so this stack stays as deep as the prefix stack.
    // The enclosing scope's default comes back at endNamespaceScope.
    this.inScopeDefaultElementTypeNamespace.pop();
    this.inScopeDefaultElementTypeNamespace.push(namespaceDecl);
    this.hasDeclaredNamespaces = true;
  }

  //---------------------------------------------------------------------------

  /**
   * Get default namespace URI for functions.
   * @return default namespace URL, or null if not bound
   */
  public String getDefaultFunctionNamespace() {
    return this.defaultFunctionNamespace == null ?
      null : defaultFunctionNamespace.uri;
  }

  /**
   * Get default namespace URI and scope for functions.
   * @return default namespace URI and scope, or null if not bound
   */
  public NamespaceDeclaration getDefaultFunctionNamespaceDeclaration() {
    return this.defaultFunctionNamespace;
  }

  /**
   * Set the default namespace for functions to the specific URI.
   * @param scope scope of the declaration
   * @param uri The URI of the namespace, or null
   */
  public void setDefaultFunctionNamespace(int scope, String uri) {
    this.setDefaultFunctionNamespace(new NamespaceDeclaration(scope, null, uri));
  }

  public final void setDefaultFunctionNamespaceScope(int scope) {
    NamespaceDeclaration defaultFunctionNamespace = getDefaultFunctionNamespaceDeclaration();
    assert(defaultFunctionNamespace != null);
    this.setDefaultFunctionNamespace(new NamespaceDeclaration(scope, defaultFunctionNamespace.prefix, defaultFunctionNamespace.uri));
  }

  /**
   * Set the default namespace for functions.
   * @param namespaceDecl The declaration of the namespace, which must
   * be global and have no prefix
   */
  public final void setDefaultFunctionNamespace(NamespaceDeclaration namespaceDecl) {
    assert(namespaceDecl != null);
    // This is one field, not a stack, so the declaration must be GLOBAL. A change made inside a
    // scope lasts past endNamespaceScope.
    assert(namespaceDecl.isGlobal());
    assert(namespaceDecl.prefix == null);
    this.defaultFunctionNamespace = namespaceDecl;
    this.hasDeclaredNamespaces = true;
  }

  //---------------------------------------------------------------------------

  /**
   * @return the current namespaces as a Map; see the 
   * decription of the inScopeNamespaces field.
   */
  protected Map getCurrentNamespaces() {
    return (Map)this.inScopeNamespaces.peek();
  }

  /**
   * Returns namespaces in scope.  This method is synonymous with
   * getInScopeNamespaces(false,false).
   * @return a Map in which keys are namespace prefixes (Strings), and
   * values are namespace declarations; the null key maps to the
   * default element namespace declaration
   */
  public Map getInScopeNamespaces() {
    // Same as getInScopeNamespaces(false, false, false).
    return getInScopeNamespaces(false, false);
  }

  /**
   * Returns namespaces in scope.  This method is synonymous with
   * getInScopeNamespaces(withXQueryPredefinedPrefixes, false).
   * @param withXQueryPredefinedPrefixes if true, include the predefined
   * prefixes, otherwise, exclude these.
   * @return a Map in which keys are namespace prefixes (Strings), and
   * values are namespace declarations
   */
  public Map getInScopeNamespaces(boolean withXQueryPredefinedPrefixes) {
    return getInScopeNamespaces(withXQueryPredefinedPrefixes, false);
  }

  /**
   * Returns namespaces in scope.
   * @param withXQueryPredefinedPrefixes if true, include both XQuery and
   * DataDirect predefined prefixes, otherwise, exclude these.
   * @param withReservedNamespacePrefixes if true, include the reserved
   * prefixes, otherwise exclude these.  This method includes the null binding. 
   * @return a Map in which keys are namespace prefixes (Strings), and
   * values are namespace declarations
   */
  public Map getInScopeNamespaces(boolean withXQueryPredefinedPrefixes, boolean withReservedNamespacePrefixes) {
    // One flag drives both predefined sets. For example, (true, false) becomes (true, true,
    // false).
    return getInScopeNamespaces(withXQueryPredefinedPrefixes, withXQueryPredefinedPrefixes, withReservedNamespacePrefixes);
  }

  /**
   * Returns namespaces in scope.
   * @param withXQueryPredefinedPrefixes if true, include the XQuery
   * predefined prefixes, otherwise, exclude these.
   * @param withDataDirectPredefinedPrefixes if true, include the DataDirect
   * predefined prefixes, otherwise exclude these.
   * @param withReservedNamespacePrefixes if true, include the reserved
   * prefixes, otherwise exclude these.  This method includes the null binding.  
   * @return a Map in which keys are namespace prefixes (Strings), and
   * values are namespace declarations.
   */
  public Map getInScopeNamespaces(boolean withXQueryPredefinedPrefixes, boolean withDataDirectPredefinedPrefixes,
				  boolean withReservedNamespacePrefixes) {

    // The result is a new map, so callers may change it without affecting this context. Its values
    // are the shared immutable declarations.
    Map currentNamespaces = getCurrentNamespaces();
    Map inScopeNamespaces = new HashMap();

    Iterator prefixes = getNamespacePrefixes(withXQueryPredefinedPrefixes,
					     withDataDirectPredefinedPrefixes,
					     withReservedNamespacePrefixes);
    while (prefixes.hasNext()) {
      Object prefix = prefixes.next();
      Object namespaceDecl = currentNamespaces.get(prefix);
      inScopeNamespaces.put(prefix, namespaceDecl);
    }

    // addNamespace and restoreDefaults keep null out of the prefix map, so the null key is free
    // for the default element namespace.
    assert(!inScopeNamespaces.containsKey(null));
    // The value is null when no default element namespace is bound, but the key is always present.
    inScopeNamespaces.put(null, this.inScopeDefaultElementTypeNamespace.peek());

    return inScopeNamespaces;
  }

  //---------------------------------------------------------------------------

  /**
   * Returns prefixes of namespaces that are in scope, including the
   * reserved prefixes.
   * @param withXQueryPredefinedPrefixes if true, include both XQuery and
   * DataDirect predefined prefixes, otherwise, exclude these.
   * @return an Iterator over the selected prefixes in scope
   */
  public Iterator getNamespacePrefixes(boolean withXQueryPredefinedPrefixes) {
    // Reserved prefixes are always included by this overload.
    return getNamespacePrefixes(withXQueryPredefinedPrefixes, withXQueryPredefinedPrefixes, true);
  }

  /**
   * Returns prefixes of namespaces that are in scope.
   * @param withXQueryPredefinedPrefixes if true, include both XQuery and
   * DataDirect predefined prefixes, otherwise, exclude these.
   * @param withReservedNamespacePrefixes if true, include the reserved prefixes
   * @return an Iterator over the selected prefixes in scope
   */
  public Iterator getNamespacePrefixes(boolean withXQueryPredefinedPrefixes, boolean withReservedNamespacePrefixes) {
    return getNamespacePrefixes(withXQueryPredefinedPrefixes, withXQueryPredefinedPrefixes, withReservedNamespacePrefixes);
  }

  /**
   * Returns prefixes of namespaces that are in scope.
   * @param withXQueryPredefinedPrefixes if true, include the XQuery
   * predefined prefixes, otherwise, exclude these.
   * @param withDataDirectPredefinedPrefixes if true, include the DataDirect
   * predefined prefixes, otherwise, exclude these.
   * @param withReservedNamespacePrefixes if true, include the reserved prefixes
   * @return an Iterator over the selected prefixes in scope
   */
  public Iterator getNamespacePrefixes(boolean withXQueryPredefinedPrefixes, boolean withDataDirectPredefinedPrefixes,
				  boolean withReservedNamespacePrefixes) {

    Map currentNamespaces = getCurrentNamespaces();

    // Only when nothing is filtered out is the raw key set iterator returned. That iterator
    // supports remove, which changes the current scope. The filtering iterator does not support
    // remove.
    if (withXQueryPredefinedPrefixes && withDataDirectPredefinedPrefixes && withReservedNamespacePrefixes)
      return currentNamespaces.keySet().iterator();
    else
      return new NamespacePrefixIterator(currentNamespaces,
					 withXQueryPredefinedPrefixes,
					 withDataDirectPredefinedPrefixes,
					 withReservedNamespacePrefixes);
  }

  //---------------------------------------------------------------------------
  // nested classes
  //---------------------------------------------------------------------------

  static class NamespacePrefixIterator implements Iterator {
    private Map inScopeNamespaces;
    private Iterator prefixIterator;
    /**
     * One-prefix lookahead. Non-null means hasNext has already found the next prefix to return and
     * next has not taken it yet.
     */
    private String prefix;

    private boolean withXQueryPredefinedPrefixes;
    private boolean withDataDirectPredefinedPrefixes;
    private boolean withReservedPrefixes;

    public NamespacePrefixIterator(Map inScopeNamespaces,
				   boolean withXQueryPredefinedPrefixes,
				   boolean withDataDirectPredefinedPrefixes,
				   boolean withReservedPrefixes) {
      assert(inScopeNamespaces != null);
      // When all three flags are true, getNamespacePrefixes returns the plain key iterator and
      // never builds this one.
      assert(!withXQueryPredefinedPrefixes || !withDataDirectPredefinedPrefixes || !withReservedPrefixes);

      this.inScopeNamespaces = inScopeNamespaces;
      this.prefixIterator = inScopeNamespaces.keySet().iterator();
      this.withXQueryPredefinedPrefixes = withXQueryPredefinedPrefixes;
      this.withDataDirectPredefinedPrefixes = withDataDirectPredefinedPrefixes;
      this.withReservedPrefixes = withReservedPrefixes;
    }

    public boolean hasNext() {
      // ------------------------------------------------------------
      // return true if we've already called hasNext() and the prefix
      // hasn't been used up already.
      // ------------------------------------------------------------
      if (this.prefix != null)
	return true;

      while (true) {
	if (!this.prefixIterator.hasNext()) {
	  this.prefix = null;
	  break;
	}

	// Never null, because the prefix map holds no null key.
	this.prefix = (String)this.prefixIterator.next();
	assert(this.prefix != null);
	Constants.PredefinedNamespace predefinedNamespace = 
	  (Constants.PredefinedNamespace)Constants.PredefinedNamespaces.get(this.prefix);

	// A predefined prefix is skipped only if it holds its predefined URI, is GLOBAL, and its group
	// was not asked for. An XQuery prefix is skipped when withXQueryPredefinedPrefixes is false;
	// any other predefined prefix is skipped when withDataDirectPredefinedPrefixes is false. A
	// prefix rebound or declared in a narrower scope is always returned. The reserved flag never
	// applies to predefined prefixes.
	if (predefinedNamespace != null) {
	  NamespaceDeclaration namespaceDecl = (NamespaceDeclaration)this.inScopeNamespaces.get(this.prefix);
	  if (predefinedNamespace.uri == namespaceDecl.uri &&
	      namespaceDecl.isGlobal() &&
	      (!this.withXQueryPredefinedPrefixes || !predefinedNamespace.isXQuery) &&
	      (!this.withDataDirectPredefinedPrefixes || predefinedNamespace.isXQuery))
	    continue;
	} else if (!this.withReservedPrefixes && Constants.ReservedNamespaces.containsKey(prefix)) {
	  // A reserved prefix is skipped only while it holds its reserved URI, matched by identity or
	  // equals. If rebound to another URI, it is returned.
	  NamespaceDeclaration namespaceDecl = (NamespaceDeclaration)this.inScopeNamespaces.get(this.prefix);
	  Object namespaceURI = Constants.ReservedNamespaces.get(prefix);
	  assert(namespaceURI != null);
	  if (namespaceURI == namespaceDecl.uri || namespaceURI.equals(namespaceDecl.uri))
	    continue;
	}

	break;
      }

      // The loop ends either with prefix set to an accepted prefix or with prefix null when the
      // keys run out.
      return this.prefix != null;
    }

    /**
     * Hands out the lookahead once and clears it. With no lookahead, hasNext fills it and the
     * recursive call returns it. When exhausted, this throws IllegalStateException.
     */
    public Object next() {
      if (this.prefix != null) {
	String result = this.prefix;
	this.prefix = null;
	return result;
      } else {
	if (this.hasNext()) {
	  return this.next();
	} else {
	  throw new IllegalStateException();
	}
      }
    }

    public void remove() {
      // ------------------------------------------------------------
      // Removal through this iterator is not supported.
      // ------------------------------------------------------------
      throw new UnsupportedOperationException();
    }
  }
}
