/*
 * Decides whether the external variables an algebra operator or expression depends on can be
 * handled by a given source, using a map of variables already chosen for inlining. Each public
 * overload first accepts outright when the prepare context says the source is supported. Otherwise
 * it collects the desired variables whose inlining is refused and checks only those. For a single
 * expression the check goes straight to the type test. For an operator tree, a private pre-order
 * visitor walks the subtree, and at each operator whose variables meet a refused one it reduces
 * that variable's quantified type and asks the source whether it supports it. A type the source
 * rejects still passes when the variable is among the tree's SQL update variables.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Given a set of "inlined" variables with regard to all operators
 * in the tree, test if all external variables used by the tree or the
 * desired set are supported by the source.
 */

public class AlgebraIsAllExtVarSupportedBySource
{

    /**
     * Convenience overload that checks every external variable of op by passing op's own
     * external-variable set as the desired set. The asserts require op to have at least one
     * external variable, a real source rather than none or the built-in XQuery one, and a
     * non-empty inlining map.
     */
    public static boolean isAllExtVarSupportedBySource(
                                                  XOperator op,
                                                  SourceId  sourceId,
                                                  Algebra   algebraRoot,
                                                  AlgebraPrepareContext algebraPrepareContext,
                                                  Map inlinedVariableToDeclareOperatorMap)
                                       throws XQueryException
    {
        assert op != null;
        assert ! op.getAllExternalVariables().isEmpty();
        assert sourceId != null;
        assert sourceId != SourceId.SOURCEID_NONE;
        assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
        assert algebraRoot != null;
        assert algebraPrepareContext != null;
        assert inlinedVariableToDeclareOperatorMap != null;
        assert ! inlinedVariableToDeclareOperatorMap.isEmpty();

        boolean ret = isAllExtVarSupportedBySource( op,
                                                    op.getAllExternalVariables(),
                                                    sourceId,
                                                    algebraRoot,
                                                    algebraPrepareContext,
                                                    inlinedVariableToDeclareOperatorMap );
        return ret;
    }

    /**
     * Returns true when the source is supported as a whole, when none of the desired variables is
     * refused for inlining, or when the visitor finds every refused variable's type acceptable
     * across op's subtree. For example, with desired {a, b} where inlining is allowed for a but
     * not for b, only {b} is handed to the visitor.
     */
    public static boolean isAllExtVarSupportedBySource(
                                                  XOperator op,
                                                  Set        desiredSetOfVariables,
                                                  SourceId  sourceId,
                                                  Algebra   algebraRoot,
                                                  AlgebraPrepareContext algebraPrepareContext,
                                                  Map inlinedVariableToDeclareOperatorMap)
                                       throws XQueryException
    {
        assert op != null;
        assert ! op.getAllExternalVariables().isEmpty();
        assert desiredSetOfVariables != null;
        assert ! desiredSetOfVariables.isEmpty();
        // Desired variables must be a subset of op's external variables, so the refused set passed
        // on below is one as well, matching the visitor's own assertion.
        assert op.getAllExternalVariables().containsAll( desiredSetOfVariables );
        assert sourceId != null;
        assert sourceId != SourceId.SOURCEID_NONE;
        assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
        assert algebraRoot != null;
        assert algebraPrepareContext != null;
        assert inlinedVariableToDeclareOperatorMap != null;
        assert ! inlinedVariableToDeclareOperatorMap.isEmpty();

        boolean ret = true;

        // A source the prepare context reports as supported needs no per-variable check, and the
        // inlining map is not consulted at all.
        if( AlgebraUtil.isSupportedBySource( algebraPrepareContext, sourceId) )
        {
            ret = true;
        }
        else {

            // Variables that may be inlined need no type check; only the refused ones are examined
            // further.
            Set setNotAllowed = getAllVariablesInliningNotAllowed( desiredSetOfVariables,
                                                                   sourceId,
                                                                   algebraRoot,
                                                                   algebraPrepareContext,
                                                                   inlinedVariableToDeclareOperatorMap );
            // An empty refused set keeps ret at true. A fresh visitor instance is created per call
            // because it keeps its traversal state in fields.
            if( ! setNotAllowed.isEmpty() ) {
                ret = ( new AlgebraIsAllExternalVariablesSupportedBySource() ).
                                                    isAllExternalVariablesSupportedBySource( algebraPrepareContext,
                                                                                             algebraRoot,
                                                                                             op,
                                                                                             setNotAllowed,
                                                                                             sourceId );
            }
        }

        return ret;
    }

