package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;

import java.util.List;
import java.util.Map;

/**
 * Base node for a function call. Each argument gets this node as father, and the argument count is
 * checked against the expression kind by isValidArgumentNumber.
 */
public abstract class XFunction extends Expression {

  // --- List of arguments for this function.
  protected List _arguments;
  // --- Id of the function
  protected int _xqueryFunction;

  /**
   * The function id is stored apart from getExpressionKind. One kind can carry different ids, as
   * XfExtractPartFromDate shows.
   */
  public XFunction(int xqueryFunction) {
    super();
    setXQueryFunctionId(xqueryFunction);
  }

  public XFunction(int functionCode, Expression expr) {
    this(functionCode);

    // getExpressionKind is called here while the subclass is still being constructed. Overrides
    // must therefore return a constant and not read subclass fields.
    assert isValidArgumentNumber(1);
    // The list must exist before addArgument appends to it.
    _arguments = AlgebraTools.CreateList(1);
    addArgument(expr);
  }

  public XFunction(int functionCode, Expression expr1, Expression expr2) {
    this(functionCode);
    assert isValidArgumentNumber(2);
    _arguments = AlgebraTools.CreateList(2);
    addArgument(expr1);
    addArgument(expr2);
  }

  public XFunction(int functionCode, Expression expr1, Expression expr2,
          Expression expr3) {
    this(functionCode);
    assert isValidArgumentNumber(3);
    _arguments = AlgebraTools.CreateList(3);
    addArgument(expr1);
    addArgument(expr2);
    addArgument(expr3);
  }

  public XFunction(int functionCode, List args) {
    this(functionCode);
    setArguments(args);
  }

  /**
   * Null arguments are rejected only when assertions are enabled.
   */
  private void addArgument(Expression argument) {
    assert argument != null;
    _arguments.add(argument);
    argument.setFather(this);
  }

  protected synchronized Object clone(Map cloneMap)
          throws CloneNotSupportedException {
    XFunction cloned = (XFunction) super.clone(cloneMap);
    // Without an argument list nothing is copied.
    if (getArguments() != null) {
      // Going through setArguments re-checks the count and makes the clone the father of the
      // copied arguments.
      cloned.setArguments(cloneExprList(getArguments(), cloneMap));
    }
    return cloned;
  }

  /**
   * Set the function Id
   *
   * @param i
   *          the function Id
   */
  public void setXQueryFunctionId(int i) {
    _xqueryFunction = i;
  }

  /**
   * gives the Id of the function of this expression
   *
   * @return the function Id
   */
  public int getXQueryFunctionId() {
    return _xqueryFunction;
  }

  /**
   * Gives the name of the function of this expression
   *
   * @return the function name
   */
  public abstract String getFunctionName();

  /**
   * Return the arguments of this function
   *
   * @return a List
   */
  public List getArguments() {
    return _arguments;
  }

  /**
   * Set the arguments of this function
   *
   * @param args
   *          the original List of arguments
   */
  protected void setArguments(List args) {
    // A null list counts as zero arguments.
    assert isValidArgumentNumber((args == null) ? 0 : args.size());
    _arguments = args;
    setThisAsFather(_arguments);
  }

  /**
   * Return the ith argument of this function
   *
   * @param position
   *          the position of the wanted argument
   * @return the ith argument
   */
  public Expression getArgument(int position) {
    // position is zero-based and must be below getArgumentNumber(). Without assertions, a bad
    // position fails inside List.get.
    assert null != _arguments && _arguments.size() > position;
    return (Expression) _arguments.get(position);

  }

  /**
   * Replace one of the original children expression of this function
   *
   * @param exprToBeReplaced
   *          the old children
   * @param newExpr
   *          the new children (replace the other one)
   * @return true if the replacing worked, false otherwise
   */
  public boolean replaceChild(Expression exprToBeReplaced, Expression newExpr) {
    int index = 0;
    return replaceChildInList(_arguments, exprToBeReplaced, newExpr);
  }

  /**
   * Return the number of arguments for this function
   *
   * @return the number of argument
   */
  public int getArgumentNumber() {
    return (_arguments == null ? 0 : _arguments.size());
  }

  /* Define which XFunction can be build with which number of arguments */
  protected boolean isValidArgumentNumber(int number) {
    // -1 means any number of arguments is accepted, as for kinds 119, 121, 123, 132 and 140.
    int expected = -1;
    switch (getExpressionKind()) {
    case Expression.XF_CURRENT_DATE_TIME:
    case Expression.XF_CURRENT_DATE:
    case Expression.XF_CURRENT_TIME:
      expected = 0;
      break;

    case Expression.XF_CONTAINS:
    case Expression.XF_ENDS_WITH:
    case Expression.XF_STARTS_WITH:
    case Expression.XF_SUBSTRING_BEFORE:
    case Expression.XF_SUBSTRING_AFTER:
      expected = 2;
      break;

    case Expression.XF_ABS:
    case Expression.XF_CEILING:
    case Expression.XF_FLOOR:
    case Expression.XF_ROUND:
      expected = 1;
      break;

    case Expression.XF_STRING_LENGTH:
    case Expression.XF_LOWER_CASE:
    case Expression.XF_UPPER_CASE:
      expected = 1;
      break;

    case Expression.XF_CONCAT:
    case Expression.DF_SQL_GENERIC_FUNCTION:
    case Expression.DF_XMLQUERY:
      expected = -1;
      break;

    case Expression.XF_SUB_STRING:
      expected = -1;
      break;

    case Expression.JDBC_ESCAPE:
      expected = -1;
      break;

    case Expression.XF_EXTRACT_PART_FROM_DATE:
      expected = 1;
      break;

    case Expression.DF_DECIMAL:
      expected = 3;
      break;

    case Expression.XF_DATETIME:
      expected = 2;
      break;

    case Expression.XF_COMPARE:
      expected = 2;
      break;

    case Expression.DF_RTRIM:
    case Expression.DF_LTRIM:
      expected = 1;
      break;

    case Expression.XF_REPLACE:
      expected = 3;
      break;

    case Expression.XF_TRANSLATE:
      expected = 3;
      break;

    // An unlisted kind fails only with assertions on. Otherwise expected stays -1 and every count
    // passes.
    default:
      assert false;
      break;
    }
    // For example, kind 109 gives true with 1 argument and false with 2.
    return ((number == expected) || (expected == -1));
  }
}
