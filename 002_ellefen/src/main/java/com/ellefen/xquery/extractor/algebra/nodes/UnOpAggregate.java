/*
 * Projects aggregate values as a UnOpProject subclass that differs from its parent in two ways. It
 * reports UN_OP_AGGREGATE as its kind and also accepts a UnOpGroup operand. Every constructor
 * passes its arguments straight to the matching UnOpProject constructor, so all projection setup,
 * name remapping and checks happen there. Visitors see this node through their own UnOpAggregate
 * overloads.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.GenerationContext;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

/**
 * UnOpAggregate is used to project an aggregate attribute / value.
 *
 */
public final class UnOpAggregate
    extends UnOpProject {


    /**
     * Builds the node with only the operand and context; any projection items come later through
     * the inherited UnOpProject methods.
     */
    public
    UnOpAggregate(
                  Expression relation, 
                  GenerationContext context) {
        super( relation, context );
    }


    /**
     * Single-projection form; it may throw XQueryException from the parent constructor, for
     * example when the projection is rejected there.
     */
    public
    UnOpAggregate(
                  Expression relation,
                  Expression projection,
                  GenerationContext context)
        throws XQueryException {
        super( relation, projection, context );
    }



    /** "complete" version of constructor */
    public
    UnOpAggregate(
                  Expression               operand,
                  List                     projectionList,
                  GenerationContext        context,
                  boolean                  remapNames )
        throws XQueryException  {
        // The remapNames flag is interpreted only by UnOpProject.
        super( operand, projectionList, context, remapNames );
    }



    public int getExpressionKind() { return Expression.UN_OP_AGGREGATE;}


    /** accept routine of GenerateSqlVisitor */
    public void accept( SqlFragment fragment, GenerateSqlVisitor visitor)
            throws XQueryException {
        visitor.visit( fragment, this );
    }

    /** accept routine of AlgebraVisitor */
    public void accept( AlgebraVisitor visitor)
            throws XQueryException {
        visitor.visit( this );
    }


    /**
     * Widens the parent's operand check so that an aggregate can sit directly on a grouping node.
     * Any other kind falls back to UnOpProject's rules.
     */
    public boolean isValidOperand( Expression operand ) {

        if ( operand != null ) {
            switch ( operand.getExpressionKind() ) {

            // A UnOpGroup operand is accepted here even if the parent would reject it.
            case Expression.UN_OP_GROUP 	:
                return true;
                
             default            :
                return super.isValidOperand( operand );
            }
        }

        // A null operand is rejected before any kind lookup, so it never reaches the parent check.
        return false;
    }

}
