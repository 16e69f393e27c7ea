package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

/**
 * This class is a more versatile version of {@link SubstituteVarNameVisitor}.
 * While the latter considers only variables for substitution, this class considers 
 * any kind of expr for substitution (even direct element constructors.)
 */
class SubstExprVisitor extends SubstituteVisitor {
  /**
   * Matching is by identity (==), not structural equality. Only this exact instance is replaced.
   */
  private Expression exprToSubstitute;
  private Expression exprToSubstituteWith;
  
  SubstExprVisitor(Expression exprToSubstitute, 
                   Expression exprToSubstituteWith) 
  {
     this.exprToSubstitute = exprToSubstitute;
     this.exprToSubstituteWith = exprToSubstituteWith;
  }

  // Each override registers the substitution when the visited
  // expression is the one to substitute.
  
  public void visit(VarName d_anode)
      throws XQueryException {

      // A VarName has no subexpressions, so a VarName that does not match ends the search here.
      if (d_anode == exprToSubstitute) {
          setSubstituteExpression(exprToSubstituteWith);
      }
  }

  public void visit (CompElemConstructor d_anode)
      throws XQueryException
  {
      // Once a node matches, its subtree is not searched further.
      if (d_anode == exprToSubstitute) {
          setSubstituteExpression(exprToSubstituteWith);
      }
      else {
          super.visit(d_anode);
      }
  }
  
  public void visit (Expr d_anode)
      throws XQueryException
  {
      if (d_anode == exprToSubstitute) {
          setSubstituteExpression(exprToSubstituteWith);
      }
      else {
          super.visit(d_anode);
      }
  }
}
