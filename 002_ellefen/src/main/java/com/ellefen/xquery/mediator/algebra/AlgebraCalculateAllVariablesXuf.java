/*
 * Works out, for a prepared set of algebras, which variables end up modified by XQuery Update
 * expressions, and then tags the document, file-collection and http sources behind those
 * variables. A first pass reads the update expressions in each algebra that has any and stores the
 * targeted variable names on that algebra. A recursive phase then carries those names into prolog
 * variable algebras and, through call arguments, between callers and function algebras, until no
 * algebra's set grows. The sets stored with setAllVariablesXuf are the shared state every later
 * step reads: one visitor collects literal document and directory names from them, and another
 * rewrites the first argument of matching source calls. Propagation must finish before names are
 * collected, and names must be gathered from all algebras before any source is marked, because a
 * name updated in one algebra marks literal sources in every algebra.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.DeleteExpr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.InsertExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.RenameExpr;
import com.ellefen.xquery.expr.ReplaceExpr;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Propagates which variables of each algebra are targeted by XQuery Update expressions across
 * prolog variables and function calls, then can rewrite the fn:doc, file collection and ElleFen http
 * sources that feed them with an update marker.
 */
public class AlgebraCalculateAllVariablesXuf {
    /**
     * When no algebra contains an update, nothing is stored or marked. With setElleFenUpdate false,
     * the method stops after propagation and leaves every source untouched.
     */
    public static void calculateAllVariablesXuf(AlgebraPrepareContext algebraPrepareContext, boolean setElleFenUpdate) throws XQueryException {
        assert(algebraPrepareContext != null);
        
        //
        // Find all localvar updated and get the list of top variables
        //
        {
            // Despite its name, this set collects Algebra objects, not variable names: the prolog
            // variable algebras and called function algebras returned by the first pass, which the
            // recursive phase processes next.
            Set allVariableXuf = new HashSet();
            boolean doUpdate = false;
    
            for (Iterator iterator = algebraPrepareContext.getAlgebras(); iterator.hasNext();) {
                Algebra algebra = algebraPrepareContext.getAlgebra((String) iterator.next());
                
                // Only algebras with at least one update expression get the first pass, which
                // replaces the algebra's stored variable set with the update targets plus every
                // variable reached from them.
                if (algebra.getNrOfUpdate() > 0) {
                    doUpdate = true;
                    allVariableXuf.addAll(getAllVariablesXuf(algebra));
                }
            }
    
            if (doUpdate) {
                // Computed only now because it reads the variable sets the first pass has just
                // stored on the algebras.
                Set algebraWithXufParams = getAllAlgebraWithXufParams(algebraPrepareContext);
                
                //
                // Keep moving up in the hierarchy to get all variables
                //
                if (!allVariableXuf.isEmpty() || !algebraWithXufParams.isEmpty()) {
                    // The guard keeps the recursive overload's precondition that at least one of
                    // its two sets is non-empty.
                    calculateAllVariablesXuf(algebraPrepareContext,
                                             allVariableXuf,
                                             algebraWithXufParams);
                }

                if (setElleFenUpdate) {
                    //
                    // Get list of doc & dir $url updated
                    //
                    ArrayList allDocDirToUpdate = getAllDocDirToUpdate(algebraPrepareContext);
                    // Index 0 holds document names and index 1 directory names, each a union over
                    // every algebra with a non-empty variable set.
                    Set allDocToUpdate = (Set)allDocDirToUpdate.get(0);
                    Set allDirToUpdate = (Set)allDocDirToUpdate.get(1);
                    
                    //
                    // Mark the doc & dir sources that are updated
                    //
                    setElleFenUpdate(algebraPrepareContext, allDocToUpdate, allDirToUpdate);
                }
            }
        }
    }
    
