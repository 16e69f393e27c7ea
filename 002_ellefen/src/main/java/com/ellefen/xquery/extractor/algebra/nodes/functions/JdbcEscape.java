/*
 * Builds algebra nodes for JDBC escape functions, each identified by an integer escape id that
 * DefaultSqlProfile turns into a function name. The constructors pass -1 as the XFunction id and
 * keep the escape id separately. The static factories give named entry points: CONCAT and the list
 * form of IFNULL construct a node directly, while the rest go through CreateFunction, which first
 * asks inlineFunction whether the call may be pushed inside a projection.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.extractor.sqlprofile.DefaultSqlProfile;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

public class JdbcEscape extends XFunction {

  /**
   * Escape id; getFunctionName and the visitors read it, and setJdbcEscape may change it after
   * construction.
   */
  private int _jdbcEscape;

  public JdbcEscape(int f, Expression oneArgument) {
    super(-1, oneArgument);
    setJdbcEscape(f);
  }

  public JdbcEscape(int f, Expression twoArguments, Expression secondArg) {
    super(-1, twoArguments, secondArg);
    setJdbcEscape(f);
  }

  public JdbcEscape(int f, Expression threeArguments, Expression secondArg,
      Expression thirdArgument) {
    super(-1, threeArguments, secondArg, thirdArgument);
    setJdbcEscape(f);
  }

  public JdbcEscape(int f, List arguments) {
    super(-1, arguments);
    setJdbcEscape(f);
  }

  public int getExpressionKind() {
    return Expression.JDBC_ESCAPE;
  }

  public String getFunctionName() {
    // Built on every call as "ellefen-sql-jdbc:" followed by the name DefaultSqlProfile gives the
    // escape id.
    return new StringBuffer("ellefen-sql-jdbc:").append(
        DefaultSqlProfile.GetJdbcFunctionName(_jdbcEscape))
        .toString();
  }

  public void accept(SqlFragment fragment, GenerateSqlVisitor visitor)
      throws XQueryException {
    visitor.visit(fragment, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

  public int getJdbcEscape() {
    return _jdbcEscape;
  }

  public void setJdbcEscape(int f) {
    _jdbcEscape = f;
  }

  // Special functions
  public static Expression CONCAT(Expression left, Expression right) {
    // CONCAT uses id 4 and bypasses CreateFunction, building the node at once.
    return new JdbcEscape(4, left, right);
  }

  /**
   * The list form of IFNULL builds a node with id 1 for however many arguments the list holds; the
   * two-argument form uses the same id through CreateFunction.
   */
  public static Expression IFNULL(List args) {
    return new JdbcEscape(1, args);
  }

  public static Expression RIGHT(Expression arg1, Expression arg2) {
    return CreateFunction(5, arg1, arg2);
  }

  public static Expression LOCATE(Expression arg1, Expression arg2) {
    return CreateFunction(7, arg1, arg2);
  }

  public static Expression LEFT(Expression arg1, Expression arg2) {
    return CreateFunction(6, arg1, arg2);
  }

  /**
   * Both SUBSTRING forms use id 8, with two or three arguments.
   */
  public static Expression SUBSTRING(Expression arg1, Expression arg2) {
    return CreateFunction(8, arg1, arg2);
  }

  public static Expression SUBSTRING(Expression arg1, Expression arg2,
      Expression arg3) {
    return CreateFunction(8, arg1, arg2, arg3);
  }

  public static Expression ROUND(Expression arg1, Expression arg2) {
    return CreateFunction(28, arg1, arg2);
  }

  public static Expression IFNULL(Expression arg1, Expression arg2) {
    return CreateFunction(1, arg1, arg2);
  }

  public static Expression REPLACE(Expression arg1, Expression arg2,
      Expression arg3) {
    return CreateFunction(9, arg1, arg2, arg3);
  }

  // Unary
  public static Expression LENGTH(Expression arg1) {
    return CreateFunction(26, arg1);
  }

  public static Expression FLOOR(Expression arg1) {
    return CreateFunction(23, arg1);
  }

  /**
   * LCASE and UCASE use ids 2 and 3 through the one-argument CreateFunction.
   */
  public static Expression LCASE(Expression arg1) {
    return CreateFunction(2, arg1);
  }

  public static Expression UCASE(Expression arg1) {
    return CreateFunction(3, arg1);
  }

  public static Expression SIGN(Expression arg1) {
    return CreateFunction(27, arg1);
  }

  //
  // Helper functions
  //
  private static boolean inlineFunction(int fun) {
    // Every path leaves the result false, cases 1 and 4 included, so each CreateFunction overload
    // skips its projection branch and returns a new JdbcEscape over the given arguments.
    boolean result = false;
    switch (fun) {
      case 1:
      case 4:
        result = false;
        break;
    }
    return result;
  }

  /**
   * When inlining applies and the argument is an UnOpProject, the call is pushed inside it: the
   * projection and its first RenameItem lose their JDBC types, the item's operand is wrapped by a
   * recursive call, and the projection itself is returned in place of a new node.
   */
  private static Expression CreateFunction(int fun, Expression arg1) {
    Expression result = null;
    if (inlineFunction(fun) && arg1.getExpressionKind() == Expression.UN_OP_PROJECT) {
      arg1.setJdbcType(null);
      UnOpProject function = (UnOpProject) arg1;
      RenameItem item = (RenameItem) function.getItemList().get(0);
      item.setJdbcType(null);
      item.setOperand(CreateFunction(fun, item.getOperand()));
      result = arg1;
    }
    else {
      result = new JdbcEscape(fun, arg1);
    }
    return result;
  }

  /**
   * Tries arg1 before arg2 and pushes the call into the first one that is an UnOpProject, leaving
   * the other argument as it stands; with no projection it builds a plain node.
   */
  private static Expression CreateFunction(int fun, Expression arg1,
      Expression arg2) {
    Expression result = null;
    if (inlineFunction(fun)) {
      if (arg1.getExpressionKind() == Expression.UN_OP_PROJECT) {
        arg1.setJdbcType(null);
        UnOpProject function = (UnOpProject) arg1;
        RenameItem item = (RenameItem) function.getItemList().get(0);
        item.setJdbcType(null);
        item.setOperand(CreateFunction(fun, item.getOperand(), arg2));
        result = arg1;
      }
      else if (arg2.getExpressionKind() == Expression.UN_OP_PROJECT) {
        arg2.setJdbcType(null);
        UnOpProject function = (UnOpProject) arg2;
        RenameItem item = (RenameItem) function.getItemList().get(0);
        item.setJdbcType(null);
        item.setOperand(CreateFunction(fun, arg1, item.getOperand()));
        result = arg2;
      }
      else { result = new JdbcEscape(fun, arg1, arg2); }
    }
    else { result = new JdbcEscape(fun, arg1, arg2); }
    return result;
  }

  /**
   * Same rule for three arguments: only the first UnOpProject among arg1, arg2 and arg3 is
   * entered, so if arg1 and arg3 are both projections only arg1's item is rewritten.
   */
  private static Expression CreateFunction(int fun, Expression arg1,
      Expression arg2, Expression arg3) {
    Expression result = null;
    if (inlineFunction(fun)) {
      if (arg1.getExpressionKind() == Expression.UN_OP_PROJECT) {
        arg1.setJdbcType(null);
        UnOpProject function = (UnOpProject) arg1;
        RenameItem item = (RenameItem) function.getItemList().get(0);
        item.setJdbcType(null);
        item.setOperand(CreateFunction(fun, item.getOperand(), arg2, arg3));
        result = arg1;
      }
      else if (arg2.getExpressionKind() == Expression.UN_OP_PROJECT) {
        arg2.setJdbcType(null);
        UnOpProject function = (UnOpProject) arg2;
        RenameItem item = (RenameItem) function.getItemList().get(0);
        item.setJdbcType(null);
        item.setOperand(CreateFunction(fun, arg1, item.getOperand(), arg3));
        result = arg2;
      }
      else if (arg3.getExpressionKind() == Expression.UN_OP_PROJECT) {
        arg3.setJdbcType(null);
        UnOpProject function = (UnOpProject) arg3;
        RenameItem item = (RenameItem) function.getItemList().get(0);
        item.setJdbcType(null);
        item.setOperand(CreateFunction(fun, arg1, arg2, item.getOperand()));
        result = arg3;
      }
      else { result = new JdbcEscape(fun, arg1, arg2, arg3); }
    }
    else { result = new JdbcEscape(fun, arg1, arg2, arg3); }
    return result;
  }

}
