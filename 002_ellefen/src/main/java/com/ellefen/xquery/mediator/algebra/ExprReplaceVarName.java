/*
 * Renames variables inside an expression tree, or replaces their references by a whole expression,
 * through three private visitors, each driven by a static entry point that builds a fresh visitor
 * per call. The rename visitor renames every VarName and VarDecl whose local part matches the old
 * name. The path visitor renames only a VarName that is the first step of a PathExpr. The
 * substitute visitor registers a replacement for each matching VarName through SubstituteVisitor.
 * Matching always compares local parts only, so prefixes play no part.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

/************************************************************************************
* Utility class used to replace variable names.
*************************************************************************************/
public class ExprReplaceVarName {

  // Visitor class.
  private static class ExprReplaceVarNameVisitor extends ExprAllVisitor {

    // Private fields.
    private String oldVarName = null;
    /**
     * Built once per call; each match gets its own copy through cloneQName.
     */
    private QName newQName = null;
    private boolean isReplaced;
    /**
     * Stays true until a matching VarDecl is renamed; while true, each renamed VarName also loses
     * its declaration link.
     */
    private boolean reset;
    /**
     * When false, the asserts below require that no visited name already equals the new name.
     */
    private boolean isAllowed;

    // Constructor.
    public ExprReplaceVarNameVisitor() {
    }
    
    // Replace method.
    private boolean replace(Expression expr, String oldName, String newName, boolean allowReplaceInOldName)
                            throws XQueryException {
      assert expr != null;
      assert oldName.length() > 0;
      assert newName.length() > 0;
      // Old and new names must differ, and both must be non-empty.
      assert oldName.compareTo(newName) != 0;
      
      oldVarName = oldName;
      isReplaced = false;
      newQName = new QName(newName);
      // Resetting the fields here lets one visitor instance be reused across calls without state
      // carried over.
      reset = true;
      isAllowed = allowReplaceInOldName;
     
      expr.accept(this);
      
      return isReplaced;
    }

    // Visitor methods.
    public void visit(VarName varName) throws XQueryException {

      super.visit(varName);

      // Replace the variable name?
      String localPart = varName.getName().getLocalPart();
      // With assertions enabled and isAllowed false, meeting an existing variable that already has
      // the new name fails, so two distinct variables are not merged under one name.
      assert isAllowed || newQName.getLocalPart().compareTo(localPart) != 0;
      // Example: old name "x" and new name "y" turn each $x reference into $y.
      if (oldVarName.compareTo(localPart) == 0) {
        varName.setName(newQName.cloneQName());
        // References visited after the matching declaration keep their link, which still points to
        // that now renamed declaration; references visited before it are unlinked.
        if (reset) {
          varName.setVariableDeclaration(null);
        }
        isReplaced = true;
      }
    }

    public void visit(VarDecl varDecl) throws XQueryException {

      super.visit(varDecl);

      // Replace the variable name and reset the flag as variable declarations can
      // only be replaced once. That means do not reset the variable name references
      // as there is only one variable declaration.
      String localPart = varDecl.getName().getLocalPart();
      assert isAllowed || newQName.getLocalPart().compareTo(localPart) != 0;
      if (oldVarName.compareTo(localPart) == 0) {
        varDecl.setName(newQName.cloneQName());
        isReplaced = true;
        // A declaration is renamed once, so later references need no unlinking.
        reset = false;
      }
    }
  }

  /********************************************************************************/

  // Visitor class.
  private static class ExprReplaceVarNamePathExprVisitor extends ExprAllVisitor {

    // Private fields.
    private String oldVarName = null;
    private String newVarName = null;
    /**
     * Set when at least one first path step was renamed.
     */
    private boolean isChanged;

    // Constructor.
    public ExprReplaceVarNamePathExprVisitor() {
    }
    
    // Replace method.
    private boolean replace(Expression expr, String oldName, String newName)
                            throws XQueryException {
      assert expr != null;
      assert oldName.length() > 0;
      assert newName.length() > 0;
      assert oldName.compareTo(newName) != 0;
      
      this.oldVarName = oldName;
      this.newVarName = newName;
      isChanged = false;
     
      expr.accept(this);

      return isChanged;
    }