    /**
     * Runs one propagation round and recurses while anything changes. Each algebra in
     * allVariableXuf is seeded with its single declared variable; when function algebras have
     * updated declared variables, every other algebra with function calls is rerun so that call
     * arguments pick them up. Sets only grow here, and a round counts a change only when an
     * algebra gains its seed or its set differs from before, so the recursion ends once a round
     * changes nothing.
     */
    private static void calculateAllVariablesXuf(AlgebraPrepareContext algebraPrepareContext, 
                                                 Set allVariableXuf,
                                                 Set algebraWithXufParams) throws XQueryException {
        Set allVariableXufIn;
        // Counts algebras whose stored set changed in this round; zero stops the recursion.
        int nrOfVariable = 0;

        assert(algebraPrepareContext != null);
        assert(allVariableXuf != null);
        assert(algebraWithXufParams != null);
        assert(!allVariableXuf.isEmpty() || !algebraWithXufParams.isEmpty());

        allVariableXufIn = new HashSet();

        for (Iterator iterator = algebraPrepareContext.getAlgebras(); iterator.hasNext();) {
            Algebra algebra = algebraPrepareContext.getAlgebra((String) iterator.next());

            if (allVariableXuf.contains(algebra)) {
                Set declaredVariable = algebra.getRoot().getAllDeclaredVariables();
                Set list;

                // The code requires each algebra reached here to declare exactly one variable,
                // which becomes the seed for tracing back to its sources.
                assert(declaredVariable.size() == 1);
                
                String var = (String)declaredVariable.iterator().next();
                
                //
                // Skip if already processed
                //
                list = algebra.getAllVariablesXuf();
                // An algebra whose stored set already holds its variable was seeded in an earlier
                // round and is skipped, so it cannot count as a change again.
                if (list == null || !list.contains(var)) {
                    allVariableXufIn.addAll(getAllVariablesXuf(algebra, var, algebraWithXufParams));
                    nrOfVariable++;
                }
            }
            else if (!algebraWithXufParams.isEmpty() && algebra.getNrOfFunctionCalls() > 0) {
                Set list1;
                Set list2;

                // A copy is needed because the visitor merges new names into the algebra's
                // existing set in place; comparing against the live set would always find the two
                // equal and hide every change.
                list1 = (algebra.getAllVariablesXuf() != null) ? new HashSet(algebra.getAllVariablesXuf()) : null;
                // A null seed means only function-call arguments can add names here.
                allVariableXufIn.addAll(getAllVariablesXuf(algebra, null, algebraWithXufParams));
                list2 = algebra.getAllVariablesXuf();
                // For example, if the set was {x} and a call f($y) to a function whose updated
                // declared variable matches makes it {x, y}, isEqual returns false and the round
                // counts one change.
                nrOfVariable += (!isEqual(list1, list2)) ? 1 : 0;
            }
        }

        if (nrOfVariable > 0) {
            // Algebras just processed are dropped so the next round seeds only newly found ones.
            allVariableXufIn.removeAll(allVariableXuf);
            
            // Recomputed because this round may have given function algebras new updated variables
            // that overlap their declarations.
            algebraWithXufParams = getAllAlgebraWithXufParams(algebraPrepareContext);
            
            //
            // Keep moving up in the hierarchy to get all variables
            //
            if (!allVariableXufIn.isEmpty() || !algebraWithXufParams.isEmpty()) {
                calculateAllVariablesXuf(algebraPrepareContext,
                                         allVariableXufIn,
                                         algebraWithXufParams);
            }
        }
    }
    
    /**
     * Returns the function algebras whose stored updated variables overlap the variables declared
     * by their XDeclare node; the XFunction visit uses this set to map those names onto call
     * arguments.
     */
    private static Set getAllAlgebraWithXufParams(AlgebraPrepareContext algebraPrepareContext) {
        Set allVariablesXuf;
        
        assert(algebraPrepareContext != null);

        allVariablesXuf = new HashSet();

        for (Iterator iterator = algebraPrepareContext.getAlgebras(); iterator.hasNext();) {
            Algebra algebra = algebraPrepareContext.getAlgebra((String)iterator.next());

            if (algebra.getType() == Algebra.TYPE_FUNCTION) {
                Set set = algebra.getAllVariablesXuf();
                // Algebras never reached by propagation have a null set and are skipped, as are
                // those with an empty set.
                if (set != null && !set.isEmpty()) {
                    XDeclare xDeclare = XDeclare.findXDeclare(algebra.getRoot());
                    
                    // Do nothing when XDeclare does not exist
                    if (xDeclare != null && !SetUtility.intersectIsEmpty(set, xDeclare.getAllDeclaredVariables())) {
                        allVariablesXuf.add(algebra);
                    }
                }
            }
        }

        return allVariablesXuf;
    }
    
    /**
     * First-pass mode: reads update expressions, replaces the algebra's stored set and returns the
     * algebras to process next.
     */
    private static Set getAllVariablesXuf(Algebra algebra) throws XQueryException {
        return new AlgebraGetAllVariablesXufVisitor().getAllVariablesXuf(algebra);
    }
    
