/*
 * Models an fn:starts-with call as a node of the query algebra tree. Both constructors pass the
 * function identifier and the two operands, given separately or as one list, to XFunction, which
 * holds them. The node reports a fixed kind code and name, and each accept method passes the node
 * to the visitor overload written for this type.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Algebra node for fn:starts-with.
 */

public final class XfStartsWith extends XFunction
{

    public XfStartsWith( Expression left, Expression right )
    {
        super( BuiltInFunctions.FN_STARTS_WITH, left, right );
    }

    public XfStartsWith( List<Expression> leftAndRight )
    {
        super( BuiltInFunctions.FN_STARTS_WITH, leftAndRight );
    }

    public int getExpressionKind()
    {
        return( Expression.XF_STARTS_WITH );
    }

    public String getFunctionName()
    {
        return( "fn:starts-with" );
    }

    /**
     * The SQL fragment being built is passed on unchanged, and the visitor produces the SQL for
     * the call.
     */
    public void accept( SqlFragment current, GenerateSqlVisitor visitor ) throws XQueryException
    {
        visitor.visit( current, this );
    }

    public void accept( AlgebraVisitor visitor ) throws XQueryException
    {
        visitor.visit( this );
    }
}
