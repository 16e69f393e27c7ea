/*
 * A binary atomic comparison node of kind BIN_OP_COMPARE. Besides the operator code and operands
 * held by BinaryAtomicOp, it carries a simple-string-compare flag that callers set and read.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

public final class BinOpCompare extends BinaryAtomicOp
{
    /**
     * Defaults to false and is not read anywhere within this class.
     */
    private boolean _simpleStringCompare = false;

    public BinOpCompare(int op, Expression leftOperand, Expression rightOperand)
    {
        super(op, leftOperand, rightOperand);
    }

    public int getExpressionKind()
    {
        return Expression.BIN_OP_COMPARE;
    }

    public boolean isSimpleStringCompare()
    {
        return _simpleStringCompare;
    }

    public void setSimpleStringCompare(boolean state)
    {
        _simpleStringCompare = state;
    }

    /**
     * Double dispatch: the SQL visitor's overload for BinOpCompare receives both the fragment and
     * this node.
     */
    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException
    {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    /**
     * Operator codes 0 through 5 are accepted.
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
     * Each operand may be a plain expression or a one-column query; null fails.
     */
    public boolean isValidOperand(Expression operand)
    {
        return ((operand != null) && (IsExpression(operand) || IsOneColumnQuery(operand)));
    }
}