    /**
     * Propagation mode: seeds with variable, which may be null, ignores update expressions and
     * merges into the existing stored set.
     */
    private static Set getAllVariablesXuf(Algebra algebra,
                                          String variable,
                                          Set algebraWithXufParams) throws XQueryException {
        return new AlgebraGetAllVariablesXufVisitor().getAllVariablesXuf(algebra, variable, algebraWithXufParams);
    }
    
    /**
     * Valid only for algebras whose stored set is non-empty, which the context-level overload
     * checks before calling.
     */
    private static ArrayList getAllDocDirToUpdate(Algebra algebra) throws XQueryException {

        assert(algebra != null);
        assert(algebra.getAllVariablesXuf() != null && !algebra.getAllVariablesXuf().isEmpty());

        return new AlgebraGetAllDocDirToUpdateVisitor().getAllDocDirToUpdate(algebra);
    }

    /**
     * Merges the names from every algebra with updated variables, so a literal name updated in one
     * algebra later marks matching sources in all algebras.
     */
    private static ArrayList getAllDocDirToUpdate(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
        Set allDocToUpdate;
        Set allDirToUpdate;
        ArrayList allDocDirToUpdate;

        assert(algebraPrepareContext != null);

        allDocToUpdate = new HashSet();
        allDirToUpdate = new HashSet();

        for (Iterator iterator = algebraPrepareContext.getAlgebras(); iterator.hasNext();) {
            Algebra algebra = algebraPrepareContext.getAlgebra((String) iterator.next());

            if (algebra.getAllVariablesXuf() != null
                && !algebra.getAllVariablesXuf().isEmpty()) {

                allDocDirToUpdate = getAllDocDirToUpdate(algebra);
                Set docToUpdate = (Set)allDocDirToUpdate.get(0);
                Set dirToUpdate = (Set)allDocDirToUpdate.get(1);
                allDocToUpdate.addAll(docToUpdate);
                allDirToUpdate.addAll(dirToUpdate);
            }
        }

        // The result is a two-element list, not a pair type; callers read index 0 as documents and
        // index 1 as directories.
        allDocDirToUpdate = new ArrayList(2);
        allDocDirToUpdate.add(0, allDocToUpdate);
        allDocDirToUpdate.add(1, allDirToUpdate);

        return allDocDirToUpdate;
    }

    private static boolean setElleFenUpdate(Algebra algebra, Set allDocToUpdate, Set allDirToUpdate) throws XQueryException {
        assert(algebra != null);
        return new AlgebraSetElleFenUpdateVisitor().setElleFenUpdate(algebra, allDocToUpdate, allDirToUpdate);
    }
    
    private static boolean setElleFenUpdate(AlgebraPrepareContext algebraPrepareContext,
                                          Set allDocToUpdate,
                                          Set allDirToUpdate) throws XQueryException {
        boolean isChanged = false;

        assert(algebraPrepareContext != null);
        assert(allDocToUpdate != null);
        assert(allDirToUpdate != null);

        for (Iterator iterator = algebraPrepareContext.getAlgebras(); iterator.hasNext();) {
            // The call sits before the ternary so it runs for every algebra; writing isChanged ||
            // call would stop marking the remaining algebras once one had changed.
            isChanged = setElleFenUpdate(algebraPrepareContext.getAlgebra((String) iterator.next()),
                                       allDocToUpdate,
                                       allDirToUpdate) ? true : isChanged;
        }

        return isChanged;
    }

    /**
     * Null-aware equality: two nulls are equal, exactly one null is unequal, otherwise Set.equals
     * compares contents.
     */
    private static boolean isEqual(Set set1, Set set2) {
        boolean result = true;
        
        if (set1 == null && set2 != null) {
            result = false;
        }
        else if (set1 != null && set2 == null) {
            result = false;
        }
        else if (set1 != null && set2 != null && !set1.equals(set2)) {
            result = false;
        }
        
        return result;
    }

    /**
     * Pre-order walk collecting, for one algebra, the literal document and directory names of
     * sources whose target variable is in that algebra's updated set.
     */
    private static class AlgebraGetAllDocDirToUpdateVisitor extends AlgebraPreOrderVisitor {
        private Set allVariablesXuf;
        private Set allDocToUpdate;
        private Set allDirToUpdate;

