/*
 * Walks an expression tree with ExprAllVisitor and clears the declaration link of every VarName it
 * reaches, detaching all references from their VarDecl nodes.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

public class ExprResetVarDecls {

  // Visitor class.
  private static class ExprResetVarDeclsVisitor extends ExprAllVisitor {

    // Constructor.
    public ExprResetVarDeclsVisitor() {
    }

    // Visitor methods.
    public void visit(VarName varName) throws XQueryException {

      super.visit(varName);

      // Cleared after super.visit, so the base visit sees the link still set.
      varName.setVariableDeclaration(null);
    }
  }

  // Methods.
  public static void resetVarDecls(Expression expr) throws XQueryException {

    expr.accept(new ExprResetVarDeclsVisitor());
  }
}
