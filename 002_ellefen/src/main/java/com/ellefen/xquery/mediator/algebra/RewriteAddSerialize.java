/*
 * Gives SQL insert and update calls serialized text in place of node-typed variable arguments. The
 * rule runs only when the algebra counts at least one SQL insert or update. The visitor looks at
 * each let whose child is such a function. For every qualifying argument it builds two lets: one
 * holding serialize(var) and one holding Str2XmlCol of that result. It then points the call at the
 * second let's variable. The new lets are joined and combined with the rebuilt let in an XDJoin,
 * which takes the let's place through the substitute field.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * For SQL insert and update functions, a node-typed variable argument Nd
 * is replaced by Str2XmlCol(serialize(Nd)).
 */
public class RewriteAddSerialize extends RewriteRule {
  public void rewrite(Algebra pAlgebra, int pIndex)
      throws XQueryException {
    // check caller
    assert pAlgebra != null;
    assert pAlgebra.getRoot() != null;
    assert pAlgebra.getAlgebraPrepareContext() != null;
    assert pAlgebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
    assert pAlgebra.getAlgebraPrepareContext().getStaticContext() != null;
    assert pAlgebra.getAlgebraPrepareContext().getTypeVisitor() != null;
    assert pIndex == 0;

    // When neither count is positive, the visitor never runs and none of the flags is set here.
    if (pAlgebra.getNrOfSqlInsert() > 0 || pAlgebra.getNrOfSqlUpdate() > 0) {
      // get root
      XOperator lRoot = pAlgebra.getRoot();
      assert lRoot != null;

      RewriteAddSerializeVisitor lRewriteVisitor = new RewriteAddSerializeVisitor();
      
      // process visitor
      isChanged = lRewriteVisitor.rewrite(pAlgebra);
      // Quantifiers and statistics are requested for recalculation only when the plan actually
      // changed.
      isCalculateQuantifiersNeeded = isChanged;
      isUpdateStatisticsNeeded = isChanged;
    }        
  }
  
  private static class RewriteAddSerializeVisitor extends AlgebraPreOrderSubstituteVisitor {
    private Algebra algebra;

    // for new VarName generation
    private VarNameGenerator varNameGenerator;

    // is the plan changed by this rewrite rule
    private boolean isChanged;

    private TypeVisitor typeVisitor;

    private RewriteAddSerializeVisitor() {
    }

    // rewrite method
    private boolean rewrite(Algebra pAlgebra) throws XQueryException {
      assert pAlgebra != null;
      assert pAlgebra.getRoot() != null;
      assert pAlgebra.getAlgebraPrepareContext() != null;
      assert pAlgebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
      assert pAlgebra.getAlgebraPrepareContext().getTypeVisitor() != null;

      algebra = pAlgebra;
      varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
      typeVisitor = algebra.getAlgebraPrepareContext().getTypeVisitor();

      isChanged = false;
      pAlgebra.getRoot().accept(this);

      // A let at the root would leave substitute set after the walk, so this assertion requires
      // that the root itself is never replaced.
      assert substitute == null;
      
      return isChanged;
    }

    /**
     * The child is inspected only after the superclass visit has run for this let.
     */
    public void visit(XLet pLet) throws XQueryException {
      super.visit(pLet);

      XOperator lentry = pLet.getChild();

      if (AlgebraUtil.isXFunctionWithSqlUpdate(lentry)) {
        XFunction lFunction = (XFunction) lentry;
        FunctionCall lFuncCall = (FunctionCall) lFunction.getExpression();

        // Delete calls are left as they are; only insert and update have their arguments
        // rewritten.
        if (!ExprUtil.isSqlDelete(lFuncCall)) {
          assert ExprUtil.isSqlInsert(lFuncCall) || ExprUtil.isSqlUpdate(lFuncCall);
          assert lFuncCall.nrOfArguments() >= 1;
          
          ArrayList letList = new ArrayList();

          // Parameter types come from the first function declaration only.
          FunctionDecl lFd = lFuncCall.getFunctionDeclarations()[0];
          assert lFd != null;
          ExpressionList params = lFd.getParameters();
          
          assert params != null;

          ExpressionList args = lFuncCall.getArguments();
          assert args != null;
          
          int lSize = params.size();
          assert lSize >= 3;
          
          // Only the even indices from 2 upward are examined, each pairing the declared parameter
          // with the argument at the same index. For example, with lSize 7, indices 2, 4 and 6 are
          // checked.
          for (int i = 2; i < lSize; i += 2) {
            Expression argDeclare = params.get(i);
            assert argDeclare != null;

            Expression expressionArg = args.get(i);
            assert expressionArg != null;

            // 71: variable reference expression
            if (expressionArg.getExpressionKind() == Expression.VAR_NAME) {

              // A variable argument is rewritten only when its declared parameter type is a node;
              // other variables and non-variable arguments stay as they are.
              if (argDeclare.getXQType().isNode()) {
                VarName argVar = (VarName) expressionArg;
                String argVarName = argVar.getName().getLocalPart();
                // Each qualifying argument adds two lets in order, serialize first and then
                // Str2XmlCol reading the serialize let's target. The call is changed in place so
                // that it names the Str2XmlCol target.
                XLet lSerializeIn = createXLetXEvaluateSerialize(argVar);

                letList.add(lSerializeIn);
                XLet lStr2Col = createXLetXEvaluateStr2XmlCol(
                    lSerializeIn.getTargetVariable());
                letList.add(lStr2Col);

                boolean success = ExprReplaceVarName.replace(lFuncCall, 
                    argVarName, 
                    lStr2Col.getTargetVariable());
                assert success;
              }
            }
          }
          
          // If no argument qualified, the let keeps its old child and isChanged is not set for it.
          if (!letList.isEmpty()) {
            // The new lets are joined into one operator, and a new function operator with the same
            // target variable and source id but the modified call replaces the let's child. The
            // let's variables are recomputed before it becomes the second input of the XDJoin that
            // substitutes it.
            XOperator started = AlgebraUtil.getJoinAllOperatorsVarQfyCal(letList, algebra);
            XFunction updateFun = AlgebraUtil.createXFunctionVarQfyCal(lFunction.getTargetVariable(),
                                                                       lFuncCall,
                                                                       lFunction.getSourceId(),
                                                                       algebra);
            pLet.setChild(updateFun);
            
            pLet.calculateVariables();
            
            substitute = AlgebraUtil.createXDJoinVarQfyCal(started, pLet, algebra);
            
            isChanged = true;
            recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
          }
        }

      }
    }

