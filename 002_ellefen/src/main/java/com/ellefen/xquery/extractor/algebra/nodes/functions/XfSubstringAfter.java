/*
 * Models a two-argument fn:substring-after call as an algebra tree node. The operands go to
 * XFunction, given separately or as one list. The node answers a fixed kind code and name, and
 * each accept method sends it to the visitor overload for this type.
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
 * Algebra node for fn:substring-after.
 */
public final class XfSubstringAfter extends XFunction 
{
    public XfSubstringAfter( Expression left, Expression right )
    {
        super( BuiltInFunctions.FN_SUBSTRING_AFTER, left, right );
    }

    /**
     * The list is passed on as is; nothing here checks that it holds exactly two operands.
     */
    public XfSubstringAfter( List<Expression> leftAndRight )
    {
        super( BuiltInFunctions.FN_SUBSTRING_AFTER, leftAndRight );
    }
    
    public int getExpressionKind()
    {
        return( Expression.XF_SUBSTRING_AFTER );
    }
    
    public String getFunctionName()
    {
        return( "fn:substring-after" );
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
