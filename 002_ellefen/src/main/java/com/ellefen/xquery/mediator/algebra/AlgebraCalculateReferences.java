package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to count references between algebra graphs in all algebras.
 * For each algebra, the set of referenced algebras and the total reference count are determined.
 * The set of referenced algebras is calculated and set in every algebra.
 * If the algebra has references, then the set includes all direct and indirect references.
 * If the algebra has no references, then the set is empty.
 * The total reference count is total number of references in all algebras to every algebra.
 * The main algebra has total reference count equal to 1.
 * The names of algebras with no references are returned by the reference count calculation.
 * <p>
 * A reference from algebra A to B is counted when a node of algebra A uses a variable name that names algebra B,
 * or when algebra A calls the function implemented by algebra B.
 * Note that a use (reference) of a variable name may either be from an expression within an algebra node or from an algebra node.
 */
public class AlgebraCalculateReferences {

    /**
     * Calculates the set of referenced algebras for every algebra.
     * Set all references in the algebra context if there is more than one algebra.
     *
     * @param aPC the algebra preperation context, may not be <code>null</code>
     * @exception XQueryException for wrapping an unexpected exception
     * @throws AssertionError if any parameter is <code>null</code>
     */
    public static void calculateAlgebraReferences(AlgebraPrepareContext aPC) throws XQueryException {
        // Reference sets are only computed when there are at least two algebras. With only the
        // main algebra, no algebra gets a set here.
        assert aPC != null;
        // calculating the set of references only makes sense if there is more than one algebra.
        if (aPC.getNrOfAlgebras() > 1) {
            // The traversal starts at the main algebra. Only algebras reachable from it through
            // prolog variables or function calls are visited. Any other algebra is not given a
            // reference set by this class.
            final Algebra main = aPC.getAlgebra(":main:");
            calculateAlgebraReferences(main, new HashSet());
        }
    }

    /**
     * Calculates the set of referenced algebras for any one algebra.
     * Set all references in the algebra context.
     *
     * @param algebra any one algebra, may not be <code>null</code>
     * @param visited the set of algebras visited during traversal of the algebra context, may not be <code>null</code>
     * @exception XQueryException for wrapping an unexpected exception
     * @throws AssertionError if any parameter is <code>null</code>
     * @throws AssertionError if the number of algebras in the algebra preparation context is less than two
     * @throws AssertionError if the algebra has already been visited and is in the set of visited algebras
     */
    private static void calculateAlgebraReferences(Algebra algebra, Set visited) throws XQueryException {
        assert algebra != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getNrOfAlgebras() > 1;
        assert visited != null;
        // Every algebra is entered at most once. The caller checks membership in visited before
        // recursing, so this assertion holds even when the graph has cycles.
        assert !visited.contains(algebra);
        final boolean added = visited.add(algebra);
        assert added; // sanity check, previous assert should have caught
        // The placeholder is set before recursing. When a cycle leads back to this algebra, the
        // recursion then reads an empty, non-null set instead of entering it again. Example: in a
        // cycle A -> B -> A entered at A, B ends with {A} only, while A ends with {A, B}. So the
        // sets inside a cycle depend on where the traversal entered it. An algebra with no direct
        // references keeps this immutable set.
        algebra.setAllAlgebraReferences(Collections.EMPTY_SET); // set for every visited algebra so that cyclic references see a non-null set
        final Set directReferences = getAllDirectReferences(algebra);
        if (!directReferences.isEmpty()) {
            final Set allIndirectReferences = new HashSet();
            for (Iterator d = directReferences.iterator(); d.hasNext();) {
                final Algebra direct = (Algebra) d.next();
                // recursively visit algebra if not visited
                if (!visited.contains(direct)) {
                    // When this recursion returns, the direct algebra's set is final. The
                    // exception is a cycle, where the direct algebra may still hold its
                    // placeholder.
                    calculateAlgebraReferences(direct, visited);
                }
                final Set allIndirect = direct.getAllAlgebraReferences();
                if (allIndirect != null && !allIndirect.isEmpty()) {
                    allIndirectReferences.addAll(direct.getAllAlgebraReferences());
                }
            }
            // The direct set is a new HashSet built only for this call, so it can be extended and
            // stored without copying. The stored set holds direct references first and then
            // everything they reach.
            final Set allReferences = directReferences;
            allReferences.addAll(allIndirectReferences);
            algebra.setAllAlgebraReferences(allReferences);
        }
    }

