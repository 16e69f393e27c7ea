package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;

/*
 * XOperator Related Functions
 *
 */

public class AlgebraGetTargetVariable
{
    /**
     * Static-only utility; it is never instantiated.
     */
    private AlgebraGetTargetVariable ()
    {
        super ();
    }
    
    /**
     * Same walk as getOptionalTargetVariable, but the result must be non-null. That is checked
     * only by assertion, so with assertions off a null can still be returned.
     */
    public static String getTargetVariable (XOperator xOperator) throws XQueryException
    {
        assert xOperator != null;
        return new AlgebraGetTargetVariableVisitor ().getTargetVariable (xOperator);
    }

    /**
     * Returns the single target variable found by a pre-order walk from xOperator, or null if no
     * visited operator sets one.
     */
    public static String getOptionalTargetVariable (XOperator xOperator) throws XQueryException
    {
        assert xOperator != null;
        return new AlgebraGetTargetVariableVisitor ().getOptionalTargetVariable (xOperator);
    }
    
    private static class AlgebraGetTargetVariableVisitor extends AlgebraPreOrderVisitor
    {
        private String targetVariable;

        public AlgebraGetTargetVariableVisitor ()
        {
            super ();

            this.targetVariable = null;
        }

        private String getTargetVariable (XOperator xOperator) throws XQueryException
        {
            getOptionalTargetVariable (xOperator);

            assert this.targetVariable != null;
            
            return this.targetVariable;
        }

        private String getOptionalTargetVariable (XOperator xOperator) throws XQueryException
        {
            assert xOperator != null;
            // Cleared so a result from an earlier walk cannot satisfy or break this walk's
            // assertions.
            this.targetVariable = null;

            xOperator.accept (this);

            return this.targetVariable;
        }

        /**
         * XDeclare, XDJoin, XJoin and XOuterJoin yield no single target. Reaching any of them is a
         * caller error, caught only when assertions are enabled.
         */
        public void visit (XDeclare xDeclare) throws XQueryException
        {
            // Can never try to retrieve the (single) target variable from this XDeclare operator.
            //
            assert false;
        }

        public void visit (XDJoin xDJoin) throws XQueryException
        {
            // Can never try to retrieve the (single) target variable from this XDJoin operator.
            //
            assert false;
        }

        /**
         * Each of these operators records its own target. The null check holds only while at most
         * one operator in the walk sets the value.
         */
        public void visit (XEvaluate xEvaluate) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xEvaluate.getTargetVariable ();
        }

        public void visit (XEvery xEvery) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xEvery.getTargetVariable ();
        }

        public void visit (XFunction xFunction) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xFunction.getTargetVariable ();
        }

        public void visit (XIf xIf) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xIf.getTargetVariable ();
        }

        public void visit (XJoin xJoin) throws XQueryException
        {
            // Can never try to retrieve the (single) target variable from this XJoin operator.
            //
            assert false;
        }

        public void visit (XLet xLet) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xLet.getTargetVariable ();
        }

        public void visit (XOuterJoin xOuterJoin) throws XQueryException
        {
            // Can never try to retrieve the (single) target variable from this XOuterJoin operator.
            //
            assert false;
        }

        public void visit (XRename xRename) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xRename.getTargetVariable ();
        }

        public void visit (XReturn xReturn) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xReturn.getTargetVariable ();
        }

        public void visit (XSequence xSequence) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xSequence.getTargetVariable ();
        }

        /**
         * XSelect has no target of its own and defers to the inherited visit, so the result comes
         * from whatever operator that visit reaches.
         */
        public void visit (XSelect xSelect) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            super.visit(xSelect);
        }
        
        public void visit (XSome xSome) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xSome.getTargetVariable ();
        }

        public void visit (XSource xSource) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            /*
             * If XSource operator has not been assigned a (user specified) target variable
             * then look in the expression (specified) returned variables.
             *
             */
            
            if (!xSource.hasTargetVariable())
            {   
                // Without an explicit target, the source must declare exactly one variable, which
                // becomes the target. Zero or several trip these assertions when they are enabled.
                assert xSource.getAllDeclaredVariables().size () == 1;

                Iterator i = xSource.getAllDeclaredVariables().iterator ();

                assert i.hasNext ();
                this.targetVariable = (String)i.next ();
                assert i.hasNext () == false;
            }
            else
            {
                this.targetVariable = xSource.getTargetVariable ();
            }
        }

            /**
             * Like XSelect, XSort defers to the inherited visit for the target.
             */
            public void visit (XSort xSort) throws XQueryException
            {
                // Can never have found the (single) target variable already.
                //
                
                assert this.targetVariable == null;

                super.visit(xSort);
            }
            
        public void visit (XTag xTag) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xTag.getTargetVariable ();
        }

        public void visit (XTransform xTransform) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xTransform.getTargetVariable ();
        }

        public void visit (XUngroup xUngroup) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xUngroup.getTargetVariable ();
        }

        public void visit (XUpdate xUpdate) throws XQueryException
        {
            // Can never have found the (single) target variable already.
            //
            assert this.targetVariable == null;

            this.targetVariable = xUpdate.getTargetVariable ();
        }
    }
}
