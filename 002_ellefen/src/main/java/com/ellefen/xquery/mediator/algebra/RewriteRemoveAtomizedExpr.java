/*
 * Rewrites an algebra tree by substituting the expression bound by an x-let into the x-select,
 * x-if or x-evaluate expression that reads its variable, or by folding x-djoin and x-if patterns
 * into one x-evaluate. The public rewrite method chooses one of three passes by option, and each
 * pass runs a private visitor once over the root. The visitor records candidate x-let operators in
 * a map as it walks, substitutes them when it reaches a consumer, and returns whether anything
 * changed so rewrite can set the inherited flags. Helper visitors collect the variables used only
 * in x-select/x-if clauses, decide whether a subtree may be removed, type external variables and
 * detect path expressions.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A RewriteRule that reports its outcome through the inherited isChanged,
 * isCalculateQuantifiersNeeded, isStopAtLabeledSubtree and isUpdateStatisticsNeeded fields, so
 * those fields are meaningful only after rewrite has run.
 */
public class RewriteRemoveAtomizedExpr extends RewriteRule {
    /**
     * Indicates that remove atomized expressions for x-select x-if sub expressions must applied.
     */
    public final static int REMOVE_AE_XSELECT_XIF = 1;

    /**
     * Indicates that remove atomized expressions for x-module sub expressions must applied.
     */
    public final static int REMOVE_AE_MODULE = 2;
    
    /**
     * Indicates that remove atomized expressions for and/or and comparison for x-select sub expressions must applied.
     */
    public final static int REMOVE_AOC_XSELECT = 3;

    

    /**
     * Dispatches on rewriteOption to exactly one pass. For any other value only the asserts react,
     * so with assertions disabled nothing is rewritten and no flag is touched.
     */
    public void rewrite(Algebra algebra, int rewriteOption) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert (rewriteOption == REMOVE_AE_XSELECT_XIF || rewriteOption == REMOVE_AE_MODULE || rewriteOption == REMOVE_AOC_XSELECT);

