/*
 * A comparison of kind BIN_OP_COMPARE_ANY built on BinaryAtomicOp with operator codes 0 through 5.
 * Its left operand may be a plain expression or a one-column query, but its right operand must be
 * a one-column query.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

public final class BinOpCompareAny extends BinaryAtomicOp
{
    public BinOpCompareAny(int operator, Expression leftOperand, Expression rightOperand)
    {
        super(operator, leftOperand, rightOperand);
    }

    public int getExpressionKind()
    {
        return Expression.BIN_OP_COMPARE_ANY;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException
    {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    public boolean isValidOperator(int operator)
    {
        switch (operator)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            return true;

        default:
            return false;
        }
    }

    /**
     * The two sides follow different rules, so this single-operand check is not meant to be
     * called; it asserts and otherwise rejects everything.
     */
    public boolean isValidOperand(Expression operand)
    {
        assert false : "Shouldn't get called: use isValidLeftOperand or isValidRightOperand";

        return false;
    }

    public boolean isValidLeftOperand(Expression expression)
    {
        return (expression != null &&
                (Expression.IsExpression(expression) || IsOneColumnQuery(expression)));
    }

    /**
     * Unlike the left side, a plain expression is not enough on the right: only a one-column query
     * passes.
     */
    public boolean isValidRightOperand(Expression expression)
    {
        return (expression != null && IsOneColumnQuery(expression));
    }
}
