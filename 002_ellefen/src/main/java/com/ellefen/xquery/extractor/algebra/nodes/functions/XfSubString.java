/*
 * Models an fn:substring call as an algebra node, built from a source and a start expression with
 * an optional third length expression, or from a list. XFunction stores the operands. The node
 * reports its kind code and name and passes itself to the type-specific visitor overload in both
 * accept methods.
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
 * Algebra node for fn:substring.
 */
public final class XfSubString extends XFunction 
{
    /**
     * The list is stored as given; nothing here checks that it holds two or three operands.
     */
    public XfSubString( List<Expression> args )
    {
        super( BuiltInFunctions.FN_SUBSTRING, args );
    }
    
    public XfSubString( Expression arg1, Expression arg2 )
    {
        super( BuiltInFunctions.FN_SUBSTRING, arg1, arg2 );
    }
    
    /**
     * Three-argument form; in fn:substring the third operand is the length.
     */
    public XfSubString( Expression arg1, Expression arg2, Expression arg3 )
    {
        super( BuiltInFunctions.FN_SUBSTRING, arg1, arg2, arg3 );
    }
    
    public int getExpressionKind()
    {
        return( Expression.XF_SUB_STRING );
    }

    public String getFunctionName()
    {
        return( "fn:substring" );
    }
    
    public void accept( SqlFragment current, GenerateSqlVisitor visitor ) throws XQueryException
    {
        visitor.visit( current, this );
    }
    
    public void accept( AlgebraVisitor visitor ) throws XQueryException
    {
        visitor.visit( this );
    }
}