    /**
     * The serialize call receives a clone of the variable expression plus a fixed option string.
     * It is typed before being wrapped in an evaluate bound to a freshly generated variable name.
     */
    private XEvaluate createXEvaluateSerialize(VarName pVarFrom) throws XQueryException {
      assert pVarFrom != null;

      // serialization options
      final String outputForScript = 
          "method=xml,indent=no,omit-xml-declaration=yes,standalone=omit,encoding=UTF-8," +
          "cdata-section-elements=";
      
      Literal lLiteral = new Literal(Literal.STRING, outputForScript);
      
      FunctionCall funcSerialize = ExprUtil.createFunctionCallSerialize(
          pVarFrom.cloneExpression(), lLiteral);
      
      typeVisitor.typeExpression(funcSerialize);

      XEvaluate lEvaluate = AlgebraUtil.createXEvaluateVarQfyCal(
          varNameGenerator.newVarName(),
          funcSerialize, 
          algebra);

      return lEvaluate;
    }

    /**
     * The let binds the evaluate's target under another fresh name, so each call uses two new
     * variable names.
     */
    private XLet createXLetXEvaluateSerialize(VarName pVarFrom) throws XQueryException {
      assert pVarFrom != null;

      XEvaluate lEvaluateSerialize = createXEvaluateSerialize(pVarFrom);

      return AlgebraUtil.createXLetVarQfyCal(lEvaluateSerialize.getTargetVariable(), 
          varNameGenerator.newVarName(), 
          lEvaluateSerialize, 
          algebra);
    }

    private XEvaluate createXEvaluateStr2XmlCol(VarName pVarFrom)
        throws XQueryException {
      assert pVarFrom != null;

      // As with serialize, a clone of the variable is passed, and the call is typed before the
      // evaluate is built.
      FunctionCall lFunction = ExprUtil.createFunctionCallStr2XmlCol(pVarFrom.cloneExpression());
      typeVisitor.typeExpression(lFunction);

      XEvaluate lEvaluate = AlgebraUtil.createXEvaluateVarQfyCal(
          varNameGenerator.newVarName(), lFunction, algebra);

      return lEvaluate;
    }

    private XLet createXLetXEvaluateStr2XmlCol(VarName pVarFrom)
        throws XQueryException {
      assert pVarFrom != null;

      XEvaluate lEvaluate = createXEvaluateStr2XmlCol(pVarFrom);

      XLet lLet = AlgebraUtil.createXLetVarQfyCal(lEvaluate.getTargetVariable(), 
          varNameGenerator.newVarName(),
          lEvaluate, algebra);
      // Only the Str2XmlCol let is marked scope sensitive; the serialize let keeps its default
      // setting.
      lLet.setScopeSensitive(true);

      return lLet;
    }

    /**
     * This overload accepts a plain local name, wraps it in a QName and VarName, then delegates to
     * the VarName version.
     */
    private XLet createXLetXEvaluateStr2XmlCol(String pVarFrom)
    throws XQueryException {
      assert  pVarFrom != null;

      VarName lVarFrom = new VarName(new QName(pVarFrom));
      assert lVarFrom != null;

      return createXLetXEvaluateStr2XmlCol(lVarFrom);
    }
  }
  
}
