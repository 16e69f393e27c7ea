/*
 * Serves a fixed, shared table of built-in function declarations that BuiltInFunctionLoader loads
 * once into a map from a QName value key to an array of overloads. Lookups by name, or by name and
 * arity, read that map. Adding functions is refused, and the user-defined iterators are always
 * empty. When no overload matches the requested arity, getFunction(QName,int) builds one on demand
 * for concat (any arity above one) or for three SQL helpers (odd arities above three) by cloning
 * parameters of a template declaration. It then stores the result back into the shared map so
 * later lookups find it directly.
 */
package com.ellefen.xquery;

import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.util.EmptyIterator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.Map;

final class 
BuiltInFunctionContext implements FunctionContext
{
  /**
   * Each value is an array holding every declaration loaded under that name, one entry per
   * overload, in the order the loader visited them.
   */
  private static final Map BuiltInFunctions = BuiltInFunctionLoader.loadBuiltInFunctions ();

  private static final FunctionDecl FnConcat2;
  private static final Object FnConcat2VK;

  static
  {
    FunctionDecl [] decls 
      = (FunctionDecl[]) BuiltInFunctions.get (new QName ("ellefen-fn", "concat", "http://www.w3.org/2005/xpath-functions").getValueKey ());
    // The concat template must be the single two-parameter declaration of that name; these checks
    // only run when assertions are enabled.
    assert decls != null && decls.length == 1;
    FnConcat2 = (decls [0] );
    assert FnConcat2.nrOfParameters () == 2;
    FnConcat2VK = FnConcat2.getName ().getValueKey ();
  }

  private static final FunctionDecl EllefenSqlUpdate3;
  private static final Object EllefenSqlUpdate3VK;

  static
  {
    FunctionDecl [] decls 
      = (FunctionDecl[]) BuiltInFunctions.get (new QName ("ellefen", "sql-update", "http://www.datadirect.com/xquery").getValueKey ());
    assert decls != null && decls.length == 1;
    EllefenSqlUpdate3 = (decls [0] );
    assert EllefenSqlUpdate3.nrOfParameters () == 3;
    EllefenSqlUpdate3VK = EllefenSqlUpdate3.getName ().getValueKey ();
  }

  private static final FunctionDecl EllefenSqlInsert3;
  private static final Object EllefenSqlInsert3VK;

  static
  {
    FunctionDecl [] decls 
      = (FunctionDecl[]) BuiltInFunctions.get (new QName ("ellefen", "sql-insert", "http://www.datadirect.com/xquery").getValueKey ());
    assert decls != null && decls.length == 1;
    EllefenSqlInsert3 = (decls [0] );
    assert EllefenSqlInsert3.nrOfParameters () == 3;
    EllefenSqlInsert3VK = EllefenSqlInsert3.getName ().getValueKey ();
  }

  private static final FunctionDecl EllefenSqlDb2Xmlquery3;
  private static final Object EllefenSqlDb2Xmlquery3VK;

  static
  {
    FunctionDecl [] decls 
      = (FunctionDecl[]) BuiltInFunctions.get (new QName ("ellefen-sql", "db2-xmlquery", "http://www.datadirect.com/xquery/sql-function").getValueKey ());
    // This name has two overloads and the three-parameter one is expected second, which relies on
    // the loader appending declarations in the order they appear in the resource.
    assert decls != null && decls.length == 2;
    EllefenSqlDb2Xmlquery3 = (decls [1] );
    assert EllefenSqlDb2Xmlquery3.nrOfParameters () == 3;
    EllefenSqlDb2Xmlquery3VK = EllefenSqlDb2Xmlquery3.getName ().getValueKey ();
  }

  /**
   * Declared after the static blocks, so the templates above are already set when the instance
   * exists, because static initializers run in textual order.
   */
  private final static BuiltInFunctionContext Singleton = new BuiltInFunctionContext ();

  public 
  static FunctionContext
  newInstance ()
  {
    return Singleton;
  }

  private 
  BuiltInFunctionContext ()
  {
  }

  public void
  addFunction (FunctionDecl function)
  {
    // Callers cannot add to the built-in table; every call throws.
    throw new UnsupportedOperationException ();
  }

  public boolean
  isInScopeFunction (QName functionName)
  {
    // True for any arity as long as at least one overload of the name exists.
    return BuiltInFunctions.containsKey (functionName.getValueKey ());
  }

  public boolean
  isInScopeFunction (QName functionName, int arity)
  {
    //
    // Are there any functions defined with functionName?
    //

    FunctionDecl [] functions = (FunctionDecl[]) BuiltInFunctions.get (functionName.getValueKey ());

    if (functions == null) {
      return false;
    }

    //
    // Does one of the functions accept the correct number of parameters?
    //

    for (int i = 0; i < functions.length; i++) {
      if (functions [i] .nrOfParameters () == arity) {
	return true;
      }
    }

    return false;
  }

  public FunctionDecl
  [] getFunction (QName name)
  {
    FunctionDecl [] functions = (FunctionDecl[]) BuiltInFunctions.get (name.getValueKey ());

    if (functions == null) {
      // A missing name yields the shared empty array rather than null, so callers can always
      // iterate the result.
      return EmptyFunctionDeclArray;
    }

    // The stored array itself is returned; the synthesizing code below replaces map entries with
    // new arrays instead of writing into existing ones.
    return functions;
  }

  public Iterator
  getFunctions ()
  {
    return new
      FunctionDeclArrayIterator (BuiltInFunctions.values ().iterator ());
  }

  public Iterator
  getUserDefinedFunctions ()
  {
    // A built-in context holds no user-defined functions, so all three user-defined queries return
    // the shared empty iterator.
    return EmptyIterator.Instance;
  }

  public Iterator
  getUserDefinedFunctions (boolean onlyExternal)
  {
    return EmptyIterator.Instance;
  }

  public Iterator
  getExternalUserDefinedFunctions ()
  {
    return EmptyIterator.Instance;
  }

  /**
   *  Returns an array containing {@link  FunctionDecl} objects that
   *  match the parameters or an empty array if there are no matches.
   */
  public FunctionDecl
  [] getFunction (QName name, int arity)
  {
    FunctionDecl [] functions = (FunctionDecl[]) BuiltInFunctions.get (name.getValueKey ());

    if (functions == null) {
      return EmptyFunctionDeclArray;
    }

    // Fast path: one declaration whose arity matches is returned without allocating.
    if (functions.length == 1 && functions [0] .nrOfParameters () == arity) {
      return functions;
    }

    FunctionDecl [] result = EmptyFunctionDeclArray;

    // Each match grows the result array by one; result stays identical to the empty constant only
    // if nothing matched, which the identity checks below rely on.
    for (int i = 0; i < functions.length; i++) {
      if (functions [i] .nrOfParameters () == arity) {
	FunctionDecl [] newResult = new FunctionDecl [result.length + 1];
	System.arraycopy (result, 0, newResult, 0, result.length);
	newResult [result.length] = functions [i];
	result = newResult;
      }
    }

    //
    // Special handling for the variadic 'fn:concat' function.  Construct a
    // new function based on the specified nr of parameters.
    //

    if (result == EmptyFunctionDeclArray
	&& FnConcat2VK.equals (name.getValueKey ())
	&& arity > 1) {
      // Example: concat with arity 4 and no stored 4-parameter overload builds parameters arg1 to
      // arg4, each cloned from the template's first parameter, with the template's result type.
      try
      {
	ExpressionList params = new DefaultExpressionList (arity);
	Param param = (Param) FnConcat2.getParameters () .get (0);
	String prefix = "arg";

	for (int i = 0; i < arity; i++)
	{
	  Param newParam = (Param) param.cloneExpression ();
	  // Renaming gives each cloned parameter a distinct name.
	  newParam.getName ().getName ().setLocalPart (prefix   + (i + 1));
	  params.add (newParam);
	}
	
	SequenceType resultType = (SequenceType) FnConcat2.getResultType (). cloneExpression ();
	FunctionDecl f = new FunctionDecl (name.cloneQName (), params, resultType);
	// Matches the type value the loader sets on every loaded declaration.
	f.setType (0);
	
	// The new array keeps all existing overloads and appends the synthesized one, so the next
	// lookup at this arity is answered by the matching loop above.
	synchronized (BuiltInFunctions) {
	  FunctionDecl [] newResult = new FunctionDecl [functions.length + 1];
	  System.arraycopy (functions, 0, newResult, 0, functions.length);
	  newResult [functions.length] = f;
	  BuiltInFunctions.put (FnConcat2VK, newResult);
	}
      
	result = new FunctionDecl []
	{
	  f
	};
      }
      catch (XQueryException e)
      {
	// Cloning is not expected to fail; with assertions disabled, an empty array is returned.
	assert false : e;
      }
    } else if (result == EmptyFunctionDeclArray
	       && arity > 3
	       && (arity % 2) == 1) {
      // Odd arities above three fit one leading parameter followed by pairs of parameters.
      FunctionDecl topLevelFunction = null;
      Object vk = null;

      if (EllefenSqlUpdate3VK.equals (name.getValueKey ())) {
	topLevelFunction = EllefenSqlUpdate3;
	vk = EllefenSqlUpdate3VK;
      } else if (EllefenSqlInsert3VK.equals (name.getValueKey ())) {
	topLevelFunction = EllefenSqlInsert3;
	vk = EllefenSqlInsert3VK;
      } else if (EllefenSqlDb2Xmlquery3VK.equals (name.getValueKey ())) {
	topLevelFunction = EllefenSqlDb2Xmlquery3;
	vk = EllefenSqlDb2Xmlquery3VK;
      }

      if (topLevelFunction != null) {
	try
	{
	  ExpressionList params = new DefaultExpressionList (arity);
	  // The template's first parameter is copied unchanged.
	  params.add (topLevelFunction.getParameters () .get (0) .cloneExpression ());

	  Param c = (Param) topLevelFunction.getParameters () .get (1);
	  String prefix = c.getName () .getName () .getLocalPart ();
      
	  Param v = (Param) topLevelFunction.getParameters () .get (2);
	  String valuePrefix = v.getName () .getName () .getLocalPart ();

	  // Example: arity 7 gives (7 - 1) / 2 = 3 pairs, named from the template's second and third
	  // parameter names with suffixes 1, 2 and 3, in alternating order.
	  int nrOfParams = (arity - 1) / 2;
	
	  for (int i = 0; i < nrOfParams; i++) {
	    Param newC = (Param) c.cloneExpression ();
	    newC.getName () .getName () .setLocalPart (prefix + (i + 1));
	    params.add (newC);
      
	    Param newV = (Param) v.cloneExpression ();
	    newV.getName () .getName () .setLocalPart (valuePrefix + (i + 1));
	    params.add (newV);
	  }

	  SequenceType resultType = (SequenceType) topLevelFunction.getResultType (). cloneExpression ();
	  FunctionDecl f = new FunctionDecl (name.cloneQName (), params, resultType);
	  f.setType (0);

	  synchronized (BuiltInFunctions) {
	    FunctionDecl [] newResult = new FunctionDecl [functions.length + 1];
	    System.arraycopy (functions, 0, newResult, 0, functions.length);
	    newResult [functions.length] = f;
	    // Stored under the template's key, which equals the requested name's key because of the
	    // comparisons above.
	    BuiltInFunctions.put (vk, newResult);
	  }
      
	  result = new FunctionDecl []
	  {
	    f
	  };
	}
	catch (XQueryException e)
	{
	  assert false : e;
	}
      }
    }

    // Names other than the special ones, or arities that fail the checks, return the empty array.
    return result;
  }
}
