/*
 * Wraps a metadata column as a leaf algebra node: getName reports the column name, the kind is
 * ATTRIBUTE, and both accept methods pass the node to the visitor's matching visit overload.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

public class Attribute extends Expression
{
    /**
     * This holds the metadata column, not this node class; the constructor asserts it is non-null,
     * so getName calls it without a check.
     */
    protected com.ellefen.xquery.extractor.metadata.Attribute _attribute;

    public Attribute(com.ellefen.xquery.extractor.metadata.Attribute attribute)
    {
        assert attribute != null;
        _attribute = attribute;
    }

    public com.ellefen.xquery.extractor.metadata.Attribute getAttributeMetaData()
    {
        return _attribute;
    }

    public String getName()
    {
        return _attribute.getColumnName();
    }

    public int getExpressionKind()
    {
        return Expression.ATTRIBUTE;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException
    {
       visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }
}
