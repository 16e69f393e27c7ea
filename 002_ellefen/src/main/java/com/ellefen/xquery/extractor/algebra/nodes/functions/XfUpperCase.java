/*
 * Models a one-argument fn:upper-case call as an algebra node. The argument goes to XFunction,
 * either directly or inside a list. The node answers its kind code and name, and each accept
 * method hands it to the visitor overload for this type.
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
 * Algebra node for fn:upper-case.
 */
public final class XfUpperCase extends XFunction 
{
    public XfUpperCase( Expression arg )
    {
        super( BuiltInFunctions.FN_UPPER_CASE, arg );
    }

    /**
     * The list is passed on without checking that it holds exactly one argument.
     */
    public XfUpperCase( List<Expression> args )
    {
        super( BuiltInFunctions.FN_UPPER_CASE, args );
    }
    
    public int getExpressionKind()
    {
        return( Expression.XF_UPPER_CASE );
    }
    
    public String getFunctionName()
    {
        return( "fn:upper-case" );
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