    /**
     * Same decision as the operator overload, but for one expression. The refused variables are
     * checked against the variable references inside this expression directly, with no tree walk.
     */
    public static boolean isAllExtVarSupportedBySource(
                                                  Expression expression,
                                                  Set        desiredSetOfVariables,
                                                  SourceId  sourceId,
                                                  Algebra   algebraRoot,
                                                  AlgebraPrepareContext algebraPrepareContext,
                                                  Map inlinedVariableToDeclareOperatorMap)
                                       throws XQueryException
    {

        assert expression != null;
        assert desiredSetOfVariables != null;
        assert ! desiredSetOfVariables.isEmpty();
        // Every desired variable must be named in the expression, since only references found
        // there are type-checked below.
        assert ExprGetAllVariableNames.getVariableNames( expression ).
                                                             containsAll( desiredSetOfVariables );
        assert sourceId != null;
        assert sourceId != SourceId.SOURCEID_NONE;
        assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
        assert algebraRoot != null;
        assert algebraPrepareContext != null;
        assert inlinedVariableToDeclareOperatorMap != null;
        assert ! inlinedVariableToDeclareOperatorMap.isEmpty();

        boolean ret = true;

        if( AlgebraUtil.isSupportedBySource( algebraPrepareContext, sourceId) )
        {
            ret = true;
        }
        else {

            Set setNotAllowed = getAllVariablesInliningNotAllowed( desiredSetOfVariables,
                                                                   sourceId,
                                                                   algebraRoot,
                                                                   algebraPrepareContext,
                                                                   inlinedVariableToDeclareOperatorMap );
            if( ! setNotAllowed.isEmpty() ) {

                // Refused variables are judged by the types of their references in this
                // expression; a refused name with no matching reference does not cause a failure.
                ret = isAllXQTypeSupportedBySource( expression,
                                                    setNotAllowed,
                                                    sourceId,
                                                    algebraRoot,
                                                    algebraPrepareContext );
            }
        }

        return ret;

    }


    /**
     * Builds a new set of the desired variable names for which AlgebraIsInliningAllowed refuses
     * inlining into this source. The result is empty when every name may be inlined, and the input
     * set is not modified.
     */
    private static Set getAllVariablesInliningNotAllowed( Set desiredSetOfVariables,
                                                          SourceId  sourceId,
                                                          Algebra   algebraRoot,
                                                          AlgebraPrepareContext algebraPrepareContext,
                                                          Map inlinedVariableToDeclareOperatorMap )
                                                               throws XQueryException
    {
        assert desiredSetOfVariables != null;
        assert ! desiredSetOfVariables.isEmpty();
        assert sourceId != null;
        assert sourceId != SourceId.SOURCEID_NONE;
        assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
        assert algebraRoot != null;
        assert algebraPrepareContext != null;
        assert inlinedVariableToDeclareOperatorMap != null;
        assert ! inlinedVariableToDeclareOperatorMap.isEmpty();

        // Sized for the case where every desired variable is refused.
        Set setNotAllowed = AlgebraUtil.getVarSet( desiredSetOfVariables.size() );

        Iterator it = desiredSetOfVariables.iterator();
        while( it.hasNext() )
        {
           // Elements of the desired set are variable names held as strings; any other element
           // type fails this cast.
           String qname = (String) it.next();


           boolean allowed = AlgebraIsInliningAllowed.isInliningAllowed( qname,
                                                                         sourceId,
                                                                         algebraRoot,
                                                                         algebraPrepareContext,
                                                                         inlinedVariableToDeclareOperatorMap );

           if( ! allowed ) {

               // The desired set is a set, so each refused name is new here and the add is
               // expected to succeed.
               boolean added = setNotAllowed.add( qname );
               assert added;
           }
        }

        return setNotAllowed;
    }

