/*
 * Represents an if in the algebra tree: a condition expression, the set of variables that
 * condition uses, a then child and an else child, with the result bound to one target variable.
 * The declared variables are just the target variable, while the external variables join both
 * children's external variables with the condition's variables. calculateQuantifiers combines the
 * two branches into the result quantifier, the void flag and the target variable's type. The type
 * getters assert on that type, so calculateQuantifiers must run before them and before
 * cloneOperator, which clones both children and the expression.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class XIf extends XOperator
{
  /**
   * The If expression.
   */
  private Expression expression;
  
  /**
   * The free variables of the expression.
   */
  private Set expressionVariables;
  
  
  /**
   * The then child.
   */
  private XOperator thenChild;
  
  /**
   * The else child.
   */
  private XOperator elseChild;
  
  /* The target variable */
  private String targetVariable;
  
  /* The XQType of the target variable */
  private XQType xqtypeTargetVariable = null;
  
  /**
   * Set to null by removeExprInfo, which hasExprInfo reports; setExpression without an ExprInfo
   * argument replaces it with a fresh one.
   */
  private ExprInfo exprInfo;

  
  XIf (Expression expr, String targetVariable, XOperator thenChild, XOperator elseChild) throws XQueryException
  {
    // precondition
    assert (expr != null);
    assert (targetVariable != null);
    assert (thenChild != null);
    assert (elseChild != null);
    // The two branches must be distinct operator objects.
    assert (thenChild != elseChild);
    
    this.expression = expr;
    // Computed here and again in each setExpression, so the set always matches the current
    // condition.
    this.expressionVariables = ExprGetAllVariableNames.getVariableNames (expr);
    this.targetVariable = targetVariable;
    this.thenChild = thenChild;
    this.elseChild = elseChild;    
    this.exprInfo = new ExprInfo ();
  }

  /**
   * Returns the then child.
   */
  public XOperator getThenChild()
  {
    return thenChild;
  }

  /**
   * Returns the else child.
   */
  public XOperator getElseChild()
  {
    return elseChild;
  }
  
  /**
   * Sets the then child.
   */
  void setThenChild (XOperator child)
  {
    assert (child != null);
    thenChild = child;
  }

  /**
   * Sets the else child.
   */
  void setElseChild (XOperator child)
  {
    assert (child != null);
    elseChild = child;
  }

  public String getTargetVariable()
  {
    return targetVariable;
  }

  public void setTargetVariable (String variable)
  {
    assert (variable != null);
    targetVariable = variable;
  }
  
  public int getQuantifierTargetVariable()
  {
    // Only calculateQuantifiers sets this type; since it is primed there, its quantifier is
    // exactly one unless the type is empty.
    assert (xqtypeTargetVariable != null);
    assert (xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
            xqtypeTargetVariable.isEmpty());
    return xqtypeTargetVariable.quantifier();
  }

  public XQType getXQTypeTargetVariable()
  {
    assert (xqtypeTargetVariable != null);
    assert (xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
                xqtypeTargetVariable.isEmpty());

    return xqtypeTargetVariable;
  }

  /**
   * Returns the If expression.
   */
  public Expression getExpression()
  {
    return expression;
  }

  public void setExpression (final Expression expr) throws XQueryException
  {
    assert (expr != null);
    this.expression = expr;
    this.expressionVariables = ExprGetAllVariableNames.getVariableNames (expr);
    exprInfo = new ExprInfo ();
  }

  public void setExpression (final Expression expr, final ExprInfo exprInfo) throws XQueryException
  {
    assert (expr != null);
    assert (exprInfo != null);
    this.expression = expr;
    this.expressionVariables = ExprGetAllVariableNames.getVariableNames (expr);
    this.exprInfo = exprInfo;
  }

  /**
   * Returns the used variables of the expression
   * 
   * @return Returns the used variables of the expression
   */
  public Set getExpressionVariables()
  {
    return expressionVariables;
  }

  /**
   * Returns the expression info of this if.
   */
  public ExprInfo getExprInfo()
  {
    assert (exprInfo != null);
    return exprInfo;
  }

  /**
   * Removes the expression info of this if.
   */
  public void removeExprInfo ()
  {
    assert (exprInfo != null);
    assert (exprInfo != null);
    // sourceInfo is inherited; removal is only allowed once a source is assigned and that source
    // is not a builtin one.
    assert ((sourceInfo != null) && (! sourceInfo.isSourceIdBuiltin()));
    exprInfo = null;
  }

  /**
   * Returns true if this operator still has the original expression info.
   */
  public boolean hasExprInfo ()
  {
    return exprInfo != null;
  }

  void calculateVariables() throws XQueryException
  {
    calculateAllDeclaredVariables();
    calculateAllExternalVariables();
  }

  /**
   * 
   * @see com.ellefen.xquery.mediator.algebra.XOperator#calculateVariables(com.ellefen.xquery.mediator.algebra.RecalculateVariablesFlags)
   */
  public void calculateVariables (final RecalculateVariablesFlags flags) throws XQueryException
  {
    //preconditions
    assert ((flags != null));
    assert (flags.isSet());

    if (flags.isAllDeclaredVariablesFlagSet()) {
      calculateAllDeclaredVariables();
    }
    if (flags.isAllExternalVariablesFlagSet()) {
      calculateAllExternalVariables();
    }
  }

  private void calculateAllDeclaredVariables() throws XQueryException
  {
    // An existing set is cleared and reused rather than replaced, so afterwards it holds only the
    // target variable, and the add must succeed because the set was just emptied.
    if (allDeclaredVariables == null) {
      allDeclaredVariables = new VarSingleton ();
    }
    else {
      allDeclaredVariables.clear ();
    }
    boolean success = allDeclaredVariables.add (targetVariable);
    assert (success);
  }
  
  private void calculateAllExternalVariables() throws XQueryException
  {
    //calculate external variables of then- and else-child
    Set externalVarsThen = getThenChild().getAllExternalVariables();
    Set externalVarsElse = getElseChild().getAllExternalVariables();
    
    int sizeThen = externalVarsThen.size();
    int sizeElse = externalVarsElse.size();
    // Example: then {} and else {} with a condition using {$x} gives a VarSingleton holding $x;
    // then {$a} and else {$b} with {$x} gives a HashSet of $a, $b and $x.
    if ((sizeThen == 0) &&
        (sizeElse == 0) &&
        (expressionVariables.size() == 1)) {
      allExternalVariables = new VarSingleton();
      allExternalVariables.addAll(expressionVariables);
    }
    else {
      //join external variables of then- and else-child and the expression
      allExternalVariables = new HashSet();
      allExternalVariables.addAll(externalVarsThen);
      allExternalVariables.addAll(externalVarsElse);
      allExternalVariables.addAll(expressionVariables);
    }
  }

  void calculateQuantifiers(Algebra allOperators) throws XQueryException
  {
    // Only one branch runs, so the result quantifier is the choice between the two branch
    // quantifiers.
    quantifier = Quantifier.choice(getThenChild().getQuantifier(),
                                   getElseChild().getQuantifier());
    assert (Quantifier.debugCheck(quantifier));
    
    //calculate XQTypeTargetVariable
    XQType xqTypeThen = com.ellefen.xquery.mediator.algebra.AlgebraGetXQType.getXQType(
        getThenChild());
    XQType xqTypeElse = com.ellefen.xquery.mediator.algebra.AlgebraGetXQType.getXQType(
        getElseChild());
    ArrayList alternatives = new ArrayList(2);
    alternatives.add(xqTypeThen);
    alternatives.add(xqTypeElse);
    // The target type is the union of both branch types; an empty union stays the empty type,
    // anything else is primed to a single item type.
    XQType xqType = XQType.createUnion(alternatives);
    xqtypeTargetVariable =
      (xqType.isEmpty()) ? XQType.createEmpty() : xqType.prime();
    assert (xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
            xqtypeTargetVariable.isEmpty());

    boolean isThenVoid = getThenChild().isVoid();
    boolean isElseVoid = getElseChild().isVoid();
    // The if is void when both branches are void, or when one branch is void and the other's type
    // is none.
    boolean isIfVoid = (isThenVoid && xqTypeElse.isNone()) ||
                       (xqTypeThen.isNone() && isElseVoid) ||
                       (isThenVoid && isElseVoid);

    // A void if must have quantifier 1.
    assert ((isIfVoid && 
             (quantifier == Quantifier.ZERO_OR_ONE)) ||
            (! isIfVoid));
    isVoid = isIfVoid;

  }
  
  public void accept (final AlgebraVisitor algVis) throws XQueryException
  {
    algVis.visit (this);
  }
  

  public int getOperatorKind()
  {
    return XOperator.XIF;
  }

	public String toString()
	{
    return "XIf";

	}
	
  public XOperator cloneOperator() throws XQueryException
  {
    XOperator thenChild = this.thenChild.cloneOperator();
    XOperator elseChild = this.elseChild.cloneOperator();
    String targetVar = this.targetVariable; // java.lang.String is immutable
    Expression expression =  this.expression.cloneExpression();

    XIf op = new XIf (expression, targetVar, thenChild, elseChild);

    // Copies the computed target type; a clone made before calculateQuantifiers has no type to
    // copy.
    op.xqtypeTargetVariable = (XQType) xqtypeTargetVariable.clone ();
    // Replaces the set the constructor recomputed from the cloned expression with a copy of this
    // operator's set.
    op.expressionVariables = new HashSet (expressionVariables.size ());
    op.expressionVariables.addAll (expressionVariables);
    // A removed ExprInfo stays removed in the clone.
    op.exprInfo = (exprInfo != null) ? (ExprInfo) exprInfo.clone () : null;
    cloneCommonProperaties (op);
    return op;
  }

/**
 * Loads a class by name and rethrows ClassNotFoundException as NoClassDefFoundError with the
 * original as cause, so callers handle no checked exception.
 */
static Class classForName(String className) {
try {
return Class.forName(className);
} catch (ClassNotFoundException x) {
throw (NoClassDefFoundError) new NoClassDefFoundError().
initCause(x);
}
}

static Class xIfClass;


}
