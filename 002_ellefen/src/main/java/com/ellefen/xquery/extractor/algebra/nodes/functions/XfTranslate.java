/*
 * Models a three-argument fn:translate call as an algebra tree node. Its operands are the source
 * string, the characters to map and their replacements, and XFunction holds them. The node reports
 * its kind code and name and passes itself to the type-specific visitor overloads in accept.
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
 * Algebra node for fn:translate.
 */
public final class XfTranslate extends XFunction 
{
    /**
     * Builds the node from exactly the three expressions given, in order.
     */
    public XfTranslate( Expression arg1, Expression arg2, Expression arg3 )
    {
        super( BuiltInFunctions.FN_TRANSLATE, arg1, arg2, arg3 );
    }
    
    /**
     * Unlike the three-expression constructor, the list form checks no argument count.
     */
    public XfTranslate( List<Expression> args )
    {
        super( BuiltInFunctions.FN_TRANSLATE, args );
    }
    
    public int getExpressionKind()
    {
        return( Expression.XF_TRANSLATE );
    }

    public String getFunctionName()
    {
        return( "fn:translate" );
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
