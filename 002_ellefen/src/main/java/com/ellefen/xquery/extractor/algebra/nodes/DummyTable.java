package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Set;

/**
 * DummyTable class represents the dummy tables which are a single row, no columns table
 * with no name
 *
 */

public final
class DummyTable extends Expression implements Relation
{
    /**
     * {@inheritDoc}
     */
    public Set visibleTableInstances ()
    {
        // A dummy table exposes no tables or attributes, so every lookup returns null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List getAllAttributes ()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Expression getAttribute (String name)
    {
        return null;
    }

    /**
     * The dummy is always the left operand of its
     * parent so that it does not have and attribute
     */
    public Expression getFirstAttribute ()
    {
        // Fails only when assertions are enabled; otherwise callers get null and must handle it.
        assert false;	//this method should never be called	
        return null;
    }

    /**
     * @return the expression kind for a dummy table.
     */
    public int getExpressionKind () {
        // 14 is one of the kinds BinOpOuterJoin accepts as an operand.
        return Expression.DUMMY_TABLE;
    }

    /**
     * The default visitor for an expression of type DummyTable
     */
    public void accept (SqlFragment fragment, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(fragment, this);
    }

    /**
     * The default visitor for an expression of type DummyTable
     */
    public void accept (AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

}
