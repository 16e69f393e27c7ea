/*
 * Parses a library module bundled as a resource next to this package and walks it as a visitor,
 * collecting every function declaration into a map from name value key to an array of overloads in
 * visit order. A declaration whose types use the pseudo-type named numeric is not stored as
 * written. After it is visited, it is cloned once for each of the four replacement types, and each
 * clone is visited again with every numeric type renamed to that replacement, so one declaration
 * yields four overloads. Every QName visited gets its namespace URI looked up from its prefix.
 */
package com.ellefen.xquery;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.LibraryModule;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.parser.Parser;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class 
BuiltInFunctionLoader extends AllExpressionVisitor
{
  /**
   * Maps prefixes to namespace URIs; a prefix missing here leaves the QName with a null URI.
   */
  private final Map namespaces = Constants.createDefaultNamespacesMap ();

  private final QName [] NumericReplacements =
  {
    QName.valueOf ("xs:integer"),
    QName.valueOf ("xs:decimal"),
    QName.valueOf ("xs:float"),
    QName.valueOf ("xs:double")
  };

  private Map functions = null;
  /**
   * Set when a numeric type appears while the original declaration is visited; numericReplacement
   * is non-null only while its clones are being visited again.
   */
  private boolean foundNumeric = false;
  private QName numericReplacement = null;
  /**
   * One clone context is reused for every clone this loader makes.
   */
  private Expression.CloneContext cloneContext = new Expression.CloneContext ();

  public static Map
  loadBuiltInFunctions ()
  {
    // Resource path follows the package, for example com/ellefen/xquery/BuiltInFunctions.xq.
    final String builtInFunctions
      = BuiltInFunctionLoader.class.getPackage ().getName ().replace ('.', '/') + "/BuiltInFunctions.xq";
    InputStream in = null;

    try
    {
      in = com.ellefen.xquery.util.ClassLoader.getResourceAsStream (BuiltInFunctionLoader.class, builtInFunctions);
      Parser parser = new Parser ();
      parser.setLog (false);
      LibraryModule m = parser.parseLibraryModule ("http://www.datadirect.com/xquery", in);
      return new BuiltInFunctionLoader ().extract (m);
    }
    catch (XQueryException e)
    {
      // A parse failure is printed and the caller receives null instead of a map.
      e.printStackTrace ();
      return null;
    }
    finally
    {
      // The stream is closed whether or not parsing succeeded, and errors while closing are
      // ignored.
      if (in != null)
	try { in.close (); } catch (IOException e) {}
    }
  }

  private
  BuiltInFunctionLoader ()
  {
  }

  Map
  extract (Expression expr)
    throws XQueryException
  {
    return extract (expr, new HashMap ());
  }

  Map
  extract (Expression tree, Map functions)
    throws XQueryException
  {
    assert tree != null;
    assert functions != null;

    // Kept in a field because the visit callbacks add to it during the walk.
    this.functions = functions;
    tree.accept (this);
    return functions;
  }

  private void
  addFunctionDecl (FunctionDecl decl)
  {
    assert decl != null;
    decl.setParent (null);
    decl.setType (0);
    Object key = decl.getName () .getValueKey ();
    FunctionDecl [] decls = (FunctionDecl[]) functions.get (key);

    if (decls == null) {
      decls = new FunctionDecl [1];
    } else {
      // Growing by one and appending keeps overloads in visit order.
      FunctionDecl [] dummy = decls;
      decls = new FunctionDecl [decls.length + 1];
      System.arraycopy (dummy, 0, decls, 0, dummy.length);
    }

    decls [decls.length - 1] = decl;
    functions.put (key, decls);
  }

  public void
  visit (FunctionDecl decl)
    throws XQueryException
  {
    // Children are visited first, so any numeric type in the signature has set foundNumeric before
    // this check.
    super.visit (decl);
    
    // On the first pass only the clones are stored, never the original. During a clone's visit the
    // replacement is set, so the clone reaches addFunctionDecl in the else branch.
    if (foundNumeric && numericReplacement == null)
    {
      for (int i = 0; i < NumericReplacements.length; i++) {
	numericReplacement = NumericReplacements [i];
	((FunctionDecl) decl.cloneExpression (cloneContext)).accept (this);
      }

      // Reset so the next declaration starts with no pending numeric state.
      foundNumeric = false;
      numericReplacement = null;
    } else {
      addFunctionDecl (decl);
    }
  }

  public void
  visit (AtomicType type)
    throws XQueryException
  {
    if ("numeric".equals (type.getName () .getLocalPart ())) {
      // While a clone is visited, every numeric type in it takes the same replacement, so a
      // parameter and the result both become, for example, xs:double. A second numeric type seen
      // on the first pass changes nothing.
      if (foundNumeric && numericReplacement != null) {
	type.setName ((QName) numericReplacement.cloneExpression (cloneContext));
	super.visit (type);
      } else if (!foundNumeric) {
	foundNumeric = true;
      }
    }
    else
    {
      super.visit (type);
    }
  }

  public void
  visit (QName name)
    throws XQueryException
  {
    String prefix = name.getPrefix ();
    name.setNamespaceURI ((String) namespaces.get (prefix));
  }
}
