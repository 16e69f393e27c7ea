/*
 * Models a two-argument fn:substring-before call as a node of the algebra tree. XFunction stores
 * the operands. The node reports its kind code and name, and both accept methods dispatch to the
 * visitor overload written for this type.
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
 * Algebra node for fn:substring-before.
 */
public final class XfSubstringBefore extends XFunction 
{
    public XfSubstringBefore( Expression left, Expression right )
    {
        super( BuiltInFunctions.FN_SUBSTRING_BEFORE, left, right );
    }

    /**
     * The list is handed over unchecked, so its length is not confirmed to be two here.
     */
    public XfSubstringBefore( List<Expression> leftAndRight )
    {
        super( BuiltInFunctions.FN_SUBSTRING_BEFORE, leftAndRight );
    }
    
    public int getExpressionKind()
    {
        return( Expression.XF_SUBSTRING_BEFORE );
    }
    
    public String getFunctionName()
    {
        return( "fn:substring-before" );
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