    /**
     * Checks every variable reference in the expression whose local name is in the refused set,
     * returning false at the first one whose type the source does not support. References to other
     * variables are ignored, and an expression with no matching reference yields true.
     */
    private static boolean isAllXQTypeSupportedBySource( Expression expression,
                                                     Set        setNotAllowed,
                                                     SourceId  sourceId,
                                                     Algebra   algebraRoot,
                                                     AlgebraPrepareContext algebraPrepareContext)
                                                               throws XQueryException
    {
        assert expression != null;
        assert ! setNotAllowed.isEmpty();
        assert sourceId != SourceId.SOURCEID_NONE;
        assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;

        boolean ret=true;

        // Collects the variable-reference nodes in the expression so that each reference's own
        // static type can be examined.
        Set setVarName = ExprGetAllVariableNames.getVarNameExpressions( expression );
        Iterator it = setVarName.iterator();
        while( it.hasNext() )
        {
           VarName varName = (VarName) it.next();

           // Matching uses the local part of the reference's name, since the refused set holds
           // plain strings.
           String qname = varName.getName().getLocalPart();
           if( setNotAllowed.contains( qname ) )
           {
              // The assert demands a type object here, including when getXQTypeOrNone reports no
              // inferred type.
              XQType xqtype = varName.getXQTypeOrNone();
              assert xqtype != null;

              // Work on a copy carrying the variable's quantifier, then reduce it.
              XQType quantifiedType = (XQType) xqtype.clone();
              // The occurrence indicator is computed by AlgebraUtil.getQuantifierVariable from the
              // reference, its type and the static context. Because it is set on the clone, the
              // reference's own type object keeps its original occurrence.
              quantifiedType.setOccurrence( AlgebraUtil.getQuantifierVariable( varName,
                                                                               quantifiedType,
                                                                               algebraPrepareContext.getStaticContext() ) );
              // The reduced form of the quantified type is what the source is asked about.
              XQType reducedType = ExprUtil.reduce( quantifiedType );

              if( ! isXQTypeSupportedBySource( qname,
                                               reducedType,
                                               sourceId,
                                               algebraRoot,
                                               algebraPrepareContext ) )
              {
                 ret = false;
                 // One unsupported reference decides the result, so the remaining references are
                 // skipped.
                 break;
              }
           }
        }

        return ret;
    }