        switch (rewriteOption) {
            case REMOVE_AE_XSELECT_XIF:
                removeAtomizedExprXSelectXIf(algebra);
                break;
            case REMOVE_AE_MODULE:
                removeAtomizedExprModule(algebra);
                break;
            case REMOVE_AOC_XSELECT:
                // The and/or/comparison pass is skipped when the algebra has no x-select
                // operators, which leaves the flags untouched; its helper asserts that at least
                // one x-select exists.
                if (algebra.getNrOfSelects() > 0) {
                    removeAtomizedOrAndCmpExprXSelect(algebra);
                } 
                break;        
            default :
                assert false;
        }
    }

    /**
     * Counts how many clauses use each variable, keeps the variables whose uses all fall in
     * x-select or x-if expressions, and lets the x-if/x-select visitor inline matching x-let
     * expressions. When no variable is counted at all, the visitor is not run and the flags keep
     * their earlier values.
     */
    private void removeAtomizedExprXSelectXIf(Algebra algebra) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;

        XOperator root = algebra.getRoot();
        // For each variable, the counter map holds the number of clauses that use it in the whole
        // tree; getAllVariablesUsedInXSelectXIfOnly compares its per-group counts against these
        // totals.
        Map variableToCounterMapping = AlgebraGetAllVariablesUsedOnce.getVariableToCounterMapping(root, false);
        assert variableToCounterMapping != null;

        if (!variableToCounterMapping.isEmpty()) {
            Set allVariablesUsedInXSelectXIfOnly = getAllVariablesUsedInXSelectXIfOnly(root, variableToCounterMapping);
            assert allVariablesUsedInXSelectXIfOnly != null;

            // Types are needed when the visitor turns an x-let child back into an expression and
            // types that expression's external variables; the assert expects at least one typed
            // variable.
            Map variableToXQTypeMapping = AlgebraGetVariableToXQTypeMapping.getVariableToXQTypeMapping(root, algebra
                    .getAlgebraPrepareContext());
            assert variableToXQTypeMapping != null;
            assert !variableToXQTypeMapping.isEmpty();

            this.isChanged = (new RewriteRemoveAtomizedExprXIfXSelectVisitor()).rewrite(algebra,
                    allVariablesUsedInXSelectXIfOnly, variableToXQTypeMapping);
            // Quantifiers and statistics are recalculated only if some expression was actually
            // rewritten, while isStopAtLabeledSubtree is cleared whatever the outcome.
            this.isCalculateQuantifiersNeeded = this.isChanged;
            this.isStopAtLabeledSubtree = false; 
            this.isUpdateStatisticsNeeded = this.isChanged;
        }
    }
    
    /**
     * Inlines x-let operators that compute and/or/comparison expressions into x-select
     * expressions. Unlike the x-select/x-if pass, it needs neither use counts nor types, and it
     * sets the same three flags.
     */
    private void removeAtomizedOrAndCmpExprXSelect(Algebra algebra) throws XQueryException {
        assert algebra != null;
        assert algebra.getNrOfSelects() > 0;

        this.isChanged = (new RewriteRemoveAtomizedOrAndCmpExprXSelectVisitor()).rewrite(algebra);
        this.isCalculateQuantifiersNeeded = this.isChanged;
        this.isStopAtLabeledSubtree = false;
        this.isUpdateStatisticsNeeded = this.isChanged;
    }

    /**
     * Folds x-djoin and x-if patterns into single x-evaluate expressions. Only isChanged and
     * isUpdateStatisticsNeeded are set; the quantifier and labeled-subtree flags keep their
     * earlier values.
     */
    private void removeAtomizedExprModule(Algebra algebra) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;

        Map variableToXQTypeMapping = AlgebraGetVariableToXQTypeMapping.getVariableToXQTypeMapping(
                                            algebra.getRoot(), algebra.getAlgebraPrepareContext());
        
        this.isChanged = (new RewriteRemoveAtomizedExprModuleVisitor()).rewrite(algebra, variableToXQTypeMapping);
        this.isUpdateStatisticsNeeded = this.isChanged;
    }

  
    /**
     * Converts the algebra subtree under definition into an equivalent expression and types it, so
     * that it can be spliced into another operator's expression. outerExprInfo is passed through
     * to the conversion: handle passes a fresh ExprInfo that it then stores with the rewritten
     * expression, and the x-module x-if case passes null.
     */
    private static Expression getExpression(XOperator definition, Algebra algebra, AlgebraPrepareContext algebraPrepareContext, Map variableToXQTypeMapping, ExprInfo outerExprInfo) throws XQueryException {
        assert definition != null;
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebraPrepareContext != null;
        assert algebraPrepareContext.getTypeVisitor() != null;
        assert variableToXQTypeMapping != null;
        assert !variableToXQTypeMapping.isEmpty();
        
        Expression expression = RewriteSourceOptimization.algebraToExpression(definition, algebra, algebraPrepareContext, variableToXQTypeMapping, outerExprInfo);

        // Variables defined outside the subtree appear as VarName nodes in the new expression.
        // They take their types from the mapping first, because the typing step below does not
        // retype nodes that already have a type.
        Set allExternalVariables = definition.getAllExternalVariables();
        if (!allExternalVariables.isEmpty()) {
            setXQTypeExternalVariables(expression, allExternalVariables, variableToXQTypeMapping);
        }

        // Type the expression without retyping parts that are already typed.
        TypeVisitor typeVisitor = algebraPrepareContext.getTypeVisitor();                 
        // Both flags are switched off again after typing, so later users of the same TypeVisitor
        // instance from the prepare context see them cleared.
        typeVisitor.setNoRetypeFlag(true);
        typeVisitor.setStopIfTypedFlag(true);         
        typeVisitor.typeExpression(expression);
        typeVisitor.setNoRetypeFlag(false);
        typeVisitor.setStopIfTypedFlag(false);
        
        return expression;         
    }


    /**
     * Uses a fresh ExprSetXQTypeExternalVariablesVisitor, so each call works with its own variable
     * set and mapping.
     */
    private static void setXQTypeExternalVariables(Expression expression, Set allExternalVariables, Map variableToXQTypeMapping) throws XQueryException {
        assert expression != null;
        assert allExternalVariables != null;
        assert !allExternalVariables.isEmpty();
        assert variableToXQTypeMapping != null;
        assert !variableToXQTypeMapping.isEmpty();
        
        ExprSetXQTypeExternalVariablesVisitor exprSetXQTypeExternalVariablesVisitor = new ExprSetXQTypeExternalVariablesVisitor();
        exprSetXQTypeExternalVariablesVisitor.setXQTypesExternalVariables(expression, allExternalVariables, variableToXQTypeMapping);        
    }



    /**
     * Returns true only if no operator in the subtree blocks removal;
     * AlgebraIsRemoveAllowedVisitor decides which operator kinds do.
     */
    private static boolean isRemoveAllowed(XOperator definition) throws XQueryException {
        assert definition != null;
        
        return (new AlgebraIsRemoveAllowedVisitor()).isRemoveAllowed(definition); 
    }

    
    /**
     * This method returns the set of all variables that are only used in one or more
     * x-select x-if expressions.
     *
     * @param root An algebra expression.
     * @param variableToCounterMapping A map maintaining the number of clauses a variable is used in.
     *
     * @return The set of all variables that are only used in one or more
     *         x-select x-if expressions.
     *
     * @throws XQueryException
     */
    private static Set getAllVariablesUsedInXSelectXIfOnly(XOperator root, Map variableToCounterMapping) throws XQueryException {
        // A new visitor per call keeps its running counters and result set separate from those of
        // any earlier call.
        assert root != null;
        assert variableToCounterMapping != null;
        assert !variableToCounterMapping.isEmpty();

        return (new AlgebraGetAllVariablesUsedInXSelectXIfOnlyVisitor()).getAllVariablesUsedInXSelectXIfOnly(root, variableToCounterMapping);
    }


    /**
     * The visitor class for the boolean method isExprWithPathExpr.
     */
    private static class ExprIsExprWithPathExprVisitor extends ExprAllVisitor {
        /**
         * Result flag. It is reset to false at the start of each query and set by any PathExpr the
         * traversal reaches.
         */
        private boolean isExprWithPathExpr;

        /**
         * Walks the whole expression and reports whether it contains at least one PathExpr.
         */
        private boolean isExprWithPathExpr(Expression expression) throws XQueryException {
            assert expression != null;

            isExprWithPathExpr = false;
            expression.accept(this);
            return isExprWithPathExpr;
        }


        /**
         * Does not call super.visit, so the path's own subexpressions are not walked; the answer
         * is already true once a single path has been found.
         */
        public void visit(PathExpr expression) throws XQueryException {
            isExprWithPathExpr = true;
        }
    }

 
    /**
     * This visitor class is responsible for setting the right type on VarName expressions. 
     */
    private static class ExprSetXQTypeExternalVariablesVisitor extends ExprAllVisitor {
        /**
         * Both fields are set by setXQTypesExternalVariables before the traversal starts and are
         * read by visit(VarName).
         */
        private Set allExternalVariables;
        private Map variableToXQTypeMapping;         
        
        /**
         * Set the right type on VarName expressions.
         * 
         * @param expression An expression.
         * @param allExternalVariables All external variables for which the right type must be set.
         * @param variableToXQTypeMapping Map to retrieve the XQType for an external variable.
         * 
         * @throws XQueryException
         */
        private void setXQTypesExternalVariables(Expression expression, Set allExternalVariables, Map variableToXQTypeMapping) throws XQueryException {
            assert expression != null;
            assert allExternalVariables != null;
            assert !allExternalVariables.isEmpty();
            assert variableToXQTypeMapping != null;
            assert !variableToXQTypeMapping.isEmpty();
            
            this.allExternalVariables = allExternalVariables;
            this.variableToXQTypeMapping = variableToXQTypeMapping;
            
            expression.accept(this);
        }

        
        /**
         * Children are visited first. A VarName whose local part is in the external set then takes
         * its type from the mapping, and every other variable keeps whatever type it had.
         */
        public void visit(VarName expression) throws XQueryException {
            super.visit(expression);
            
            // The lookup uses only the local part of the name, so the namespace plays no role in
            // matching.
            String localPart = expression.getName().getLocalPart();
            if (allExternalVariables.contains(localPart)) {
                XQType xqType = (XQType)variableToXQTypeMapping.get(localPart);
                // Every external variable is expected to have an entry in the type mapping.
                assert xqType != null;
                
                expression.setXQType(xqType);
            }
        }
    }
    

    
    /**
     * The visitor class for the boolean method isRemoveAllowed.
     */
    private static class AlgebraIsRemoveAllowedVisitor extends AlgebraPreOrderVisitor {
        /**
         * Starts as true on each query and is only ever cleared, so a single blocking operator
         * anywhere in the subtree decides the answer.
         */
        private boolean isRemoveAllowed;

        private boolean isRemoveAllowed(XOperator definition) throws XQueryException {
            assert definition != null;

            isRemoveAllowed = true;
            definition.accept(this);
            return isRemoveAllowed;
        }

        
        public void visit(XEvaluate definition) throws XQueryException {
            Expression expression = definition.getExpression();

            if (expression.hasMediatorEvaluatePragma()) {
                isRemoveAllowed = false;
            } else {
                if (ExprUtil.isFnPut(expression)) {
                    isRemoveAllowed = false;
                } else if (ExprUtil.isElleFenHttp(expression)) {
                    isRemoveAllowed = false;
                } else if (ExprUtil.isEllefenSerialize(expression)) {
                    isRemoveAllowed = false;
                }
            }
        }

        
        public void visit(XFunction definition) throws XQueryException {
            // An x-function qualifies only if it is pass-through and
            // AlgebraUtil.isAllAtomicArgumentMaxOne accepts it; any one of the three checks in
            // this method can clear the flag.
            if (!definition.isPassThrough() || !AlgebraUtil.isAllAtomicArgumentMaxOne(definition)) {
                isRemoveAllowed = false;
            }
            
            // If the new x-evaluate will not be executed in one source, the x-function can
            // not be removed.  
            if(definition.getExprInfo().getSourcesNotSupportingExpression().hasNext()) {
                isRemoveAllowed = false;
            }
            
            // Without expression variables the x-function is not removed.
            if (definition.getExpressionVariables().isEmpty()) {
                isRemoveAllowed = false;
            }
        }

        
        /**
         * Any x-let, x-rename, x-source or x-update in the subtree blocks removal outright,
         * whatever its contents.
         */
        public void visit(XLet definition) throws XQueryException {
            isRemoveAllowed = false;
        }
        
        public void visit(XRename definition) throws XQueryException {
            isRemoveAllowed = false;
        }
        
        public void visit(XSource definition) throws XQueryException {
            isRemoveAllowed = false;
        }
        
        public void visit(XUpdate definition) throws XQueryException {
            isRemoveAllowed = false;
        }
    }

    
    /**
     * The rewrite visitor class for remove atomized expressions for x-select expressions.
     */
    private static class RewriteRemoveAtomizedOrAndCmpExprXSelectVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
        private XOperator root;
        private AlgebraPrepareContext algebraPrepareContext;
        /**
         * Maps an x-let target variable to its x-let when that x-let's child is an x-evaluate
         * computing an and/or/comparison expression; x-select visits consult this map to inline
         * the expression.
         */
        private HashMap variableToXLetMapping;
        /**
         * Set by handle when any x-select has been rewritten, and returned by rewrite.
         */
        private boolean isChanged;

        /**
         * Resets the map and the change flag, then walks the whole tree once from the root;
         * algebra and varNameGenerator are inherited fields assigned here before the walk.
         */
        private boolean rewrite(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getNrOfSelects() > 0;
            assert algebra.getAlgebraPrepareContext() != null;
            assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;

            this.algebra = algebra;
            root = algebra.getRoot();
            algebraPrepareContext = algebra.getAlgebraPrepareContext();
            varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
            variableToXLetMapping = new HashMap();
            isChanged = false;

            root.accept(this);            
            return isChanged;
        }

        
        /**
         * Registers a qualifying x-let only after its subtree has been visited, so the mapping is
         * available to the operators the traversal reaches afterwards.
         */
        public void visit(XLet definition) throws XQueryException {
            // When the child is an x-return, the map is copied before descending and the copy's
            // entries are put back afterwards. Keys overwritten inside the subtree regain their
            // outer x-let, while new keys added inside remain in the map.
            boolean saveMap = definition.getChild().getOperatorKind() == XOperator.XRETURN;
            HashMap cloneMap = saveMap ? (HashMap)variableToXLetMapping.clone() : null;
            
            super.visit(definition);
            
            if (!definition.hasTypeDeclaration() && !definition.isCopy()) {
                XOperator child = definition.getChild();
                if (child.getOperatorKind() == XOperator.XEVALUATE) {
                    Expression expression = ((XEvaluate)child).getExpression();
                    
                    if (!expression.hasMediatorEvaluatePragma() && ExprUtil.isAndOrComparison(expression)) {
                        variableToXLetMapping.put(definition.getTargetVariable(), definition);
                    }                   
                }                   
            }
            
            if (saveMap) {
                variableToXLetMapping.putAll(cloneMap);
            }
        }


        /**
         * The x-select's own subtree is visited before its expression is rewritten, and nothing is
         * tried while the map is empty.
         */
        public void visit(XSelect definition) throws XQueryException {
            super.visit(definition);
            
            if (!variableToXLetMapping.isEmpty()) {
                boolean isPushAllowed = handle(definition);
                if (isPushAllowed) {
                    // Only ever set to true here; an x-select that was not rewritten keeps its
                    // previous push setting.
                    definition.setPushAllowed(true);
                }
            }
        }


        /** 
         * This method tries to rewrite the x-select expression by removing all expression variables for which 
         * there is a corresponding variable in the variableToXLetMapping. 
         * 
         * @param definition An x-select operator.
         * @return True if the x-select operator may be pushed down, otherwise false. 
         * @throws XQueryException
         */
        private boolean handle(XSelect definition) throws XQueryException {
            assert definition != null;
            assert variableToXLetMapping != null;
            assert !variableToXLetMapping.isEmpty();
            
            boolean isPushAllowed = false;

            boolean handled;
            // Repeats while a pass substituted something, because an inlined expression can bring
            // in variables that are themselves mapped. Example: the select uses $a, $a maps to let
            // $a := $b < 3, and $b maps to let $b := $x = $y. Pass one inlines $a and
            // calculateVariables then reports $b, pass two inlines $b, and pass three finds no
            // mapped variable and stops.
            do {
                handled = false;
                Expression expression = definition.getExpression();
                Iterator expressionVariablesI = definition.getExpressionVariables().iterator();
                while (expressionVariablesI.hasNext()) {
                    String expressionVariable = (String)expressionVariablesI.next();
    
                    if (variableToXLetMapping.containsKey(expressionVariable)) {
                        XLet xLet = (XLet)variableToXLetMapping.get(expressionVariable);                    
                        Expression xLetExpression = ((XEvaluate)xLet.getChild()).getExpression();                    
                        // Each replacement starts from the expression produced by the previous
                        // one, so several variables can be inlined within one pass.
                        expression = ExprReplaceVarName.replace(expression, expressionVariable, xLetExpression, true);

                        definition.setExpression(expression);
                        // Recomputing the variables keeps the x-select's expression variables in
                        // line with the new expression, which the next pass of the do loop
                        // iterates over.
                        definition.calculateVariables();

                        isPushAllowed = true;
                        handled = true;
                    }                    
                }
            } while (handled);
            
            // Requests a recalculation of all variables through the inherited flags and marks the
            // whole rewrite as changed.
            if (isPushAllowed) {
                recalculateVariablesFlags.setRecalculateAllVariables();
                isChanged = true;
            }
            
            return isPushAllowed;
        }
    }  

    

    /**
     * The rewrite visitor class for x-if and x-select expressions.
     */
    private static class RewriteRemoveAtomizedExprXIfXSelectVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
        private XOperator root;
        private AlgebraPrepareContext algebraPrepareContext;
        /**
         * Variables whose every counted use lies in x-select or x-if expressions, supplied by
         * removeAtomizedExprXSelectXIf.
         */
        private Set allVariablesUsedInXSelectXIfOnly;
        /**
         * Candidate x-let operators keyed by target variable; the x-if, x-let and x-rename visits
         * below control which entries are in scope.
         */
        private HashMap variableToXLetMapping;
        private boolean isChanged;
        /**
         * Variable types, used when a substituted subtree is turned into an expression and its
         * external variables are typed.
         */
        private Map variableToXQTypeMapping;

        /**
         * Has the same single-walk structure as the and/or/comparison visitor, and stores the
         * extra inputs in fields for use by handle.
         */
        private boolean rewrite(Algebra algebra, Set allVariablesUsedInXSelectXIfOnly, Map variableToXQTypeMapping) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAllVariablesUsedOnce() != null;
            assert algebra.getAlgebraPrepareContext() != null;
            assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
            assert allVariablesUsedInXSelectXIfOnly != null;
            assert variableToXQTypeMapping != null;
            assert !variableToXQTypeMapping.isEmpty();

            this.algebra = algebra;
            root = algebra.getRoot();
            algebraPrepareContext = algebra.getAlgebraPrepareContext();
            varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
            this.allVariablesUsedInXSelectXIfOnly = allVariablesUsedInXSelectXIfOnly;
            this.variableToXQTypeMapping = variableToXQTypeMapping; 
            variableToXLetMapping = new HashMap();
            isChanged = false;

            root.accept(this);            
            return isChanged;
        }

        /**
         * Bindings collected inside the branches are discarded before the x-if's own expression is
         * rewritten, so only x-let operators registered before the walk reached this x-if can be
         * inlined into it.
         */
        public void visit(XIf definition) throws XQueryException {
            // Save the variableToXLetMapping map; it is restored after visiting the children.
            HashMap cloneMap = (HashMap)variableToXLetMapping.clone();
           
            super.visit(definition);
            
            // Restore variableToXLetMapping map.
            this.variableToXLetMapping = cloneMap;
            
            if (!variableToXLetMapping.isEmpty()) {
                // x-if can not be pushed down.
                handle(definition);
            }
        }

        
        /**
         * An x-let is a candidate when its variable is used only in x-select/x-if clauses or when
         * AlgebraUtil.isXLetXEvaluateWithFnDataVarName accepts it; typed and copy x-lets are
         * excluded. Registration again happens after the subtree is visited, and an x-return child
         * triggers the same copy-and-put-back of the map as in the and/or/comparison visitor.
         */
        public void visit(XLet definition) throws XQueryException {
            boolean saveMap = definition.getChild().getOperatorKind() == XOperator.XRETURN;
            HashMap cloneMap = saveMap ? (HashMap)variableToXLetMapping.clone() : null;
            
            super.visit(definition);
            
            if (!definition.hasTypeDeclaration() && !definition.isCopy()) {
                if (allVariablesUsedInXSelectXIfOnly.contains(definition.getTargetVariable()) || AlgebraUtil.isXLetXEvaluateWithFnDataVarName(definition)) {
                    variableToXLetMapping.put(definition.getTargetVariable(), definition);
                }
            }
           
            if (saveMap) {
                variableToXLetMapping.putAll(cloneMap);
            }
        }

        
        public void visit(XRename definition) throws XQueryException {
            // Reset the map so that no variables are substituted across an x-rename.
            variableToXLetMapping.clear();
            
            // Because the map was cleared before descending, operators under the x-rename see only
            // the bindings registered inside it.
            super.visit(definition);            
        }

    
        public void visit(XSelect definition) throws XQueryException {
            super.visit(definition);
            
            if (!variableToXLetMapping.isEmpty()) {
                boolean isPushAllowed = handle(definition);
                if (isPushAllowed) {
                    definition.setPushAllowed(true);
                }
            }
        }


        /**
         * Substitutes mapped variables into the expression of an x-if or x-select, repeating whole
         * passes until a pass substitutes nothing, and returns whether any substitution happened.
         */
        private boolean handle(XOperator definition) throws XQueryException {
            assert definition != null;
            assert definition.getOperatorKind() == XOperator.XIF || definition.getOperatorKind() == XOperator.XSELECT;
            assert variableToXLetMapping != null;
            assert !variableToXLetMapping.isEmpty();
            
            boolean isChangedTmp = false;

            boolean handled;
            do {
                handled = false;
                // The expression and its variable set are read again from the operator at the
                // start of each pass, after the previous pass's setExpression and
                // calculateVariables.
                Expression expression = AlgebraUtil.getExpression(definition);
                Iterator expressionVariablesI = getExpressionVariables(definition).iterator();
                while (expressionVariablesI.hasNext()) {
                    String expressionVariable = (String)expressionVariablesI.next();
    
                    XLet xLet = (XLet)variableToXLetMapping.get(expressionVariable);                      
                    // First case: an x-let accepted by isXLetXEvaluateWithFnDataVarName is inlined
                    // whenever both operators share the same source info, whether or not its
                    // variable is used elsewhere.
                    if (xLet != null && AlgebraUtil.isXLetXEvaluateWithFnDataVarName(xLet)) {
                        XOperator child = xLet.getChild();
                            
                        // Only applied when the x-let and this operator have the same source info.
                        if (definition.getSourceInfo() == xLet.getSourceInfo()) {
                        	// The source-info test compares references, so equal but distinct
                        	// source info objects do not qualify. The fresh ExprInfo collects
                        	// information from converting the x-let's child and is stored with the
                        	// new expression by setExpression.
                        	ExprInfo exprInfo = new ExprInfo();
                            Expression xLetExpression = RewriteRemoveAtomizedExpr.getExpression(child, algebra, algebraPrepareContext, variableToXQTypeMapping, exprInfo);                    
                            expression = ExprReplaceVarName.replace(expression, expressionVariable, xLetExpression, true);
                            setExpression(definition, expression, exprInfo);

                            definition.calculateVariables();

                            isChangedTmp = true;
                            handled = true;
                        }                  
                    } else if (xLet != null && allVariablesUsedInXSelectXIfOnly.contains(expressionVariable) && SourceId.getCommonSourceId(algebraPrepareContext, xLet) == SourceId.SOURCEID_BUILTIN_XQUERY) {
                        // Second case: the variable must be used only in x-select/x-if clauses,
                        // and the x-let's common source id must be the built-in XQuery source. In
                        // addition, the child may not be an x-ungroup, and isRemoveAllowed must
                        // accept its subtree.
                        XOperator child = xLet.getChild();                        

                        // Only applied when the x-let and this operator have the same source info.
                        if (definition.getSourceInfo() == xLet.getSourceInfo() && child.getOperatorKind() != XOperator.XUNGROUP && RewriteRemoveAtomizedExpr.isRemoveAllowed(child)) {
                        	ExprInfo exprInfo = new ExprInfo();
                            Expression xLetExpression = RewriteRemoveAtomizedExpr.getExpression(child, algebra, algebraPrepareContext, variableToXQTypeMapping, exprInfo);                    
                            expression = ExprReplaceVarName.replace(expression, expressionVariable, xLetExpression, true);
                            setExpression(definition, expression, exprInfo);

                            definition.calculateVariables();

                            isChangedTmp = true;
                            handled = true;
                        }
                    }
                }
            } while (handled);
            
            // Variables are recalculated once for the whole algebra, and isChanged is raised only
            // if at least one pass substituted something.
            if (isChangedTmp) {
                recalculateVariablesFlags.setRecalculateAllVariables();
                isChanged = true;
            }
            
            return isChangedTmp;
        }

        /**
         * Returns the expression variables of an x-djoin, x-join, x-if or x-select. For other
         * kinds the assert fires, and without assertions null is returned.
         */
        private Set getExpressionVariables(XOperator definition) {
            assert definition != null;

            Set expressionVariables = null;

            switch (definition.getOperatorKind()) {
                case XOperator.XDJOIN:
                    XDJoin xDJoin = (XDJoin)definition;  
                    expressionVariables = xDJoin.getExpressionVariables();
                    break;
                case XOperator.XJOIN:
                    XJoin xJoin = (XJoin)definition;  
                    expressionVariables = xJoin.getExpressionVariables();
                    break;
                case XOperator.XIF:
                    XIf xIf = (XIf)definition;  
                    expressionVariables = xIf.getExpressionVariables();
                    break;
                case XOperator.XSELECT:
                    XSelect xSelect = (XSelect)definition;  
                    expressionVariables = xSelect.getExpressionVariables();
                    break;
                default :
                    assert false; 
            } 
            
            return expressionVariables;
        }


        /**
         * Stores the rewritten expression together with its ExprInfo on an x-if or x-select; any
         * other kind only triggers the assert.
         */
        private void setExpression(XOperator definition, Expression expression, ExprInfo exprInfo) throws XQueryException {
            assert definition != null;
            assert exprInfo != null;

            switch (definition.getOperatorKind()) {
                case XOperator.XIF:
                    XIf xIf = (XIf)definition;  
                    xIf.setExpression(expression, exprInfo);
                    break;
                case XOperator.XSELECT:
                    XSelect xSelect = (XSelect)definition;  
                    xSelect.setExpression(expression, exprInfo);
                	break;
                default :
                    assert false; 
            } 
        }
    }
    

   
    /**
     *  The rewrite visitor class for x-module expressions.
     */
    private static class RewriteRemoveAtomizedExprModuleVisitor extends AlgebraPreOrderSubstituteVisitor {
        private Algebra algebra;
        private AlgebraPrepareContext algebraPrepareContext;
        private Map variableToXQTypeMapping;
        /**
         * Variables used exactly once in the algebra, taken from the Algebra at the start of
         * rewrite; isAllXLetXEvaluate requires each folded x-let's variable to be in this set.
         */
        private Set allVariablesUsedOnce;
        /** Indicates the rewrite rule is applied on the algebra expression. */
        private boolean isChanged;

        /**
         * Walks the tree once; matched x-djoin and x-if operators are replaced through the
         * inherited substitute field.
         */
        private boolean rewrite(Algebra algebra, Map variableToXQTypeMapping) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAlgebraPrepareContext() != null;
            assert variableToXQTypeMapping != null;
            assert !variableToXQTypeMapping.isEmpty();

            this.algebra = algebra;
            this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
            this.variableToXQTypeMapping = variableToXQTypeMapping;
            this.allVariablesUsedOnce = algebra.getAllVariablesUsedOnce(); 
            isChanged = false;

            algebra.getRoot().accept(this);            
            return isChanged;
        }

        
        /**
         * After its children are visited, an x-djoin without a join expression is folded when
         * every x-let on its left side is read only by the right x-let's expression. Example:
         * x-djoin(x-join(let $a := 1, let $b := 2), let $c := $a + $b), with $a and $b atomic and
         * each used once, becomes let $c := 1 + 2.
         */
        public void visit(XDJoin definition) throws XQueryException {
            super.visit(definition);
            
            if (definition.getExpression() == null) {
                Set allExternalVariables = definition.getAllExternalVariables();

                // The expression must be empty or all types of the external variables must be atomic.
                if (allExternalVariables.isEmpty() || isAllAtomicType(allExternalVariables)) {
                    // The variables that the right side reads from outside itself are the names
                    // that each left x-let must bind.
                    Set rightExternalVariables = definition.getRightChild().getAllExternalVariables();
                    assert !rightExternalVariables.isEmpty();

                    // Pattern: x-djoin (x-let x-evaluate, x-let x-evaluate).
                    if (isXLetXEvaluate(definition.getRightChild()) && isAllXLetXEvaluate(definition.getLeftChild(), rightExternalVariables)) {
                        // The left x-let operators are inlined into the right expression in
                        // left-to-right tree order.
                        ArrayList xLetList = getAllXLet(definition.getLeftChild());
                        
                        XLet rightXLet = (XLet)definition.getRightChild();
                        XEvaluate rightXEvaluate = (XEvaluate)rightXLet.getChild();
                        Expression expression = rightXEvaluate.getExpression();         
                        Iterator xLetListI = xLetList.iterator();                         
                        while (xLetListI.hasNext()) {
                            XLet xLet = (XLet)xLetListI.next();
                            XEvaluate xLetXEvaluate = (XEvaluate)xLet.getChild();
                            expression = ExprReplaceVarName.replace(expression, xLet.getTargetVariable(), xLetXEvaluate.getExpression(), true);
                        }
                        // The right x-evaluate and x-let recompute their variables so that they no
                        // longer list the inlined names.
                        rightXEvaluate.setExpression(expression);
                        rightXEvaluate.calculateVariables();                                      
                        rightXLet.calculateVariables();

                        // The right x-let replaces the whole x-djoin, which drops the left
                        // subtree; all declared variables are recalculated afterwards.
                        substitute = rightXLet;
                        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                        isChanged = true;
                    } 
                }
            }
        }        
        
        
        /**
         * Folds an x-if whose branches are both an x-return over a suitable x-let into one
         * x-evaluate that binds the x-if's target variable to the equivalent if-expression.
         */
        public void visit(XIf definition) throws XQueryException {
            super.visit(definition);

            // The types of the external variables, except in the testClause, must be atomic types.
            Set allExternalVariablesNotUsedInTestClauseOnly = getAllExternalVariablesNotUsedInTestClauseOnly(definition);
            // Variables used only in the test clause may have any type, and all others must be
            // atomic. The empty check comes first because isAllAtomicType asserts a non-empty set.
            if (allExternalVariablesNotUsedInTestClauseOnly.isEmpty() || isAllAtomicType(allExternalVariablesNotUsedInTestClauseOnly)) {
                XOperator thenChild = definition.getThenChild();
                XOperator elseChild = definition.getElseChild();

                // Pattern: x-if (test, pattern, pattern).        
                if (isPattern((XReturn)thenChild) && isPattern((XReturn)elseChild)) {
                    // Replace the sub operators of the x-return operator by the child of the
                    // x-let or x-rename operator and calculate the expression.
                    XOperator thenLeaf = getLeaf((XReturn)thenChild);
                    // The x-if is converted after its x-return and x-let levels have been removed,
                    // with a null outer ExprInfo.
                    XOperator elseLeaf = getLeaf((XReturn)elseChild);
                    definition.setThenChild(thenLeaf);
                    definition.setElseChild(elseLeaf);
                    Expression expression = RewriteRemoveAtomizedExpr.getExpression(definition, algebra, algebraPrepareContext, variableToXQTypeMapping, null);

                    // createXEvaluateVarQfyCal builds the replacement x-evaluate for the x-if's
                    // target variable, and the inherited substitute field puts it in place.
                    substitute = AlgebraUtil.createXEvaluateVarQfyCal(definition.getTargetVariable(), expression, algebra);
                    isChanged = true;
                }
            }
        }

        
        /**
         * Takes the external variables of the x-if, removes its test-clause variables, then adds
         * back everything the branches use from outside. Example: external {a, b}, test {a} and a
         * then-branch using {b} give {b}; if the else branch also uses a, the result is {a, b}.
         */
        private Set getAllExternalVariablesNotUsedInTestClauseOnly(XIf definition) {
            assert definition != null;
            
            Set allExternalVariablesNotUsedInTestClauseOnly =  new HashSet();
            
            allExternalVariablesNotUsedInTestClauseOnly.addAll(definition.getAllExternalVariables());
            allExternalVariablesNotUsedInTestClauseOnly.removeAll(definition.getExpressionVariables());
            allExternalVariablesNotUsedInTestClauseOnly.addAll(definition.getThenChild().getAllExternalVariables());
            allExternalVariablesNotUsedInTestClauseOnly.addAll(definition.getElseChild().getAllExternalVariables());
            
            return allExternalVariablesNotUsedInTestClauseOnly;
        }       

        /**
         * This method returns true if the types of all variables in the variableSet are atomic types.
         * 
         * @param variableSet A set with variable names.
         * @return True if the types of all variables in the variableSet are atomic types.
         */
        private boolean isAllAtomicType(Set variableSet) {
            // Stops at the first non-atomic type, and every variable in the set needs an entry in
            // the type map.
            assert variableSet != null;
            assert !variableSet.isEmpty();
            
            boolean isAllAtomicType = true;
            Iterator variableSetI = variableSet.iterator();
            while (variableSetI.hasNext() && isAllAtomicType) {
                String variableName = (String)variableSetI.next();
                XQType xqType = (XQType)variableToXQTypeMapping.get(variableName);
                isAllAtomicType = xqType.isAtomicType();  
            }            

            return isAllAtomicType;
        }
        
        
        private boolean isXEvaluate(XOperator definition) throws XQueryException {
            assert definition != null;

            boolean isXEvaluate = false;
            if (definition.getOperatorKind() == XOperator.XEVALUATE) {
                XEvaluate xEvaluate = (XEvaluate)definition;
                
                // Some x-evaluate may not be removed.
                Expression expression = xEvaluate.getExpression();               
                if (!expression.hasMediatorEvaluatePragma() && !isExprWithPathExpr(expression) && !ExprUtil.isEllefenSerialize(expression) && !ExprUtil.isFnPut(expression) && !ExprUtil.isElleFenHttp(expression)) {
                    isXEvaluate = true;
                }
            }
            
            return isXEvaluate;
        }     
        
        
        /**
         * Creates a new ExprIsExprWithPathExprVisitor for each check, so its result flag starts
         * fresh.
         */
        private static boolean isExprWithPathExpr(Expression expression) throws XQueryException {
            assert expression != null;

            return (new ExprIsExprWithPathExprVisitor()).isExprWithPathExpr(expression); 
        }


        /**
         * Only an x-let child can match, so an x-rename under the x-return never passes this
         * check.
         */
        private boolean isPattern(XReturn definition) throws XQueryException {
            assert definition != null;

            boolean isPattern = false;
            XOperator child = definition.getChild();
            
            // Pattern: x-return (x-let without type declaration (operator kind 16 | x-evaluate | x-sequence)).
            if (AlgebraUtil.isXLetWithoutTypeDecl(child)) {
                XLet xLet = (XLet)child;
                XOperator childChild = xLet.getChild();
                
                isPattern = (childChild.getOperatorKind() == XOperator.XUNGROUP) || isXEvaluate(childChild) || AlgebraUtil.isXSequence(childChild);                
            }
            
            return isPattern;
        }
        

        /**
         * Returns the operator under the x-return's x-let or x-rename child; any other child kind
         * would fail the cast to XRename.
         */
        private XOperator getLeaf(XReturn definition) {
            assert definition != null;
            
            XOperator leaf; 
            
            XOperator child = definition.getChild();
            if (child.getOperatorKind() == XOperator.XLET) {
                XLet xLet = (XLet)child;
                leaf = xLet.getChild();
            } else {
                XRename xRename = (XRename)child;
                leaf = xRename.getChild();
            }
            
            return leaf;
        }
        
        
        /**
         * True for an x-let without type declaration whose child passes isXEvaluate.
         */
        private boolean isXLetXEvaluate(XOperator definition) throws XQueryException {
            assert definition != null;

            boolean isXLetXEvaluate = false;
            
            if (AlgebraUtil.isXLetWithoutTypeDecl(definition)) {
                XLet xLet = (XLet)definition;
                if (isXEvaluate(xLet.getChild())) {
                    isXLetXEvaluate = true;
                }
            }
            
            return isXLetXEvaluate;
        }     

        
        /**
         * Recurses through x-join operators that have no join expression and requires every leaf
         * to be an accepted x-let whose variable is in names and is used once in the whole
         * algebra. An x-join with an expression, or any other operator, makes the result false.
         */
        private boolean isAllXLetXEvaluate(XOperator definition, Set names) throws XQueryException {
            assert definition != null;
            assert names != null;
            assert !names.isEmpty();

            boolean isAllXLetXEvaluate = false;
            
            if (definition.getOperatorKind() == XOperator.XJOIN) {
                XJoin xJoin = (XJoin)definition;
                
                if (xJoin.getExpression() == null) {
                    isAllXLetXEvaluate = isAllXLetXEvaluate(xJoin.getLeftChild(), names) && isAllXLetXEvaluate(xJoin.getRightChild(), names);    
                }             
            } else if (isXLetXEvaluate(definition)) {
                XLet xLet = (XLet)definition;
                String xLetVariable = xLet.getTargetVariable();
                if (names.contains(xLetVariable) && allVariablesUsedOnce.contains(xLetVariable)) {
                    isAllXLetXEvaluate = true;
                }
            }
            
            return isAllXLetXEvaluate;
        }     
        

        /**
         * Flattens a tree of x-join operators into its x-let leaves, left subtree before right,
         * and relies on isAllXLetXEvaluate having already checked that shape.
         */
        private ArrayList getAllXLet(XOperator definition) {
            assert definition != null;
            assert definition.getOperatorKind() == XOperator.XLET || definition.getOperatorKind() == XOperator.XJOIN;
            
            ArrayList xLetList = new ArrayList();
            
            if (definition.getOperatorKind() == XOperator.XLET) {
                xLetList.add(definition);
            } else {                
                XJoin xJoin = (XJoin)definition;
                xLetList.addAll(getAllXLet(xJoin.getLeftChild()));
                xLetList.addAll(getAllXLet(xJoin.getRightChild()));
            }
            
            return xLetList;
        }

        
    }


    
    /**
     * The visitor class responsible for retrieving all variables only used in x-select and x-if expressions.
     */
    private static class AlgebraGetAllVariablesUsedInXSelectXIfOnlyVisitor extends AlgebraPreOrderVisitor {
        private Set allVariablesUsedInXSelectXIfOnly;
        /**
         * Per-group use counts, filled by handle and emptied after each flush.
         */
        private Map variableToCounterMapping1;
        /**
         * Whole-algebra use counts supplied by the caller.
         */
        private Map variableToCounterMapping2;

        /**
         * This method returns the set of all variables that are only used in one or more
         * x-select x-if expressions.
         *
         * @param definition Any subtree of an algebra expression.
         * @param variableToCounterMapping2 A map maintaining the number of clauses a variable is used in.
         *
         * @return Return the set of all variables that are only used in one or more
         *            x-select x-if expressions.
         *
         * @throws XQueryException
         */
        private Set getAllVariablesUsedInXSelectXIfOnly(XOperator definition, Map variableToCounterMapping2) throws XQueryException {
            // Each call starts with new group counts and a new result set, then runs one
            // traversal.
            assert definition != null;
            assert variableToCounterMapping2 != null;
            assert !variableToCounterMapping2.isEmpty();

            variableToCounterMapping1 = new HashMap();           
            this.variableToCounterMapping2 = variableToCounterMapping2;
            allVariablesUsedInXSelectXIfOnly = new HashSet();
            definition.accept(this);

            return allVariablesUsedInXSelectXIfOnly;
        }


        /**
         * An x-if forms a group of its own: its expression variables are counted and immediately
         * compared with the whole-algebra counts.
         */
        public void visit(XIf definition) throws XQueryException {
            handle(definition.getExpressionVariables());
            getAllVariablesUsedInXSelectXIfOnly();
            super.visit(definition);
        }

        
        public void visit(XSelect definition) throws XQueryException {
            handle(definition.getExpressionVariables());
            // Consecutive x-select operators count as one group, because the comparison waits for
            // the last x-select of a chain, whose child is not an x-select. Example: $v is used in
            // 2 clauses overall, once in each of two stacked x-selects; the group count reaches 2
            // at the lower one and $v is added, whereas a lone x-select would count 1 and leave it
            // out.
            if (definition.getChild().getOperatorKind() != XOperator.XSELECT) { 
                getAllVariablesUsedInXSelectXIfOnly();
            }
            super.visit(definition);
        }

        
        private void handle(Set expressionVariables) {
            assert expressionVariables != null;

            for (Iterator i = expressionVariables.iterator(); i.hasNext();) {
                String variableName = (String) i.next();
                handle(variableName);
            }
        }


        private void handle(String variableName) {
            assert variableName != null;

            // Counter.increase adds one use to the variable's entry in the per-group map.
            Counter.increase(variableToCounterMapping1, variableName);
        }


        /**
         * Moves every variable whose group count equals its whole-algebra count into the result,
         * then clears the group counts for the next group.
         */
        private void getAllVariablesUsedInXSelectXIfOnly() {
            assert variableToCounterMapping1 != null;
            assert variableToCounterMapping2 != null;
            assert !variableToCounterMapping2.isEmpty();
            assert allVariablesUsedInXSelectXIfOnly != null;

            // All variables in this expression.
            Iterator variableToCounterMapping1I = variableToCounterMapping1.entrySet().iterator(); 
            while (variableToCounterMapping1I.hasNext()) {
                Map.Entry entry = (Map.Entry)variableToCounterMapping1I.next();

                String variable = (String)entry.getKey();
                Counter counter1 = (Counter)entry.getValue();
                // All variables in the whole algebra.
                Counter counter2 = (Counter)variableToCounterMapping2.get(variable);
                // Each grouped variable must also be counted globally, and never more often in one
                // group than overall.
                assert counter2 != null;
                assert counter2.counter >= counter1.counter;

                // All uses of the variable in the whole algebra are in these expressions.
                if (counter1.counter == counter2.counter) {   
                    // A variable name must be unique in an algebra expression.
                    boolean added = allVariablesUsedInXSelectXIfOnly.add(variable);
                    // The assert expects each variable to be added by at most one group.
                    assert added;
                }
            }

            // Clearing here keeps one group's counts out of the next, which is why a chain of
            // x-selects is flushed only at its bottom.
            variableToCounterMapping1.clear();
        }
    }
}
