/*
 * An algebra node of kind BIN_OP_DIFFERENCE over two operand expressions kept by BinaryAlgebra.
 * Its accept methods route it to the matching visit overload of the SQL generator or of the
 * algebra visitor.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

public final class BinOpDifference extends BinaryAlgebra
{
    public BinOpDifference(Expression left, Expression right)
    {
        super(left, right);
    }

    public int getExpressionKind()
    {
        return Expression.BIN_OP_DIFFERENCE;
    }

    /**
     * Passes the target fragment along with this node, so the SQL visitor's overload for this type
     * does the work.
     */
    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException
    {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    public boolean isValidOperand(Expression operand)
    {
        assert false : "Not implemented because unused node";

        return false;
    }

}