        private ArrayList getAllDocDirToUpdate(Algebra algebra) throws XQueryException {
            assert(algebra != null);
            assert(algebra.getRoot() != null);
            assert(algebra.getAllVariablesXuf() != null);
            assert(!algebra.getAllVariablesXuf().isEmpty());

            allDocToUpdate = new HashSet();
            allDirToUpdate = new HashSet();
            allVariablesXuf = algebra.getAllVariablesXuf();

            algebra.getRoot().accept(this);
            ArrayList allDocDirToUpdate = new ArrayList(2);
            allDocDirToUpdate.add(allDocToUpdate);
            allDocDirToUpdate.add(allDirToUpdate);
            
            return allDocDirToUpdate;
        }

        public void visit(XSource node) throws XQueryException {
            assert(node.getTargetVariable() != null);

            String var = node.getTargetVariable();
            // Sources with a non-literal argument match neither test and add nothing; marking
            // handles them through the variable-argument counts instead.
            if (allVariablesXuf.contains(var)) {
                Expression expression = node.getExpression();
    
                if (ExprUtil.isFnDocWithLiteralArgument(expression)) {
                    String doc = ExprGetDocName.getDocName(expression);
                    
                    assert(doc != null);
                    
                    allDocToUpdate.add(doc);
                }
                else if (ExprUtil.isFileCollectionWithLiteralArgument(expression)) {
                    String dir = ExprGetDirName.getDirName(expression);

                    assert(dir != null);
                    
                    allDirToUpdate.add(dir);
                }
            }
        }
    }
    
    /**
     * Post-order walk over one algebra that rewrites each source call needing the update marker;
     * the name sets are shared across all algebras, while the variable set and counts are reset on
     * each call.
     */
    private static class AlgebraSetElleFenUpdateVisitor extends AlgebraPostOrderVisitor {
        private Set allVariablesXuf;
        private boolean isChanged;

        private int nrOfDocCallsByVar;
        private int nrOfDirCallsByVar;

        private Set allDocToUpdate;
        private Set allDirToUpdate;

        private boolean setElleFenUpdate(Algebra algebra,
                                       Set allDocToUpdate,
                                       Set allDirToUpdate)
                                           throws XQueryException {
            assert(algebra != null);
            assert(algebra.getRoot() != null);
            assert(allDocToUpdate != null);
            assert(allDirToUpdate != null);

            XOperator root = algebra.getRoot();

            // Null for algebras never reached by propagation; visit(XSource) tests for that.
            this.allVariablesXuf = algebra.getAllVariablesXuf();
            this.isChanged = false;
            this.allDocToUpdate = allDocToUpdate;
            this.allDirToUpdate = allDirToUpdate;

            {
                //
                // Count doc and collection calls that take a variable argument
                //
                int nrOfDocSources = algebra.getNrOfDocSources();
                
                // Fetched only when the algebra has doc sources; otherwise both counts stay 0 and
                // the variable-argument branches in visit(XSource) are never taken. The selectors
                // 1 and 2 are passed as given.
                nrOfDocCallsByVar = (nrOfDocSources > 0) ? AlgebraGetStatistics.get(algebra, 1) : 0;
                nrOfDirCallsByVar = (nrOfDocSources > 0) ? AlgebraGetStatistics.get(algebra, 2) : 0;
            }
            
            root.accept(this);
            
            return this.isChanged;
        }

        public void visit(XSource node) throws XQueryException {
            boolean isChangedLoc = false;

            assert(node.getTargetVariable() != null);

            Expression expression = node.getExpression();
            String var = node.getTargetVariable();

            // The branches are exclusive and tried in order: a source whose variable is updated is
            // marked if it is any document, collection or http call, literal or not, and if it is
            // some other expression none of the later tests are tried.
            if (allVariablesXuf != null && allVariablesXuf.contains(var)) {
                if (ExprUtil.isFnDoc(expression)
                    || ExprUtil.isFileCollection(expression)
                    || ExprUtil.isElleFenHttp(expression)) {

                    isChangedLoc = isChanged = setElleFenUpdate(expression);

                    assert(isChangedLoc);
                }
            }
            else if (nrOfDocCallsByVar > 0
                     && ExprUtil.isFnDoc(expression)) {

                isChangedLoc = isChanged = setElleFenUpdate(expression);
                
                assert(isChangedLoc);
            }
            else if (nrOfDirCallsByVar > 0
                     && ExprUtil.isFileCollection(expression)) {

                isChangedLoc = isChanged = setElleFenUpdate(expression);
                
                assert(isChangedLoc);
            }
            else if (ExprUtil.isFnDocWithLiteralArgument(expression)) {
                String doc = ExprGetDocName.getDocName(expression);
                
                if (allDocToUpdate.contains(doc)) {
                    isChangedLoc = isChanged = setElleFenUpdate(expression);
                    
                    assert(isChangedLoc);
                }
            }
            else if (ExprUtil.isFileCollectionWithLiteralArgument(expression)) {
                String dir = ExprGetDirName.getDirName(expression);
                
                if (allDirToUpdate.contains(dir)) {
                    isChangedLoc = isChanged = setElleFenUpdate(expression);
                    
                    assert(isChangedLoc);
                }
            }
        }

