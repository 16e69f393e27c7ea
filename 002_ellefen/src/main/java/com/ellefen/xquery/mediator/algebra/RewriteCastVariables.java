/*
 * Adds explicit casts for variables whose static types are too loose. Each such variable is bound
 * to a new let variable that holds the cast, and that let is joined into the operator tree. One
 * pass covers arguments of SQL update and SQL adapter extension calls, cast to the declared atomic
 * parameter type. A second pass covers comparison operands in let and select expressions, cast to
 * xs:string. Both passes use castVariable, which renames the referenced VarName in place, so the
 * enclosing expression reads the cast result without being rebuilt.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.TypingUtils;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xml.schema.BuiltInType;

public class RewriteCastVariables extends RewriteRule
{
  /**
   * Resets the rule's flags first, so nothing from an earlier call carries over, then runs each
   * pass only when the algebra has something for it to work on.
   */
  public void rewrite(Algebra algebra, int builtInModuleNameSpacesSize) throws XQueryException
  {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
    assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
    assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
    assert builtInModuleNameSpacesSize == 0;

    isChanged = false;
    isCalculateQuantifiersNeeded = false;

    boolean isChangedByVariables = false;
    boolean isChangedByExpressions = false;

    if ((algebra.getNrOfSqlAdapterExtension() > 0) || (algebra.getNrOfSqlUpdate() > 0))
      isChangedByVariables = (new RewriteCastVariablesVisitor()).rewrite(algebra);

    if ((algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) &&
        (algebra.getNrOfSelects() > 0))
      isChangedByExpressions = (new RewriteCastExpressionVisitor()).rewrite(algebra);

    isUpdateStatisticsNeeded = isChangedByVariables || isChangedByExpressions;
  }

  /**
   * Binds a fresh variable to a cast of v and points v at that variable. The cast is built on a
   * clone of v taken before the rename, so the cast still reads the old variable. For example, $a
   * becomes $n, with let $n := $a cast as castType. The returned XLet is not yet in the tree, so
   * the caller must join it above the operator that uses v.
   */
  private static XLet castVariable(VarName v, XQType castType, Algebra algebra) throws XQueryException
  {
    assert v != null;
    assert castType != null;
    assert castType.isAtomic();
    assert !castType.isUnion();
    assert algebra != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;

    CastExpr castExpr = ExprUtil.createCastExpr((VarName) v.cloneExpression(), castType.toSequenceType());
    castExpr.setXQType(castType);

    VarNameGenerator algebraVarNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
    String libVar = algebraVarNameGenerator.newVarName();
    XLet xLet = AlgebraUtil.createXLetXEvaluateVarQfyCal(libVar, castExpr, algebraVarNameGenerator, algebra);

    v.setName(new QName(libVar));
    v.setXQType(castType);

    VarDecl varDecl = new VarDecl(VarDecl.LET, new QName(libVar), castExpr);
    varDecl.setXQType(castExpr.getXQType());
    v.setVariableDeclaration(varDecl);

    return xLet;
  }

  /**
   * Visiting an XFunction collects XLets for its cast arguments in allXLet. The XLet or XRename
   * above it finds the list non-empty once super.visit returns and drains it into a replacement
   * for itself. The list is shared across the walk and must be empty at the end.
   */
  private static class RewriteCastVariablesVisitor extends AlgebraPreOrderSubstituteVisitor
  {
    private boolean isChanged;
    private Algebra algebra;
    private ArrayList allXLet;

    private boolean rewrite(Algebra algebra) throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
      assert (algebra.getNrOfSqlAdapterExtension() > 0) || (algebra.getNrOfSqlUpdate() > 0);

      this.algebra = algebra;
      allXLet = new ArrayList();

      isChanged = false;
      this.algebra.getRoot().accept(this);

      assert allXLet.isEmpty();

      return isChanged;
    }

    public void visit(XFunction x) throws XQueryException
    {
      super.visit(x);

      if (x.isSqlUpdate() || x.isSqlAdapterExtension())
      {
        Expression e = x.getExpression();
        // castVariables renames arguments in place, so e is the same call object. Setting it again
        // and recalculating variables makes the operator see the new names.
        boolean b = castVariables((FunctionCall) e);
        if (b)
        {
          x.setExpression(e);
          x.calculateVariables();

          isChanged = true;
          recalculateVariablesFlags.setRecalculateAllExternalVariables();
        }
      }
    }

    public void visit(XLet x) throws XQueryException
    {
      super.visit(x);

      if (!allXLet.isEmpty())
      {
        // In this visitor only visit(XFunction) fills allXLet, so a non-empty list after
        // super.visit means the child was such a function.
        assert x.getChild().getOperatorKind() == XOperator.XFUNCTION;

        // The joined cast lets are combined with this operator, and the result takes its place
        // through substitute.
        substitute = AlgebraUtil.createXDJoinVarQfyCal(joinAllXLet(), x, algebra);
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
      }
    }

    public void visit(XRename x) throws XQueryException
    {
      super.visit(x);

      if (!allXLet.isEmpty())
      {
        assert x.getChild().getOperatorKind() == XOperator.XFUNCTION;

        substitute = AlgebraUtil.createXDJoinVarQfyCal(joinAllXLet(), x, algebra);
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
      }
    }

    /**
     * Returns true when at least one argument was cast. Argument i is matched with declared
     * parameter i, so the declaration needs at least as many parameters as the call has arguments.
     * An argument qualifies when its parameter type is atomic but not xdt:untypedAtomic, and the
     * argument is a variable whose reduced type is a union or exactly xdt:anyAtomicType.
     */
    private boolean castVariables(FunctionCall f) throws XQueryException
    {
      assert f != null;

      boolean result = false;

      FunctionDecl functionDecl = ExprUtil.getFunctionDecl(f);
      if (f.hasArguments())
      {
        for (int i = 0; i < f.getArguments().size(); i++)
        {
          XQType declType = functionDecl.getParameters().get(i).getXQTypeOrNone();
          if (declType.isAtomicType() && !declType.isXdtUntypedAtomic())
          {
            Expression e = f.getArguments().get(i);
            // 71: variable reference
            if (e.getExpressionKind() == Expression.VAR_NAME)
            {
              XQType argumentType = e.getXQType();
              XQType argument = ExprUtil.reduce(argumentType);

              if (argument.isUnion() || (argument.getBuiltInAtomicTypeId() == BuiltInType.XDT_ANYATOMICTYPE))
              {
                VarName v = (VarName) e;

                // The cast keeps the declared item type but takes an occurrence computed from both
                // quantifiers. Cloning first keeps setOccurrence from changing the function
                // declaration's own type.
                int quantifier = TypingUtils.calculateMaxMinQuantifier(declType.quantifier(), argumentType.quantifier());
                XQType castType = (XQType) declType.clone();
                castType.setOccurrence(quantifier);
                
                XLet xLet = castVariable(v, castType, algebra);
                allXLet.add(xLet);

                result = true;
              }
            }
          }
        }
      }

      return result;
    }

    /**
     * Combines the collected lets into one operator and clears the list for the next function.
     */
    private XOperator joinAllXLet() throws XQueryException
    {
      assert !allXLet.isEmpty();
      XOperator xOperator = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLet, algebra);
      allXLet.clear();
      return xOperator;
    }
  }

  /**
   * Gathers xs:string casts for variable operands of value and general comparisons within one
   * expression. cast returns one XLet per variable cast.
   */
  private static class ExprCastVisitor extends ExprAllVisitor
  {
    private Algebra algebra;
    private ArrayList allXLet;

    private ArrayList cast(Expression e, Algebra algebra) throws XQueryException
    {
      assert e != null;
      assert algebra != null;

      this.algebra = algebra;
      allXLet = new ArrayList();

      e.accept(this);
      return allXLet;
    }

    /**
     * The left operand is handled first. When the right one is checked, the left operand may
     * already carry its new cast type.
     */
    public void visit(ComparisonExpr e) throws XQueryException
    {
      if (e.isValueComparison() || e.isGeneralComparison())
      {
        if (e.getLeftHandSide().getExpressionKind() == Expression.VAR_NAME)
          e.setLeftHandSide(cast((VarName) e.getLeftHandSide(), e.getRightHandSide().getXQType(), e.isValueComparison()));

        if (e.getRightHandSide().getExpressionKind() == Expression.VAR_NAME)
          e.setRightHandSide(cast((VarName) e.getRightHandSide(), e.getLeftHandSide().getXQType(), e.isValueComparison()));
      }
    }

    /**
     * Casts v to xs:string only when three things hold. v's type must be an atomic union that
     * passes the forEachR test for xs:string or xdt:untypedAtomic members. Its reduced type must
     * not already be xs:string. The comparison must be a value comparison, or both sides must
     * occur exactly once. type is used only for its occurrence. v is returned either way.
     */
    private VarName cast(VarName v, XQType type, final boolean isValueComparison) throws XQueryException
    {
      assert v != null;
      assert type != null;

      XQType vType = v.getXQType();

      if (vType.isAtomicType() && vType.isUnion())
      {
        if (vType.forEachR(new XQType.BooleanFunction()
              {
                public boolean f(XQType type)
                {
                  if (type.isXsString())
                    return true;

                  if (type.isXdtUntypedAtomic())
                    return true;

                  return false;
                }
              })
            &&
            !ExprUtil.reduce(vType).isXsString()
            &&
            (isValueComparison || ((vType.getOccurrence() == Quantifier.ONE)
                                   &&
                                   (type.getOccurrence() == Quantifier.ONE))))
        {
          XLet xLet = castVariable(v, XQType.createXsString(), algebra);
          allXLet.add(xLet);
        }
      }

      return v;
    }
  }

  /**
   * Runs ExprCastVisitor over the expression of an XEvaluate under an XLet and over each XSelect
   * predicate. Any resulting lets are joined into the plan at that operator.
   */
  private static class RewriteCastExpressionVisitor extends AlgebraPreOrderSubstituteVisitor
  {
    private boolean isChanged;
    private Algebra algebra;

    private boolean rewrite(Algebra algebra) throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;

      this.algebra = algebra;
      this.algebra.getRoot().accept(this);

      return isChanged;
    }

    public void visit(XLet x) throws XQueryException
    {
      super.visit(x);

      XOperator childXOperator = x.getChild();
      // Only a let over an XEvaluate carries an expression to rewrite, and other lets are left
      // unchanged.
      if (childXOperator.getOperatorKind() == XOperator.XEVALUATE)
      {
        XEvaluate xEvaluate = (XEvaluate) childXOperator;

        Expression expression = xEvaluate.getExpression();
        ArrayList allXLet = cast(expression);

        if (!allXLet.isEmpty())
        {
          XOperator joinAllXLet = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLet, algebra);

          xEvaluate.setExpression(expression);
          xEvaluate.calculateVariables();

          x.calculateVariables();

          // The join of the cast lets with this let replaces the let through substitute.
          substitute = AlgebraUtil.createXJoinOperatorVarQfyCal(joinAllXLet, x, algebra);

          isChanged = true;
          recalculateVariablesFlags.setRecalculateAllVariables();
        }
      }
    }

    public void visit(XSelect x) throws XQueryException
    {
      super.visit(x);

      Expression expression = x.getExpression();
      ArrayList allXLet = cast(expression);

      if (!allXLet.isEmpty())
      {
        XOperator joinAllXLet = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLet, algebra);
        // The select itself stays in place. Its child becomes a join of the old child with the
        // cast lets, so the predicate is evaluated where the new variables are bound.
        XJoinOperator joinOperator = AlgebraUtil.createXJoinOperatorVarQfyCal(x.getChild(), joinAllXLet, algebra);

        x.setExpression(expression);
        x.setChild(joinOperator);

        x.calculateVariables();

        isChanged = true;
        recalculateVariablesFlags.setRecalculateAllVariables();
      }
    }

    private ArrayList cast(Expression expression) throws XQueryException
    {
      assert expression != null;

      ArrayList allXLet = (new ExprCastVisitor()).cast(expression, algebra);
      return allXLet;
    }
  }
}
