/*
 * Scans an expression for variable references and aborts the whole traversal with the shared
 * AbortException as soon as a reference's local name is a key of the given map; a scan that ends
 * normally found none of those variables.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.AbortException;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;

class CheckVarUseVisitor extends AllExpressionVisitor
{

  public CheckVarUseVisitor(NormalizeFlworExpr normalizeflworexpr, HashMap vars)
  {
    super();
    varsToCheckFor = null;
    enclosingFlwor = normalizeflworexpr;
    varsToCheckFor = vars;
  }

  public void visit(VarName varname)
    throws XQueryException
  {
    if(varsToCheckFor.containsKey(varname.getName().getLocalPart()))
      throw AbortException.Singleton;
    else
      return;
  }

  private HashMap varsToCheckFor;
  private final NormalizeFlworExpr enclosingFlwor;

}
