/*
 * A binary atomic node of kind BIN_OP_ARITHMETIC whose operator code and two operands are held by
 * BinaryAtomicOp. This class supplies the kind, visitor dispatch, and which operators and operands
 * are accepted.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

public final class BinOpArithmetic extends BinaryAtomicOp
{
    public BinOpArithmetic(int op, Expression left, Expression right)
    {
        super(op, left, right);
    }

    public int getExpressionKind()
    {
        return Expression.BIN_OP_ARITHMETIC;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException
    {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    /**
     * Accepts operator codes 0 through 5 and rejects every other value.
     */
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
     * An operand passes if it is non-null and is either a plain expression or a one-column query,
     * using the inherited static checks.
     */
    public boolean isValidOperand(Expression operand)
    {
        return (operand != null &&
                (IsExpression(operand) || IsOneColumnQuery(operand)));
    }
}
