/*
 * Renames variable references throughout an expression tree. Each VarName whose name key appears
 * in the map takes the name of the mapped VarDecl and is linked to that declaration.
 * replaceAllVariableNames stores the map and clears the flag in fields before the walk, so its
 * result tells whether any reference changed during that call.
 */
package com.ellefen.xquery;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

public class ReplaceVariableNameVisitor extends AllExpressionVisitor
{
  private Map oldToNewVarDeclMapping;
  private boolean isReplaced;

  public boolean replaceAllVariableNames(Expression expr, Map vars) throws XQueryException {
    assert expr != null;
    assert vars != null;
    assert !vars.isEmpty();
    oldToNewVarDeclMapping = vars;
    isReplaced = false;
    expr.accept(this);
    return isReplaced;
  }

  public void visit (VarName varName) throws XQueryException {
    super.visit(varName);
    Object key = varName.getName().getValueKey();
    // Keys must be getValueKey results of names, and values must be VarDecl objects, or the cast
    // fails.
    if(oldToNewVarDeclMapping.containsKey(key)){
      VarDecl varDecl = (VarDecl)oldToNewVarDeclMapping.get(key);
      varName.setName(varDecl.getName().cloneQName());
      varName.setVariableDeclaration(varDecl);
      isReplaced = true;
    }
  }
}
