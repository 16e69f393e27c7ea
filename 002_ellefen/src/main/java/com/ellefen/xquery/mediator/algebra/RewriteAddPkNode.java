package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

public class RewriteAddPkNode extends RewriteRule {

  /***********************************************************************************
  * Tree visitor class for rewriting parts of an algebra tree.
  ************************************************************************************/
  private static class RewriteAddPkNodeVisitor extends AlgebraPreOrderSubstituteVisitor {

    // Private fields.
    private Algebra algebra;
    private VarNameGenerator varNameGenerator;
    private TypeVisitor typeVisitor;
    private boolean isChanged;
    
    // Constructors.
    public RewriteAddPkNodeVisitor() {
    }
    
    // Rewrite method.
    private boolean rewrite(Algebra algebra)
                           throws XQueryException {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
      assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
     
      this.algebra = algebra; 
      varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
      typeVisitor = algebra.getAlgebraPrepareContext().getTypeVisitor();
      isChanged = false;

      algebra.getRoot().accept(this);

      // The base visitor must have placed every registered substitute. One left over was never
      // inserted into the tree.
      assert (substitute == null);

      return isChanged;
    }

    // Local private methods.
    private XEvaluate createXEvaluatePkNode(VarName varName)
                                            throws XQueryException {
      assert varName != null;

      // Create the function call pkNode(varName).
      FunctionCall fc = ExprUtil.createFunctionCallPkNode(varName.cloneExpression());

      // Type the expression.
      // Suppress retyping if the input to the function is already typed.
      boolean doNotRetype = !varName.getXQType().isEmpty();
      // The no-retype flag is turned on only around this one typing call and turned off right
      // after it.
      if (doNotRetype) {
        typeVisitor.setNoRetypeFlag(true);
      }

      typeVisitor.typeExpression(fc);

      if (doNotRetype) {
        typeVisitor.setNoRetypeFlag(false);
      }

      // Create the XEvaluate operator from the expression.
      return AlgebraUtil.createXEvaluateVarQfyCal(varNameGenerator.newVarName(),
                                                  fc,
                                                  algebra);
    }

    private XLet createXLetXEvaluatePkNode(VarName varName)
                                           throws XQueryException {

      assert varName != null;

      XEvaluate eval = createXEvaluatePkNode(varName);
      String varNameString = varNameGenerator.newVarName();
      // A fresh variable is bound to the XEvaluate's target variable.
      return AlgebraUtil.createXLetVarQfyCal(eval.getTargetVariable(), varNameString, eval, algebra);
    }

    /***********************************************************************************
    * Visitor methods.
    ************************************************************************************/

    public void visit(XLet xlet) throws XQueryException {
      // Children are visited first, so nested XLet operators are rewritten before this one.
      super.visit(xlet);

      // Only rewrite if the child is an SQL XFunction operator with an SQL update.
      if (AlgebraUtil.isXLetXFunctionWithSqlUpdate(xlet)) {
        // Obtain the SQL XFunction operator.
        XFunction sqlXFunction = (XFunction)xlet.getChild();

        // Obtain the sql:update function call from the SQL XFunction operator.
        FunctionCall updateFc = (FunctionCall)sqlXFunction.getExpression();

        // In case of insert, do nothing otherwise there is no more 1-1 mapping
        // between SQL results and XML elements.
        if (ExprUtil.isSqlInsert(updateFc)) {
          // Inserts are left unchanged.
          return;
        }

        // Delete or update function call?
        assert ExprUtil.isSqlDelete(updateFc) || ExprUtil.isSqlUpdate(updateFc);
       
        // Obtain the element node of the first argument of the function call.
        assert updateFc.nrOfArguments() >= 1;
        // The first argument must be a variable reference; the cast throws otherwise.
        VarName varName = (VarName)updateFc.getArguments().get(0);
        assert varName != null;
        String elementNodeVarName = varName.getName().getLocalPart();

        // Create the XLet operator over [$pNode := xquery:fn(pkNode(elementNodeVarName))].
        XLet pkNodeXLet = createXLetXEvaluatePkNode(varName);
        
        // Replace the element node variable name in the function call by the pkNode variable name.
        boolean isReplaced = ExprReplaceVarName.replace(updateFc,
                                                        elementNodeVarName,
                                                        pkNodeXLet.getTargetVariable());
        assert isReplaced;

        // Create the new SQL XFunction operator [xquery:sql-join($sId, filter, cntxtVars, updateFc)].
        XFunction newSqlXFunction = AlgebraUtil.createXFunctionVarQfyCal(sqlXFunction.getTargetVariable(),
                                                                         updateFc,
                                                                         sqlXFunction.getSourceId(),
                                                                         algebra);

        // Set the new child of the XLet operator.
        xlet.setChild(newSqlXFunction);

        // Reset the context variables and free and bound variables.
        xlet.calculateVariables();

        // Create the dependent join between the [$pNode := xquery:fn(pkNode(elementNodeName))]
        // operator at the bottom and the [[$sId := xquery:sql-join($pNode, statementString, outputList)]
        // operator above.
        substitute = AlgebraUtil.createXDJoinVarQfyCal(pkNodeXLet,
                                                       xlet,
                                                       algebra);

        // Set the flags.
        isChanged = true;
        // New variables were introduced, so all declared variables must be recalculated.
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
      }
    }
  }

  /***********************************************************************************
  * Module rewrite method.
  ************************************************************************************/
  public void rewrite(Algebra algebra, int iRewritePass)
                         throws XQueryException {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
    assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
    assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
    // This rule runs only in the first rewrite pass.
    assert iRewritePass == 0;
    
    // Without deletes or updates there is nothing to rewrite; inserts alone are never changed.
    if ((algebra.getNrOfSqlDelete() > 0) || (algebra.getNrOfSqlUpdate() > 0)) {
      RewriteAddPkNodeVisitor rewriteVisitor = new RewriteAddPkNodeVisitor();
      isChanged = rewriteVisitor.rewrite(algebra);
      // Quantifiers and statistics are recalculated only when the tree actually changed.
      isCalculateQuantifiersNeeded = isChanged;
      isUpdateStatisticsNeeded     = isChanged;
    }
  }
}
