/*
 * Models a one-argument fn:string-length call as an algebra tree node. Both constructors give the
 * argument to XFunction. The node reports its kind code and name, and its accept methods pass it
 * to the visitor overload for this type.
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
 * Algebra node for fn:string-length.
 */
public final class XfStringLength extends XFunction
{
    /**
     * Expected size of the argument list; only the list constructor checks it.
     */
    private final static int NR_OF_ARGUMENTS = 1;

    //constructor
    public XfStringLength( List<Expression> args )
    {
        super( BuiltInFunctions.FN_STRING_LENGTH, args );
        // Runs after the superclass already holds the list, and only when the JVM enables
        // assertions; otherwise a list of any size is accepted.
        assert( args != null && args.size() == NR_OF_ARGUMENTS );
    }

    public XfStringLength( Expression arg )
    {
        super( BuiltInFunctions.FN_STRING_LENGTH, arg );
    }

    public int getExpressionKind()
    {
        return( Expression.XF_STRING_LENGTH );
    }

    public String getFunctionName()
    {
        return( "fn:string-length" );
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
