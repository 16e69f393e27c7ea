/*
 * An operator contract that exposes variable indices, a tag expression's stream-reader builder and
 * that expression's index.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.tagger.ExpressionToXQueryStreamReader;

public interface TagPhysOp extends PhysicalOperator
{
    public int[] getIndices();
    public ExpressionToXQueryStreamReader getXQueryStreamReader();
    public int getExpressionIndex();
}