        /**
         * A fresh expression visitor per source makes its isChanged flag start at false.
         */
        private boolean setElleFenUpdate(Expression expression) throws XQueryException {
            assert(expression != null);
            return new ExprSetElleFenUpdateVisitor().setElleFenUpdate(expression);
        }
    }

    /**
     * Rewrites the first argument of the document, collection or http call inside one source
     * expression so that it carries the update marker.
     */
    private static class ExprSetElleFenUpdateVisitor extends ExprAllVisitor {
        private boolean isChanged;

        private boolean setElleFenUpdate(Expression expression)
                                           throws XQueryException {
            assert(expression != null);
            assert(ExprUtil.isFnDoc(expression)
                   || ExprUtil.isFileCollection(expression)
                   || ExprUtil.isElleFenHttp(expression));

            isChanged = false;
            expression.accept(this);
            
            return this.isChanged;
        }

        public void visit(FunctionCall node) throws XQueryException {
            assert(node.getBuiltInFunction() == BuiltInFunctions.FN_DOC
                   || ExprUtil.isFileCollection(node)
                   || ExprUtil.isElleFenHttp(node));

            assert(node.getArguments().size() >= 1);
            
            //
            // Already set by another call
            //
            assert(!isChanged);

            // The first argument must be a variable reference or a Literal; any other kind fails
            // the cast in the else branch. A variable is wrapped in an fn:concat call built by
            // ExprUtil with the marker, so the marker is joined to the value the variable holds
            // when the query runs, while a literal is replaced by a new literal built from its
            // characters.
            if (node.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME) {
                FunctionCall fnConcat = ExprUtil.createFunctionCallFnConcatWithElleFenUpdate((VarName) node.getArguments().get(0));
                node.getArguments().set(0, fnConcat);
            }
            else {
                Literal literal = ExprUtil.createLiteralWithElleFenUpdate(((Literal) node.getArguments().get(0)).getCharacters());
                node.getArguments().set(0, literal);
            }
            // The assertion above requires this rewrite to happen at most once per expression.
            isChanged = true;
        }
    }

    /**
     * Post-order visitor that builds an algebra's set of updated variable names by moving from a
     * node's target variable to the variables it is computed from, and collects the prolog
     * variable and function algebras that must be processed in a later round.
     */
    private static class AlgebraGetAllVariablesXufVisitor extends AlgebraPostOrderVisitor {
        private AlgebraPrepareContext algebraPrepareContext;
        private Algebra algebra;

        private Set allVariablesXuf;
        private Set allAlgebraWithXufReturn;
        private Set allAlgebraWithXufParam;

        /**
         * True only in first-pass mode, where update expressions supply the starting names.
         */
        private boolean isHandleUpdateNeeded;

        private Set getAllVariablesXuf(Algebra algebra) throws XQueryException {
            assert(algebra != null);
            assert(algebra.getRoot() != null);
            assert(algebra.getAlgebraPrepareContext() != null);

            this.algebra = algebra;
            algebraPrepareContext = algebra.getAlgebraPrepareContext();
            
            allVariablesXuf = new HashSet();
            allAlgebraWithXufReturn = new HashSet();
            isHandleUpdateNeeded = true;

            algebra.getRoot().accept(this);

            // Replaces any set stored earlier, unlike the propagation entry point, which merges.
            algebra.setAllVariablesXuf(allVariablesXuf);
            return allAlgebraWithXufReturn;
        }
        