    /**
     * A type passes when the source supports it, or, failing that, when the variable is one of the
     * tree's SQL update variables. The SQL update set is computed only in that second case.
     */
    private static boolean isXQTypeSupportedBySource( String qname,
                                                     XQType xqtype,
                                                     SourceId sourceId,
                                                     Algebra algebraRoot,
                                                     AlgebraPrepareContext algebraPrepareContext)
                                                               throws XQueryException
    {
        assert qname != null;
        assert xqtype != null;
        assert sourceId != SourceId.SOURCEID_NONE;
        assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
        assert algebraRoot != null;
        assert algebraPrepareContext != null;

        boolean ret=true;

        if( ! SourceId.supports( sourceId, xqtype, algebraPrepareContext ) ) {

            // Collected from the whole algebra root, not only the subtree being checked, and
            // recomputed on each call that reaches here.
            Set setSql = AlgebraUtil.getAllVariablesSqlUpdate( algebraRoot );
            if( ! isUsedInSqlUpdate( qname, xqtype, setSql ) ) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * True only when qname is in the SQL update variable set; such a variable is required by the
     * assert to have an element type.
     */
    private static boolean isUsedInSqlUpdate( String qname,
                                              XQType xqtype,
                                              Set setSql )
    {
        assert qname != null;
        assert xqtype != null;
        assert setSql != null;

        if( setSql.contains( qname ) ) {

            assert xqtype.isElement();

            return true;
        }

        return false;
    }

//------------------------------------------------------------------------

    private static class AlgebraIsAllExternalVariablesSupportedBySource
                                      extends AlgebraPreOrderVisitor
    {
        /**
         * These fields are shared by all visit methods for one traversal and are set by
         * isAllExternalVariablesSupportedBySource before the walk starts.
         */
        private AlgebraPrepareContext algebraPrepareContext;
        private Algebra algebra;
        /**
         * Holds the set the caller passes, which is the refused subset of the external variables
         * rather than all of them.
         */
        private Set allExternalVariables;
        private SourceId sourceId;
        /**
         * Starts true and turns false at the first failed check. Visit methods test it to stop
         * descending, and most assert that it is still true on entry.
         */
        private boolean isSupported;

        /**
         * Resets the shared fields, runs the pre-order walk from op and returns the outcome. The
         * fields must be assigned before accept because every visit method reads them.
         */
        private boolean isAllExternalVariablesSupportedBySource(
                                      AlgebraPrepareContext _algebraPrepareContext,
                                      Algebra _algebra,
                                      XOperator op,
                                      Set _allExternalVariables,
                                      SourceId _sourceId )
                     throws XQueryException
        {
            assert _algebraPrepareContext != null;
            assert _algebra != null;
            assert op != null;
            assert ! op.getAllExternalVariables().isEmpty();
            assert _allExternalVariables != null;
            assert ! _allExternalVariables.isEmpty();
            assert op.getAllExternalVariables().containsAll( _allExternalVariables );
            assert _sourceId != null;
            assert _sourceId != SourceId.SOURCEID_NONE;
            assert _sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
            
            allExternalVariables = _allExternalVariables;
            sourceId = _sourceId;
            isSupported = true;

            this.algebraPrepareContext = _algebraPrepareContext;
            this.algebra = _algebra;

            op.accept( this );

            return isSupported;
        }

        /**
         * Only the operator's own expression is checked; no child of an evaluate operator is
         * visited from here.
         */
        public void visit(XEvaluate op)  
                     throws XQueryException
        {
           assert isSupported : "Unexpected call";

           if (!isCheckNeeded(op))
               return;

           Expression expr = op.getExpression();

           // The expression check runs only when the operator's expression variables overlap the
           // refused set; otherwise this operator cannot change the result.
           if( ! SetUtility.intersectIsEmpty( op.getExpressionVariables(), 
                                              allExternalVariables ) )
           {
               isSupported = AlgebraIsAllExtVarSupportedBySource.
                                           isAllXQTypeSupportedBySource(
                                                      expr,
                                                      allExternalVariables,
                                                      sourceId,
                                                      algebra,
                                                      algebraPrepareContext );
           }

        }



        /**
         * Children are walked first through the inherited visit, and the quantifier's own
         * expression is checked only if they all passed.
         */
        public void visit(XEvery op)  
                     throws XQueryException
        {
           assert isSupported : "Unexpected call";

           if (!isCheckNeeded(op))
               return;

           super.visit( op );

           if( ! isSupported )
               return;

           Expression expr = op.getExpression();

           if( ! SetUtility.intersectIsEmpty( op.getExpressionVariables(), 
                                              allExternalVariables ) )
           {
               isSupported = AlgebraIsAllExtVarSupportedBySource.
                                           isAllXQTypeSupportedBySource(
                                                      expr,
                                                      allExternalVariables,
                                                      sourceId,
                                                      algebra,
                                                      algebraPrepareContext );
           }
        }
        
        /**
         * Left and right children are visited in that order, and the right one is skipped once the
         * left has failed. No expression of the join itself is checked here.
         */
        public void visit(XDJoin op)  
                     throws XQueryException
        {
           if (!isCheckNeeded(op))
               return;

           if( isSupported )
               op.getLeftChild().accept(this);
           
           if( isSupported )
               op.getRightChild().accept(this);
        }        
        
        /**
         * As with an evaluate operator, only the function's expression is checked and no child is
         * visited.
         */
        public void visit( XFunction op )
               throws XQueryException
        {
            assert isSupported : "Unexpected call";

            if (!isCheckNeeded(op))
                    return;

            Expression expr = op.getExpression();
            
            if( ! SetUtility.intersectIsEmpty( op.getExpressionVariables(), 
                                               allExternalVariables ) )
            {
                isSupported = AlgebraIsAllExtVarSupportedBySource.
                                            isAllXQTypeSupportedBySource(
                                                       expr,
                                                       allExternalVariables,
                                                       sourceId,
                                                       algebra,
                                                       algebraPrepareContext );
            }
        }


        /**
         * The then branch, the else branch and the condition expression are checked in that order,
         * stopping as soon as one fails.
         */
        public void visit(XIf op)  
                     throws XQueryException
        {
           assert isSupported : "Unexpected call";

           if (!isCheckNeeded(op))
               return;

           op.getThenChild().accept( this );

           if( ! isSupported )
               return;

           op.getElseChild().accept( this );

           if( ! isSupported )
               return;

           Expression expr = op.getExpression();

           if( ! SetUtility.intersectIsEmpty( op.getExpressionVariables(), 
                                              allExternalVariables ) )
           {
               isSupported = AlgebraIsAllExtVarSupportedBySource.
                                           isAllXQTypeSupportedBySource(
                                                      expr,
                                                      allExternalVariables,
                                                      sourceId,
                                                      algebra,
                                                      algebraPrepareContext );
           }
        }

        
        /**
         * Same left-then-right walk with early stop as the dependent join.
         */
        public void visit(XJoin op)  
                     throws XQueryException
        {
           if (!isCheckNeeded(op))
               return;

           if( isSupported )
               op.getLeftChild().accept(this);
           
           if( isSupported )
               op.getRightChild().accept(this);

        }
        
        /**
         * Children are walked first via the inherited visit, then the selection predicate; the
         * predicate is skipped after a failure below it.
         */
        public void visit(XSelect op)  
                     throws XQueryException
        {
           assert isSupported : "Unexpected call";

           if (!isCheckNeeded(op))
               return;

           super.visit( op );

           if( ! isSupported )
               return;

           Expression expr = op.getExpression();

           if( ! SetUtility.intersectIsEmpty( op.getExpressionVariables(), 
                                              allExternalVariables ) )
           {
               isSupported = AlgebraIsAllExtVarSupportedBySource.
                                           isAllXQTypeSupportedBySource(
                                                      expr,
                                                      allExternalVariables,
                                                      sourceId,
                                                      algebra,
                                                      algebraPrepareContext );
           }
        }

        
        /**
         * Children are visited in index order, and the loop condition ends the walk at the first
         * child that fails.
         */
        public void visit(XSequence op)  
                     throws XQueryException
        {
           assert isSupported : "Unexpected call";

           if (!isCheckNeeded(op))
               return;

           for (int i = 0, i_size = op.size(); i < i_size && isSupported; i++)
           {
               op.getChild( i ).accept( this );
           }
        }

        /**
         * Children are walked first, then the quantifier expression, mirroring the
         * universal-quantifier case.
         */
        public void visit(XSome op)  
                     throws XQueryException
        {
           assert isSupported : "Unexpected call";

           if (!isCheckNeeded(op))
               return;

           super.visit( op );

           if( ! isSupported )
               return;

           Expression expr = op.getExpression();

           if( ! SetUtility.intersectIsEmpty( op.getExpressionVariables(), 
                                              allExternalVariables ) )
           {
               isSupported = AlgebraIsAllExtVarSupportedBySource.
                                           isAllXQTypeSupportedBySource(
                                                      expr,
                                                      allExternalVariables,
                                                      sourceId,
                                                      algebra,
                                                      algebraPrepareContext );
           }
        }
        
        /**
         * Children are walked first; the order-by clause is then passed to the same expression
         * check used for other operators.
         */
        public void visit( XSort op )
                     throws XQueryException
        {
            assert isSupported : "Unexpected call";

            if( ! isCheckNeeded( op ) )
                    return;

            super.visit( op );

            if( ! isSupported )
                return;

            OrderByClause oby = op.getExpression();
            
            if( ! SetUtility.intersectIsEmpty( op.getExpressionVariables(), 
                                               allExternalVariables ) )
            {
                isSupported = AlgebraIsAllExtVarSupportedBySource.
                                            isAllXQTypeSupportedBySource(
                                                       oby,
                                                       allExternalVariables,
                                                       sourceId,
                                                       algebra,
                                                       algebraPrepareContext );
            }
        }

        public void visit(XSource op)  
                     throws XQueryException
        {
           assert isSupported : "Unexpected call";

           if (!isCheckNeeded(op))
               return;

           Expression expr = op.getExpression();

           // Unlike the other operators, a source is tested with all its external variables
           // against the refused set, not just its expression variables.
           if( ! SetUtility.intersectIsEmpty( op.getAllExternalVariables(), 
                                              allExternalVariables ) )
           {
               isSupported = AlgebraIsAllExtVarSupportedBySource.
                                           isAllXQTypeSupportedBySource(
                                                      expr,
                                                      allExternalVariables,
                                                      sourceId,
                                                      algebra,
                                                      algebraPrepareContext );
           }
        }

        /**
         * Only the tag's expression is checked; no child is visited from here.
         */
        public void visit( XTag op ) 
               throws XQueryException
        {
            assert isSupported : "Unexpected call";

            if( ! isCheckNeeded(op) )
                    return;

            Expression expr = op.getExpression();

            if( ! SetUtility.intersectIsEmpty( op.getExpressionVariables(), 
                                               allExternalVariables ) )
            {
                isSupported = AlgebraIsAllExtVarSupportedBySource.
                                            isAllXQTypeSupportedBySource(
                                                       expr,
                                                       allExternalVariables,
                                                       sourceId,
                                                       algebra,
                                                       algebraPrepareContext );
            }
        }

        /**
         * An ungroup is not scanned through an expression; its source variable, if refused, is
         * checked directly with the type the operator records for it.
         */
        public void visit( XUngroup qop ) 
               throws XQueryException
        {
            assert isSupported : "Unexpected call";

            if ( ! isCheckNeeded(qop) )
                    return;

            String qname = qop.getSourceVariable();

            if( allExternalVariables.contains( qname ) )
            {
                isSupported = AlgebraIsAllExtVarSupportedBySource.
                                           isXQTypeSupportedBySource(
                                                      qname,
                                                      qop.getXQTypeSourceVariable(),
                                                      sourceId,
                                                      algebra,
                                                      algebraPrepareContext );
            }
        }

        /**
         * Only the update's expression is checked; no child is visited from here.
         */
        public void visit( XUpdate qop ) 
               throws XQueryException
        {
            assert isSupported : "Unexpected call";

            if( ! isCheckNeeded( qop ) )
                    return;
            
            Expression expr = qop.getExpression();

            if( ! SetUtility.intersectIsEmpty( qop.getExpressionVariables(), 
                                               allExternalVariables ) )
            {
                isSupported = AlgebraIsAllExtVarSupportedBySource.
                                            isAllXQTypeSupportedBySource(
                                                       expr,
                                                       allExternalVariables,
                                                       sourceId,
                                                       algebra,
                                                       algebraPrepareContext );
            }
        }


        /**
         * Returns false for an operator whose source information names this same source, so that
         * operator is skipped, along with the subtree of any operator that would otherwise
         * descend. Operators without source information are always checked.
         */
        private boolean isCheckNeeded( XOperator op )
        {
            assert op != null;

            // If this operator is being executed against this sourceId, then assume
            // no pushdown is necessary so no need to further check for inlined variables
            // needing to be pushed down.

            return !(op.getSourceInfo() != null &&
                      op.getSourceInfo().getSourceId().equals( sourceId ));
        }

    }

}
