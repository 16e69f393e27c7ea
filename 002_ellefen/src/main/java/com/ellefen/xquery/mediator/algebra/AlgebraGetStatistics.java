/*
 * Gathers counts of document and directory accesses from the algebras held in an
 * AlgebraPrepareContext, looking only at algebras that have at least one doc source. A pre-order
 * algebra visitor stops at XSource operators whose source id is a file and hands each one's
 * expression to an expression visitor that inspects FunctionCall nodes. One visitor pair returns a
 * single count chosen by DOCVAR, DIRVAR or DOCCALL. The other pair fills a caller-supplied
 * Statistics object with every counter plus per-document and per-directory tallies. Each traversal
 * sets its visitor's fields before calling accept, and a new visitor is created per call.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;

/*
 * XOperator Related Functions
 *
 */

public class AlgebraGetStatistics
{
    /**
     * Selectors for the int-returning get methods; those methods accept only these three values,
     * and only through assertions.
     */
    public static final int DOCVAR      = 1;
    public static final int DIRVAR      = 2;
    public static final int DOCCALL     = 3;

    /**
     * Builds a new Statistics and lets every qualifying algebra add to it. An empty context, or
     * one with no doc sources, returns the Statistics exactly as its constructor left it.
     */
    public static Statistics get (AlgebraPrepareContext algebraPrepareContext) throws XQueryException
    {
        assert algebraPrepareContext != null;

        Statistics statistics = new Statistics ();
        
        // Go over all algebras to update the statistics.
        //
        
        for (Iterator i = algebraPrepareContext.getAlgebras (); i.hasNext (); )
        {
            // The iterator yields target-variable names, which are then used to look up each
            // algebra.
            String      targetVariable = (String)i.next ();
            Algebra     algebra = algebraPrepareContext.getAlgebra (targetVariable);

            assert algebra != null;
            
            // Skipping algebras without doc sources also keeps the precondition asserted by the
            // private get.
            if (algebra.getNrOfDocSources () > 0)
            {
                get (algebra, statistics);
            }
        }
        
        return statistics;
    }

    // Get all the necessary statistics for this entire algebra.
    //
    
    private static void get (Algebra algebra, Statistics statistics) throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot () != null;
        assert algebra.getNrOfDocSources () > 0;
        assert statistics != null;
        
        XOperator rootXOperator = algebra.getRoot ();
        
