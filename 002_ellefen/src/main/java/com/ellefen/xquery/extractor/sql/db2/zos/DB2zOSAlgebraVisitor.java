/*
 * On DB2 for z/OS major version 9, gives each value written to a binary target an explicit cast to
 * that target's type, after the common DB2 pass has run. Change nodes supply (target type, value)
 * pairs. A recursive checker unwraps renames and projections down to single values, then either
 * retargets an existing cast or wraps the value in a new one, editing the tree in place.
 */
package com.ellefen.xquery.extractor.sql.db2.zos;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.ExpressionList;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.sql.db2.DB2AlgebraVisitor;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

/**
 * DB2zOSAlgebraVisitor
 *
 */
public class DB2zOSAlgebraVisitor extends DB2AlgebraVisitor
{

  public DB2zOSAlgebraVisitor(ExtractorSession sess)
  {
    super(sess);
  }

  public void visit(UnOpChange expr) throws XQueryException
  {
    super.visit(expr);

    if (_session.databaseMajor == 9)
    {
      // On version 9, values assigned to binary targets get an explicit binary cast.
      // The parameter list holds pairs of (type info, child value).

      List params = expr.getParameterList();
      int sz = params.size();
      // The list must have an even size, since each step reads both index i and index i+1.
      for (int i = 0; i < sz; i+=2)
      {
        checkZosV9BinaryCast((Expression)params.get(i), (Expression)params.get(i+1));
      }
    }
  }

  private final void checkZosV9BinaryCast(Expression typeInfo, Expression childInfo)
  {
    // Only one rename level is removed, so a cast added further down wraps the renamed operand,
    // not the rename itself.
    if (childInfo.getExpressionKind() == Expression.RENAME_ITEM)
      childInfo = ((RenameItem)childInfo).getOperand();
    switch (childInfo.getExpressionKind())
    {
      case Expression.UN_OP_PROJECT:
        // A list of target types is matched to the projection's columns by position, so it must
        // hold at least as many entries as the projection has columns.
        if (typeInfo.getExpressionKind() == Expression.EXPRESSION_LIST)
        {
          List typeList = ((ExpressionList)typeInfo).getExprList();
          List childList = ((UnOpProject)childInfo).getParameterList();
          int sz = childList.size();
          for (int i = 0; i < sz; i++)
          {
            checkZosV9BinaryCast((Expression)typeList.get(i), (Expression)childList.get(i));
          }
        }
        else
        {
          // A single target type implies a one-column projection, and the assert checks this only
          // when assertions are enabled.
          UnOpProject unProj = (UnOpProject)childInfo;
          assert unProj.getParameterList().size() == 1;
          checkZosV9BinaryCast(typeInfo, (Expression)unProj.getParameterList().get(0));
        }
        break;

      // An existing cast is retargeted instead of being nested inside a second cast.
      case Expression.XF_CAST:
        if (typeInfo.getJdbcType().isBinary())
          ((XfCast)childInfo).setTargetType(typeInfo.getJdbcType());
        break;

      default:
        if (typeInfo.getJdbcType().isBinary())
        {
          String name = typeInfo.getJdbcType().getTypeName();
          // Only binary types whose name contains BINARY, such as VARBINARY, get a new cast, and
          // other binary types are left unchanged.
          if (name.indexOf("BINARY") >= 0)
          {
            // Wrap the child in a cast to the binary target type.
            childInfo.getFather().replaceChild(childInfo, new XfCast(childInfo, typeInfo.getJdbcType()));
          }
        }
    }
  }
}
