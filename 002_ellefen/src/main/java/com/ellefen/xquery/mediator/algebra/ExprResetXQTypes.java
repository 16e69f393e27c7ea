package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

/************************************************************************************
* Utility class used to reset the XQuery types.
*************************************************************************************/
public class ExprResetXQTypes {

  // Local functor classes.
  private static class ExprResetXQTypesFunctor extends AllExpressionVisitor.DefaultFunctor {

    // Public constructor.
    public ExprResetXQTypesFunctor() {
    }
    
    // Visitor methods.
    public void
    fPre(Expression expr) throws XQueryException {

      // Unless the expression is a variable name of an external variable.
      // Note the external variable has a declared data type that was obtained directly from
      // the data source and that will not be re-evaluated. If necessary it will be adjusted
      // but it cannot be removed.
      boolean doNothing = false;
      // A reference to an external variable keeps its type. Its declaration must already be
      // resolved, so the tree must not be unbound by ExprResetVarDecls at this point.
      if (expr.getExpressionKind() == Expression.VAR_NAME) {
        VarDecl varDecl = ((VarName)expr).getVariableDeclaration();
        assert varDecl != null;
        doNothing = varDecl.isExternal();
      }

      if (!doNothing) {
        // Every other type is cleared so that later typing recomputes it.
        expr.setXQType(null);
      }
    }
  }

  private static class ExprResetAllXQTypesFunctor extends AllExpressionVisitor.DefaultFunctor {

    // Public constructor.
    public ExprResetAllXQTypesFunctor() {
    }
    
    // Visitor methods.
    public void
    fPre(Expression expr) throws XQueryException {

      expr.setXQType(null);
    }
  }

  // Visitor class.
  private static class ExprResetXQTypesVisitor extends ExprAllVisitor {

    // Constructor.
    public ExprResetXQTypesVisitor(boolean resetAll) {

      // Set the function to reset the data types.
      if (resetAll) {
        // resetAll also clears the types of external variable references, which the other functor
        // keeps.
        setPrePostFunction(new ExprResetAllXQTypesFunctor());
      } else {
        setPrePostFunction(new ExprResetXQTypesFunctor()); 
      }
    }
  }

  /***********************************************************************************
  * Methods.
  ************************************************************************************/
  private ExprResetXQTypes(){
  }

  // Reset the XQuery types.
  public static void resetXQTypes(Expression expr, boolean resetAll) throws XQueryException {

    assert expr != null;
    expr.accept(new ExprResetXQTypesVisitor(resetAll));
  }
}