    /**
     * Returns the set of directly referenced algebras for any one algebra.
     *
     * @param algebra any one algebra, may not be <code>null</code>
     * @return the set of directly referenced algebras, cannot be<code>null</code>
     * @exception XQueryException for wrapping an unexpected exception
     * @throws AssertionError if any parameter is <code>null</code>
     * @throws AssertionError if the number of algebras in the algebra preparation context is less than two
     */
    private static Set getAllDirectReferences(Algebra algebra) throws XQueryException {
        assert algebra != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getNrOfAlgebras() > 1;
        final AlgebraPrepareContext aPC = algebra.getAlgebraPrepareContext();
        final Set directReferences = new HashSet();
        // non-external prolog variables of XDeclare reference algebras
        final XDeclare xDeclare = XDeclare.findXDeclare(algebra.getRoot());
        if (xDeclare != null) {
            for (Iterator iter = xDeclare.getVariables().values().iterator(); iter.hasNext();) {
                final XDeclare.Var declVar = (XDeclare.Var) iter.next();
                // Only non-external prolog variables are bound by another algebra, and that
                // algebra is registered under the variable's target name. External variables are
                // bound from outside and add no reference.
                if (declVar.isProlog() && !declVar.isExternal()) { // is reference to an algebra
                    final Algebra externalAlgebra = aPC.getAlgebra(declVar.getTargetVariable());
                    // Every non-external prolog variable must name a registered algebra.
                    assert externalAlgebra != null; // sanity check
                    directReferences.add(externalAlgebra);
                }
            }
        }
        // XFunction
        final List xF = algebra.getAllXFunction();
        if (!xF.isEmpty()) {
            for (Iterator func = xF.iterator(); func.hasNext();) {
                final XFunction function = (XFunction) func.next();
                // The algebra's function list is expected to hold only calls implemented by other
                // algebras. The assertion rules out external and native functions.
                assert !function.isExternal() && !function.isNative();
                // get the called algebra
                final Algebra calledAlgebra = aPC.getAlgebra(function.getName());
                assert calledAlgebra != null; // sanity check
                directReferences.add(calledAlgebra);
            }
        }
        return directReferences;
    }

