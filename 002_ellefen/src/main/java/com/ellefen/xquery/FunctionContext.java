package com.ellefen.xquery;

import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.AppendIterator;
import com.ellefen.xquery.util.ArrayIterator;

import java.util.Iterator;

/**
 *
 * Defines the contract for registering and looking up possibly
 * overloaded functions by name and parameter count.
 *
 */
public
interface FunctionContext {

  /**
   * Zero-length, so a single instance can be shared freely; it has nothing to modify.
   */
  public static final FunctionDecl[] EmptyFunctionDeclArray = new FunctionDecl[0];

  /**
   * Add a FunctionDecl to the context.
   *
   * @param decl the decl to add to the context
   */
  public
  void addFunction( FunctionDecl decl);

  /**
   * Returns true if there is at least one function matching the specified name,
   * regardless of the number of parameters.
   *
   * @param name a name to base the search upon.
   * @return true if any function under the given name is registered.
   */
  public
  boolean isInScopeFunction(com.ellefen.xquery.expr.QName name);

  /**
   * Returns true if a function matching the specified name and
   * parameter count is registered.
   *
   * @param name a name to base the search upon
   * @param paramcnt the number of parameters
   * @return true if a function with specified name/param count exists in the
   *         Function Context.
   */
  public
  boolean isInScopeFunction( com.ellefen.xquery.expr.QName name, int paramcnt);

  /**
   * An array because one name may carry several overloads, differing in parameter count.
   */
  public
  FunctionDecl[] getFunction( com.ellefen.xquery.expr.QName name);

  public
  Iterator getFunctions();

  /**
   * Returns an iterator over all user defined functions excluding external functions
   * @return an iteration that will return FunctionDecl objects
   */
  public Iterator getUserDefinedFunctions();

  /** Returns an iterator over all user defined functions
   * @param includeExternal if true, the returned iterator will include external functions
   * @return an iteration that will return FunctionDecl objects
   */
  public Iterator getUserDefinedFunctions( boolean includeExternal);

  /** Returns an iterator over all external functions
   * @return an iteration that will return FunctionDecl objects
   */
  public Iterator getExternalUserDefinedFunctions();

  public FunctionDecl[] getFunction( com.ellefen.xquery.expr.QName name, int paramcnt);

///////////////////
// iterates over the elements of each array returned by the given iterator, in turn
//////////////////
  class FunctionDeclArrayIterator extends AppendIterator {
    private final Iterator arrIterator;

    /**
     * Takes the first array up front as the initial source; an empty iterator starts with an empty
     * array. Every element of arrays must be an Object[], or a ClassCastException follows.
     */
    public FunctionDeclArrayIterator( Iterator arrays) {
      super( new ArrayIterator( arrays.hasNext()
                                ? (Object[]) arrays.next()
                                : new Object[0]));
      arrIterator = arrays;
    }

    /**
     * Supplies the iterator over the next array; null signals that no arrays remain.
     */
    protected Iterator nextIterator() {
      if (arrIterator.hasNext())
        return new com.ellefen.xquery.util.ArrayIterator( (Object[]) arrIterator.next());

      /* no more arrays */
      return null;
    }
  }

}
