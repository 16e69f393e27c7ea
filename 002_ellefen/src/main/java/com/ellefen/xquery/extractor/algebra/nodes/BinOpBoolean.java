/*
 * A binary atomic node of kind BIN_OP_BOOLEAN that joins two operands under an operator code held
 * by BinaryAtomicOp, with visitor dispatch and its own validity checks.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

public final class BinOpBoolean extends BinaryAtomicOp
{
    public BinOpBoolean(int op, Expression leftOperand, Expression rightOperand)
    {
        super(op, leftOperand, rightOperand);
    }

    public int getExpressionKind()
    {
        return Expression.BIN_OP_BOOLEAN;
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
     * Only codes 0 and 1 are accepted, a narrower range than the arithmetic and comparison nodes
     * allow.
     */
    public boolean isValidOperator(int operator)
    {
        switch (operator)
        {
        case 0:
        case 1:
            return true;

        default:
            return false;
        }
    }

    /**
     * Both operands must themselves be boolean expressions; null is rejected.
     */
    public boolean isValidOperand(Expression operand)
    {
        return ((operand != null) && IsBooleanExpression(operand));
    }
}