        private Set getAllVariablesXuf(Algebra algebra,
                                       String var,
                                       Set allAlgebraWithXufParam) throws XQueryException {
            assert(algebra != null);
            assert(algebra.getRoot() != null);
            assert(algebra.getAlgebraPrepareContext() != null);
            assert(allAlgebraWithXufParam != null);
            assert(var != null || !allAlgebraWithXufParam.isEmpty());

            this.algebra = algebra;
            algebraPrepareContext = algebra.getAlgebraPrepareContext();
            
            allVariablesXuf = new HashSet();
            // A null var happens when the algebra is rerun only for function-call arguments.
            if (var != null) {
                allVariablesXuf.add(var);
            }
            allAlgebraWithXufReturn = new HashSet();
            this.allAlgebraWithXufParam = allAlgebraWithXufParam;
            isHandleUpdateNeeded = false;

            algebra.getRoot().accept(this);

            Set algAllVariablesXuf = algebra.getAllVariablesXuf();

            if (algAllVariablesXuf != null) {
                // Merging in place mutates the set the caller may have referenced, which is why
                // the caller snapshots it before this call.
                algAllVariablesXuf.addAll(allVariablesXuf);
            }
            else {
                algebra.setAllVariablesXuf(allVariablesXuf);
            }

            return allAlgebraWithXufReturn;
        }
        
        public void visit(XDeclare node) throws XQueryException {
            Set set = node.getAllDeclaredVariables();
            
            for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                String var = (String) iterator.next();
                if (allVariablesXuf.contains(var)) {
                    XDeclare.Var v = node.getVariable(var);
                    
                    // Only non-external prolog variables have their own algebra, found by the
                    // variable name; it is returned so that the next round traces that variable to
                    // its source.
                    if (!v.isExternal() && v.isProlog()) {
                        Algebra algebra = algebraPrepareContext.getAlgebra(var);
                        
                        assert(algebra != null);
                        assert(algebra.getType() == Algebra.TYPE_VARIABLE);
                        
                        allAlgebraWithXufReturn.add(algebra);
                    }
                }
            }
        }
        
        public void visit(XEvaluate node) throws XQueryException {
            //
            // Add variables evaluated by the query for which updates are
            // pushed down (e.g. $file).
            //
            if (allVariablesXuf.contains(node.getTargetVariable())) {
                // When the evaluated result is updated, every external variable it references is
                // treated as updated too.
                Set set = node.getAllExternalVariables();
                allVariablesXuf.addAll(set);
            }
        }
        
        public void visit(XFunction node) throws XQueryException {
            if (!node.isExternal()) {
                if (!node.isPassThrough()) {
                    String name = node.getName();
                    Algebra algebra = algebraPrepareContext.getAlgebra(name);
                    
                    assert(algebra != null);
                    
                    // An updated call result sends the function's own algebra to the next round.
                    if (allVariablesXuf.contains(node.getTargetVariable())) {
                        allAlgebraWithXufReturn.add(algebra);
                    }
                    
                    // For function algebras with updated declared variables, parameters are
                    // matched by position: for example f($p), whose stored set holds p, called as
                    // f($x) adds x here; a non-variable argument at that position adds nothing.
                    if (allAlgebraWithXufParam != null && allAlgebraWithXufParam.contains(algebra)) {
                        int param = 0;
                        // param counts positions in step with the iterator so it indexes the
                        // matching call argument.
                        for (ExpressionIterator iterator = node.getFunctionDeclaration().getParameters().iterator(); iterator.hasNext(); param++) {
                            String var = ((Param) iterator.next()).getName().getName().getLocalPart();
                            Set set2 = algebra.getAllVariablesXuf();
                            if (set2.contains(var) && node.isVariable(param)) {
                                // When isVariable is true for a position, the argument list holds
                                // the variable name as a String.
                                var = (String) node.getArguments().get(param);
                                allVariablesXuf.add(var);
                            }
                        }
                    }
                }
            }
        }
        
        public void visit(XIf node) throws XQueryException {
            // Either branch may produce the updated value, so both branches' target variables are
            // added.
            if (allVariablesXuf.contains(node.getTargetVariable())) {
                allVariablesXuf.add(AlgebraGetTargetVariable.getTargetVariable(node.getThenChild()));
                allVariablesXuf.add(AlgebraGetTargetVariable.getTargetVariable(node.getElseChild()));
            }
            // Names are added before delegating to super.visit, so anything that call visits tests
            // against the enlarged set.
            super.visit(node);
        }
        