    // Visitor methods.
    public void visit(PathExpr pathExpr) throws XQueryException {

      super.visit(pathExpr);

      // Change the variable name of the first step variable and reset the variable
      // declaration reference.
      Expression expr = pathExpr.getSteps().get(0);
      // Only a VarName first step is touched; for example $x/item with old name "x" and new name
      // "y" becomes $y/item, while $x used elsewhere is left as is.
      if (expr.getExpressionKind() == Expression.VAR_NAME) {
        VarName varName = (VarName)expr;
        String localPart = varName.getName().getLocalPart();
        if (localPart.compareTo(oldVarName) == 0) {
          varName.setName(new QName(newVarName));
          // The declaration link is cleared because the old one belongs to the previous name.
          varName.setVariableDeclaration(null);
          isChanged = true;
        }
      }
    }

    public void visit(VarDecl varDecl) throws XQueryException {

      // This visitor expects trees without variable declarations; with assertions enabled, meeting
      // one fails.
      assert false;
    }
  }

  /********************************************************************************/

  // Visitor class.
  private static class ExprReplaceVarNameByExpressionVisitor extends SubstituteVisitor {

    // Private fields.
    private String variable = null;
    private Expression substitute = null;
    private boolean isReplaced;
    /**
     * True gives every occurrence its own copy of the substitute; false inserts the same object at
     * every occurrence.
     */
    private boolean clone;

    // Constructor.
    public ExprReplaceVarNameByExpressionVisitor() {
    }
    
    // Replace method.
    private Expression replace(Expression expr, String var, Expression sub, boolean doClone)
                               throws XQueryException {
      assert expr != null;
      assert var != null;
      assert var.length() > 0;
      assert sub != null;
      // The substitute must not be a plain VarName and must not be the tree being rewritten.
      assert sub.getExpressionKind() != Expression.VAR_NAME;
      assert expr != sub;
      
      variable = var;
      substitute = sub;
      isReplaced = false;
      clone = doClone;
     
      expr.accept(this);

      // The variable must occur at least once in the tree.
      assert isReplaced;

      // If the traversal leaves a substitution registered, that expression is returned instead of
      // expr; otherwise expr, changed in place, is the result.
      if (isSubstitutionRegistered()) {
        return getSubstituteExpression();
      } else {
        return expr;
      }
    }

    public void visit(VarName varName) throws XQueryException {

      super.visit(varName);

      // Do the variable names match?
      String localPart = varName.getName().getLocalPart();
      if (localPart.compareTo(variable) == 0) {
        setSubstituteExpression(clone ? substitute.cloneExpression() : substitute);
        isReplaced = true;
      }
    }
  }

  /********************************************************************************/

  // Methods.
  private ExprReplaceVarName(){
  }

  // Replace old variable name by new variable name.
  public static boolean replace(Expression expr, String oldVarName, String newVarName)
                                throws XQueryException {

    // With the default false, the new name must not already occur in the tree.
    return replace(expr, oldVarName, newVarName, false);
  }
  
  public static boolean replace(Expression expr, String oldVarName, String newVarName, boolean allowReplaceInOldVarName)
                                throws XQueryException {

    return new ExprReplaceVarNameVisitor().replace(expr, oldVarName, newVarName,allowReplaceInOldVarName);
  }

  // Replace old variable name by new variable name in path expressions only and reset
  // the variable declaration reference.
  public static boolean replacePathExpr(Expression expr, String oldVarName, String newVarName)
                                        throws XQueryException {

    // Returns true when at least one path expression's first step was renamed.
    return new ExprReplaceVarNamePathExprVisitor().replace(expr, oldVarName, newVarName);
  }

  // Replace variable names by an expression.
  public static Expression replace(Expression expr, String variable, Expression substitute, boolean clone)
                               throws XQueryException {
    // Returns the rewritten expression, which may differ from expr, so callers should use the
    // returned value.
    return new ExprReplaceVarNameByExpressionVisitor().replace(expr, variable, substitute, clone);
  }
}