        // The visitor writes into the shared statistics object, so totals accumulate across all
        // algebras in the context.
        new AlgebraGetAllStatisticsVisitor ().get (rootXOperator, statistics);        
    }

    /**
     * Adds up one kind of count across algebras; for example, algebras holding 2 and 1 matching
     * fn:doc calls give 3 for DOCCALL.
     */
    public static int get (AlgebraPrepareContext algebraPrepareContext, int type) throws XQueryException
    {
        assert algebraPrepareContext != null;
        assert type == DOCVAR || type == DIRVAR || type == DOCCALL;
        
        int retval = 0;
        
        // Go over all algebras to update the statistics.
        //
        
        for (Iterator i = algebraPrepareContext.getAlgebras (); i.hasNext (); )
        {
            String      targetVariable = (String)i.next ();
            Algebra     algebra = algebraPrepareContext.getAlgebra (targetVariable);

            assert algebra != null;
            
            if (algebra.getNrOfDocSources () > 0)
            {
                retval += get (algebra, type);
            }
        }
        
        return retval;
    }
    
    /**
     * A caller may pass one algebra directly, but it must have a root and at least one doc source.
     */
    public static int get (Algebra algebra, int type) throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot () != null;
        assert algebra.getNrOfDocSources () > 0;
        assert type == DOCVAR || type == DIRVAR || type == DOCCALL;

        return get (algebra.getRoot(), type);
    }

    private static int get (XOperator rootXOperator, int type) throws XQueryException
    {
        assert rootXOperator != null;
        assert type == DOCVAR || type == DIRVAR || type == DOCCALL;
        
        return new AlgebraGetStatisticVisitor ().get (rootXOperator, type);
    }

    /**
     * The type and count fields are valid only during one get call, which sets them before the
     * traversal starts.
     */
    private static class AlgebraGetStatisticVisitor extends AlgebraPreOrderVisitor
    {
        private int type;
        private int count;

        public AlgebraGetStatisticVisitor ()
        {
            super ();
        }

        private int get (XOperator operator, int type) throws XQueryException
        {
            assert operator != null;
            assert type == DOCVAR || type == DIRVAR || type == DOCCALL;
            
            this.type = type;
            // Resetting the count lets the instance be reused; during the walk it sums the counts
            // of every file source found.
            this.count = 0;
            
            operator.accept (this);
            
            return count;
        }

        public void visit (XSource xSource) throws XQueryException
        {
            // Only consider sources that access XML files.
            
            if (xSource.getSourceId().isFile())
            {
                Expression exprTree = xSource.getExpression ();
                // Each file source's expression is counted by its own expression visitor, and the
                // result is added here.
                count += get(exprTree);
            }
        }

        /*** Private Methods ***/

        private int get (Expression expr) throws XQueryException
        {
            assert expr != null;

            return new ExprGetStatisticVisitor ().get (expr, type);
        }
    }

    /**
     * Counts only FunctionCall nodes that reach visit through the inherited ExprAllVisitor
     * traversal; other node kinds are ignored.
     */
    private static class ExprGetStatisticVisitor extends ExprAllVisitor
    {
        private int type;
        private int count;

        public ExprGetStatisticVisitor ()
        {
            super ();
        }

        private int get (Expression expr, int type) throws XQueryException
        {
            assert expr != null;
            assert type == DOCVAR || type == DIRVAR || type == DOCCALL;
            
            this.type = type;
            this.count = 0;
            
            expr.accept (this);
            
            return count;
        }
        
        public void visit (FunctionCall fn) throws XQueryException
        {
            // Each branch also tests this.type, so only the selected kind can increment, and a
            // call counts at most once.
            if (this.type == DOCCALL && ExprUtil.isFnDoc (fn))
            {
                this.count++;
            }
            else if (this.type == DOCVAR && ExprUtil.isFnDocWithVarNameArgument (fn))
            {
                this.count++;
            }
            else if (this.type == DIRVAR && ExprUtil.isFileCollectionWithVarNameArgument (fn))
            {
                this.count++;
            }
        }
    }

    /**
     * Same file-source filter as the counting visitor, but results go into the shared Statistics
     * instead of a returned int.
     */
    private static class AlgebraGetAllStatisticsVisitor extends AlgebraPreOrderVisitor
    {
        private Statistics statistics ;

        public AlgebraGetAllStatisticsVisitor ()
        {
            super ();
        }

        private void get (XOperator operator, Statistics statistics) throws XQueryException
        {
            assert operator != null;
            assert statistics != null;
            
            this.statistics = statistics;

            operator.accept (this);
        }

        // Only fill the statistics for XFileSources.
        
        public void visit (XSource xSource) throws XQueryException
        {
            if (xSource.getSourceId().isFile())
            {
                get (xSource.getExpression ());
            }
        }

        /*** Private Methods ***/

        private void get (Expression expr) throws XQueryException
        {
            assert expr != null;

            new ExprGetAllStatisticsVisitor ().get (expr, statistics);
        }
    }

    private static class ExprGetAllStatisticsVisitor extends ExprAllVisitor
    {
        private Statistics statistics;

        public ExprGetAllStatisticsVisitor ()
        {
            super ();
        }

        private void get (Expression expr, Statistics statistics) throws XQueryException
        {
            assert expr != null;
            assert statistics != null;
            
            this.statistics = statistics;

            expr.accept (this);
        }

        /**
         * First match wins. An fn:doc call is never also counted as a file collection, EJF node
         * type or http call. A call that matches none of the branches leaves every counter
         * unchanged.
         */
        public void visit (FunctionCall fn) throws XQueryException
        {
            if (ExprUtil.isFnDoc (fn))
            {
                statistics.nrOfDoc++;
                
                // This handles the case fn:doc($a) where $a denotes a variable.
                
                if (ExprUtil.isFnDocWithVarNameArgument (fn))
                {
                    statistics.nrOfDocByVar++;
                }
                else
                {
                    // The literal document name is read only when the argument is not a variable.
                    String docName = ExprGetDocName.getDocName (fn);
                    
                    assert docName != null;
                    
                    // Literal document names are tallied by name, so repeated names update the
                    // same key of docToCounterMapping.
                    Counter.increase (statistics.docToCounterMapping, docName);
                }
            }
            else if (fn.isFileCollection ())
            {
                statistics.nrOfDir++;
                
                // Collections whose argument is a variable name are counted separately, and their
                // directory name is never looked up.
                if (ExprUtil.isFileCollectionWithVarNameArgument(fn))
                {
                    statistics.nrOfDirByVar++;
                }                
                else
                {
                    String dirName = ExprGetDirName.getDirName (fn);
                    
                    if (dirName == null)
                    {
                        // A file collection with no directory name is counted in nrOfDefDir and
                        // gets no entry in the directory map.
                        statistics.nrOfDefDir++;
                    }
                    else
                    {
                        Counter.increase (statistics.dirToCounterMapping, dirName);
                    }
                }
            }
            else if (ExprUtil.isEJFNodeType (fn))
            {
                statistics.nrOfEJFNodeType++;
            }
            else if (ExprUtil.isElleFenHttp (fn))
            {
                statistics.nrOfHttp++;                
            }
        }
    }
}