        public void visit(XLet node) throws XQueryException {
            // A copy let is excluded: an XQuery Update copy clause makes a fresh copy, so changes
            // to the target never reach the source.
            if (!node.isCopy() && allVariablesXuf.contains(node.getTargetVariable())) {
                allVariablesXuf.add(node.getSourceVariable());
            }
            super.visit(node);
        }
        
        public void visit(XRename node) throws XQueryException {
            if (allVariablesXuf.contains(node.getTargetVariable())) {
                allVariablesXuf.add(node.getSourceVariable());
            }
            super.visit(node);
        }
        
        public void visit(XSequence node) throws XQueryException {
            // Every member can appear in the updated sequence, so each member's target variable is
            // added.
            if (allVariablesXuf.contains(node.getTargetVariable())) {
                XOperator operator;
                for (Iterator iterator = node.iterator(); iterator.hasNext();) {
                    operator = (XOperator) iterator.next();
                    allVariablesXuf.add(AlgebraGetTargetVariable.getTargetVariable(operator));
                }
            }
            super.visit(node);
        }
        
        public void visit(XSource node) throws XQueryException {
            // Only external-variable sources with an updated target and a non-empty external
            // variable set qualify; the code then requires exactly one such variable.
            if (ExprUtil.isExtVarNodeType(node.getExpression())
                && allVariablesXuf.contains(node.getTargetVariable())
                && !node.getAllExternalVariables().isEmpty()) {
                assert(node.getAllExternalVariables().size() == 1);

                String externalVariable = (String)node.getAllExternalVariables().iterator().next();
                allVariablesXuf.add(externalVariable);
            }
        }
        
        public void visit(XUngroup node) throws XQueryException {
            if (allVariablesXuf.contains(node.getTargetVariable())) {
                allVariablesXuf.add(node.getSourceVariable());
            }
        }
        
        public void visit(XUpdate node) throws XQueryException {
            assert(node.getExpression() != null);

            // In propagation mode update nodes are skipped, since their targets were gathered in
            // the first pass.
            if (isHandleUpdateNeeded) {
                Expression expression = node.getExpression();

                switch (expression.getExpressionKind()) {
                case Expression.INSERT_EXPR:
                    handle((InsertExpr) expression);
                    break;
                case Expression.DELETE_EXPR:
                    handle((DeleteExpr) expression);
                    break;
                case Expression.RENAME_EXPR:
                    handle((RenameExpr) expression);
                    break;
                case Expression.REPLACE_EXPR:
                    handle((ReplaceExpr) expression);
                    break;
                default:
                    // Never default
                    assert(false);
                    break;
                }
            }
        }
        
        public void visit(XWindow node) throws XQueryException {
            if (allVariablesXuf.contains(node.getTargetVariable())) {
                allVariablesXuf.add(node.getSourceVariable());
            }
            super.visit(node);
        }
        
        /**
         * Each handler requires the update target to be a plain variable reference and records it;
         * the four differ only in the cast type.
         */
        private void handle(DeleteExpr expression) {
            assert(expression != null);

            Expression target = expression.getTargetExpression();
            
            assert(target != null);
            assert(target.getExpressionKind() == Expression.VAR_NAME);

            addVariable((VarName) target);
        }
        
        private void handle(InsertExpr expression) {
            assert(expression != null);

            Expression target = expression.getTargetExpression();
            
            assert(target != null);
            assert(target.getExpressionKind() == Expression.VAR_NAME);

            addVariable((VarName) target);
        }
        
        private void handle(ReplaceExpr expression) {
            assert(expression != null);

            Expression target = expression.getTargetExpression();
            
            assert(target != null);
            assert(target.getExpressionKind() == Expression.VAR_NAME);

            addVariable((VarName) target);
        }
        
        private void handle(RenameExpr expression) {
            assert(expression != null);

            Expression target = expression.getTargetExpression();
            
            assert(target != null);
            assert(target.getExpressionKind() == Expression.VAR_NAME);

            addVariable((VarName) target);
        }
        
        private void addVariable(VarName expr) {
            assert(expr != null);

            // Only the local part is stored, so the set matches variables by local name.
            String variable = expr.getName().getLocalPart();
            allVariablesXuf.add(variable);
        }
    }
}
