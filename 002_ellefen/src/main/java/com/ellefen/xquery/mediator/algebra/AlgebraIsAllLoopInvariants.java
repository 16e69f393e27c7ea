/*
 * Tests whether every operator reached in a subtree is loop invariant, as judged by
 * AlgebraUtil.isLoopInvariant. Each static entry point makes a fresh pre-order visitor. The
 * visitor descends only through joins, and optionally through projections. It tests declare, let,
 * project, rename, source and window operators as leaves, stopping at the first failure. Evaluate,
 * quantifier, function, if and sequence operators are not expected in the walk and fail an
 * assertion.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

public class AlgebraIsAllLoopInvariants
{
    /**
     * Defaults to stopping at projections, which are then tested as a whole.
     */
    public static boolean isAllLoopInvariants( XOperator op ) throws XQueryException
    {
        assert op != null;      
        
        return new AlgebraIsAllLoopInvariantsVisitor().isAllLoopInvariants(op, true);
    }

    /**
     * With stopAtLabeledSubtree false, projections are descended into and the operators below them
     * are tested instead.
     */
    public static boolean isAllLoopInvariants( XOperator op, boolean stopAtLabeledSubtree ) throws XQueryException
    {
        assert op != null;      
        
        return new AlgebraIsAllLoopInvariantsVisitor().isAllLoopInvariants(op, stopAtLabeledSubtree);
    }



/*****************************************************
      Visitor for this module only.
*****************************************************/

private static class AlgebraIsAllLoopInvariantsVisitor extends AlgebraPreOrderVisitor
{
    /**
     * Set true at the start of each walk and set false by the first leaf that is not loop
     * invariant.
     */
    private boolean isAllLoopInvariants;

    private boolean isAllLoopInvariants(XOperator op, boolean stopAtLabeledSubtree)
                      throws XQueryException
    {
       assert op != null;

       isAllLoopInvariants = true;
       // Kept in a field so that visit(XProject) can read it during the walk.
       this.stopAtLabeledSubtree = stopAtLabeledSubtree;
       
       op.accept( this );

       return isAllLoopInvariants;
    }

    //---------------------------------------------------------------------

    public void visit( XDeclare op )  throws XQueryException
    {
       assert isAllLoopInvariants : "unexpected call";

       // Plain assignment is enough because the walk never reaches another operator after the flag
       // has turned false, as the assertion above checks.
       isAllLoopInvariants =  AlgebraUtil.isLoopInvariant( op );
    }


//--------------------------------------------------------------
// Stop traversal at loop invariant subtree.
//--------------------------------------------------------------

    public void visit( XDJoin op )  throws XQueryException {

        assert isAllLoopInvariants : "unexpected call";
    
        visitXJoinOperator( op );
    }

    /**
     * These operator kinds must not occur in the walked subtree; with assertions off they are
     * ignored and leave the flag unchanged.
     */
    public void visit( XEvaluate op ) throws XQueryException {
        assert false : "Unexpected call";
    }

    public void visit( XEvery op ) throws XQueryException {
        assert false : "Unexpected call";
    }

    public void visit( XFunction op ) throws XQueryException {
        assert false : "Unexpected call";
    }

    public void visit( XIf op ) throws XQueryException {
        assert false : "Unexpected call";
    }

    public void visit( XJoin op ) throws XQueryException {

        assert isAllLoopInvariants : "unexpected call";
        
        visitXJoinOperator( op );
    }


    public void visit( XLet op ) throws XQueryException {

        assert isAllLoopInvariants : "unexpected call";
        
        isAllLoopInvariants = AlgebraUtil.isLoopInvariant( op );
    }

    public void visit( XProject op ) throws XQueryException {

        assert isAllLoopInvariants : "unexpected call";
        
        // When stopping here, the projection itself is tested and its input is not visited.
        if (stopAtLabeledSubtree) {

            isAllLoopInvariants = AlgebraUtil.isLoopInvariant(op);
        } else {

            super.visit(op);
        }
    }

    public void visit( XRename op ) throws XQueryException {

        assert isAllLoopInvariants : "unexpected call";

        isAllLoopInvariants =  AlgebraUtil.isLoopInvariant( op );
    }

    public void visit( XSequence op ) throws XQueryException {
        assert false : "Unexpected call";
    }

    public void visit( XSource op ) throws XQueryException {

        assert isAllLoopInvariants : "unexpected call";

        isAllLoopInvariants =  AlgebraUtil.isLoopInvariant( op );
    }

    public void visit( XSome op ) throws XQueryException {
        assert false : "Unexpected call";
    }

    public void visit( XWindow op ) throws XQueryException {
        assert isAllLoopInvariants : "unexpected call";

        isAllLoopInvariants =  AlgebraUtil.isLoopInvariant( op );
    }

    /**
     * Shared by both join kinds: the left subtree is walked first, and the right subtree only
     * while everything seen so far is loop invariant.
     */
    private void visitXJoinOperator(XJoinOperator op) throws XQueryException
    {
        assert isAllLoopInvariants : "unexpected call";
        
        op.getLeftChild().accept( this );

        if ( isAllLoopInvariants )
        {
            op.getRightChild().accept( this );
        }
    }
}


}
