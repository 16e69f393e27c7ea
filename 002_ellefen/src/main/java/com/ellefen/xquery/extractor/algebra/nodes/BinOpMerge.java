/*
 * A binary node of kind BIN_OP_MERGE whose operands are merges, projections or aggregates, so
 * nested merges form a tree with non-merge leaves. The distinct flag is pushed down through the
 * tree, getAllUnOpProjects flattens it left to right, and getJdbcType reads the leftmost
 * projection. A Mapper can be attached and read back.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

public final class BinOpMerge extends BinaryAlgebra
{
    boolean _distinct = false;
    private Mapper _mapper = null;

    public BinOpMerge(Expression left, Expression right)
    {
        super(left, right);
    }

    public BinOpMerge(Expression left, Expression right, boolean distinct)
    {
        this(left, right);
        setDistinct(distinct);
    }

    /**
     * Recurses into both operands, so every nested merge and every projection operand gets the
     * same value; aggregate operands are left alone. Operands must be non-null.
     */
    public void setDistinct(boolean state)
    {
        _distinct = state;

        for (int index = 0; index < 2; index += 1)
        {
            Expression operand = (index == 0) ? getLeftOperand() : getRightOperand();

            switch (operand.getExpressionKind())
            {
                case Expression.BIN_OP_MERGE:
                {
                    ((BinOpMerge) operand).setDistinct(state);
                    break;
                }

                case Expression.UN_OP_PROJECT:
                {
                    ((UnOpProject) operand).setDistinct(state);
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    public boolean getDistinct()
    {
        return _distinct;
    }

    /**
     * For merge(merge(P1, P2), P3) the list is P1, P2, P3; any non-merge operand, an aggregate
     * included, is added.
     */
    public List getAllUnOpProjects()
    {
        List result = AlgebraTools.CreateList();

        for (int index = 0; index < 2; index += 1)
        {
            Expression operand = (index == 0) ? getLeftOperand() : getRightOperand();

            switch (operand.getExpressionKind())
            {
                case Expression.BIN_OP_MERGE:
                {
                    result.addAll(((BinOpMerge) operand).getAllUnOpProjects());
                    break;
                }

                default:
                {
                    result.add(operand);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * The assignment in the condition steps left on each pass, and the empty body stops at the
     * first non-merge; the cast requires that leaf to be a UnOpProject.
     */
    public UnOpProject getFirstUnOpProject()
    {
        Expression leftOperand = this;

        // descend the left spine of nested merges
        while ((leftOperand = ((BinOpMerge) leftOperand).getLeftOperand()).getExpressionKind() == Expression.BIN_OP_MERGE);

        return (UnOpProject) leftOperand;
    }

    public com.ellefen.xquery.extractor.metadata.JdbcType getJdbcType()
    {
        UnOpProject first = getFirstUnOpProject();

        // The merge is expected to yield one column, so the first projection's type stands for the
        // whole merge.
        assert (first.getItemList().size() == 1);

        return first.getJdbcType();
    }

    public int getExpressionKind()
    {
        return Expression.BIN_OP_MERGE;
    }

    public Mapper getMapper()
    {
        return _mapper;
    }

    public void setMapper(Mapper mapper)
    {
        _mapper = mapper;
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
     * Null and any kind other than these three are rejected.
     */
    public boolean isValidOperand(Expression operand)
    {
        if (operand != null)
        {
            switch (operand.getExpressionKind())
            {
                case Expression.BIN_OP_MERGE:
                case Expression.UN_OP_PROJECT:
                case Expression.UN_OP_AGGREGATE:
                {
                    return true;
                }

                default:
                {
                    break;
                }
            }
        }

        return false;
    }
}