    /**
     * Counts reference of all algebras from themselves and all other algebras and sets the reference count in every algebra.
     * One call is made for every algebra and all reference counts are returned in a single map from algebra name to Integer reference count.
     *
     * @param aPC the algebra prepare context, may not be <code>null</code>
     * @return a list of the names of every algebra with reference count equals zero, cannot be <code>null</code>
     * @exception XQueryException for wrapping an unexpected exception
     * @throws AssertionError if the algebra preparation context is <code>null</code>
     */
    public static List calculateReferenceCount(AlgebraPrepareContext aPC) throws XQueryException {
        assert aPC != null;
        if (aPC.getNrOfAlgebras() > 1) {
            // The main algebra starts at 1 because nothing inside the query refers to it. This
            // keeps it out of the returned list of unreferenced algebras. Any references to it
            // found later are added on top, so one function-style reference gives 2.
            final Map map = new HashMap();
            // the main algebra is referenced once
            map.put(":main:", new Integer(1));
            // add all references
            addAllReferences(aPC, map);
            return setReferenceCount(aPC, map);
        } else {
            // With a single algebra there is nothing to count. The main algebra is fixed at 1, and
            // no algebra is unreferenced.
            final Algebra algebra = aPC.getAlgebra(":main:");
            assert algebra != null; // sanity check
            algebra.setReferenceCount(1);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Adds all references of all algebras and map them by algebra name and count the number of references.
     *
     * @param aPC the algebra preperation context, may not be <code>null</code>
     * @param map a map from an algebra name to a reference count (<code>null</code> not allowed)
     * @return the map from an algebra name to a reference count (<code>null</code> not allowed)
     * @exception XQueryException for wrapping an unexpected exception
     * @throws AssertionError if one parameter is <code>null</code>
     * @throws AssertionError if the number of algebras in the algebra preparation context is less than two
     */
    private static Map addAllReferences(AlgebraPrepareContext aPC, Map map) throws XQueryException {
        assert aPC != null;
        assert aPC.getNrOfAlgebras() > 1; // must only be called if there is more than one algebra
        assert map != null;
        // call addAllReferences() for every algebra
        for (Iterator i = aPC.getAlgebras(); i.hasNext();) {
            final String name = (String) i.next();
            // Counts accumulate in one shared map over every algebra, including algebras that are
            // never referenced themselves. Example: if the main algebra calls f once and g calls f
            // twice, f ends at 3, even if g is unreferenced.
            map = addAllReferences(aPC, name, map);
        }
        return map;
    }

    /**
     * Adds all references of one algebra and map them by algebra name and count the number of references.
     *
     * @param aPC the algebra preperation context, may not be <code>null</code>
     * @param name the algebra name, of the algebra which references should be calculated, all its reference are added to the map and all referenced algebras are marked in the map, may not be <code>null</code>
     * @param map a map from an algebra name to a reference count (<code>null</code> not allowed)
     * @return the map from an algebra name to a reference count (<code>null</code> not allowed)
     * @exception XQueryException for wrapping an unexpected exception
     * @throws AssertionError if one parameter is <code>null</code>
     * @throws AssertionError if there is no algebra with the given name in the algebra preparation context
     */
    private static Map addAllReferences(AlgebraPrepareContext aPC, String name, Map map) throws XQueryException {
        assert aPC != null;
        assert name != null;
        assert map != null;
        // A new visitor is created for each algebra because the visitor keeps the current algebra
        // name and the map in its fields.
        return (new AlgebraAddAllReferencesVisitor()).addAllReferences(aPC, name, map);
    }

    /**
     * Sets the counted number of references for all algebras.
     *
     * @param aPC the algebra preperation context, may not be <code>null</code>
     * @param map a map from an algebra name to a reference count (<code>null</code> not allowed)
     * @return a list of all algebra names for algebras with no reference (reference count equal zero), cannot be <code>null</code>
     * @throws AssertionError if the algebra preperation context is <code>null</code>
     * @throws AssertionError if the map is <code>null</code>
     * @throws AssertionError if the number of algebras in the algebra preparation context is less than two
     */
    private static List setReferenceCount(AlgebraPrepareContext aPC, Map map) {
        assert aPC != null;
        assert aPC.getNrOfAlgebras() > 1; // must only be called if there is more than one algebra
        assert map != null;
        final List noReferences = new ArrayList();
        for (Iterator a = aPC.getAlgebras(); a.hasNext();) {
            final String name = (String) a.next();
            // A missing entry means no algebra referred to this one. Its reference count is not
            // set here, and only its name is returned.
            final Integer m = (Integer) map.get(name);
            final Algebra algebra = aPC.getAlgebra(name);
            if (m != null) {
                algebra.setReferenceCount(m.intValue());
            } else {
                noReferences.add(name);
            }
        }
        return noReferences;
    }

    /**
     * Visitor that counts the references from one algebra to other algebras.
     * <p>
     * References are taken from the expression variables of the visited nodes, from the external variables of
     * functions and sources, from the source variable of ungroup nodes and from calls of functions implemented
     * by other algebras. The reference counts are collected in a map from algebra name to Integer count.
     */
    private static class AlgebraAddAllReferencesVisitor extends AlgebraPreOrderVisitor {

        private AlgebraPrepareContext aPC;
        private String name; // the algebra which references should be calculated from
        private Map map;

        /**
         * Adds all references for the algebra with the given name.
         *
         * @param aPC the algebra preperation context, may not be <code>null</code>
         * @param name the algebra name, may not be <code>null</code>
         * @param map a map from an algebra name to a reference count (<code>null</code> not allowed)
         * @exception XQueryException for wrapping an unexpected exception
         * @throws AssertionError if one parameter is <code>null</code>
         * @throws AssertionError if there is no algebra with the given name in the algebra preparation context
         */
        private Map addAllReferences(AlgebraPrepareContext aPC, String name, Map map) throws XQueryException {
            assert aPC != null;
            assert name != null;
            assert aPC.getAlgebra(name) != null;
            assert aPC.getAlgebra(name).getRoot() != null;
            assert map != null;
            // The name must be set before traversal starts, because the function visit compares
            // each called function against it.
            this.name = name;
            final XOperator op = aPC.getAlgebra(name).getRoot();
            this.aPC = aPC;
            this.map = map;
            op.accept(this);
            return map;
        }

        public void visit(XDJoin xDJoin) throws XQueryException {
            // Child nodes are visited first, then this node's own variables. The order does not
            // change the counts. When a join has no expression, its expression variables are not
            // counted.
            super.visit(xDJoin);
            if (xDJoin.getExpression() != null) {
                handle(xDJoin.getExpressionVariables());
            }
        }

        public void visit(XEvaluate xEvaluate) throws XQueryException {
            super.visit(xEvaluate);
            handle(xEvaluate.getExpressionVariables());
        }

        public void visit(XEvery xEvery) throws XQueryException {
            super.visit(xEvery);
            handle(xEvery.getExpressionVariables());
        }

        /**
         * Reference via an XFunction, which can be either
         * (1) reference to another algebra
         * (2) reference to external/native function
         * (3) reference to pass-through function
         * In every case the external variables of the function are referenced as variables.
         */
        public void visit(XFunction xFunction) throws XQueryException {
            // reference to another algebra
            if (!xFunction.isExternal() && !xFunction.isNative() && !xFunction.isPassThrough()) {
                final String functionName = xFunction.getName();
                // a recursive call of the algebra itself is not counted
                if (functionName.compareTo(name) != 0) {
                    addReference(functionName);
                }
            }
            // External variables are counted for every kind of function, including external,
            // native and pass-through ones. This override does not call super.visit, so nothing
            // below a function node is visited here.
            handle(xFunction.getAllExternalVariables());
        }

        public void visit(XIf xIf) throws XQueryException {
            super.visit(xIf);
            handle(xIf.getExpressionVariables());
        }

        public void visit(XJoin xJoin) throws XQueryException {
            super.visit(xJoin);
            if (xJoin.getExpression() != null) {
                handle(xJoin.getExpressionVariables());
            }
        }

        /**
         * Assert the target variable of the return node is one of its declared variables.
         */
        public void visit(XReturn xReturn) throws XQueryException {
            super.visit(xReturn);
            // Return nodes add no references. Only their consistency is checked.
            assert xReturn.getAllDeclaredVariables().contains(xReturn.getTargetVariable());
        }

        public void visit(XSelect xSelect) throws XQueryException {
            super.visit(xSelect);
            handle(xSelect.getExpressionVariables());
        }

        public void visit(XSome xSome) throws XQueryException {
            super.visit(xSome);
            handle(xSome.getExpressionVariables());
        }

        public void visit(XSort xSort) throws XQueryException {
            super.visit(xSort);
            handle(xSort.getExpressionVariables());
        }

        /**
         * The source, ungroup and update overrides do not call super.visit, so nothing below these
         * nodes is visited by this visitor.
         */
        public void visit(XSource xSource) throws XQueryException {
            final Set variables = xSource.getAllExternalVariables();
            if (!variables.isEmpty()) {
                handle(variables);
            }
        }

        public void visit(XTag xTag) throws XQueryException {
            super.visit(xTag);
            handle(xTag.getExpressionVariables());
        }

        public void visit(XUngroup xUngroup) throws XQueryException {
            handle(xUngroup.getSourceVariable());
        }

        public void visit(XUpdate xUpdate) throws XQueryException {
            handle(xUpdate.getExpressionVariables());
        }

        /**
         * A set of variable names, add all new references and increase the reference count for any existing reference.
         *
         * @param variables the set of variables, never <code>null</code>
         */
        private void handle(Set variables) {
            assert variables != null;
            for (Iterator var = variables.iterator(); var.hasNext();) {
                final String variable = (String) var.next();
                handle(variable);
            }
        }

        /**
         * A variable name, add any new reference and increase the reference count for the any existing reference.
         *
         * @param variable the variable name, never <code>null</code>
         */
        private void handle(String variable) {
            assert variable != null;
            final Algebra algebra = aPC.getAlgebra(variable);
            // A variable counts as a reference only when an algebra is registered under exactly
            // the same name. All other variables are ignored.
            if (algebra != null) { // this is the case then the variable references an algebra, ie the root of a nested algebra
                addReference(variable);
            }
        }

        /**
         * Add a reference for the given variable, increase reference count is a reference already exists.
         *
         * @param variable the variable name, never <code>null</code>
         */
        private void addReference(String variable) {
            assert variable != null;
            assert aPC.getAlgebra(variable) != null; //  must reference an algebra
            if (map.containsKey(variable)) { // the algebra is referenced before, increase reference count
                Integer m = (Integer) map.get(variable);
                int count = m.intValue();
                // A new Integer is stored on each increment, and the map must still hold the
                // object that was read. Example: a count of 2 becomes a new Integer of 3.
                final Integer result = (Integer) map.put(variable, new Integer(++count));
                assert result == m; // the replaced value must be the original count object
            } else { // the algebra is referenced for the first time, put and set reference count to 1
                final Integer result = (Integer) map.put(variable, new Integer(1));
                assert result == null; // the key was not present before
            }
        }

    } // class

} // class
