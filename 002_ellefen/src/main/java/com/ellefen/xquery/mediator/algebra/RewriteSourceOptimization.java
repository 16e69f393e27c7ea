package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.UniqueVariableNameVisitor;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.TypingUtils;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// RewriteSourceOptimization
//
// Coalesces the operators below an XProject into a single XSource operator.

public class RewriteSourceOptimization extends RewriteRule
{
    // public methods --------------------------------------------------------
    
    public void rewrite
    ( 
        Algebra algebra,
        int     minimumBookmarkLevel
    ) throws XQueryException
    { 
        assert (algebra != null);
        assert (algebra.getRoot() != null);
        assert (algebra.getAlgebraPrepareContext() != null);
        assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
        assert (algebra.getAlgebraPrepareContext().getStaticContext() != null);
        assert (algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
        // This rule only runs at bookmark level 0.
        assert (minimumBookmarkLevel == 0);
        
        RewriteSourceOptimizationVisitor  visitor;
        
        AlgebraPrepareContext  prepareContext = algebra.getAlgebraPrepareContext();
        
        visitor = new RewriteSourceOptimizationVisitor();
        // The return value is true as soon as an XProject was replaced or any XSource was reached.
        // Quantifiers and statistics are recalculated only in that case.
        this.isChanged = visitor.rewrite( algebra, prepareContext );
        this.isCalculateQuantifiersNeeded = this.isChanged;
        this.isUpdateStatisticsNeeded = this.isChanged;
    }
    
    public static Expression algebraToExpression
    ( 
        Algebra                 algebra,
        AlgebraPrepareContext   prepareContext
    )
        throws XQueryException
    {
        assert (algebra != null);
        assert (algebra.getRoot() != null);
        assert (prepareContext != null);
        
        XOperator   rootOperator = algebra.getRoot();
        
        Map                          variableToTypeMapping;
        AlgebraGetExpressionVisitor  visitor;
        
        variableToTypeMapping = AlgebraGetVariableToXQTypeMapping.getVariableToXQTypeMapping
                                ( rootOperator, prepareContext );
                                
        visitor = new AlgebraGetExpressionVisitor();
        // The expressions are cloned, so the algebra is left intact. The rewrite visitor passes
        // false instead and consumes its subtree.
        visitor.getExpression( rootOperator, prepareContext, variableToTypeMapping, true, 
                null );
                
        assert (visitor.expression != null);
        return visitor.expression;
    } 

    public static Expression algebraToExpression
    ( 
        XOperator               pathRootOperator,
        Algebra                 algebra,
        AlgebraPrepareContext   prepareContext,
        Map                     variableToTypeMapping,
        ExprInfo                exprInfo  // Can be null.
    )
        throws XQueryException
    {
        assert (pathRootOperator != null);
        assert (algebra != null);
        assert (prepareContext != null);
        assert (variableToTypeMapping != null);
        // The inner getExpression asserts the same non-empty mapping.
        assert (!variableToTypeMapping.isEmpty());
        
        AlgebraGetExpressionVisitor  visitor;

        visitor = new AlgebraGetExpressionVisitor();
        visitor.getExpression( pathRootOperator, prepareContext, variableToTypeMapping, true, 
                exprInfo );
                
        assert (visitor.expression != null);
        return visitor.expression;
    } 
        
    
    // private, nested classes -----------------------------------------------
    // where the real work is done

    /**
     *  Replaces each XProject subtree with a single XSource operator.
     *
     ***************************************************************************
     */
    
    private static class RewriteSourceOptimizationVisitor extends AlgebraPreOrderSubstituteVisitor
    {
        // entry point ------------------------------------------------

        private boolean rewrite
        (
            Algebra               algebra,
            AlgebraPrepareContext prepareContext
        ) throws XQueryException
        {
            assert (algebra != null);
            assert (algebra.getRoot() != null);
            assert (prepareContext != null);
            assert (prepareContext.getTypeVisitor() != null);
            assert (prepareContext.getAlgebraVarNameGenerator() != null);
            
            // All state is set before accept(), because the visit methods and optimize read these
            // fields.
            this.algebra = algebra;
            XOperator   rootOperator = algebra.getRoot();
            this.algebraPrepareContext = prepareContext;

            this.variablesToXQTypeMapping = AlgebraGetVariableToXQTypeMapping.getVariableToXQTypeMapping(
                    rootOperator, this.algebraPrepareContext );

            // This set must be non-null: setAllExternalVariablesSqlUpdate and the collecting
            // visitor both use it.
            this.allVariablesSqlUpdate = algebra.getAllVariablesSqlUpdate();

            rootOperator.accept( this );

            // If the root was replaced, set the new root of the algebra.
            if (this.substitute != null)
            {
                // substitute is set only in optimize, which also sets isChanged.
                assert (this.isChanged);
                algebra.setRoot( substitute );
            }

            return this.isChanged;
        }
        
        
        // Overides ------------------------------------------------
        
        public void visit( XProject xproject )
            throws XQueryException
        {
            assert (xproject.getSourceInfo() != null);

            // The whole XProject subtree is turned into one expression and replaced.
            optimize( xproject );
        }
        
        // Wraps the expression of an XSource into a for/return FLWOR expression.
        public void visit( XSource xsource )
            throws XQueryException
        {
            // An XSource that is visited gets its expression wrapped in a for/return FLWOR over
            // its target variable. The input must not already be of the kind asserted here, so
            // each XSource may pass through only once.
            Expression  input = xsource.getExpression();
        
            assert (input.getExpressionKind() != Expression.FLWOR_EXPR);
            assert( xsource.hasTargetVariable() );
        
            FLWORExpr    xproject = ExprUtil.createForReturnFLWOR( input, xsource.getTargetVariable() );

            typeExpression( xproject );

            xsource.setExpression( xproject );
            
            // Reaching any XSource marks the algebra as changed, even when no XProject was
            // replaced.
            this.isChanged = true;
        }


        // private methods ------------------------------------------------
        

        /**
         * Replaces the XProject with a single XSource operator.
         */
        
        private void optimize
        (
            XProject xproject
        )
            throws XQueryException
        {
            assert (xproject != null);
            assert (xproject.getSourceInfo() != null);

            SourceInfo  sourceInfo = xproject.getSourceInfo();

            // Build the expression for the subtree of the XProject. The expressions
            // are not cloned, so the old subtree is no longer valid afterwards.
            Expression  projectInputExpression = getExpression( xproject );

            // The XSource expression must be a FLWOR expression.
            if (ExprUtil.isForReturnFLWOR( projectInputExpression))
            {
                // A for/return FLWOR has its redundant wrapper removed, and the unwrapped result
                // gets unique variable names. projectInputExpression itself is still what the new
                // XSource receives.
                Expression ReplacedByBinding = ExprUtil.removeRedundantFLWOR( 
                                                (FLWORExpr)projectInputExpression );

                UniqueVariableNameVisitor lUniqueVariableNameVisitor 
                    = new UniqueVariableNameVisitor();
    
                // Make the variable names in the unwrapped expression unique.
                lUniqueVariableNameVisitor.makeUniqueVariables
                (
                    ReplacedByBinding, 
                    new VariableContext(), 
                    algebraPrepareContext.getAlgebraVarNameGenerator()
                );
            }
            else
            {
                // Any other expression kind is wrapped using the XProject's target variable.
                // getTargetVariable asserts for operator kinds it does not handle.
                if ( projectInputExpression.getExpressionKind() != Expression.FLWOR_EXPR)
                {
                    // Wrap the expression into a for/return FLWOR expression.
                    String  targetVariableName = getTargetVariable( xproject );

                    assert (targetVariableName != null);
                    projectInputExpression = createForReturnExpr( 
                                                projectInputExpression, targetVariableName );
                }
            }
            // The cast to FLWORExpr below depends on this kind.
            assert (projectInputExpression.getExpressionKind() == Expression.FLWOR_EXPR);

            // Create the single XSource operator
            XSource    xsourceNew = new XSource( (FLWORExpr)projectInputExpression,
                                                 sourceInfo.getSourceId() );

            // Declare the external variables referenced in the subtree.
            if (!xproject.getAllExternalVariables().isEmpty())
            {
                // getAllExtVarDecl asserts a non-empty external variable set, so the enclosing
                // check must stay.
                Map     allExtVarDecl = getAllExtVarDecl( xproject );

                for ( Iterator iter = allExtVarDecl.values().iterator(); iter.hasNext(); )
                {
                    VarDecl  extVarDecl = (VarDecl) iter.next();

                    xsourceNew.declareExternalVariable( extVarDecl );
                }
            }

            // This runs after every external declaration has been added and before the expression
            // is typed.
            AlgebraUtil.fixVarDecls( xsourceNew );
            
            typeExpression( (FLWORExpr)projectInputExpression );

            // Carry the source properties over to the XSource.
            if ( sourceInfo.isSqlUpdate() )
            {
                xsourceNew.setSqlUpdate( true );
            }
            if ( sourceInfo.isScopeSensitive() )
            {
                xsourceNew.setScopeSensitive( true );
            }

            // This comes before setAllExternalVariablesSqlUpdate, which reads the new XSource's
            // external variables.
            xsourceNew.calculateVariables();

            // This follows setSqlUpdate, since it does nothing for a non-update source.
            setAllExternalVariablesSqlUpdate( xsourceNew );
                        
            xsourceNew.calculateQuantifiers( this.algebra );

            // The new XSource becomes the substitute for the XProject.
            this.substitute = xsourceNew;
            this.isChanged = true;
        }

        
        /**
         * Gets the expression for an XProject operator.
         */
        
        private Expression getExpression
        (
            XProject  pathRootOperator
        )
            throws XQueryException
        {
            assert (pathRootOperator != null);
            assert (pathRootOperator.getSourceInfo() != null);

            AlgebraGetExpressionVisitor   exprVisitor = new AlgebraGetExpressionVisitor();
            // With false here, the XProject's own expressions are moved into the result. The old
            // subtree must not be used afterwards.
            Expression  projectionCompInput       
                    = exprVisitor.getExpression(
                            pathRootOperator, 
                            algebraPrepareContext, 
                            variablesToXQTypeMapping,
                            false,  // no clone, the XProject is being replaced.
                            null    // exprInfo==null
                        );
            assert (projectionCompInput != null);
            
            return projectionCompInput;
        }


        /**
         * Gets all the external variable declarations for a root operator.
         */
        
        private Map getAllExtVarDecl
        (
            XProject  pathRootOperator
        ) throws XQueryException
        {
            assert (pathRootOperator != null);
            assert (pathRootOperator.getSourceInfo() != null);

            AlgebraGetAllExtVarDeclVisitor   extVVisitor = new AlgebraGetAllExtVarDeclVisitor();

            return extVVisitor.getAllExtVarDecl( 
                                    pathRootOperator, algebraPrepareContext, 
                                    this.variablesToXQTypeMapping, 
                                    this.allVariablesSqlUpdate);
        }


        /**
         * For an SQL update XSource, records which of its external variables
         * are used in SQL updates.
         */
        private void setAllExternalVariablesSqlUpdate
        (
            XSource   xsourceNew
        )
        {
            assert (xsourceNew != null);
            assert (this.allVariablesSqlUpdate != null);

            // For a non-update source or an XSource without externals, no SQL update set is
            // assigned.
            if (!xsourceNew.isSqlUpdate())
            {
                return;
            }
            
            Set allExternalVariables = xsourceNew.getAllExternalVariables();
            if (allExternalVariables.isEmpty())
            {
                return;
            }

            // This holds the intersection of the algebra-wide SQL update variables and this
            // XSource's externals. For example, update variables {a, b} and externals {b, c} give
            // {b}.
            Set allExternalVariablesSqlUpdate = new HashSet();

            for ( Iterator iter = this.allVariablesSqlUpdate.iterator(); iter.hasNext(); )
            {
                String variableName = (String) iter.next();

                if ( allExternalVariables.contains( variableName ))
                {
                    // The values come from a Set, so each name is added once and the assert holds.
                    boolean wasAdded = allExternalVariablesSqlUpdate.add( variableName );
                    assert (wasAdded);
                }
            }
            xsourceNew.setAllExternalVariablesSqlUpdate( allExternalVariablesSqlUpdate );
            return;

        }

        /**
         * Types the expression, leaving already typed parts as they are.
         *
         * @param  expression  the expression which is being typed
         *
         * @exception  XQueryException if typing fails
         */
        
        private void typeExpression
        (
            FLWORExpr  expression

        ) throws XQueryException
        {
            assert (expression != null);

            TypeVisitor  typeVisitor = algebraPrepareContext.getTypeVisitor();
            assert (typeVisitor != null);
            
            // Both flags are cleared afterwards on the shared TypeVisitor. Neither flag is
            // restored if typing throws.
            typeVisitor.setNoRetypeFlag( true );
            typeVisitor.setStopIfTypedFlag( true );
            typeVisitor.typeExpression( expression );
            typeVisitor.setNoRetypeFlag( false );
            typeVisitor.setStopIfTypedFlag( false );
            return;
        }

        
        /**
         * Gets the target variable of the operator.
         */
        private String getTargetVariable
        (
            XOperator  theOperator
        ) 
        {
            assert (theOperator != null);

            // Each operator kind is cast to its class to read the target variable. The cases must
            // match the classes exactly, or the cast fails.
            if (theOperator.getOperatorKind() == XOperator.XEVALUATE)
            {
                return ((XEvaluate)theOperator).getTargetVariable();
            }
            else if (theOperator.getOperatorKind() == XOperator.XEVERY)
            {
                return ((XEvery)theOperator).getTargetVariable();
            }
            else if (theOperator.getOperatorKind() == XOperator.XFUNCTION)
            {
                return ((XFunction)theOperator).getTargetVariable();
            }
            else if (theOperator.getOperatorKind() == XOperator.XIF)
            {
                return ((XIf)theOperator).getTargetVariable();
            }
            else if (theOperator.getOperatorKind() == XOperator.XSEQUENCE)
            {
                return ((XSequence)theOperator).getTargetVariable();
            }
            else if (theOperator.getOperatorKind() == XOperator.XSOME)
            {
                return ((XSome)theOperator).getTargetVariable();
            }
            else if (theOperator.getOperatorKind() == XOperator.XTAG)
            {
                return ((XTag)theOperator).getTargetVariable();
            }
            else if (theOperator.getOperatorKind() == XOperator.XUNGROUP)
            {
                return ((XUngroup)theOperator).getTargetVariable();
            }
            else if (theOperator.getOperatorKind() == XOperator.XSOURCE)
            {
                return ((XSource)theOperator).getTargetVariable();
            }
            else if (    theOperator.getOperatorKind() == XOperator.XPROJECT
                      && theOperator.getAllDeclaredVariables().size() == 1)
            {
                // This kind qualifies only when it declares exactly one variable, and that
                // variable is used.
                return (String) theOperator.getAllDeclaredVariables().iterator().next();
            }
            else
            {
                // With assertions off, an unhandled kind returns null, and the caller's assert is
                // then the only guard.
                assert (false);
                return null;
            }
            
        }

        
        /**
         * Creates a FLWOR expression with the specified input expression and a 
         * single variable in the return clause.
         *
         * @param  inputExpr     the input to the expression
         * @param  variableName  the variable name to use for the return value of 
         * the expression
         *
         * @return the expression that is the FLWORExpr
         */
        
        private static FLWORExpr createForReturnExpr
        (
            Expression  inputExpr,
            String      variableName
        )
            throws XQueryException
        {
            assert (inputExpr != null);
            assert (variableName != null);

            // Create a FLWOR expr  of the form:
            //      for $a in Expression
            //      return $a
            VarName  returnVarName 
                         = ExprUtil.createVarDeclVarName( inputExpr, variableName, 
                                    2301 );

            // The FLWOR has exactly one binding and returns that variable.
            ExpressionList  bindings = new DefaultExpressionList( 1 );
            bindings.add( returnVarName.getVariableDeclaration() );

            return new FLWORExpr( bindings, returnVarName );
        }
        
        
        // state -----------------------------------------------------------

        private AlgebraPrepareContext  algebraPrepareContext;
        private Algebra                algebra;
        private boolean                isChanged;
        private Map                    variablesToXQTypeMapping;
        private Set                    allVariablesSqlUpdate;
    } 


    /**
     *  Builds an expression from an algebra subtree.
     *
     ***************************************************************************
     */

    private static class AlgebraGetExpressionVisitor extends AlgebraPreOrderVisitor
    {
        // private methods -----------------------------------------------
        

        /**
         * Builds the expression for the operator. If exprInfo is given, the
         * sources not supporting the sub-expressions are merged into it.
         */
        private Expression getExpression
        (
            XOperator             theOperator,
            AlgebraPrepareContext prepareContext,
            Map                     variablesToXQTypeMapping,
            boolean                 cloneExpression,
            ExprInfo                exprInfo           // Can be null.
        ) throws XQueryException
        {
            assert (theOperator != null);
            assert (prepareContext != null);
            assert (variablesToXQTypeMapping != null);
            assert (!variablesToXQTypeMapping.isEmpty());
        
            this.algebraPrepareContext = prepareContext;
            this.variablesToXQTypeMapping = variablesToXQTypeMapping;
            this.cloneExpression = cloneExpression;
            // The field is cleared so that the assert below catches a visit that sets no
            // expression.
            this.expression = null;
            this.exprInfo = exprInfo;
        
            theOperator.accept( this );

            assert (this.expression != null);
            return this.expression;
        }

        
        // Overrides ------------------------------------------------
           
        public void visit( XDJoin xdjoin )
            throws XQueryException
        {
            visitXJoinOperator( xdjoin );
        }
        
        public void visit( XEvaluate xevaluate )  
            throws XQueryException
        {
            this.expression = this.cloneExpression ? 
                xevaluate.getExpression().cloneExpression() : xevaluate.getExpression();
            // Must reset the declarations so that the variable reference can be 
            // correctly typed when needed.
            ExprResetVarDecls.resetVarDecls( this.expression );

            if (this.exprInfo != null)
            {
                merge( this.exprInfo, xevaluate.getExprInfo() );
            }
        }

        
        public void visit( XEvery xevery )  
            throws XQueryException
        {
            // The same in-clause collection is used for XSome with the other quantifier kind.
            int             size  = xevery.size(); // number of children
            DefaultExpressionList  list  = new DefaultExpressionList( size );
            
            for ( int i=0; i < size; i++ )
            {
                XOperator  child = xevery.getChild( i );
                child.accept( this );
                // Child results are added in child order. Children that are XRename under a
                // quantifier yield in-clause declarations (see createInClauseExpr).
                list.add( this.expression );
            }

            Expression  clause 
                            = this.cloneExpression ? xevery.getExpression().cloneExpression()
                                                           : xevery.getExpression();
            ExprResetVarDecls.resetVarDecls( clause );

            this.expression = new QuantifiedExpr( 
                                       1601, // every
                                       list, 
                                       clause );
        }
    

        public void visit( XFunction xfunction )  
            throws XQueryException
        {
            this.expression = this.cloneExpression ? xfunction.getExpression().cloneExpression()
                                        : xfunction.getExpression();
            // Must reset the declarations so that the variable reference can be 
            // correctly typed when needed.
            ExprResetVarDecls.resetVarDecls( this.expression );

            if (this.exprInfo != null)
            {
                merge( this.exprInfo, xfunction.getExprInfo() ); 
            }
        }
        

        public void visit( XIf xif )  
            throws XQueryException
        {
            XOperator   thenOperator = xif.getThenChild();
            thenOperator.accept( this );
            // The then result is captured before the else child overwrites this.expression. Both
            // branches are unwrapped of a redundant for/return.
            Expression  thenExpression = removeRedundantFLWOR( this.expression );
          
            XOperator   elseOperator = xif.getElseChild();
            elseOperator.accept( this );
            Expression  elseExpression = removeRedundantFLWOR( this.expression );
            
            Expression  condition 
                            = this.cloneExpression ? xif.getExpression().cloneExpression()
                                      : xif.getExpression();

            ExprResetVarDecls.resetVarDecls( condition );
            this.expression = new IfExpr( condition, thenExpression, elseExpression );

            if (this.exprInfo != null)
            {
                merge( this.exprInfo, xif.getExprInfo() ); 
            }
        }
        
        
        public void visit( XJoin xjoin )
            throws XQueryException
        {
            visitXJoinOperator( xjoin );
        }
        
       
        public void visit( XLet xlet )  
            throws XQueryException
        {
            XOperator  child = xlet.getChild();
            child.accept( this );
                
            // A null type declaration means the let variable stays untyped.
            SequenceType  typeDecl = null;
            if (xlet.hasTypeDeclaration())
            {
                typeDecl = xlet.getTypeDeclaration();
            }

            this.expression = createLetExpr( 
                                this.expression, xlet.getTargetVariable(), typeDecl );
        }
        
        
        public void visit( XOuterJoin xouterjoin ) 
            throws XQueryException
        {
            assert (false) ; // XOuterJoin is not supported.
        }
        
        
        public void visit( XProject xproject )  
            throws XQueryException
        {
            XOperator  child = xproject.getChild();
            child.accept( this );
                
            Set  projectionVariables = xproject.getVariables();
            // Only the sizes are compared. When they match, the child's FLWOR is returned with its
            // return clause unchanged. For example, child variables {a, b, c} and projection {a,
            // c} give "return ($a, $c)", and projection {b} gives "return $b".
            if (projectionVariables.size() != xproject.getChild().getAllDeclaredVariables().size())
            {
                assert (this.expression instanceof FLWORExpr);

                FLWORExpr  flworExpr = (FLWORExpr) this.expression;

                // the return expression of FLWORExpr needs to reset and 
                // include only those variables that are required.
                if (projectionVariables.size() == 1)
                {
                    // A single variable uses the reference overload. The set overload asserts more
                    // than one variable.
                    setReturnExpr( flworExpr, (String) projectionVariables.iterator().next() );
                }
                else
                {
                    setReturnExpr( flworExpr, projectionVariables );
                }
            }
        }
        

        public void visit( XRename xrename )      
            throws XQueryException
        {
            XOperator  child = xrename.getChild();
            child.accept( this );

            SequenceType  typeDecl = null;
            if (xrename.hasTypeDeclaration())
            {
                typeDecl = xrename.getTypeDeclaration();
            }

            // A positional variable gives "for ... at", a child of a quantifier gives a bare
            // in-clause declaration, and anything else gives a plain for.
            if (xrename.hasPositionalVariable())
            {
                this.expression = createForExpr( this.expression, xrename.getTargetVariable(), 
                                    xrename.getPositionalVariable(), typeDecl );
            }
            else if (xrename.isChildOfXQuantify())
            {
                this.expression = createInClauseExpr( this.expression, xrename.getTargetVariable(), 
                                                typeDecl );
            }
            else
            {
                this.expression = createForExpr( this.expression, xrename.getTargetVariable(), 
                                        typeDecl );
            }
        }
        

        public void visit( XReturn xreturn )  
            throws XQueryException
        {
            XOperator  child = xreturn.getChild();
            child.accept( this );
                
            assert (this.expression instanceof FLWORExpr);
            
            FLWORExpr  flworExpr  = (FLWORExpr) this.expression;
            setReturnExpr( flworExpr, xreturn.getTargetVariable() );

            // The target variable must be in the mapping, or the assert fails.
            XQType     xqType = (XQType) this.variablesToXQTypeMapping.get( xreturn.getTargetVariable() );
            assert (xqType != null);
            
            int        targetQuantifier = xqType.quantifier();
            
            boolean isSqlUpdate = false;
            if (this.algebraPrepareContext.isSqlUpdate())
            {
                isSqlUpdate = ExprUtil.isSqlUpdate( flworExpr );
            }
            // The FLWOR is left unwrapped when it is an SQL update, which is checked only in an
            // SQL update context, or when the target's quantifier matches the value tested.
            // Everything else gets an extra for/return wrapper.
            if (!(   isSqlUpdate
                  || targetQuantifier == 0))
            {
                // Convert this into a FLWOR Expr of the form

                // for $a in ( ... xreturn expr ...)
                // return $a
                this.expression = createForExpr( this.expression, xreturn.getTargetVariable(), null );
            }
        }
        

        public void visit( XSelect xselect )  
            throws XQueryException
        {
            XOperator  child = xselect.getChild();
            child.accept( this );
                
            assert (this.expression instanceof FLWORExpr);
            FLWORExpr  flworExpr = (FLWORExpr) this.expression;

            Expression whereClause = flworExpr.getWhereClause();

            // The new condition is ANDed after any existing where clause.
            Expression newWhereExpr 
                           = this.cloneExpression ? xselect.getExpression().cloneExpression() 
                                      : xselect.getExpression();

            ExprResetVarDecls.resetVarDecls( newWhereExpr );

            if (whereClause == null)
            {
                flworExpr.setWhereClause( newWhereExpr );
            }
            else
            {
                // combine the where clause of current FLWORExpr of the child and 
                // the current expr.
                
                Expression  newWhere  = new AndExpr( whereClause, newWhereExpr );

                // Update the where clause.
                flworExpr.setWhereClause( newWhere );
            }    

            // Reset the XQType, since the 'where' has been updated.
            flworExpr.setXQType( null );
            
            if (this.exprInfo != null)
            {
                merge( this.exprInfo, xselect.getExprInfo() );
            }
        }

        
        public void visit( XSequence xsequence )  
            throws XQueryException
        {
            int             size = xsequence.size(); // number of children
            DefaultExpressionList  list = new DefaultExpressionList( size );
            
            for ( int i=0; i<size; i++ )
            {
                XOperator  child = xsequence.getChild( i );
                child.accept( this );

                // Each sequence item is unwrapped of a redundant for/return before it is
                // collected.
                this.expression = removeRedundantFLWOR( this.expression );

                list.add( this.expression );
            }
            
            // Items keep the child order.
            this.expression = new Expr( list );
        }
    

        public void visit( XSome xsome )  
            throws XQueryException
        {
            int             size  = xsome.size(); // number of children
            DefaultExpressionList  list  = new DefaultExpressionList( size );
            
            for ( int i=0; i < size; i++ )
            {
                XOperator  child = xsome.getChild( i );
                child.accept( this );
                list.add( this.expression );
            }

            Expression  clause 
                    = this.cloneExpression ? xsome.getExpression().cloneExpression() 
                                       : xsome.getExpression();

            ExprResetVarDecls.resetVarDecls( clause );
            
            this.expression = new QuantifiedExpr( 
                                        1600, // some
                                        list, 
                                        clause );
        }
    
        public void visit( XSort xsort )  
            throws XQueryException
        {
            XOperator  child = xsort.getChild();
            child.accept( this );

            assert (this.expression instanceof FLWORExpr);
            
            OrderByClause  orderBy = this.cloneExpression ? (OrderByClause) xsort.getExpression().cloneExpression() 
                                   : xsort.getExpression();

            ExprResetVarDecls.resetVarDecls( orderBy );
                
            FLWORExpr  flworExpr = (FLWORExpr) this.expression;
            flworExpr.setOrderByClause( orderBy );

            // Reset the XQType, since the 'order by' has been updated.
            flworExpr.setXQType( null );
        }


        public void visit( XSource xsource )  
            throws XQueryException
        {
            this.expression = this.cloneExpression ? xsource.getExpression().cloneExpression() 
                                       : xsource.getExpression();
        }

        /**
         * Takes the expression of the XTag operator.
         *
         * @param  xtag  the XTag instance to visit
         */

        public void visit( XTag xtag )  
            throws XQueryException
        {

            this.expression = this.cloneExpression ? xtag.getExpression().cloneExpression() 
                                        : xtag.getExpression();
            // Must reset the declarations so that the variable reference can be 
            // correctly typed when needed.
            ExprResetVarDecls.resetVarDecls( this.expression );

            if (this.exprInfo != null)
            {
                merge( this.exprInfo, xtag.getExprInfo() );
            }
            
        }
    
        public void visit( XUngroup xungroup )
            throws XQueryException
        {
            // We will convert this into a VarName.
            QName  varName 
                       = new QName( xungroup.getSourceVariable() );

            // The result is a bare reference with no declaration attached.
            this.expression = new VarName( varName.cloneQName() );
        }

        public void visit( XUpdate theOperator )
            throws XQueryException
        {
            this.expression = this.cloneExpression ? theOperator.getExpression().cloneExpression() 
                                        : theOperator.getExpression();
            // Must reset the declarations so that the variable reference can be 
            // correctly typed when needed.
            ExprResetVarDecls.resetVarDecls( this.expression );

            if (this.exprInfo != null)
            {
                merge( this.exprInfo, theOperator.getExprInfo() );
            }
            
        }

        // private methods ------------------------------------------------
        

        /**
         * Logic that handles the visiting of a join operator. There is 
         * a common logic to handle both XJoin and XDJoin Operators.
         */
        
        protected void visitXJoinOperator
        (
            XJoinOperator  xjoin
        ) throws XQueryException
        {
            // For this left-child kind only the right child contributes, and no join condition may
            // be present.
            if (xjoin.getLeftChild().getOperatorKind() != XOperator.XDECLARE)
            {
                // accept() to the left child, which should give a FLWOR expression.
                XOperator  leftChild = xjoin.getLeftChild();
                // The left FLWOR is captured before the right child is visited, because visiting
                // overwrites this.expression.
                leftChild.accept( this );
                assert (this.expression instanceof FLWORExpr);
                FLWORExpr  leftExpr      = (FLWORExpr) this.expression;

                // Now accept() to the right side of the join, which should 
                // also represent a FLWORExpr.
                XOperator  rightChild = xjoin.getRightChild();
                rightChild.accept( this );
                assert (this.expression instanceof FLWORExpr);

                // Create the join expression of the two FLWOR expressions.
                this.expression = createFLWORExpr( leftExpr, (FLWORExpr) this.expression );
                
                if (xjoin.getExpression() != null)
                {
                    // The join condition has to be appended to the where clause.
                    Expression  joinExpression  
                                      = this.cloneExpression ? xjoin.getExpression().cloneExpression() 
                                                 : xjoin.getExpression();

                    ExprResetVarDecls.resetVarDecls( joinExpression );

                    // currentFLWORExpr and childOfJoin below are both this.expression. The join
                    // condition is ANDed after any where clause the joined children already
                    // carried.
                    FLWORExpr currentFLWORExpr = (FLWORExpr)expression;
                    Expression whereClause = currentFLWORExpr.getWhereClause();

                    if (whereClause == null)
                    {
                        currentFLWORExpr.setWhereClause( joinExpression );
                    }
                    else
                    {
                        // combine the where clause of the joined FLWORExpr and 
                        // the join condition.
                        FLWORExpr childOfJoin  = (FLWORExpr) this.expression;
                        Expression newWhere = new AndExpr( whereClause, joinExpression );

                        // Update the where expr of the join expr.
                        childOfJoin.setWhereClause( newWhere );
                    }    
                }
            }
            else
            {
                // The left child is a context operator; a join condition is not expected.
                assert( xjoin.getExpression()==null );

                // There is no FLWOR expression in the left, do an accept() to right.
                xjoin.getRightChild().accept( this );
            }
        }
        
        
        /**
         * If expr is a FLWOR expr with a Return Expression, then
         * remove the Redundant FLWOR.
         */
        
        private static Expression removeRedundantFLWOR
        (
            Expression  inputExpr
        ) throws XQueryException
        {
            assert (inputExpr != null);

            // Only a for/return FLWOR is unwrapped. Any other expression is returned unchanged.
            if (    (inputExpr.getExpressionKind() == Expression.FLWOR_EXPR)
                 && (ExprUtil.isForReturnFLWOR( (FLWORExpr)inputExpr )))
            {
                return ExprUtil.removeRedundantFLWOR( (FLWORExpr)inputExpr );
            }
            return inputExpr;
        }

        
        /**
         * Creates a LET expression with the specified input expression and the
         * bound variable.
         *
         * @param  bindingExpr    the binding to the expression
         * @param  variable      the variable name 
         *
         * @return FLWORExpr returned expression is the FLWOR expression.
         * @throws XQueryException 
         */
        
        private static FLWORExpr createLetExpr
        (
            Expression     bindingExpr,
            String         variable,
            SequenceType   typeDeclaration
        )
            throws XQueryException
        {
            // The binding is unwrapped of a redundant for/return before the let is built.
            // createForExpr does the same.
            assert (bindingExpr != null);
            assert (variable != null);

            // Create a Let expr  of the form:
            //      let $a := Expression
            //      return $a
            VarName  returnVarName 
                         = ExprUtil.createVarDeclVarName( removeRedundantFLWOR(bindingExpr), 
                                                          variable, 
                                                          2302 );
            
            if (typeDeclaration != null)
            {
                VarDecl             varDecl = returnVarName.getVariableDeclaration();
                varDecl.setTypeDeclaration( typeDeclaration );
            }
           
            // The binding list holds exactly one declaration.
            ExpressionList  bindings = new DefaultExpressionList( 1 );
            bindings.add( returnVarName.getVariableDeclaration() );

            // new FLWORExpr( variable declarations list, return expression )
            return new FLWORExpr( bindings, returnVarName );
        }
        

        /**
         * Creates a FOR expression with the specified input expression and a 
         * single variable in the return clause.
         *
         * @param  bindingExpr     the binding to the expression
         * @param  variable      the variable name 
         *
         * @return FLWORExpr returned expression is the FLWOR expression.
         * @throws XQueryException 
         */
        
        private static FLWORExpr createForExpr
        (
            Expression     bindingExpr,
            String         variable,
            SequenceType   typeDeclaration
        )
            throws XQueryException
        {
            assert (bindingExpr != null);
            assert (variable != null);

            // Create a FOR expr  of the form:
            //      for $a in Expression
            //      return $a
            VarName  returnVarName 
                         = ExprUtil.createVarDeclVarName( removeRedundantFLWOR(bindingExpr), 
                                                          variable, 
                                                          2301 );
            if (typeDeclaration != null)
            {
                VarDecl             varDecl = returnVarName.getVariableDeclaration();
                varDecl.setTypeDeclaration( typeDeclaration );
            }

            ExpressionList  bindings = new DefaultExpressionList( 1 );
            bindings.add( returnVarName.getVariableDeclaration() );

            return new FLWORExpr( bindings, returnVarName );
        }


        /**
         * Creates a FOR expression with the specified input expression and two
         * variables in the return clause. The second variable in the return clause
         * holds the positional variable of the FOR loop.
         *
         * @param  bindingExpr     the binding to the expression
         * @param  variable      the variable name for after rename.
         * @param  positionalVariable   the name of the positional variable in 
         *  the renamed variable
         *
         * @return FLWORExpr returned expression is the FLWOR expression.
         * @throws XQueryException 
         */
        
        private static FLWORExpr createForExpr
        (
            Expression     bindingExpr,
            String         variable,
            String         positionalVariable,
            SequenceType   typeDeclaration
        )
            throws XQueryException
        {
            assert (bindingExpr != null);
            assert (variable != null);
            assert (positionalVariable != null);

            // Create a FOR expr  of the form:
            //      for $a at $b in Expression
            //      return ($a, $b)
            VarName  returnVarName 
                         = ExprUtil.createVarDeclVarName( removeRedundantFLWOR(bindingExpr), 
                                                          variable, 
                                                          2301 );
            // The return clause yields the item and its position, in that order.
            VarName   posReturnVarName  = createVarDeclVarName( positionalVariable );

            // Set the positional variable to the var decl of the returnVarName.
            VarDecl   varDecl= returnVarName.getVariableDeclaration();
            varDecl.setPositionalVar( posReturnVarName.getVariableDeclaration() );
            if (typeDeclaration != null)
            {
                varDecl.setTypeDeclaration( typeDeclaration );
            }
                
            ExpressionList  bindings = new DefaultExpressionList( 1 );
            bindings.add( varDecl );

            DefaultExpressionList  returnList = new DefaultExpressionList( 2 );
            returnList.add( returnVarName );
            returnList.add( posReturnVarName );

            Expr            returnExpr = new Expr( returnList );

            return new FLWORExpr( bindings, returnExpr );
        }

        
        /**
         * Creates a FLWOR expression with the specified input 2 flwor expressions.
         *
         * @param  leftFlwor      the flwor expr of the left input
         * @param  rightFlwor     the flwor expr of the right input
         *
         * @return FLWORExpr returned expression is the FLWOR expression
         *
         * @exception XQueryException  any static or dynamic error
         */
        
        private static FLWORExpr createFLWORExpr
        (
            FLWORExpr  leftFlwor,
            FLWORExpr  rightFlwor
        )
            throws XQueryException
        {
            assert (leftFlwor != null);
            assert (rightFlwor != null);

            // Combine the variables of the two FLWOR expressions.
            ExpressionList  newVarDecls = new DefaultExpressionList();
            // Left declarations come before right ones, so the for-clause order follows the join's
            // left-to-right order.
            newVarDecls.addAll( leftFlwor.getVariables() );
            newVarDecls.addAll( rightFlwor.getVariables() );
            
            // Create a combined return expression which contains the sequence of 
            // both the return expressions.
            Expression  leftReturnExpr  = leftFlwor.getReturnExpression();
            Expression  rightReturnExpr = rightFlwor.getReturnExpression();
            
            Expr           newReturnExpr = null;
            // The left return Expr is reused and extended, not copied. For example, left return
            // ($a, $b) and right return $c give ($a, $b, $c).
            if (leftReturnExpr.getExpressionKind() == Expression.EXPR)
            {
                newReturnExpr = (Expr) leftReturnExpr;
            }
            else
            {
                newReturnExpr = new Expr();
                newReturnExpr.getSequence().add( leftReturnExpr );
            }
            // A right return that is a sequence is flattened into the combined one rather than
            // nested.
            if (rightReturnExpr.getExpressionKind() == Expression.EXPR)
            {
               newReturnExpr.getSequence().addAll( ((Expr) rightReturnExpr).getSequence() );
            }
            else
            {
               newReturnExpr.getSequence().add( rightReturnExpr );
            }
            
            // Reset the types, since the return expression has been rebuilt.
            ExprResetXQTypes.resetXQTypes( newReturnExpr, true );

            
            FLWORExpr  newFLWORExpr = new FLWORExpr( newVarDecls, newReturnExpr );

            // Combine the where clauses.
            Expression  leftWhereExpr  = leftFlwor.getWhereClause();
            Expression  rightWhereExpr = rightFlwor.getWhereClause();
            // If neither side has a where clause, the combined FLWOR gets null.
            if (leftWhereExpr == null)
            {
                newFLWORExpr.setWhereClause( rightWhereExpr );
            }
            else if (rightWhereExpr == null)
            {
                newFLWORExpr.setWhereClause( leftWhereExpr );
            }
            else
            {
                newFLWORExpr.setWhereClause( new AndExpr( leftWhereExpr, rightWhereExpr ) );
            }

            // At most one of the two inputs may have an order by clause.
            OrderByClause  leftOrderBy  = leftFlwor.getOrderByClause();
            OrderByClause  rightOrderBy = rightFlwor.getOrderByClause();
            // Only one side may bring an order by. With assertions off, the left one wins.
            if (leftOrderBy != null)
            {
                assert (rightOrderBy == null);
                newFLWORExpr.setOrderByClause( leftOrderBy );
            }
            else if (rightOrderBy != null)
            {
                assert (leftOrderBy == null);
                newFLWORExpr.setOrderByClause( rightOrderBy );
            }

            return newFLWORExpr;
        }
        

        /**
         * Creates a InClauseExpr expression with the specified input expression 
         * and the specified variable name. It is InClauseExpr because this 
         * expression will be the RHS of a InClause in a QuantifiedExpr  Expression.
         * However this created expression does not have the variable decl 
         * in the beginning i.e, "some $x IN InClauseExpr"
         *
         * @param  bindingExpr     the binding to the expression
         * @param  variable      the variable name
         *
         * @return Expression the returned expression is the Expression that represents
         * the InClause Expression.
         */
        
        private static Expression createInClauseExpr
        (
            Expression     bindingExpr,
            String         variable,
            SequenceType   typeDeclaration
        )
            throws XQueryException
        {
            Expression  expr = removeRedundantFLWOR( bindingExpr );
            
            // This is a declaration with no FLWOR around it, used directly as a quantifier
            // in-clause.
            VarDecl   inClauseVarDecl = new VarDecl( VarDecl.QUANTIFIED, 
                                                     new QName( variable ), expr );
            if (typeDeclaration != null)
            {
                inClauseVarDecl.setTypeDeclaration( typeDeclaration );
            }
            return inClauseVarDecl;
        }


        /**
         * Creates a variable reference bound to a new positional variable declaration.
         */
        
        private static VarName createVarDeclVarName( String varName ) 
        {
            QName    variableName  
                         = new QName( varName );
            
            // The positional declaration has no binding expression or type. It is attached to the
            // for declaration by the caller.
            VarDecl  varDecl = new VarDecl( VarDecl.POSITIONAL, 
                                            variableName,       // $z
                                            null,
                                            null );
            
            // $z
            VarName   varNameExpr       = new VarName( variableName.cloneQName() );
            varNameExpr.setVariableDeclaration( varDecl );
            return varNameExpr;
        }


        // set the return expression to a reference to the single variable
        private static void setReturnExpr
        (
            FLWORExpr  flworExpr,
            String     variableName
        )
            throws XQueryException
        {
            assert (flworExpr != null);
            assert (variableName != null);
            
            // If no declaration is found in the FLWOR, the reference is built without one
            // attached.
            VarDecl  varDecl = ExprGetVarDecl.getVarDecl( flworExpr, variableName );

            VarName  returnExpr;

            if (varDecl != null)
            {
                QName    variableQName  = varDecl.getName();
                returnExpr = new VarName( variableQName.cloneQName() );
                returnExpr.setVariableDeclaration( varDecl ); // set the varDecl reference.
                flworExpr.setReturnExpression( returnExpr );
            }
            else
            {
                QName  variableQName = new QName( variableName );
                flworExpr.setReturnExpression( new VarName( variableQName ) );
            }
            flworExpr.setXQType( null );
        }


        // set the return expression to the sequence of references to the variables
        private static void setReturnExpr
        (
            FLWORExpr  flworExpr,
            Set        multipleVariables
        )
            throws XQueryException
        {
            assert (flworExpr != null);
            assert (multipleVariables != null);
            assert (multipleVariables.size() > 1);

            // The references follow the Set's iteration order. As in the single-variable
            // overload, the FLWOR's XQType is cleared here.
            Expr    returnExpr = new Expr();

            for ( Iterator iter = multipleVariables.iterator(); iter.hasNext(); )
            {
                String     currentVariableName = (String) iter.next();

                VarName    currentVarRef;
                VarDecl    varDecl 
                               = ExprGetVarDecl.getVarDecl( flworExpr, currentVariableName );
                
                if (varDecl != null)
                {
                    QName      variableQName       = varDecl.getName();
                    currentVarRef = new VarName( variableQName.cloneQName() );
                    currentVarRef.setVariableDeclaration( varDecl ); // set the varDecl reference.
                }
                else
                {
                    QName  variableQName = new QName( currentVariableName );
                    currentVarRef = new VarName( variableQName );
                }
                returnExpr.getSequence().add( currentVarRef );
            }
            flworExpr.setReturnExpression( returnExpr );
            flworExpr.setXQType( null );
        }

        // Merges exprInfo2 onto exprInfo1. This only merges those sources not included
        // in exprInfo1.
        private static void merge
        (
            ExprInfo  exprInfo1,
            ExprInfo  exprInfo2
        )
        {
            assert (exprInfo1 != null);
            assert (exprInfo2 != null);
            // Merging an ExprInfo into itself is rejected by this assert.
            assert (exprInfo1 != exprInfo2);
            
            // Initialize all the sources that do not support the expression
            for  (Iterator iter = exprInfo2.getSourcesNotSupportingExpression(); iter.hasNext(); )
            {
                SourceId   sourceId = (SourceId) iter.next();

                // A null entry means exprInfo1 has no decision for that source. Existing true or
                // false entries are kept, and only missing ones become "not supported".
                if (exprInfo1.getSupportedBySource( sourceId ) == null)
                {
                    exprInfo1.setSupportedBySource( false, sourceId );
                }
            }
        }   

        // state -----------------------------------------------------------
        
        private Expression             expression;
        private AlgebraPrepareContext  algebraPrepareContext;
        private Map                  variablesToXQTypeMapping;
        private boolean                cloneExpression;
        private ExprInfo               exprInfo;
    }

    
    /**
     *  Collects the external variable declarations of an algebra subtree.
     *
     ***************************************************************************
     */

    private static class AlgebraGetAllExtVarDeclVisitor extends AlgebraPreOrderVisitor
    {
        // private methods ------------------------------------------------

        private HashMap getAllExtVarDecl 
        (
            XProject               pathRootOperator,
            AlgebraPrepareContext  prepareContext,
            Map                    variablesToXQTypeMapping,
            Set                    allVariablesSqlUpdate
        ) throws XQueryException
        {
            assert (pathRootOperator != null);
            assert (pathRootOperator.getSourceInfo() != null);
            
            assert (!pathRootOperator.getAllExternalVariables().isEmpty());
            assert (prepareContext != null);

            assert (variablesToXQTypeMapping != null);
            assert (!variablesToXQTypeMapping.isEmpty());
            
            this.algebraPrepareContext = prepareContext;
            this.allExternalVariables = pathRootOperator.getAllExternalVariables();
            
            // The map is sized for the number of external variables, which is also the size it
            // must reach.
            this.allExtVarDecl = new HashMap( this.allExternalVariables.size() );
            
            this.variablesToXQTypeMapping = variablesToXQTypeMapping;
            this.sourceInfo = pathRootOperator.getSourceInfo();
            this.allVariablesSqlUpdate = allVariablesSqlUpdate;

            pathRootOperator.accept( this );
 
            // Each external variable of the XProject has to be referenced by some operator
            // expression in the subtree. Otherwise the size check below fails. For example,
            // externals {x, y} with only $x referenced gives a map of size 1 against a set of size
            // 2.
            assert (!this.allExtVarDecl.isEmpty());
            assert (this.allExtVarDecl.size() == this.allExternalVariables.size());
 
            return this.allExtVarDecl;
        }


        // Overrides for algebra operators ----------------------------
        
        public void visit( XDJoin xdjoinOperator )
            throws XQueryException
        {
            // super.visit runs before this operator's own expression is scanned, so child
            // references are merged first.
            super.visit( xdjoinOperator );
            Expression  expression = xdjoinOperator.getExpression();

            if (expression != null)
            {
                addExtVarDecl( expression );
            }
        }
        
        public void visit( XEvaluate xevaluateOperator )
            throws XQueryException
        {
            super.visit( xevaluateOperator );
            Expression  expression = xevaluateOperator.getExpression();
            assert (expression != null);
            addExtVarDecl( expression );
        }

        public void visit( XEvery xeveryOperator )
            throws XQueryException
        {
            super.visit( xeveryOperator );
            Expression  expression = xeveryOperator.getExpression();
            assert (expression != null);
            addExtVarDecl( expression );
        }

        public void visit( XFunction xfunctionOperator )
            throws XQueryException
        {
            super.visit( xfunctionOperator );
            Expression expression = xfunctionOperator.getExpression();
            assert (expression != null);
            addExtVarDecl( expression );
        }

        public void visit( XIf xifOperator )
            throws XQueryException
        {
            super.visit( xifOperator );
            Expression  expression = xifOperator.getExpression();
            assert (expression != null);
            addExtVarDecl( expression );
        }
        
        public void visit( XJoin xjoinOperator )
            throws XQueryException
        {
            super.visit( xjoinOperator );
            Expression  expression = xjoinOperator.getExpression();
            if (expression != null)
            {
                addExtVarDecl( expression );
            }
        }

        public void visit( XSelect xselectOperator )
            throws XQueryException
        {
            super.visit( xselectOperator );
            Expression  expression = xselectOperator.getExpression();
            assert (expression != null);
            addExtVarDecl( expression );
        }
        
        public void visit( XSort xsortOperator )
            throws XQueryException
        {
            super.visit( xsortOperator );
            Expression  expression = xsortOperator.getExpression();
            assert (expression != null);
            addExtVarDecl( expression );
        }

        public void visit( XSome xsomeOperator )
            throws XQueryException
        {
            super.visit( xsomeOperator );
            Expression  expression = xsomeOperator.getExpression();
            assert (expression != null);
            addExtVarDecl( expression );
        }

        public void visit( XSource xsourceOperator )
            throws XQueryException
        {
            super.visit( xsourceOperator );
            Expression  expression = xsourceOperator.getExpression();
            assert (expression != null);
            addExtVarDecl( expression );
        }

        public void visit( XTag xtagOperator )
            throws XQueryException
        {
            super.visit( xtagOperator );
            Expression expression = xtagOperator.getExpression();
            assert (expression != null);
            addExtVarDecl( expression );
        }

        public void visit( XUngroup xungroupOperator )
            throws XQueryException
        {
            // XUngroup does not have an expression - the ungrouped variable is 
            // the only variable referenced.
            QName  varName = new QName( xungroupOperator.getSourceVariable() );
            // XUngroup has no expression, so a bare reference to its source variable stands in for
            // one. No super.visit is called here.
            addExtVarDecl( new VarName( varName ) );
        }

        // private methods ------------------------------------------------
        
        private void addExtVarDecl
        (
            Expression  expression
        ) throws XQueryException
        {
            assert (expression != null);
                
            // get the variable references of the expression.
            Set         varNameExpressions = ExprGetAllVariableNames.getVarNameExpressions( expression );

            for (Iterator iterExpr = varNameExpressions.iterator(); iterExpr.hasNext();)
            {
                VarName  varName = (VarName) iterExpr.next();
                String   variableName  = varName.getName().getLocalPart();
                
                // check if the variable is external variable or not.
                if (this.allExternalVariables.contains( variableName ))
                {
                    // Only the local part of the name is compared, so references that differ only
                    // by prefix share one declaration.
                    XQType  variableType = (XQType)this.variablesToXQTypeMapping.get( variableName );
                    assert (variableType != null);
                    // The type is cloned before its occurrence is changed, so the shared mapping
                    // entry keeps its own quantifier. The untransformed mapping type is passed
                    // alongside for the declaration's XQType.
                    variableType = (XQType) variableType.clone();
                    variableType.setOccurrence( 
                            AlgebraUtil.getQuantifierVariable( 
                                    varName, variableType, this.algebraPrepareContext.getStaticContext()));
                                
                    addExtVarDecl( 
                        variableName, ExprUtil.reduce( variableType ), 
                        (XQType)this.variablesToXQTypeMapping.get( variableName ) );
                }
            }
            // This runs after each scanned expression and retypes every declaration collected so
            // far, not only the ones this expression added.
            typeExtVarSequenceTypes();
        }
        
        
        private void addExtVarDecl
        (
            String  variableName,
            XQType  variableTypeTransformed,
            XQType  variableType
        ) throws XQueryException
        {
            assert (variableName != null);
            assert (variableTypeTransformed != null);
            assert (variableType != null);

            // Declarations are keyed by local name, the same key as allExternalVariables. The
            // first reference creates the declaration and every later one only merges quantifiers.
            VarDecl  oldVarDecl = (VarDecl) this.allExtVarDecl.get( variableName );
 
            if (oldVarDecl == null)
            {
                // create new external variable decl
                VarDecl  newVarDecl;
                // A row-type declaration is built only when the variable is used in an SQL update
                // and the source is SQL. Every other case gets an ordinary external declaration,
                // given the transformed (reduced, per-reference quantifier) type.
                if (    isUsedInSqlUpdate( variableName, variableTypeTransformed )
                     && this.sourceInfo.getSourceId().isSql())
                {
                    newVarDecl = ExprUtil.createExternalVarDeclForRowType( variableName, variableType );
                }
                else
                {
                    newVarDecl = ExprUtil.createExternalVarDecl( 
                            variableName, variableTypeTransformed, this.sourceInfo.getSourceId().isSql() );
                }
                newVarDecl.setXQType(variableType);
                this.allExtVarDecl.put( variableName, newVarDecl );
            }
            else 
            {
                // combine the current quantifier with the new quantifier.
                int   currentMaxQuantifier 
                          = TypingUtils.calculateMinMaxQuantifier( 
                                TypingUtils.quantifierExpr2XQType( 
                                  oldVarDecl.getTypeDeclaration().getOccurrenceIndicator()),
                                  variableTypeTransformed.quantifier());

                // Later references widen the existing declaration rather than adding a second one.
                // The occurrence indicator becomes the min/max combination of what was declared so
                // far and this reference's quantifier. This needs the declaration to already have
                // a type declaration, row-type ones included.
                oldVarDecl.getTypeDeclaration().
                    setOccurrenceIndicator( 
                        TypingUtils.quantifierXQType2Expr( currentMaxQuantifier, 
                                                               variableTypeTransformed.isEmpty()) );
                // The mapping hands back the same XQType object for a name every time, so a later
                // reference to the variable finds the XQType it set on first sight. Only the
                // occurrence indicator of the declaration changes.
                assert(oldVarDecl.getXQType() == variableType);
            }
        }
        

        /**
         * Types the sequence types of all external variable declarations,
         * allowing row types.
         */
        private void typeExtVarSequenceTypes( ) throws XQueryException
        {
            Iterator iterator = this.allExtVarDecl.values().iterator();
            for(;iterator.hasNext();)
            {
                VarDecl decl = (VarDecl)iterator.next();
                SequenceType typeDeclaration = decl.getTypeDeclaration();
                TypeVisitor resettedSequenceTypeVisitor = this.algebraPrepareContext.getTypeVisitor();
                // Row types are allowed only for the duration of each typing call. If
                // typeExpression throws, the flag is left set on the shared TypeVisitor.
                resettedSequenceTypeVisitor.setAllowRowtypes( true );
                resettedSequenceTypeVisitor.typeExpression( typeDeclaration );
                resettedSequenceTypeVisitor.setAllowRowtypes( false );
            }
        }


        private boolean isUsedInSqlUpdate 
        (   String  name,
            XQType  type
        )
        {
            assert (name != null);
            assert (type != null);
            assert (this.allVariablesSqlUpdate != null);

            if ( this.allVariablesSqlUpdate.contains (name))
            {
                // A variable used in an SQL update must be element-typed. Other types reaching
                // here break this assumption.
                assert ( type.isElement());
                return true;
            }
            return false;
        }


        // state -----------------------------------------------------------

        private AlgebraPrepareContext   algebraPrepareContext;
        private Set                     allExternalVariables;
        private HashMap                 allExtVarDecl;
        private Map                     variablesToXQTypeMapping;
        private Set                     allVariablesSqlUpdate;
        private SourceInfo              sourceInfo;
    }
}
